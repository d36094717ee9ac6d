package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Object for ASN.1 Enumerated representation. It is encoded like an INTEGER, so we can extend DerInteger.
 */
class EnumeratedObject extends DerInteger implements Serializable {
   /**
     * Constructor from ASN.1 encoded object of this type.
     *
     * @param contentOctets the byte[] containing the octets representing the value of this encoded object
     */
    public EnumeratedObject(byte[] contentOctets) {
        super(contentOctets);
    }


    /**
     * @return the content length of the octet representation of this object. We have already parsed the value
     */
    @Override
    public long getBodyLength() {
        // The value array holds the content octets, so its length is the content length.
        return value.length;
    }

    /**
     * @return the encoded length including the header octets
     */
    @Override
    public long getTotalLength() {
        try {
            ByteArrayOutputStream baosC = new ByteArrayOutputStream();
            long contentLen = getBodyLength();
            // The length is computed with a header for tag 4, while encode writes tag 10; both are
            // single-octet tags, so the totals match.
            return contentLen + Asn1Parser.writeHeader(baosC, 4, false, false, contentLen);
        } catch(IOException ioe) {
            throw new Error("IOException baosC: " + ioe.getMessage());
        }
    }
    /**
     * Encode this ASN Enumerated to the specified ASN.1 output stream
     */
    @Override
    public void encodeTo(OutputStream out) throws IOException {
        long len = getBodyLength();

        // Write the encoded tag
        Asn1Parser.writeHeader(out, 10, false, false, len);

        // Write the encoded object
        out.write(value);
    }
}
