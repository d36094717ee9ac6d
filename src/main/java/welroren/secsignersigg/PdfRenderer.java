/*
 * Renders the pages of a parsed PDF document into a Swing panel and onto printer graphics. A page
 * is drawn by renderPage, which builds the page transformation, loads fonts and resources, paints
 * annotations and feeds the content stream to parseContent; parseContent splits the stream into
 * operators and hands each one straight to executeOperator, and the executed commands are kept per
 * page and replayed on later paints. The operators change a shared text state, graphics state and
 * path builder, which pushState and popState save and restore on a stack. Images are decoded by
 * decodeImage or parseInlineImage and placed by drawImage, while form XObjects recurse through
 * renderForm with their own resource tables. Single and two-page views paint through a volatile
 * buffer, and the continuous view keeps one image per page, which a background thread trims.
 */
package welroren.secsignersigg;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.ImagingOpException;
import java.awt.image.Raster;
import java.awt.image.VolatileImage;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Acts as its own Printable and Pageable, so printing goes through the same renderPage path as the
 * screen, with print called once per page on the printer graphics.
 */
class PdfRenderer extends JPanel implements Printable, Pageable {

	/**
	 * Shared by all instances and passed to the font program whenever a glyph outline is built;
	 * the two true arguments switch on antialiasing and fractional metrics.
	 */
	private static FontRenderContext fontContext = new FontRenderContext(null, true, true);
	private static int renderCount = 0;
	
	private PdfSignatureWriter document;
	/**
	 * One list of recorded commands per page index, filled on the first render of that page and
	 * replayed on later renders; showPage sets it to null whenever the current page changes.
	 */
	private ArrayList[] pageCommands;
	
	private PdfFont currentFont;
	private TextState textState;
	private PathBuilder pathState;
	/**
	 * Set by W and W* to mark that the current path also defines a clip; endPath turns it into the
	 * clip, and every path-painting operator clears it again.
	 */
	private boolean pathPending;
	private GraphicsState graphicsState;
	/**
	 * The graphics every operator draws on; renderPage sets it before the page content runs, so
	 * operators only work while a page is being rendered.
	 */
	private Graphics2D graphics;
	
	/**
	 * Off-screen copy of the single or two-page view; paintPage renders into it again when the
	 * display reports its contents restored or the buffer incompatible.
	 */
	private VolatileImage pageBuffer;
	/**
	 * Continuous view only: one image per page index, rendered at the current zoom, freed by
	 * disposeBuffers or by the cleaner thread.
	 */
	private BufferedImage[] pageImages;
	/**
	 * Decoded images of the current page keyed as obj_<object number>_<resource name>;
	 * clearImageCache flushes and empties it on page changes and refreshes.
	 */
	private Hashtable imageCache;
	private boolean cacheFull;
	/**
	 * cacheSize sums the data buffer sizes of the stored images; once it exceeds cacheLimit,
	 * cacheFull stops further storing until clearImageCache resets both.
	 */
	private int cacheLimit = 60000000; // 60 MB
	private int cacheSize = 0;
	
	/**
	 * Created for the first JBIG2 image and reused for all later ones, so global segments loaded
	 * for one image stay with the context.
	 */
	private DecodingContext jbig2Decoder;
	
	private boolean cacheCleanEnabled = false;
	private CacheCleaner cleaner;
	
	/**
	 * The clip of the target graphics when the page starts; applyClip combines clip areas with it
	 * so a page clip never grows past the panel's own clip.
	 */
	private Shape clip;
	/**
	 * The shape of the most recent clip made by the n operator; paintShading fills it instead of
	 * the current path.
	 */
	private Shape lastShape;
	/**
	 * Cleared by zoom, page and view mode changes; paintPage then drops the buffers and
	 * revalidates the parent once before it paints.
	 */
	private boolean layoutValid = false;
	
	private int pageWidth, pageHeight;
	private float zoom = 1f;
	private int currentPage = 0;
	private boolean continuous = false;
	private boolean twoPage = false;
	private boolean jbig2Enabled = true;
	
	/**
	 * In unscaled page units; every use multiplies it by the zoom.
	 */
	private final int pageGap = 20;
	
	// resource tables of the current content stream and their saved copies per form depth:
	private Hashtable fonts;
	/**
	 * Fonts keyed by the object number of their dictionary, so a font object named under several
	 * resource names or on several pages is built only once.
	 */
	private Hashtable fontsById;
	/**
	 * Stack of snapshots pushed by q and popped by Q; each entry holds clones of the graphics,
	 * text and path states and of the clip area.
	 */
	private Vector graphicsStack;
	/**
	 * The saved tables are keyed by form depth: renderForm parks the current tables under
	 * formDepth, gives the form fresh ones and takes the parked ones back when the form ends.
	 */
	private Hashtable savedFonts;
	private Hashtable xObjects, savedXObjects;
	private Hashtable savedMatrices;
	private int formDepth;
	private Hashtable colorSpaces, savedColorSpaces;
	private Hashtable shadings, savedShadings;
	private Hashtable patterns, savedPatterns;	
	
	/**
	 * Set when painting ran out of memory; from then on paintComponent only paints the background.
	 */
	private boolean outOfMemory = false;

	/**
	 * creates the resource tables and the text, graphics and path states of the renderer
	 */	
	private final void initialize(){
		this.graphicsStack = new Vector();
		this.fonts = new Hashtable();
		this.fontsById = new Hashtable();
		this.xObjects = new Hashtable();
		this.colorSpaces = new Hashtable();
		this.patterns = new Hashtable();
		this.shadings = new Hashtable();
		
		this.savedMatrices = new Hashtable();
		this.savedFonts = new Hashtable();
		this.savedXObjects = new Hashtable();
		this.savedColorSpaces = new Hashtable();
		this.savedShadings = new Hashtable();
		this.savedPatterns = new Hashtable();
		
		// The image cache is replaced along with the other tables, so dispose, which calls
		// initialize after clearing, leaves the renderer as empty as a new one.
		this.imageCache = new Hashtable();
		
		this.resetState();
	}
	/**
	 * sets the text, graphics and path states each page starts with
	 */
	private final void resetState(){
		this.textState = new TextState();
		// Matrices are 3x3 with the translation in row 2, as concatTransform builds them, so
		// points act as row vectors multiplied from the left and the identity means no offset.
		this.textState.setTextMatrix(Matrix.identity(3));
		this.textState.setFontSize(12);
		this.graphicsState = new GraphicsState();
		this.graphicsState.setCtm(Matrix.identity(3));
		
		this.pathState = new PathBuilder();
	}
	public PdfRenderer() {
		super();
		
		this.initialize();
	}
	public PdfRenderer(byte[] source_) throws ParseException {
		super();
		
		// Parsing happens here, so malformed bytes raise ParseException before any state exists;
		// the gray background shows around and between pages.
		this.document=new PdfSignatureWriter(source_);
		
		this.initialize();
		
        this.setBackground(new Color(224,223,227));
	}
	
	/**
	 * clear all content and buffers of the viewer when the document should be closed
	 */
	public void dispose() {
		if (this.graphicsStack != null) this.graphicsStack.clear();
		if (this.fonts!=null) this.fonts.clear();
		if (this.xObjects!=null) this.xObjects.clear();
		if (this.colorSpaces!=null) colorSpaces.clear();
		if (this.patterns!=null) patterns.clear();
		
		if (this.savedMatrices!=null) this.savedMatrices.clear();
		if (this.savedFonts!=null) this.savedFonts.clear();
		if (this.savedXObjects!=null) this.savedXObjects.clear();
		if (this.savedColorSpaces!=null) this.savedColorSpaces.clear();
		if (this.savedShadings!=null) this.savedShadings.clear();
		if (this.savedPatterns!=null) this.savedPatterns.clear();
		
		this.textState = null;
		this.graphicsState = null;	
		this.pathState = null;
		if (this.pageCommands!=null) {
			for (int p=0; p<this.pageCommands.length; p++){
				ArrayList rendererCommands = this.pageCommands[p];
				if (rendererCommands!=null){
					rendererCommands.clear();
				}
				this.pageCommands[p] = null;
			}
			this.pageCommands=null;
		}
		// Buffers and cached images are released before initialize replaces every table with an
		// empty one, so the panel can take a new document afterwards, as setDocument does.
		this.disposeBuffers();
		this.clearImageCache();
		this.initialize();
	}
	
	/**
	 * compute the dimension of bounding rectangle of the current document in pixels
	 * and optionally select the given page
	 */
	// pageNo_ is 0-based
	private final void updatePageLayout(int pageNo_, float zoom_, boolean selectPage_) {
		// The zoom is stored first because the size computation below, showPage's scrolling and
		// every later render read this field.
		this.zoom = zoom_;
		PdfPage page = this.getPageAt(pageNo_);
		if (page==null) {
			Log.error("Could not find pdf documents page no "+(pageNo_+1));
			// A page that cannot be found falls back to the first page so the panel still gets a
			// size.
			page = this.getPageAt(0);
		}	
		// Selection happens before the size is computed; showPage is called without repainting
		// here.
		if (selectPage_) this.showPage(pageNo_,false);

		// display as two facing pages:
		if (this.twoPage && this.document.getPageCount()>1){
			PdfPage page2 = this.document.getPage(Math.min(pageNo_+1,this.document.getPageCount()));
			if (page2==null) page2 = page;
			this.pageWidth = (int)((page.getEffectiveWidth()+page2.getEffectiveWidth() + pageGap)*this.zoom);
			this.pageHeight = (int)(Math.max(page.getEffectiveHeight(),page2.getEffectiveHeight())*this.zoom);
		}
		// set height to all pages in the document:
		else if (continuous && this.document.getPageCount()>1){
			// Continuous layout: the widest unscaled page sets the width, and the height sums the
			// zoomed page heights plus one gap fewer than the page count, so three 842 high pages
			// at zoom 1 give 3×842 + 2×20 = 2566.
			int pageCount = this.getNumberOfPages();
			int w = 0, h = 0;
			for (int p=0; p<pageCount; p++){
				PdfPage otherPage = this.getPageAt(p);
				w = Math.max(otherPage.getEffectiveWidth(), w);
				h+=(int)(otherPage.getEffectiveHeight()*zoom_);
			}
			// add the gap height between all pages:
			h = (int)(h + (pageGap*(pageCount-1))*this.zoom);
			this.pageWidth = (int)(w*this.zoom);
			this.pageHeight = h;
		}
		// normal viewing, currentPage:
		else {
			this.pageWidth = (int)(page.getEffectiveWidth()*this.zoom);
			this.pageHeight = (int)(page.getEffectiveHeight()*this.zoom);
		}
		// Both size and preferred size are set, so an enclosing scroll pane sizes its view to the
		// whole layout.
		this.setSize(this.pageWidth, this.pageHeight);
		this.setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
	}
	
	/**
	 * Keeps one cleaner thread alive while the continuous view and cache cleaning are both on,
	 * replacing a thread whose loop has ended, and stops it otherwise; shutdown only clears its
	 * flag, so the thread ends once its current pass, including its one-second sleep, is over.
	 */
	private final void updateCleaner() {
		if (continuous && cacheCleanEnabled){
			if (cleaner==null){
				cleaner = new CacheCleaner();
				cleaner.setPriority(Thread.MIN_PRIORITY);
				cleaner.start();
			} else if (!cleaner.isRunning()){
				cleaner = new CacheCleaner();
				cleaner.setPriority(Thread.MIN_PRIORITY);
				cleaner.start();
			}
		} else {
			if (cleaner!=null){
				cleaner.shutdown();
				cleaner = null;
			}
		}
	}
	
	/**
	 * renders a page into the given graphics
	 * @param clearBackground_ applies the page transformation and fills the page white before rendering
	 */
	private final void renderPage(Graphics2D g_, PdfPage page_, int pageNo_, boolean onlyForPrinter_, boolean clearBackground_) throws ParseException {
		
		// compute a AffineTransformation matrix between raw pdf values and an image of the document
		AffineTransform pageTransform = new AffineTransform();
		// Read in reverse on a point: shift by the crop origin, flip y, move the crop box centre
		// to the origin, rotate, move to the centre of the effective page, then zoom. At zoom 1,
		// rotation 0 and a 600x800 crop box at 0,0 (effective size equal to the crop size), PDF
		// point (0,0) lands at (0,800) and (0,800) at (0,0), so PDF's bottom-up y runs top-down on
		// screen.
		pageTransform.scale(zoom,zoom);
		pageTransform.translate(page_.getEffectiveWidth()/2 , page_.getEffectiveHeight()/2);
	    pageTransform.rotate(Math.toRadians(page_.getRotation()));
	    pageTransform.translate(-page_.getCropWidth()/2 , -page_.getCropHeight()/2);
	    pageTransform.translate(0, page_.getCropHeight());
	    pageTransform.scale(1,-1);
	    pageTransform.translate(-page_.getCropX() , -page_.getCropY());
	    // Without clearBackground_ the caller's transform is used unchanged and nothing is filled;
	    // renderToBuffer relies on this for the second of two facing pages.
	    if (clearBackground_){
		    g_.transform(pageTransform);
		    // fill page background in white and not in transparent, for the document may contain
		    // no page backgound at all and we must cover previous rendered page images from the buffer
		    g_.setColor(Color.white);
		    g_.fillRect(0,0,this.pageWidth,this.pageHeight);
	    }		
		
	    // Page fonts are registered first; loadFont then skips ids already present, so for fonts
	    // the page wins, while for xobjects, color spaces, shadings and patterns the page's
	    // resources overwrite the document's entries of the same name. Fonts of earlier pages stay
	    // in the table.
	    this.loadPageFonts(page_);
	    
		this.loadResources(this.document.getResources(), false);
		this.loadResources(page_.getResources(), false);
		
		this.graphics = g_;
		this.graphics.setRenderingHints(GraphicsState.getRenderingHints());
	    this.clip = g_.getClip();
	    // States are reset after the graphics are set, so every page starts with identity matrices
	    // and a 12 point text size, whatever page was rendered before.
	    this.resetState();
	    
		this.renderAnnotations(page_,onlyForPrinter_);
		
		// This underlay pass runs before the content, so Highlight annotations, which
		// renderAnnotation paints only in this pass, end up beneath the page content.
		if (this.document.showsAnnotations()) {
			for (Iterator its=page_.getAnnotationIterator(); its.hasNext();) {
				PdfObject ref = (PdfObject)its.next();
				if (ref instanceof PdfDictionary) {
					this.renderAnnotation(((PdfDictionary)ref),page_,true,onlyForPrinter_);
				} else {
					throw new ParseException("Unknown type of annotation object: "+ref.getClass().getName(),1);
				}
			}
		}
	
		// Annotation drawing may have changed the matrix, so the content starts again from the
		// identity.
		this.graphicsState.setCtm(Matrix.identity(3));		
		byte[] cmdStream = page_.getContentBytes();
		if (cmdStream!=null){
			ArrayList rendererCommands = null;
			
			// A recorded list is replayed operator by operator; without one, parseContent executes
			// while it parses, so both branches draw the page and only the second one records it.
			boolean fromCache = false;
			if (this.pageCommands!=null){
				if (this.pageCommands[pageNo_]!=null) fromCache = true;
			}
			
			if (fromCache) {
				rendererCommands = this.pageCommands[pageNo_]; 
				for (int p=0; p<rendererCommands.size(); p++){
					LabeledList c = (LabeledList)rendererCommands.get(p);
					this.executeOperator(c.id, c.name, c.params);
				}
			} else {
				rendererCommands = this.parseContent(cmdStream);
				// The array is created on demand with one slot per page. showPage sets it back to
				// null on a page change, but in the continuous view paintPage changes currentPage
				// directly, so recordings of several pages can coexist there.
				if (this.pageCommands==null)
					this.pageCommands =new ArrayList[this.document.getPageCount()];
				this.pageCommands[pageNo_] = rendererCommands;
			}
		}
		this.graphicsState.setCtm(Matrix.identity(3));
		// The overlay pass follows the content, so widgets, links, notes and signature marks are
		// drawn on top of it.
		this.renderAnnotations(page_,onlyForPrinter_);
	}
	
	/**
	 * Asks the page to prepare its fonts, then registers each under its resource id, replacing an
	 * entry with the same id.
	 */
	private final void loadPageFonts(PdfPage page_) throws ParseException {
		page_.prepareFonts();

		Iterator it = page_.getFontIterator();
		while (it.hasNext()) {
			PdfFont font = (PdfFont) it.next();
			this.fonts.put(font.getId(),font);
		}	
	}
	
	/**
	 * Hands each entry of a resource dictionary to the loader for its key; other keys, such as
	 * ExtGState, are left alone here because setExtGState reads those straight from the page.
	 */
	private final void loadResources(PdfDictionary resources_, boolean formResources_) throws ParseException {
		if (resources_==null) return;
		
		Iterator it = resources_.keyIterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			PdfObject value = resources_.get(key);
			if (key.equals("Font")) this.loadFont(value);
			if (key.equals("XObject")) this.loadXObject(value);
			if (key.equals("ColorSpace")) this.loadColorSpace(value);
			if (key.equals("Shading")) this.loadShading(value);
			if (key.equals("Pattern")) this.loadPattern(value);
		}
	}
	
	/**
	 * Accepts either a Font resource map (a dictionary without /Type, mapping names to font
	 * dictionaries) or a single font dictionary carrying /Name. Names already in fonts are
	 * skipped, and fontsById hands back a PdfFont built earlier for the same object number, so one
	 * font object named twice is built once. refId is taken from the value as passed in, before
	 * any reference is resolved.
	 */
	private final void loadFont(PdfObject value_) throws ParseException {
		if (value_!=null){
			PdfObject fontObj = value_;
			Integer refId = new Integer(value_.getObjectNumber());
			if (value_ instanceof PdfReference) {
				PdfReference ref = (PdfReference)value_;
				fontObj = this.document.getObject(ref.getObjectNumber()).getValue();
			}
			if (fontObj instanceof PdfDictionary){
				PdfDictionary res = (PdfDictionary)fontObj;
				if (res.get("Type")==null){
					Iterator resItr = res.keyIterator();
					while (resItr.hasNext()){
						String id = (String)resItr.next();
						if (this.fonts.get(id)!=null) continue;
						PdfObject fontDictObj = res.getResolved(id);
						if (fontDictObj instanceof PdfDictionary){
							Integer fontRefId = new Integer(fontDictObj.getObjectNumber());
							PdfFont font2 = (PdfFont)this.fontsById.get(fontRefId);
							if (font2!=null){
								this.fonts.put(font2.getId(),font2);
							} else {
								font2 = new PdfFont(this.document,(PdfDictionary)fontDictObj,id);
								this.fonts.put(font2.getId(),font2);
								this.fontsById.put(fontRefId,font2);
							}
						}
					}
				} else if (res.get("Name")!=null){
					PdfFont font2 = (PdfFont)this.fontsById.get(refId);
					if (font2!=null){
						this.fonts.put(font2.getId(),font2);
					} else {
						String id = ((PdfName)res.get("Name")).getName();
						font2 = new PdfFont(this.document,(PdfDictionary)value_,id);
						this.fonts.put(font2.getId(),font2);
						this.fontsById.put(refId,font2);
					}
				}
			}
		}
	}
	
	/**
	 * Copies each named pattern of the map, unresolved, into patterns, overwriting an earlier
	 * entry of the same name; a value that is neither reference nor dictionary raises a
	 * ParseException.
	 */
	private final void loadPattern(PdfObject pattern_) throws ParseException {
		PdfDictionary patternRes = null;
		if (pattern_ instanceof PdfReference) {
			PdfReference pRef = (PdfReference)pattern_;
			patternRes = (PdfDictionary)this.document.getObject(pRef.getObjectNumber()).getValue();
		} else if (pattern_ instanceof PdfDictionary) {
			patternRes = (PdfDictionary)pattern_;
		} else {
			throw new ParseException("type of ColorSpace isn't supported yet ("+pattern_.getClass().getName()+")",0);
		}
	
		Iterator pIt = patternRes.keyIterator();
		while (pIt.hasNext()) {
			String id = (String)pIt.next();
			this.patterns.put(id,patternRes.get(id));
		}
	}

	/**
	 * Shadings are stored resolved; paintShading later replaces a stored dictionary with the
	 * ShadingPaint it builds from it.
	 */
	private final void loadShading(PdfObject shading_) throws ParseException {
		PdfDictionary shadingResolved = null;
		if (shading_ instanceof PdfReference) {
			PdfReference pRef = (PdfReference)shading_;
			shadingResolved = (PdfDictionary)this.document.getObject(pRef.getObjectNumber()).getValue();
		} else if (shading_ instanceof PdfDictionary) {
			shadingResolved = (PdfDictionary)shading_;
		} else {
			throw new ParseException("type of Shading isn't supported yet ("+shading_.getClass().getName()+")",0);
		}

		Iterator pIt = shadingResolved.keyIterator();
		while (pIt.hasNext()) {
			String id = (String)pIt.next();
			this.shadings.put(id, shadingResolved.getResolved(id));
		}
	}

	/**
	 * Each named color space is resolved before it is stored; setColorSpace still resolves and
	 * caches a reference if it meets one.
	 */
	private final void loadColorSpace(PdfObject colorSpace_) throws ParseException {
		PdfDictionary csDict = null;
		if (colorSpace_ instanceof PdfReference) {
			PdfReference colorSpaceRef = (PdfReference)colorSpace_;
			csDict = (PdfDictionary)this.document.getObject(colorSpaceRef.getObjectNumber()).getValue();
		} else if (colorSpace_ instanceof PdfDictionary) {
			csDict = (PdfDictionary)colorSpace_;
		} else {
			throw new ParseException("type of ColorSpace isn't supported yet ("+colorSpace_.getClass().getName()+")",0);
		}
		Iterator csIt = csDict.keyIterator();
		while (csIt.hasNext()) {
			String id = (String)csIt.next();
			this.colorSpaces.put(id,csDict.getResolved(id));
		}
	}
	
	/**
	 * The XObject value may be a reference, a dictionary of named XObjects or an array of such
	 * dictionaries; each dictionary goes through loadXObjects. A null value after resolving is
	 * ignored, any other type raises a ParseException.
	 */
	private final void loadXObject(PdfObject xObject_) throws ParseException {
		if (xObject_ instanceof PdfReference) {
			PdfReference ref = (PdfReference)xObject_;
			xObject_ = this.document.getObject(ref.getObjectNumber()).getValue();
		}
		if (xObject_!=null) {
			if (xObject_ instanceof PdfDictionary) {
				this.loadXObjects((PdfDictionary) xObject_);
			} else if (xObject_ instanceof PdfArray) {
				PdfArray array = (PdfArray) xObject_;
				for (int s=0; s<array.size(); s++) {
					PdfObject obj = array.get(s);
					if (obj instanceof PdfReference) {
						PdfReference rf2 = (PdfReference) obj;
						obj = this.document.getObject(rf2.getObjectNumber()).getValue();
					}
					if (obj instanceof PdfDictionary) {
						PdfDictionary dict = (PdfDictionary) obj;
						this.loadXObjects(dict);
					}
				}
			} else {
			     throw new ParseException("type of XObject isn't supported yet ("+xObject_.getClass().getName()+")",0);
			}		
		}
	}

	/**
	 * Stores every key of the dictionary under its name, with a reference resolved one level; when
	 * the referenced object is missing the reference itself is stored. A Resources entry is first
	 * fed back through loadXObject.
	 */
	private final void loadXObjects(PdfDictionary xDic_) throws ParseException{
		if (xDic_==null) return;
			
		if (xDic_.get("Resources")!=null) {
			this.loadXObject(xDic_.get("Resources"));
		}
		
		Iterator it = xDic_.keyIterator();
		while (it.hasNext()) {
			String id = (String)it.next();
			PdfObject xObject = xDic_.get(id);

			if (xObject instanceof PdfReference){
				PdfReference ref = (PdfReference) xObject;
				PdfIndirectObject rawObj = this.document.getObject(ref.getObjectNumber());
				if (rawObj!=null) xObject = rawObj.getValue();
			}
			this.xObjects.put(id,xObject);
		}
	}
	
	/**
	 * Overlay pass: hands every annotation dictionary of the page to renderAnnotation with
	 * underlay_ false; any other entry type aborts the page with a ParseException. Nothing happens
	 * when the document hides annotations.
	 */
	private final void renderAnnotations(PdfPage page_, boolean onlyForPrinter_) throws ParseException {
		if (document.showsAnnotations()) {
			for (Iterator its=page_.getAnnotationIterator(); its.hasNext();) {
				PdfObject ref = (PdfObject)its.next();
				if (ref instanceof PdfDictionary) {
					this.renderAnnotation(((PdfDictionary)ref),page_,false,onlyForPrinter_);
				} else {
					throw new ParseException("Unknown type of annotation object: "+ref.getClass().getName(),1);
				}
			}
		}	
	}
	
	/**
	 * splits a content stream into operators with their operands, executes them and
	 * returns the list of executed commands
	 */
	private final ArrayList parseContent(byte[] cmdBytes_) throws ParseException {
		if (cmdBytes_==null || cmdBytes_.length == 0) {
			Log.warn("No PDF commands given to parse.");
	        return new ArrayList();
		}

        // startIndex walks the stream and endIndex marks the end of the current token; inlineIndex
        // remembers where the bytes after a BI operator start, so the ID handler can copy the
        // inline image from there.
        int startIndex = 0, endIndex = 0, inlineIndex = 0;
     	int charCount = cmdBytes_.length;
    	byte localByte = cmdBytes_[startIndex];
    	
    	// data collects operand tokens as raw byte arrays until an operator consumes them;
    	// commands collects one LabeledList per executed operator, which renderPage keeps for
    	// replay.
    	ArrayList data = new ArrayList();
	    ArrayList commands = new ArrayList();
        
        while (startIndex < charCount) {
        	// skip white space:
	        for (; startIndex < charCount; startIndex++) {
	        	localByte = cmdBytes_[startIndex];
	        	if (localByte != '\n' && localByte != '\r' && localByte != ' ' && localByte != '\t') break;
	        }
	        // A stream that ends in whitespace returns here with the commands executed so far.
	        if (startIndex == charCount) return commands;
	        
        	byte nextLocalByte = ' ';
        	if (startIndex+1 < charCount) nextLocalByte = cmdBytes_[startIndex+1];
        	
	        // The token kind follows from its first two bytes: classifyToken gives 1 for <<, 2 for
	        // [, 3 for letters and the two quote operators, 4 for byte value 4 and 0 for
	        // everything else, such as numbers, names and strings.
	        int tokenType = this.classifyToken(localByte, nextLocalByte);
	        boolean isLiteral = false;
	        
	        // Letter tokens run up to the next line break, space or opening delimiter; tabs do not
	        // end them.
	        if (tokenType == 3) {
	        	// operator or plain operand
	        	int tokenStart = startIndex;
	        	while (++startIndex != charCount) {
	        		localByte = cmdBytes_[startIndex];
	        		if (localByte == '\r' || localByte == '\n'
	        				|| (localByte == ' ' || localByte == '(')
	        				|| (localByte == '/' || localByte == '[')
	        				|| localByte == '<')
	        			break;
	        	}
	    		endIndex = startIndex-1;
	    		if (cmdBytes_[endIndex] == '/' || cmdBytes_[endIndex] == '[' || cmdBytes_[endIndex] == '<') --endIndex;
	    		
	    		int intCommand = -1;
	    		// Tokens of at most three characters are packed into one int, last character in
	    		// the low byte, and passed to OperatorNames.lookup; the ids executeOperator
	    		// switches on have this packed form, for example Tj = 84×256 + 106 = 21610 and BDC
	    		// = 66×65536 + 68×256 + 67 = 4342851.
	    		if (endIndex - tokenStart < 3) {
	    			// pack up to three operator characters into one int:
	    			int c1 = 0;
	    			int shift = 0;
	    			for (int no=endIndex; no>tokenStart-1; no--) {
	    				c1+=(cmdBytes_[no] << shift);
	    				shift+=8;
	    			}
	    			intCommand = OperatorNames.lookup(c1);
	    			
	    			// BI only records where the inline image dictionary begins; it is then
	    			// executed as a no-op like any other operator.
	    			if (intCommand == 16969) { // BI
	    				inlineIndex = startIndex;
	    			} else if (intCommand == 18756) { // ID: inline image data up to EI
	    				for (; startIndex+3 < cmdBytes_.length
	    						&& (!PdfCharUtil.isWhitespace(cmdBytes_[startIndex]) || cmdBytes_[startIndex+1] != 'E'
	    						|| cmdBytes_[startIndex+2] != 'I' || !PdfCharUtil.isWhitespace(cmdBytes_[startIndex+3])); startIndex++) {}
	    				++startIndex;
	    				byte[] imageBytes = new byte[startIndex-inlineIndex-1];
	    				System.arraycopy(cmdBytes_, inlineIndex, imageBytes, 0, imageBytes.length);
	    				
	    				data.clear();
	    				data.add(imageBytes);
	    				commands.add(new LabeledList(18756, "ID", (ArrayList)data.clone()));
	    				this.parseInlineImage(imageBytes);
	    				
	    				data.clear();
	    				intCommand = -1;
	    			}
	    		}
	    		
	    		// A known operator is recorded with a copy of its operands before it runs, because
	    		// data is cleared right after. A ParseException is logged with up to 100 bytes of
	    		// the stream from the current position and passed on, which ends the content of
	    		// the page.
	    		if (intCommand > 0)	{
		    		try {
			    		String strCommand = OperatorNames.nameOf(intCommand);
			    		commands.add(new LabeledList(intCommand, strCommand, (ArrayList)data.clone()));
		    			this.executeOperator(intCommand, strCommand, data);	
		    			data.clear();
		    		} catch (ParseException pe) {
		    			Log.exception(pe);
		    			try {
		    				String peBytes = new String(cmdBytes_, startIndex, Math.min(100, cmdBytes_.length-startIndex), "UTF-8");
		    				Log.error("error during parsing: "+peBytes);
		    			} catch (UnsupportedEncodingException e) {
		    			    throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
		    			}
		    			throw pe;
		    		}
	    		} else {
	    			// Letter tokens that are no known operator, such as true or false, stay on the
	    			// operand list.
	    			int tokenLength = endIndex-tokenStart;
	       			byte[] cmdTokenBytes = new byte[tokenLength];
	       			System.arraycopy(cmdBytes_, tokenStart, cmdTokenBytes, 0, tokenLength);
	       			data.add(cmdTokenBytes);
	    		}	        	
	        } else if (tokenType != 4) {
	        	int tokenStart = startIndex;
	        	// Dictionaries end at the first >> and are not tracked for nesting; arrays end at
	        	// the first ] outside a parenthesised string, honouring backslash escapes (a
	        	// doubled backslash escapes nothing), so a TJ array with ] inside its strings
	        	// stays whole. Line breaks inside count as spaces, and the opening << or [ is left
	        	// out of the token.
	        	if (tokenType == 1 || tokenType == 2) {
	        		// dictionary or array
	        		isLiteral = true;
	        		int innerIndex = 0;
	        		byte escapeToken = ' ';
	        		while (true) {
	        			if (escapeToken == '\\' && localByte == '\\') escapeToken = 'x';
	        			else escapeToken = localByte;

	        			if (++startIndex >= charCount) break;
	        			localByte = cmdBytes_[startIndex];
	        			if (localByte == '\n' || localByte == '\r') localByte = ' ';
	        		
	        			if (tokenType == 1 && escapeToken == '>' && localByte == '>') break;
	        			if (tokenType != 2) continue;
	        			if (localByte == '(' && escapeToken != '\\') innerIndex = 1;
	        			else if (localByte == ')' && escapeToken != '\\') innerIndex = 0;
	        			if (innerIndex == 0 && localByte == ']' && escapeToken != '\\') break;	
	        		}
	        		if (tokenType == 1) tokenStart += 2;
	        		if (tokenType == 2) tokenStart++;
	        		endIndex = startIndex;        	
	        	}
	    	
	        	// Strings keep their delimiters in the token: each runs to the closing byte that
	        	// balances its unescaped opening bytes, so (a(b)c) stays one token. drawText
	        	// relies on the kept ( or < to tell literal from hex strings.
	        	if (!isLiteral) {
	        		// hex or literal string
	        		byte test = ' ';
	        		int innerIndex = 0;
	        		byte[] escapeBytes = {'<','('};
	        		byte[] pDFCloseLiteral = {'>',')'};
	        		for (int i=0; i<escapeBytes.length; ++i) {
	        			if (localByte == escapeBytes[i]) {
	        				isLiteral = true;
	        				tokenStart = startIndex;
	        				while (true) {
	        					if (test == '\\' && localByte == '\\') test = 'x';
	        					else test = localByte;
	        					if (++startIndex < charCount) {
	        						localByte = cmdBytes_[startIndex];
	        						if (localByte=='\n' || localByte=='\r') localByte=' ';
	        						if (localByte == escapeBytes[i] && test != '\\')
	        							innerIndex++;
	        						if (localByte != pDFCloseLiteral[i] || test == '\\') continue;
	        						if (innerIndex != 0) {
	        							innerIndex--;
	        							continue;
	        						}
	        					}
	        					i = escapeBytes.length;
	        					break;
	        				}
	        			}
	        		}
	        		endIndex = startIndex+1;
	        	}
	        
	        	// Numbers, names and other plain tokens run to the next whitespace, opening
	        	// delimiter or slash, so /F1 12 yields the tokens /F1 and 12.
	        	if (!isLiteral) {
	        		tokenStart = startIndex;
	        		while (++startIndex != charCount) {
	        			localByte = cmdBytes_[startIndex];
	        			if (localByte == '\r' || localByte == '\n'
	        					|| localByte == ' ' || (localByte == '(' || localByte == '[' || localByte == '<')
	        					|| localByte == '/') 
	        				break;
	        		}
	        		endIndex = startIndex;
	        	}
        	
	        	if (endIndex < charCount && (cmdBytes_[endIndex] == '/' || cmdBytes_[endIndex] == '['))
	        		--endIndex;

	        	int tokenLength;
	        	// The length is cut back until the token fits inside the stream, which matters for
	        	// a string or array left open at the end.
	        	for (tokenLength = endIndex-tokenStart; tokenLength+tokenStart > cmdBytes_.length; tokenLength--) {}
	        	byte[] token = new byte[tokenLength];
	        	System.arraycopy(cmdBytes_, tokenStart, token, 0, tokenLength);
	        	data.add(token);
	        }
        	
        	// A delimiter that opens the next token is kept for the next round; any other byte
        	// after a token is passed over.
        	if (startIndex >= charCount) return commands;
        	byte following = cmdBytes_[startIndex];
        	if (following != '/' && following != '(' && following != '[' && following != '<') 
        		++startIndex;
        }
        return commands;		
	}
		
	/**
	 * renders one annotation; highlights are painted in the underlay pass, all other
	 * annotations in the overlay pass
	 */
	private final void renderAnnotation(PdfDictionary annot_, PdfPage page_, boolean underlay_, boolean onlyForPrinter_) throws ParseException {
		Rectangle rect = null;
		float[] matrix = null;
		
		// Only the low four flag bits are read: bit value 1 or 2 skips the annotation entirely,
		// and without bit value 4 it is left out of printing. So /F 4 is drawn everywhere, /F 2
		// nowhere and /F 0 only on screen; an annotation without /F is always drawn.
		PdfObject annotationFlag = annot_.get("F");
		if (annotationFlag!=null && (annotationFlag instanceof PdfNumber)){
			int flags = ((PdfNumber)annotationFlag).intValue() & 0xF; // 4 bit filter
			
			if ((flags&1)==1 || (flags&2)==2 || (flags&6)==6){
				Log.warn("found annotation whose annotation flag sets the annotation invisble/hidden: /F="+flags);
				return;
			}
			// print flag (0x4) not set, but rendering for the printer
			if ((flags&4)==0 && onlyForPrinter_) return;
		}
		
		// The rectangle's x and y become the translation of the appearance matrix; without /Rect
		// the identity is set further down.
		PdfObject rectr = annot_.get("Rect");
		if (rectr != null) {
			if (!(rectr instanceof PdfArray)) {
				throw new ParseException("Unknown object for annots rectangle: "+rectr.getClass().getName(),0);
			}
			rect = PdfPage.toRectangle((PdfArray)rectr);
			matrix = new float[]{1.0F, 0.0F, 0.0F, 1.0F, rect.x, rect.y};
		}

		String subt = "n/a";
		PdfObject type = annot_.get("Subtype");
		if (type!=null && (type instanceof PdfName)) {
			subt = ((PdfName)type).getName();
		}
		// An annotation without a /Subtype name is logged and skipped.
		if (subt.equals("n/a")) {
			Log.error("couldn't detect type of annotation: "+annot_.toString());
			return;
		}
		
		String fieldType = "n/a";
		PdfObject fT = annot_.get("FT");
		if (fT!=null && (fT instanceof PdfName)) {
			fieldType = ((PdfName)fT).getName();
		}				

		if (matrix==null)
			matrix = new float[]{1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F};

		// Highlights are painted only in the underlay pass, as a filled rectangle in the /C color.
		// Each of the first three entries scales 0..1 to 0..255 and lands in the red, green or
		// blue byte, so [0 1 0] gives 255×256 = 0x00FF00, pure green; entries that are not
		// PdfNumber2 add nothing.
		if (subt.equals("Highlight") && underlay_) {
	    	PdfObject colorRaw = annot_.get("C");
	    	if (colorRaw!=null && (colorRaw instanceof PdfArray)) {
	    		int colorI = 0;
	    		PdfArray cArr = (PdfArray)colorRaw;
	        	for (int a=0; a<3; a++) {
	        		if (cArr.get(a) instanceof PdfNumber2) {
	        			colorI = (int)(colorI + 255.0 * ((PdfNumber2)cArr.get(a)).doubleValue() * Math.pow(256.0, 2-a));
	        		}
	        	}
		    	Color cc = new Color(colorI);
		    	this.pushState();
	        	Color cold = this.graphics.getColor();
	        	this.graphics.setColor(cc);
	        	this.graphics.fillRect(rect.x,rect.y,rect.width,rect.height);
	        	this.graphics.setColor(cold);
	        	this.popState();
	    	}
			
		} else if (subt.equals("StrikeOut2")) {
			// StrikeOut2 is drawn in both passes, since underlay_ is not checked here: a line
			// across the rectangle's width at rect.y in the /C color, computed the same way as for
			// highlights.
			PdfObject quadsRaw = annot_.get("QuadPoints");
	    	if (quadsRaw!=null && (quadsRaw instanceof PdfArray)) {
	    		PdfArray qArr = (PdfArray)quadsRaw;
	    		float[] qp = new float[8];
	        	for (int a=0; a<3; a++) {
	        		if (qArr.get(a) instanceof PdfNumber2) {
		        		qp[a] = (float)((PdfNumber2)qArr.get(a)).doubleValue();
	        		}
	        	}
	    	}
	    	
	    	PdfObject colorRaw = annot_.get("C");
	    	if (colorRaw!=null && (colorRaw instanceof PdfArray)) {
	    		int colorI = 0;
	    		PdfArray cArr = (PdfArray)colorRaw;
	        	for (int a=0; a<3; a++) {
	        		if (cArr.get(a) instanceof PdfNumber2) {
	        			colorI = (int)(colorI + 255.0 * ((PdfNumber2)cArr.get(a)).doubleValue() * Math.pow(256.0, 2-a));
	        		}
	        	}
		    	Color cc = new Color(colorI);
		    	
		    	// paint it:
		    	this.pushState();
	        	Color cold = this.graphics.getColor();
	        	this.graphics.setColor(cc);
	        	this.graphics.drawLine(rect.x , rect.y, rect.x+rect.width , rect.y);
	        	this.graphics.setColor(cold);
	        	this.popState();
	    	}
	    	
		} else if ((subt.equals("Text") || subt.equals("FreeText") || subt.equals("Link") || subt.equals("Stamp")
				        || subt.equals("Popup") || subt.equals("Caret") || subt.equals("WJAnnot") || subt.equals("StrikeOut")
				        || subt.equals("Widget")) && !underlay_) {
			
			// These subtypes are drawn only in the overlay pass: first their normal appearance
			// stream, if any, as a form placed at the rectangle, then for every subtype but Stamp
			// the /Contents text beside it; contentdx pushes that text past the appearance.
			int contentdx = 0;
			
			// Signature widgets are placed from the rectangle's top edge: the translation starts
			// at y + height and is lowered by the form's bounding box height further down, so a 50
			// high box in a rectangle at y 100 with height 50 ends at 150 − 50 = 100. An
			// annotation /Matrix is concatenated onto the current matrix first.
			if (subt.equals("Widget") && fieldType.equals("Sig")) {
				matrix = new float[]{1.0F, 0.0F, 0.0F, 1.0F, rect.x, rect.y+rect.height};
				PdfObject m = annot_.getResolved("Matrix");							
				if (m!=null) {
					this.concatTransform(((PdfArray)m).toFloatArray());
				}
			}

			PdfObject apRaw = annot_.getResolved("AP");
			// A text field without appearance shows its default value /DV, only when /DA is set,
			// using a zoom-only transform: y = crop height − rect.y − 5 turns PDF's bottom-up y
			// into a top-down one, so on an 842 high page a field at y 700 is drawn at 137 before
			// zooming.
			if (apRaw==null) {
				// draw the value of a text field, which has no appearance stream
				PdfObject typ = annot_.get("FT");
				if (typ!=null && typ.equals("Tx") && annot_.getResolved("DA")!=null) {
					PdfObject value = annot_.getResolved("DV");
					if (value!=null){
						this.pushState();
						AffineTransform old = this.graphics.getTransform();
						AffineTransform at = AffineTransform.getScaleInstance(this.getZoom(),this.getZoom());
						this.graphics.setTransform(at);
						this.graphics.drawString(((PdfString)value).getValue(), rect.x, page_.getCropHeight()-rect.y-5);
						this.graphics.setTransform(old);
						this.popState();
					}
				}
			} else if (apRaw instanceof PdfDictionary) {
				// /N could either hold a graphic or a dict (eg. for several check boxes)
				String as = "On";
				// The appearance state /AS picks the sub-stream and defaults to On. When /N has no
				// entry for it, a lone entry is used; WJAnnot prefers New over Old; other
				// annotations take On over Off, then Nein, then Ja.
				if (annot_.get("AS")!=null)
					as = ((PdfName)annot_.get("AS")).getName();
				
				PdfObject normalApp = ((PdfDictionary)apRaw).getResolved("N");
				if (normalApp != null && (normalApp instanceof PdfDictionary)) {
					PdfDictionary formObject= (PdfDictionary)normalApp;
					PdfObject streamObj = null;
					if (formObject.get(as)!=null) 
						streamObj = formObject.get(as);															
					else if (formObject.size()==1)
						streamObj = formObject.get((String)formObject.keys().get(0));
					else if (subt.equals("WJAnnot")) {
						if (formObject.get("Old")!=null) 
							streamObj = formObject.get("Old");
						if (formObject.get("New")!=null) 
							streamObj = formObject.get("New");
					} else {
						if (formObject.get("Off")!=null) 
							streamObj = formObject.get("Off");							
						if (formObject.get("On")!=null) 
							streamObj = formObject.get("On");
						if (streamObj==null) 
							streamObj = formObject.get("Nein");
						if (streamObj==null) 
							streamObj = formObject.get("Ja");
					}
					
					// Without a chosen sub-stream, /N itself is treated as the form and given a
					// Widget subtype if it lacks one; a referenced sub-stream replaces it when it
					// resolves to a dictionary.
					if (streamObj==null){
						if (formObject.get("Subtype")==null)
							formObject.put("Subtype",new PdfName("/Widget"));
					} else if (streamObj instanceof PdfReference) {
						PdfObject2 obj = this.document.getObject(((PdfReference)streamObj).getObjectNumber()).getValue();
						if (obj!=null && obj instanceof PdfDictionary) {
							formObject = (PdfDictionary)obj;
						}
					}

					// Only a form with a /Subtype and a non-empty stream is rendered. Its bounding
					// box's upper x becomes contentdx, and for signatures the box's upper y lowers
					// the translation.
					if (formObject.get("Subtype")!=null && formObject.getStreamLength()>0){
						PdfObject bboxR = formObject.getResolved("BBox");
						if (bboxR!=null && bboxR instanceof PdfArray) {
							float[] bbox = ((PdfArray)bboxR).toFloatArray();
							if (fieldType.equals("Sig"))
								matrix[5]-=(float)(int)(bbox[3]);
							contentdx = (int)(bbox[2]); // width
						}
			            // The form runs between pushState and popState, so its matrix and state
			            // changes do not leak into the next annotation.
			            this.pushState();
		 	           	this.concatTransform(matrix);
			          	this.renderForm(formObject);
			          	this.popState();
		           	}
				} else {
					Log.warn("no state /N for normal appearance was found");							
				}
			}
			
			// /Contents is drawn in italic with a zoom-only transform at crop height − rect.y − 7.
			// After trimming, the loops strip the two-character sequences backslash-r and
			// backslash-n, not control characters, from both ends.
			if (!subt.equals("Stamp")) {
				PdfObject contents = annot_.get("Contents");
				if (contents!=null && (contents instanceof PdfString)) {
					String content1;
					// cut off leading and trailing Line breaks
					for (content1 = ((PdfString)contents).getValue().trim(); content1.endsWith("\\r") || content1.endsWith("\\n"); content1 = content1.substring(0,content1.length()-2)) {}
					for (; content1.startsWith("\\r") || content1.startsWith("\\n"); content1 = content1.substring(2)) {}
					this.pushState();
					AffineTransform old = this.graphics.getTransform();
					Font gFont = this.graphics.getFont();
					AffineTransform at = AffineTransform.getScaleInstance(this.getZoom(),this.getZoom());
					this.graphics.setTransform(at);
					// draw it italic:
					this.graphics.setFont(gFont.deriveFont(Font.ITALIC));
					this.graphics.drawString(content1, rect.x+contentdx, page_.getCropHeight()-rect.y-7);
					this.graphics.setTransform(old);
					this.graphics.setFont(gFont);
					this.popState();
				}
			}
		}
		
		// paint a "Signiert" mark into the signature form field, if the field has no appearance:
        if (fieldType.equals("Sig") && annot_.get("AP")==null && !underlay_){
	    	// A signature field without /AP gets a 50x50 white box with a light gray border and
	    	// the word Signiert in red, centred on the rectangle's x and y. The y flip in the
	    	// transform cancels the page flip so the text reads upright, and a rotated current
	    	// page is turned back around the image centre. Failures are only logged.
	    	try {
	    		BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
	    		Graphics g = img.createGraphics();
	    		// paint empty white rect:
	            g.setColor(Color.white);
	            g.fillRect(0, 0, img.getWidth(), img.getHeight());
	            // paint border:
	            g.setColor(Color.lightGray);
	            g.drawRect(1, 1, img.getWidth()-2, img.getHeight()-2);

	    		g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC,12f));
	            g.setColor(new Color(200, 0, 0));
            	g.drawString("Signiert", 2, (img.getHeight()/2)+5);
                g.dispose();
	            
	            if (img!=null) {
	            	AffineTransform old = this.graphics.getTransform();
	            	AffineTransform at = AffineTransform.getTranslateInstance(rect.x,rect.y);
	        		at.scale(1,-1);
	        		at.translate(-img.getWidth()/2, -img.getHeight()/2);
	        		PdfPage page = this.getPageAt(this.currentPage);
	        		if (page!=null && page.getRotation()!=0)
	        			at.rotate(-Math.toRadians(page.getRotation()), img.getWidth()/2, img.getHeight()/2);
                    this.graphics.drawImage(img, at, null);
                    img.flush();
	                this.graphics.setTransform(old);
	            }
	    	} catch (Exception e) {
	    		Log.exception(e);
	    	}
		}
	}
	
	/**
	 * executes one content stream operator; the id packs the operator's characters into an int
	 */
	private final void executeOperator(int id_, String op_, List data_) throws ParseException {
		// data_ holds the operand tokens as byte arrays in stream order. Each case checks the
		// operand count first and throws a ParseException on a mismatch; parseFloat lets a
		// NumberFormatException escape for a token that is no number.
		int n = data_.size();
		switch (id_) {
			// The double-quote operator takes word spacing, character spacing and a string: it
			// sets Tw and Tc, moves to the next line and shows the string as Tj would.
			case 34: { // "
				if (n != 3) throw new ParseException("Found "+n+" params for DQuote "+data_,0);
				float wordSpacing = this.parseFloat((byte[])data_.get(0));
				float charSpacing = this.parseFloat((byte[])data_.get(1));
				this.setWordSpacing(wordSpacing);
				this.setCharSpacing(charSpacing);
				this.nextLine();
				List dat = new ArrayList();
				dat.add(data_.get(2));
				this.showText(dat);
				break;
			}
			case 39: // '
				if (n != 1) throw new ParseException("Found "+n+" params for quote "+data_,0);
				this.nextLine();
				this.showText(data_);
				break;
			case 66: // B
				this.fillAndStrokePath(false,false);
				break;
			// F is handled exactly like f, a nonzero-winding fill.
			case 70: // F
			case 102: // f
				this.fillPath(false);
				break;
			case 71: // G
				if (n != 1) throw new ParseException("Found "+n+" params for G "+data_,0);	
				this.setGray(this.parseFloat((byte[])data_.get(0)),true);
				break;
			case 74: // J
				if (n != 1) throw new ParseException("Found "+n+" params for J "+data_,0);				
				this.setLineCap(PdfNumber.parseInt((byte[])data_.get(0)));
				break;					
			// K and k check only an upper bound of four operands; components not given keep the
			// value 1.
			case 75: // K
				if (n > 4) throw new ParseException("Found "+n+" params for K "+data_,0);
				this.setStrokeColorCmyk(data_);
				break;
			case 77: // M
				if (n != 1) throw new ParseException("Found "+n+" params for M "+data_,0);				
				this.setMiterLimit(this.parseFloat((byte[])data_.get(0)));
				break;
			// Q restores the last q snapshot; an unmatched Q makes popState throw
			// IllegalStateException, which parseContent does not catch.
			case 81: // Q
				this.popState();	
				break;
			case 83: // S
				this.strokePath();
				break;
			case 87: // W
				this.beginClipPath();
				break;
			case 98: // b
				this.fillAndStrokePath(false,true);
				break;
			case 99: // c
				if (n != 6) throw new ParseException("Found "+n+" params for c "+data_,0);	
				this.curveTo(this.parseFloat((byte[])data_.get(0)),
						this.parseFloat((byte[])data_.get(1)),
						this.parseFloat((byte[])data_.get(2)),
						this.parseFloat((byte[])data_.get(3)),
						this.parseFloat((byte[])data_.get(4)),
						this.parseFloat((byte[])data_.get(5)));
				break;
			case 100: // d
				this.setDashPattern(data_);
				break;
			case 103: // g
				if (n != 1) throw new ParseException("Found "+n+" params for g "+data_,0);
				this.setGray(this.parseFloat((byte[])data_.get(0)),false);
				break;
			case 104: // h
				this.closePath();
				break;
			case 105: // i
				if (n != 1) throw new ParseException("Found "+n+" params for i "+data_,0);				
				this.setFlatness(this.parseFloat((byte[])data_.get(0)));
				break;
			case 106: // j
				if (n != 1) throw new ParseException("Found "+n+" params for j "+data_,0);
				this.setLineJoin(PdfNumber.parseInt((byte[])data_.get(0)));
				break;
			case 107: // k
				if (n > 4) throw new ParseException("Found "+n+" params for k "+data_,0);
				this.setFillColorCmyk(data_);
				break;
			case 108: // l
				if (n != 2) throw new ParseException("Found "+n+" params for l "+data_,0);
				this.lineTo(this.parseFloat((byte[])data_.get(0)),this.parseFloat((byte[])data_.get(1)));
				break;
			case 109: // m
				if (n != 2) throw new ParseException("Found "+n+" params for m "+data_,0);
				this.moveTo(this.parseFloat((byte[])data_.get(0)),this.parseFloat((byte[])data_.get(1)));
				break;
			case 110: // n
				this.endPath();
				break;
			case 113: // q
				this.pushState();
				break;
			case 115: // s
				this.closePathAndStroke();
				break;
			case 118: // v
				if (n != 4) throw new ParseException("Found "+n+" params for v "+data_,0);	
				this.curveToV(this.parseFloat((byte[])data_.get(0)),
						this.parseFloat((byte[])data_.get(1)),
						this.parseFloat((byte[])data_.get(2)),
						this.parseFloat((byte[])data_.get(3)));
				break;
			case 119: // w
				if (n != 1) throw new ParseException("Found "+n+" params for w "+data_,0);
				this.setLineWidth(this.parseFloat((byte[])data_.get(0)));
				break;
			case 121: // y
				if (n != 4) throw new ParseException("Found "+n+" params for y "+data_,0);	
				this.curveToY(this.parseFloat((byte[])data_.get(0)),
						this.parseFloat((byte[])data_.get(1)),
						this.parseFloat((byte[])data_.get(2)),
						this.parseFloat((byte[])data_.get(3)));
				break;
			case 16938: // B*
				this.fillAndStrokePath(true,false);	
				break;
			// These operators are accepted and ignored, so inline image markers, marked points,
			// compatibility sections, Type 3 glyph metrics and rendering intents do not abort the
			// page.
			case 16969: // BI
			case 16984: // BX
			case 17488: // DP
			case 17737: // EI
			case 17752: // EX
			case 19792: // MP
			case 25648: // d0
			case 25649: // d1
			case 29289: // ri
				break;
			// ID carries the raw inline image bytes recorded by parseContent; on replay the image
			// is decoded again from them.
			case 18756: // ID
				this.parseInlineImage((byte[])data_.get(0));
				break;
			case 16980: // BT
				this.beginText();
				break;
			case 17235: // CS
				if (n != 1) throw new ParseException("Found "+n+" params for CS "+data_,0);
				this.setColorSpace(this.decodeString((byte[])data_.get(0)).substring(1), true);
				break;
			case 17519: // Do
				if (n != 1) throw new ParseException("Found "+n+" params for Do "+data_,0);
				this.invokeXObject(data_);
				break;
			// ET and the marked-content operators BDC, BMC and EMC share the same handler, which
			// does nothing.
			case 17748: // ET
			case 4342851: // BDC
			case 4345155: // BMC
			case 4541763: // EMC
				this.endText();
				break;
            case 21063: // RG
            	if (n != 3) throw new ParseException("Found "+n+" params for RG "+data_,0);	
            	this.setStrokeRgb(this.parseFloat((byte[])data_.get(0)),
            			this.parseFloat((byte[])data_.get(1)),
            			this.parseFloat((byte[])data_.get(2)));
            	break;
			// SC, SCN, sc and scn take up to four operands: numbers set the color components,
			// while a single name is treated as a pattern and only logged.
			case 21315: // SC
			case 5456718: // SCN
				if (n > 4) throw new ParseException("Found "+n+" params for SC/SCN "+data_,0);
				this.setColorValues(data_,true);
				break;
			case 21546: // T*
				this.nextLine();
				break;
			case 21572: // TD
				if (n != 2) throw new ParseException("Found "+n+" params for TD "+data_,0);
				this.moveTextPositionAndLeading(this.parseFloat((byte[])data_.get(0)), this.parseFloat((byte[])data_.get(1)));
				break;
			// TJ has one operand, the whole array token with strings and adjustments together,
			// which drawText walks byte by byte.
			case 21578: // TJ
				if (n != 1) throw new ParseException("Found "+n+" params for TJ "+data_,0);
				this.drawText(data_);
				break;
			case 21580: // TL
				if (n != 1) throw new ParseException("Found "+n+" params for Ts "+data_,0);
				this.setLeading(this.parseFloat((byte[])data_.get(0)));
				break;
			case 21603: // Tc
				if (n != 1) throw new ParseException("Found "+n+" params for Tc "+data_,0);
				this.setCharSpacing(this.parseFloat((byte[])data_.get(0)));
				break;
			case 21604: // Td
				if (n != 2) throw new ParseException("Found "+n+" params for Td "+data_,0);
				this.moveTextPosition(this.parseFloat((byte[])data_.get(0)), this.parseFloat((byte[])data_.get(1)));
				break;
			case 21606: // Tf
				if (n != 2) throw new ParseException("Found "+n+" params for Tf "+data_,0);
				this.setFont(data_);
				break;
			case 21610: // Tj
				if (n != 1) throw new ParseException("Found "+n+" params for Tj "+data_,0);
				this.showText(data_);
				break;
			// Tm replaces the text and line matrices instead of concatenating onto them.
			case 21613: // Tm
				if (n != 6) throw new ParseException("Found "+n+" params for Tm "+data_,0);
				this.setTextMatrix(data_);
				break;
			case 21618: // Tr
				if (n != 1) throw new ParseException("Found "+n+" params for Tr "+data_,0);
				this.setTextRenderMode(data_);
				break;
			case 21619: // Ts
				if (n != 1) throw new ParseException("Found "+n+" params for Ts "+data_,0);
				this.setTextRise(this.parseFloat((byte[])data_.get(0)));
				break;
			case 21623: // Tw
				if (n != 1) throw new ParseException("Found "+n+" params for Tw "+data_,0);
				this.setWordSpacing(this.parseFloat((byte[])data_.get(0)));
				break;
			case 21626: // Tz
				if (n != 1) throw new ParseException("Found "+n+" params for Tz "+data_,0);
				this.setHorizontalScale(this.parseFloat((byte[])data_.get(0)));
				break;
			case 22314: // W*
				this.beginEvenOddClip();
				break;
			case 25130: // b*
				this.fillAndStrokePath(true,true);	
				break;
			case 25453: // cm
				if (n != 6) throw new ParseException("Found "+n+" params for cm "+data_,0);
				this.concatMatrix(data_);
				break;
			case 25459: // cs
				if (n != 1) throw new ParseException("Found "+n+" params for cs "+data_,0);
				this.setColorSpace(this.decodeString((byte[])data_.get(0)).substring(1), false);
				break;
			case 26154: // f*
				this.fillPath(true);
				break;
			// Any exception from gs, and likewise from sh below, is dropped, so a graphics state
			// or shading that cannot be applied leaves the state as it is and the page continues.
			case 26483: { // gs
				if (n != 1) throw new ParseException("Found "+n+" params for gs "+data_,0);
				String resource = this.decodeString((byte[])data_.get(0));
				try {
					this.setExtGState(resource);
				} catch (Exception e){
				}
				break;
			}
			case 29285: // re
				if (n != 4) throw new ParseException("Found "+n+" params for re "+data_,0);
				this.appendRectangle(data_);
				break;
            // Negative components are wrapped by adding 1, so −0.2 becomes 0.8; the results must
            // lie within 0..1 or the Color constructor throws IllegalArgumentException.
            case 29287: { // rg
                 if (n != 3) throw new ParseException("Found "+n+" params for rg "+data_,0);
                 float r = this.parseFloat((byte[])data_.get(0));
                 float g = this.parseFloat((byte[])data_.get(1));
                 float b = this.parseFloat((byte[])data_.get(2));
                 this.setFillRgb((r<0f ? 1+r : r), (g<0f ? 1+g : g), (b<0f ? 1+b : b));
                 break;
            }
			case 29539: // sc
			case 7562094: // scn
				if (n > 4) throw new ParseException("Found "+n+" params for sc/scn "+data_,0);
				this.setColorValues(data_,false);
				break;
			case 29544: { // sh
				if (n != 1) throw new ParseException("Found "+n+" params for sh "+data_,0);
				String ressource = this.decodeString((byte[])data_.get(0));
				try {
					this.paintShading(ressource);
				} catch (Exception e){
				}
				break;
			}
			// An operator id without a case here raises a ParseException, which parseContent logs
			// and passes on.
			default:
				throw new ParseException("unknown operand: "+op_+" : "+data_.toString(),-1);
		}
	}
	
	/**
	 * Stores clones of the graphics, text and path states and of the clip area, so later changes
	 * to the live objects cannot reach the snapshot; a missing clip is stored as null, which a
	 * plain Hashtable would reject with NullPointerException.
	 */
	private final void pushState() {
		NullMarkerHashtable state = new NullMarkerHashtable();
		state.put("gs",this.graphicsState.clone());
		state.put("ts",this.textState.clone());
		state.put("path", this.pathState.clone());
		Area clip = this.graphicsState.getClipArea();
		if (clip!=null) 
			state.put("clip", clip.clone());  
		else
			state.put("clip", null);
		this.graphicsStack.add(state);
	}
	
	/**
	 * Makes the saved objects the live ones, so each snapshot is used once, then reapplies its
	 * clip, combined with the page clip, to the graphics. Throws IllegalStateException when
	 * nothing was pushed.
	 */
	private final void popState(){
		int lastGs = this.graphicsStack.size()-1;
		if (lastGs<0) throw new IllegalStateException("Graphic state stack is empty.");

		NullMarkerHashtable oldState = (NullMarkerHashtable) this.graphicsStack.get(lastGs);
		this.graphicsStack.remove(lastGs);

		this.graphicsState = (GraphicsState) oldState.get("gs");
		this.textState = (TextState) oldState.get("ts");
		this.pathState = (PathBuilder) oldState.get("path");
		Object tmp = oldState.get("clip");
		if (tmp==null) 
			this.graphicsState.setClipArea((Area)null);
		else
			this.graphicsState.setClipArea((Area)tmp);
		
		this.graphicsState.applyClip(this.graphicsState.getClipArea(), this.clip, this.graphics);
	}

	/**
	 * sh - fills the current clip or path with the named shading
	 */
	private final void paintShading(String shadingName_) throws ParseException {
        // The name can still carry its slash, since sh passes the decoded token unchanged.
        if (shadingName_.startsWith("/")) shadingName_ = shadingName_.substring(1);
        Object resource = this.shadings.get(shadingName_);

        ShadingPaint paint = null;
        // The first use builds a ShadingPaint from the dictionary and stores it under the same
        // name, so later uses reuse it.
        if (resource instanceof ShadingPaint) {
        	paint = (ShadingPaint) resource;
        } else if (resource instanceof PdfDictionary) {
        	paint = new ShadingPaint(shadingName_,(PdfDictionary) resource, this.document);
        	this.shadings.put(shadingName_,paint);
        }
        
    	// The clip shape made by the last n is filled when there is one; otherwise the current
    	// path is closed and converted with the current matrix.
    	Shape s = null;
    	if (this.lastShape!=null){
    		s = this.lastShape;
    	} else {
    		this.pathState.closePath();
    		s = this.pathState.toShape(this.graphicsState.getCtm().values,false, true);
    	}
    	if (s==null) return;
    	
    	// A shape at most one unit wide is replaced by its bounding rectangle, so a thin or
    	// zero-area path still fills a box.
    	if (s.getBounds().getWidth()<=1) s = s.getBounds2D();
    	Paint gpaint = paint.getPaint();
    	this.graphics.setPaint(gpaint);
    	this.graphics.fill(s);
	}

	private final void closePath(){
		this.pathState.closePath();
	}

	private final void closePathAndStroke(){
		this.closePath();
		this.strokePath();
	}
	
	/**
	 * Converts the path with the current matrix, strokes it with the stroke paint and alpha, then
	 * empties the path and clears a pending clip; a shape at most one unit wide is first replaced
	 * by its bounding rectangle.
	 */
	private final void strokePath() {
    	Shape s = this.pathState.toShape(this.graphicsState.getCtm().values, this.pathPending, false);
    	if (s!=null){
    		if (s.getBounds().getWidth()<=1) s=s.getBounds2D();
    		this.paintShape(s,1,this.graphicsState.getFillAlpha(),this.graphicsState.getStrokeAlpha());
    	}
    	this.pathState.reset();
    	this.pathPending = false;
	}
	
	/**
	 * Operands fill the components from index 0 up and missing ones stay 1, so 0.5 k gives [0.5,
	 * 1, 1, 1].
	 */
	private final void setFillColorCmyk(List data_){
    	float[] clr = new float[]{1,1,1,1};
        for (int ii = data_.size()-1; ii>=0; ii--) {
        	clr[ii] = this.parseFloat((byte[])data_.get(ii));
        }
    	this.graphicsState.setFillColorSpace(2);
    	this.graphicsState.setFillColor(clr);
	}
	
	private final void setStrokeColorCmyk(List data_){
        float[] clr = new float[]{1,1,1,1};
        for (int ii = data_.size()-1; ii>=0; ii--) {
        	clr[ii] = this.parseFloat((byte[])data_.get(ii));
        }
    	this.graphicsState.setStrokeColorSpace(2);
    	this.graphicsState.setStrokeColor(clr);
	}
	
	/**
	 * A single operand starting with a slash names a pattern: it is only logged, the message
	 * chosen by whether the color space has type 11, and the color stays. Otherwise each operand
	 * is parsed as a float and the array is stored as the stroke or fill color; a non-numeric
	 * token is logged and leaves the color unchanged.
	 */
	private final void setColorValues(List data_, boolean isStroking_) {
    	if (data_.size()==1) {
    		String csName = this.decodeString((byte[])data_.get(0));
    		if (csName.startsWith("/")) {
        		PdfColorSpace cs = null;
    	    	if (isStroking_)
    	    		cs = this.graphicsState.getStrokeColorSpace();
    	    	else
    	    		cs = this.graphicsState.getFillColorSpace();
    	    	
    	    	if (cs.getType() == 11) {
    	    		Log.warn("unsupported colorspace Pattern: "+csName);
    	    		return;
    	    	}
    	    	Log.warn("unsupported colorspace Shading: "+csName);	    		
    	    	return;
    		}
    	}
		float[] array = new float[data_.size()];
		try {
	        for (int a=0; a<data_.size(); a++) {
	        	array[a] = this.parseFloat((byte[])data_.get(a));
	        }
	        
	        if (isStroking_) 
	        	this.graphicsState.setStrokeColor(array);
	        else
	        	this.graphicsState.setFillColor(array);
		} catch (Exception e) {
			Log.exception(e);
			Log.error("wrong value for parsing float in SCN: "+data_.toString());
		}
	}

	private final void lineTo(float x_, float y_) {
		this.pathState.lineTo(x_,y_);
	}

	private final void moveTo(float x_, float y_) {
		this.pathState.moveTo(x_,y_);
	}

	/**
	 * re hands x, y, width and height to the path builder in operand order.
	 */
	private final void appendRectangle(List data_) {
		float[] coordinates = new float[4];
        for (int a=0; a<4; a++) {
        	coordinates[a] = this.parseFloat((byte[])data_.get(a));
        }
		this.pathState.appendRectangle(coordinates[0],coordinates[1],coordinates[2],coordinates[3]);
	}
	
	/**
	 * n - ends the path; a pending W/W* turns it into the new clip
	 */
	private final void endPath() {
    	// With a pending W or W*, the closed path becomes an extra clip area in device space and
    	// is applied at once; the page height handed to the state is the current page's effective
    	// height plus its media box y. The shape is also kept for sh. The path is emptied either
    	// way.
    	if (this.pathPending) {
    		this.pathState.closePath();
    		this.pathPending = false;
	    	Shape s = this.pathState.toShape(this.graphicsState.getCtm().values,false, false);
	    	this.graphicsState.addClip(new Area(s));
	    	PdfPage page = this.getPageAt(this.currentPage);
	    	this.graphicsState.setPageHeight(page.getEffectiveHeight()+page.getMediaBoxY());
	    	Stroke stroke = this.graphicsState.getStroke();
	    	this.graphics.setStroke(stroke);
	    	this.graphicsState.applyClip(this.graphicsState.getClipArea(), this.clip, this.graphics);
	    	this.lastShape = s;
    	}
    	this.pathState.reset();
    }

	/**
	 * The limit is truncated to an int, so 1.5 becomes 1.
	 */
	private final void setMiterLimit(float f_){
		this.graphicsState.setMiterLimit((int)f_);
	}
	
	/**
	 * The leading slash is cut from the name before the lookup; an unknown name yields null, which
	 * drawXObject ignores.
	 */
	private final void invokeXObject(List data_) throws ParseException {
		String ressource = this.decodeString((byte[])data_.get(0)).substring(1);
		this.drawXObject(ressource, (PdfObject)this.xObjects.get(ressource));	
	}

	/**
	 * Image XObjects are decoded once per page and kept in imageCache while it has room; Form
	 * XObjects run through renderForm. Other subtypes and non-dictionaries are ignored.
	 */
	private final void drawXObject(String ressource_, PdfObject do_) throws ParseException {
		if (do_ instanceof PdfReference) {
			do_ = this.document.getObject(((PdfReference)do_).getObjectNumber()).getValue();
		}
		if (do_ instanceof PdfDictionary) {
			PdfDictionary res = (PdfDictionary)do_;
			PdfName type = (PdfName)res.get("Subtype");
			if (type!=null) {
				if (type.getName().equals("Image")) {
					
					int width = ((PdfNumber)res.getResolved("Width")).intValue();
					int height = ((PdfNumber)res.getResolved("Height")).intValue();
					
					if (res.hasStreamData()) {
						try {
							BufferedImage img = null;
							boolean debug = false;
							long now = System.currentTimeMillis();
							// The key joins object number and resource name, for example
							// obj_12_Im0 for object 12 named Im0.
							String storageId = "obj_" + res.getObjectNumber() + "_" + ressource_;
		
							if (this.imageCache.containsKey(storageId)) {
								img = (BufferedImage) this.imageCache.get(storageId);
							} else {
           						byte[] data = res.getStreamBytes();
								if (data!=null){
									long now2 = System.currentTimeMillis();
									img = this.decodeImage(res,width,height,data,false);
									if (img!=null){
										if (debug) Log.error("created image ("+img.getWidth()+"x"+img.getHeight()+") in "+(System.currentTimeMillis()-now2)+"ms");

										// Sizes add up as data buffer sizes; the image that
										// crosses cacheLimit is still stored and only later ones
										// are refused. An error while storing marks the cache
										// full.
										if (!this.cacheFull) {
											try {
												this.cacheSize += img.getRaster().getDataBuffer().getSize();
												this.cacheFull = this.cacheSize > this.cacheLimit;
												this.imageCache.put(storageId, img);
												if (debug) Log.error("image stored in cache under '"+storageId+"'");
											} catch (Exception e) {
												this.cacheFull = true; // assume cache full
											}
										}										
									}
								}
							}
							
							if (debug) Log.error("requesting image '"+storageId+"' in "+(System.currentTimeMillis()-now)+"ms");
							if (img!=null) {
								// The translation row of the current matrix becomes the image
								// position in the graphics state before drawing.
								Matrix ctmr = this.graphicsState.getCtm();
								this.graphicsState.setImageX(ctmr.values[2][0]);
								this.graphicsState.setImageY(ctmr.values[2][1]);
								this.drawImage(img);
								// flush only frees reconstructable resources, so a cached image
								// stays usable for the next paint.
								if (img!=null) {
									img.flush();
								}
							} else {
								Log.error("couldnt create image for pdf renderer, image is null: Do="+ressource_+" Dict="+res);
							}
						} catch (ImagingOpException ie) {
							 // A failure while decoding or drawing skips this image only; the rest
							 // of the page still renders.
							 Log.exception(ie,"error during image rendering Do="+ressource_);
						} catch (Exception e) {
							Log.exception(e,"error during image rendering Do="+ressource_);
						}
					}
				} else if (type.getName().equals("Form")) {
					this.renderForm(res);
				}
			}	
		}
	}

	private final void concatMatrix(List data_) {
		float[] matrix = new float[6];
		for (int a=0; a<6; a++) {
			matrix[a] = this.parseFloat((byte[])data_.get(a));
		}
		this.concatTransform(matrix);
	}
	
	/**
	 * Builds the matrix with rows [a b 0], [c d 0], [e f 1] and multiplies it in front of the
	 * current matrix, as cm requires: with an identity matrix, 1 0 0 1 10 20 cm moves the origin
	 * to (10,20). Text is marked as not continued, so the next string starts from its own text
	 * matrix.
	 */
	private final void concatTransform(float[] coords_){
		double[][] m = new double[3][3]; 
		m[0][0] = coords_[0];
		m[0][1] = coords_[1];
		m[0][2] = 0;
		m[1][0] = coords_[2];
		m[1][1] = coords_[3];
		m[1][2] = 0;
		m[2][0] = coords_[4];
		m[2][1] = coords_[5];
		m[2][2] = 1;
		
		Matrix oldTransform = this.graphicsState.getCtm();
		Matrix newTransform = new Matrix(Matrix.multiply(m, oldTransform.values));
		this.graphicsState.setCtm(newTransform);
		
		this.textState.setContinued(false);
	}
	
	/**
	 * BT resets the text and line matrices to identity, takes the font last set on the text state
	 * and reapplies the clip.
	 */
	private final void beginText() {
    	this.textState.setTextMatrix(Matrix.identity(3));
    	this.textState.updateLineMatrix();
    	this.currentFont = this.textState.getFont();
    	this.graphicsState.applyClip(this.graphicsState.getClipArea(), this.clip, this.graphics);
	}

	private final void endText() {
		// not implemented
	}
	
	/**
	 * A name that is not among the color space resources is taken as a device color space name. A
	 * resource must resolve to an array, whose elements collectColorSpaceArray flattens before
	 * they are stored; a resolved reference replaces the stored one for later lookups.
	 */
	private final void setColorSpace(String pdfColorSpaceCode_, boolean isStroking_) throws ParseException {
	    PdfObject value = (PdfObject)this.colorSpaces.get(pdfColorSpaceCode_);

	    // no color space resource of that name: use the device color space
	    if (value==null) {
	        PdfColorSpace defaultedColorSpaceObject = PdfColorSpace.forName(pdfColorSpaceCode_);
            if (isStroking_){
				this.graphicsState.setStrokeColorSpace(defaultedColorSpaceObject.getType());
            } else {
            	this.graphicsState.setFillColorSpace(defaultedColorSpaceObject.getType());
            }
	    } else {
	    	if (value instanceof PdfReference) {
	    		PdfReference ref = (PdfReference)value;
		        value = this.document.getObject(ref.getObjectNumber()).getValue();
		        this.colorSpaces.put(pdfColorSpaceCode_,value); // stores the resolved one instead of the ref
	    	}

			if (!(value instanceof PdfArray)) {
	            throw new ParseException("type of Colorspace isn't supported yet: "+value.getClass().getName(),-1);
	        }
            PdfArray array = (PdfArray)value;
            ArrayList csArray = new ArrayList();
            this.collectColorSpaceArray(array, csArray);
            if (isStroking_){
				this.graphicsState.setStrokeColorSpace(csArray);
            } else {
                this.graphicsState.setFillColorSpace(csArray);
            }
	    }
	}
	
	/**
	 * Resolves references one level and adds names as plain strings; dictionaries, arrays and
	 * other objects are added as they are.
	 */
	private final void collectColorSpaceArray(PdfArray arr_, List dest_) throws ParseException {
		for (int a=0; a<arr_.size(); a++) {
			PdfObject obj = arr_.get(a);
			if (obj instanceof PdfReference) {
				PdfReference lRef = (PdfReference)obj;
				obj = this.document.getObject(lRef.getObjectNumber()).getValue();
			}
			if (obj instanceof PdfDictionary) {
				dest_.add(obj);
			} else if (obj instanceof PdfArray) {
				dest_.add((PdfArray)obj);	
			} else if (obj instanceof PdfName) {
				dest_.add(((PdfName)obj).getName());
			} else  {
				dest_.add(obj);
			}
		}
	}
	
	private final void curveTo(float x1_, float y1_, float x2, float y2, float x3, float y3) {
		this.pathState.curveTo(x1_,y1_,x2,y2,x3,y3);
	}
	
	private final void curveToY(float x1_, float y1_, float x2, float y2) {
		this.pathState.curveToY(x1_,y1_,x2,y2);
	}

	private final void curveToV(float x1_, float y1_, float x2, float y2) {
		this.pathState.curveToV(x1_,y1_,x2,y2);
	}
	
	/**
	 * All three channels get the same value; values outside 0..1 make the Color constructor throw
	 * IllegalArgumentException.
	 */
	private final void setGray(float gray_,boolean isStroking_) {
		if (isStroking_) {
			this.graphicsState.setStrokeColorSpace(3);
			this.graphicsState.setStrokePaint(new Color(gray_,gray_,gray_));
		} else {
			this.graphicsState.setFillColorSpace(3);
			this.graphicsState.setFillPaint(new Color(gray_,gray_,gray_));
		}
	}

	/**
	 * Only the current page's ExtGState resources are searched, also while a form runs; the slash
	 * is stripped from the name first. A missing entry leaves the state unchanged.
	 */
	private final void setExtGState(String resourceName_) throws ParseException {
		PdfObject egRaw = this.getPageAt(this.currentPage).getResources().getResolved("ExtGState");
		if (egRaw!=null && egRaw instanceof PdfDictionary) {
			String ressource = (resourceName_.startsWith("/")?resourceName_.substring(1):resourceName_);
			PdfObject gsRaw = ((PdfDictionary)egRaw).getResolved(ressource);
			
			if (gsRaw!=null && (gsRaw instanceof PdfDictionary)) {
				try {
					this.graphicsState.applyExtGState((PdfDictionary)gsRaw);
				} catch (Exception e){
				}
			}
		}
	}
	
	private final void setDashPattern(List data_){
		// dash patterns are not supported
	}
	
	/**
	 * Winding rule 0 is even-odd and 1 nonzero; b and b* close the path first. The shape is filled
	 * and then stroked with the state's alphas, and the path is emptied afterwards.
	 */
	private final void fillAndStrokePath(boolean evenOdd_, boolean closePath_) {
		this.pathState.setWindingRule(evenOdd_?0:1);
        if (closePath_) 
        	this.pathState.closePath();
      	Shape s = this.pathState.toShape(this.graphicsState.getCtm().values,this.pathPending, false);
		if (s!=null) this.paintShape(s,2,this.graphicsState.getFillAlpha(),this.graphicsState.getStrokeAlpha());
		this.pathState.reset();
		this.pathPending = false;
	}

	private final void setLineWidth(float lineWidth_) {
		this.graphicsState.setLineWidth(lineWidth_);
	}

	/**
	 * W only marks the path and sets the nonzero rule; the clip itself is built by endPath when n
	 * follows.
	 */
	private final void beginClipPath() {
		this.pathState.setWindingRule(1);
		this.pathPending = true;
	}

	private final void beginEvenOddClip() {
		this.pathState.setWindingRule(0);
		this.pathPending = true;
	}
	
	private final void setFlatness(float flatness){
		// not needed
	}

	/**
	 * reads the dictionary of an inline image (BI ... ID ... EI), decodes its data and draws it
	 */
	private final void parseInlineImage(byte[] bytes) {
	    if (bytes == null) return;
	    // The first pass splits the dictionary bytes into string tokens: names, bracketed arrays
	    // and other words. The first word ID ends it, and the bytes after it, minus leading
	    // spaces, are the image samples.
	    ArrayList data = new ArrayList();
	    
		byte[] image = null;
        for (int i=0; i<bytes.length;i++) {
        	if (PdfCharUtil.isWhitespace(bytes[i])) continue;
        	if (bytes[i] == '/') {
        		StringBuffer buffer = new StringBuffer();
        		buffer.append((char)(bytes[i]));
        		i++;
        		while (i<bytes.length && PdfCharUtil.isTokenChar(bytes[i]) && bytes[i] != '<' && bytes[i] != '[' && bytes[i] != '/') {
        			buffer.append((char)(bytes[i++]));
        		}
        		--i;
        		String token = buffer.toString();
        		data.add(token);
        		if (token.equals("ID")) {
        			String image_;
					try {
        				image_ = new String(bytes,i+1,bytes.length-i-1, "UTF-8");
        			} catch (UnsupportedEncodingException e) {
					    throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
        			}
        			data.add(image_);
        			break;
        		}
        	} else if (bytes[i] == '[') {
        		StringBuffer buffer = new StringBuffer();
        		buffer.append((char)(bytes[i]));
        		char c = ' ';
        		while (c != ']' && i+1 < bytes.length) {
        			c = (char)(bytes[++i]);
        			buffer.append(c);
        		}
        		data.add(buffer.toString());
        	} else if (bytes[i] != ' ') {
        		StringBuffer buffer = new StringBuffer();
        		buffer.append((char)(bytes[i]));
        		i++;
        		while (i<bytes.length && PdfCharUtil.isTokenChar(bytes[i]) && bytes[i] != '>' && bytes[i] != '[' && bytes[i] != '/') {
        			buffer.append((char)(bytes[i++]));
        		}
        		--i;
        		String token = buffer.toString();
        		data.add(token);
        		
        		// Only the plain-word branch can meet ID, since names keep their leading slash.
        		if (token.equals("ID")) {
	                while (i+1 < bytes.length && bytes[i+1] == ' ') i++;	                
	                image = new byte[bytes.length-i-1];
	                System.arraycopy(bytes, i+1, image, 0, image.length);
        			break;
        		}
        	}
        }
        PdfDictionary imgDict = new PdfDictionary(this.document);
        byte[] palett=null;
        String filter = null;
        boolean imageMask=false;
        int w=0, h=0, bpc=1, predictor=0, colors=0, columns=0, k=0;
        int[] decode = null;
        
        // The second pass reads the abbreviated keys: /IM mask, /W and /H size, /BPC depth, /F
        // filters, /K, /D decode, /CS color space and predictor parameters. A value that fails to
        // parse keeps its default, width and height 0 and one bit per component; parameters the
        // filters need are copied into imgDict.
        for (int p=0; p<data.size(); p++) {
        	String dat = (String)data.get(p);
        	if (dat.equals("/IM")) {
        		try {
        			imageMask = Boolean.valueOf((String)data.get(++p));
        		} catch (Exception e){}
        	} else if (dat.equals("/W")) {
        		try {
        			w = Integer.parseInt((String)data.get(++p));
        		} catch (Exception e){}
        	} else if (dat.equals("/H")) {
        		try {
        			h = Integer.parseInt((String)data.get(++p));
        		} catch (Exception e){}
        	} else if (dat.equals("/BPC")) {
        		try {
        			bpc = Integer.parseInt((String)data.get(++p));
        		} catch (Exception e){}
        		imgDict.put("BitsPerComponent", new PdfNumber(bpc));
        	} else if (dat.equals("ID")) {
        		// nothing to do                		
        	} else if (dat.equals("/F") && p+1<data.size()) {
        		filter = ((String)data.get(++p)).trim();
        	} else if (dat.equals("/K")) {
        		try {
        			k = Integer.parseInt((String)data.get(++p));
        		} catch (Exception e){}
        		imgDict.put("K", new PdfNumber(k));
        	} else if ((dat.equals("/D") || dat.equals("/Decode")) && p+1<data.size()) {
        		// The decode array text is split on spaces and line breaks into integers, so [1 0]
        		// gives {1, 0}, which for an image mask inverts the bits.
        		String decStr = (String)data.get(++p);
        		try {
            		byte[] tmp = decStr.getBytes("UTF-8");
            		List darr = new ArrayList();
            		StringBuffer stag = new StringBuffer();
            		for (int a=0; a<tmp.length; a++) {
            			if (tmp[a]=='[') continue;
            			if (tmp[a]==']') {
            				if (stag.length()>0) darr.add(stag.toString());
            				a=tmp.length+1;
            			} else if (tmp[a]!=' ' && tmp[a]!='\n' && tmp[a]!='\r') {
            				stag.append((char)(tmp[a]));
            			} else {
            				if (stag.length()>0) darr.add(stag.toString());
            				stag.delete(0, stag.length());
            			}
            		}
            		decode = new int[darr.size()];
            		int cnt=0;
            		for (Iterator its=darr.iterator(); its.hasNext();) {
            			decode[cnt++] = Integer.parseInt((String)its.next());
            		}
        		} catch (Exception e){
        			Log.exception(e,"cannot parse /Decode array");
        		}
        	} else if (dat.startsWith("/DP")) {
        		if (!imgDict.hasKey("BitsPerComponent")) imgDict.put("BitsPerComponent", new PdfNumber(8));
        	} else if (dat.startsWith("/Predictor")) {
        		try {
        			predictor = Integer.parseInt((String)data.get(++p));
        		} catch (Exception e){}
        		imgDict.put("Predictor", new PdfNumber(predictor));
        	} else if (dat.startsWith("/Columns")) {
        		try {
        			columns = Integer.parseInt((String)data.get(++p));
        		} catch (Exception e){}
        		imgDict.put("Columns", new PdfNumber(columns));
        	} else if (dat.startsWith("/Colors")) {
        		try {
        			colors = Integer.parseInt((String)data.get(++p));
        		} catch (Exception e){}
        		imgDict.put("Colors", new PdfNumber(colors));
        	} else if (dat.startsWith("/CS") && p+1<data.size()) {
        		// Only an indexed color space array starting with /I is read, its hex string
        		// becoming the palette; any other /CS leaves the palette null.
        		String clr = (String)data.get(++p);
        		if (clr.startsWith("[") && clr.length()>1) {
	        		String stream = clr.substring(1,clr.length()-1);
	        		try {
		        		if (stream.startsWith("/I")) {
		        			palett = Hex.decode(stream.substring(stream.indexOf("<")+1, stream.lastIndexOf(">")));
		        		}
	        		} catch (Exception e){
	        			Log.error("cant parse colorspace array for inline graphic:"+e.getMessage());
	        		}
        		}
        	}
        }
        // An empty imgDict is passed to the filters as null.
        if (imgDict.isEmpty()) imgDict = null;
        
        // /F may be one name or an array of names; the decoders run in the listed order, and any
        // failure drops the image data so nothing is drawn.
        if (filter!=null) {
        	try {
        		String[] filterNames = null;
        		if (filter.charAt(0) == '[') {
        			byte[] filterBytes = filter.getBytes("UTF-8");
	            	PdfInput in = new PdfInput(filterBytes);
	            	PdfArray fs = (PdfArray)PdfObject2.parse(new PdfLexer(in),in,this.document, false,false,false);
	            	int count = fs.size();
	        		filterNames = new String[count];
	        		for (int a=0; a<count; a++){
	        			filterNames[a] = "/"+fs.get(a).toString();
	        		}
        		} else {
        			filterNames = new String[]{filter};
        		}
        		for (int a=0; a<filterNames.length; a++){
		        	if (filterNames[a].equals("/Fl")) {
		        		image = PdfStreamFilters.flateDecode(image,imgDict);
		        	} else if (filterNames[a].equals("/AHx")) {
		        		image = PdfStreamFilters.asciiHexDecode(image);
		        	} else if (filterNames[a].equals("/A85")) {
		        		image = PdfStreamFilters.ascii85Decode(image);
		        	} else if (filterNames[a].equals("/RL")) {
		        		image = PdfStreamFilters.runLengthDecode(image);
			        } else if (filterNames[a].equals("/LZW")) {
			        	image = PdfStreamFilters.lzwDecode(image, predictor, w, h);
			        } else if (filterNames[a].equals("/CCF")) {
			        	image = PdfStreamFilters.ccittFaxDecode(image, w, h, imgDict);
			        } else {
			        	Log.error("unsupported inline image encoding: "+filter);
			        }
        		}
	        } catch (Exception e){
	        	Log.error("Could not decode inline image data using filter '"+filter+"' : "+e.getClass().getName()+" "+e.getMessage());
	        	image=null;
	        }
        }
        boolean decodeInverted = false;
        if (imageMask && decode!=null) {
        	decodeInverted = decode[0] == 1;
        }
		// buildInlineImage returns null for data it cannot use, and drawImage ignores null.
		BufferedImage img = this.buildInlineImage(w, h, bpc, image, null, palett, decodeInverted);
		this.drawImage(img);
		if (img!=null) img.flush();
	}	
	
	private final void setLineJoin(int join_) {
		this.graphicsState.setLineJoin(join_);
	}
	
	private final void setLineCap(int cap_) {
		this.graphicsState.setLineCap(cap_);
	}
	
	private final void fillPath(boolean evenOdd_) {
		this.pathState.setWindingRule(evenOdd_?0:1);
		this.pathState.closePath();
		Shape s = this.pathState.toShape(this.graphicsState.getCtm().values, this.pathPending, true);
		if (s!=null) {
			if (s.getBounds().getWidth()<=1) s = s.getBounds2D();
			this.paintShape(s,0,this.graphicsState.getFillAlpha(),this.graphicsState.getStrokeAlpha());
		}
		this.pathState.reset();
		this.pathPending = false;
	}
	
	private final void setCharSpacing(float f_){
    	this.textState.setCharSpacing(f_);
	}
	
	private final void setWordSpacing(float f_){
    	this.textState.setWordSpacing(f_);
	}

	private final void setTextRenderMode(List data_) {
		int mode = PdfNumber.parseInt((byte[])data_.get(0));
		this.graphicsState.setTextRenderMode(mode);
	}

	/**
	 * T* moves down by the leading through moveTextPosition, which starts from the line matrix.
	 */
	private final void nextLine() {
		this.moveTextPosition(0, -this.textState.getLeading());
		this.textState.setContinued(false);
	}

	/**
	 * Tz takes a percentage: 100 becomes a factor of 1.
	 */
	private final void setHorizontalScale(float t_){
		this.textState.setHorizontalScale(t_ / 100);
	}

	private final void setTextRise(float rise_) {
		this.textState.setTextRise(rise_);
	}

	/**
	 * Looks the font up by resource name, then by font name among the loaded fonts, then falls
	 * back to the default font; an unreadable size keeps 12.
	 */
	private final void setFont(List data_){
		String fontRef = this.decodeString((byte[])data_.get(0)).substring(1);
		float fontSize = 12;
		try {
			fontSize = this.parseFloat((byte[])data_.get(1));
		} catch (NumberFormatException e) {
			Log.error("error reading fontsize (Tf) for "+fontRef+" : "+e.getMessage());
		}
		this.currentFont = (PdfFont) this.fonts.get(fontRef);
		if (this.currentFont==null) {
			// look for a font with this name:
			Enumeration en = this.fonts.elements();
			while (en.hasMoreElements()){
				PdfFont font = (PdfFont)en.nextElement();
				if (font!=null && fontRef.equals(font.getFontName())){
					this.currentFont = font;
					break;
				}
			}
			if (this.currentFont==null) {
				this.currentFont = TextState.defaultFont;
			}
		}
		this.textState.setFont(this.currentFont);
		this.textState.setFontSize(fontSize);
	}

	private final void setTextMatrix(List data_){
		float[] matrix = new float[6];
		for (int a=0; a<6; a++) {
			matrix[a] = this.parseFloat((byte[])data_.get(a));
		}
		
		double[][] m = new double[3][3]; 
		m[0][0] = matrix[0];
		m[0][1] = matrix[1];
		m[0][2] = 0;
		m[1][0] = matrix[2];
		m[1][1] = matrix[3];
		m[1][2] = 0;
		m[2][0] = matrix[4];
		m[2][1] = matrix[5];
		m[2][2] = 1;
    	
    	Matrix textTransformation = new Matrix(m);
    	this.textState.setTextMatrix(textTransformation);
    	this.textState.updateLineMatrix();
    	this.textState.setContinued(false);
    }

	private final void showText(List data_) throws ParseException {
		this.drawText(data_);
	}

	/**
	 * draws a Tj/TJ string operand: handles escapes, octal codes, hex strings,
	 * two-byte codes and the TJ position adjustments between strings
	 */
	private final void drawText(List data_) throws ParseException {	
		// Render mode 3 draws nothing and leaves the text position unchanged.
		if (this.graphicsState.getTextRenderMode()==3) return;

		// The first operand is the raw token: for Tj a string with its ( ) or < > delimiters, for
		// TJ the array contents with strings and numbers mixed.
		byte[] firstText = (byte[])data_.get(0);
	
		// some PDF files has unencoded spaces, cutting here:
		if (firstText[0]<=' ') {
			// Runs only when the token starts with whitespace or a control byte; bytes up to and
			// including space are then cut from both ends.
			int spin = 0;
			int spax = firstText.length;
			// cut pre-spaces:
			while (spin<spax && firstText[spin]<=' ') spin++;
			// cut post-spaces:
			while (spin<spax && firstText[spax-1]<=' ') spax--;
		
			if (spin>0 || spax<firstText.length){
				byte[] text2 = new byte[spax-spin];
				System.arraycopy(firstText, spin, text2, 0, text2.length);
				firstText = text2;
			}
		}

	    ByteArrayOutputStream adjustment = new ByteArrayOutputStream();
	    boolean isInString = false;
	    char stringTag = '(';
	    int stringEndTag = ')';
    
	    float fontSize = this.textState.getFontSize();
	    // Spacings are divided by the font size because the glyph matrix below scales by it again;
	    // Tc 0.6 at size 12 becomes 0.05.
	    float charSpacing = this.textState.getCharSpacing() / fontSize;
	    float wordSpacing = this.textState.getWordSpacing() / fontSize;
	    float dx = 0;
	    float leading = 0;
	    double[][] oldMatrix = this.textState.getTextMatrix().values;
	    double[][] ctm = new double[3][3];
	    // position maps text space to device space; a continued string instead starts at the text
	    // matrix's stored translation, which the end of the previous string left there.
	    double[][] position = Matrix.multiply(oldMatrix,this.graphicsState.getCtm().values);
    
	    // A negative font size shifts the start by half of each scale.
	    if (fontSize<0){
	    	position[2][0] = position[2][0] - position[0][0]/2;
	    	position[2][1] = position[2][1] - position[1][1]/2;
	    }
    
	    if (this.textState.isContinued()) {
	    	position[2][0] = oldMatrix[2][0];
	    	position[2][1] = oldMatrix[2][1];
		}
    
		// The glyph matrix scales x by font size times horizontal scale and y by font size and
		// adds the text rise; a maps glyph space to device space, so every advance below is
		// measured in units of the font size.
		ctm[0][0] = fontSize * this.textState.getHorizontalScale();
		ctm[1][1] = fontSize;
		ctm[2][1] = this.textState.getTextRise();
		ctm[2][2] = 1d;
	
		double[][] a = Matrix.multiply(ctm,position);
	
	    this.textState.setContinued(true);
	    FontProgram glyphRenderer = this.currentFont.getFontProgram();
    
	    // Render mode 1 strokes glyph outlines in the stroke paint; every other mode fills them
	    // with the fill paint.
	    if (this.graphicsState.getTextRenderMode()==1) {
	    	this.graphics.setPaint(this.graphicsState.getStrokePaint());
	    } else this.graphics.setPaint(this.graphicsState.getFillPaint());
		this.graphics.setStroke(this.graphicsState.getStroke());

		byte b0 = -1, bb = -1;
	    ByteArrayOutputStream currentWord = new ByteArrayOutputStream();
	    for (int ii=0; ii<firstText.length; ii++){
	    	// A byte counts as escaped when the previous byte is a backslash that is not itself
	    	// escaped; escaped delimiters neither open nor close a string.
	    	boolean escaped = (b0=='\\' && bb!='\\');
	    	byte b1 = firstText[ii];
    	
	    	if ((b1=='<' || b1=='(') && !isInString) {
	    		stringTag = (char)b1;
	    		if (b1=='<')
	    			stringEndTag = '>';
	    		else stringEndTag = ')';
	    	}

	    	textPart: {
		    	// An opening ( or < starts collecting string bytes; the matching unescaped closing
		    	// byte draws what was collected. Bytes between strings other than spaces build up
		    	// the adjustment for the next string.
		    	if (b1==stringTag) {
		    		if (!escaped) isInString = true;
		    		else currentWord.write(b1);
		    	} else if (b1==stringEndTag) {
		    		if (!escaped) {
		    			isInString = false;
		    			float ypos = 0;
		    			// The adjustment is read when the next string closes, in thousandths of
		    			// text space: in the array (A) -250 (B) the −250 gives +0.25, moving the
		    			// first glyph of B right by a quarter of the font size.
		    			if (adjustment.size() > 0) {
		    				try {
		    					String str = new String(adjustment.toByteArray(),"UTF-8");
		    					try {
		    						ypos = -Float.parseFloat(str) / 1000;
		    					} catch (NumberFormatException e) {
		    						Log.warn("Could not parse leading before text in PDF Tj: "+str);
		    					}
		    				} catch (UnsupportedEncodingException e) {
		    					throw new ParseException("JVM does not known UTF-8 in PDF Tj: " + e.getMessage(), 0);
		    				}
		    			}
		    			leading += ypos;

		    			ByteArrayInputStream bIn = new ByteArrayInputStream(currentWord.toByteArray());
		    			// Codes are read until the string is used up; readCode returns −1 at the
		    			// end, which resets both buffers and leaves the labelled block, so an
		    			// unescaped closing byte is never added to the word.
		    			while (true) {
		    				int currentChar = this.readCode(bIn, stringTag);
		    				if (currentChar < 0) {
		    					currentWord.reset();
		    					adjustment.reset();
		    					break textPart;
		    				}

		    				// Two-byte CID fonts combine two codes: bytes 0x01 and 0x41 give
		    				// 0x0141 = 321.
		    				if (this.currentFont.isCidFont() && this.currentFont.isTwoByte()) {
		    					int secondByte = this.readCode(bIn, stringTag);
		    					if (secondByte<0) throw new ParseException("Second UCS-2 byte missing in PDF Tj: "+Hex.encode(currentWord.toByteArray()) ,0);
		    					if (secondByte>=0) {
		    						currentChar = (currentChar << 8) | secondByte;
		    					}
		    				}                        		

		    				int glyphCode = this.currentFont.getGlyphCode(currentChar);

		    				// advance by the previous char and the pending adjustment:
		    				ctm[0][0] = 1.0;
		    				ctm[0][1] = 0.0;
		    				ctm[0][2] = 0.0;
		    				ctm[1][0] = 0.0;
		    				ctm[1][1] = 1.0;
		    				ctm[1][2] = 0.0;
		    				// dx still holds the previous glyph's advance, so the very first glyph
		    				// of the operand moves only by a pending adjustment, dx starting at 0.
		    				ctm[2][0] = dx+leading;
		    				ctm[2][1] = 0.0;
		    				ctm[2][2] = 1.0;
		    				a = Matrix.multiply(ctm,a);
		    				leading = 0;
		    				float charWidth = this.currentFont.getCharWidth(currentChar);
		    				AffineTransform oldTransform = this.graphics.getTransform();
	            
		    				// Type 3 glyphs are content streams of their own: the graphics move to
		    				// the glyph position scaled by the font matrix, and the procedure runs
		    				// through parseContent between pushState and popState without being
		    				// recorded.
		    				if (this.currentFont.getFontType() == 3) {
		    					byte[] charProc = this.currentFont.getCharProc(currentChar);
		    					if (charProc!=null){
		    						AffineTransform newTransform = new AffineTransform(a[0][0], a[0][1], a[1][0], a[1][1], a[2][0], a[2][1]);
		    						newTransform.scale(this.currentFont.getFontMatrixValue(0),this.currentFont.getFontMatrixValue(3));
		    						this.graphics.transform(newTransform);
		    						this.pushState();
		    						this.parseContent(charProc);
		    						this.popState();
		    					}
		    				} else {
		    					String charName = this.currentFont.getCharName(currentChar);
		    					Area shapeChar = glyphRenderer.getGlyph(this.currentFont,fontContext,glyphCode,charName,charWidth);
		    					// Embedded outlines are drawn through the glyph matrix scaled by
		    					// the font matrix. Other outlines get a y-flipped matrix and, when
		    					// their bounds are wider than the advance width, are squeezed to
		    					// it: a 600 wide outline for a 500 width is scaled by 5/6.
		    					if (glyphRenderer.isEmbedded() && !glyphRenderer.isSubstitute()) {
		    						AffineTransform newTransform = new AffineTransform(a[0][0], a[0][1], a[1][0], a[1][1], a[2][0], a[2][1]);
		    						if (this.currentFont.getFontType()==3)
		    							newTransform.scale(charWidth,this.currentFont.getFontMatrixValue(3));
		    						else
		    							newTransform.scale(this.currentFont.getFontMatrixValue(0),this.currentFont.getFontMatrixValue(3));
		    						this.graphics.transform(newTransform);
		    					} else {
		    						AffineTransform newTransform = new AffineTransform(a[0][0], a[0][1], -a[1][0], -a[1][1], a[2][0], a[2][1]);
		    						double factor = charWidth/shapeChar.getBounds2D().getWidth();
		    						if (factor < 1d && factor != 0d) {
		    							shapeChar.transform(AffineTransform.getScaleInstance(factor,1));
		    						}
		    						this.graphics.transform(newTransform);
		    					}
		    					if (this.graphicsState.getTextRenderMode()==1) {
		    						this.graphics.draw(shapeChar);
		    					} else this.graphics.fill(shapeChar);
		    				}
		    				// The previous graphics transform is restored after every glyph, so
		    				// glyph transforms never accumulate.
		    				this.graphics.setTransform(oldTransform);
	            
		    				// The next glyph advances by this width plus character spacing, plus
		    				// word spacing after code 32; width 0.5 and spacing 0.05 move it 0.55
		    				// times the font size.
		    				dx = charWidth+charSpacing;
		    				if (currentChar == ' ') {	
		    					dx += wordSpacing;
		    				}	            
		    			}
		    		}
		    		currentWord.write(b1);
		    	} else if (isInString) {
		    		// write a char:
		    		currentWord.write(b1);
		    	} else if (b1!=' ') {
		    		// write a position adjustment:
		    		adjustment.write(b1);
		    	}
	    	}
	    	bb = b0;
	    	b0 = b1;
	    }

	    // After the last glyph the final advance is applied once more and the text matrix
	    // translation is updated in place, minus the rise, so a following Tj continues where this
	    // one ended.
	    ctm[0][0] = 1.0;
	    ctm[0][1] = 0.0;
	    ctm[0][2] = 0.0;
	    ctm[1][0] = 0.0;
	    ctm[1][1] = 1.0;
	    ctm[1][2] = 0.0;
	    ctm[2][0] = dx+leading;
	    ctm[2][1] = 0.0;
	    ctm[2][2] = 1.0;

	    Matrix m = this.textState.getTextMatrix();
	    double[][] end = Matrix.multiply(ctm,a);
	    m.values[2][0] = end[2][0];
	    m.values[2][1] = end[2][1]-this.textState.getTextRise();
	}

	/**
	 * Skips escaped line breaks, which readToken reports as null, giving up after 1000 in a row;
	 * returns −1 at the end of the data.
	 */
	private final int readCode(ByteArrayInputStream bIn, char stringTag_) throws ParseException {
		try {
			Integer tk = null;
			int itt = 0;
	        while (tk==null) {
	        	tk = this.readToken(bIn, stringTag_);
	        	if (itt++>1000) throw new ParseException("Found 1000 linebreaks to be ignored in Tj",0);
	   	 	}
	        return tk.intValue();
		} catch (IOException e) {
			Log.exception(e);
			throw new ParseException("IOException from ByteArrayInputStream in PDF Tj: "+e.getMessage(),0);
		}
	}

	// returns null for an escaped line break, which is to be ignored
	private final Integer readToken(ByteArrayInputStream bIn, char stringTag_) throws ParseException, IOException {
		int currentChar = bIn.read();
		if (currentChar<0) return new Integer(currentChar);
		if (currentChar == '\\') {
	        int escapedChar = bIn.read();
	        if (escapedChar<0) throw new ParseException("No further character found after backslash in PDF Tj command",0);

	        char nextChar = (char)escapedChar;
	        // Octal escapes take one to three digits, peeking with mark and reset so the byte
	        // after a shorter escape is kept: backslash 101 gives 65 and backslash 7 gives 7.
	        if (Character.isDigit(nextChar)) {
	        	StringBuffer b = new StringBuffer();
	        	b.append(nextChar);
	        	bIn.mark(2);
	        	currentChar = bIn.read();
	        	if (currentChar>0 && Character.isDigit((char)currentChar)) {
	        		b.append((char)currentChar);
	        		bIn.mark(2);
	            	currentChar = bIn.read();
	            	char nextChar2 = (char)currentChar;
	            	if (currentChar>0 && Character.isDigit(nextChar2)) {
	            		b.append(nextChar2);
	            	} else 
	            		bIn.reset();
	        	} else 
	        		bIn.reset();
	        	currentChar = Integer.parseInt(b.toString(),8);
	        } else if (nextChar=='u') {
	    		StringBuffer b = new StringBuffer();
	        	for (int a=0; a<3; a++) {
	        		b.append((char)bIn.read());
	        	}
	        	try {
	        		currentChar = Integer.parseInt(b.toString(),16);
	        	} catch (NumberFormatException nfe) {
	        		Log.exception(nfe);
	        		throw new ParseException("CharID in \\u in PDF Tj invalid: "+nfe.getMessage(),0);
	        	}
	        } else if (nextChar == '\r' || nextChar=='\n') {
	        	if (nextChar=='\r') {
	        		bIn.mark(2);
	        		if (bIn.read()!='\n') bIn.reset();
	        	}
	        	return null;
	        } else {
	       		// Named escapes map to their control characters; any other escaped byte, such as a
	       		// parenthesis or a backslash, stands for itself.
	       		if (nextChar=='r') nextChar='\r';
	       		else if (nextChar=='n') nextChar='\n';
	       		else if (nextChar=='b') nextChar='\b';
	       		else if (nextChar=='t') nextChar='\t';
	       		else if (nextChar=='f') nextChar='\f';
	       		currentChar = nextChar;
	        } 
		} else if (stringTag_=='<') {
			// Inside a hex string each code is two hex digits, so 41 gives 65.
			ByteArrayOutputStream bbb = new ByteArrayOutputStream();
			bbb.write(currentChar);
			int cnt = 2; // hex digits per code
			for (int b=1; b<cnt; b++)
				bbb.write(bIn.read());
			String str = new String(bbb.toByteArray(),"UTF-8");
	   		try {
			    currentChar = Integer.parseInt(str,16);
	   		} catch (NumberFormatException nfe) {
	   			Log.exception(nfe);
	   			throw new ParseException("CharID in <> in PDF Tj invalid: "+nfe.getMessage(),0);
	   		}
		}
		return new Integer(currentChar);
	}
	
	/**
	 * The offset is multiplied in front of the line matrix, not the text matrix, and the result
	 * becomes both; with the line matrix at (100,700), 0 -14 Td moves to (100,686).
	 */
	private final void moveTextPosition(float tx_, float ty_) {	
   	 	Matrix old = this.textState.getLineMatrix();
   	 	
   	 	double[][] m = new double[3][3]; 
		m[0][0] = 1;
		m[0][1] = 0;
		m[0][2] = 0;
		m[1][0] = 0;
		m[1][1] = 1;
		m[1][2] = 0;
		m[2][0] = tx_;
		m[2][1] = ty_;
		m[2][2] = 1;
    	
    	Matrix newMatrix = Matrix.multiply(new Matrix(m), old);
    	this.textState.setTextMatrix(newMatrix);
    	this.textState.updateLineMatrix();
   	 	this.textState.setContinued(false);
	}

	private final void moveTextPositionAndLeading(float tx_, float ty_){
		this.moveTextPosition(tx_,ty_);
		this.setLeading(-ty_);
	}

	private final void setLeading(float leading_) {
		this.textState.setLeading(leading_);
	}

	private final void setFillRgb(float r_, float g_, float b_){
    	this.graphicsState.setFillColorSpace(1);
    	this.graphicsState.setFillPaint(new Color(r_,g_,b_));
	}

	private final void setStrokeRgb(float r_, float g_, float b_){
    	this.graphicsState.setStrokeColorSpace(1);
    	this.graphicsState.setStrokePaint(new Color(r_,g_,b_));
	}

	/**
	 * Builds an image from inline samples: one bit per component gives a black-and-white image,
	 * inverted on request; 4 or 8 bits pass through the palette when one exists and are then read
	 * as three bytes per RGB pixel. Other depths are logged and give null, as does data too short
	 * for the raster.
	 */
	private final BufferedImage buildInlineImage(int w_, int h_, int bpc_, byte[] image_, ArrayList decode_, byte[] indexed, boolean invertColors_) {
		if (image_==null) return null;
		if (!coversRaster(image_, w_, h_, bpc_)) {
			Log.error("inline image data does not cover "+w_+"x"+h_+" pixels with depth "+bpc_+", len="+image_.length);
			return null;
		}
    	BufferedImage rawImage = null;
    	
    	if (bpc_!=8 && bpc_!=4) {
    		if (bpc_==1) {
    			rawImage = new BufferedImage(w_, h_, BufferedImage.TYPE_BYTE_BINARY);
    			rawImage.setData(Raster.createPackedRaster(new DataBufferByte(image_, image_.length), w_, h_, 1, null));
    			if (invertColors_) {
    				rawImage = (BufferedImage)ImageConverter.invertColors(rawImage);
    			}
    		} else {
    			Log.error("Image type for inline graphic width depth '"+bpc_+"' and decode params '"+decode_+"' not supported.");
    		}
    	} else {
	    	int[] bandOffsets = {0, 1, 2};
			int targetLen = w_*h_;
			try {
				// With a palette, the samples are expanded when their count matches one per pixel
				// (or one more), and at 8 bits regardless of length; without a palette the bytes
				// are used as they are.
				if ((targetLen!=image_.length && targetLen+1!=image_.length) || indexed==null) {
					if (bpc_==8 && indexed!=null) {
						image_ = ImageByteConverter.applyPalette(w_, h_, bpc_, 3, indexed, image_, false);
					}
				} else {
		    		image_ = ImageByteConverter.applyPalette(w_, h_, bpc_, 3, indexed, image_, false);
				}
			} catch (Exception e){
				Log.error("error converting indexed data into rgb: "+e.getMessage());
				return null;
			}
	    	
			// After expansion each pixel needs three bytes, so a 10x10 image needs 300.
			if (!coversRaster(image_, w_, h_, 24)) {
				Log.error("inline image data does not cover the rgb raster: w="+w_+" h="+h_+" d="+bpc_+" len="+image_.length);
				return null;
			}
			rawImage = new BufferedImage(w_, h_, BufferedImage.TYPE_INT_RGB);
			DataBufferByte buffer = new DataBufferByte(image_, image_.length);
			try {
				rawImage.setData(Raster.createInterleavedRaster(buffer, w_, h_, w_*3, 3, bandOffsets, null));			
			} catch (Exception e2){
				Log.error(e2.getClass().getName()+": "+e2.getMessage()+ " w="+w_+" h="+h_+" d="+bpc_+" len="+image_.length);
				return null;
			}
		}
	    return rawImage;				
	}

	/**
	 * tells whether the sample data holds at least h_ rows of w_ pixels with the given bits per pixel
	 */
	private static boolean coversRaster(byte[] data_, int w_, int h_, int bitsPerPixel_) {
		if (data_==null || w_<=0 || h_<=0 || bitsPerPixel_<=0) return false;
		// Rows are padded to whole bytes: 10 pixels at 1 bit need (10+7)>>3 = 2 bytes per row, so
		// 5 rows need 10 bytes. The sizes are computed as long so large dimensions cannot overflow
		// int.
		long rowBytes = ((long)w_*bitsPerPixel_+7) >> 3;
		return rowBytes <= data_.length && rowBytes*h_ <= data_.length;
	}

	/**
	 * Turns an image XObject's stream into a BufferedImage: reads the color space and filter
	 * chain, undoes the generic filters, builds the raster by color space and applies /SMask or
	 * /Mask. isSMaskImage_ marks the recursive call for a mask and matters only for JBIG2 data.
	 * Returns null when the data cannot be used.
	 */
	private final BufferedImage decodeImage(PdfDictionary res_, int w_, int h_, byte[] image_, boolean isSMaskImage_) throws ParseException {
    	byte[] palette = null;
    	byte[] colorSpaceData = null;
    	String cs = null, cs2 = null;

    	PdfObject csRaw = res_.getResolved("ColorSpace");
    	PdfArray csArray = null;
    	// The first Device, Indexed, ICCBased or Separation name sets cs and the next name sets
    	// cs2, the base; Separation ends the scan. A string or stream element supplies
    	// colorSpaceData, the palette or ICC profile, so [/Indexed /DeviceGray 255 <...>] gives cs
    	// Indexed, cs2 DeviceGray and the hex bytes as palette.
    	if (csRaw instanceof PdfName) {
    		cs = ((PdfName)csRaw).getName();
    	} else if (csRaw instanceof PdfArray) {
    		csArray = (PdfArray)csRaw;
    		for (int r=0; r<csArray.size(); r++) {
    			PdfObject pdfo = csArray.get(r);
				if (pdfo instanceof PdfName) {
					String name = ((PdfName)pdfo).getName();
					if (cs!=null) {
						cs2 = name;
					} else {
					    if (name.startsWith("Device")) cs = name;
					    if (name.startsWith("Indexed")) cs = "Indexed";
					    if (name.startsWith("ICCBased")) cs = "ICCBased";
					    if (name.startsWith("Separation")) {
					    	cs = "Separation";
						    r=csArray.size()+1;
					    }
					} 
				} else if (pdfo instanceof HexString) {
					colorSpaceData = ((HexString)pdfo).getDecodedBytes();
				} else if (pdfo instanceof PdfString){
					colorSpaceData = ((PdfString)pdfo).getBytes();
				} else if (pdfo instanceof PdfReference){
					PdfObject2 obj = this.document.getObject(((PdfReference)pdfo).getObjectNumber()).getValue();
					if (obj instanceof PdfDictionary){
						colorSpaceData = ((PdfDictionary)obj).getDecodedStream();
					}
				}
    		}
    	}
    	
    	// /Filter may be absent, one name or an array of names, applied in that order.
    	PdfObject filterRaw = res_.getResolved("Filter");
	    String[] fn = null;
    	if (filterRaw==null) {
    		// no filter: the samples are stored uncompressed
    		fn = new String[0];
    	} else if (filterRaw instanceof PdfName) {
    		fn= new String[1];
    		fn[0] = ((PdfName)filterRaw).getName();
    	} else {
    		if (!(filterRaw instanceof PdfArray)) {
    			throw new ParseException("Filter of PDF object is of type "+filterRaw.getClass().getName(),0);
    		}
			PdfArray f = (PdfArray)filterRaw;
			fn = new String[f.size()];
			for (int a=0; a<f.size(); a++) {
				fn[a] = ((PdfName)f.get(a)).getName();
			}
    	}
    	
		PdfBoolean im = (PdfBoolean)res_.getResolved("ImageMask");
		boolean isImageMask = im!=null && im.value;
		byte[] maskdata = new byte[4];
		// For a stencil mask the current fill color becomes the mask color; a non-Color paint
		// leaves it black.
		if (isImageMask) {
			Paint lPaint = this.graphicsState.getFillPaint();
			if (lPaint instanceof Color){ 
				int lRgb = ((Color)lPaint).getRGB();
				maskdata[0] = (byte)((lRgb >> 16) & 0xff);
				maskdata[1] = (byte)((lRgb >> 8) & 0xff);
				maskdata[2] = (byte)(lRgb & 0xff);
			}
		}
		
		boolean isDCT = false, isJPX = false, isJBIG2 = false;
		PdfObject dpObj = res_.getResolved("DecodeParms");
		if (dpObj==null) dpObj = res_.getResolved("DP");
		
		BufferedImage rawImage = null;
		// decode image data:
		int fcnt = fn!=null ? fn.length : 0;
		for (int as=0; as<fcnt; as++){
			String filter = fn[as];
			if (filter.equals("FlateDecode") || filter.equals("Fl")) {
				// When the decode parameters form an array, the entry for this filter replaces
				// dpObj if it is a dictionary, and that dictionary then stays for later filters.
				if (dpObj instanceof PdfArray) {
					PdfObject oxp = ((PdfArray)dpObj).get(as);
					if (oxp instanceof PdfDictionary) dpObj = oxp;
				}
				if (dpObj instanceof PdfDictionary)
					image_ = PdfStreamFilters.flateDecode(image_,(PdfDictionary)dpObj);
				else
					image_ = PdfStreamFilters.flateDecode(image_,(PdfDictionary)null);
			} else if (filter.equals("CCITTFaxDecode") || filter.equals("CCF")) {
				if (dpObj instanceof PdfArray){
					PdfObject oxp = ((PdfArray)dpObj).get(as);
					if (oxp instanceof PdfDictionary) dpObj = oxp;
				}
				if (dpObj instanceof PdfDictionary)
					image_ = PdfStreamFilters.ccittFaxDecode(image_, ((PdfNumber)res_.getResolved("Width")).intValue(), ((PdfNumber)res_.getResolved("Height")).intValue(), (PdfDictionary) dpObj);
				else
					image_ = PdfStreamFilters.ccittFaxDecode(image_, ((PdfNumber)res_.getResolved("Width")).intValue(), ((PdfNumber)res_.getResolved("Height")).intValue(), null);
			} else if (filter.equals("LZWDecode") || filter.equals("LZW")) {
				int predictor = 1;
				if (dpObj instanceof PdfArray) {
					PdfObject oxp = ((PdfArray)dpObj).get(as);
					if (oxp instanceof PdfDictionary) dpObj = oxp;
				}
				if (dpObj instanceof PdfDictionary) {
					PdfObject predictorO = ((PdfDictionary)dpObj).get("Predictor");
					if (predictorO instanceof PdfNumber) {
						predictor = ((PdfNumber)predictorO).intValue();
					}
				}
				image_ = PdfStreamFilters.lzwDecode(image_, predictor, ((PdfNumber)res_.getResolved("Width")).intValue(), ((PdfNumber)res_.getResolved("Height")).intValue());
			} else if (filter.equals("DCTDecode") || filter.equals("DCT")) {
				// DCT, JPX and JBIG2 are only flagged here; their decoders run after the loop on
				// whatever the generic filters left.
				isDCT = true;
			} else if (filter.equals("JPXDecode") || filter.equals("JPX")) {
				isJPX = true;
			} else if (filter.equals("JBIG2Decode")) {
				isJBIG2 = true;
			} else {
				// Every other filter name goes to PdfStreamFilters.decode; an index error there is
				// logged and the data kept as it was.
				try {
					image_ = PdfStreamFilters.decode(image_, filter);
				} catch (ArrayIndexOutOfBoundsException e) {
					Log.error("decoding "+filter+" failed:"+e.getMessage());
				}
			}
		}
		
		// Missing names default to DeviceRGB.
		if (cs==null) cs = "DeviceRGB";
		if (cs2==null) cs2 = "DeviceRGB";
		int colorSpace = PdfColorSpace.colorSpaceType(cs);
		int baseColorSpace = PdfColorSpace.colorSpaceType(cs2);
		ColorSpace awtColorSpace = PdfColorSpace.toAwtColorSpace(colorSpace);
		PdfColorSpace.forType(colorSpace);
		
		// A profile that ICC_Profile rejects with IllegalArgumentException keeps the default color
		// space for the type.
		if (colorSpace==6) { // ICCBased
			byte[] profile = colorSpaceData;
			try {
				awtColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(profile));
			} catch (IllegalArgumentException e){
				Log.exception(e,"Could not create icc profile. Will take default "+awtColorSpace.getClass().getName()+" without ICC profile data.");	
			}
		} else if (colorSpace==5) { // Separation
			// A Separation space is also set as the fill color space, with its flattened array.
			ArrayList namesList = new ArrayList();
			this.collectColorSpaceArray(csArray, namesList);
			this.graphicsState.setFillColorSpace(colorSpace, namesList);
		} else if (colorSpace==7) { // Indexed
			palette = colorSpaceData;
		}
		
		// bpc defaults to 8 and the component count comes from the AWT color space; CCITT or JBIG2
		// as the last filter forces one bit and one component.
		int bpc = 8;
		int cfflen = awtColorSpace.getNumComponents();
		if (res_.get("BitsPerComponent")!=null) {
			bpc = ((PdfNumber)res_.get("BitsPerComponent")).intValue();
		}
		
		// exceptions to normalization for CCITTFaxDecode:
		String lastFilter = fcnt>0 ? fn[fcnt-1] : "";
		if (lastFilter.equals("CCITTFaxDecode") || lastFilter.equals("JBIG2Decode")) {
			bpc = 1;
			cfflen = 1;
		}

		// A /Decode array changes the samples in place, except for DCT and JPX data, which is
		// still compressed at this point.
		PdfArray decode = (PdfArray)res_.get("Decode");
		if (decode!=null && !isDCT && !isJPX){
			this.applyDecodeArray(image_, decode.toFloatArray(), bpc, colorSpace);
		}
		 
		if (isDCT) {
			rawImage = this.decodeDctImage(image_,awtColorSpace);
		} else if (isJPX) {
			rawImage = this.readJpx(image_);		
		} else if (isJBIG2) {
			String resKey = null;
			byte[] jBig2Globals = null;
			if (dpObj!=null && dpObj instanceof PdfDictionary){
				PdfObject globalsObj = ((PdfDictionary)dpObj).getResolved("JBIG2Globals");
				if (globalsObj!=null && (globalsObj instanceof PdfDictionary)){
					PdfDictionary globalsObjDict = (PdfDictionary)globalsObj;
					resKey = new String(globalsObjDict.getObjectNumber()+" "+globalsObjDict.getGenerationNumber());
					jBig2Globals = globalsObjDict.getStreamBytes();
				}
			}
			rawImage = this.decodeJbig2(image_,resKey,jBig2Globals, isImageMask, isSMaskImage_, maskdata);
		} else {
			// Stencil masks: a black fill color uses the bits directly as a black-and-white image;
			// any other color maps the bits through a palette of the fill color and white into an
			// ARGB image.
			if (isImageMask){
				if (!coversRaster(image_, w_, h_, 1)) return null;
				if (maskdata[0]==0 && maskdata[1]==0 && maskdata[2]==0) {
					// black stencil mask: the bits are the image
					WritableRaster raster2 = Raster.createPackedRaster(new DataBufferByte(image_, image_.length), w_, h_, 1, null);
					BufferedImage maskImage = new BufferedImage(w_, h_, BufferedImage.TYPE_BYTE_BINARY);
					maskImage.setData(raster2);
					return maskImage;
				}
				int maskComponents = 4;
				byte[] compressed = ImageByteConverter.applyPalette(w_, h_, 1, maskComponents, new byte[]{maskdata[0],maskdata[1],maskdata[2], -1, -1, -1}, image_, true);
				WritableRaster rt = Raster.createInterleavedRaster(new DataBufferByte(compressed, compressed.length), w_, h_, w_*maskComponents, maskComponents, new int[]{0, 1, 2, 3}, null);
				BufferedImage maskImage = new BufferedImage(w_, h_, BufferedImage.TYPE_INT_ARGB);
				maskImage.setData(rt);
				return maskImage;
			}
			// Indexed images need a palette; a gray base palette is widened to RGB by repeating
			// each byte three times, so [0x00, 0xFF] becomes black and white triples.
			if (colorSpace==7 && palette!=null) {
				if (!coversRaster(image_, w_, h_, bpc)) return null;
				if (baseColorSpace==3) {
					// gray palette to rgb palette:
					int length = palette.length;
					int pos = 0;
					byte[] rgbPalette = new byte[length*3];
					for (int a=0; a<length; a++) {
						byte gray = palette[a];
						rgbPalette[pos++] = gray;
						rgbPalette[pos++] = gray;
						rgbPalette[pos++] = gray;
					}
					palette = rgbPalette;
					cfflen = 3;
				}
				int[] rgb24 = {0, 1, 2};
				byte[] compressed = ImageByteConverter.applyPalette(w_, h_, bpc, cfflen, palette, image_, false);
				WritableRaster rt = Raster.createInterleavedRaster(new DataBufferByte(compressed, compressed.length), w_, h_, w_*cfflen, cfflen, rgb24, null);
				rawImage = new BufferedImage(w_, h_, BufferedImage.TYPE_INT_RGB);
				rawImage.setData(rt);
			} else if (bpc==1 && cfflen==1) {
				// One bit and one component: the bits go straight into a black-and-white image.
				WritableRaster rt = Raster.createPackedRaster(new DataBufferByte(image_, image_.length), w_, h_, bpc, null);
				rawImage = new BufferedImage(w_, h_, BufferedImage.TYPE_BYTE_BINARY);
				rawImage.setData(rt);
			} else if (colorSpace!=1 && colorSpace!=6 && colorSpace!=7) {
				// Gray data shorter than one byte per pixel is replaced by a zeroed buffer of that
				// size, so the image comes out black instead of failing.
				if (colorSpace==3) { // DeviceGray
					ColorSpace.getInstance(ColorSpace.CS_GRAY);
					DataBufferByte buffer = null;
					if (image_.length < w_*h_) {
						buffer = new DataBufferByte(w_*h_);
					} else {
						buffer = new DataBufferByte(image_, image_.length);
					}
					rawImage = new BufferedImage(w_, h_, BufferedImage.TYPE_BYTE_GRAY);
					rawImage.setData(Raster.createInterleavedRaster(buffer, w_, h_, w_, 1, new int[]{0}, null));
				} else if (colorSpace==2) { // DeviceCMYK
					// CMYK data is converted only when it holds exactly four bytes per pixel, 400
					// for 10x10; otherwise the new RGB image stays black.
					ColorSpace.getInstance(ColorSpace.CS_sRGB);
					rawImage = new BufferedImage(w_, h_, BufferedImage.TYPE_INT_RGB);
					if (w_*h_ << 2 == image_.length) {
						byte[] rgb2 = ImageByteConverter.cmykToRgb(image_,true);
						rawImage.setData(Raster.createInterleavedRaster(new DataBufferByte(rgb2, rgb2.length), w_, h_, w_*3, cfflen, new int[]{0, 1, 2}, null));
					}
				} else if (colorSpace==5 && coversRaster(image_, w_, h_, 8)) { // Separation: inverted tint as gray rgb
					// Separation samples are single tint bytes shown inverted as gray: tint 0
					// becomes 255, white, and tint 255 becomes 0, black.
					byte[] itr = new byte[image_.length*3];
					for (int a=0; a<image_.length; a++) {
						int pos = a*3;
						byte tint = (byte)~image_[a];
						itr[pos] = tint;
						itr[pos+1] = tint;
						itr[pos+2] = tint;
					}
					rawImage = new BufferedImage(w_, h_, BufferedImage.TYPE_INT_RGB);
					rawImage.setData(Raster.createInterleavedRaster(new DataBufferByte(itr, itr.length), w_, h_, w_*3, cfflen, new int[]{0, 1, 2}, null));
				}
			} else if (cfflen==3) {
				// Three components: one byte per pixel goes through applyPalette with whatever
				// palette was read, otherwise the bytes are read as packed RGB triples.
				boolean hasA = false;
				int imageType = BufferedImage.TYPE_INT_RGB;
				int[] rgb24 = {0, 1, 2};
				if (hasA) {
					rgb24 = new int[]{0, 1, 2, 3};
					imageType = BufferedImage.TYPE_INT_ARGB;
				}
				if (w_*h_==image_.length) {
					byte[] compressed = ImageByteConverter.applyPalette(w_, h_, bpc, cfflen, palette, image_, hasA);
					WritableRaster rt = Raster.createInterleavedRaster(new DataBufferByte(compressed, compressed.length), w_, h_, w_*cfflen, cfflen, rgb24, null);
					rawImage = new BufferedImage(w_, h_, imageType);
					rawImage.setData(rt);
				} else {
					WritableRaster rt = Raster.createInterleavedRaster(new DataBufferByte(image_, image_.length), w_, h_, w_*cfflen, cfflen, rgb24, null);
					rawImage = new BufferedImage(w_, h_, BufferedImage.TYPE_INT_RGB);
					rawImage.setData(rt);
				}
			} else if (cfflen==4) {
				// Four-component ICC data is converted to RGB through the profile.
				if (colorSpace==6) {
					int[] cmyk = {0, 1, 2, 3};
					Raster rt = ImageByteConverter.convertIccRaster(w_, h_,
							Raster.createInterleavedRaster(new DataBufferByte(image_, image_.length), w_, h_, w_ << 2, 4, cmyk, null),
							(ICC_ColorSpace)awtColorSpace, GraphicsState.getRenderingHints());
					rawImage = new BufferedImage(w_, h_, BufferedImage.TYPE_INT_RGB);
					rawImage.setData(rt);
				} else if (colorSpace==7) {
					Log.error("");
				}
			}
		}
		
        // apply /SMask, or else /Mask:
		PdfObject maskRaw = res_.get("SMask");
		// A soft mask takes precedence over /Mask, and only dictionary masks are used. The mask is
		// decoded by a recursive call and its set bits hide the matching pixels; errors are logged
		// and the unmasked image is returned.
		if (maskRaw!=null && (maskRaw instanceof PdfReference)){
			maskRaw = this.document.getObject(((PdfReference)maskRaw).getObjectNumber()).getValue();
		}
		if (maskRaw==null) {
			maskRaw = res_.get("Mask");
			if (maskRaw!=null && (maskRaw instanceof PdfReference)){
				maskRaw = this.document.getObject(((PdfReference)maskRaw).getObjectNumber()).getValue();
			}
		}
		
		if (maskRaw!=null && (maskRaw instanceof PdfDictionary)){
			try {
				PdfDictionary smaskDictRaw = (PdfDictionary)maskRaw;
				int sw = ((PdfNumber)smaskDictRaw.getResolved("Width")).intValue();
				int sh = ((PdfNumber)smaskDictRaw.getResolved("Height")).intValue();
				
				String smaskColorSpace = "DeviceRGB";
				PdfObject csDef = smaskDictRaw.get("ColorSpace");
				if (csDef!=null && (csDef instanceof PdfName)) {
					smaskColorSpace = ((PdfName)csDef).getName();
				}
				BufferedImage smaskBit = this.decodeImage(smaskDictRaw, sw, sh, smaskDictRaw.getStreamBytes(), true);
				
				if (smaskBit!=null && rawImage!=null) {
					rawImage = this.applyStencilMask(rawImage, smaskBit, false);		
				}
			} catch (Exception e) {
				String err = e.getMessage();
				Log.error("cant apply smask image: "+String.valueOf(err));
			}
		}
		return rawImage;	
	}
	
	/**
	 * applies a non-default /Decode array to the image samples
	 */
	private final void applyDecodeArray(byte[] image_, float[] decode_, int bpc_, int colorSpace_){
		// maxVal is the largest entry, truncated to int; it separates 0..1 style ranges from
		// 0..255 style ones.
		int maxVal = 0;
		for (int a=0; a<decode_.length; a++) {
			if (maxVal<decode_[a]) maxVal = (int)decode_[a];
		}
		// check if standard /Decode array:
		boolean defaultDecode = true;
		// Pairs of 0 and 1 or of 0 and 255 are the default mapping and leave the samples alone, so
		// [0 1 0 1 0 1] returns at once.
		for (int a=0; a<decode_.length; a+=2) {
			if (decode_[a]!=0 || (decode_[a+1]!=1 && decode_[a+1]!=255)) {
				defaultDecode = false;
				break;
			}
		}
		if (defaultDecode) return;
		
		// For 8-bit data of color space types 1, 2 and 9 with a range above 1, each sample is
		// checked against its component's pair, cycling through the pairs: below the first value
		// it is raised to it, below the second it is raised to that. With [10 200], 5 becomes 10,
		// 50 becomes 200 and 220 stays.
		if (bpc_==8 && maxVal>1 && (colorSpace_==1 || colorSpace_==2 || colorSpace_==9)) {
        	int ix3 = 0;
			for (int s=0; s<image_.length; s++){
    			int c0 = image_[s] & 0xFF;
    			if (c0<decode_[ix3]) {
    				c0 = (int)(decode_[ix3]);
    			} else if (c0<decode_[ix3+1]) {
    				c0 = (int)(decode_[ix3+1]);
    			}
    			image_[s] = (byte)c0;
				ix3+=2;
				if (decode_.length==ix3) ix3=0;
			}
		} else {
			// Otherwise each byte is taken as eight one-bit samples, each mapped as low + bit ×
			// (high − low) / (2×bpc − 1) and its lowest bit kept; for bpc 1 and [1 0] a bit b
			// becomes 1 − b, inverting the byte.
			int maxBitValue = bpc_ << 1;
			int divisor = maxBitValue - 1;
			for (int s=0; s<image_.length; s++){
				byte tc = image_[s];
				int out = 0;
				int pairIndex = 0;
				int low = 0;
				int high = 1;
				for (int b=7; b>=0; b--) {
					int value = (int)(decode_[low] + (tc >> b & 1) * ((decode_[high] - decode_[low]) / divisor));
					if (value>maxBitValue)
						value = maxBitValue;
					else if (value<0)
						value = 0;
					out += (value & 1) << b;
					pairIndex+=2;
					if (pairIndex==decode_.length) {
						pairIndex = 0;
						low = 0;
						high = 1;
					} else {
						low+=2;
						high+=2;
					}
				}
				image_[s] = (byte)out;
			}
		}
	}
	
	private final DecodingContext getJbig2Decoder(){
		if (this.jbig2Decoder==null) this.jbig2Decoder = new DecodingContext();
		return this.jbig2Decoder;
	}
	
	/**
	 * Decodes with the shared context, first loading global segments under id_, the object and
	 * generation number of the globals stream. A stencil mask that is not itself a soft mask comes
	 * out in the mask color, everything else as a plain image. Failures are logged and give null,
	 * and nothing is decoded while JBIG2 is disabled.
	 */
	private final BufferedImage decodeJbig2(byte[] image_, String id_, byte[] globals_, boolean imageMask_, boolean softMask_, byte[] maskdata_) {
		BufferedImage rawImage = null;
		if (this.jbig2Enabled){
			try{
				DecodingContext dc = this.getJbig2Decoder();
				if (globals_!=null){
					dc.setGlobalData(globals_, id_);
				}
				dc.decode(image_);
				DecoderChain dco = dc.getDecoderChain();
				ImageDecoder dch = (ImageDecoder)dco.get(0);
				if (imageMask_ && !softMask_) // this is a mask, get the mask data
					rawImage = dch.toMaskImage(maskdata_);
				else
					rawImage = dch.toImage();
				dco.clear();
			} catch (Exception e){
				Log.exception(e);
			}
		}
		return rawImage;
	}
		
	/**
	 * Tries ImageIO, whose read returns null when no installed reader handles the data; the error
	 * line is logged on every call.
	 */
	private final BufferedImage readJpx(byte[] in_) {
		Log.error("JPEG2000 images are not supported by standard SDK");
		BufferedImage rawImage = null;
		try {
		    rawImage = ImageIO.read(new ByteArrayInputStream(in_));
		} catch (IOException e) {
			Log.exception(e);
		}
		return rawImage;
	}
		
	/**
	 * Strips one leading line break and prefixes the JFIF header from PaletteDefaults when it is
	 * missing, then reads the JPEG; an IOException switches to the decoder's byte-array fallback.
	 * The result is brought to TYPE_INT_RGB: CMYK by type conversion, other 4-component images
	 * through the ICC space passed as type, the rest by plain conversion. Any exception gives
	 * null.
	 */
	private final BufferedImage decodeDctImage(byte[] data_,ColorSpace type){
    	BufferedImage rawImage;
		try {
    		if (data_!=null) {
    			if (data_[0]=='\n' || data_[0]=='\r') {
    				Log.warn("DCT encoded image data starts with whitespace.");
    				byte[] withoutWhitespace = new byte[data_.length-1];
    				System.arraycopy(data_, 1, withoutWhitespace, 0, withoutWhitespace.length);
    				data_ = withoutWhitespace;
    			}
    			if (!ByteUtil.startsWith(data_,PaletteDefaults.jfifHeader)) {
    				Log.warn("DCT encoded image data does not start with a valid jpeg/jfif header.");
    				byte[] withHeader = new byte[data_.length+PaletteDefaults.jfifHeader.length];
    				System.arraycopy(PaletteDefaults.jfifHeader, 0, withHeader, 0, PaletteDefaults.jfifHeader.length);
    				System.arraycopy(data_, 0, withHeader, PaletteDefaults.jfifHeader.length, data_.length);
    				data_ = withHeader;
    			}
    		}
    		
    		JpegDecoder decoder = new JpegDecoder();
    		boolean codecFallBack = false;
    		try {
    	    	rawImage = decoder.readImage(new ByteArrayInputStream(data_));
    		} catch (IOException e) {
    	   	    Log.error("Decoding jpeg image using imageio failed: "+e.getMessage()+". Will try using encoder com.sun.image.codec.jpeg.JPEGImageDecoder.");
    	   	    codecFallBack = true;
	   	    	decoder.loadFromBytes(data_);
    	   	    rawImage = decoder.toBufferedImage();
    		}
	    			    	   	    
    		if (rawImage!=null) {
    	    	// An image whose color model is already RGB is never converted as CMYK, even after
    	    	// the fallback.
    	    	boolean convert = codecFallBack || ImageConverter.isCmyk(rawImage);

    	    	ColorModel colorModel = rawImage.getColorModel();
    	    	if (colorModel.getColorSpace().getType()==ColorSpace.TYPE_RGB)
    	    		convert = false;
    	    	int componentCount = colorModel.getNumComponents();
    	    	
    	    	if (convert) {
    	    		if (ImageConverter.isCmyk(rawImage))
    	    			rawImage = ImageByteConverter.convertImageType(rawImage, BufferedImage.TYPE_INT_RGB, GraphicsState.getRenderingHints());
    	    	} else if (componentCount == 4 && colorModel.getPixelSize() == 32) {
    	    		rawImage = ImageConverter.toInterleavedRgb(rawImage);
    	    	}
    	    	
    	    	if (rawImage.getType() != BufferedImage.TYPE_INT_RGB) {
    	    		if (componentCount==4) {
    	    			Raster rt = ImageByteConverter.convertIccRaster(rawImage.getWidth(), rawImage.getHeight(), rawImage.getRaster(), (ICC_ColorSpace)type, GraphicsState.getRenderingHints());
    	    			rawImage = new BufferedImage(rawImage.getWidth(), rawImage.getHeight(), BufferedImage.TYPE_INT_RGB);
    	    			rawImage.setData(rt);
    	    		} else {
    	    			rawImage = ImageByteConverter.convertImageType(rawImage, BufferedImage.TYPE_INT_RGB, GraphicsState.getRenderingHints());
    	    		}
    	    	}
    		}
    	} catch (Exception e) {
    		rawImage = null;
    		Log.exception(e);
    	}
    	return rawImage;
    }
	
	/**
	 * copies the pixels of the image where the 1-bit mask lets them through into a new ARGB image
	 */
	private final BufferedImage applyStencilMask(BufferedImage img_, BufferedImage mask_, boolean hideUnset_) {
		Raster smask = mask_.getRaster();
		// Only byte-backed masks, transfer type 0 (DataBuffer.TYPE_BYTE), are handled; for any
		// other mask the image is returned unmasked.
		if (smask.getTransferType() == 0) {
			byte[] sdata = ((DataBufferByte) smask.getDataBuffer()).getData();
			if (img_.getType()!=BufferedImage.TYPE_INT_RGB)
				img_ = ImageByteConverter.convertImageType(img_, BufferedImage.TYPE_INT_RGB, GraphicsState.getRenderingHints());
	        
            int smw = mask_.getWidth();
            int smh = mask_.getHeight();
            int di = img_.getWidth();
           	int dj = img_.getHeight();
           	// When the sizes differ, mask coordinates are scaled into the image by the larger
           	// ratio: a 200x100 image under a 100x50 mask gives scale 2, so mask pixel (10,5) reads
           	// image pixel (20,10).
           	float scale = 1;
           	if (di != smw || dj != smh) {
           		scale = Math.max((float)di/smw, (float)dj/smh);
           	}
       	 			
	        // The result has the mask's size and starts fully transparent; only pixels the mask
	        // lets through are copied, opaque.
	        BufferedImage masked = new BufferedImage(smw, smh, BufferedImage.TYPE_INT_ARGB);
	        Raster raster = img_.getRaster();
	        WritableRaster maskedRaster = masked.getRaster();
	        // Mask rows are padded to whole bytes, so both a 10 and a 16 pixel row span 2 bytes.
	        int sw = smw;
	        if ((sw&7) != 0) 
	        	sw += 8;
	        int span = sw >> 3;
	        int off = 0;
	        int[] pixbuf = new int[3];
	        int[] bits = { 128, 64, 32, 16, 8, 4, 2, 1 };
	        for (int y = 0; y < smh; ++y) {
	        	int yi = (int)(scale*y);
                for (int x = 0; x < smw; x++) {
                	int xi = (int)(scale*x);
                    byte smv = sdata[off + (x >> 3)];
                    boolean hide;
                    // With hideUnset_ a clear bit hides the pixel, otherwise a set bit does;
                    // bits[x & 7] picks each bit from the most significant end of its byte.
                    if (hideUnset_)
                        hide = (smv & bits[x & 7]) == 0;
                    else
                        hide = (smv & bits[x & 7]) != 0;
                    if (!hide && (xi<di && yi<dj)) {
                        raster.getPixel(xi, yi, pixbuf);
    	                maskedRaster.setPixel(x, y, new int[]{pixbuf[0], pixbuf[1], pixbuf[2], 255});
                    }
                }
                off += span;
            }
			// Both inputs are flushed because the caller replaces the image with the masked
			// result.
			img_.flush();
			mask_.flush();
			return masked;
	    }
	    Log.warn("unsupported datatype of mask image data. datatype="+smask.getTransferType());
	    return img_;
	}

	/**
	 * renders a form XObject with its own resources and matrix
	 */
	private final void renderForm(PdfDictionary form_) throws ParseException {
		float[] defaultMatrix = new float[]{1,0,0,1,0,0};
		boolean isIdentity = true;
		
		// A non-identity /Matrix is multiplied in front of the current matrix, whose old value is
		// saved under the current depth and restored after the form.
		PdfObject matrixRaw = form_.getResolved("Matrix");
		float[] matrix;
		if (matrixRaw!=null) {
			if (!(matrixRaw instanceof PdfArray)) {
				throw new ParseException("type of form matrix isn't supported yet: "+matrixRaw.getClass().getName(),0);
			}
			matrix = ((PdfArray)matrixRaw).toFloatArray();
			isIdentity = ByteUtil.sameValues(matrix, defaultMatrix);
		} else {
			matrix = defaultMatrix;
		}

		if (matrixRaw!=null && !isIdentity){
			Matrix oldCTM = this.graphicsState.getCtm();
			this.savedMatrices.put(new Integer(this.formDepth),oldCTM);

			float[][] mn = Matrix.multiply(new float[][]{
					{matrix[0],matrix[1],0},
					{matrix[2],matrix[3],0},
					{matrix[4],matrix[5],1}
			}, new float[][]{
					{(float)oldCTM.values[0][0],(float)oldCTM.values[0][1],(float)oldCTM.values[0][2]},
					{(float)oldCTM.values[1][0],(float)oldCTM.values[1][1],(float)oldCTM.values[1][2]},
					{(float)oldCTM.values[2][0],(float)oldCTM.values[2][1],(float)oldCTM.values[2][2]}
			});
			this.graphicsState.setCtm(new Matrix(mn));
		}
		
		// The caller's tables are parked under the current depth and the form gets empty ones,
		// filled only from its own /Resources, so page fonts, images and color spaces are not
		// visible inside the form unless it lists them.
		Integer key = new Integer(this.formDepth);
		// save states for current Do/Form:
		this.savedFonts.put(key,this.fonts);
		this.savedXObjects.put(key,this.xObjects);
		this.savedColorSpaces.put(key,this.colorSpaces);
		this.savedShadings.put(key,this.shadings);
		this.savedPatterns.put(key,this.patterns);
		this.formDepth++; // increment depth for subsequent /XObjects/Do
		
		this.fonts = new Hashtable();
		this.xObjects = new Hashtable();
		this.colorSpaces = new Hashtable();
		this.shadings = new Hashtable();
		this.patterns = new Hashtable();
		
		PdfObject resourcesRaw = form_.getResolved("Resources");
		if (resourcesRaw!=null && (resourcesRaw instanceof PdfDictionary)) {
			this.loadResources((PdfDictionary)resourcesRaw, true);
		}
		// The form stream is executed by parseContent and its commands are not kept, so a replayed
		// Do renders the form again from its stream.
		this.parseContent(form_.getDecodedStream());
		
		this.formDepth--;
		key = new Integer(this.formDepth);
		
		// The matrix is only restored when one was saved under this depth.
		Matrix oldCTM = (Matrix) this.savedMatrices.get(key);
		if (oldCTM!=null)
			this.graphicsState.setCtm(oldCTM);
		
		this.fonts = (Hashtable) this.savedFonts.get(key);
		this.xObjects = (Hashtable) this.savedXObjects.get(key);
		this.colorSpaces = (Hashtable) this.savedColorSpaces.get(key);
		this.shadings = (Hashtable) this.savedShadings.get(key);
		this.patterns = (Hashtable) this.savedPatterns.get(key);
		// Back at depth 0 every saved table is emptied.
		if (this.formDepth==0){
			this.savedMatrices.clear();
			this.savedFonts.clear();
			this.savedXObjects.clear();
			this.savedColorSpaces.clear();
			this.savedShadings.clear();
			this.savedPatterns.clear();
		}
	}

	/**
	 * draws an image into the unit square of the current transformation matrix
	 */
	private final void drawImage(BufferedImage image_) {
		if (image_ == null) return;

		int iw=image_.getWidth();
		int ih=image_.getHeight();
		AffineTransform at = null;
		AffineTransform old = this.graphics.getTransform();
		// a holds the current matrix: rows 0 and 1 carry scale and shear, row 2 the translation;
		// the image's iw x ih pixels are mapped onto the unit square of that matrix.
		double[][] a = this.graphicsState.getCtm().values;
		boolean flip = false;
		
		// When both scales are negative and the shears are small (−2 < a10 < 0 and 0 < a01 < 10),
		// the shears are set to zero in the array getCtm returned.
		if (a[0][0]<0 && a[1][1]<0 && a[1][0]>-2 && a[1][0]<0 && a[0][1]>0 && a[0][1]<10) {
			a[0][1] = 0;
			a[1][0] = 0;
		}
		
		float xpos = 0, ypos = 0;
		
		// Three placements follow: positive a10 with negative a01 and a zero scale product; a 90
		// degree rotation with both shears positive; and negative shears, each with its own
		// transform and offset. The plain unsheared case with a nonzero y scale goes to the flip
		// below.
		if (a[0][1]<0 && a[1][0]>0 && a[0][0]*a[1][1] == 0){
			at = new AffineTransform(a[0][0]/iw, a[0][1]/iw, -a[1][0]/ih, a[1][1]/ih, a[2][0]+a[1][0], a[2][1]);	
		} else if (!(a[0][1] < 0) && !(a[1][0] < 0)) {
			if (a[0][0]*a[0][1] == 0 && a[1][1]*a[1][0] == 0 && a[0][1]>0 && a[1][0]>0) { // rotated by 90 degrees
				double[][] m = Matrix.multiply(new double[][] {
						{-1.0F/iw, 0.0, 0.0},
						{0.0, 1.0F/ih, 0.0}, 
						{1.0F/iw, 0.0, 1.0}},
						new double[][] {{a[0][0], a[0][1], 0.0}, {a[1][0], a[1][1], 0.0}, {0.0, 0.0, 1.0}});
				at = new AffineTransform(m[0][0], m[1][0], m[0][1], m[1][1], m[2][0], m[2][1]);
				xpos = (float)(a[2][0]-image_.getHeight()*m[0][1]);
				ypos = (float)a[2][1];
			} else if (a[1][1]!=0) {
				flip = true;
			}
		} else {
			double[][] m = Matrix.multiply(new double[][] {
					{1.0F/iw, 0.0, 0.0},
					{0.0, -1.0F/ih, 0.0}, 
					{0.0, 1.0F/ih, 1.0}},
					new double[][] {{a[0][0], a[0][1], 0.0}, {a[1][0], a[1][1], 0.0}, {0.0, 0.0, 1.0}});
			at = new AffineTransform(m[0][0], m[0][1], m[1][0], m[1][1], m[2][0], m[2][1]);
			xpos = (float)(a[2][0]-image_.getHeight()*m[1][0]);
			ypos = (float)a[2][1];
			if ((!(a[0][0] < 0) || !(a[1][0] < 0) || !(a[0][1] > 0) || !(a[1][1] < 0)) && a[1][1]!=0) {
				ypos = (float)(ypos+a[1][1]);
			}
		}
		
		// combine all transformations including the image resolution:
		if (at==null)
			at = new AffineTransform(a[0][0]/iw, a[0][1]/iw, a[1][0]/ih, a[1][1]/ih, a[2][0], a[2][1]);
		// The pixel transform is moved to start at the image's far edge and its y scale negated.
		// For a matrix 200 0 0 100 50 60 and a 400x200 image the scale is 0.5 both ways, xpos is
		// 50 and ypos 60 + 200×0.5 = 160, so the rows run from y 160 down to 60 and renderPage's
		// flip shows them upright.
		if (flip) {
			double[] mtd = new double[6];
			at.getMatrix(mtd);
			xpos = (float)(mtd[4]+mtd[1]*image_.getWidth());
			ypos = (float)(mtd[5]+image_.getHeight()*mtd[3]);
			
			if (mtd[0]>0 && mtd[1]>0 && mtd[2]>0 && mtd[3]<0) {
				mtd[2]=-mtd[2];
			}
			mtd[3]=-mtd[3];
			mtd[4]=0;
			mtd[5]=0;
			at = new AffineTransform(mtd);
		}
		
		// The composite and transform are put back afterwards, which also undoes the translation
		// to xpos, ypos.
		Composite oc = this.graphics.getComposite();
		this.graphics.getClip();
		try {
			this.graphics.translate(xpos,ypos);
			this.graphics.drawImage(image_, at, null);
		} catch (Exception ee) {
			Log.exception(ee,"error while processing image");
		}
		this.graphics.setTransform(old);
		this.graphics.setComposite(oc);
	}
	
	// type_: 0 = fill, 1 = stroke, 2 = fill and stroke
	private final void paintShape(Shape shape_, int type_, float fa, float sa) { 
        // Fill uses the fill paint and fill alpha, stroke the state's stroke, stroke paint and
        // stroke alpha; an alpha of exactly 1 keeps the current composite. The stroke and
        // composite of the graphics are restored afterwards, the paint is not.
        Composite oc = this.graphics.getComposite();
    	
    	if (type_==0 || type_==2) {
            Paint fillPaint = this.graphicsState.getFillPaint();
            this.graphics.setPaint(fillPaint);
        	if (fa != 1f){
        		this.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fa));
        	}
        	this.graphics.fill(shape_);
        }

        if (type_==1 || type_==2) {
            Stroke si = this.graphics.getStroke();
            Stroke so = this.graphicsState.getStroke();
        	Paint strokePaint = this.graphicsState.getStrokePaint();
        	this.graphics.setStroke(so);
        	this.graphics.setPaint(strokePaint);
        	if (sa != 1f){
        		this.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, sa));
        	}
        	this.graphics.draw(shape_);
        	this.graphics.setStroke(si);
        }
        this.graphics.setComposite(oc);
    }	
	
	// 1 = dictionary, 2 = array, 3 = operator or plain operand, 4 = EOF marker, 0 = other
	private final int classifyToken(int first_, int second_) {
		if (first_=='<' && second_=='<') return 1;	
	    if (first_=='[') return 2;
	    if (first_==4) return 4;
		// Numbers, names and single < or ( strings give 0; the two quote operators count as
		// operator tokens although they are not letters.
		if (first_!='\"' && first_!='\'') {
			if ((first_>='A' && first_<='Z') || (first_>='a' && first_<='z')) return 3;
			return 0;
		}
	    return 3;
	}
	
	/**
	 * get or set the zoom factor for the viewer
	 */
	public void setZoom(float zoom_){
		// Non-positive and unchanged values are ignored; a change marks the layout invalid and
		// recomputes the panel size without switching the page.
		if (zoom_!=this.zoom && zoom_>0){
			this.zoom = zoom_;
			this.layoutValid = false;
			this.updatePageLayout(this.currentPage,this.zoom,false);
		}
	}
	public float getZoom(){
        return this.zoom;
	}
	
	/**
	 * JBIG2 image streams are only decoded while this is enabled (default true).
	 * @param enabled_ set to true or false
	 */
	public void setJbig2Enabled(boolean enabled_){
		this.jbig2Enabled = enabled_;
	}

	public void setTwoPageMode(boolean mode_){
		// Two-page and continuous views exclude each other, so turning one on turns the other off.
		// The repaint passes getGraphics, which is null while the panel is not displayable, in
		// which case paintPage only logs a warning.
		if (this.twoPage!=mode_){
			this.twoPage = mode_;
			if (this.twoPage) this.continuous = false;
			this.layoutValid = false;
			this.paintComponent(this.getGraphics());
		}
	}
	
	/**
	 * switches between the single 1-page and the continuous view, where all pages are rendered in a column
	 */
	public void setContinuous(boolean mode_){
		// Also starts or stops the cleaner thread to match the new mode.
		if (this.continuous!=mode_){
			this.continuous = mode_;
			if (this.continuous) this.twoPage = false;
			this.updateCleaner();
			this.layoutValid = false;
			this.paintComponent(this.getGraphics());
		}
	}

	public void setPage(int page_) {
		this.showPage(page_,true);
	}
	
	/**
	 * Throws IndexOutOfBoundsException outside 0 to count − 1. In the continuous view the
	 * enclosing scroll pane scrolls to the zoomed heights of the earlier pages plus (page − 1)
	 * gaps, so page 2 of 842 high pages at zoom 1 scrolls to 1684 + 20 = 1704. Changing the page
	 * releases the old page's fonts, drops recordings and the image cache, and repaints only with
	 * forView_.
	 */
	private final void showPage(int page_, boolean forView_) {
		if (document==null) return;
		int np = this.document.getPageCount();
		if (page_<0 || page_>=np)
			throw new IndexOutOfBoundsException("page index "+page_+" is not betweeen 0 and "+(np-1));
		
		if (continuous && np>1){
			Container parent = this.getParent();
			if (parent!=null){
				int pageTop = 0;
				int vh = (int)(parent.getBounds().getHeight());

				if (parent instanceof JViewport) {
					Container p2 = parent.getParent();
					if (p2 instanceof JScrollPane) {
						JScrollBar scrollBar = ((JScrollPane)p2).getVerticalScrollBar();
						for (int a=0; a<page_; a++) {
							pageTop+=(int)(this.document.getPage(a).getEffectiveHeight()*zoom);
						}
						scrollBar.setValue((int)(pageTop+(page_-1)*(pageGap*zoom)));
					}
				}
			}
		}
		if (page_!=this.currentPage) {
			PdfPage pdfPage = this.getPageAt(this.currentPage);
			if (pdfPage!=null) pdfPage.releaseFonts();
			this.currentPage = page_;
			this.pageCommands = null;
			this.clearImageCache();
			this.layoutValid = false;
			if (forView_) this.paintComponent(this.getGraphics());
		}
	}

	public void setDocument(PdfSignatureWriter document_) {
		// The previous document's tables and buffers are cleared before the layout for page 0 at
		// zoom 1 is computed, so a zoom set earlier is reset to 1.
		this.document = document_;
		this.currentPage = 0;
		this.dispose();
		this.updatePageLayout(0,1,true);
	}

	public int getPage() {
		return this.currentPage;
	}

	public PdfSignatureWriter getDocument(){
		return this.document;
	}

	public PdfPage getPageAt(int page_) {
		return null==this.document?null:this.document.getPage(page_);
	}
	
	public Dimension getPageSize() {
		return this.getPageAt(this.currentPage).getDimension();
	}
	
	public void refresh(){
		// The next paint decodes images and renders the buffers again; recorded page commands are
		// kept.
		this.clearImageCache();
		this.disposeBuffers();
	}

	private final void disposeBuffers() {
		// The cleaner thread is stopped together with the continuous page images it trims;
		// updateCleaner starts a new one on the next continuous paint.
		if (this.pageBuffer!=null){
			this.pageBuffer.flush();
			this.pageBuffer = null;
		}
		if (this.pageImages!=null){
			if (this.cleaner!=null){
				this.cleaner.shutdown();
				this.cleaner = null;
			}
			for (int i=0; i<this.pageImages.length; i++){
				if (this.pageImages[i]!=null) {
					this.pageImages[i].flush();
					this.pageImages[i] = null;
				}
			}
			this.pageImages = null;
		}
	}

	private final void clearImageCache() {
		// Each cached image is flushed, then the cache is emptied and the size count and full flag
		// reset so caching starts over.
		Enumeration ex = this.imageCache.keys();
		while (ex.hasMoreElements()) {
			Object key = ex.nextElement();
			((BufferedImage) this.imageCache.get(key)).flush();
		}
		this.imageCache.clear();
		this.cacheSize = 0;
		this.cacheFull = false;
	}

	@Override
	protected void paintComponent(final Graphics graphics_) {
		// Painting runs on the event dispatch thread: called there it paints at once, otherwise
		// the paint is queued with invokeLater. An OutOfMemoryError sets outOfMemory, after which
		// only the background is painted, and queues a revalidate, a repaint and a message dialog.
		if (this.outOfMemory){
            super.paintComponent(graphics_);
			return;
		}
		if (SwingUtilities.isEventDispatchThread()) {
			try {
				this.paintPage(graphics_);
			} catch (OutOfMemoryError aa){
				this.outOfMemory = true;
	            SwingUtilities.invokeLater(new Thread(){
	            	@Override
	            	public void run() {
	        			PdfRenderer.this.validate();
	        			PdfRenderer.this.getParent().repaint();
	        			JOptionPane.showMessageDialog(PdfRenderer.this.getParent(), Messages.getMessage(10600028));
	            	}
	            });
			}
			return;
		}
	    SwingUtilities.invokeLater(new Runnable() {
	        public void run () {
				try {
					PdfRenderer.this.paintPage(graphics_);
				} catch (OutOfMemoryError aa){
					PdfRenderer.this.outOfMemory = true;
		            SwingUtilities.invokeLater(new Thread(){
		            	@Override
		            	public void run() {
		        			PdfRenderer.this.validate();
		        			PdfRenderer.this.getParent().repaint();
		        			JOptionPane.showMessageDialog(PdfRenderer.this.getParent(), Messages.getMessage(10600028));
		            	}
		            });
				}
	        }
	    });			
	}
	
	private final void renderToBuffer(int wd_, int ht_){
        // Renders again until the volatile buffer keeps its contents, recreating it when it no
        // longer fits the graphics configuration. Parse errors are logged and the partial page
        // kept.
        do {
   			if (this.pageBuffer.validate(this.getGraphicsConfiguration()) == VolatileImage.IMAGE_INCOMPATIBLE) {
   				this.pageBuffer = this.createVolatileImage(wd_, ht_); 
   			}
            Graphics2D g2d = this.pageBuffer.createGraphics();
            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, wd_, ht_);
            try {
            	// Two-page view: the current page and the next are rendered side by side,
            	// separated by a background-colored gap, and a missing second page leaves a
            	// background area.
            	if (this.twoPage && this.document.getPageCount()>1){
            		boolean background = true;
            		int start = this.currentPage;
            		int end = this.currentPage;
            		int h = 0, w = 0;
            		for (int no=start; no<end+2; no++){
            			// currentPage is switched to each page during its render because n, gs and
            			// the annotation code read it; it is set back to the first page
            			// afterwards.
            			this.currentPage = no;
            			PdfPage page = null;
            			if (no>-1 && no<this.getNumberOfPages())
            				page = this.getPageAt(no);
            			if (page!=null){
            				w=page.getEffectiveWidth();
            				h=page.getEffectiveHeight();
            				this.renderPage(g2d,page,no,false,background);
            				g2d.translate(w,0);
            				g2d.setColor(this.getBackground());
            				g2d.fillRect(0,0,this.pageGap,h);
            				g2d.translate(this.pageGap,0);
            			} else {
            				g2d.setColor(this.getBackground());
            				g2d.fillRect(0,0,w,h);
            			}
            			background = false;
            		}
            		this.currentPage = end;
            	} else {
            		this.renderPage(g2d,this.getPageAt(this.currentPage),this.currentPage,false,true);
            	}
            } catch (ParseException e) {
            	Log.error(e.getMessage());			
            }
    		g2d.dispose();
        } while (this.pageBuffer.contentsLost());	
	}
	
	protected void paintPage(Graphics g_) {
		if (g_ == null){
			Log.warn("PDFRenderer.renderInThread was called with null graphics.");
			return;
		}
		if (document == null){
			Log.warn("PDFRenderer.renderInThread was called with null PDF-doc.");
			return;
		}
		// An invalid layout drops all buffers and revalidates the parent before drawing.
		if (!layoutValid){
			this.disposeBuffers();
			this.getParent().validate();
			layoutValid = true;
		}
		super.paintComponent(g_);
		g_.setColor(this.getBackground());

		if (this.document == null) return;
		int np = this.getNumberOfPages();
		// Continuous view: pages are stacked with zoomed gaps, and only pages overlapping the
		// visible range, from the scroll value down one viewport height, are rendered, once each,
		// into pageImages; later paints reuse those images.
		if (continuous && np>1){
			
			if (this.pageImages==null)
				this.pageImages = new BufferedImage[np];
			
			this.updateCleaner();

            Container parent = this.getParent();
			int vh = (int)(parent.getBounds().getHeight());
            int off = 0;
			if (parent instanceof JViewport) {
				Container p2 = parent.getParent();
				if (p2 instanceof JScrollPane) {
					off = ((JScrollPane)p2).getVerticalScrollBar().getValue();
				}
			}
			int pageTop = 0;
            int pageBottom = 0;
			int bottom = off+vh;
			int pg = 0;
			for (int page=0; page<np; page++) {
				PdfPage docPage = this.document.getPage(page);
				boolean inView = false;
				int ph = (int)(docPage.getEffectiveHeight()*zoom);
				int pw = (int)(docPage.getEffectiveWidth()*zoom);
				// pageBottom still holds the previous page's bottom here, so pg ends as the page
				// shown at the middle of the view; it becomes currentPage after the loop.
				if (off+(vh/2)>pageBottom){ // page in the middle of the view
					pg = page;
				}
				pageBottom = pageTop+ph;
				// A page is in view when it holds the top of the view, lies wholly inside it or
				// holds its bottom.
				if (pageTop<=off && off<pageBottom) inView = true;
				else if (off<pageTop && bottom>pageBottom) inView = true;
				else if (pageTop<bottom && bottom<pageBottom) inView = true;
				
				if (inView){
					if (pageImages[page]==null){
						pageImages[page] = new BufferedImage(pw,ph,BufferedImage.TYPE_INT_RGB);
						Graphics2D g2d = pageImages[page].createGraphics();
						g2d.setColor(Color.white);
						g2d.fillRect(0, 0, pw, ph);
						try {
							this.renderPage(g2d,docPage,page,false,true);
						} catch (Exception e) {
							Log.error("couldn't render pdf page "+page);
						}
						g2d.dispose();
					}
					if (pageImages[page]!=null){
						g_.drawImage(pageImages[page],0,pageTop,this);
					}
					g_.setColor(this.getBackground());
					g_.fillRect(0,pageBottom,pw,(int)(pageGap*zoom));
				}
				// The loop stops at a page that covers the whole view, since every later page
				// starts below it.
				if (pageTop<=off && bottom<pageBottom) break;
				pageTop+=ph+(int)(pageGap*zoom);
			}
			this.currentPage = pg;
			return;
		}
		// Layouts up to 5000x6000 pixels go through the volatile buffer, which is re-rendered only
		// when it was restored or had to be recreated; larger layouts render straight into the
		// panel's graphics on every paint.
		if (pageWidth<5000 && pageHeight<6000) {
			do {
				// A buffer that validates as IMAGE_OK is drawn without rendering.
				int valid = this.pageBuffer==null ? VolatileImage.IMAGE_INCOMPATIBLE : this.pageBuffer.validate(this.getGraphicsConfiguration());
				if (valid == VolatileImage.IMAGE_RESTORED) {
					this.renderToBuffer(this.pageWidth, this.pageHeight);
				} else if (valid == VolatileImage.IMAGE_INCOMPATIBLE) {
					// check size, it might have changed:
					this.updatePageLayout(this.currentPage, this.zoom, false);
					if (pageWidth<1 || pageHeight<1) {
						Log.warn("Image size too small to paint.");
						return;
					}
					this.pageBuffer = this.createVolatileImage(this.pageWidth, this.pageHeight);
					this.renderToBuffer(this.pageWidth, this.pageHeight);
				}
				g_.drawImage(this.pageBuffer, 0, 0, this);			
			} while (this.pageBuffer.contentsLost());
		} else {
			try {
				this.renderPage((Graphics2D)g_,this.getPageAt(currentPage),currentPage,false,true);
			} catch (Exception e) {
				Log.exception(e);
			}
		}
    }

	public int getNumberOfPages() {
		return null==this.document?0:this.document.getPageCount();
	}
	public PageFormat getPageFormat(int pageIndex_) throws IndexOutOfBoundsException {
        PageFormat format = new PageFormat();
        Paper paper = new Paper();
        // Every page is offered on A4 paper: 210 x 297 mm at 72 points per inch give 210 / 25.4 ×
        // 72 ≈ 595.28 by 297 / 25.4 × 72 ≈ 841.89 points.
        paper.setSize(595.275590551181, 841.8897637795275); // A4 in points
        format.setPaper(paper);
		return format;
	}
	public Printable getPrintable(int pageIndex_) throws IndexOutOfBoundsException {
		return this;
	}
	public int print(Graphics graphics_, PageFormat pageFormat_, int pageIndex_) {
		if (pageIndex_ < 0 || pageIndex_ >= this.getNumberOfPages()) {
			return Printable.NO_SUCH_PAGE;
		}
		// Each printed page first re-runs the layout with that page selected, which like any page
		// change drops recordings and the image cache, and renders with onlyForPrinter_ so
		// annotations without the print flag are left out. Parse errors are logged and the page
		// still counts as printed.
		this.updatePageLayout(pageIndex_,this.zoom,true);
		try {
			this.renderPage((Graphics2D)graphics_, this.getPageAt(pageIndex_), pageIndex_, true, true);
		} catch (ParseException pe) {
			Log.error("Rendering for printing failed: "+pe.getMessage());
			Log.exception(pe);
		}
		return Printable.PAGE_EXISTS;
	}
	
	/**
	 * Operand tokens are decoded as UTF-8; a JVM without UTF-8 would be broken, so that case
	 * becomes an IllegalStateException.
	 */
	private final String decodeString(byte[] data){
		try {
			return new String(data,"UTF-8");
		} catch (UnsupportedEncodingException e) {
		    throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
		}
	}
	
	/**
	 * Throws NumberFormatException for tokens that are no number; executeOperator's callers let it
	 * propagate.
	 */
	private final float parseFloat(byte[] data){
		try {
			String str = new String(data,"UTF-8");
			return Float.parseFloat(str);
		} catch (UnsupportedEncodingException e) {
		    throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
		}
	}
	
	/**
	 * Background thread that frees continuous-view page images far from the current page, once a
	 * second.
	 */
	private class CacheCleaner extends Thread {

		/**
		 * running is cleared by shutdown and read by updateCleaner to decide whether a new thread
		 * is needed.
		 */
		private boolean running = false;
		private boolean finished = false;

		public CacheCleaner(){
			setName("PDFRenderer-CacheCleanThread");
		}
		@Override
		public synchronized void start(){
			this.running = true;
			this.finished = true;
			super.start();
		}
		public void shutdown(){
			this.running = false;
		}
		
		public boolean isRunning() {
			return this.running;
		}
		
		@Override
		public void run() {
			// runs as long as the continuous view and the cache cleaning are enabled:
			while (this.running) {
				if (continuous && cacheCleanEnabled) {
					int np = getNumberOfPages();
					// Works only while pageImages has one slot per page of the current document.
					if (pageImages!=null && np == pageImages.length){
						// oriented on zoom level:
						int cleanRange = Math.min((int)(8f/zoom),50);
						int startIdx = 0;
						int clearRangeTop = currentPage-cleanRange;
						int clearRangeBottom = currentPage+cleanRange;
						int endIdx = np;
						// clears before visible page 
						for (int i=startIdx; i<clearRangeTop; i++) {
							if (pageImages[i]!=null) {
								pageImages[i].flush();
								pageImages[i] = null;
							}
						}
						// clears after visible page
						for (int i=clearRangeBottom; i<endIdx; i++) {
							if (pageImages[i]!=null) {
								pageImages[i].flush();
								pageImages[i] = null;
							}
						}
					}
					try {
						Thread.sleep(1000);	
					} catch (InterruptedException e){
					}
				}
				// The loop ends once shutdown clears the flag, or when the view leaves continuous
				// mode or cache cleaning is turned off.
				this.running = this.running && (continuous && cacheCleanEnabled);
			}
			this.running = false;
			this.finished = true;
		}
	}
}
