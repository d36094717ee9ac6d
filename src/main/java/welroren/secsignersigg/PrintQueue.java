package welroren.secsignersigg;

import java.awt.Graphics;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Iterator;
import java.util.Vector;

/**
 * Printer queue accepting different kinds of content for printing. Pages
 * resulting from different print objects will be chained to a combined
 * document containing of all input.
 * 
 */
class PrintQueue extends PageableBase implements Printable {
	/** Print source objects */
	private Vector printObjects = new Vector();
	
	/** Are we currently printing? */
	private boolean printing = false;
	
	/** Page index offset for the current print source */
	private int pageOffset = 0;
	/** Index of the document currently being printed */
	private int documentIndex = 0;	

	public PrintQueue() {
		super();

		// By default, take A4 sized portrait pages
		setPageFormat(createPageFormat());
		setPrintable(this);
	}

	/**
	 * Creates a default page format
	 */
	public static PageFormat createPageFormat() {
		PageFormat pf = new PageFormat();

		Paper pp = new Paper();
		pp.setSize(595.275590551181, 841.8897637795275);
		pp.setImageableArea(0, 0, pp.getWidth(), pp.getHeight());
		pf.setPaper(pp);

		return pf;
	}

	/**
	 * Adds a printable object to the queue.
	 * 
	 * @param pc Content to be printed
	 * @return Index of the added object in the queue
	 * @throws PrinterException If printer queue is locked while printing
	 *         process is already in progress
	 */
	public synchronized int addPrintObject(PrintableContent pc) throws PrinterException {
		// Be sure the current print process is already finished
		if (this.printing) {
			String message = "Cannot add printobject because printer queue is locked while printing process is in progress.";
			Log.info(message);
			throw new PrinterException(message);
		}

		this.printObjects.add(pc);
		return (this.printObjects.size() - 1);
	}

	/**
	 * Removes a printable object from the queue.
	 * 
	 * @param index Position of the object to remove. Be carful to reflect newly assigned indices after the queue has changed.
	 * @return Success of the removal operation
	 */
	public synchronized boolean removePrintObject(int index) {
		if (index < 0 || index >= this.printObjects.size())
			return false;

		Object x = this.printObjects.remove(index);
		if (this.isQueueEmpty())
			this.printing = false;
		return (null != x);
	}

	/**
	 * Tells whether there's anything to print in the currently managed print
	 * objects.
	 * 
	 * @return true if the queue holds no print objects
	 */
	public boolean isQueueEmpty() {
		return this.printObjects.isEmpty();
	}

	/**
	 * Creates a printable object from an image.
	 * 
	 * @param image Image to be printed
	 * @return The new print source object
	 */
	public PrintableContent createImageObject(RenderedImage image) {
		return this.wrapObject(image);
	}

	/**
	 * Creates a printable object from a document renderer.
	 * 
	 * @param scene Content to be printed
	 * @return The new print source object
	 */
	public PrintableContent createGraphicObject(DocumentRenderer scene) {		
		return this.wrapObject(scene);
	}

	/**
	 * Creates a printable object from a PDF renderer.
	 * 
	 * @param textBlock Content to be printed
	 * @return The new print source object
	 */
	public PrintableContent createTextObject(PdfRenderer textBlock) {								
		return this.wrapObject(textBlock);
	}

	public PrintableContent createStringObject(String textBlock) {								
		return this.wrapObject(textBlock);
	}
	
	/**
	 * Wraps an object with a PrintableContent carrier object.
	 * 
	 * @param content Printable content to be wrapped
	 */
	private final PrintableContent wrapObject(Object content) {
		return new PrintableContent(content);
	}

	/**
	 * Starts printing process by opening a print dialog box.
	 * 
	 * @throws PrinterException If printer queue is locked while printing
	 *         process is already in progress
	 */
	public void startPrinting(String title) throws PrinterException {
		// In case there's actually nothing to print, do nothing.
		if (this.isQueueEmpty()) {
			Log.info("Printer queue is empty."); // Not really a problem.
			return;
		}

		// Be sure the current print process is already finished
		if (this.printing) {
			String message = "Printer queue is locked while printing process is already in progress.";
			Log.info(message);
			throw new PrinterException(message);
		}
		this.runPrintJob(title);
	}

	/**
	 * Runs the print job in a new background thread.
	 * 
	 * @param title Name of the print job
	 */
	private final void runPrintJob(String title) {
		this.printing = true;

		// Compute number of output pages
		int npages = 0;
		for (Iterator ib = this.printObjects.iterator(); ib.hasNext();) {
			PrintableContent pc = (PrintableContent) ib.next();
			if (pc.isEmpty()) { // In case it's empty now, drop it.
				ib.remove();
				continue;
			}
			npages += pc.getNumberOfPages();
		}
		super.pageCount = npages;

		// (Re)set page offset & doc index
		this.pageOffset = this.documentIndex = 0;

		// Open up print dialog
		final PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName(title);

		// Register this object to supply content to be printed
		job.setPageable(this);
		if (job.printDialog()) {
			// Register this object to produce paged output, in the queue's page format
			job.setPrintable(this, currentPageFormat());
			// Print!!!
			Thread pt = new Thread() {
				public void run() {
					try {
						job.print();
						// The printed documents leave the queue.
						PrintQueue.this.printObjects.clear();

					} catch (ThreadDeath td) {
						// ThreadDeath is throwed quite intentionally, don't alter
						// behaviour by common exception catcher.
						throw td;
					} catch (Throwable t) {
						Log.info("An error occured during print process: " + t.getMessage());
						Log.exception(t);
						
					} finally {
						// Unlock print queue once the process is finished.
						PrintQueue.this.printing = false;
					}
				}
			};
			pt.setName(title + "-Printer-Thread");
			pt.setDaemon(true);
			pt.setPriority(Thread.MIN_PRIORITY);
			pt.start();
		} else {
			Log.info("Printing has been canceled by user.");
			// Unlock the print queue again, nothing is being printed.
			this.printing = false;
		}
	}

	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		// Nothing to print, then return "NOK, idle"
		if (this.isQueueEmpty() || pageIndex == this.getNumberOfPages())
			return Printable.NO_SUCH_PAGE;

		// A page before the current document is looked for again from the first document
		if (pageIndex < this.pageOffset)
			this.pageOffset = this.documentIndex = 0;

		// Get the current printable object to start printing from; the queue keeps the printed
		// documents until the job has ended, so the printing system may ask for a page again
		PrintableContent nextSrc = (PrintableContent) this.printObjects.get(this.documentIndex);
		int srcPageCount = nextSrc.getNumberOfPages();

		// Slide to current printable object & page
		while (this.pageOffset + srcPageCount <= pageIndex) {
			this.pageOffset += srcPageCount;
			this.documentIndex++;

			// Move on to the next document in queue, if any.
			if (this.documentIndex < this.printObjects.size()) {
				nextSrc = (PrintableContent) this.printObjects.get(this.documentIndex);
				srcPageCount = nextSrc.getNumberOfPages();
			}
		}
		int localPageIndex = (pageIndex - this.pageOffset);
		Log.info("Printing page " + (pageIndex + 1) + "/" + this.getNumberOfPages() + " (document " + (this.documentIndex + 1)
				+ ", page " + (localPageIndex + 1) + ")");

		// Print the page. If we end up with NO_SUCH_PAGE, just return it to the
		// caller...
		return nextSrc.print(g, pf, localPageIndex);
	}
}
