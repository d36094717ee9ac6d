package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * The XML-DSig signatures of an XML document as a signature container: one entry per Signature
 * element, each verified with {@link XmlSignature}. Verification results can be kept per entry.
 */
class BinarySignatureContainer implements SignatureContainer {

    private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

    private Element root;

    private byte[] xml;

    private XmlSignature[] signatures;

    private VerificationResult[] results;

    private int selected;

    /** Reads an XML document and finds its signatures. */
    public BinarySignatureContainer(byte[] xml) throws ParseException {
        this(XmlParser.parse(xml));
        // The original bytes are kept so that toBytes returns them as they were rather than a
        // re-serialized tree.
        this.xml = xml;
    }

    /** Finds the signatures below root (and root itself). */
    public BinarySignatureContainer(Element root) throws ParseException {
        this(root, null);
    }

    /** The one signature that xPath selects in the document of root; without xPath, all found there. */
    public BinarySignatureContainer(Element root, String xPath) throws ParseException {
        this.root = root;
        // Without xPath, findSignatures throws when it finds nothing, so signatures is never
        // empty; with xPath there is always exactly one.
        signatures = null == xPath ? findSignatures(root) : new XmlSignature[] { new XmlSignature(root, xPath) };
        // results runs parallel to signatures: index i of one belongs to index i of the other.
        results = new VerificationResult[signatures.length];
    }

    private static XmlSignature[] findSignatures(Element root) throws ParseException {
        Vector found = new Vector();
        // If root is itself a Signature it comes first and gets index 0.
        if (isSignature(root))
            found.add(root);
        for (Iterator it = root.getDescendants().iterator(); it.hasNext();) {
            Object node = it.next();
            if (node instanceof Element && isSignature((Element) node))
                found.add(node);
        }
        if (found.isEmpty())
            throw new ParseException("No XML signature found.", 0);
        XmlSignature[] signatures = new XmlSignature[found.size()];
        for (int i = 0; i < signatures.length; i++)
            signatures[i] = new XmlSignature((Element) found.get(i), new VariableContext());
        return signatures;
    }

    private static boolean isSignature(Element e) {
        if (!"Signature".equals(e.getLocalName()))
            return false;
        String prefix = e.getPrefix();
        String ns = e.lookupNamespace(null == prefix ? "" : prefix);
        // An unprefixed Signature also counts when "" resolves to nothing and the null lookup
        // gives the DSig namespace.
        return DSIG_NS.equals(ns) || (null == ns && null == prefix && DSIG_NS.equals(e.lookupNamespace(null)));
    }

    /** Selects the signature getSignedData returns. */
    public void selectSigner(int index) {
        // There is no range check; an index out of range fails later in getSignedData.
        selected = index;
    }

    /** @return the selected signature */
    public XmlSignature getSignedData() {
        return signatures[selected];
    }

    /** @return the result kept for signature index, or null */
    public VerificationResult getResult(int index) {
        return results[index];
    }

    public void setResult(int index, VerificationResult result) {
        results[index] = result;
    }

    /** Drops the document, the signatures and the kept results. */
    public void release() {
        if (null != root)
            root.detach();
        root = null;
        xml = null;
        // The arrays keep their length, so getCount still works after release. toBytes returns
        // null from then on, because both xml and root are gone.
        for (int i = 0; i < results.length; i++) {
            results[i] = null;
            signatures[i].reset();
        }
    }

    public boolean verifyAt(int index, Date at, boolean checkTime, boolean useTrustMap, Vector errors)
            throws IOException, ParseException, ValidationException {
        return signatures[index].verify(0, null, at, checkTime, errors);
    }

    public int getCount() {
        return signatures.length;
    }

    /** XML signatures carry their certificate in KeyInfo; none can be added. */
    public void addEntry(Certificate cert) throws ParseException {
        throw new ParseException("An XML signature takes its signer certificate from KeyInfo.", 0);
    }

    public Certificate getEntry(int index) {
        return signatures[index].getSignerCertificate();
    }

    public Date getDate(int index) {
        return signatures[index].getSigningTime();
    }

    public String getName3(int index) {
        Certificate cert = getEntry(index);
        return null == cert ? null : cert.getSubject().getCommonName();
    }

    public String[] getNames(int index) {
        Certificate cert = getEntry(index);
        return null == cert ? null : LiabilityChecker.collectNames(cert, null);
    }

    public Enumeration enumerateEntries(Certificate cert, int index) {
        // XML signatures have no further entries per certificate, so this is always empty.
        return new Vector().elements();
    }

    public Certificate[] getEntries() {
        Vector certs = new Vector();
        // Signatures without a certificate are skipped, so this array can be shorter than getCount
        // and its indexes need not match signature indexes.
        for (int i = 0; i < signatures.length; i++)
            if (null != getEntry(i))
                certs.add(getEntry(i));
        return (Certificate[]) certs.toArray(new Certificate[certs.size()]);
    }

    /** @return the XML document */
    public byte[] toBytes() throws IOException, ParseException {
        // The document is serialized only once, on first use, and cached in xml.
        if (null == xml && null != root) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Writer w = new OutputStreamWriter(out, "UTF-8");
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            root.writeTo(w);
            w.close();
            xml = out.toByteArray();
        }
        return xml;
    }

    /** @return the canonical data of the references of signature index, after it was verified */
    public byte[] getData(int index) {
        return signatures[index].getCanonicalData();
    }

    /** @return the Signature element of signature index */
    public byte[] getBytes(int index) throws IOException {
        try {
            return signatures[index].getSignatureElement().toXmlString().getBytes("UTF-8");
        } catch (ParseException e) {
            // Only the message of the ParseException is carried into the IOException.
            throw new IOException(e.getMessage());
        }
    }

    /** @return true: the signed content is the document itself */
    public boolean isValid() {
        return true;
    }

    public void validate() throws ParseException {
        for (int i = 0; i < signatures.length; i++)
            if (null == getEntry(i))
                throw new ParseException("XML signature " + (i + 1) + " has no signer certificate.", 0);
    }

    public byte[] getContent() throws IOException {
        try {
            return toBytes();
        } catch (ParseException e) {
            throw new IOException(e.getMessage());
        }
    }

    public DigestEngine getDigest(int index) throws ParseException {
        return signatures[index].getSignatureAlgorithm();
    }

    public byte[] getSignature(int index) throws ParseException {
        return signatures[index].getSignatureValue();
    }

    public DateRange getValidity(int index) throws ParseException {
        return signatures[index].getExpirationDates(0);
    }
}
