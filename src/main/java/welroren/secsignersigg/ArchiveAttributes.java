package welroren.secsignersigg;

/**
 * What an archive time stamp needs to encode its hash tree again: the position of the lower
 * level among the children of the root (the overhash position), and the tree itself.
 */
class ArchiveAttributes {

    /**
     * Integer, not int, so that "no position" is distinct from position 0.
     */
    private final Integer position;

    /**
     * Kept encoded as given; nothing here checks that it agrees with position.
     */
    private final Asn1Object encodedTree;

    public ArchiveAttributes(Integer position, Asn1Object encodedTree) {
        this.position = position;
        this.encodedTree = encodedTree;
    }

    /** @return the overhash position, or null if the tree has none */
    public Integer getPosition() {
        return position;
    }

    /** @return the tree as encoded in field [2] of the archive time stamp */
    public Asn1Object getEncodedTree() {
        return encodedTree;
    }
}
