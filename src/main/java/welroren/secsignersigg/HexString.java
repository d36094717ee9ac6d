/*
 * Holds a PDF hex string as decoded bytes, built from hex text or from raw bytes, and writes it
 * back between angle brackets. Equality compares the bytes only.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

class HexString extends PdfObject2 {
    private byte[] bytes;
    private String text;

    public HexString(String s) {
        super();
        text = s;
        // Odd-length text gets a trailing 0 so the digits pair up: abc becomes abc0, which decodes
        // to two bytes.
        if (s.length() % 2 > 0) {
            text += "0";
        }
        bytes = Hex.decode(text);
    }

    public HexString(byte[] b) {
        super();
        // The text stays null here, so getText returns null for byte-built instances, copies
        // included.
        bytes = b;
    }

    public byte[] getDecodedBytes() {
        return bytes;
    }

    public String getText() {
        return text;
    }

    @Override
    public void write(OutputStream output) throws IOException {
        output.write("<".getBytes("UTF-8"));
        output.write(Hex.encode(bytes).getBytes("UTF-8"));
        output.write(">".getBytes("UTF-8"));
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof HexString) {
            HexString hs = (HexString)o;
            return ByteUtil.areEqual(bytes, hs.bytes);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return Hex.encode(bytes);
    }

    @Override
    public Object copy() {
        // The copy duplicates the bytes rather than sharing them and keeps the object and
        // generation numbers.
        byte[] dup = new byte[bytes.length];
        System.arraycopy(bytes, 0, dup, 0, dup.length);
        HexString result = new HexString(dup);
        result.setObjectId(this.objectNumber, this.generationNumber);
        return result;
    }
}
