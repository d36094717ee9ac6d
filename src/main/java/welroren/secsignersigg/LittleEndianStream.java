package welroren.secsignersigg;

/**
 * Writes numbers least significant byte first into a {@link ByteArrayBuffer}, at a movable
 * position.
 */
class LittleEndianStream extends BigEndianStream {

  public LittleEndianStream(ByteArrayBuffer buffer) {
    // true selects least-significant-byte-first order in BigEndianStream.
    super(buffer, true);
  }
}
