package welroren.secsignersigg;

import java.util.Date;

/**
 * The date of certificate generation (Common PKI dateOfCertGen 1.3.36.8.3.1): a GeneralizedTime.
 */
class CertificateDate extends Extension {

    private final Date date;

    CertificateDate(ObjectId oid, boolean critical, Asn1Object value, boolean isAttribute) {
        super(oid, critical, value, isAttribute);
        // The value must be an AsnTime; any other ASN.1 type fails here with a ClassCastException.
        date = ((AsnTime) value).getTime();
    }

    public Date getDate() {
        return date;
    }
}
