package welroren.secsignersigg;

/**
 * The place of a signature annotation: two corners on a page. The corners are not normalised;
 * for the bottom positions y1 lies above y2.
 */
class AnnotationRect {

    /**
     * Stored as given: code that needs left, right, bottom and top must take min and max, since y1
     * may be larger than y2.
     */
    private final PdfPage page;
    private final float x1;
    private final float y1;
    private final float x2;
    private final float y2;
    /**
     * Nothing here checks that pageIndex is the index of page.
     */
    private final int pageIndex;

    public AnnotationRect(PdfPage page, float x1, float y1, float x2, float y2, int pageIndex) {
        this.page = page;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.pageIndex = pageIndex;
    }

    public PdfPage getPage() {
        return page;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }
}
