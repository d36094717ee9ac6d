package welroren.secsignersigg;

import java.io.IOException;

/**
 * A JBIG2 segment (T.88 7.2): the header fields the decoder uses and the parsing of its data.
 */
abstract class Segment {

    private int segmentType;
    private long dataLength;
    /**
     * Empty until setHeader, so a segment without a header reports 0 referred-to segments.
     */
    private int[] referredToSegments = new int[0];

    void setHeader(int segmentType, int[] referredToSegments, long dataLength) {
        this.segmentType = segmentType;
        // The array is stored as given; a null array makes getReferredToSegmentCount throw.
        this.referredToSegments = referredToSegments;
        this.dataLength = dataLength;
    }

    /** @return the type: 0 symbol dictionary, 16 pattern dictionary, 53 tables, ... */
    int getSegmentType() {
        return segmentType;
    }

    long getDataLength() {
        return dataLength;
    }

    int getReferredToSegmentCount() {
        return referredToSegments.length;
    }

    int[] getReferredToSegments() {
        return referredToSegments;
    }

    /** Decodes the segment data. */
    public abstract void parse(SegmentDataReader reader, DecodingContext ctx) throws IOException;
}
