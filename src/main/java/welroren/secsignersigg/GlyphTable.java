package welroren.secsignersigg;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.fontbox.encoding.Encoding;
import org.apache.fontbox.encoding.MacRomanEncoding;
import org.apache.fontbox.encoding.StandardEncoding;

/**
 * Tables of the simple fonts: glyph names of the built-in encodings, the Unicode text of glyph
 * names and the widths of the standard fonts. Encoding types: 0 MacRoman, 1 Standard,
 * 2 WinAnsi, 7 Identity.
 */
class GlyphTable {

    /**
     * Used in both directions: bytes to text for the Unicode table, and Unicode back to a WinAnsi
     * code in glyphName.
     */
    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    /** WinAnsiEncoding 128-255 (ISO 32000-1, annex D); unused codes show the bullet */
    private static final String[] WIN_ANSI_HIGH = ("Euro bullet quotesinglbase florin quotedblbase ellipsis dagger"
            + " daggerdbl circumflex perthousand Scaron guilsinglleft OE bullet Zcaron bullet bullet quoteleft"
            + " quoteright quotedblleft quotedblright bullet endash emdash tilde trademark scaron guilsinglright oe"
            + " bullet zcaron Ydieresis space exclamdown cent sterling currency yen brokenbar section dieresis"
            + " copyright ordfeminine guillemotleft logicalnot hyphen registered macron degree plusminus"
            + " twosuperior threesuperior acute mu paragraph periodcentered cedilla onesuperior ordmasculine"
            + " guillemotright onequarter onehalf threequarters questiondown Agrave Aacute Acircumflex Atilde"
            + " Adieresis Aring AE Ccedilla Egrave Eacute Ecircumflex Edieresis Igrave Iacute Icircumflex"
            + " Idieresis Eth Ntilde Ograve Oacute Ocircumflex Otilde Odieresis multiply Oslash Ugrave Uacute"
            + " Ucircumflex Udieresis Yacute Thorn germandbls agrave aacute acircumflex atilde adieresis aring ae"
            + " ccedilla egrave eacute ecircumflex edieresis igrave iacute icircumflex idieresis eth ntilde ograve"
            + " oacute ocircumflex otilde odieresis divide oslash ugrave uacute ucircumflex udieresis yacute thorn"
            + " ydieresis").split(" ");

    /** glyph name to Unicode text */
    private static final HashMap unicodeNames = new HashMap();

    private static boolean unicodeNamesLoaded;

    static {
        // the WinAnsi names first: their codes are Windows-1252 characters
        for (int code = 32; code < 256; code++) {
            // The decoder turns the codes Windows-1252 leaves undefined into U+FFFD. Those codes
            // and 127 all carry the name bullet, so skipping them keeps bullet on the real bullet
            // character of code 149.
            String text = new String(new byte[] { (byte) code }, WIN_ANSI);
            if (code != 127 && text.charAt(0) != '\uFFFD') {
                // putIfAbsent lets the first code of a name win, e.g. space comes from 32 and
                // hyphen from 45, not from their second codes 160 and 173.
                unicodeNames.putIfAbsent(glyphName(code, 2), text);
            }
        }
        // This adds only names that WinAnsi lacks, since WinAnsi ran first with putIfAbsent.
        // forName throws if the runtime has no such charset, and that fails the class
        // initialisation.
        Charset macRoman = Charset.forName("x-MacRoman");
        for (int code = 32; code < 256; code++) {
            String name = glyphName(code, 0);
            if (name != null) {
                unicodeNames.putIfAbsent(name, new String(new byte[] { (byte) code }, macRoman));
            }
        }
        // put, not putIfAbsent: these two values replace whatever the loops above stored under
        // these names.
        unicodeNames.put("Lslash", "\u0141");
        unicodeNames.put("lslash", "\u0142");
    }

    /**
     * @param code a character code, for WinAnsi also a Unicode character
     * @param encodingType the font's encoding
     * @return the glyph name, or null if the encoding has none for the code
     */
    public static String glyphName(int code, int encodingType) {
        Encoding encoding;
        // Types other than 0, 2 and 7 read as StandardEncoding.
        switch (encodingType) {
            case 7:
                return null;
            case 0:
                encoding = MacRomanEncoding.INSTANCE;
                break;
            case 2:
                // Above 255 the code is a Unicode character, e.g. U+20AC encodes to 0x80 and gives
                // Euro. A character that Windows-1252 cannot encode makes the encoder throw a
                // CharacterCodingException, which is an IOException, and gives null. The char cast
                // keeps only the low 16 bits.
                if (code > 255) {
                    CharsetEncoder enc = WIN_ANSI.newEncoder();
                    try {
                        ByteBuffer b = enc.encode(CharBuffer.wrap(new char[] { (char) code }));
                        code = b.get(0) & 0xFF;
                    } catch (IOException e) {
                        return null;
                    }
                }
                // 128 to 255 index the table directly, e.g. 0x80 is entry 0.
                if (code >= 128) {
                    return WIN_ANSI_HIGH[code - 128];
                }
                // Like the undefined high codes, 127 shows the bullet.
                if (code == 127) {
                    return "bullet";
                }
                // Below 127 the WinAnsi names are those of MacRoman, so one table serves both.
                encoding = MacRomanEncoding.INSTANCE;
                break;
            default:
                encoding = StandardEncoding.INSTANCE;
        }
        String name = encoding.getName(code);
        // .notdef is reported as null, so callers test only for null.
        return ".notdef".equals(name) ? null : name;
    }

    /**
     * @return the Unicode text of a glyph name (also of the names uniXXXX and uXXXX[XX]), or null
     */
    public static String lookupUnicode(String glyphName) {
        String text = (String) unicodeNames.get(glyphName);
        if (text == null && glyphName != null) {
            try {
                // uni plus four hex digits is one UTF-16 unit, e.g. uni20AC gives the euro sign.
                if (glyphName.startsWith("uni") && glyphName.length() == 7) {
                    text = String.valueOf((char) Integer.parseInt(glyphName.substring(3), 16));
                } else if (glyphName.startsWith("u") && glyphName.length() >= 5 && glyphName.length() <= 7) {
                    text = new String(Character.toChars(Integer.parseInt(glyphName.substring(1), 16)));
                }
            } catch (IllegalArgumentException e) {
                // not a Unicode name
            }
        }
        return text;
    }

    /**
     * @return the width of a character of a non-embedded font in text space (1/1000 of the glyph
     *         units), or -1 if unknown: Courier is 0.6; Times-Roman has PdfFont.standardWidths;
     *         other fonts are measured in the substitute font of the family
     */
    public static float glyphWidth(String fontName, String family, int code) {
        if (fontName != null && fontName.startsWith("Courier")) {
            // Every Courier glyph is 600 units wide.
            return 0.6f;
        }
        if (code >= 32 && code < 32 + PdfFont.standardWidths.length
                && ("Times-Roman".equals(fontName) || "TimesNewRomanPSMT".equals(fontName) || "TimesNewRoman".equals(fontName))) {
            // A table width of 0 or less means unknown.
            int w = PdfFont.standardWidths[code - 32];
            return w > 0 ? w / 1000f : -1;
        }
        // Measuring handles single Windows-1252 bytes only, so other codes and 127 stay unknown.
        if (family == null || code < 32 || code > 255 || code == 127) {
            return -1;
        }
        // At size 1000 the advance divided by 1000 is the width per em, e.g. 500 gives 0.5.
        Font font = FontProgram.substituteFont(family, 1000);
        String text = new String(new byte[] { (byte) code }, WIN_ANSI);
        if (!font.canDisplay(text.charAt(0))) {
            return -1;
        }
        // A null transform is the identity; fractional metrics keep the width from being rounded
        // to whole units.
        return (float) font.getStringBounds(text, new FontRenderContext(null, false, true)).getWidth() / 1000f;
    }

    /** @return true for the names of Chinese, Japanese and Korean fonts */
    public static boolean isCjkFont(String fontName) {
        if (fontName == null) {
            return false;
        }
        for (int i = 0; i < fontName.length(); i++) {
            // Any non-ASCII character counts, e.g. a name written in CJK script.
            if (fontName.charAt(i) > 0x7F) {
                return true;
            }
        }
        String[] cjk = { "MSung", "MHei", "STSong", "STHeiti", "STKaiti", "SimSun", "SimHei", "MingLiU", "PMingLiU",
                "HeiseiMin", "HeiseiKakuGo", "KozMin", "KozGo", "MS-Mincho", "MS-Gothic", "MS-PMincho", "MS-PGothic",
                "HYSMyeongJo", "HYGoThic", "Batang", "Gulim", "Dotum", "AdobeSong", "AdobeMing", "AdobeHeiti",
                "AdobeMyungjo", "AdobeGothic" };
        for (int i = 0; i < cjk.length; i++) {
            // This is a prefix match, so suffixes such as ",Bold" or "-Identity-H" still count.
            if (fontName.startsWith(cjk[i])) {
                return true;
            }
        }
        return false;
    }

    /** The standard encoding is built in. */
    public static boolean isStandardEncodingLoaded() {
        return true;
    }

    /** @return true once a glyph list was loaded by loadUnicodeNames */
    public static boolean isUnicodeNamesLoaded() {
        return unicodeNamesLoaded;
    }

    /** The standard encoding is built in, so the stream is only closed. */
    public static void loadStandardEncoding(InputStream in) {
        close(in);
    }

    /**
     * Adds the glyph names of a list in the format of the Adobe Glyph List: "name;XXXX[ XXXX]"
     * per line, # starts a comment.
     */
    public static void loadUnicodeNames(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            // ISO-8859-1 maps every byte, so reading never fails on malformed input.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            String line;
            while ((line = reader.readLine()) != null) {
                int semi = line.indexOf(';');
                // Skips comments, lines without ';' and lines with an empty name.
                if (line.startsWith("#") || semi < 1) {
                    continue;
                }
                StringBuffer text = new StringBuffer();
                // Several code points make one text, e.g. "0066 0066" gives "ff".
                String[] codes = line.substring(semi + 1).trim().split(" +");
                for (int i = 0; i < codes.length; i++) {
                    // A bad number throws NumberFormatException and ends the load. Names read up
                    // to then stay, but the loaded flag stays false.
                    text.appendCodePoint(Integer.parseInt(codes[i], 16));
                }
                // A list entry replaces the built-in text of the same name.
                unicodeNames.put(line.substring(0, semi), text.toString());
            }
            unicodeNamesLoaded = true;
        } catch (IOException | IllegalArgumentException e) {
            Log.exception(e, "glyph list could not be read");
        } finally {
            close(in);
        }
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to read
            }
        }
    }
}
