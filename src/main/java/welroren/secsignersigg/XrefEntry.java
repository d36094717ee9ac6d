package welroren.secsignersigg;

/**
 * One entry of a cross-reference table or stream: a byte offset, a free entry, or an object
 * compressed in an object stream.
 */
class XrefEntry {

    /**
     * Meaningful only for entries that are not compressed; for compressed entries it is 0.
     */
    private final int offset;
    private final boolean free;
    private final boolean compressed;
    /**
     * This and indexInStream are meaningful only when compressed is true; otherwise both are 0.
     */
    private final int streamObjectNumber;
    private final int indexInStream;

    /** An object stored at the byte offset. */
    public XrefEntry(int offset) {
        this(offset, false);
    }

    /**
     * With an int and a boolean this overload is picked, not the (int, int) one for compressed
     * objects.
     */
    public XrefEntry(int offset, boolean free) {
        this.offset = offset;
        this.free = free;
        this.compressed = false;
        this.streamObjectNumber = 0;
        this.indexInStream = 0;
    }

    /** An object with the given index in the object stream with the given number. */
    public XrefEntry(int streamObjectNumber, int indexInStream) {
        this.offset = 0;
        this.free = false;
        this.compressed = true;
        this.streamObjectNumber = streamObjectNumber;
        this.indexInStream = indexInStream;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public int getStreamObjectNumber() {
        return streamObjectNumber;
    }

    public int getIndexInStream() {
        return indexInStream;
    }
}
