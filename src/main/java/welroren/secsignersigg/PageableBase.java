package welroren.secsignersigg;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

/**
 * Basis implementation of Pageable interface.
 * 
 */
class PageableBase implements Pageable {
	/** Page format of this document */
	protected PageFormat pageFormat;

	protected Printable printable;

	/** Total number of page inputs to generate the document */
	protected int pageCount;

	/**
	 * Renderer rows & columns depend on a page format, as well, the result
	 * depends on the document layout (Size).
	 */
	protected int pagesDown, pagesAcross;

	public PageableBase() {
		super();
	}

	/**
	 * Computes renderer layout given a certain page format and a document size.
	 * 
	 * @param width Document width
	 * @param height Document height
	 */
	protected void computePageLayout(float width, float height) {
		this.pagesAcross = (int) ((width + pageFormat.getImageableWidth() - 1.d) / pageFormat.getImageableWidth());
		this.pagesDown = (int) ((height + pageFormat.getImageableHeight() - 1.d) / pageFormat.getImageableHeight());
		this.pageCount = pagesAcross * pagesDown;
	}

	protected void setPageFormat(PageFormat pf) {
		this.pageFormat = pf;
	}

	protected void setPrintable(Printable pr) {
		this.printable = pr;
	}

	public int getNumberOfPages() {
		return pageCount;
	}

	/**
	 * This default implementation returns the same page format for every page.
	 * 
	 * @return Page format to be applied for any page.
	 */
	protected PageFormat currentPageFormat() {
		return this.pageFormat;
	}

	/**
	 * Returns the page format to be applied when printing pages of this
	 * document.
	 * 
	 * @return Page format used as template for printing a single page.
	 */
	public PageFormat getPageFormat(int index) throws IndexOutOfBoundsException {
		if (index >= this.pageCount)
			throw new IndexOutOfBoundsException();

		return this.currentPageFormat();
	}

	/**
	 * Function returning the handler responsible for printing the page given by
	 * the specified index.
	 * 
	 * @param index Index of the page to be printed
	 */
	public Printable getPrintable(int index) throws IndexOutOfBoundsException {		
		return this.printable;
	}
}
