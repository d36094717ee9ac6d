package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * authorityInfoAccess (1.3.6.1.5.5.7.1.1): SEQUENCE OF AccessDescription { accessMethod,
 * accessLocation GeneralName }. Gives the URI of the OCSP responder (id-ad-ocsp).
 */
class UriName extends Extension {

    /** id-ad-ocsp 1.3.6.1.5.5.7.48.1 */
    private static final byte[] AD_OCSP = { 0x2b, 6, 1, 5, 5, 7, 0x30, 1 };

    private String uri;

    UriName(ObjectId oid, boolean critical, Asn1Object value, boolean isAttribute)
            throws ParseException, IOException {
        super(oid, critical, value, isAttribute);
        Asn1Sequence seq = (Asn1Sequence) value;
        // Only the first OCSP access description counts: the loop stops as soon as uri is set. If
        // there is none, uri stays null.
        for (int i = 0; i < seq.size() && uri == null; i++) {
            Asn1Sequence ad = (Asn1Sequence) seq.get(i);
            // Other access methods and other location forms are skipped. Tag 22 below is the
            // universal IA5String tag that the implicit [6] replaces.
            TaggedObject location = (TaggedObject) ad.get(1);
            // uniformResourceIdentifier [6] IMPLICIT IA5String
            if (((ObjectId) ad.get(0)).matches(AD_OCSP) && location.getTagNo() == 6)
                uri = new String(location.getImplicit(22).getBodyBytes(), StandardCharsets.US_ASCII);
        }
    }

    /** @return the OCSP responder URI, or null */
    public String getUri() {
        return uri;
    }
}
