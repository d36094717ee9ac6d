package welroren.secsignersigg;

/**
 * Holds the font program that signature appearances embed: the Times font of the engine's
 * resources, if they have one.
 */
class PdfFontRegistry {

    /**
     * A single font is shared by all appearances, and it is null until setTimesFont is called.
     */
    private static byte[] timesFont;

    public static void setTimesFont(byte[] font) {
        timesFont = font;
    }

    /**
     * @return the font program (CFF, for a FontFile3 stream), or null: the appearance then uses
     *         Helvetica
     */
    public static byte[] readFontFile() {
        return timesFont;
    }
}
