package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The signatures of a PDF document as a signature container: one entry per signature field,
 * ordered by signing date, each verified over the byte ranges it covers.
 */
class DerSignatureContainer implements SignatureContainer {

    private final byte[] pdf;

    private final PdfSignature[] signatures;

    /** @throws ParseException if the PDF cannot be read or holds no signature */
    public DerSignatureContainer(byte[] pdf) throws ParseException {
        this.pdf = pdf;
        // Every method below indexes this array directly, so an index outside 0 to getCount() - 1
        // throws.
        this.signatures = new PdfSignatureWriter(pdf).getSignatures();
    }

    /** @return the CMS signer of signature index */
    public SignerInfo getSignerInfo(int index) throws ParseException {
        // Each per-index method uses signer 0 of that PDF signature.
        return signatures[index].getSignerInfoAt(0);
    }

    /** @return signature index */
    public PdfSignature getSignerData(int index) {
        return signatures[index];
    }

    public boolean verifyAt(int index, Date at, boolean checkTime, boolean useTrustMap, Vector errors)
            throws IOException, ParseException, ValidationException {
        boolean valid = signatures[index].verify(at, checkTime, errors);
        // A signature that does not cover the whole file adds message 5009 but keeps its
        // verification result. With errors null only the result is returned.
        if (!signatures[index].isCoversWholeFile() && null != errors)
            errors.add(new ValidationMessage(5009));
        return valid;
    }

    public int getCount() {
        return signatures.length;
    }

    /** Adds the certificate to every signature, which uses it if it is its signer's. */
    public void addEntry(Certificate cert) throws ParseException {
        // Signatures without signer info are skipped here, in getEntries and in validate.
        for (int i = 0; i < signatures.length; i++)
            if (null != signatures[i].getSignerInfo())
                signatures[i].getSignerInfo().addEntry(cert);
    }

    public Certificate getEntry(int index) throws ParseException {
        return signatures[index].getSignerCertificate();
    }

    public Date getDate(int index) {
        return signatures[index].getSigningDate();
    }

    public String getName3(int index) throws ParseException {
        return signatures[index].getSignerName(0);
    }

    public String[] getNames(int index) {
        return signatures[index].getSignerChain(0);
    }

    public Enumeration enumerateEntries(Certificate cert, int index) throws ParseException {
        return signatures[index].findCertificates(cert, 0);
    }

    public Certificate[] getEntries() throws ParseException {
        Vector certs = new Vector();
        for (int i = 0; i < signatures.length; i++)
            if (null != signatures[i].getSignerInfo())
                certs.addAll(java.util.Arrays.asList(signatures[i].getSignerInfo().getEntries()));
        return (Certificate[]) certs.toArray(new Certificate[certs.size()]);
    }

    /** @return the PDF document */
    public byte[] toBytes() {
        // This returns the array given to the constructor, as getContent does.
        return pdf;
    }

    /** @return the bytes signature index covers */
    public byte[] getData(int index) {
        return signatures[index].getSignedData();
    }

    /** @return the signature value (Contents) of signature index */
    public byte[] getBytes(int index) {
        return signatures[index].getContents();
    }

    /** @return true: the signed content is the document itself */
    public boolean isValid() {
        return true;
    }

    public void validate() throws ParseException {
        for (int i = 0; i < signatures.length; i++)
            if (null != signatures[i].getSignerInfo())
                signatures[i].getSignerInfo().validate();
    }

    public byte[] getContent() {
        return pdf;
    }

    public DigestEngine getDigest(int index) throws ParseException {
        return signatures[index].getDigest(0);
    }

    public byte[] getSignature(int index) throws ParseException, IOException {
        LiabilityChecker checker = signatures[index].getSignerInfo();
        // Without signer info the raw Contents value is returned.
        return null == checker ? signatures[index].getContents() : checker.getSignature(0);
    }

    public DateRange getValidity(int index) throws ParseException {
        return signatures[index].getTimestamp();
    }
}
