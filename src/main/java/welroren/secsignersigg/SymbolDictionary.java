package welroren.secsignersigg;

/** A dictionary of JBIG2 bitmaps by index (the patterns of a pattern dictionary). */
interface SymbolDictionary {

    /**
     * The number of bitmaps that getSymbol can return.
     */
    int getSymbolCount();

    Bitmap getSymbol(int index);
}
