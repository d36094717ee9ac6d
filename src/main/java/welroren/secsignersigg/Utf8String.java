/*
 * Stores a string as UTF-8 bytes in the base value and writes them under tag 12. format turns the
 * bytes back into text for display, rewriting each pair of character 200 and a vowel into a single
 * character.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

class Utf8String extends Asn1Object
    implements Serializable {

    protected Utf8String(byte[] encoded) {
        setValue(encoded);
    }

    /**
     * The parameter holds the text to encode; the converted bytes are stored in this.value and
     * then passed to setValue.
     */
    public Utf8String(String Millis_seit1970) {
        this.value =
            StringUtil.toUtf8Bytes(
            Millis_seit1970);
        setValue(this.value);
        return;
    }

    @Override
    public long getBodyLength() {
        return this.value.length;
    }

    /**
     * Finds the header size by writing a header for the body length into a scratch stream and
     * adding what writeHeader returns to the body length.
     */
    @Override
    public long getTotalLength() {
        try {
            ByteArrayOutputStream baosJ =
                new ByteArrayOutputStream();
            long kgl = getBodyLength();
            return kgl +
                Asn1Parser.writeHeader(
                    baosJ,
                    4,
                    false,
                    false,
                    kgl);
        } catch (IOException gX) {
            throw new Error("IOException baosJ: " + gX.getMessage());
        }
    }

    @Override
    public void encodeTo(
            OutputStream out) throws IOException {

        Asn1Parser.writeHeader(
            out,
            12,
            false,
            false,
            getBodyLength());

        out.write(this.value);
    }

    @Override
    public boolean isPrimitive() {
        return true;
    }

    /**
     * If UTF-8 decoding is unavailable, it falls back to the platform default charset and skips
     * the rewrite.
     */
    @Override
    public String format(String q, boolean anfaenge) {
        String wert = null;
        StringBuffer ko = new StringBuffer();
        if (anfaenge)
            ko.append(q);
        try {
            wert = new String(this.value, "UTF-8");
            // character 200 followed by a vowel stands for the umlaut of that vowel
            while (true){
                // Each pass searches for the first marker again. A marker in the last position
                // ends the loop and stays in the text.
                int kj = wert.indexOf(200);
                if (0 > kj || kj >= wert.length() -1 )
                    break;

                char ch = wert.charAt(kj +1);
                // A follower that is not one of the six listed vowels keeps its value, so only the
                // marker is dropped: B, 200, x, y becomes Bxy. For B, 200, a, r the pair collapses
                // into one character, leaving three characters.
                switch (ch)
                {
                case 'A':
                    ch = 196;
                    break;
                case 'a':
                    ch = 228;
                    break;
                case 'O':
                    ch = 214;
                    break;
                case 'o':
                    ch = 246;
                    break;
                case 'U':
                    ch = 220;
                    break;
                case 'u':
                    ch = 252;
                    break;
                }
                // Rebuilds the text with the pair replaced by one character; when the pair is the
                // last two characters nothing follows it. Each pass shortens the text by one
                // character, so the loop ends.
                wert = wert.substring(0, kj)
                    + ch
                    + (kj < wert.length() -2
                       ? wert.substring(kj +2)
                       : "");
            }
            ko.append(wert);
        } catch (UnsupportedEncodingException u) {
            ko.append(new String(this.value));
        }
        return ko.toString();
    }
}
