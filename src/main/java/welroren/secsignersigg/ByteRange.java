package welroren.secsignersigg;

/**
 * A range of byte positions in the document, from start up to (not including) end.
 */
class ByteRange {

    private long start;
    private long end;

    public ByteRange() {
    }

    public ByteRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getLength() {
        // end is exclusive: start 10, end 25 gives 15. Differences above Integer.MAX_VALUE are cut
        // by the cast.
        return (int) (end - start);
    }
}
