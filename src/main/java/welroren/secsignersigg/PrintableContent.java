/*
 * Adapts editor panes, images, TIFF files, RTF, HTML, plain strings, renderers and nested
 * instances into a single Printable. The constructor classifies the content through load and
 * typeOf, turns text-like content into a DocumentRenderer, and records its size so the base class
 * can lay it out over pages. fitToPage and setScale set the scale that print applies later. print
 * shifts the graphics so that each page index shows its own tile of the content.
 */
package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;

import javax.swing.JEditorPane;
import javax.swing.text.PlainDocument;

class PrintableContent extends PageableBase implements Printable
{
	/**
	 * Kind code from typeOf, which becomes 7 once the content has been replaced by a
	 * DocumentRenderer; -1 means nothing printable.
	 */
	private int kind;
	private Object content;
	private Dimension size;
	private double scaleX, scaleY;

	public PrintableContent (Object content)
	{
		super();
		super.setPageFormat(PrintQueue.createPageFormat());
		super.setPrintable(this);
		scaleX = 1;
		scaleY = 1;
		this.content = content;
		kind = -1;
		size = null;
		if (null != this.content) {
			// A failed load clears all three fields, so isEmpty reports true and nothing is drawn.
			if (! load(content)) {
				this.content = null;
				this.size = null;
				this.kind = -1;
			}
			// An editor pane measured by load is then rebuilt as a DocumentRenderer from its
			// document, content type and font, so later calls treat it as kind 7.
			if (kind == 0) {
				JEditorPane editor = (JEditorPane) this.content;
				DocumentRenderer renderer = new DocumentRenderer();
				renderer.setPageFormat(PrintQueue.createPageFormat());
				renderer.loadDocument(editor.getDocument(), editor.getContentType());
				renderer.applyFont(editor.getFont());
				this.content = renderer;
				size = renderer.getContentSize();
				kind = 7;
			}
			if (null != size)
				computePageLayout(size.width, size.height);
		}
	}

	/**
	 * Kinds: 0 editor pane, 1 image, 2 TIFF, 3 RTF, 4 HTML, 5 string,
	 * 6 nested content, 7 document renderer, 8 PDF renderer, -1 unsupported.
	 */
	private final int typeOf (Object content)
	{
		// The instanceof tests run in order and the first match wins, so a TiffDocument that is
		// also a RenderedImage counts as 2.
		int kind = -1;
		if (null == content)
			return kind;
		else if (content instanceof JEditorPane)
			kind = 0;
		else if (content instanceof TiffDocument)
			kind = 2;
		else if (content instanceof RenderedImage)
			kind = 1;
		else if (content instanceof RtfDocument)
			kind = 3;
		else if (content instanceof StreamHtmlDocument)
			kind = 4;
		else if (content instanceof DocumentRenderer)
			kind = 7;
		else if (content instanceof PdfRenderer)
			kind = 8;
		else if (content instanceof String)
			kind = 5;
		else if (content instanceof PrintableContent)
			kind = 6;
		return kind;
	}

	/**
	 * Returns true for null without touching any field. Otherwise it sets kind and size. For RTF
	 * and HTML it replaces this.content with a renderer and recurses once, so that the case 7
	 * branch fills in kind and size.
	 */
	private final boolean load (Object content)
	{
		if (null == content)
			return true;
		kind = typeOf(content);
		switch (kind) {
			case 0 :
				((JEditorPane) content).validate();
				size = new Dimension(((JEditorPane) content).getWidth(), ((JEditorPane) content).getHeight());
				break;
			case 1 :
				size = new Dimension(((RenderedImage) content).getWidth(), ((RenderedImage) content).getHeight());
				break;
			case 2 :
				size = new Dimension(((TiffDocument) content).getWidth(), ((TiffDocument) content).getHeight());
				break;
			case 3 : {
					DocumentRenderer renderer = new DocumentRenderer();
					renderer.setPageFormat(PrintQueue.createPageFormat());
					renderer.loadRtf((RtfDocument) content);
					this.content = renderer;
					load(this.content);
					break;
				}
			case 4 : {
					DocumentRenderer renderer = new DocumentRenderer();
					renderer.setPageFormat(PrintQueue.createPageFormat());
					renderer.loadHtml((StreamHtmlDocument) content);
					this.content = renderer;
					load(this.content);
					break;
				}
			case 5 :
				if (! (content instanceof String))
					content = content.toString();
				DocumentRenderer renderer = new DocumentRenderer();
				renderer.setPageFormat(PrintQueue.createPageFormat());
				try {

					String str = (String) content;
					// The string is encoded with the platform default charset so the byte sniffers
					// can test for HTML and then RTF before falling back to plain text.
					byte[] bytes = str.getBytes();
					ByteArrayInputStream is = new ByteArrayInputStream(bytes);
					if (StringUtil.isHtml(bytes, null))
						renderer.loadHtml(new StreamHtmlDocument(is));
					else if (StringUtil.isRtf(bytes, null))
						renderer.loadRtf(new RtfDocument(is));
					else {
						PlainDocument document = new PlainDocument();
						document.insertString(0, str, null);
						renderer.loadPlainText(document);
					}
					// If the renderer ends up without a document, the content stays the string
					// with kind 5 and size stays null, so isEmpty reports true.
					if (renderer.hasDocument()) {
						this.content = renderer;
						size = renderer.getContentSize();
						kind = 7;
					}
					is.close();
					is = null;
					bytes = null;
					str = null;
				} catch (Exception e) {
					Log.exception(e);
					this.content = null;
					kind = -1;
				}
				break;
			case 6 :
				size = ((PrintableContent) content).getDimension();
				break;
			case 7 :
				size = ((DocumentRenderer) content).getContentSize();
				break;
			case 8 :
				size = ((PdfRenderer) content).getPageSize();
				break;
		}
		return kind != -1;
	}

	public boolean isEmpty() {
		return null == content || null == size || kind == -1;
	}

	public Dimension getDimension() {
		return size;
	}

	public void setFont2 (Font font)
	{
		if (kind == 0)
			((JEditorPane) content).setFont(font);
		else if (kind == 7)
			((DocumentRenderer) content).applyFont(font);
	}

	public void setScale (double x, double y)
	{
		scaleX = x;
		scaleY = y;
	}

	/**
	 * Only shrinks: when the content fits the imageable area in both directions, nothing changes.
	 * For 936 by 324 content on a 468 by 648 area, scaleX is 0.5 and scaleY is 2. Keeping the
	 * aspect ratio sets both to 0.5 and lays the content out at 468 by 162.
	 */
	public void fitToPage (boolean maintainAspectRatio)
	{
		if (isEmpty())
			return;
		PageFormat pageFormat = currentPageFormat();
		double scaleX = pageFormat.getImageableWidth() / (double) size.width;
		double scaleY = pageFormat.getImageableHeight() / (double) size.height;
		if (scaleX < 1 || scaleY < 1) {
			if (maintainAspectRatio)
				scaleX = scaleY = Math.min(scaleX, scaleY);
			computePageLayout(
				(float)(scaleX * size.width),
				(float)(scaleY * size.height));
			setScale (scaleX, scaleY);
		}
	}

	/**
	 * @see java.awt.print.Printable
	 */
	public int print (Graphics g, PageFormat pf, int page) throws PrinterException
	{
		if (isEmpty())
			return Printable.PAGE_EXISTS;
		Graphics2D g2d = (Graphics2D) g;
		// Pages run row by row across the getKind() columns; with 2 columns, page 3 starts one
		// imageable width to the right and one imageable height down.
		double offsetX = (page % getKind()) * pf.getImageableWidth();
		double offsetY = (page / getKind()) * pf.getImageableHeight();
		g2d.translate(-offsetX, -offsetY);
		switch (kind) {
			case 0 :
				g2d.translate(pf.getImageableX(), pf.getImageableY());
				g2d.scale(scaleX, scaleY);
				JEditorPane editor = (JEditorPane) this.content;
				// Double buffering is switched off while painting so that the pane draws straight
				// onto the printer graphics, and is restored afterwards.
				boolean isDoubleBuffered = editor.isDoubleBuffered();
				editor.setDoubleBuffered(false);
				editor.paint(g2d);
				editor.setDoubleBuffered(isDoubleBuffered);
				break;
			case 7 :
				g2d.translate(0, offsetY); // Simulates scrolling
				((DocumentRenderer) this.content).print(g2d, pf, page);
				break;
			case 1 : {
					RenderedImage image = (RenderedImage) this.content;
					AffineTransform matrix = new AffineTransform();
					matrix.translate(pf.getImageableX(), pf.getImageableY());
					matrix.scale(scaleX, scaleY);
					g2d.drawRenderedImage(image, matrix);
					break;
				}
			case 2 : {
					g2d.translate(0, offsetY); // Simulates scrolling
					// Each TIFF page is scaled down uniformly to fit the imageable area but is
					// never enlarged.
					RenderedImage image = ((TiffDocument) this.content).getPage(page);
					double scaleX = pf.getImageableWidth() / (double) image.getWidth();
					double scaleY = pf.getImageableHeight() / (double) image.getHeight();
					if (scaleX < 1 || scaleY < 1)
						scaleX = scaleY = Math.min(scaleX, scaleY);
					else
						scaleX = scaleY = 1;
					AffineTransform matrix = new AffineTransform();
					matrix.translate(pf.getImageableX(), pf.getImageableY());
					matrix.scale(scaleX, scaleY);
					g2d.drawRenderedImage(image, matrix);
					break;
				}
			case 6 : {
					((PrintableContent) this.content).print(g2d, pf, page);
					break;
				}
			case 8 : {
					g2d.translate(0, offsetY); // Simulates scrolling
					((PdfRenderer) this.content).print(g2d, pf, page);
					break;
				}
		}
		return Printable.PAGE_EXISTS;
	}

	/**
	 * Returns the base layout's pages-across count, which print uses as its column count.
	 */
	public int getKind() {
		return super.pagesAcross;
	}

	/**
	 * @return The number of pages, 0 if there is no content.
	 */
	@Override
	public int getNumberOfPages()
	{
		if (isEmpty())
			return 0;
		// The base count comes from the page layout. TIFF content multiplies it by the file's page
		// count, while renderer and PDF content replace it with their own page counts.
		int pages = super.getNumberOfPages();
		if (kind == 2)
			pages *= ((TiffDocument) content).getPageCount();
		if (kind == 7)
			pages = ((DocumentRenderer) content).getNumberOfPages();
		else if (kind == 8)
			pages = ((PdfRenderer) content).getNumberOfPages();
		return pages;
	}
}
