/*
 * Wraps a parsed TimeStampResp: the constructor checks its shape, builds the status info and, when
 * there is a second element, the time-stamp token. The token getters return null without a token
 * and otherwise delegate to the token or its TSTInfo and signer info. Lengths and encoding
 * delegate to the kept sequence, so encodeTo writes the response as it was parsed.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * An RFC 3161 TimeStampResp: SEQUENCE { status PKIStatusInfo, timeStampToken ContentInfo
 * OPTIONAL }. The token getters give null when the response carries no token.
 */
class PdfSignatureFormatter extends Asn1Object implements Asn1Printable {

    /**
     * Kept so encoding and lengths reproduce the input.
     */
    private final Asn1Sequence sequence;

    private final PkiStatusInfo status;

    /**
     * Null when the response has only a status, e.g. for a rejection.
     */
    private TimeStampToken token;

    public PdfSignatureFormatter(byte[] der) throws IOException, ParseException {
        this(asSequence(Asn1Parser.parse(der)));
    }

    public PdfSignatureFormatter(Asn1Sequence sequence) throws ParseException, IOException {
        this.sequence = sequence;
        // Accepts one or two elements, the first being the PKIStatusInfo sequence; a third element
        // or a non-sequence status fails here.
        if (sequence.size() < 1 || sequence.size() > 2 || !(sequence.get(0) instanceof Asn1Sequence))
            throw new ParseException("TimeStampResp is no SEQUENCE { PKIStatusInfo, TimeStampToken }", 0);
        status = new PkiStatusInfo((Asn1Sequence) sequence.get(0));
        // A second element that is not a sequence throws ClassCastException from the cast.
        if (sequence.size() == 2)
            token = new TimeStampToken((Asn1Sequence) sequence.get(1));
    }

    private static Asn1Sequence asSequence(Asn1Object o) throws ParseException {
        if (!(o instanceof Asn1Sequence))
            throw new ParseException("TimeStampResp is no SEQUENCE", 0);
        return (Asn1Sequence) o;
    }

    /** @return the PKIStatus: 0 granted, 1 granted with modifications, 2 rejection, ... */
    public int getStatus() {
        return status.getStatus();
    }

    public String getStatusText() {
        return status.getStatusText();
    }

    public TimeStampToken getTimeStampToken() {
        return token;
    }

    public TstInfo getTstInfo() throws ParseException {
        return null == token ? null : token.getTstInfo();
    }

    public BigInteger getNonce() throws ParseException {
        // Tests the token first, as getTstInfo would otherwise give null and the call would fail.
        return null == token ? null : getTstInfo().getNonce();
    }

    public Date getGenTime() throws ParseException {
        return null == token ? null : getTstInfo().getGenTime();
    }

    /** @return the certificate of the time-stamp authority, if the token carries it */
    public Certificate getSignerCertificate() throws ParseException {
        return null == token ? null : token.getSignerCertificate();
    }

    public AlgorithmIdentifier getDigestAlgorithm() throws ParseException {
        return null == token ? null : token.getTimeStampSignerInfo().getDigestAlgorithm();
    }

    public AlgorithmIdentifier getDigestEncryptionAlgorithm() throws ParseException {
        return null == token ? null : token.getTimeStampSignerInfo().getDigestEncryptionAlgorithm();
    }

    /** @return the start of the token's hash algorithm and the end of its signature algorithm */
    public DateRange getPolicy() throws ParseException {
        return null == token ? null : token.getValidity(0);
    }

    @Override
    public long getBodyLength() {
        return sequence.getBodyLength();
    }

    @Override
    public long getTotalLength() {
        return sequence.getTotalLength();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        // Writes the sequence as parsed, not a re-encoding of the parsed fields.
        sequence.encodeTo(out);
    }

    @Override
    public String format(String indent, boolean firstLine) throws ParseException {
        String in = indent + "    ";
        // With indent "" and firstLine true and status 0, the output starts "{", then a line "
        // status = 0" followed by the status text, the token block if present, and "}".
        return (firstLine ? indent : "") + "{\n" + in + "status = " + getStatus() + " " + getStatusText() + '\n'
            + (null == token ? "" : in + "time stamp token =\n" + token.format(in, true) + '\n') + indent + "}";
    }
}
