package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Wrapper for a text component, which renders its document page by page and
 * supports print functionality.
 */
class DocumentRenderer implements Printable, Pageable {
  private JTextComponent component;
  private PageFormat pageFormat;
  private int pageCount;

  /**
   * These carry pagination across print calls. currentPage is the last page laid out, with -1
   * meaning none. offsetY is that page's top in content coordinates. pageBottom is where the next
   * page will start.
   */
  private int currentPage;
  private double offsetY;
  private double pageBottom;

  public DocumentRenderer() {
    Paper paper = new Paper();
    // 595.28 x 841.89 points is 210 x 297 mm, at 72/25.4 points per mm. The imageable area is the
    // whole sheet, with no margins.
    paper.setSize(595.275590551181, 841.8897637795275); // DIN A4 paper in
                                                        // units of 1/72 inch
    paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
    pageFormat = new PageFormat();
    pageFormat.setPaper(paper);
    // An empty editor pane, so printing and getContentSize work before any document is loaded.
    component = new JEditorPane();
    currentPage = -1;
    offsetY = 0;
    pageBottom = 0;
  }

  /**
   * Method returns content size in a dimension
   * 
   * @return dimension with size
   */
  public Dimension getContentSize() {
    // Width is the narrowest the content allows. Height is the preferred height at the current
    // width.
    if (component != null)
      return new Dimension((int) component.getMinimumSize().getWidth(),
          (int) component.getPreferredSize().getHeight());
    else
      return new Dimension();
  }

  /**
   * Method tells, if a document is loaded and ready for printout
   * @return true, if document is loaded.
   */
  public boolean hasDocument() {
    if (component == null)
      return false;
    return component.getDocument() != null;
  }

  /**
   * Method prints a page.
   * 
   * @param graphics -
   *          graphics of page
   * @param format -
   *          used page format
   * @param pageIndex -
   *          page index
   * @return PAGE_EXISTS for success, NO_SUCH_PAGE if there's no such page
   */
  public int print(Graphics graphics, PageFormat format, int pageIndex) {
    // Only increasing page indexes advance the stored position. A repeated index repaints with the
    // same offset.
    double scale = 1;

    Graphics2D g2 = (Graphics2D) graphics;
    // An unbounded height lets the layout take its full preferred height at the printable width.
    component.setSize((int) format.getImageableWidth(), Integer.MAX_VALUE);
    component.validate();
    View rootView = component.getUI().getRootView(component);

    // Content is wider than the printable area
    if (component.getMinimumSize().getWidth() > format.getImageableWidth()) {
      // Text areas are wrapped rather than scaled. The wrap setting stays on the component after
      // printing.
      if (component instanceof JTextArea) {
        JTextArea textarea = (JTextArea) component;
        // Text area: switch line wrapping on to fit to width
        try {
          textarea.setEditable(false);
          Log.warn("Switch linewrap of textarea. This can cause usage of wrong font during print process.");
          g2.setFont(textarea.getFont());
          textarea.setLineWrap(true);
          textarea.setWrapStyleWord(true);
          textarea.validate();
        } catch (Exception ex) {
          Log.error("Cannot check line length: " + ex.getMessage());
        }
      } else {
        // otherwise scale to fit to page print area
        scale = format.getImageableWidth()
            / component.getMinimumSize().getWidth();
        // Example: content 800 wide on a 595.28-point imageable width gives a scale of about
        // 0.744.
        g2.scale(scale, scale);
      }
    }

    // The clip is set in scaled coordinates, so each value is divided by scale to cover the same
    // physical area.
    g2.setClip((int) (format.getImageableX() / scale),
        (int) (format.getImageableY() / scale),
        (int) (format.getImageableWidth() / scale),
        (int) (format.getImageableHeight() / scale));

    // Render skipped pages into a scratch image to advance the page offsets
    if (pageIndex > currentPage) {
      // The previous page's bottom becomes the new top. pageBottom starts at the full clip height
      // until paintView lowers it to the top of a view that does not fit.
      currentPage++;
      offsetY += pageBottom;
      pageBottom = g2.getClipBounds().getHeight();
      if (pageIndex > currentPage) {
        while (pageIndex > currentPage) {
          // Skipped pages are painted into a small throwaway image only so that paintView computes
          // each page break. The pixels are discarded.
          BufferedImage image = new BufferedImage(100, 100,
              BufferedImage.TYPE_BYTE_BINARY);
          Graphics2D imageGraphics = image.createGraphics();
          imageGraphics.scale(scale, scale);
          imageGraphics.setClip(g2.getClip());
          imageGraphics.translate(imageGraphics.getClipBounds().getX(),
              imageGraphics.getClipBounds().getY());
          paintView(
              imageGraphics,
              new Rectangle(0, (int) -offsetY, getContentWidth(format),
                  getContentHeight(format)), rootView);
          currentPage++;
          offsetY += pageBottom;
          pageBottom = imageGraphics.getClipBounds().getHeight();
          imageGraphics.dispose();
          imageGraphics = null;
          image.flush();
          image = null;
        }
      }
    }
    // Makes the clip's top-left the origin; the content is laid out from y = -offsetY.
    g2.translate(g2.getClipBounds().getX(), g2.getClipBounds().getY());

    // Paint the current page, starting at the root view
    boolean pageExists = paintView(
        g2,
        new Rectangle(0, (int) -offsetY, getContentWidth(format),
            getContentHeight(format)), rootView);

    // 0 is Printable.PAGE_EXISTS.
    int retVal = 0;

    // Notify caller that no more pages can be printed out
    if (!pageExists) {
      // Past the end: the state is reset so that the next print job starts again at page 0.
      Log.error("DocumentRenderer: can't print/render page " + pageIndex);
      offsetY = 0;
      pageBottom = 0;
      currentPage = -1;
      retVal = Printable.NO_SUCH_PAGE;
    }

    return retVal;
  }

  private final int getContentWidth(PageFormat format) {
    Dimension dim = component.getMinimumSize();
    if (dim == null)
      dim = new Dimension();
    return dim.width;
  }

  /**
   * A NullPointerException from getPreferredSize counts as no size, and the imageable height is
   * used instead.
   */
  private final int getContentHeight(PageFormat format) {
    Dimension contentDim = null;
    try {
      contentDim = component.getPreferredSize();
    } catch (NullPointerException ex) {
      // ignore
    }
    if (contentDim == null)
      contentDim = new Dimension((int) format.getImageableWidth(),
          (int) format.getImageableHeight());
    return contentDim.height;
  }

  /**
   * Method to render all views recursive, except views of table cells, which
   * are painted as a whole.
   * 
   * @param g2- 
   *          current graphics
   * @param parentShape - allocation of the view
   * @param view - view to be painted
   * @return true, if something of the page was painted, false if there was no
   *         more page to print
   */
  protected boolean paintView(Graphics2D g2, Shape parentShape, View view) {
    // Returns true if any leaf lies at or below the clip top, meaning content remains for this
    // page or a later one. Leaves that fit are painted. A leaf crossing the bottom is skipped and
    // moves pageBottom up to its top, so the next page starts with it. Leaves taller than the clip
    // are painted wherever they intersect it.
    boolean pageExists = false;
    Rectangle clipRect = g2.getClipBounds();
    // td elements are not descended into, so a table cell is placed as one block.
    if (view.getViewCount() > 0
        && !view.getElement().getName().equalsIgnoreCase("td")) {
      for (int i = 0; i < view.getViewCount(); i++) {
        Shape childAlloc = view.getChildAllocation(i, parentShape);
        if (childAlloc == null)
          continue;
        // recursive call till last element has been reached
        if (paintView(g2, childAlloc, view.getView(i)))
          pageExists = true;
      }
    } else {
      // Don't bother if the view is totally above the clip region
      if (parentShape.getBounds().getMaxY() >= clipRect.getY()) {
        pageExists = true;

        // Views higher than the clip region are painted wherever they
        // intersect it
        if (parentShape.getBounds().getHeight() > clipRect.getHeight()
            && parentShape.intersects(clipRect))
          view.paint(g2, parentShape);
        else {
          // This view starts on this page
          if (parentShape.getBounds().getY() >= clipRect.getY()) {
            // This view ends on this page, paint it
            if (parentShape.getBounds().getMaxY() <= clipRect.getMaxY())
              view.paint(g2, parentShape);
            // This view doesn't end on this page, so the next page starts at
            // its top
            else if (parentShape.getBounds().getY() < pageBottom)
              pageBottom = parentShape.getBounds().getY();
          }
        }
      }
    }
    return pageExists;
  }

  public void applyFont(Font font2Apply) {
    if (component != null && font2Apply != null) {
      component.setFont(font2Apply);
      // Estimated page count: preferred height divided by imageable height, plus one. Example:
      // 2000 / 841.89 = 2.38, and 2.38 + 1 truncates to 3.
      pageCount = (int) (component.getPreferredSize().getHeight() / getPageFormat(
          0).getImageableHeight() + 1);
    }
  }

  /**
   * Loads the given HTML document into the renderer.
   * 
   * @param htmlDoc -
   *          document
   */
  public void loadHtml(HTMLDocument htmlDoc) {
    loadDocument(htmlDoc, "text/html");
  }

  /**
   * Loads the given rtf document into the renderer.
   * 
   * @param rtfDoc -
   *          document
   */
  public void loadRtf(RtfDocument rtfDoc) {
    loadDocument(rtfDoc, "text/rtf");
  }

  /**
   * Loads the given plain text document into the renderer.
   * 
   * @param document -
   *          document
   */
  public void loadPlainText(PlainDocument document) {
    loadDocument(document, "text/plain");
  }

  public final void loadDocument(Document document, String contentType) {
    // Plain documents go into a JTextArea so that print can switch on line wrap. Other documents
    // go into an editor pane.
    if (document instanceof PlainDocument) {
      JTextArea textArea = new JTextArea();
      textArea.setDocument(document);
      textArea.setEditable(false);
      component = textArea;
    } else {
      JEditorPane pane = new JEditorPane();
      // setContentType installs a kit together with a fresh document, so the given document has to
      // be set after it.
      pane.setContentType(contentType);
      pane.setDocument(document);
      component = pane;
    }

    PageFormat format = getPageFormat(0);
    // Force min width to adopt to printout width
    component.setSize((int) format.getImageableWidth(), Integer.MAX_VALUE);
    component.setEditable(false);
    component.validate();
    // Set, how many pages are needed to show the document
    pageCount = (int) (component.getPreferredSize().getHeight() / format.getImageableHeight() + 1);
  }

  /**
   * Method to load stream, having given charset and content type and using
   * matching editor kit.
   * 
   * @param textStream-
   *          input stream
   * @param contentType-
   *          type of stream
   * @param charset-
   *          charset of file
   */
  public void loadStream(InputStream textStream, String contentType,
      String charset) {
    // A missing or unsupported content type falls back to text/plain.
    if (contentType == null) {
      contentType = "text/plain";
      Log.error("DocumentRenderer:  contentType is null. will take the default text/plain");
    }
    if ((!contentType.equalsIgnoreCase("text/html"))
        && (!contentType.equalsIgnoreCase("text/rtf"))
        && (!contentType.equalsIgnoreCase("application/rtf"))
        && (!contentType.equalsIgnoreCase("text/plain"))) {
      Log.error("DocumentRenderer: can't find supported document-contenttype ("
          + contentType + "). will take the default text/plain");
      contentType = "text/plain";
    }
    Document doc = null;

    Thread currentThread = Thread.currentThread();
    // Installs the system class loader when the thread has none, before any editor kit is created.
    if (null == currentThread.getContextClassLoader())
      currentThread.setContextClassLoader(ClassLoader.getSystemClassLoader());

    EditorKit editorKit;
    if (contentType.equalsIgnoreCase("text/html")) {
      component = new JEditorPane();
      ((JEditorPane) component).setContentType(contentType);
      editorKit = new HTMLEditorKit();
      doc = component.getDocument();
      // The reader's charset is used, and a charset named inside the HTML is ignored.
      doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
    } else if (contentType.equalsIgnoreCase("text/rtf")
        || contentType.equalsIgnoreCase("application/rtf")) {
      component = new JEditorPane();
      ((JEditorPane) component).setContentType(contentType);
      editorKit = new RTFEditorKit();
    }

    else {
      component = new JTextArea();
      editorKit = new DefaultEditorKit();
    }

    try {
      InputStreamReader inStrReader = new InputStreamReader(textStream, charset);
      // Reads into the component's own document. A failure is only logged and keeps whatever was
      // read up to that point.
      editorKit.read(inStrReader, component.getDocument(), 0);
      inStrReader.close();
      inStrReader = null;

    } catch (Exception e) {
      Log.exception(e);
    }

    PageFormat format = getPageFormat(0);
    component.setSize((int) format.getImageableWidth(), Integer.MAX_VALUE);
    component.setEditable(false);
    component.validate();
    pageCount = (int) (component.getPreferredSize().getHeight()
        / format.getImageableHeight() + 1);
  }

  /**
   * Saves the page format, which is used for all pages when printing.
   * 
   * @param format -
   *          used page format
   */
  public void setPageFormat(PageFormat format) {
    // null is ignored and the previous format is kept.
    if (format != null)
      pageFormat = format;
  }

  /**
   * Returns number of pages
   * 
   * @see java.awt.print.Pageable#getNumberOfPages()
   */
  public int getNumberOfPages() {
    return pageCount;
  }

  /**
   * Method returns the page format, which is the same for all pages
   * 
   * @see java.awt.print.Pageable#getPageFormat(int)
   */
  public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
    // pageIndex is ignored, because every page shares one format.
    return pageFormat;
  }

  /**
   * Function returns this renderer as printable
   * 
   * @see java.awt.print.Pageable#getPrintable(int)
   */
  public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
    // The same Printable serves every index; print keeps its own page position.
    return this;
  }
}
