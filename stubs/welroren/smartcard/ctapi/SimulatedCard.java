// STAND-IN, part of the CT-API stand-in (see CtApi): a signature card with the file and key layout
// of an A-Trust card (EF.GDO with IIN D0 40 00 00 16, the application by its AID, certificate
// EF C000, public key EF C200, signature PIN 0x90 and second PIN 0x97, signature key 0x92 and
// authentication key 0x93, RSA keys made at construction). It answers the ISO 7816-4 commands
// SELECT, READ BINARY, GET CHALLENGE, VERIFY, CHANGE REFERENCE DATA, MSE, PSO (hash: a plain value
// is hashed with RIPEMD-160; compute digital signature) and INTERNAL AUTHENTICATE. The signature
// PIN holds for one signature.
package welroren.smartcard.ctapi;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

public class SimulatedCard {

    private static final byte[] AID = { (byte) 0xD0, 0x40, 0x00, 0x00, 0x16, 0x00, 0x00, 0x01 };
    private static final byte[] ATR = { 0x3B, (byte) 0xBB, 0x18, 0x00, (byte) 0xC0, 0x10, 0x31, (byte) 0xFE,
            0x45, (byte) 0x80, 0x67, 0x04, 0x12, (byte) 0xB0, 0x03, 0x03, 0x00, 0x00, (byte) 0x81, 0x05, 0x3C };

    private final KeyPair signKey;
    private final KeyPair authKey;
    private final Map files = new HashMap();
    private final Map pins = new HashMap();
    private final Map retries = new HashMap();
    private final SecureRandom random = new SecureRandom();
    private boolean signPinVerified;
    private byte[] selected;
    private int keyRef;
    private byte[] toBeSigned;

    /**
     * A card with signature PIN "123456" and second PIN "1234".
     */
    public SimulatedCard() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            signKey = g.generateKeyPair();
            authKey = g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage());
        }
        files.put(Integer.valueOf(0x2F02), new byte[] { 0x5A, 0x0A, (byte) 0xD0, 0x40, 0x00, 0x00, 0x16, 0x01, 0x23, 0x45, 0x67, (byte) 0x89 });
        files.put(Integer.valueOf(0x0010), new byte[0]);
        files.put(Integer.valueOf(0xC000), signKey.getPublic().getEncoded());
        files.put(Integer.valueOf(0xC200), authKey.getPublic().getEncoded());
        setPin(0x90, "123456");
        setPin(0x97, "1234");
    }

    /** Sets a PIN and gives it 3 tries. */
    public synchronized void setPin(int reference, String pin) {
        pins.put(Integer.valueOf(reference), pin);
        retries.put(Integer.valueOf(reference), Integer.valueOf(3));
    }

    public PublicKey getSignatureKey() {
        return signKey.getPublic();
    }

    byte[] getAtr() {
        return ATR.clone();
    }

    synchronized void reset() {
        signPinVerified = false;
        selected = null;
        toBeSigned = null;
    }

    /**
     * @return the response with its status word
     */
    public synchronized byte[] process(byte[] apdu) {
        if (apdu.length < 4 || 0 != apdu[0])
            return SimulatedTerminal.sw(0x6E00);
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        switch (apdu[1] & 0xFF) {
        case 0xA4:
            return select(p1, p2, data);
        case 0xB0:
            return readBinary((p1 << 8) | p2, apdu.length == 5 ? apdu[4] & 0xFF : 0);
        case 0x84:
            byte[] challenge = new byte[0 == (apdu[4] & 0xFF) ? 8 : apdu[4] & 0xFF];
            random.nextBytes(challenge);
            return SimulatedTerminal.concat(challenge, SimulatedTerminal.sw(0x9000));
        case 0x20:
            return verify(p2, apdu.length == 4 ? null : data);
        case 0x24:
            return change(p2, data);
        case 0x22:
            for (int i = 0; i + 2 < data.length; i += 2 + (data[i + 1] & 0xFF))
                if ((byte) 0x84 == data[i])
                    keyRef = data[i + 2] & 0xFF;
            return SimulatedTerminal.sw(0x9000);
        case 0x2A:
            if (0x90 == p1) {
                // P2 81: plain value, hashed here (RIPEMD-160); P2 A0: data object 90 holds the hash
                toBeSigned = 0x81 == p2 ? ripemd160DigestInfo(data)
                        : 0xA0 == p2 && data.length > 2 ? Arrays.copyOfRange(data, 2, data.length) : data;
                return SimulatedTerminal.sw(0x9000);
            }
            if (0x9E == p1 && 0x9A == p2)
                return computeSignature(data.length > 0 && apdu.length > 5 ? data : toBeSigned);
            return SimulatedTerminal.sw(0x6A86);
        case 0x88:
            return sign(authKey.getPrivate(), data);
        default:
            return SimulatedTerminal.sw(0x6D00);
        }
    }

    private byte[] select(int p1, int p2, byte[] data) {
        if (4 == p1) {
            if (!Arrays.equals(AID, data))
                return SimulatedTerminal.sw(0x6A82);
            selected = null;
            return SimulatedTerminal.sw(0x9000);
        }
        if (data.length != 2)
            return SimulatedTerminal.sw(0x6A86);
        int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (0x3F00 == fid) {
            selected = null;
            return SimulatedTerminal.sw(0x9000);
        }
        byte[] file = (byte[]) files.get(Integer.valueOf(fid));
        if (null == file)
            return SimulatedTerminal.sw(0x6A82);
        selected = file;
        if (0x0C == (p2 & 0x0C))
            return SimulatedTerminal.sw(0x9000);
        return new byte[] { 0x62, 0x04, (byte) 0x80, 0x02, (byte) (file.length >> 8), (byte) file.length, (byte) 0x90, 0x00 };
    }

    private byte[] readBinary(int offset, int le) {
        if (null == selected)
            return SimulatedTerminal.sw(0x6986);
        if (offset > selected.length)
            return SimulatedTerminal.sw(0x6B00);
        int want = 0 == le ? 256 : le;
        int n = Math.min(want, selected.length - offset);
        return SimulatedTerminal.concat(Arrays.copyOfRange(selected, offset, offset + n),
                SimulatedTerminal.sw(n < want ? 0x6282 : 0x9000));
    }

    private byte[] verify(int ref, byte[] data) {
        String pin = (String) pins.get(Integer.valueOf(ref));
        if (null == pin)
            return SimulatedTerminal.sw(0x6A88);
        int left = ((Integer) retries.get(Integer.valueOf(ref))).intValue();
        if (0 == left)
            return SimulatedTerminal.sw(0x6983);
        if (null == data)
            return SimulatedTerminal.sw(0x90 == ref && signPinVerified ? 0x9000 : 0x63C0 | left);
        if (!pin.equals(decodePin(data))) {
            retries.put(Integer.valueOf(ref), Integer.valueOf(--left));
            return SimulatedTerminal.sw(0 == left ? 0x6983 : 0x63C0 | left);
        }
        retries.put(Integer.valueOf(ref), Integer.valueOf(3));
        if (0x90 == ref)
            signPinVerified = true;
        return SimulatedTerminal.sw(0x9000);
    }

    private byte[] change(int ref, byte[] data) {
        int half = data.length / 2;
        byte[] result = verify(ref, Arrays.copyOfRange(data, 0, half));
        if ((byte) 0x90 != result[0])
            return result;
        pins.put(Integer.valueOf(ref), decodePin(Arrays.copyOfRange(data, half, data.length)));
        return result;
    }

    private byte[] computeSignature(byte[] data) {
        if (!signPinVerified)
            return SimulatedTerminal.sw(0x6982);
        if (null == data)
            return SimulatedTerminal.sw(0x6985);
        if (0 != keyRef && 0x92 != keyRef)
            return SimulatedTerminal.sw(0x6A88);
        signPinVerified = false;
        toBeSigned = null;
        return sign(signKey.getPrivate(), data);
    }

    private static byte[] sign(PrivateKey key, byte[] data) {
        try {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(key);
            s.update(data);
            return SimulatedTerminal.concat(s.sign(), SimulatedTerminal.sw(0x9000));
        } catch (GeneralSecurityException e) {
            return SimulatedTerminal.sw(0x6700);
        }
    }

    private static byte[] ripemd160DigestInfo(byte[] data) {
        RIPEMD160Digest d = new RIPEMD160Digest();
        d.update(data, 0, data.length);
        byte[] hash = new byte[20];
        d.doFinal(hash, 0);
        byte[] header = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x24, 0x03, 0x02, 0x01, 0x05, 0x00, 0x04, 0x14 };
        return SimulatedTerminal.concat(header, hash);
    }

    /** An ASCII PIN padded with 00 or FF, or a format-2 block. */
    private static String decodePin(byte[] b) {
        if (b.length == 8 && 0x20 == (b[0] & 0xF0) && (b[0] & 0x0F) <= 14) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < (b[0] & 0x0F); i++)
                s.append((char) ('0' + ((b[1 + i / 2] >> (0 == i % 2 ? 4 : 0)) & 0x0F)));
            return s.toString();
        }
        int n = b.length;
        while (n > 0 && (0 == b[n - 1] || (byte) 0xFF == b[n - 1]))
            n--;
        return new String(b, 0, n, StandardCharsets.ISO_8859_1);
    }
}
