/*
 * Holds a MultiPageDocument with a zoom factor, a current page and one of three layouts. Every
 * setter ends in updateSize, which works out the preferred size from the same page list that
 * paintComponent draws, so the size and the drawing stay in step. visiblePages picks those pages.
 * Continuous and two-page modes exclude each other: turning one on turns the other off. Scaled
 * page sizes are truncated to int throughout.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

import javax.swing.JComponent;

/**
 * Shows the pages of an image document at a zoom factor: one page, two facing pages, or all
 * pages one below the other (continuous).
 */
class ImageView extends JComponent {

    /** gap between pages in view pixels */
    private static final int GAP = 10;

    private MultiPageDocument image;
    private float zoom = 1f;
    /**
     * Index of the current page. It is reset to 0 when a document is set or disposed, and setPage
     * changes it only to a value from 0 to page count - 1.
     */
    private int page;
    private boolean continuous;
    private boolean twoPage;
    private int scaleHint = Image.SCALE_SMOOTH;
    /**
     * Only 1 asks for speed; any other value draws for quality.
     */
    private int renderHint;

    /** @param hint an Image.SCALE_* value: FAST and REPLICATE draw without interpolation */
    public void setScaleHint(int hint) {
        scaleHint = hint;
    }

    /** @param hint 0 draws for quality, 1 for speed */
    public void setRenderHint(int hint) {
        renderHint = hint;
    }

    public void setContinuous(boolean b) {
        continuous = b;
        if (b) twoPage = false;
        updateSize();
    }

    public void setTwoPageMode(boolean b) {
        twoPage = b;
        if (b) continuous = false;
        updateSize();
    }

    public void setImage(MultiPageDocument image) {
        this.image = image;
        page = 0;
        updateSize();
    }

    public RenderedImage getImage() {
        return image;
    }

    public void setZoom(float zoom) {
        // A zoom of zero or less is ignored, but the size is still recomputed.
        if (zoom > 0) this.zoom = zoom;
        updateSize();
    }

    public float getZoom() {
        return zoom;
    }

    /** Shows the page; in continuous mode scrolls it into view. */
    public void setPage(int page) {
        // With no document or an out-of-range page, nothing changes.
        if (image == null || page < 0 || page >= image.getPageCount()) return;
        this.page = page;
        if (continuous) {
            // The offset can be taken before updateSize because the continuous layout shows all
            // pages whatever the current page is.
            scrollRectToVisible(new Rectangle(0, pageTop(page), 1, getVisibleRect().height));
        }
        updateSize();
    }

    /** @return the page shown; in continuous mode the one at the top of the visible area */
    public int getCurrentPage() {
        if (!continuous || image == null) return page;
        int top = getVisibleRect().y;
        int p = 0;
        while (p + 1 < image.getPageCount() && pageTop(p + 1) <= top) p++;
        return p;
    }

    public void dispose() {
        image = null;
        page = 0;
        updateSize();
    }

    private int pageTop(int p) {
        int y = 0;
        // Each page before p adds its truncated scaled height plus GAP, so page 0 always starts at
        // 0.
        for (int i = 0; i < p; i++) y += (int) (image.getPage(i).getHeight() * zoom) + GAP;
        return y;
    }

    /** @return the pages drawn: all in continuous mode, two facing pages, or the current one */
    private int[] visiblePages() {
        int n = image.getPageCount();
        if (continuous) {
            int[] all = new int[n];
            for (int i = 0; i < n; i++) all[i] = i;
            return all;
        }
        // On the last page, two-page mode shows that page alone, since there is no next page.
        if (twoPage && page + 1 < n) return new int[]{page, page + 1};
        // Math.min keeps the index at or below the last page.
        return new int[]{Math.min(page, n - 1)};
    }

    private void updateSize() {
        int w = 0, h = 0;
        if (image != null) {
            int[] pages = visiblePages();
            for (int i = 0; i < pages.length; i++) {
                RenderedImage p = image.getPage(pages[i]);
                int pw = (int) (p.getWidth() * zoom), ph = (int) (p.getHeight() * zoom);
                // Two-page mode puts pages side by side: widths add with GAP between them, and the
                // height is that of the tallest page. Otherwise pages stack: heights add with GAP,
                // and the width is that of the widest page. Two 600x800 pages at zoom 0.5 in
                // two-page mode give 300 + 10 + 300 = 610 by 400.
                if (twoPage) {
                    w += pw + (i > 0 ? GAP : 0);
                    h = Math.max(h, ph);
                } else {
                    w = Math.max(w, pw);
                    h += ph + (i > 0 ? GAP : 0);
                }
            }
        }
        // The new preferred size and revalidate let an enclosing scroll pane resize; repaint draws
        // the new layout.
        setPreferredSize(new Dimension(w, h));
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy of the Graphics so the rendering hints set below don't carry over to
        // other painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(getBackground() != null ? getBackground() : Color.white);
        g2.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            boolean fast = scaleHint == Image.SCALE_FAST || scaleHint == Image.SCALE_REPLICATE;
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, fast ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                    : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, renderHint == 1 ? RenderingHints.VALUE_RENDER_SPEED
                    : RenderingHints.VALUE_RENDER_QUALITY);
            int x = 0, y = 0;
            int[] pages = visiblePages();
            for (int i = 0; i < pages.length; i++) {
                RenderedImage p = image.getPage(pages[i]);
                // Subtracting the page's scaled minimum x and y places a page whose raster doesn't
                // start at 0,0 at x, y all the same.
                AffineTransform at = AffineTransform.getTranslateInstance(x - p.getMinX() * zoom, y - p.getMinY() * zoom);
                at.scale(zoom, zoom);
                g2.drawRenderedImage(p, at);
                // Positions advance by the same truncated sizes and GAP that updateSize adds up.
                if (twoPage) {
                    x += (int) (p.getWidth() * zoom) + GAP;
                } else {
                    y += (int) (p.getHeight() * zoom) + GAP;
                }
            }
        }
        g2.dispose();
    }
}
