package welroren.secsignersigg;

/**
 * The bytes of one decoded ASCII85 group; the last group ends the stream.
 */
class Ascii85Group {

    private final byte[] bytes;
    private final boolean last;

    /**
     * The array is kept as given, not copied; no bytes follow the last group.
     */
    public Ascii85Group(byte[] bytes, boolean last) {
        this.bytes = bytes;
        this.last = last;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean isLast() {
        return last;
    }
}
