/*
 * Drives a PKCS#15 smart card application through ISO 7816 APDUs: it selects the application,
 * reads its directory files to find the signing, authentication and decryption keys, their
 * certificates and the PINs guarding them, and then signs, authenticates, deciphers and manages
 * PINs with those references. readPkcs15Structures, run by the constructor when doInit is set,
 * must finish before any key, certificate or PIN method, because it fills the key paths, key
 * references, PinInfo objects and certificate paths those methods read. Signing, authentication
 * and decryption by default hand the key path and reference to the subclass's setSecurityEnv hook
 * before sending the command, and they map status words to exceptions. The secured flag, once
 * switched on by a failed select, is passed to every later file select.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for PKCS#15 tokens. The card-specific parts, e.g. setting the security environment, are implemented by
 * child classes.
 */
abstract class Pkcs15Token extends AbstractCard implements SignerSession
{
        /**
         * Starts at 0 and is set by readPublicKey to the modulus length of the certificate it
         * parses.
         */
        protected int version = 0;
        // visible file paths.
        private FilePath sigCertPath = null, authCertPath = null, decrCertPath =
            null;

        // invisible file paths to files with additional certificates
        private Vector otherCerts = new Vector();
        // cache for all certificates indexed by object label
        private Hashtable certsByLabel = new Hashtable();

        // unwrapped signature certificate
        private byte tokenInfoBytes[] = null;

        /**
         * Set by readCertificate to the common name of the signing certificate's subject, or null
         * when the certificate has no subject.
         */
        protected String tokenLabel = null;

        /**
         * Key references from the private key directory; where one is null the operations send 0
         * instead, and a null authPinId also routes authentication to the signing key.
         */
        protected Byte signPinId = null, authPinId = null;
        private Byte decryptPinId = null;
        /**
         * Key file paths from the private key directory; a null or empty signing path means no
         * file is selected before signing.
         */
        protected FilePath signKeyPath = null, authKeyPath = null; // private keys
                                                         // for signing and auth.
        private FilePath decryptKeyPath = null;
        protected PinInfo signPin = null; // the PIN for signing
        private PinInfo decryptPin = null; // the PIN for decryption
        protected PinInfo authPin = null; // the PIN for authentication
        
        /**
         * fileClass and fileRef are passed to selectFileOption for target files; secEnvRef is sent
         * as P2 of the application SELECT and used for parent directories and the fallback select.
         * The constructor overwrites all three.
         */
        private byte fileClass = 2;
        private byte secEnvRef = 12;
        private byte fileRef;
        /**
         * Switched on when a select answers status word 25768 and from then on passed to every
         * file select.
         */
        private boolean secured = false;
 
        /**
         * Sent as P1 of INTERNAL AUTHENTICATE.
         */
        protected byte cipherKeyRef = 0x10;
        
        /**
         * Set by setData and accept after a PIN check that did not throw, and reported by
         * isReady3; nothing in this class clears it.
         */
        protected boolean authenticated = false;
        private boolean initialized = false;

        /**
         * Stores the file references and, when doInit is set, selects the application and parses
         * the directory files. A failing select throws its own exception, while any failure during
         * parsing is logged and rethrown as a CardStatusException with codes 106 and -127 and the
         * original message, so callers see one exception type for an unreadable token.
         */
        protected Pkcs15Token(SmartCardSession cardSession, byte fileClass, byte fileRef, byte secEnvRef, boolean doInit)
          throws CardStatusException, SecPkiException
        {
        	super(cardSession);
        	this.fileClass = fileClass;
        	this.secEnvRef = secEnvRef;
        	this.fileRef = fileRef;
        	if (doInit) {
        	  selectPkcs15Application();
        	  try {
        	    readPkcs15Structures();
          	  } catch (Exception e) {
          		Log.exception(e);
        		throw new CardStatusException (106, -127,
        				e.toString());
        	  }
        	}
        }
        
        /**
         * Uses fileRef 0 and always parses the token during construction.
         */
        protected Pkcs15Token(SmartCardSession cardSession, byte fileClass, byte secEnvRef)
          throws CardStatusException, SecPkiException
        {
        	this(cardSession, fileClass, (byte) 0, secEnvRef, true);
        }
        
        /**
         * Sends SELECT by name (INS A4, P1 04) with secEnvRef as P2 and the fixed 12-byte
         * identifier (Lc 0x0C). Status 90 00, or any reply whose first status byte is 61, counts
         * as success; every other status becomes a CardStatusException carrying both status bytes.
         */
        protected void selectPkcs15Application() throws CardStatusException,
                SecPkiException
        {
        	byte[] apdu = {
        			(byte) 0x00,
                    (byte) 0xA4,
                    (byte) 0x04,
                    (byte) secEnvRef, (byte) 0x0C, (byte) 0xa0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x63,
                    (byte) 0x50, (byte) 0x4B, (byte) 0x43, (byte) 0x53, (byte) 0x2D, (byte) 0x31, (byte) 0x35
            };
            byte[] reply = transmit(apdu);
            if ((reply[reply.length - 2] == ((byte) 0x90)
                    && reply[reply.length - 1] == ((byte) 0x00))
                    || (reply[reply.length - 2] == ((byte) 0x61))) {
                return;
            }

            throw new CardStatusException(reply[reply.length - 2],
                    reply[reply.length - 1],
                    getMessage(13000046));
        }

        /**
         * Hook for subclasses: when it returns true, selectSignKey reselects the application
         * before selecting the signing key file; the default keeps the current selection.
         */
        protected boolean isReselectRequired()
        {
            return false;
        }
        
        /**
         * Selects the signing key file with option byte 0x0C and does nothing when the path is
         * null or empty. It runs before both signing PIN checks and before setPin,
         * changeSignPinWithLength and initialize.
         */
        protected void selectSignKey() throws CardStatusException, SecPkiException
        {
        	if (null != signKeyPath && signKeyPath.getPath().length > 0) {
                if (isReselectRequired()) {
                        selectPkcs15Application();
                }
                selectFileWithFallback(signKeyPath.getPath(), fileClass, (byte) 0x0C, secured);
        	}
        }
        
        /**
         * Picks the authentication key path, or the signing key path when no authentication key
         * reference was found, reselects the application and then selects that file; unlike
         * selectSignKey it always reselects first.
         */
        protected void selectKeyFile() throws CardStatusException, SecPkiException
        {
                FilePath path = authPinId == null ? signKeyPath : authKeyPath;
                if (null != path && path.getPath().length > 0) {
                        selectPkcs15Application();
                        selectFileWithFallback(path.getPath(), fileClass, (byte) 0x0C, secured);
                }
        }

        /**
         * Without a decryption key path this does nothing, and decryptData then falls back to
         * another key with no file selected here.
         */
        protected void selectDecryptKey() throws CardStatusException, SecPkiException
        {
                if (null != decryptKeyPath) {
                        selectPkcs15Application();
                        selectFileWithFallback(decryptKeyPath.getPath(), fileClass, (byte) 0x0C, secured);
                }
        }
        
        /**
         * @param digestInfo
         *            the message digest encoded according to PKCS#1
         * @param pin
         *            the signature PIN
         * @return the signature
         */
        @Override
        public byte[] computeSignature(byte[] digest, byte[] digestInfo,
                boolean paddingUsed, byte[] pin)
                throws CardStatusException, SecPkiException
        {
            // The PIN is verified with the signing key file selected before the signature command
            // is built; the callback check is skipped because canChangePin is passed as false.
            verifySignPin(pin);
            return computeSignatureChecked(digest, digestInfo, paddingUsed, false, (CardSecurityLevel) null);
        }

        /**
         * When canChangePin is set the signing PIN is checked through verifySignPinWithCallback
         * with the given level; otherwise the caller must have verified it. The key reference is
         * passed unsigned, so a reference byte 0x81 becomes 129, and a missing reference becomes
         * 0.
         */
        public byte[] computeSignatureChecked(byte[] digest, byte[] digestInfo,
                boolean paddingUsed, boolean canChangePin, CardSecurityLevel level)
                throws CardStatusException, SecPkiException
        {
        	if (canChangePin) {
        		verifySignPinWithCallback(level);
        	}
            return signRaw(digest, digestInfo, paddingUsed, signKeyPath,
                                                signPinId == null ? 0 : (signPinId.intValue() & 0xFF));
        }

        @Override
        public byte[] computeSignatureWith(byte[] digest, byte[] digestInfo,
                boolean paddingUsed, CardSecurityLevel level)
                throws CardStatusException, SecPkiException
        {
        	// Signs with the PIN check done through the level-based command instead of a supplied
        	// PIN.
        	return computeSignatureChecked(digest, digestInfo, paddingUsed, true, level);
        }

        /**
         * Runs INTERNAL AUTHENTICATE with the authentication key, or with the
         * signing key if there is no authentication key.
         */
        @Override
        public byte[] encryptData(byte[] header)
                throws CardStatusException, SecPkiException
        {
        	// Uses the same key choice as selectKeyFile; the reference is passed as a signed byte
        	// value here, so 0x81 arrives as -127, unlike the unsigned value used for signing.
        	selectKeyFile();
            return internalAuthenticateApdu(header, authPinId == null ? signKeyPath : authKeyPath,
            		           authPinId == null ? (int) (signPinId == null ? 0 : signPinId.byteValue()) : (int) authPinId.byteValue());
        }

        protected void verifySignPin(byte[] pin) throws CardStatusException,
                SecPkiException
        {
        	// The signing key file is selected first so VERIFY follows that select, the same order
        	// used before signing PIN changes.
        	selectSignKey();
            verifyPin(signPin, pin);
        }

        public void verifySignPinWithCallback(CardSecurityLevel level) throws CardStatusException,
            SecPkiException
        {
        	selectSignKey();
        	verifyPinCommand(signPin, level);
        }

        /**
         * Checks the given code against the authentication PIN, or the signing PIN when none was
         * found, after selecting the matching key file; the flag is set only if verifyPin returns,
         * since it throws on every failure.
         */
        public void setData(byte[] pin) throws CardStatusException, SecPkiException
        {
        	selectKeyFile();
        	verifyPin(authPin == null ? signPin : authPin, pin);
        	authenticated = true;
        }
        
        /**
         * Works like setData but uses verifyPinCommand with the level instead of a supplied code;
         * it either returns true or throws.
         */
        public boolean accept(CardSecurityLevel level) throws CardStatusException, SecPkiException
        {
        	selectKeyFile();
        	verifyPinCommand(authPin == null ? signPin : authPin, level);
        	authenticated = true;
        	return true;
        }
        
        public boolean isReady3()
        {
        	return authenticated;
        }
        
        /**
         * Hook applied to the raw signing certificate bytes in readCertificate before they are
         * parsed and cached.
         */
        protected byte[] unwrapData(byte[] data) throws IOException
        {
                // By default the data is returned unchanged.
                return data;
        }

        public void reselectApplication() throws SecPkiException, CardStatusException
        {
        	selectPkcs15Application();
        }
 
        /**
         * @return the signature certificate
         */
        @Override
        public byte[] readCertificate() throws CardStatusException,
                SecPkiException
        {
                // The first call reads and caches the certificate; later calls return the cached
                // bytes without card access.
                if (null == tokenInfoBytes) {
                    if (null == sigCertPath) {
                        throw new SecPkiException(
                             getMessage(13000047));
                    }
                    // Reselecting the application makes the path select start from the application
                    // directory whatever earlier commands selected.
                    reselectApplication();
                    // The select result and the path's index are handed to readBinaryChunk with
                    // false, while directory reads pass 0 and true.
                    byte[] wrappedCert = readBinaryChunk(selectFileWithFallback(sigCertPath.getPath(), 
                    		fileClass, fileRef, secured), sigCertPath.getIndex(), false);
                    // Any parse failure is logged and reported as a SecPkiException whose message
                    // ends with the underlying exception text.
                    try {
                        tokenInfoBytes = unwrapData(wrappedCert);
                        X500Name subject = new Certificate(tokenInfoBytes).getSubject();
                        tokenLabel = null == subject ? null : subject.getCommonName();
                    } catch (Exception e) {
                    	Log.exception(e);
                        throw new SecPkiException (getMessage(13000048) +
                        		e.toString());
                    }
            }
            return tokenInfoBytes;
        }

        /**
         * @return the content of file authCertPath 
         *  or result of readCertificate if authCertPath is null
         */
        @Override
        public byte[] readPublicKey() throws CardStatusException,
                SecPkiException
        {
                byte[] wrappedCert = null;
                // Without an authentication certificate path the signing certificate is returned
                // instead, which also fills the readCertificate cache.
                if (null == authCertPath) {
                    wrappedCert = readCertificate();
                } else {
                	selectPkcs15Application();
                    wrappedCert = readBinaryChunk(selectFileWithFallback(authCertPath.getPath(), fileClass, fileRef, secured), 
                    		authCertPath.getIndex(), false);
                }
                // check the modulus length
                try { 
                    // A certificate that fails to parse leaves version unchanged, and the bytes
                    // are still returned.
                    version = new Certificate(wrappedCert).getModulusLength();
                } catch (Exception e) {
                }
                
                return wrappedCert;
            }
        
        /**
         * @return the content of file decrCertPath or null
         */
        public byte[] getContent() throws CardStatusException, SecPkiException
        {
                byte[] result = null;
                // Returns null without card access when no decryption certificate was matched
                // during parsing.
                if (null != decrCertPath) {
                	selectPkcs15Application();
                    result = readBinaryChunk(selectFileWithFallback(decrCertPath.getPath(), fileClass, fileRef, secured), 
                    		decrCertPath.getIndex(), false);
                }
                return result;
        }

        /**
         * Decrypts the given data with the decryption key, or with the
         * authentication or signing key if there is none.
         * @param hybridKey the encrypted data
         * @return the decrypted data
         */
        @Override
        public byte[] decryptData(byte[] hybridKey) throws CardStatusException, SecPkiException
        {
                // The fallback follows key references, not paths: decryption key if its reference
                // is set, else authentication key, else signing key. Example: a token with only a
                // signing key uses signKeyPath and signPinId; a missing reference is sent as 0 and
                // a present one as a signed byte value.
                selectDecryptKey();
                FilePath path = decryptKeyPath;
                Byte id = decryptPinId;
                if (null == id) {
                        id = authPinId;
                        path = authKeyPath;
                }
                if (null == id) {
                        id = signPinId;
                        path = signKeyPath;
                }
                return decipherApdu(hybridKey, path, id == null ? 0 : (int) id.byteValue());
        }

        @Override
        public void setPin(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException
        {
                // The new PIN length is checked against the signing PIN's limits before anything
                // is sent, so a code that is too short or too long fails with code 1034 or 1035
                // without card access.
                if (newPin.length < getMinPinLength())
                        throw new SecPkiException(1034, getMessage(13000015)
                                            + ": " + getMinPinLength());
                if (newPin.length > getMaxPinLength())
                        throw new SecPkiException(1035, getMessage(13000016)
                                            + ": " + getMaxPinLength());
                selectSignKey();
                changePinCommand(signPin, oldPin, newPin);
        }
        
        /**
         * Changes the authentication PIN; it requires one to exist and checks the new code against
         * getCount and getProgress, which here return the authentication PIN's minimum and maximum
         * length.
         */
        public void setKeys(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException
        {
                if (null == authPin)
                    throw new CardStatusException(106, -127, 
                        getMessage(13000050));
                if (newPin.length < getCount())
                    throw new SecPkiException(1034, getMessage(13000015)
                                        + ": " + getCount());
                if (newPin.length > getProgress())
                    throw new SecPkiException(1035, getMessage(13000016)
                                        + ": " + getProgress());
                selectKeyFile();
                changePinCommand(authPin, oldPin, newPin);
        }

       /**
        * Changes the authentication PIN through changePinWithLength with -1, so the old PIN block
        * takes the stored length.
        */
       public void reset2() throws CardStatusException, SecPkiException
        {
                if (null == authPin)
                    throw new CardStatusException(106, -127, 
                            getMessage(13000050));
                selectKeyFile();
                changePinWithLength(authPin, -1);
        }

        /**
         * Resets the authentication PIN's retry counter with pin as PUK code and pin2 as new PIN,
         * using the PUK linked during parsing.
         */
        public void setKeyPair(byte[] pin, byte[] pin2) throws CardStatusException, SecPkiException
        {
                PinInfo pinInfo = authPin;
                unblockPinWithPuk(pinInfo, pinInfo.getPuk(), pin, pin2);
        }

        /**
         * Unblocks the authentication PIN with its PUK; when isValid returns false the PUK is
         * verified first and the counter reset without a new PIN, otherwise PUK and new PIN go in
         * one command.
         */
        public void start2() throws CardStatusException, SecPkiException
        {
                if (null == authPin)
                    throw new CardStatusException(106, -127, 
                            getMessage(13000050));
                PinInfo pinInfo = authPin;
                unblockPinCommand(pinInfo, pinInfo.getPuk(), !isValid());
        }

        public boolean isFinished()
        {
                // True only when an authentication PIN exists and a PUK was linked to it.
                if (null == authPin) {
                  Log.debug(getMessage(13000050));
                  return false;
                }
                return authPin.getPuk() != null;
        } 
        
        public boolean isCancelled()
        {
                return authPin == null;
        }
        
        public String getStatus2()
        {
                // Falls back to the signing PIN's label when there is no authentication PIN.
                return authPin == null ? signPin.getLabel() : authPin.getLabel();
        }

        /**
         * Reads path information and stores the certificate paths in structures.
         */
        protected void readPkcs15Structures() throws CardStatusException,
                SecPkiException
        {
        	// Parsing runs in a fixed order: directory list, private keys, PINs, certificates,
        	// because PIN assignment compares against the key authIDs and certificate assignment
        	// against the key IDs found earlier. Missing directories logged as PrKDF, CDF or AODF
        	// abort with a SecPkiException naming them.
        	int[] oPrKDF = null;
            int[] oPuKDF = null;
            Vector oCDF = new Vector();
            int[] oAODF = null;
            
        	try {
                byte[] mf = null;
                try {
                	// File 0x5031 is selected with the current secured flag; if the card answers
                	// status word 25768 the select is repeated with secured switched on, and the
                	// flag stays on for later selects. Any other status leaves mf null and is
                	// caught below.
                	mf = selectFileOption(0x5031, fileClass, fileRef, secured);
                } catch (CardStatusException e) {
                	if (e.getStatusWord() == 25768) {
                		secured = true;
                		mf = selectFileOption(0x5031, fileClass, fileRef, secured);
                	}
                }
				byte[] der = readBinaryChunk(mf, 0, true);
                ByteArrayInputStream inStream = new ByteArrayInputStream(der);
                // Each entry is a context-tagged path; reading stops at end of data or at a 0x00
                // or 0xFF byte. Tags other than 0, 1, 4 to 6 and 8 are skipped, and a repeated
                // single-value tag replaces the earlier path.
                while (inStream.available() > 0 && !isEndMarker(inStream)) {
                    TaggedObject tagged = (TaggedObject) Asn1Parser.readObject(inStream);
                    FilePath path = new FilePath(
                         (Asn1Sequence) tagged.getExplicit());
                    switch (tagged.getTagNo()) {
                    case 0: // PrKDF
                        oPrKDF = path.getPath();
                        break;
                    case 1: // PuKDF
                        oPuKDF = path.getPath();
                        break;
                    case 4: // certificate directories
                    case 5:
                    case 6:
                        oCDF.addElement(path.getPath());
                        break;
                    case 8: // AODF
                        oAODF = path.getPath();
                        break;
                    }
                }
            } catch (Exception e) {
                    // Errors here are only logged; the checks below then turn a directory that was
                    // not found into a SecPkiException naming it.
                    Log.debug("pkcs15 ODF: " + e.toString());
            }
            if (null == oPrKDF) {
                    throw new SecPkiException(
                         getFormattedMessage(13000052,
                                "PrKDF"));
            }
            if (oCDF.size() == 0) {
                    throw new SecPkiException(
                         getFormattedMessage(13000052,
                                "CDF"));
            }
            if (null == oAODF) {
                    throw new SecPkiException(
                         getFormattedMessage(13000052,
                                "AODF"));
            }
            // IDs and authIDs of the chosen keys, kept for matching certificates and PINs later.
            byte[] signKeyId = null, authKeyId = null, decrKeyId = null;
            byte[] signAuthId = null, authAuthId = null, decrAuthId = null;
            int prKeyCount = 0;
            try {
                // signing key, token authentication, decryption key, key agreement key
                byte[] oFF = readBinaryChunk(selectFileWithFallback(oPrKDF, 
                		fileClass, fileRef, secured), 0, true);
                ByteArrayInputStream inStream = new ByteArrayInputStream(oFF);
                while (inStream.available() > 0 && !isEndMarker(inStream)) {
                    Asn1Object obj = Asn1Parser.readObject(inStream);
                    if (obj instanceof TaggedObject)
                            obj = ((TaggedObject) obj).getImplicit(16);
                    Asn1Sequence prKey = (Asn1Sequence) obj;
                    // a single key directly followed by the end marker is treated as trusted key
                    boolean trustedKey = prKeyCount == 0 && isEndMarker(inStream);
                    prKeyCount++;
                    // Element 0 is the common object attributes: a UTF8 label when present and the
                    // authID later matched against each PIN's own ID.
                    Asn1Sequence seq = (Asn1Sequence) prKey.get(0);
                    Asn1Object obj2 = seq.get(0);
                    String prKeyLabel = null;
                    if (obj2 instanceof Utf8String) {
                        prKeyLabel = obj2.toString();
                        Log.debug("prKey=" + prKeyLabel);
                    } else {
                        obj2 = null;
                    }
                    // get authID from CommonObjectAttributes
                    byte[] authID = extractAuthId(seq);
                    if (null == authID) {
                        Log.debug("pkcs15 authId null");
                    }
                    // Element 1 is the common key attributes: the key ID octet string, then the
                    // usage bit string, whose bits 0 to 19 are only logged.
                    seq = (Asn1Sequence) prKey.get(1);
                    byte[] prKeyID = ((Asn1OctetString) seq.get(0)).getOctets();
                    Asn1BitString bitString = (Asn1BitString) seq.get(1);
                    // distinguish between sign and de(cipher)
                    StringBuffer usage = new StringBuffer();
                    for (int k = 0; k < 20; k++) {
                        if (bitString.isBitSet(k))
                            usage.append(k + " ");
                    }
                    Log.debug("PKCS#15 key usage bits " + usage);
                        
                    // Classification is exclusive and ordered: signing first, authentication only
                    // if not signing, decryption only if neither. With the default hooks usage bit
                    // 9 means signing, bit 2 authentication and bit 1 decryption; subclasses may
                    // also use the label and trustedKey.
                    boolean isSigningKey = isSignatureKey(bitString, prKeyLabel, trustedKey);
                    boolean isAuthKey = !isSigningKey && 
                               isAuthKey(bitString, prKeyLabel, trustedKey);
                    boolean isDecryptKey = !isSigningKey && !isAuthKey && 
                               isDecryptKey(bitString, prKeyLabel, trustedKey);
                    // override key ID with optionalKeyID, if given
                    Byte keyID = null;
                    // The key reference is the first INTEGER from index 2 on; a value outside 0 to
                    // 255 aborts parsing, and a missing one is logged and later sent as 0.
                    int k = 2;
                    while (k < seq.size()) {
                        Asn1Object tmp = seq.get(k);
                        if (tmp instanceof DerInteger) {
                            int idx = ((DerInteger) tmp).toBigInteger().intValue();
                            if (idx > 255 || idx < 0) {
                                throw new SecPkiException("prKeyID range " + idx);
                            }
                            keyID = new Byte((byte) idx);
                            break;
                        }
                        k++;
                    }
                    if (null == keyID) {
                        Log.error("prKeyID not found for " + prKeyLabel);
                    }
                    FilePath keyPath = null;
                    // Elements from index 2 on must be tagged; a [1] element whose first inner
                    // item is a SEQUENCE gives the key file path, and a later such element
                    // replaces an earlier one.
                    for (k = 2; k < prKey.size(); k++) {
                        TaggedObject tagged = (TaggedObject) prKey.get(k);
                        if (tagged.getTagNo() == 1) { // path
                            Asn1Object path = ((Asn1Sequence) tagged.getExplicit()).get(0);
                            if (path instanceof Asn1Sequence) {
                                keyPath = new FilePath((Asn1Sequence) path);
                            }
                        }
                    }
                    Log.debug("Private key reference " + 
                           (keyID == null ? "null" : Integer.toHexString(keyID.byteValue()&0xFF)));
                    Log.debug("Private key path " + keyPath);
                    // A later key of the same class overwrites the earlier one's ID, path,
                    // reference and authID.
                    if (isSigningKey) {
                        signKeyId = prKeyID;
                        signKeyPath = keyPath;
                        signPinId = keyID;
                        signAuthId = authID;
                        Log.debug("signAuthId = " + Hex.encode(signAuthId));
                    } else if (isAuthKey) {
                        authKeyId = prKeyID;
                        authKeyPath = keyPath;
                        authPinId = keyID;
                        authAuthId = authID;
                        Log.debug("authAuthId = " + Hex.encode(authAuthId));
                    } else if (isDecryptKey) { 
                        decrKeyId = prKeyID;
                        decryptKeyPath = keyPath;
                        decryptPinId = keyID;
                        decrAuthId = authID;
                        Log.debug("decryptAuthId = " + Hex.encode(decrAuthId));
                    } else {
                        Log.debug("skip prKey " + obj2);
                    }
                }
            } catch (Exception e) {
                // Any parse or card error in the key directory aborts the whole read.
                Log.debug("pkcs15 PrKDF: " + e.toString());
        		Log.exception(e);
                throw new SecPkiException(e.toString());
            }

            if (null != oPuKDF) try {
                byte[] oFF = readBinaryChunk(selectFileWithFallback(oPuKDF, fileClass, fileRef, secured), 0, true);
                ByteArrayInputStream inStream = new ByteArrayInputStream(oFF);
                while (inStream.available() > 0 && !isEndMarker(inStream)) {
                    Asn1Sequence pubKey = (Asn1Sequence) Asn1Parser.readObject(inStream);
                }
            } catch (Exception e) {
                Log.debug("pkcs15 PuKDF: " + e.toString());
        		Log.exception(e);
                throw new SecPkiException(e.toString());
            }

            // Application objects for e.g. on-card password authentication
            try {
                // Each PIN object is matched to a key by comparing its own authID with the key
                // authIDs stored above; unmatched PINs are kept as PUK candidates under their
                // authID.
                byte[] oFF = readBinaryChunk(selectFileWithFallback(oAODF, fileClass, fileRef, secured), 0, true);
                ByteArrayInputStream inStream = new ByteArrayInputStream(oFF);
                PinInfo pin;
                Hashtable possiblePuk = new Hashtable();
                while (inStream.available() > 0 && !isEndMarker(inStream)) {
                    Asn1Object obj = Asn1Parser.readObject(inStream);
                    // Context-tagged authentication objects are logged and skipped; only plain
                    // SEQUENCE entries are parsed as PINs.
                    if (obj instanceof TaggedObject) {
                            TaggedObject tagged = (TaggedObject) obj;
                            Log.debug("Ignoring auth object with tag " + tagged.getTagNo());
                            continue;
                    }
                    Asn1Sequence authObj = (Asn1Sequence) obj;
                    // Element 1 holds this PIN's own authID.
                    Asn1Sequence seq = (Asn1Sequence) authObj.get(1);
                    byte[] authId = ((Asn1OctetString) seq.get(0)).getOctets();
                    Log.debug("Read PIN with ID " + Hex.encode(authId));
                    
                    // Element 0 gives the label and, through extractAuthId, the authID of the
                    // object guarding this PIN, which linkPuk later uses to find its PUK.
                    seq = (Asn1Sequence) authObj.get(0);
                    pin = new PinInfo(seq.get(0).toString());
                    pin.setAuthId(extractAuthId(seq));
                    
                    // The PIN attributes are expected as [1] at index 2, or at index 3 when
                    // another element comes first.
                    TaggedObject tagged = (TaggedObject) authObj.get(2); // PIN attributes
                    if (tagged.getTagNo() != 1) {
                        tagged = (TaggedObject) authObj.get(3);
                    }
                    seq = (Asn1Sequence) tagged.getExplicit();
                    Asn1BitString bitString = (Asn1BitString) seq.get(0); // flags
                    
                    // Flag bit 5 decides padding and bit 1 the local flag.
                    pin.setPadRequired(bitString.isBitSet(5));
                    pin.setLocal(bitString.isBitSet(1));
                    bitString.isBitSet(6);
                    
                    // PIN types 1 and 2 are accepted as they are, type 4 switches on format2 block
                    // encoding, and any other type aborts parsing; LegacyToken instances are
                    // treated as type 4.
                    int pinType = ((DerInteger) seq.get(1))
                                                .toBigInteger().intValue();
                            if (this instanceof LegacyToken) pinType = 4;
                            if (4 == pinType) {
                                pin.setFormat2(true);
                            } else if (! (1 == pinType ||
                                          2 == pinType)) {
                            	throw new SecPkiException("pkcs15 pinType " + pinType);
                            }
                    
                    // Index 2 is the minimum length and index 3 the stored length, which is the
                    // size of the padded block.
                    int minLength = ((DerInteger) seq.get(2))
                                                .toBigInteger().intValue();
                    pin.setMinLength(minLength);

                    int maxLength = ((DerInteger) seq.get(3))
                                                .toBigInteger().intValue();
                    pin.setStoredLength(maxLength);
                    // Optional items follow in order: an INTEGER maximum length, a tagged PIN
                    // reference and an octet string pad character; tmp holds the next unread item
                    // or null. Example: items 1, 4, 8, 12, [0] 0x81, 0xFF give minimum 4, stored
                    // 8, maximum 12, P2 0x81 and pad 0xFF; without the 12 the maximum becomes 8.
                    int offset = 4;
                    Asn1Object tmp = null;
                    boolean pinLen2 = false;
                    if (offset < seq.size()) {
                    	tmp = seq.get(offset);
                    	if (tmp instanceof DerInteger) {
                    		pin.setMaxLength(((DerInteger) tmp).toBigInteger().intValue());
                    		pinLen2 = true;
                    		offset++;
                    		if (offset < seq.size())
                    			tmp = seq.get(offset);
                    		else
                    			tmp = null;
                    	}
                    }
                    if (!pinLen2)
                    	pin.setMaxLength(maxLength);
                    boolean p2IsSet = false;
                    if (null != tmp && tmp instanceof TaggedObject) {
                    	// The reference must lie between -255 and 254 or parsing stops; it is
                    	// stored as a byte and sent as P2 of PIN commands. LegacyToken instances
                    	// use 1, and a PIN without a reference uses 0.
                    	long p2 = ((DerInteger) ((TaggedObject) tmp).getImplicit(2))
                  			.toBigInteger().longValue();
                    	if (p2 > 254 || p2 < -255)
                    		throw new SecPkiException("pinP2 range " + p2);
                    	if (this instanceof LegacyToken)
                    		p2 = 1;
                        pin.setP2((byte) p2);
                        p2IsSet = true;
                        offset++;
                        if (offset < seq.size())
                        	tmp = seq.get(offset);
                        else
                        	tmp = null;
                    }
                    if (!p2IsSet) pin.setP2((byte) 0);
                    // Only the first byte of the pad octet string is used; without one the pad
                    // character stays 0.
                    if (null != tmp && tmp instanceof Asn1OctetString) {
                        pin.setPadChar(((Asn1OctetString) tmp).getOctets()[0]);
                    }
                    // When no signing key authID was found, every PIN is taken as signing PIN and
                    // the last one wins; otherwise the first matching branch decides.
                    if (null == signAuthId
                         || ByteUtil.areEqual(signAuthId, authId)) {
                        signPin = pin;
                        Log.debug("SignPIN " + pin);
                    } else if (ByteUtil.areEqual(authAuthId, authId)) {
                        authPin = pin;
                        Log.debug("AuthPIN " + pin);
                    } else if (ByteUtil.areEqual(decrAuthId, authId)) {
                        decryptPin = pin;
                        Log.debug("DecryptPIN " + pin);
                    } else {
                            Log.debug("Possible PUK " + pin + ", pinID=" + Hex.encode(authId));
                        possiblePuk.put(new ByteArray(authId), pin);
                    }
                }
                // PUKs are linked only after all PINs are read, so a PUK listed after the PIN it
                // unblocks is still found.
                linkPuk(signPin, possiblePuk);
                linkPuk(authPin, possiblePuk);
                linkPuk(decryptPin, possiblePuk);
            } catch (Exception e) {
        		Log.exception(e);
                Log.debug("pkcs15 AODF: " + e.toString());
                throw new SecPkiException(e.toString());
            }
            
            // Each certificate path is cached by label, then assigned by comparing the certificate
            // ID with the key IDs; unmatched paths go to otherCerts.
            try {
                // fill structures for Digital signature and key encipherment
                for (int k = 0; k < oCDF.size(); k++) {
                    byte[] oCF = readBinaryChunk(selectFileWithFallback(
                                        (int[]) oCDF.elementAt(k), fileClass, fileRef, secured), 0, true);
                    ByteArrayInputStream inStream =
                           new ByteArrayInputStream(oCF);
                    while (inStream.available() > 0
                            && !isEndMarker(inStream)) {
                        Asn1Sequence seq = (Asn1Sequence) Asn1Parser.readObject(inStream);
                        Asn1Sequence prKey = (Asn1Sequence) seq.get(0);
                        String certLabel = prKey.get(0).toString();
                        Log.debug("Pkcs#15 cert: " + certLabel);
                                
                        prKey = (Asn1Sequence) seq.get(1); // certificate ID
                        byte[] certId = ((Asn1OctetString) prKey.get(0)).getOctets();
                        // The certificate value is expected as [1] at index 2, or at index 3 when
                        // another element comes first; its first inner element is the path.
                        TaggedObject certValue = (TaggedObject) seq.get(2); // value ...
                        if (certValue.getTagNo() != 1) {
                            certValue = (TaggedObject) seq.get(3); // value ...
                        }
                        prKey = (Asn1Sequence) certValue.getExplicit();
                        Asn1Sequence path = (Asn1Sequence) prKey.get(0);
                        FilePath pkcs15Path = new FilePath(path);
                        certsByLabel.put(certLabel, pkcs15Path);
                        if (ByteUtil.areEqual(signKeyId, certId)) {
                            sigCertPath = pkcs15Path;
                            Log.debug("SigCert: " + certLabel);
                        } else if (ByteUtil.areEqual(authKeyId, certId)) {
                            authCertPath = pkcs15Path;
                            Log.debug("AuthCert: " + certLabel);
                        } else if (ByteUtil.areEqual(decrKeyId, certId)) {
                            decrCertPath = pkcs15Path;
                            Log.debug("DecrCert: " + certLabel);
                        } else {
                            otherCerts.addElement(pkcs15Path);
                            Log.debug("OthrCert: " + certLabel);
                        }
                    }
                }
            } catch (Exception e) {
        		Log.exception(e);
                Log.debug("pkcs15 CDF: " + e.toString());
                throw new SecPkiException(e.toString());
            }
        }

        /**
         * @param prKeyLabel the label of the key
         * @param trustedKey true if this is the only key in the PrKDF
         * @return true, if the key is to be used for signing
         */
        protected boolean isSignatureKey(Asn1BitString bitString, String prKeyLabel, boolean trustedKey)
        {
        	// Default rule: the only key in the directory, or any key with usage bit 9 set, is the
        	// signing key.
        	return trustedKey || bitString.isBitSet(9);
        }
        
        /**
         * @return true, if the key is to be used for authentication
         */
        protected boolean isAuthKey(Asn1BitString bitString, String prKeyLabel, boolean trustedKey)
        {
        	// Default ignores label and trustedKey and tests usage bit 2 only; subclasses can
        	// override.
        	return bitString.isBitSet(2);
        }
        
        /**
         * @param prKeyLabel the label of the key
         * @param trustedKey true if this is the only key in the PrKDF
         * @return true, if the key is to be used for decryption
         */
        protected boolean isDecryptKey(Asn1BitString bitString, String prKeyLabel, boolean trustedKey)
        {
        	// Default tests usage bit 1 only.
        	return bitString.isBitSet(1);
        }
            
        /**
         * Reads EF(TokenInfo).
         */
        private final byte[] readTokenInfo()
                throws CardStatusException, SecPkiException
        {
                // File 0x5032 is read from the freshly selected application.
                selectPkcs15Application();
                return readFile2(0x5032);
        }

        protected byte[] readFile2(int filePath) throws CardStatusException,
            SecPkiException
        {
                // Selects the given file ID with the same secured retry as the directory read,
                // then hands the select result to readBinaryChunk with 0 and true as for directory
                // files.
                byte[] tokenInfoFile = null;
                try {
                	tokenInfoFile = selectFileOption(filePath, fileClass, fileRef, secured);
                } catch (CardStatusException e) {
                	if (e.getStatusWord() == 25768) {
                		secured = true;
                		tokenInfoFile = selectFileOption(filePath, fileClass, fileRef, secured);
                	}
                }
                byte[] der = readBinaryChunk(tokenInfoFile, 0, true);
                return der;
        }

        /**
         * This function retrieves the label of the token from EF(TokenInfo).
         * @return token label, or null if there is none
         * @throws SecPkiException
         * @throws CardStatusException
         */
        protected String getTokenLabel() throws SecPkiException, CardStatusException
        {
                byte[] der = readTokenInfo();
                String result = null;
                try {
                    // Element 3 holds the label only when it is context-tagged, and is then read
                    // as an implicit UTF8String (tag 12); any parse error becomes a
                    // SecPkiException.
                    Asn1Sequence seq = (Asn1Sequence) Asn1Parser.parse(der);
                    Object obj = seq.get(3);
                    // no label
                    if (!(obj instanceof TaggedObject)) {
                            return null;
                    }
                    obj = ((TaggedObject) obj).getImplicit(12);
                    result = ((Utf8String) obj).toString();
                } catch (Exception e) {
                    throw new SecPkiException(
                           getFormattedMessage(13000053,
                                    "EFTokenInfo") + e);
                }
                return result;
        }

        /**
         * Tests for a BER end mark. The first byte is examined but no bytes get consumed.
         * @param inStream
         * @return true if end marker has been found
         */
        private final boolean isEndMarker(ByteArrayInputStream inStream)
        {
                // Peeks at one byte with mark and reset, which ByteArrayInputStream supports, so
                // the next readObject still sees it; end of stream (-1), 0x00 and 0xFF all end a
                // directory.
                inStream.mark(1);
                int b = inStream.read();
                inStream.reset();
                return b < 0 || b == 0xFF || b == 0;
        }
        
        private final byte[] extractAuthId(Asn1Sequence parent)
            throws ParseException, IOException, SecPkiException
        {
            Asn1Sequence commonKeyAttr = parent;
            byte[] result = null;
            // Only the first three elements are searched and the first octet string wins; the
            // result is null when none is found.
            int max = commonKeyAttr.size() > 3 ? 3 : commonKeyAttr.size();
            for (int k = 0; k < max; k++) {
                Asn1Object obj = commonKeyAttr.get(k);
                if (obj instanceof Asn1OctetString) {
                        result = ((Asn1OctetString) obj).getOctets();
                        break;
                }
            }
            return result;
        }

        private final void linkPuk(PinInfo pin, Hashtable puks)
        {
            // A null PIN is skipped; a PIN without guarding authID, or with no candidate under
            // that ID, keeps a null PUK, which the unblock methods reject. The ID is wrapped in
            // ByteArray exactly as when candidates were stored.
            if (null == pin) return;
            byte[] pukID = pin.getAuthId();
            if (null == pukID) {
                Log.debug("No PUK for " + pin);
                return;
            }
            PinInfo puk = (PinInfo) puks.get(new ByteArray(pukID));
            if (null != puk) {
                pin.setPuk(puk);
                Log.debug(puk.getLabel() + " is PUK for " + pin.getLabel());
            } else {
                Log.warn("PUK not found for " + pin + ", pukAuthId=" + Hex.encode(pukID));
            }
        }
        
        protected byte[] signRaw(byte digest[], byte[] digestInfo,
        		boolean paddingUsed, FilePath signKeyPath, int signPinId)
        	throws CardStatusException, SecPkiException
        {
        	// Hook for subclasses; the default ignores the plain digest and signs the DigestInfo
        	// through computeSignatureApdu.
        	return computeSignatureApdu(digestInfo, paddingUsed, signKeyPath, signPinId);
        }
        
        /**
         * This method constructs the call parameters for the APDU and runs
         * the APDU.
         */
        protected byte[] computeSignatureApdu(byte[] digestInfo,
        		boolean paddingUsed, FilePath keyPath, int pinId)
                        throws CardStatusException, SecPkiException
        {
            int length = digestInfo.length;
            // The data must fit a one-byte Lc, capped at 0xF9 (249) bytes. Example: a 51-byte
            // DigestInfo gives the 56-byte APDU 00 2A 9E 9A 33 plus data, or 57 bytes with a
            // trailing Le 00 when extended APDUs are supported.
            if (length > 0xF9)
                    throw new SecPkiException(
                         getFormattedMessage(13000019,
                                "" + digestInfo.length) +
                         getFormattedMessage(13000020, "249"));
            // The subclass sets the security environment for signing (0xB6) with this key before
            // the command is sent.
            setSecurityEnv(0xB6, paddingUsed, keyPath, pinId);
            int l = 5 + (supportsExtendedApdu() ? 1 : 0);
            byte apdu[] = new byte[length + l];
            apdu[0] = (byte) 0x00;
            apdu[1] = (byte) 0x2a;
            apdu[2] = (byte) 0x9E;
            apdu[3] = (byte) 0x9A;
            apdu[4] = (byte) digestInfo.length;
            System.arraycopy(digestInfo, 0, apdu, 5, length);
            if (supportsExtendedApdu()) 
            	apdu[5 + length] = (byte) 0x00;
            // 90 00 returns the reply without its status bytes; 61 xx passes xx to readRecord;
            // anything else throws with both status bytes.
            byte[] reply = transmit(apdu);
            if (reply[reply.length - 2] == ((byte) 0x90)
                    && reply[reply.length - 1] == ((byte) 0x00)) {
                    byte[] result = new byte[reply.length - 2];
                    System.arraycopy(reply, 0, result, 0, reply.length - 2);
                    return result;
            }

            if (reply[reply.length - 2] == ((byte) 0x61)) {
                    return readRecord(reply[reply.length - 1] & 0xFF);
            }
            throw new CardStatusException(reply[reply.length - 2],
                                                reply[reply.length - 1],
                                                getMessage(13000022));
        }
 
        /**
         * This method constructs the call parameters for the APDU.
         */
        protected byte[] internalAuthenticateApdu(byte[] token, FilePath keyPath, int pinId)
                        throws CardStatusException, SecPkiException
        {
            int length = token.length;
            // Tokens over 120 bytes are rejected before card access.
            if (length > 120)
                    throw new SecPkiException(
                         getFormattedMessage(13000019,
                                "" + length));
            // Environment 0xA4 is set first. Example: a 36-byte token gives a 41-byte APDU, or 42
            // with the trailing Le.
            setSecurityEnv(0xA4, false, keyPath, pinId);
            int l = 5 + (supportsExtendedApdu() ? 1 : 0);
            byte apdu[] = new byte[length + l];
            apdu[0] = (byte) 0x00;
            apdu[1] = (byte) 0x88; // Internal Authenticate
            apdu[2] = cipherKeyRef;
            apdu[3] = (byte) 0x00; 
            apdu[4] = (byte) length;
            System.arraycopy(token, 0, apdu, 5, length);
            if (supportsExtendedApdu()) 
            	apdu[5 + length] = (byte) 0x00;
            byte[] reply = transmit(apdu);
            if (reply[reply.length - 2] == ((byte) 0x90)
                    && reply[reply.length - 1] == ((byte) 0x00)) {
                    byte[] result = new byte[reply.length - 2];
                    System.arraycopy(reply, 0, result, 0, reply.length - 2);
                    return result;
            }

            if (reply[reply.length - 2] == ((byte) 0x61)) {
                    return readRecord(reply[reply.length - 1] & 0xFF);
            }
            throw new CardStatusException(reply[reply.length - 2],
                                                reply[reply.length - 1],
                                                getFormattedMessage(13000021, 
                                                		"" + token.length));
        }
 
        protected byte[] decipherApdu(byte[] hybridKey, FilePath keyPath, int pinId)
                throws CardStatusException, SecPkiException
        {
            // Environment 0xB8 is set before the APDU is built.
            setSecurityEnv(0xB8, false, keyPath, pinId);
            
            int length = hybridKey.length;
            // A padding indicator byte 0x00 precedes the data, so Lc is data length plus one.
            // Below 256 a one-byte Lc sits at index 4 and the indicator at 5; otherwise Lc takes
            // three bytes (00, high, low) at 4 to 6 and the indicator sits at 7. shortLen counts
            // header, Lc, indicator and Le bytes.
            int headerLen = length + 1; // hybridKey + padding indicator
            int shortLen  = (supportsExtendedApdu()) ?
                                    ((headerLen < 256) ? 7 : 10) :
                                    ((headerLen < 256) ? 6 : 8); 
            int indexMark = (headerLen < 256) ? 5 : 7;
            byte[] apdu = new byte[shortLen + hybridKey.length];
            apdu[0] = (byte) 0x00;
            apdu[1] = (byte) 0x2a;
            apdu[2] = (byte) 0x80; // decipher
            apdu[3] = (byte) 0x86;
            if (headerLen < 256) {
                apdu[4] = (byte) headerLen;
            } else {
                apdu[4] = (byte) 0x00;
                apdu[5] = (byte) (headerLen >> 8);
                apdu[6] = (byte) (headerLen & 0xFF);
            }
            apdu[indexMark] = (byte) 0x00;
            System.arraycopy(hybridKey, 0, apdu, indexMark + 1, hybridKey.length);
            // With extended support Le is 00 for the short form and 00 00 for the extended form.
            // Example: 256 bytes give Lc 00 01 01, data from index 8 and 266 bytes in all; 128
            // bytes give Lc 0x81, data from index 6 and 135 bytes.
            if (supportsExtendedApdu()) {
            	apdu[indexMark + 1 + hybridKey.length] = (byte) 0x00;
            	if (headerLen >= 256)
            		apdu[indexMark + 2 + hybridKey.length] = (byte) 0x00;
            }
            byte[] reply = transmit(apdu);

            if (reply[reply.length - 2] == ((byte) 0x90)
                    && reply[reply.length - 1] == ((byte) 0x00)) {
                    byte[] result = new byte[reply.length - 2];
                    System.arraycopy(reply, 0, result, 0, reply.length - 2);
                    return result;
            }

            if (reply[reply.length - 2] == ((byte) 0x61)) {
                    return readRecord(reply[reply.length - 1] & 0xFF);
            }
            throw new CardStatusException(reply[reply.length - 2],
                                                reply[reply.length - 1],
                                                getMessage(13000024));
        }

        /**
         * Sets the operation for which the following public key operation shall be executed.
         */
        protected abstract void setSecurityEnv(int environment, boolean onCard, FilePath keyPath, int pinId)
                        throws CardStatusException, SecPkiException;

       /**
         * Verifies the given PIN code.
         * @param pin the PIN to verify
         * @param pinCode the PIN code
         */
        protected void verifyPin(PinInfo pin, byte[] pinCode)
                        throws CardStatusException, SecPkiException
        {
        	// Unpacks the PinInfo so verifyPinRaw gets P2, padding flag, stored length, pad
        	// character, length limits and format flag.
        	verifyPinRaw(pin.getP2(), pin.isPadRequired(), pin.getStoredLength(), pin.getPadChar(),
    			     pin.getMinLength(), pin.getMaxLength(), pin.isFormat2(), pinCode);
        }

        protected void verifyPinRaw(byte pinId, boolean padRequired, int storedLength, byte padChar,
        		                    int minLength, int maxPinLen, boolean format2, byte[] pinCode)
                throws CardStatusException, SecPkiException
        {
            // Length limits are checked on the raw code, before any format or padding is applied.
            if (pinCode.length < minLength)
                throw new SecPkiException(
                     1034, getMessage(13000015) + ": "
                                        + getMinPinLength());
            if (pinCode.length > maxPinLen)
                throw new SecPkiException(
                     1035, getMessage(13000016) + ": "
                                        + getMaxPinLength());
            byte[] mappedPin = pinCode;
            // Format2 codes are first turned into a PIN block by formatPinBlock.
            if (format2)
            	mappedPin = formatPinBlock(pinCode);
            
            int length = mappedPin.length;
            byte[] pinBuf = null;
            // With padding the block is exactly storedLength bytes, the tail filled with the pad
            // character. Example: a 4-byte PIN with stored length 8 and pad 0xFF becomes the 4 PIN
            // bytes and four FF bytes, and Lc is 8.
            if (padRequired) {
            	pinBuf = new byte[storedLength];
            	System.arraycopy(mappedPin, 0, pinBuf, 0, length);
            
            	if (length < storedLength)
            		for (int i = length; i < storedLength; i++)
            			pinBuf[i] = padChar;
            } else {
            	pinBuf = mappedPin;
            }
            int l = pinBuf.length;
            byte apdu[] = new byte[5 + l];
            apdu[0] = (byte) 0x00;
            apdu[1] = (byte) 0x20; // INS PERFORM VERIFICATION
            apdu[2] = (byte) 0x00;
            apdu[3] = pinId;
            apdu[4] = (byte) l;
            System.arraycopy(pinBuf, 0, apdu, 5, l);
            byte[] reply = transmit(apdu);

            int sw1 = (reply[reply.length - 2] & 0xFF);
            int sw2 = (reply[reply.length - 1] & 0xFF);
            if (sw1 == 0x90 && sw2 == 0x00) {
                    // ok
                    return;
            } else if (0x63 == sw1) {
                    // 63 xx reports a wrong PIN with remaining tries in the low nibble, raised as
                    // code 603 carrying the count; 69 83 gives code 603 with its own message, and
                    // other statuses become a CardStatusException.
                    int tries = (sw2 & 0xF);
                    throw new SecPkiException(603,
                           getFormattedMessage(13000017, "" + tries), tries);
            }
            if (sw1 == 0x69 && sw2 == 0x83)
            	throw new SecPkiException(603, getMessage(12000006));
            throw new CardStatusException(reply[reply.length - 2],
                                                   reply[reply.length - 1],
                                                   getMessage(13000012));
        }
        
        protected void verifyPinCommand(PinInfo pin, CardSecurityLevel level)
                throws CardStatusException, SecPkiException
        {
        	// Builds a VERIFY template instead of sending a code: with padding, Lc is the stored
        	// length and the data is all pad characters, the first byte set to 0x20 for format2;
        	// without padding only the four header bytes. The template, 6, format code 2 or 1, 0,
        	// the maximum length and the level go to processDataWith, whose reply is checked here.
        	byte[] test = null;
        	if (pin.isPadRequired()) {
        		test = new byte[5 + pin.getStoredLength()];
                test[4] = (byte) pin.getStoredLength();
                for (int kk = 5; kk < 5 + pin.getStoredLength(); kk++) {
                	test[kk] = pin.getPadChar();
                }
                if (pin.isFormat2())
                	test[5] = (byte) 0x20;
        	} else {
        		test = new byte[4];
        	}
        	
        	test[0] = (byte) 0x00;
        	test[1] = (byte) 0x20;
        	test[2] = (byte) 0x00;
        	test[3] = pin.getP2();
        	
        	byte[] reply = processDataWith(test, 6, pin.isFormat2() ? (byte) 2 : (byte) 1, 0,
        			pin.getMaxLength(), level);
        	
            int sw1 = (reply[reply.length - 2] & 0xFF);
            int sw2 = (reply[reply.length - 1] & 0xFF);
            
            if (sw1 == 0x90 && sw2 == 0x00) {
            	// ok
            	return;
            }
            else if (0x63 == sw1) {
                 // Unlike verifyPinRaw, a 63 reply with zero tries left gets its own message
                 // without a count.
                 int tries = (sw2 & 0xF);
                 if (tries > 0) {
                     throw new SecPkiException(603,
                         getFormattedMessage(13000017, "" + tries), tries);
                 } else {
                     throw new SecPkiException(603, getMessage(12000001));
                 }
            }
            if (sw1 == 0x69 && sw2 == 0x83)
            	throw new SecPkiException(603, getMessage(12000006));
            throw new CardStatusException(reply[reply.length - 2],
                                              reply[reply.length - 1],
                                              getMessage(13000012));
        }

        /**
         * This function changes the PIN with CHANGE REFERENCE DATA.
         * @param oldPinCode the old PIN
         * @param newPinCode the new PIN
         * @throws CardStatusException if the change fails
         * @throws SecPkiException if a wrong old PIN was given
         */
        protected void changePinCommand(PinInfo pin, byte[] oldPinCode,
                byte[] newPinCode) throws CardStatusException, SecPkiException
        {
        	// Old and new PIN share one data field; with padding each block takes storedLength
        	// bytes, prefilled with the pad character, and the new PIN starts at 5 plus the old
        	// block size. Example: stored 8, old 4 bytes, new 6 bytes give Lc 16, old PIN at 5 to
        	// 8 and new at 13 to 18. Without padding the blocks keep their raw lengths.
        	byte[] oldPinBuf = oldPinCode;
        	byte[] pinBuf = newPinCode;
        	if (pin.isFormat2()) {
        		oldPinBuf = formatPinBlock(oldPinCode);
        		pinBuf = formatPinBlock(newPinCode);
        	}
        	
        	int oldL = oldPinBuf.length;
        	int l = pinBuf.length;
        	if (pin.isPadRequired()) {
        		l = pin.getStoredLength();
        		oldL = l;
        	}
            byte[] apdu = new byte[5 + oldL + l];
            apdu[0] = (byte) 0x00;
            apdu[1] = (byte) 0x24; // INS CHANGE REFERENCE DATA
            apdu[2] = (byte) 0x00;
            apdu[3] = pin.getP2();
            apdu[4] = (byte) (oldL + l);
            int off = 5;
            if (pin.isPadRequired()) {
              for (int kk = off; kk < oldL + l + off; kk++)
        	    apdu[kk] = pin.getPadChar();
            }
        	
            for (int i = 0; i < oldPinBuf.length; i++)
                    apdu[off++] = oldPinBuf[i];
            off = 5 + oldL;
            for (int i = 0; i < pinBuf.length; i++)
                    apdu[off++] = pinBuf[i];
            byte[] reply = transmit(apdu);

            if (reply[reply.length - 2] == ((byte) 0x90)
                    && reply[reply.length - 1] == ((byte) 0x00)) {
                    return;
            }

            // Only 63 Cx counts as a wrong old PIN with x tries left; other statuses, including 63
            // with another high nibble, throw a CardStatusException.
            if (0x63 == reply[reply.length - 2]
                    && (byte) 0xC0 == (byte) (reply[reply.length - 1] & 0xF0)) {
                    int tries = reply[reply.length - 1] & 0xF;
                    throw new SecPkiException(603,
                            getFormattedMessage(13000017, ""
                                    + tries), tries);
            }
            throw new CardStatusException(reply[reply.length - 2],
                                                reply[reply.length - 1],
                                                getMessage(13000018));
        }

        @Override
        public int getMinPinLength()
        {
                // Signing PIN limits; readPkcs15Structures must have assigned a signing PIN first.
                return signPin.getMinLength();
        }

        @Override
        public int getMaxPinLength()
        {
                return signPin.getMaxLength();
        }

        public int getCount()
        {
                // Minimum length of the authentication PIN, or of the signing PIN when none
                // exists; getProgress gives the matching maximum.
                return authPin == null ? signPin.getMinLength() : authPin.getMinLength();
        }

        public int getProgress()
        {
                return authPin == null ? signPin.getMaxLength() : authPin.getMaxLength();
        }

        public int getSignPukMinLength()
        {
                PinInfo puk = signPin.getPuk();
                // -1 signals that no PUK was linked to the signing PIN.
                if (null == puk) {
                        return -1;
                }
                return puk.getMinLength();
        }

        public int getSignPukMaxLength()
        {
                PinInfo puk = signPin.getPuk();
                if (null == puk) {
                        return -1;
                }
                return puk.getMaxLength();
        }

        public int getAuthPukMinLength()
        {
                // -1 when the authentication PIN, or the signing PIN as fallback, has no linked
                // PUK.
                PinInfo puk = authPin == null ? signPin.getPuk() : authPin.getPuk();
                if (null == puk) {
                        return -1;
                }
                return puk.getMinLength();
        }

        public int getAuthPukMaxLength()
        {
                PinInfo puk = authPin == null ? signPin.getPuk() : authPin.getPuk();
                if (null == puk) {
                        return -1;
                }
                return puk.getMaxLength();
        }

        public void changeSignPinWithLength(int oldPinLength) throws CardStatusException, SecPkiException
        {
                // Changes the signing PIN with the old PIN block sized by the given length.
                selectSignKey();
                changePinWithLength(signPin, oldPinLength);
        }

        @Override
        public void initialize() throws CardStatusException, SecPkiException
        {
                // Changes the signing PIN with the old block at its stored length.
                selectSignKey();
                changePinWithLength(signPin, -1);
        }

        /**
         * Changes the PIN with both PINs entered at the reader.
         * @param oldPinLength the length of the old PIN, or a negative value to use the stored length
         */
        private final void changePinWithLength(PinInfo pin, int oldPinLength)
                throws CardStatusException, SecPkiException
        {
            // Builds a CHANGE REFERENCE DATA template for processDataKeyWith: with padding, an old
            // block of oldLength and a new block of storedLength bytes, all pad characters, with
            // 0x20 starting each block for format2, and newPinOffset one past the new block's
            // start. Example: stored 8 and oldPinLength -1 give Lc 16 and offset 14. Without
            // padding only the header is sent, offset 0.
            int newPinOffset = 0;
            byte[] apdu;
            if (pin.isPadRequired()) {
                int storedLength = pin.getStoredLength();
                int oldLength = oldPinLength >= 0 ? oldPinLength : storedLength;
                apdu = new byte[5 + oldLength + storedLength];
                apdu[4] = (byte) (oldLength + storedLength);
                for (int kk = 5; kk < 5 + oldLength + storedLength; kk++) {
                    apdu[kk] = pin.getPadChar();
                }
                if (pin.isFormat2()) {
                    apdu[5] = (byte) 0x20;
                    apdu[5 + oldLength] = (byte) 0x20;
                }
                newPinOffset = 6 + oldLength;
            } else {
                apdu = new byte[4];
            }
            apdu[0] = (byte) 0x00;
            apdu[1] = (byte) 0x24; // INS CHANGE REFERENCE DATA
            apdu[2] = (byte) 0x00;
            apdu[3] = pin.getP2();
            byte[] reply = processDataKeyWith(apdu, 6, newPinOffset, null, pin.isFormat2() ? (byte) 2 : (byte) 1, 0,
                    pin.getMaxLength());
            if (reply[reply.length - 2] == ((byte) 0x90)
                    && reply[reply.length - 1] == ((byte) 0x00)) {
                    return;
            }

            if (0x63 == reply[reply.length - 2]
                    && (byte) 0xC0 == (byte) (reply[reply.length - 1] & 0xF0)) {
                    int tries = reply[reply.length - 1] & 0xF;
                    throw new SecPkiException(603,
                            getFormattedMessage(13000017, "" + tries), tries);
            }
            throw new CardStatusException(reply[reply.length - 2],
                                                reply[reply.length - 1],
                                                getMessage(13000012));
        }

        @Override
        public void changePin(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException
        {
                // Same length checks as setPin, but the change is sent without selecting the
                // signing key file first.
                if (newPin.length < getMinPinLength())
                        throw new SecPkiException(1034, getMessage(13000015)
                                            + ": " + getMinPinLength());
                if (newPin.length > getMaxPinLength())
                        throw new SecPkiException(1035, getMessage(13000016)
                                            + ": " + getMaxPinLength());
                changePinCommand(signPin, oldPin, newPin);
        }

        /**
         * Resets the retry counter of pin with the given PUK and sets the new PIN.
         */
        private final void unblockPinWithPuk(PinInfo pin, PinInfo puk, byte[] pukCode, byte[] newPinCode)
                throws CardStatusException, SecPkiException
        {
            // Needs a linked PUK, and refuses when either PIN or PUK has no padding but a variable
            // length, since the blocks below have fixed sizes.
            if (null == puk)
                throw new SecPkiException(getMessage(13000055));
            if ((!pin.isPadRequired() && pin.getMinLength() < pin.getMaxLength()) ||
                (!puk.isPadRequired() && puk.getMinLength() < puk.getMaxLength()))
                throw new SecPkiException("pkcs15NoPad");
            int pinLen = pin.getStoredLength();
            int pukLen = puk.getStoredLength();
            // RESET RETRY COUNTER carries the PUK block then the new PIN block, each storedLength
            // bytes prefilled with its pad character, with the codes copied over the start of
            // their blocks. Example: both stored 8 give Lc 16, PUK code from 5 and new PIN from
            // 13.
            byte[] apdu = new byte[5 + pinLen + pukLen];
            apdu[0] = (byte) 0x00;
            apdu[1] = (byte) 0x2C; // INS RESET RETRY COUNTER
            apdu[2] = (byte) 0x00;
            apdu[3] = pin.getP2();
            apdu[4] = (byte) (pukLen + pinLen);
            for (int i = 5; i < 5 + pukLen; i++)
                    apdu[i] = puk.getPadChar();
            for (int i = 5 + pukLen; i < 5 + pinLen + pukLen; i++)
                    apdu[i] = pin.getPadChar();
            System.arraycopy(pukCode, 0, apdu, 5, pukCode.length);
            System.arraycopy(newPinCode, 0, apdu, 5 + pukLen, newPinCode.length);
            byte[] reply = transmit(apdu);

            if (reply[reply.length - 2] == ((byte) 0x90)
                    && reply[reply.length - 1] == ((byte) 0x00)) {
                    return;
            }

            // 63 Cx here reports remaining PUK tries with its own message.
            if (0x63 == reply[reply.length - 2]
                    && (byte) 0xC0 == (byte) (reply[reply.length - 1] & 0xF0)) {
                    int tries = reply[reply.length - 1] & 0xF;
                    throw new SecPkiException(
                           603, getFormattedMessage(13000056, "" + tries), tries);
            }
            throw new CardStatusException(reply[reply.length - 2],
                                                reply[reply.length - 1],
                                                getMessage(13000057));
        }

        @Override
        public void unblockPin() throws CardStatusException, SecPkiException
        {
                PinInfo pin = signPin;
                unblockPinCommand(pin, pin.getPuk(), !isSigningSupported());
        }

        /**
         * Resets the retry counter of pin with its PUK.
         * @param keySet if true the PUK is verified first and the retry counter is reset
         *               without a new PIN, otherwise PUK and new PIN are entered together
         * @throws CardStatusException if the reset fails
         * @throws SecPkiException if there is no PUK or a wrong PUK was given
         */
        public void unblockPinCommand(PinInfo pin, PinInfo puk, boolean keySet)
                throws CardStatusException, SecPkiException
        {
            // Same PUK and fixed-length checks as unblockPinWithPuk.
            if (null == puk)
                throw new SecPkiException(getMessage(13000055));
            if ((!pin.isPadRequired() && pin.getMinLength() < pin.getMaxLength()) ||
                (!puk.isPadRequired() && puk.getMinLength() < puk.getMaxLength()))
                throw new SecPkiException("pkcs15NoPadU");
            byte[] apdu = null;
            byte[] reply = null;
            // The PUK is checked through verifyPinCommand, then RESET RETRY COUNTER goes out with
            // P1 03 and no data, so the PIN keeps its value.
            if (keySet) {
            	verifyPinCommand(puk, null);
                apdu = new byte[4];
                apdu[0] = (byte) 0x00;
                apdu[1] = (byte) 0x2C; // INS RESET RETRY COUNTER
                apdu[2] = (byte) 0x03; // no new pin as pin
                apdu[3] = pin.getP2();
                reply = transmit(apdu);                
            } else {
            	// A padded PUK block and PIN block template goes to processDataKey with pinOff +
            	// 1, one past the start of the PIN block.
            	int pinLen = pin.getStoredLength();
            	int pukLen = puk.getStoredLength();
            	int pinOff = 5 + pukLen;
            	apdu = new byte[5 + pinLen + pukLen];
                apdu[0] = (byte) 0x00;
                apdu[1] = (byte) 0x2C; // INS RESET RETRY COUNTER
                apdu[2] = (byte) 0x00;
                apdu[3] = pin.getP2();
                apdu[4] = (byte) (pukLen + pinLen);
            	for (int i = 5; i < pinOff; i++)
        	        apdu[i] = puk.getPadChar();
            	for (int i = pinOff; i < 5 + pinLen + pukLen; i++)
                	apdu[i] = pin.getPadChar();
                reply = processDataKey(apdu, 6, pinOff + 1, null, pin.getMaxLength());
            }

            if (reply[reply.length - 2] == ((byte) 0x90)
                    && reply[reply.length - 1] == ((byte) 0x00)) {
                    return;
            }

            if (0x63 == reply[reply.length - 2]
                    && (byte) 0xC0 == (byte) (reply[reply.length - 1] & 0xF0)) {
                    int tries = reply[reply.length - 1] & 0xF;
                    throw new SecPkiException(
                           603, getFormattedMessage(13000056, "" + tries), tries);
            }
            throw new CardStatusException(reply[reply.length - 2],
                                                reply[reply.length - 1],
                                                getMessage(13000012));
        }

        private final byte[] selectFileWithFallback(int[] path, byte fileClass, byte fileRef,
        		boolean secured)
            throws CardStatusException, SecPkiException
        {
                // select the parent directories one by one
                for (int i = 0; i < path.length - 1; i++) {
                        // Every element but the last is selected as a directory with secEnvRef,
                        // type 0 for 0x3F00 and 1 otherwise. Example: path 3F00 5015 4400 selects
                        // 3F00 with type 0, 5015 with type 1, then 4400 as target.
                        byte fileType = path[i] == 0x3F00 ? (byte) 0 : (byte) 1;
                        selectFileOption(path[i], fileType, secEnvRef, secured);
                }
                // The target is tried with the given class and reference; on any exception it is
                // retried with type 1 and secEnvRef, and that result or exception is final.
                try {
                    return selectFileOption(path[path.length - 1],
                                             fileClass, fileRef, secured);
                } catch (Exception e) {
                    return selectFileOption(path[path.length - 1],
                                             (byte) 1, secEnvRef, secured);
                }
        }

        protected boolean isSecureMessaging()
        {
        	// Reports the secured flag, which readPkcs15Structures or readFile2 may have switched
        	// on.
        	return secured;
        }
 
        /**
         * Decides whether signing, authenticate and decipher APDUs carry trailing Le bytes, which
         * also changes the length decipherApdu allocates.
         */
        protected abstract boolean supportsExtendedApdu();
        public abstract boolean isValid();
        
        /**
         * Attributes of one PIN parsed from the authentication object directory and used to build
         * VERIFY, CHANGE and RESET commands. storedLength is the padded block size, maxLen the
         * longest accepted code, p2 the reference sent as P2, and puk the linked unblocking PIN or
         * null.
         */
        class PinInfo
        {
                private int minLen = 0;
                private int storedLength = 0;
                private int maxLen = 0;
                private byte p2 = 0;
                private boolean local = false;
                private boolean padRequired = true;
                private byte padChar = 0;
                private String label;
                /**
                 * Guarding authID from the PIN's common attributes; linkPuk looks the PUK up under
                 * it.
                 */
                private byte authId[];
                private PinInfo puk;
                private boolean format2 = false; // ISO 9564 format 2

                public PinInfo(String lbl)
                {
                        label = lbl;
                }
                
                public void setMinLength(int minLen)
                {
                        this.minLen = minLen;
                }

                public int getMinLength()
                {
                        return minLen;
                }
                
                public void setStoredLength(int pinLen)
                {
                	storedLength = pinLen;
                }
                
                public int getStoredLength()
                {
                	return storedLength;
                }
                
                public void setMaxLength(int maxLen)
                {
                        this.maxLen = maxLen;
                }

                public int getMaxLength()
                {
                        return maxLen;
                }

                public void setPadRequired(boolean padRequired)
                {
                        this.padRequired = padRequired;
                }

                public boolean isPadRequired()
                {
                        return padRequired;
                }

                public void setP2(byte p2)
                {
                    this.p2 = p2;
                }

                public byte getP2()
                {
                        return p2;
                }

                public void setLocal(boolean local)
                {
                        this.local = local;
                }
                
                public void setPadChar(byte padChar)
                {
                        this.padChar = padChar;
                }
                
                public byte getPadChar()
                {
                        return padChar;
                }
                
                public void setAuthId(byte[] id)
                {
                        authId = id;
                }

                public byte[] getAuthId()
                {
                        return authId;
                }

                public void setPuk(PinInfo puk)
                {
                        this.puk = puk;
                }

                public PinInfo getPuk()
                {
                        return puk;
                }

                public String getLabel()
                {
                        return label;
                }
                
                public void setFormat2(boolean setFormat2)
                {
                	format2 = setFormat2;
                }
                 
                public boolean isFormat2()
                {
                	return format2;
                }
                
                @Override
                public String toString()
                {
                        // Used in debug logs; the pad character appears only when padding is
                        // required.
                        String result = label + ": local=" + local
                                              + ", minLen="
                                                + minLen + ", maxLen=" + maxLen +
                                                ", format2=" + format2 +
                                                ", P2="
                                                + Integer.toHexString(p2&0xFF);
                        if (padRequired)
                                result += ", pad=" + Integer.toHexString(padChar);
                        return result;
                }
        }

        /**
         * A PKCS#15 path: the file identifiers, an index and an optional length.
         */
        protected class FilePath
        {
                /**
                 * File identifiers from outer to inner directory; index goes to readBinaryChunk
                 * when the file is read.
                 */
                private int[] path;
                private int index = 0;
                private int size = -1;
                
                public FilePath(Asn1Sequence seq) throws ParseException, IOException
                {
                    // The first element packs two-byte big-endian identifiers, so octets 3F 00 50
                    // 15 become 0x3F00 and 0x5015, and an odd trailing byte is dropped. An
                    // optional INTEGER sets the index and an optional tagged INTEGER sets size,
                    // which otherwise stays -1.
                    byte[] pid = ((Asn1OctetString) seq.get(0)).getOctets();
                    path = new int[pid.length / 2];
                    for (int k = 0; k < pid.length / 2; k++) {
                        path[k] = (int) (((pid[2 * k] & 0xFF) << 8) |
                                         (pid[2 * k + 1] & 0xFF));
                    }
                    if (seq.size() > 1) {
                            Asn1Object obj = seq.get(1);
                            if (obj instanceof DerInteger) {
                                index = ((DerInteger) obj).toBigInteger()
                                                          .intValue();
                                if (seq.size() > 2)
                                    obj = seq.get(2);
                            }
                            if (obj instanceof TaggedObject) {
                                size = ((DerInteger) ((TaggedObject) obj).getImplicit(2))
                                                        .toBigInteger().intValue();
                            }
                    }
                }

                public int[] getPath()
                {
                        return path;
                }

                public int getIndex()
                {
                        return index;
                }

                @Override
                public String toString()
                {
                    // Hex identifiers separated by spaces; empty when path is null.
                    StringBuffer buf = new StringBuffer();
                    if (null != path) {
                        for (int k = 0; k < path.length; k++) {
                            buf.append(Integer.toHexString(path[k]) + " ");
                        }
                    }
                    return buf.toString();
                }
        }
        
}
