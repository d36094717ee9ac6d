/*
 * Declares a byte-array transformation taking a one-byte mode; it may throw SecPkiException.
 */
package welroren.secsignersigg;

/**
 * Transformiert Bytes.
 */
interface ByteFilter {
    public byte[] transform(byte[] src, byte mode) throws SecPkiException;
}
