package welroren.secsignersigg;

import java.io.Serializable;

/**
 * A ByteArray is a class to hold binary information.
 * It does not provide byte array manipulation methods, but
 * it does implement equals and hashCode.
 */
class ByteArray implements Serializable {

    /**
     * Fixed so that serialized forms stay compatible.
     */
    private static final long serialVersionUID = 100021L;

    private byte[] data;

    /**
     * No-argument constructor; leaves the buffer unset.
     */
    protected ByteArray() { }

    /**
     * Create a ByteArray wrapping the given buffer.
     *
     * @param data the buffer to wrap, non-null.
     * @throws NullPointerException if the buffer is null.
     */
    public ByteArray(byte[] data) {
        if (null == data) {
            throw new NullPointerException("ByteArray's buffer is null.");
        }
        this.data = data;
    }

    /**
     * Returns the wrapped array.  No copy is made, so modifying the
     * buffer will affect the hashCode and equals result.
     *
     * @return the internal buffer.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Sets the wrapped buffer.
     *
     * @param data the new internal buffer.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public int hashCode() {
        if (null == data) {
            return 0;
        }
        int result = 0;
        for (int i = 0; i < data.length; i++) {
            // XORs each byte into one of four byte lanes by position mod 4. For example,
            // {1,2,3,4,5} gives 0x04030201 ^ 5 = 0x04030204. Equal contents always hash equal.
            int b = (data[i] & 0xff) << ((i % 4) << 3);
            result ^= b;
        }
        return result;
    }

    /**
     * Get the length of the buffer.
     *
     * @return the number of bytes in the buffer.
     */
    public int getLength() {
        if (data != null) {
            return data.length;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (!(obj instanceof ByteArray)) {
            return false;
        }
        ByteArray ba = (ByteArray)obj;
        return equalBytes(data, ba.data);
    }

    public static boolean equalBytes(byte[] lhs, byte[] rhs) {
        if (lhs == null && rhs == null) {
            return true;
        } else if (lhs == null || rhs == null) {
            return false;
        }
        int length = lhs.length;
        if (length != rhs.length) {
            return false;
        }
        for (int i=0; i<length; i++) {
            if (lhs[i] != rhs[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares unsigned bytes lexicographically, with a shorter prefix ordered first. A
     * non-ByteArray argument throws ClassCastException, and a null buffer throws
     * NullPointerException.
     */
    public int compareTo(Object o) {
        if (o == null) {
            return 1;
        }
        byte[] otherData = ((ByteArray)o).data;
        int len = data.length;
        int otherLen = otherData.length;
        int min = Math.min(len, otherLen);
        for (int i=0; i<min; i++) {
            int current   = data[i] & 0xff;
            int otherCurr = otherData[i] & 0xff;
            if (current > otherCurr) {
                return 1;
            } else if (otherCurr > current) {
                return -1;
            }
        }
        if (len > otherLen) {
            return 1;
        }
        if (otherLen > len) {
            return -1;
        }
        return 0;
    }
}
