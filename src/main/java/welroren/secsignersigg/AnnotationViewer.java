/*
 * Shows the document's pages on a dark gray background, zoomed so that the largest crop box fits
 * the given page size, and draws the annotation as a gray box with a black border. Mouse drags
 * move the box by changing a shared pixel offset. That offset can be read back as one number
 * giving page and percent position, or set from percent values. Two methods step one page back or
 * forward within the page range.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.ParseException;

/**
 * display PDF pages 
 */
class AnnotationViewer extends PdfRenderer {

  /**
   * Top-left corner of the annotation box in component pixels; mouse drags and renderToBuffer
   * change it.
   */
  private int offsetX = 10;
  private int offsetY = 10;
  private int annotWidth;
  private int annotHeight;
  private int pageWidth = 0;
  private int pageHeight = 0;

  /**
   * Create a viewer for positioning an annotation of the given size on the document's pages.
   * @throws ParseException
   */
  public AnnotationViewer(byte[] document, int pageWidth, int pageHeight, int annotWidth, int annotHeight) throws ParseException {
    super(document);
    setBackground(Color.DARK_GRAY);
    int maxWidth = 0, maxHeight = 0;

    // Add the listeners
    DragListener mouseDragListener = new DragListener(this);
    addMouseListener(mouseDragListener);
    addMouseMotionListener(mouseDragListener);

    // Setup viewer for annotation handling
    this.annotWidth = annotWidth;
    this.annotHeight = annotHeight;
    // If either dimension is zero the product is zero, so this one test rejects both cases.
    if (this.annotWidth * this.annotHeight == 0)
      throw new ParseException("Width or height missing for annotation.", 0);
    this.pageWidth = pageWidth;
    this.pageHeight = pageHeight;

    // Get the maximum of all pages to set initial zoom
    for (int i = 0, iMax = getNumberOfPages(); i < iMax; i++) {
      PdfPage page = getPageAt(i);
      maxWidth = Math.max(maxWidth, page.getCropWidth());
      maxHeight = Math.max(maxHeight, page.getCropHeight());
    }
    if (maxWidth * maxHeight == 0)
      throw new ParseException("Width or height missing for all pages.", 0);
    // For example, pageWidth 600 and pageHeight 800 with a largest page of 595x842 give min(1.008,
    // 0.950) = 0.950, so the tallest page fits.
    setZoom(Math.min((float)pageWidth / maxWidth, (float)pageHeight / maxHeight));
  }

  @Override
  public void setContinuous(boolean b) {
    // The superclass is not called, so this override never changes the mode; passing false only
    // logs a warning.
    if (! b)
      Log.warn("Continuous viewing not supported for annotation positioning.");
  }

  @Override
  protected void paintPage(Graphics g) {
    super.paintPage(g);
    if (g != null) {
      float zoom = getZoom();
      // Only the box size is scaled by the zoom; the offsets stay in unscaled pixels.
      int w = (int)(zoom * annotWidth);
      int h = (int)(zoom * annotHeight);
      g.setColor(Color.LIGHT_GRAY);
      g.fillRect(offsetX, offsetY, w, h);
      g.setColor(Color.BLACK);
      g.drawRect(offsetX, offsetY, w, h);
    }
  }

  protected void classifyToken(int addX, int addY) {
    offsetX += addX;
    offsetY += addY;
    repaint();
  }

  // Encodes page and relative position (in percent of the page size) as one number
  public int setLineJoin(int page) {
    // Each percent is capped at 99 so it keeps two digits. For example, page 2 with offsetX 150 of
    // 600 and offsetY 400 of 800 gives 20000 + 2500 + 50 = 22550.
    return 10000 * page + 100 * Math.min(99, (100 * offsetX) / pageWidth) + Math.min(99, (100 * offsetY) / pageHeight);
  }

  public void renderToBuffer(int x, int y) {
    // Does the reverse of setLineJoin, with each percent clamped to 0..99; x = 25 with pageWidth
    // 600 gives 150. It does not repaint.
    offsetX = pageWidth * Math.max(0, Math.min(99, x)) / 100;
    offsetY = pageHeight * Math.max(0, Math.min(99, y)) / 100;
  }

  public int initialize() {
    int page = getPage();
    // Stays on the first page, then returns the current index.
    if (page > 0)
      setPage(page - 1);
    return getPage();
  }

  public int reset() {
    int page = getPage();
    // Stays on the last page, then returns the current index.
    if (page < getNumberOfPages() - 1)
      setPage(page + 1);
    return getPage();
  }

  /**
   * drag and drop to position the annotation
   */
  class DragListener implements MouseMotionListener, MouseListener {

    private AnnotationViewer com = null;
    /**
     * Last pointer position; each event passes only the change since then, so the changes add up
     * over a drag.
     */
    private int lx = 0, oy = 0;

    DragListener(AnnotationViewer com) {
      this.com = com;
    }

    public void mouseClicked(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void mousePressed(MouseEvent e) {
      lx = e.getX();
      oy = e.getY();
    }

    public void mouseReleased(MouseEvent e) {
      int ax = e.getX();
      int ay = e.getY();
      com.classifyToken(ax - lx, ay - oy);
      lx = ax;
      oy = ay;
    }

    public void mouseDragged(MouseEvent e) {
      int ax = e.getX();
      int ay = e.getY();
      com.classifyToken(ax - lx, ay - oy);
      lx = ax;
      oy = ay;
    }

    public void mouseMoved(MouseEvent e) {}
  }
}
