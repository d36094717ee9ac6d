package welroren.secsignersigg;

import java.io.ByteArrayInputStream;

/**
 * An extension or attribute holding an evidence record. A value that cannot be read as one is
 * kept, and getRecord() gives null.
 */
class EvidenceExtension extends Extension {

    private EvidenceRecord record;

    EvidenceExtension(ObjectId oid, boolean critical, Asn1Object value, boolean isAttribute) {
        super(oid, critical, value, isAttribute);
        // A value that cannot be read as an evidence record must not stop the extension from being
        // read. In that case the failure is only logged and record stays null.
        try {
            record = new EvidenceRecord(new ByteArrayInputStream(value.getEncoded()));
        } catch (Exception e) {
            Log.debug("Evidence record extension not readable: " + e);
        }
    }

    /** @return the evidence record, or null */
    public EvidenceRecord getRecord() {
        return record;
    }
}
