package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class represents a page in a PDF document.
 *  
 */
class PdfPage {
  
  
  private int objectNumber;
  
  private int generationNumber;
  
  private Rectangle mediaBox;

  private Rectangle cropBox;
  
  private PdfDictionary dictionary;
  
  private PdfDictionary pieceInfo;
  
  private PdfDictionary contents;
  
  private PdfDictionary resources;
  
  private ArrayList fonts;
  
  private boolean fontsLoaded = false;
  
  private ArrayList annotations;
  
  private PdfSignatureWriter reader;
  
  
  /**
   * Requires /Type to be exactly Page. Contents, Resources and Annots are read eagerly, and a
   * missing or unusable MediaBox fails construction.
   */
  public PdfPage(PdfSignatureWriter reader, int objectNumber, int generationNumber,
      PdfDictionary dict) throws ParseException {
    super();
    this.objectNumber = objectNumber;
    this.generationNumber = generationNumber;
    this.dictionary = dict;
    this.reader = reader;

    fonts = new ArrayList();
    annotations = new ArrayList();

    PdfName name = (PdfName) this.dictionary.get("Type");
  
    if (name == null) {
      throw new ParseException("PDF page object " + objectNumber + " has no type.", 0);
    }
    if (!name.getName().equals("Page")) {
      throw new ParseException("PDF page object " + objectNumber + " is not of type Page, but "
          + name, 0);
    }

    // load piece info
    pieceInfo = (PdfDictionary) this.dictionary.getResolved("PieceInfo");
    
    // load contents of page
    PdfObject contentObj = this.dictionary.getResolved("Contents");
    if (contentObj != null) {
      // extract content information. 
      if (contentObj instanceof PdfDictionary) {
        // stream object
        contents = (PdfDictionary) contentObj;
      } else if (contentObj instanceof PdfArray) {
        // array of stream objects
        concatenateContents((PdfArray) contentObj);
      } else {
        throw new ParseException("Unknwon object for Contents: "
            + contentObj.getClass().getName(), 0);
      }
      
    }

    // load resources dictionary
    PdfObject ref = this.dictionary.get("Resources");
    if (ref == null) {
      // With no page Resources, falls back to the reader's resources and then to an empty
      // dictionary, so resources is never null afterwards.
      resources = reader.getResources();
      if (resources == null) {
        resources = new PdfDictionary(reader);
      }
    } else {
      // we have a resources dictionary - ideally this is a direct
      // object, but we tolerate the pdf having the dictionary as
      // an indirect object.
      if (ref instanceof PdfReference) {
        // An indirect Resources entry is followed one level only.
        ref = reader.getObject(((PdfReference) ref).getObjectNumber()).getValue();
      }
      if (ref instanceof PdfDictionary) {
        resources = (PdfDictionary) ref;
      } else {
        throw new ParseException("Unknwon object for Resources: " + ref.getClass().getName(), 0);
      }
    }
    if (resources.get("ColorSpace") != null) {
      // color spaces are not evaluated
    }

    // load annotations
    PdfObject annotsObj = this.dictionary.getResolved("Annots");
    if (annotsObj != null) {
      if (annotsObj instanceof PdfArray) {
        PdfObject obj = null;
        PdfArray annots = (PdfArray) annotsObj;
        for (int j = 0; j < annots.size(); j++) {
          obj = annots.get(j);
          if (obj instanceof PdfReference) {
            // Indirect annotations are stored resolved, so later code sees dictionaries or other
            // values, never references.
            PdfObject2 annotation = reader.getObject(((PdfReference) obj).getObjectNumber()).getValue();
            annotations.add(annotation);
          } else if (obj instanceof PdfDictionary) {
            // no indirect
            annotations.add(obj);
          } else if (obj == null) {
            Log.warn("null object in annotation array.");
          } else {
            Log.warn("unknown type of object in annotation array. type is " + obj.getClass().getName());
          }
        }
      } else {
        throw new ParseException("Unknown object for Annots: " + annotsObj.getClass().getName(), 0);
      }
    }
    // Loaded eagerly so that a page without a usable MediaBox is rejected at construction.
    loadMediaBox();

  }
  
  /**
   * Concatenate the content streams specified in the given array.
   * 
   * @param contentArray array of references to content objects
   */
  private final void concatenateContents(PdfArray contentArray) throws ParseException {
    
    byte assembledContents[] = new byte[0];
    PdfReference ref;

    // Every entry must be a reference to a stream dictionary, otherwise a ClassCastException is
    // thrown.
    for (int j = 0; j < contentArray.size(); j++) {
      ref = (PdfReference) contentArray.get(j);
      byte[] cs = ((PdfDictionary) reader.getObject(ref.getObjectNumber()).getValue()).getDecodedStream();

      // separate the streams by a space so that the contents of adjacent
      // streams do not run together
      
      int prefixLength = assembledContents.length + 1;
      // A space is added before each stream, the first one included. For streams of 3 and 2 bytes
      // the result is " xxx yy", 7 bytes.
      byte[] extendedContents = new byte[prefixLength];
      System.arraycopy(assembledContents, 0, extendedContents, 0, extendedContents.length - 1);
      extendedContents[extendedContents.length - 1] = (byte) ' ';
      
      assembledContents = new byte[prefixLength + cs.length];
      System.arraycopy(extendedContents, 0, assembledContents, 0, prefixLength);
      System.arraycopy(cs, 0, assembledContents, prefixLength, cs.length);
    }
    
    // The joined bytes are wrapped as an already decoded stream dictionary.
    contents = new PdfDictionary(reader, assembledContents, false);
  }

  /**
   * Extract the decoded content stream from this page object.
   *
   * @return a byte array containing the decoded stream or null if the page
   *         had no content
   * @throws ParseException if the decoded content of this page can not be computed
   */
  public byte[] getContentBytes() throws ParseException {
    if (contents == null) {
      return null;
    }
    return contents.getDecodedStream();
  }

  public int getRotation() {
    PdfNumber2 rotation = (PdfNumber2) dictionary.get("Rotate");
    return rotation == null ? 0 : rotation.intValue();
  }

  public Dimension getDimension() {
    Rectangle cropBox = getCropBox();
    if (cropBox == null) {
      return new Dimension(0, 0);
    }
    return new Dimension(cropBox.width, cropBox.height);
  }

  /**
   * Throws NullPointerException when no box can be loaded, unlike getDimension, which returns 0x0.
   */
  public int getCropWidth() {
    return getCropBox().width;
  }

  public int getEffectiveWidth() {
    Rectangle cropBox = (Rectangle) getCropBox();
    int width = 0;

    if (cropBox != null) {
      // At 90 or 270 degrees, positive or negative, width and height swap, e.g. Rotate -90 on a
      // 600x800 box gives a width of 800.
      if (Math.abs(getRotation()) % 180 == 90) {
        width = cropBox.height;
      } else {
        width = cropBox.width;
      }
    }

    return width;
  }

  public int getCropHeight() {
    return getCropBox().height;
  }

  public int getEffectiveHeight() {
    Rectangle cropBox = (Rectangle) getCropBox();
    int height = 0;

    if (cropBox != null) {
      if (Math.abs(getRotation()) % 180 == 90) {
        height = cropBox.width;
      } else {
        height = cropBox.height;
      }
    }
    return height;
  }

  public int getMediaBoxY() {
    return getMediaBox().y;
  }

  /**
   * Returns the mediaBox of the page, loading it on first use. If it cannot
   * be loaded, the error is logged and null is returned.
   *
   * @return the mediaBox rectangle or null
   */
  public Rectangle getMediaBox() {
    if (mediaBox == null) {
      try {
        loadMediaBox();
      } catch (ParseException ex) {
        Log.exception(ex);
      }
    }
    return mediaBox;
  }

  public int getCropX() {
    return getCropBox().x;
  }
    
  public int getCropY() {
    return getCropBox().y;
  }

  /**
   * Returns the cropBox of the page. If the CropBox is not present, the
   * mediaBox is returned (according to the PDF Reference). If it cannot be
   * loaded, the error is logged and null is returned.
   *
   * @return the cropBox rectangle or null
   */
  public Rectangle getCropBox() {
    if (cropBox == null) {
      try {
        loadCropBox();
      } catch (ParseException ex) {
        Log.exception(ex);
      }
    }
    return cropBox;
  }
  
  /**
   * Returns a flag indicating whether this page contains possible actions like 
   * JavaScript, file attachments etc. Action dictionaries are checked with
   * the reader's action validation.
   *
   * @return returns true if this page dictionary contains invalid actions
   */
  public boolean hasWarnings() {
    boolean hasActions = false;
    
    // check annotations in this page
    PdfDictionary annot;
    PdfObject obj;
    PdfName subtype;
    String actionType;
    for (Iterator iter = getAnnotationIterator(); iter.hasNext() && ! hasActions;) {
      obj = (PdfObject) iter.next();
      if (! (obj instanceof PdfDictionary)) {
        continue;
      }
      annot = (PdfDictionary) obj;
      actionType = "";
      if (annot.get("Type") != null) {
        actionType = ((PdfName) annot.get("Type")).getName();
        if (actionType.equals("Action")) {
          if ( ! reader.validateAction(annot) ) {
            hasActions = true;
            break;
          }
        }
      }
      // check for special subtypes
      subtype = (PdfName) annot.get("Subtype");
      if (subtype.getName().equals("FileAttachment") || subtype.getName().equals("Sound")
          || subtype.getName().equals("Movie")) {
        hasActions = true;
        // Subtype is assumed present; an annotation without one throws NullPointerException here.
        break;
      
      }
      // Action dictionary
      obj = annot.get("A");
      if (obj != null && obj instanceof PdfDictionary) {
        if ( ! reader.validateAction((PdfDictionary) obj) ) {
          hasActions = true;
          break;
        }
      }
      
      // Any additional-actions entry counts as an action without validation.
      if (annot.get("AA") != null) {
        hasActions = true;
        break;
      }
    }
    
    return hasActions;
  }
  
  /**
   * Returns an iterator for all annotations that belong to this page.
   *
   * @return an iterator through all annotations
   */
  public Iterator getAnnotationIterator() {
    return annotations.iterator();
  }
  
  /**
   * Returns a flag indicating whether this page contains annotations.
   *
   * @return true if the page contains one ore more annotations
   */
  public boolean hasAnnotations() {
    return annotations.size() > 0;
  }
  
  /**
   * Extract the page's media box, cropBox, art box or similar 
   * rectangle-like object.
   *
   * @param in the PdfObject to process
   * @param label the label for the error report
   * @return the corresponding rectangle
   */
  private final Rectangle resolveBox(PdfObject in, String label) throws ParseException {
    // convert from array to Rectangle object.
    // object may be an indirect one, so produce the
    // indirect object and take its value
    if (in instanceof PdfReference) {
      in = reader.getObject(((PdfReference) in).getObjectNumber()).getValue();
    }
    if (in instanceof PdfArray) {
      return toRectangle((PdfArray) in);
    } else {
      throw new ParseException("Cannot extract " + label + " from page dictionary", -1);
    }
  }

  
  public static final Rectangle toRectangle(PdfArray a) throws ParseException {
    float[] coords = a.toFloatArray();
    if (coords.length != 4) {
      throw new ParseException(
          "PDF rectangle has " + coords.length + " coordinates instead of 4.", 0);
    }
    // Corners are rounded and normalised, so [10 20 0.4 5.6] becomes x=0, y=6, w=10, h=14.
    int x1 = (int) Math.round(coords[0]);
    int y1 = (int) Math.round(coords[1]);
    int x2 = (int) Math.round(coords[2]);
    int y2 = (int) Math.round(coords[3]);
    int x = Math.min(x1, x2);
    int y = Math.min(y1, y2);
    int w = Math.abs(x1 - x2);
    int h = Math.abs(y1 - y2);
    return new Rectangle(x, y, w, h);
  }
  
  private final void loadMediaBox() throws ParseException {
    PdfObject mediaBoxObj = findInherited("MediaBox");
    mediaBox = resolveBox(mediaBoxObj, "MediaBox");
  }
  
  private final void loadCropBox() throws ParseException {
    PdfObject cropBoxObj = findInherited("CropBox");
    if (cropBoxObj == null) {
      // With no CropBox, the MediaBox rectangle object itself is shared, not copied.
      cropBox = getMediaBox();
    } else {
      cropBox = resolveBox(cropBoxObj, "CropBox");
    }
  }
  
  /**
   * Looks up the given key in the page dictionary and, if it is not
   * present there, in the parent dictionaries of the page tree.
   *
   * @param key the key to use
   * @return the PdfObject present at the given key, or null if not found
   */
  private final PdfObject findInherited(String key) throws ParseException {
    PdfObject dict = dictionary.get(key);
    PdfDictionary parent = dictionary;
    if (dict == null) {
      // key not found in this dictionary, so let us see if we have
      // a parent
      dict = null;
      boolean done = false;
      // Walks up the Parent chain until the key is found or a node has no parent. A cyclic Parent
      // chain without the key would loop forever.
      while (dict == null && !done) {
        PdfObject parentObj = ((PdfDictionary) parent).getResolved("Parent");
        if (parentObj == null) {
          // Orphan page - quit
          done = true;
        } else {
          parent = (PdfDictionary) parentObj;
          dict = parent.get(key);
        }
      }
    }
    return dict;
  }
  
  /**
   * Releases the fonts of this page and clears the font list. The fonts are
   * loaded again by the next call to {@link #prepareFonts()}.
   */
  public final void releaseFonts() {
    for (Iterator iter = fonts.iterator(); iter.hasNext(); ) {
      ((PdfFont) iter.next()).release();
    }
    fonts.clear();
    fontsLoaded = false;
  }
  
  /**
   * Loads font information from the page resources.
   */
  public void prepareFonts() throws ParseException {
    // Fonts are loaded once until releaseFonts resets the flag.
    if (! fontsLoaded) {
      // load fonts information
      PdfObject fontsRef = resources.getResolved("Font");
      
      if (fontsRef != null) {
        PdfDictionary fontDict;
        PdfObject fontObj;
        
        if (fontsRef instanceof PdfDictionary) {
          // ok
          fontDict = (PdfDictionary) fontsRef;
        } else {
          throw new ParseException("Unknown object for page fonts: " + fontsRef.getClass().getName(), 0);
        }
        
        PdfFont cmap = null;
        for (Iterator iter = fontDict.keyIterator(); iter.hasNext();) {
          String fontName = (String) iter.next();
          fontObj = fontDict.getResolved(fontName);
          PdfDictionary specificFontDict = null;
          if (fontObj instanceof PdfDictionary) {
            // ok
            specificFontDict = (PdfDictionary) fontObj;
          } else if (fontObj != null) {
            Log.info("unknown class for font dictionary '" + fontName + "' found: "
                + fontObj.getClass().getName());
          }
          
          if (specificFontDict != null) {
            cmap = new PdfFont(this.reader, specificFontDict, fontName);
            fonts.add(cmap);
          }
        }
      } else {
        // no font resources: collect the fonts of the form xobjects
        PdfDictionary xdict;
        PdfObject obj = resources.getResolved("XObject");
        if (obj != null && obj instanceof PdfDictionary) {
          xdict = (PdfDictionary) obj;
          for (Iterator it = xdict.keyIterator(); it.hasNext();) {
            obj = xdict.getResolved((String) it.next());
            if (obj instanceof PdfDictionary) {
              obj = ((PdfDictionary) obj).getResolved("Resources");
              if (obj instanceof PdfDictionary) {
                obj = ((PdfDictionary) obj).getResolved("Font");
                if (obj instanceof PdfDictionary) {
                  PdfObject fontObj;
                  PdfDictionary fontDict = (PdfDictionary) obj;
                  PdfFont cmap;
                  for (Iterator iter = fontDict.keyIterator(); iter.hasNext();) {
                    String fontName = (String) iter.next();
                    // For XObject fonts, the reader's font is reused first and the dictionary is
                    // parsed only when none is known.
                    cmap = reader.getFont(fontName);
                    if (cmap != null) {
                      fonts.add(cmap);
                    } else {
                      // no cmap found - parse font dictionary
                      fontObj = fontDict.getResolved(fontName);
                      if (fontObj instanceof PdfDictionary) {
                        cmap = new PdfFont(this.reader, (PdfDictionary) fontObj, fontName);
                        fonts.add(cmap);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Set even when no fonts were found, so a failed lookup is not repeated.
    fontsLoaded = true;
  }
  
  public Iterator getFontIterator() {
    return fonts.iterator();
  }
  
  public PdfDictionary getContents() {
    return contents;
  }
  
  public PdfDictionary getResources() {
    return resources;
  }
  
  public PdfDictionary getDictionary() {
    return dictionary;
  }

}
