package welroren.secsignersigg;

/**
 * basicConstraints (2.5.29.19): SEQUENCE { cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER OPTIONAL }.
 */
class BasicConstraints extends Extension {

    private boolean ca;

    private Integer pathLenConstraint;

    BasicConstraints(ObjectId oid, boolean critical, Asn1Object value, boolean isAttribute) {
        super(oid, critical, value, isAttribute);
        Asn1Sequence seq = (Asn1Sequence) value;
        // Elements are told apart by type, not position: a BOOLEAN sets cA and anything else is
        // read as the path length. With no BOOLEAN, ca stays false, which matches DEFAULT FALSE.
        for (int i = 0; i < seq.size(); i++) {
            if (seq.get(i) instanceof Asn1Boolean)
                ca = ((Asn1Boolean) seq.get(i)).getValue();
            else
                pathLenConstraint = Integer.valueOf(((DerInteger) seq.get(i)).toBigInteger().intValue());
        }
    }

    public boolean isCa() {
        return ca;
    }

    /** @return the maximum number of CA certificates below this one, or null for no limit */
    public Integer getPathLenConstraint() {
        return pathLenConstraint;
    }
}
