/*
 * Wraps a timestamp reply that is either a bare TimeStampToken or a PdfSignatureFormatter holding
 * one, and records which of the two it is. At construction it copies the signing time, signer
 * certificate, algorithms and policy out of it. Encoding, length and format calls all go to the
 * wrapped object. verify checks the dates and hands the inner token to verifyToken. verifyToken
 * checks signature, certificate chain, timestamping key usage and message imprint, reporting into
 * the optional messages, objects and checks vectors. verifyHash and getHashAlgorithmIdentifier
 * read the imprint directly and accept only the bare token form.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

class TimeStampResponse extends Asn1Object {
    /**
     * Holds either a TimeStampToken or a PdfSignatureFormatter, as recorded in tokenFormat.
     */
    private Asn1Object token;
    /**
     * True only after verifyToken matched the imprint by hashing the given hash; each verifyToken
     * call resets it first.
     */
    private boolean verified = false;


    public TimeStampResponse(InputStream in)
    throws IOException, ParseException {
        this(Asn1Parser.readObject(in));
        return;
    }

    /**
     * Tries the bare token form first and the wrapped form second. Any exception from the first
     * attempt, including a failed cast, moves on to the second. A failure there becomes a
     * ParseException that carries only the second error's message.
     */
    public TimeStampResponse(Asn1Object in)
    throws ParseException{
        try
        {
            token = new TimeStampToken((Asn1Sequence)in);
            tokenFormat = TIME3161;
        }
        catch (Exception ue)
        {
            try {
                token = new PdfSignatureFormatter((Asn1Sequence)in);
                tokenFormat = TIME3061;
            } catch (Exception ze) {
                throw new ParseException(
                    VerificationMessages.getMessage(90000096) + ze.getMessage(),
                    0);
            }
        }
        extractFields();
    }

    /**
     * Reads the fields for the form chosen in the constructor. For the bare token a missing
     * TstInfo leaves signingTime null, which makes verify throw later.
     */
    private final void extractFields() throws ParseException {
        TstInfo tstInfo;
        switch (tokenFormat) {
        case TIME3061:
            signingTime = ((PdfSignatureFormatter)token).getGenTime();
            signerCertificate = ((PdfSignatureFormatter)token).getSignerCertificate();
            hashAlgorithm = ((PdfSignatureFormatter)token).getDigestAlgorithm();
            signerAlgorithm = ((PdfSignatureFormatter)token).getDigestEncryptionAlgorithm();
            policy = ((PdfSignatureFormatter)token).getPolicy();
            break;
        case TIME3161:
            tstInfo = ((TimeStampToken)token).getTstInfo();
            signingTime =
                null == tstInfo ? null : tstInfo.getGenTime();

            signerCertificate = ((TimeStampToken)token).getSignerCertificate();
            hashAlgorithm = ((TimeStampToken)token).getTimeStampSignerInfo()
                .getDigestAlgorithm();
            signerAlgorithm = ((TimeStampToken)token).getTimeStampSignerInfo()
                .getDigestEncryptionAlgorithm();
            policy = ((TimeStampToken)token).getValidity(0);
            break;
        default:
            throw new ParseException(
                VerificationMessages.getMessage(90000096),
                0);
        }
    }

    public Certificate getSignerCertificate() {
        return signerCertificate;
    }

    public java.util.Date getSigningTime() {
        return signingTime;
    }

    public DateRange getPolicy()
    throws ParseException {
        return policy;
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }


    @Override
    public void encodeTo(OutputStream out) throws IOException {
        token.encodeTo(out);
    }

    @Override
    public byte[] getBodyBytes() throws IOException {
        return token.getBodyBytes();
    }

    @Override
    public long getTotalLength() {
        return token.getTotalLength();
    }

    @Override
    public byte[] getEncoded() throws IOException {
        return token.getEncoded();
    }

    @Override
    public long getBodyLength() {
        return token.getBodyLength();
    }


    public boolean verify(byte[] dataToCheck, byte[] timeStampedDataHash,
                          Date checkDate, ChainValidator validator, Vector messages,
                          Vector objects, Vector checks, long tolerance, boolean details)
    throws IOException, ParseException, ValidationException {
        return verify(dataToCheck, timeStampedDataHash,
                      checkDate, validator,
                      messages, objects, checks,
                      tolerance, details, true);
    }

    /**
     * Returns true only if no step cleared success. strict decides whether a ValidationException
     * from the signature or imprint check counts as failure. tolerance is in seconds and lets the
     * signing time lie that far after the check date.
     */
    public boolean verify(byte[] dataToCheck, byte[] timeStampedDataHash,
                          Date checkDate, ChainValidator validator, Vector messages,
                          Vector objects, Vector checks, long tolerance, boolean details,
                          boolean strict)
    throws IOException, ParseException, ValidationException {
        boolean success = true;

        // The two null tests are compared with each other, so both missing or both present are
        // rejected. Exactly one of the raw data or its hash must be given.
        if (null == dataToCheck == (null == timeStampedDataHash)) {
            throw new ParseException(
                "Exactly one of timeStampedData or timeStampedDataHash must be set.",
                0);
        }
        if (null == signingTime) {
            throw new ParseException(
                "Signing time for TimeStamp is unknown.",
                0);
        }
        // A null checkDate means the current time for this comparison only; verifyToken receives
        // checkDate as it was passed.
        Date givenCheckDate = null == checkDate
            ? new Date()
            : checkDate;
        // With tolerance 5, a signing time up to 5000 ms after the check date still passes.
        if (signingTime.getTime() > (givenCheckDate.getTime() + 1000*tolerance)) {
            throw new IOException("Check date "
                                  + givenCheckDate
                                  + " predates signing time " + signingTime
                                  +(tolerance > 0
                                    ? " [tolerance: " + tolerance + "s]."
                                    : "."));
        }

        switch (tokenFormat) {
        case TIME3061: {
            PdfSignatureFormatter v30ts = (PdfSignatureFormatter)this.token;
            int signed = v30ts.getStatus();
            // The status text and the reply object are added before the status test, so they
            // appear even when verify returns false here.
            if (messages != null)
                messages.addElement(
                    "Timestamp status: " + v30ts.getStatusText());
            if (objects != null)
                objects.addElement(v30ts);
            // only the states 0 and 1 carry a usable token
            if (signed != 0
             && signed != 1)
                return false;
            // Only the token inside the wrapper is checked, and its TstInfo time replaces the
            // signing time taken at construction.
            success = verifyToken(
                          v30ts.getTimeStampToken(),
                          dataToCheck,
                          timeStampedDataHash,
                          checkDate, validator, messages, objects, checks, details, strict);
            break;
        }

        case TIME3161:
            success = verifyToken(
                          (TimeStampToken)this.token,
                          dataToCheck,
                          timeStampedDataHash,
                          checkDate, validator, messages, objects, checks, details,
                          strict);
            break;

        default:
            throw new ParseException( "verify: timestamp cannot be parsed or is not supported.", 0);
        }
        return success;
    }

    /**
     * Each failing step only clears success, so later steps still run and still report; the result
     * is true only if none cleared it. On the way it overwrites the signerCertificate and
     * signingTime fields from the token.
     */
    private final boolean verifyToken(
            TimeStampToken token,
            byte[] dataToCheck, byte[] timeStampedDataHash,
            Date checkDate, ChainValidator validator, Vector messages,
            Vector objects, Vector checks, boolean details,
            boolean strict)
    throws ParseException, IOException {
        boolean success = true;
        String errorMsg = null;
        try {
            // In strict mode a ValidationException here fails the check. Otherwise it is logged
            // and ignored, and its text is appended to the status message.
            success = token.verify(checkDate, checks);
        }
        catch (ValidationException ze) {
            Log.error(
                VerificationMessages.getMessage(90000074)
                + ze.getMessage());
            success = !strict;
            errorMsg = ": " + ze.getMessage();
        }
        signerCertificate = token.getSignerCertificate();
        // The status line includes the signer's common name, and getSubject is called on
        // signerCertificate without a null test.
        if (messages != null) {
            String start = success
                ? VerificationMessages.getMessage(90000076)
                : VerificationMessages.getMessage(90000077);
            start += VerificationMessages.getMessage(90000078)
                        + signerCertificate.getSubject().getCommonName()
                        + VerificationMessages.getMessage(90000079);
            if (null != errorMsg)
                start += errorMsg;
                
            messages.add(start);
        }
        if (null != objects)
            objects.addElement(this.token.toString());
        this.signingTime = token.getTstInfo().getGenTime();
        if (null != checks)
            checks.addElement(
                new ValidationMessage(
                    1003, this.signingTime));
        // The chain is validated at the timestamp's own signing time, not at checkDate, and any
        // result other than 1 fails the check.
        if (1 != validator.validate(
                    signerCertificate, this.getSigningTime(),
                    messages, objects,
                    null, checks, true, true, false)) {
            Log.warn(
                "Timestamp signer's certificate could not be validated: "
                + signerCertificate);
            success = false;
        }
        if (success)
            Log.debug("Timestamp's signature and the signature certificate are OK.");

        // TST stays false when the certificate has no extKeyUsage extension or has more than one,
        // so both cases also fail the timestamping check below.
        boolean TST = false;
        Extension[] ext = (Extension[])signerCertificate.getAttributesByOid(
                                    new ObjectId(ObjectId.EXT_KEY_USAGE));
        if (null != ext) {
            if (1 != ext.length) {
                String warn = "Certificate of the signer of the timestamp contains several extKeyUsage extensions.\n";
                if (null != messages)
                    messages.addElement(warn);
                if (null != objects)
                    objects.addElement(this.signerCertificate.toString());

                success = false;
            }
            else {
                TST = ((ExtKeyUsage)ext[0]).allowsTimeStamping();
            }
        }

        if (!TST) {
            success = false;
            String warn = "Certificate of the signer of the timestamp is not allowed to sign timestamps.\n";
            if (null != checks)
                checks.add( new ValidationMessage(
                6037));
            if (null != messages)
                messages.addElement(warn);
            if (null != objects)
                objects.addElement(this.signerCertificate.toString());
        }

        MessageImprint msgi = token.getTstInfo().getMessageImprint();

        String msgiErr = null;
        try {
            msgi.verify(checkDate, checks);
        }
        catch (ValidationException ze) {
            success = success && !strict;
            msgiErr = ze.getMessage();
        }

        // Without raw data the given hash is taken as the digest itself; with raw data the
        // imprint's algorithm hashes it.
        byte[] readyDigest = null == dataToCheck
            ? timeStampedDataHash
            : msgi.digest(dataToCheck);
        boolean hier = false;

        // Reset on every call, so an earlier run's result does not carry over.
        this.verified = false;
        byte[] msgiHashBytes = msgi.getHashedMessage().getOctets();
        Log.debug(
            "The message imprint signed by the timestamp is  " + Hex.encode(msgiHashBytes));

        Log.debug(
            "The newly computed hash of the data to check is " + Hex.encode(readyDigest));
        hier = ByteUtil.areEqual(
                                msgiHashBytes,
                                readyDigest);
        // the given hash may itself be the data that was hashed for the timestamp
        if (!hier && null != timeStampedDataHash) {
            hier = ByteUtil.areEqual(
                                    msgiHashBytes,
                                    msgi.digest(timeStampedDataHash));
            // verified is set only on this path, so it is true exactly when the match needed the
            // given hash to be hashed again. The status message below uses it to choose its
            // wording.
            this.verified = hier;
        }

        if (!hier)
            success = false;
        if (messages != null)
            messages.addElement(
                VerificationMessages.getMessage(90000092) +
                (hier
                    ? ""
                    : VerificationMessages.getMessage(10270006)
                      + " ") +
                (this.verified
                    ? VerificationMessages.getMessage(90000093)
                    : (null != timeStampedDataHash
                       ? VerificationMessages.getMessage(90000094)
                       : VerificationMessages.getMessage(90000095))) +
                (null != msgiErr
                    ? VerificationMessages.getMessage(90000075) + msgiErr
                    : "") +
                "</html>");
        if (null != objects)
            objects.addElement(msgi.toString());

        // The check code is 42 or 33 on a match, depending on details, and 6012 on a mismatch.
        if (null != checks)
            checks.addElement(new ValidationMessage(
                hier
                    ? (details
                       ? 42
                       : 33)
                    : 6012));
        return success;
    }

    /**
     * Accepts timeStampedDataHash when it equals the signed imprint, or when its own digest under
     * the imprint's algorithm does. The wrapped form is rejected with a ParseException.
     */
    public boolean verifyHash(byte[] timeStampedDataHash)
        throws ParseException, IOException {
        if (!(token instanceof TimeStampToken))
            throw new ParseException(
                "Hash only check only supported for TimeStampToken.", 0);
        MessageImprint msgi = ((TimeStampToken)token)
            .getTstInfo().getMessageImprint();
        byte[] msgiHashBytes = msgi.getHashedMessage().getOctets();
        boolean matches = ByteUtil.areEqual(
                                msgiHashBytes,
                                timeStampedDataHash);
        if (!matches)
        {
            matches = ByteUtil.areEqual(
                                msgiHashBytes,
                                msgi.digest(timeStampedDataHash));
        }

        return matches;
    }

    /**
     * Returns the imprint's hash algorithm for the bare token form. Anything else throws a
     * ParseException whose text tells a null token apart from other cases.
     */
    public AlgorithmIdentifier getHashAlgorithmIdentifier()
    throws ParseException {
        if (null != this.token && this.token instanceof TimeStampToken) {
            MessageImprint msgi = ((TimeStampToken)token)
                .getTstInfo().getMessageImprint();

            if (null != msgi)
                return msgi.getHashAlgorithm();
        }
        throw new ParseException(
            null != this.token
            ? "cannot extract algorithm identifier for signed hash from timeStamp."
            : "timeStamp is 'null'.",

        0);
    }

    /**
     * A ParseException from format becomes a fixed text, because toString cannot throw it.
     */
    @Override
    public String toString() {
        try
        {
            return format("", false);
        }
        catch (ParseException zz)
        {
            return "Cannot parse this " + this.getClass().getName();
        }
    }

    @Override
    public String format(String indent, boolean newline)
    throws ParseException {
        return token.format(indent, newline);
    }

    /**
     * Set at construction and overwritten by verifyToken with the token's signer certificate.
     */
    private Certificate signerCertificate;

    /**
     * Generation time from the reply; verifyToken replaces it with the inner TstInfo time.
     */
    private java.util.Date signingTime;

    private DateRange policy;

    private AlgorithmIdentifier hashAlgorithm;

    private AlgorithmIdentifier signerAlgorithm;

    /**
     * Markers for the two accepted forms: TIME3061 for the PdfSignatureFormatter wrapper and
     * TIME3161 for a bare TimeStampToken.
     */
    private static final int TIME3061 = 0x0000;
    private static final int TIME3161 = 0x0006;
    private int tokenFormat;
}
