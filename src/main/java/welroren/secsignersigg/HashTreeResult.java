package welroren.secsignersigg;

/**
 * The value of a hash tree node, computed in four ways, since producers of RFC 4998 hash trees
 * differ: the child values concatenated in binary ascending order (RFC 4998) or in their stored
 * order (binary trees with an overhash position), each with the value of the lower level added
 * to the next list of the reduced tree, or taken as already stored in it. For a leaf all four are
 * its hash.
 */
class HashTreeResult {

    private final byte[] sortedRootHash;

    private final byte[] orderedRootHash;

    private final byte[] sortedStoredHash;

    private final byte[] orderedStoredHash;

    /**
     * The argument order is the order of getVariants, indexes 0 to 3, which HashTreeLevel reads by
     * index.
     */
    public HashTreeResult(byte[] sortedRootHash, byte[] orderedRootHash, byte[] sortedStoredHash,
            byte[] orderedStoredHash) {
        this.sortedRootHash = sortedRootHash;
        this.orderedRootHash = orderedRootHash;
        this.sortedStoredHash = sortedStoredHash;
        this.orderedStoredHash = orderedStoredHash;
    }

    /** @return the value as RFC 4998 computes it */
    public byte[] getSortedRootHash() {
        return sortedRootHash;
    }

    /** @return the four values, the RFC 4998 one first */
    public byte[][] getVariants() {
        // A new outer array each call; the inner arrays are shared, not copied.
        return new byte[][] { sortedRootHash, orderedRootHash, sortedStoredHash, orderedStoredHash };
    }
}
