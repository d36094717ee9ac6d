package welroren.secsignersigg;

/**
 * A hash value with its algorithm and what it is the hash of, shown in the evidence panel.
 */
class HashValue {

    private final String description;

    private final ObjectId algorithm;

    private final byte[] value;

    public HashValue(String description, ObjectId algorithm, byte[] value) {
        this.description = description;
        this.algorithm = algorithm;
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null algorithm gives an empty name. If createByOid fails, the dotted OID or the empty
        // name stays.
        String name = algorithm == null ? "" : algorithm.toDottedString();
        try {
            name = HashFactory.createByOid(algorithm).getAlgorithmName();
        } catch (Exception e) {
            // the dotted OID is shown
        }
        // A missing value shows as "-".
        return description + "\n" + name + ":\n" + (value == null ? "-" : Hex.encode(value));
    }
}
