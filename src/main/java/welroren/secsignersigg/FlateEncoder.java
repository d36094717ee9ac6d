/*
 * Compresses a byte array in memory with DeflaterOutputStream and turns any IOException into a
 * ParseException at offset 0.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.zip.DeflaterOutputStream;

class FlateEncoder {

    public static byte[] deflate(byte data[]) throws ParseException {
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        DeflaterOutputStream dout = new DeflaterOutputStream(bb);
        try {
            dout.write(data);
            dout.flush();
            dout.close();
        } catch (IOException e) {
            throw new ParseException("Compress error: " + e, 0);
        }
        // The buffer is read only after close, which writes the deflater's final block into it.
        return bb.toByteArray();
    }
}
