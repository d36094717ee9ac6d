package welroren.secsignersigg;

/**
 * An extension or attribute whose value is a BOOLEAN flag.
 */
class BooleanExtension extends Extension {

    private final boolean flag;

    BooleanExtension(ObjectId oid, boolean critical, Asn1Object value, boolean isAttribute) {
        super(oid, critical, value, isAttribute);
        // The value must be an Asn1Boolean. Any other type makes the constructor throw
        // ClassCastException.
        flag = ((Asn1Boolean) value).getValue();
    }

    public boolean getValue() {
        return flag;
    }
}
