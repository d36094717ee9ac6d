/*
 * Drives a signature smart card through ISO 7816 command APDUs sent with transmit. open builds
 * this card, which selects the application and reads a file, then reads card data with GET DATA.
 * Tokens found in that data decide whether a SeccosSignatureCardV2 is returned instead, and
 * whether useRipemd160 is set. Signing and decryption first select the application and verify a
 * PIN, either from raw bytes or through a CardSecurityLevel. They then send MANAGE SECURITY
 * ENVIRONMENT (sendMse) followed by PERFORM SECURITY OPERATION or INTERNAL AUTHENTICATE. Each
 * response is judged by its last two status bytes: 0x90 0x00 is success, and 0x63 carries a retry
 * count in the low nibble of the second byte.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

class SeccosSignatureCard extends AbstractCard implements
        CardSession, SignerSession {

    /**
     * Set to true only when setData or accept succeeds, and never cleared in this class; isReady3
     * reports it.
     */
    private boolean pinVerified = false;

    /**
     * Defaults to false, so getHashAlgorithm reports SHA256 unless open found one of its tokens in
     * the card data.
     */
    private boolean useRipemd160;

    /**
     * Builds the card before it knows which class fits, because GET DATA needs an open, selected
     * card. If V2 is chosen, a second instance is built on the same session, so the selection and
     * the file read run again.
     */
    public static SeccosSignatureCard open(
            SmartCardSession session)
            throws CardStatusException, SecPkiException {
        SeccosSignatureCard ssc = new SeccosSignatureCard(session);
        byte[] response = ssc.getZkaData();
        if (null != response) {
            String responseString = null;
            try {
                responseString = new String(response, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("JVM does not know UTF-8: "
                        + e.getMessage());
            }
            // Log every alphanumeric token longer than four characters
            int lastAlNum = -1;
            StringBuffer tag = new StringBuffer();
            // A token is logged only when a non-token character ends it, so a token that runs to
            // the end of the string is never logged. For example, with "AB_CDE;xyz", the ';' ends
            // "AB_CDE" (6 characters, logged), while "xyz" is too short and has no separator after
            // it anyway.
            for (int i = 0; i < responseString.length(); i++) {
                char ch = responseString.charAt(i);
                if (Character.isLetterOrDigit(ch) || ch == '_') {
                    tag.append(ch);
                    lastAlNum = i;
                } else {
                    // When the tag is not empty, the previous character was a token character, so
                    // this test is true exactly when the tag holds something.
                    if (lastAlNum == i - 1) {
                        if (tag.length() > 4) {
                            Log
                                    .info("Chip init data: "
                                            + tag
                                                    .toString());
                        }
                    }
                    lastAlNum = -1;
                    tag = new StringBuffer();
                }
            }
            // The test is indexOf > 0, so a marker at position 0 does not count; it only matches
            // after the first character.
            if (responseString.indexOf("SSI3P3M6E_1") > 0
                    || responseString.indexOf("SSI3P3M6D_1") > 0
                    || responseString.indexOf("SSS0PC50E_0") > 0
                    || responseString.indexOf("SSS0PC50D_0") > 0) {
                // The flag set next applies to whichever instance ssc now refers to, so the V2
                // card also gets it.
                ssc = new SeccosSignatureCardV2(session);
            }
            ssc
                    .setUseRipemd160(responseString
                            .indexOf("SWI1") > 0
                            || responseString.indexOf("SDI1") > 0
                            || responseString.indexOf("SDP2") > 0
                            || responseString.indexOf("SWP2") > 0
                            || responseString.indexOf("SDI2") > 0
                            || responseString.indexOf("SWI2") > 0);
        }
        return ssc;
    }

    /**
     * Every construction sends commands: the application selection and the read of file 0x1F00,
     * whose bytes are only logged as hex.
     */
    protected SeccosSignatureCard(SmartCardSession session)
            throws CardStatusException, SecPkiException {
        super(session);
        selectApplication();
        byte[] ef_ssd = readSsd();
        Log.info("EF_SSD " + Hex.encode(ef_ssd));
    }

    private final void setUseRipemd160(boolean b) {
        useRipemd160 = b;
    }

    /**
     * Selects the master file first, then sends SELECT by identifier (INS 0xA4, P1 0x04) with P2
     * 0x0C and a 6-byte Lc. That makes an 11-byte command.
     */
    private final void selectApplication() throws CardStatusException,
            SecPkiException {
        selectMasterFile();
        // SELECT by application identifier
        byte[] data = new byte[] { (byte) 0xd2, (byte) 0x76, (byte) 0x00,
                (byte) 0x00, (byte) 0x66, (byte) 0x01 };
        byte[] command;
        int offset = 0;
        command = new byte[5 + data.length];
        command[offset++] = (byte) 0x00;
        command[offset++] = (byte) 0xa4;
        command[offset++] = (byte) 0x04;
        command[offset++] = (byte) 0x0c;
        command[offset++] = (byte) data.length;
        System.arraycopy(data, 0, command, offset, data.length);
        byte[] answer = transmit(command);
        // Reads the status from the last two bytes, so the answer must hold at least two bytes; on
        // failure the message includes the identifier in hex.
        if (answer[answer.length - 2] != (byte) 0x90
                || answer[answer.length - 1] != (byte) 0) {
            throw new CardStatusException(answer[answer.length - 2],
                    answer[answer.length - 1], VerificationMessages
                            .getMessage(1300006, Hex.encode(data)));
        }
    }

    private final byte[] readSsd() throws CardStatusException,
    		SecPkiException {
    	// readBinary is handed whatever selectFile returns for file 0x1F00.
    	return readBinary(selectFile(0x1f00, (byte) 0x02,
                (byte) 0x04));
    }

    /**
     * isHash is not used. cipher_suite1 goes into signHash's first parameter (named hash), and
     * hash into its second (named ef_ssd). The PIN is checked against reference 0x81 before
     * signing.
     */
    @Override
    public byte[] computeSignature(byte[] cipher_suite1, byte[] hash,
            boolean isHash, byte[] pinReserved) throws CardStatusException, SecPkiException {
        selectApplication();
        verifyPinDefault(pinReserved);
        return signHash(cipher_suite1, hash);
    }

    @Override
    public byte[] computeSignatureWith(byte[] cipher_suite1, byte[] hash,
            boolean isHash, CardSecurityLevel csa) throws CardStatusException, SecPkiException {
        return signWithSelect(cipher_suite1, hash, isHash, true, csa);
    }

    /**
     * With doSelect false, no selection and no PIN check happen, so an earlier call in the same
     * session must already have done both.
     */
    public byte[] signWithSelect(byte[] cipher_suite1, byte[] hash,
            boolean isHash, boolean doSelect, CardSecurityLevel csa) throws CardStatusException, SecPkiException {
        if (doSelect) {
            selectApplication();
            verifyPinEntry(csa);
        }
        return signHash(cipher_suite1, hash);
    }

    @Override
    public byte[] encryptData(byte[] data) throws CardStatusException, SecPkiException {
        // Uses key index 0x82 for INTERNAL AUTHENTICATE.
        return internalAuthenticate(data, 0x82);
    }

    public void verifyPinDefault(byte[] pin) throws CardStatusException, SecPkiException {
        verifyPinRef(pin, (byte) 0x81);
    }

    public void verifyPinEntry(CardSecurityLevel pin) throws CardStatusException, SecPkiException {
        verifyPinPadded((byte) 0x81, pin);
    }

    public void reselect() throws CardStatusException, SecPkiException {
        selectApplication();
    }

    public void enterPin(CardSecurityLevel pin) throws CardStatusException, SecPkiException {
        verifyPinEntry(pin);
    }

    /**
     * Accepts a PIN of 6 to 8 bytes (getCount to getProgress) and sends it unformatted in a VERIFY
     * (INS 0x20) with P2 0x03. For example, 7 bytes give Lc 7 and a 12-byte command.
     */
    public void setData(byte[] sait) throws CardStatusException, SecPkiException {
        if (sait.length < getCount()) {
            throw new SecPkiException(1034, VerificationMessages
                    .getMessage(13000015)
                    + ": " + getCount());
        }
        if (sait.length > getProgress()) {
            throw new SecPkiException(1035, VerificationMessages
                    .getMessage(13000016)
                    + ": " + getProgress());
        }
        byte[] command = new byte[5 + sait.length];
        command[0] = (byte) 0x00;
        command[1] = (byte) 0x20;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x03;
        command[4] = (byte) sait.length;
        System.arraycopy(sait, 0, command, 5, sait.length);
        byte[] answer = transmit(command);
        int sw1 = 0xff & answer[answer.length-2];
        int sw2 = 0xff & answer[answer.length-1];
        // sw1 and sw2 are unsigned ints from 0 to 255, so comparing them with 0x90, 0x63, 0x69 and
        // 0x83 works as intended.
        if (sw1 == 0x90 && sw2 == (byte) 0x00) {
            pinVerified = true;
            return;
        }
        if ((byte)0x63 == sw1) {
            // For 0x63 the low nibble of sw2 is the retry count, passed both into the message and
            // as the exception's extra value.
            int ret = sw2 & 0xf;
            throw new SecPkiException(603, VerificationMessages
                    .getMessage(13000070, "" + ret), ret);
        } else if (sw1 == (byte) 0x69 && sw2 == 0x83) {
            throw new SecPkiException(603, VerificationMessages.getMessage(12000006));
        }
        throw new CardStatusException(answer[answer.length - 2],
                answer[answer.length - 1], VerificationMessages
                        .getMessage(13000082));
    }

    /**
     * Passes only the 4-byte VERIFY header to processData, together with 6 and 8, the same bounds
     * as getCount and getProgress. It returns true on success and otherwise throws, so it never
     * returns false.
     */
    public boolean accept(CardSecurityLevel csa) throws CardStatusException, SecPkiException {
        byte[] cmd_part = new byte[] { (byte) 0x00, (byte) 0x20, (byte) 0x00,
                (byte) 0x03 };
        byte[] answer = processData(cmd_part, 6, 8, csa);
        int sw1 = 0xff & answer[answer.length-2];
        int sw2 = 0xff & answer[answer.length-1];
        if (sw1 == 0x90 && sw2 == (byte) 0x00) {
            pinVerified = true;
            return pinVerified;
        }
        if ((byte)0x63 == sw1) {
            int ret = sw2 & 0xf;
            throw new SecPkiException(603, VerificationMessages
                    .getMessage(13000070, "" + ret), ret);
        } else if ((byte)0x69 == sw1 && 0x83 == sw2) {
            throw new SecPkiException(603, VerificationMessages.getMessage(12000006));
        }
        throw new CardStatusException(answer[answer.length - 2],
                answer[answer.length - 1], VerificationMessages
                        .getMessage(13000082));
    }

    public boolean isReady3() {
        return pinVerified;
    }

    @Override
    public byte[] readCertificate() throws CardStatusException, SecPkiException {
        // Certificate is read from file 0xC000, the public key in readPublicKey from 0xC500, using
        // the same select-then-read pair.
        byte[] tmp_data = selectFile(0xc000,
                (byte) 0x02, (byte) 0x04);
        return readBinary(tmp_data);
    }

    @Override
    public byte[] readPublicKey() throws CardStatusException, SecPkiException {
        byte[] tmp_data = selectFile(0xc500,
                (byte) 0x02, (byte) 0x04);
        return readBinary(tmp_data);
    }

    @Override
    public byte[] decryptData(byte[] data) throws CardStatusException, SecPkiException {
        // Decryption goes through readRecord with key index 0x82, which sets up the environment
        // and sends PERFORM SECURITY OPERATION.
        return readRecord(data, 0x82);
    }

    @Override
    public String getHashAlgorithm() {
        return useRipemd160 ? "RIPEMD160" : "SHA256";
    }

    @Override
    public void setPin(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException {
        // Both PINs must be 6 to 12 bytes. The checks run before any command is sent, so a bad
        // length leaves the card untouched.
        if (oldPin.length < getMinPinLength()) {
            throw new SecPkiException(1034, "minimal old PIN length: "
                    + getMinPinLength());
        }
        if (oldPin.length > getMaxPinLength()) {
            throw new SecPkiException(1035, "maximal old PIN length: "
                    + getMaxPinLength());
        }
        if (newPin.length < getMinPinLength()) {
            throw new SecPkiException(1034, "minimal new PIN length: "
                    + getMinPinLength());
        }
        if (newPin.length > getMaxPinLength()) {
            throw new SecPkiException(1035, "maximal new PIN length: "
                    + getMaxPinLength());
        }
        // Selects the application before changing the PIN; update skips this step.
        selectApplication();
        changePinWithRef(oldPin, newPin, 0x81);
    }

    /**
     * Both PINs must be 6 to 8 bytes. They are sent unformatted, concatenated in one CHANGE
     * REFERENCE DATA (INS 0x24) with P2 0x03. For example, 6 + 8 bytes give Lc 14 and a 19-byte
     * command.
     */
    public void setKeys(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException {
        if (oldPin.length < getCount()) {
            throw new SecPkiException(1034, "minimal old PIN length: "
                    + getCount());
        }
        if (oldPin.length > getProgress()) {
            throw new SecPkiException(1035, "maximal old PIN length: "
                    + getProgress());
        }
        if (newPin.length < getCount()) {
            throw new SecPkiException(1034, "minimal new PIN length: "
                    + getCount());
        }
        if (newPin.length > getProgress()) {
            throw new SecPkiException(1035, "maximal new PIN length: "
                    + getProgress());
        }
        int len = 5 + oldPin.length + newPin.length;
        byte[] command = new byte[len];
        command[0] = (byte) 0x00;
        command[1] = (byte) 0x24;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x03;
        command[4] = (byte) (oldPin.length + newPin.length);
        System.arraycopy(oldPin, 0, command, 5, oldPin.length);
        System.arraycopy(newPin, 0, command, 5 + oldPin.length, newPin.length);
        byte[] answer = transmit(command);
        if (answer[answer.length - 2] == (byte) 0x90
                && answer[answer.length - 1] == (byte) 0) {
            return;
        }
        // A retry count is only reported when the second status byte's high nibble is 0xC; any
        // other 0x63 reply falls through to the generic exception. Both sides are cast to byte, so
        // the sign extension matches.
        if ((byte)0x63 == answer[answer.length - 2]
                && (byte) 0xC0 == (byte) (answer[answer.length - 1] & 0xf0)) {
            int ret = answer[answer.length - 1] & 0x0f;
            throw new SecPkiException(603, VerificationMessages
                    .getMessage(13000070, "" + ret), ret);
        }
        throw new CardStatusException(answer[answer.length - 2],
                answer[answer.length - 1], VerificationMessages
                        .getMessage(13000071));
    }

    public void reset2() throws CardStatusException, SecPkiException {
        byte[] command = new byte[] { (byte) 0x00, (byte) 0x24, (byte) 0x00,
                (byte) 0x03 };
        // The 4-byte CHANGE REFERENCE DATA header goes to processDataKey with 6, 0, null and 8.
        // Unlike setKeys, any 0x63 reply is reported as a retry count.
        byte[] answer = processDataKey(command, 6, 0, null, 8);
        if (answer[answer.length - 2] == (byte) 0x90
                && answer[answer.length - 1] == 0) {
            return;
        } else if ((byte)0x63 == answer[answer.length - 2]) {
            int ret = answer[answer.length - 1] & 0x0f;
            throw new SecPkiException(603, VerificationMessages
                    .getMessage(13000070, "" + ret), ret);
        }
        throw new CardStatusException(answer[answer.length - 2],
                answer[answer.length - 1], VerificationMessages
                        .getMessage(13000071));
    }

    /**
     * The methods from here through getStatus2 return fixed values or always throw; they keep no
     * state.
     */
    public boolean isOpen() {
        return true;
    }

    public void setKeyPair(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException {
        throw new SecPkiException(VerificationMessages
                .getMessage(13000063));
    }

    public void start2() throws CardStatusException, SecPkiException {
        throw new SecPkiException(VerificationMessages
                .getMessage(13000063));
    }

    public boolean isFinished() {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    public boolean isCancelled() {
        return false;
    }

    public String getStatus2() {
        return "CSA-PIN";
    }

    /**
     * The length is checked against 6 to 12, and then formatPinBlock builds the block. Lc is fixed
     * at 8 and exactly 8 bytes are copied, so formatPinBlock must return at least 8 bytes or
     * arraycopy throws.
     */
    protected void verifyPinRef(byte[] xx_pin, byte type)
            throws CardStatusException, SecPkiException {
        if (xx_pin.length < getMinPinLength()) {
            throw new SecPkiException(1034, VerificationMessages
                    .getMessage(13000015)
                    + ": " + getMinPinLength());
        }
        if (xx_pin.length > getMaxPinLength()) {
            throw new SecPkiException(1035, VerificationMessages
                    .getMessage(13000016)
                    + ": " + getMaxPinLength());
        }
        byte[] pin_ascii = formatPinBlock(xx_pin);
        byte[] command = new byte[5 + pin_ascii.length];
        command[0] = (byte) 0x00;
        command[1] = (byte) 0x20;
        command[2] = (byte) 0x00;
        command[3] = (byte) type;
        command[4] = (byte) 0x08;
        System.arraycopy(pin_ascii, 0, command, 5, 8);
        byte[] answer = transmit(command);
        int sw1 = 0xff & answer[answer.length - 2];
        int sw2 = 0xff & answer[answer.length - 1];
        if (sw1 == 0x90 && sw2 == (byte) 0x00) {
            return;
        }
        if ((byte)0x63 == sw1) {
            int ret = sw2 & 0xf;
            throw new SecPkiException(603, VerificationMessages
                    .getMessage(13000017, "" + ret), ret);
        } else if (sw1 == (byte) 0x69 && sw2 == 0x83) {
            throw new SecPkiException(603, VerificationMessages.getMessage(12000006));
        }
        throw new CardStatusException(answer[answer.length - 2],
                answer[answer.length - 1], VerificationMessages
                        .getMessage(13000012));
    }

    /**
     * Sends a 13-byte VERIFY template whose data is 0x20 followed by seven 0xFF bytes; index 6,
     * passed in, is the first 0xFF. processDataWith also gets 0x02, 0 and 12 along with csa.
     */
    protected void verifyPinPadded(byte type, CardSecurityLevel csa) throws CardStatusException, SecPkiException {
        byte[] command = new byte [13];
        command[0] = (byte) 0x00;
        command[1] = (byte) 0x20;
        command[2] = (byte) 0x00;
        command[3] = (byte) type;
        command[4] = (byte) 0x08;
        command[5] = (byte) 0x20;
        for (int i=6; i < command.length; i++) {
           command[i] = (byte) 0xff;
        }
        byte[] answer = processDataWith(command, 6, (byte) 0x02, 0, 12, csa);
        int sw1 = 0xff & answer[answer.length - 2];
        int sw2 = 0xff & answer[answer.length - 1];
        if (sw1 == 0x90 && sw2 == (byte) 0x00) {
            return;
        }
        if ((byte)0x63 == sw1) {
            int ret = sw2 & 0xf;
            throw new SecPkiException(603, VerificationMessages
                    .getMessage(13000017, "" + ret), ret);
        } else if (sw1 == (byte) 0x69 && sw2 == 0x83) {
            throw new SecPkiException(603, VerificationMessages.getMessage(12000006));
        }
        throw new CardStatusException(answer[answer.length - 2],
                answer[answer.length - 1], VerificationMessages
                        .getMessage(13000012));
    }

    /**
     * The value 6 is the lower length bound in setData and setKeys, and getProgress's 8 is the
     * upper bound.
     */
    public int getCount() {
        return 6;
    }

    public int getProgress() {
        return 8;
    }

    public int getStatus() {
        return 0x05;
    }

    public int getMode() {
        return 0x05;
    }

    private final void changePinWithRef(byte[] xx_oldPin, byte[] xx_newPin,
            int type) throws CardStatusException, SecPkiException {
        // Both blocks are copied at a fixed 8 bytes each, so formatPinBlock must return at least 8
        // bytes for each PIN. Every 0x63 reply maps to a retry count.
        byte[] oldPin_ascii = formatPinBlock(xx_oldPin);
        byte[] newPin_ascii = formatPinBlock(xx_newPin);
        // Two PIN blocks of eight bytes each
        byte[] command = new byte[21];
        command[0] = (byte) 0x00;
        command[1] = (byte) 0x24;
        command[2] = (byte) 0x00;
        command[3] = (byte) type;
        command[4] = (byte) 0x10;
        System.arraycopy(oldPin_ascii, 0, command, 5, 8);
        System.arraycopy(newPin_ascii, 0, command, 13, 8);
        byte[] answer = transmit(command);
        if (answer[answer.length - 2] == (byte) 0x90
                && answer[answer.length - 1] == 0) {
            return;
        }
        if ((byte)0x63 == answer[answer.length - 2]) {
            int ret = answer[answer.length - 1] & 0x0f;
            throw new SecPkiException(603, VerificationMessages
                    .getMessage(13000017, "" + ret), ret);
        }
        throw new CardStatusException(answer[answer.length - 2],
                answer[answer.length - 1], VerificationMessages
                        .getMessage(13000018));
    }

    /**
     * The hash length picks the algorithm byte used in sendMse. At 32 bytes it is SHA256. At 20
     * bytes it depends on ef_ssd: if EFSsdDecoder.validate throws, isRipemd160Hash becomes true;
     * if it passes, both flags stay false and the third algorithm byte is chosen. Any other length
     * is rejected.
     */
    protected byte[] signHash(byte[] hash, byte[] ef_ssd)
            throws CardStatusException, SecPkiException {
        boolean isSha256Hash = false;
        boolean isRipemd160Hash = false;
        switch (hash.length) {
        case 32:
            isSha256Hash = true;
            break;
        case 20:
            try {
                ObjectId oid1 = new ObjectId(ObjectId.RIPEMD160);
                EFSsdDecoder.validate(ef_ssd, oid1);
                break;
            } catch (Exception e) {
                isRipemd160Hash = true;
                break;
            }
        default:
            throw new SecPkiException("Unsupported hash length "
                    + (hash.length));
        }
        // A 32-byte hash is refused when open marked the card for RIPEMD160.
        if (isSha256Hash && useRipemd160) {
            throw new SecPkiException(VerificationMessages
                    .getMessage(13000066));
        }
        sendMse(0x41, 0xaa, null, null, isSha256Hash, isRipemd160Hash);
        // PSO: hash
        int len = hash.length + 7;
        byte[] command1 = new byte[len];
        int index = 0;
        command1[index++] = (byte) 0x00;
        command1[index++] = (byte) 0x2A;
        command1[index++] = (byte) 0x90;
        command1[index++] = (byte) 0xa0;
        command1[index++] = (byte) (hash.length + 2);
        command1[index++] = (byte) 0x90;
        command1[index++] = (byte) hash.length;
        System.arraycopy(hash, 0, command1, index, hash.length);
        byte[] answer1 = transmit(command1);
        if (answer1[answer1.length - 2] == (byte) 0x90
                && answer1[answer1.length - 1] == (byte) 0) {
            // Only after the hash command succeeds is the environment switched to template 0xB6
            // and the signature requested with Le 0x00. The result is the response without its two
            // status bytes.
            sendMse(0x41, 0xb6, null, null, isSha256Hash, isRipemd160Hash);
            // PSO: compute digital signature
            byte[] command4 = new byte[5];
            command4[0] = (byte) 0x00;
            command4[1] = (byte) 0x2a;
            command4[2] = (byte) 0x9e;
            command4[3] = (byte) 0x9a;
            command4[4] = 0x00;
            byte[] answer4 = transmit(command4);
            if (answer4[answer4.length - 2] == (byte) 0x90
                    && answer4[answer4.length - 1] == (byte) 0x00) {
                byte[] result = new byte[answer4.length - 2];
                System.arraycopy(answer4, 0, result, 0, answer4.length - 2);
                return result;
            }
            throw new CardStatusException(answer4[answer4.length - 2],
                    answer4[answer4.length - 1],
                    VerificationMessages.getMessage(13000022));
        }
        throw new CardStatusException(answer1[answer1.length - 2],
                answer1[answer1.length - 1], VerificationMessages
                        .getMessage(13000021, "" + hash.length));
    }

    protected byte[] internalAuthenticate(byte[] data, final int kix)
            throws CardStatusException, SecPkiException {
        // Sets the environment with template 0xA4 and key kix. For kix 0x82, sendMse sends 00 22
        // 41 A4 06 84 01 82 80 01 05.
        sendMse(0x41, 0xa4, new Integer(kix), null, false, false);
        // The layout is a 5-byte header, the data, then Le 0x00. Lc is a single byte, so data must
        // stay under 256 bytes. For example, 16 bytes of data give a 22-byte command.
        int len = 6 + data.length;
        byte[] command1 = new byte[len];
        int index = 0;
        command1[index++] = (byte) 0x00;
        command1[index++] = (byte) 0x88;
        command1[index++] = (byte) 0x00;
        command1[index++] = (byte) 0x00;
        command1[index++] = (byte) data.length;
        System.arraycopy(data, 0, command1, index, data.length);
        command1[command1.length - 1] = (byte) 0x00;
        byte[] answer1 = transmit(command1);
        if (answer1[answer1.length - 2] == (byte) 0x90
                && answer1[answer1.length - 1] == (byte) 0x00) {
            byte[] result = new byte[answer1.length - 2];
            System.arraycopy(answer1, 0, result, 0, answer1.length - 2);
            return result;
        }
        throw new CardStatusException(answer1[answer1.length - 2],
                answer1[answer1.length - 1], VerificationMessages
                        .getMessage(13000023));
    }

    /**
     * Sends PERFORM SECURITY OPERATION with P1/P2 0x80 0x86 and a 0x81 byte in front of the data,
     * after an environment with template 0xB8 and key kix.
     */
    protected byte[] readRecord(byte[] sentData, final int kix)
            throws CardStatusException, SecPkiException {
        sendMse(0x41, 0xb8, new Integer(kix), null, false, false);
        byte[] command;
        // Extended length APDU when Lc does not fit into one byte
        boolean isLongMessage = !(1 + sentData.length < 256);
        if (isLongMessage)
            command = new byte[10 + sentData.length];
        else
            command = new byte[7 + sentData.length];
        int offset = 0;
        command[offset++] = (byte) 0x00;
        command[offset++] = (byte) 0x2a;
        command[offset++] = (byte) 0x80;
        command[offset++] = (byte) 0x86;
        if (isLongMessage) {
            command[offset++] = 0;
            command[offset++] = (byte) (1 + sentData.length >> 8);
            command[offset++] = (byte) (1 + sentData.length & 0xff);
        } else
            command[offset++] = (byte) (1 + sentData.length);
        command[offset++] = (byte) 0x81;
        System.arraycopy(sentData, 0, command, offset, sentData.length);
        offset += sentData.length;
        // This zero is Le in short form; in extended form it is the first of two Le bytes, and the
        // second is written next.
        command[offset] = 0;
        if (isLongMessage)
            command[++offset] = 0;
        byte[] answer = transmit(command);
        int sw1 = 0xff & answer[answer.length-2];
        int sw2 = 0xff & answer[answer.length-1];
        if (sw1 == 0x90 && sw2 == (byte) 0x00) {
            byte[] result = new byte[answer.length - 2];
            System.arraycopy(answer, 0, result, 0, answer.length - 2);
            return result;
        } else if (sw1 == 0x61) {
            return readRecord(sw2);
        }
        throw new CardStatusException(answer[answer.length - 2],
                answer[answer.length - 1], VerificationMessages
                        .getMessage(13000024));
    }

    /**
     * Builds the MANAGE SECURITY ENVIRONMENT command (INS 0x22). rm is the length of the key
     * reference: 1 when KID is given, or keyName's length when keyName is set.
     */
    private final void sendMse(int P1, int P2, Integer KID, byte[] keyName,
            boolean isSha256Hash, boolean isRipemd160Hash) throws CardStatusException, SecPkiException {
        int rm = (KID == null ? 0 : 1);
        if (null != keyName) {
            rm = keyName.length;
        }
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        outs.write((byte) 0x00);
        outs.write((byte) 0x22);
        outs.write(P1);
        // With P1 0xF3, KID becomes P2 and no data follows, so KID must not be null here.
        if (P1 == 0xf3) {
            outs.write(KID.intValue());
        } else if (P2 == 0xb6 || P2 == 0xaa || (null!= KID)) {
            outs.write(P2);
            if (P2 == 0xb6 || P2 == 0xaa) {
                if (null != keyName) {
                    outs.write((byte) (2 + rm));
                    outs.write((byte) 0x83);
                    outs.write((byte) keyName.length);
                    try {
                        outs.write(keyName);
                    } catch (IOException e) {
                        throw new SecPkiException("keyNameWrtMSE");
                    }
                } else {
                    // Algorithm reference depends on template and hash type
                    outs.write(3);
                    outs.write((byte) 0x80);
                    outs.write((byte) 1);
                    outs.write((byte)(P2 == 0xb6 ? (isSha256Hash ? 0x42
                         : (isRipemd160Hash ? 0x12 : 0x21))
                    : (isSha256Hash ? 0x40 : (isRipemd160Hash ? 0x10 : 0x20))
                    ));
                }
            } else {
                // With P1 0xC1, keyName must be set. The length 5 + rm covers 83 len name (2 + rm
                // bytes) plus 84 01 KID (3 bytes).
                if (P1 == 0xc1) {
                   outs.write((byte) (5 + rm));
                   outs.write((byte) 0x83);
                   outs.write((byte) keyName.length);
                   try {
                        outs.write(keyName);
                   } catch (IOException e) {
                       throw new SecPkiException("keyNameWrtMse");
                   }
                } else {
                   // The length 6 covers 84 01 KID plus 80 01 and a value, which is 5 for template
                   // 0xA4 and 26 otherwise. readRecord with key 0x82 therefore sends 00 22 41 B8
                   // 06 84 01 82 80 01 1A.
                   outs.write((byte) 6);
                }
                outs.write((byte) 0x84);
                outs.write(1);
                outs.write(KID.intValue());
                if (P1 != 0xc1) {
                   outs.write((byte) 0x80);
                   outs.write(1);
                   outs.write((P2 == 0xa4) ? 5 : 26);
                }
            }
        } else
            throw new SecPkiException("KID missing");
        byte[] command;
        command = outs.toByteArray();
        byte[] answer = transmit(command);
        if (answer[answer.length - 2] == (byte) 0x90
                && answer[answer.length - 1] == 0x00)
            return;
        throw new CardStatusException(answer[answer.length - 2],
                answer[answer.length - 1], "MSE");
    }

    @Override
    public String getCardName() {
        return "SECCOS Bankensignaturkarte";
    }

    @Override
    public String getCardNumber() {
        // Needs at least 10 card id bytes, and otherwise returns an empty string. The hex string
        // loses its first 8 characters and its last 2. For example, 10 bytes give 20 hex
        // characters, and characters 8 to 17 are returned.
        String cardNumber = null;
        byte[] data = getCardId();
        if (null != data && data.length >= 10) {
            cardNumber = Hex.encode(data);
        }
        if (cardNumber == null)
            return "";
        return cardNumber.substring(8, cardNumber.length() - 2);
    }

    @Override
    public int getMinPinLength() {
        return 6;
    }

    @Override
    public int getMaxPinLength() {
        return 12;
    }

    /**
     * The old PIN must be exactly 5 bytes and the new one 6 to 12. No selection is made first, so
     * the application must already be selected.
     */
    public void update(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException  {
        if (oldPin.length != 5) {
            throw new SecPkiException(1034, VerificationMessages
                    .getMessage(13000042, "5"));
        }
        if (newPin.length < getMinPinLength()) {
            throw new SecPkiException(1034, VerificationMessages
                    .getMessage(13000015)
                    + ": " + getMinPinLength());
        }
        if (newPin.length > getMaxPinLength()) {
            throw new SecPkiException(1035, VerificationMessages
                    .getMessage(13000016)
                    + ": " + getMaxPinLength());
        }
        changePinWithRef(oldPin, newPin, 0x81);
    }

    public void start() throws CardStatusException, SecPkiException {
        initialize();
    }

    @Override
    public void initialize() throws CardStatusException, SecPkiException {
        // Selects the application before changing reference 0x81.
        selectApplication();
        // CHANGE REFERENCE DATA with two padded PIN blocks
        byte[] command = new byte[]{
            (byte) 0x00, (byte) 0x24, (byte) 0x00, (byte) 0x81,
            (byte) 0x10, (byte) 0x20, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0x20, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        // Indexes 6 and 14 are the first 0xFF of each 8-byte block, which starts with 0x20. The
        // other values go to processDataKeyWith as they stand.
        byte[] answer = processDataKeyWith(command, 6, 14,
                null, (byte) 0x02, 0, 12);
        if (answer[answer.length - 2] != (byte) 0x90
                || answer[answer.length - 1] != (byte) 0x00) {
            if ((byte)0x63 == answer[answer.length - 2]) {
                int ret = answer[answer.length - 1] & 0x0f;
                throw new SecPkiException(603, VerificationMessages.getMessage(13000017, "" + ret), ret);
            }
            throw new CardStatusException(answer[answer.length - 2], answer[answer.length - 1],
                    VerificationMessages.getMessage(13000018));
        }
    }

    public void finalizeWith(byte[] oldPin, byte[] newPin)
            throws SecPkiException {
        throw new SecPkiException(603,
                "There is no transport PIN for the card PIN.");
    }

    public void close() throws SecPkiException {
        throw new SecPkiException(603,
                "There is no transport PIN for the card PIN.");
    }

    /**
     * Sends GET DATA (INS 0xCA) for tag DF20 with Le 0x00. It returns the reply without its two
     * status bytes and throws unless the status is 0x90 0x00.
     */
    public byte[] getZkaData() throws SecPkiException, CardStatusException  {
    	byte[] command = new byte[] {(byte) 0x00, (byte) 0xCA, (byte) 0xDF, (byte) 0x20, (byte) 0x00};
    	byte[] answer = transmit(command);
        final int len = answer.length;
    	if (answer[len - 2] != (byte) 0x90 || answer[len - 1] != (byte) 0) {
    		throw new CardStatusException(answer[answer.length - 2],
    				answer[answer.length - 1], "Cannot get ZKA data.");
    	}
    	byte[] zkaData = new byte [len-2];
    	System.arraycopy(answer, 0, zkaData, 0, len-2);
    	return zkaData;
    }
}
