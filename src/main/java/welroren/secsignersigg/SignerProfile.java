package welroren.secsignersigg;

import java.util.Vector;

/**
 * One archive time stamp of a verified evidence record as listed in the evidence panel: a label,
 * whether it was verified, and the hash values it was checked with, each with a description.
 */
class SignerProfile {

    private final String label;

    private final boolean valid;

    /**
     * Kept parallel to hashValues: addHashValue adds to both, so index i of each list belongs to
     * the same hash value.
     */
    private final Vector descriptions = new Vector();

    private final Vector hashValues = new Vector();

    public SignerProfile(String label, boolean valid) {
        this.label = label;
        this.valid = valid;
    }

    /** Adds a hash value and its description. */
    public void addHashValue(HashValue value) {
        descriptions.add(value.getDescription());
        hashValues.add(value);
    }

    /** @return the descriptions (String), in the order of {@link #getHashValues()} */
    public Vector getDescriptions() {
        // This is the live list, not a copy, so changes made by a caller show in this profile.
        return descriptions;
    }

    /** @return the hash values (HashValue) */
    public Vector getHashValues() {
        return hashValues;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return label;
    }
}
