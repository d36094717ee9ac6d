/*
 * Parses a PDF held in a byte array into cross-reference entries, trailers, lazily loaded indirect
 * objects and a flattened page list, appends an incremental update that adds a signature field
 * with a reserved Contents gap, and checks the document against PDF/A rules. The constructors call
 * parse, which runs readHeader and readXref (following Prev links and xref streams), then reads ID
 * and Encrypt from the trailer and builds the page list. Objects are parsed on demand by
 * loadObject from the offsets in xrefEntries and cached in objects. Signing takes two calls on one
 * instance: sign returns the bytes covered by the ByteRange and records the gap offsets, and
 * insertSignature then writes the encoded signature into pdfBytes at that gap. Existing signatures
 * are gathered from AcroForm fields and page annotations into PdfSignature objects, and validate
 * walks every xref entry, the raw bytes and the page fonts, adding Diagnostic entries to a report.
 */
package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * One instance holds the state of one document: the maps filled while parsing, the page list, the
 * signature lists and the offsets of the signing gap. New dictionaries, parsed objects and fonts
 * are given this instance as their owner, and references are resolved against it, so every object
 * read or created here depends on the maps of this instance.
 */
class PdfSignatureWriter implements AnnotationOwner {

	/** the document id from the trailer's ID entry */
    private String documentId;

	/** the raw pdf document */
	public byte[] pdfBytes;

	private final boolean strict = true;

	/** true if the trailer holds a non-null Encrypt entry */
	private boolean encrypted;

	/** true if the document is linearized */
	private boolean linearized;

	/** true once a cross reference stream has been read */
	private boolean checked;

	/**
	 * Null means the signature fields have not been collected; getSignatureCount and
	 * parseSignatures use that to trigger collectSignatureFields. createSignedDocument appends the
	 * new signature dictionary here, so after signing isSigned reports true on the same instance.
	 */
	private ArrayList signatureDicts;

	/**
	 * PdfSignature objects built by parseSignatures, sorted after construction; null means not
	 * parsed yet, which getSignatures and getSignatureRect use to trigger parsing. Its sorted
	 * order is the index space used by getSignatureRect.
	 */
	private ArrayList fieldList;

    /* Gets filled with the offsets of all objects in the PDF byte array. */
    private HashMap xrefEntries = new HashMap();

	/** The object which has a given object number. */
	private HashMap objects = new HashMap();

	/** pdf version */
	private String headerVersion = "1.6";

    /** byte offset of the xref section holding the catalog trailer */
    private int objectCount;

	/** byte offsets of the xref sections read */
	private Vector pendingObjects = new Vector();

	/** the pdf document trailer */
	private PdfDictionary trailer;

	/**
	 * Catalog dictionary cached by getRoot on first use; it is never refreshed afterwards, so a
	 * later change of the trailer's Root is not seen.
	 */
	private PdfDictionary root;

	/** document trailer objects */
	private Vector trailers = new Vector();

	/**
	 * Resources dictionary of the root Pages node, set by readPages and returned by getResources;
	 * it stays null when that node has no Resources entry.
	 */
	private PdfDictionary resources;

	/** the Encrypt dictionary */
	private PdfDictionary acroForm;

	/** the object with the lowest byte offset of a linearized document */
	private PdfDictionary firstPageXref;

	/** The next object number to assign. */
	private int nextObjectNumber;

	/**
	 * Absolute offsets in the signed file: byteRangeStart is the position of the opening bracket
	 * of the Contents hex string, byteRangeEnd the position just after its closing bracket, and
	 * byteRangeRemainder the number of bytes after the gap. createSignedDocument sets all three,
	 * and insertSignature reads them, so sign must run first on the same instance.
	 */
	private int byteRangeStart;
	private int byteRangeEnd;
	private int byteRangeRemainder;

	/** Fonts of the page tree resources by name */
	/**
	 * fonts, released on reset
	 */
	private HashMap fontMap = new HashMap();

	/** array of pages */
	/**
	 * the parsed pages
	 */
	private ArrayList pages = new ArrayList();

	/**
	 * Appearance settings of the signature to be added (position, images, texts, flags);
	 * setMetadata replaces it, and a null argument installs a default item with display turned
	 * off.
	 */
	private PDFAnnotationDataItem annotationItem = new PDFAnnotationDataItem();

	private boolean initialized = true;

	// image shown in the standard annotation
	private byte[] buffer;
	
	/**
	 * Memo of getSignatureImageDimension keyed by the annotation item object; only successful
	 * lookups are stored, so a failed decode is tried again on the next call.
	 */
	private HashMap cache = new HashMap();
	
	/**
	 * Leaves pdfBytes null and parses nothing, so write builds a file from the objects and trailer
	 * instead of copying raw bytes.
	 */
	public PdfSignatureWriter() {
	}

    /**
     * Parses the bytes as they are, without rebuilding a signature gap.
     */
    public PdfSignatureWriter(byte[] a) throws ParseException {
    	this(a, false);
    }
	
    /**
     * With withSignature true the Contents gap of the last detached signature is rebuilt before
     * parsing, so the array parsed has the layout its ByteRange describes; the rebuilt array, not
     * the argument, becomes pdfBytes.
     */
    public PdfSignatureWriter(byte[] a, boolean withSignature) throws ParseException {
    	if (withSignature) {
    		a = fixSignatureContents(a);
    	}
    	parse(a);
    }
    
    /**
     * Stores the bytes first because every reader below works on pdfBytes. A ParseException passes
     * through unchanged; any other exception, such as an index running past the end of a damaged
     * file, is logged and wrapped in a ParseException with offset 0, so callers only ever see
     * ParseException.
     */
    private final void parse(byte[] b) throws ParseException {
		this.pdfBytes = b;
    	try {
    		this.parseDocument();
        }
        catch(ParseException pdf)
        {
            throw pdf;
        }
        catch (Exception exe)
        {
        	Log.exception(exe);
            throw new ParseException("Exception during parse process: "+ exe.toString(), 0);
        }
	}

	/**
	 * Finds the last detached PKCS#7 signature dictionary and, if its ByteRange
	 * fits the position of its Contents entry, replaces the Contents value by a
	 * zero filled hex string reaching to the start of the second byte range.
	 */
	private final byte[] fixSignatureContents(byte[] pdf) throws ParseException {
		// Works on the raw bytes without parsing the document: the markers are located with byte
		// searches and only the ByteRange array itself is parsed.
		try {
			byte[] ByteRange = "ByteRange".getBytes("UTF-8");
			byte[] braceu = "<<".getBytes("UTF-8");
			byte[] Contents = "/Contents/".getBytes("UTF-8");
			byte[] ppkcs7 = "adbe.pkcs7.detached".getBytes("UTF-8");
			int f;
			int cont;
			int brace;
			byte[] repl;
			
			// The loop body runs at most once: break means all markers were found in order, every
			// other path returns the input unchanged.
			while (true) {
				f = ByteUtil.lastIndexOf(ppkcs7, pdf);
				// The search for the dictionary opening starts 10 bytes before the SubFilter
				// value, so the << of the dictionary holding it is found; f > 10 keeps that start
				// above zero.
				if (f > 10) {
					brace = ByteUtil.lastIndexOf(braceu, pdf, f - 10);
					if (brace > 0) {
						cont = ByteUtil.indexOf(Contents, pdf, brace);
						if (cont > 0) {
							f = ByteUtil.indexOf(ByteRange, pdf, brace);
							if (f > 0) {
								break;
							}
						}
					}
				}
				return pdf;
			}
			
			// The input handed to the parser starts right after the ByteRange key and runs to the
			// end of the document; only the array that follows is read.
			PdfInput pin = new PdfInput(pdf, f + ByteRange.length, (pdf.length - f - ByteRange.length));
			PdfArray byteRange = (PdfArray)PdfObject2.parse(new PdfLexer(pin), pin, this, false, false, false);
			int p0;
			int p1;
			int p2;
			if (null != byteRange && byteRange.size() == 4) {
				p0 = ((PdfNumber)byteRange.get(0)).intValue();
				p1 = ((PdfNumber)byteRange.get(1)).intValue();
				p2 = ((PdfNumber)byteRange.get(2)).intValue();
				int p3 = ((PdfNumber)byteRange.get(3)).intValue();
				// The first range must end exactly at the last byte of the /Contents/ match, where
				// the value starts. E.g. a match at 990 has length 10, so max2 is 999 and the
				// ByteRange must begin [0 999 ...]; any other array belongs to a different
				// dictionary and the input is returned unchanged.
				int max = p0 + p1;
				int max2 = cont + Contents.length - 1;
				if (max != max2) {
					// seems this is the wrong Contents
					return pdf;
				}
				// Rejects ranges that cannot describe this input: negative values, a first range
				// beyond the end, a gap of fewer than two bytes (needed for both brackets), and a
				// widened size that would not fit an int, checked in long arithmetic.
				if (p0 < 0 || p1 < 0 || p3 < 0 || max > pdf.length || p2 < max + 2
						|| (long)pdf.length + p2 - max > Integer.MAX_VALUE) {
					// the ByteRange does not describe the document
					return pdf;
				}
			}
			else {
				return pdf;
			}
			// shift the rest
			repl = new byte[pdf.length + (p2 - p1 - p0)];
			System.arraycopy(pdf, 0, repl, 0, p0 + p1);
			System.arraycopy(pdf, p0 + p1, repl, p2, (pdf.length - p1 - p0));
			// Brackets at both ends of the gap and 0 digits inside turn the gap into a hex string
			// of exactly the length the ByteRange implies, so the offsets of the second range
			// point at the moved data.
			repl[p0 + p1] = (byte)'<';
			repl[p2 - 1] = (byte)'>';
			// fill the Contents value with zeros
			for (int i = p0 + p1 + 1; i < p2 - 1; i++) {
				repl[i] = (byte)'0';
			}
			pdf = repl;

		}
		catch (UnsupportedEncodingException use) {
			throw new ParseException("UTF-8 is unknown to JVM: "+use, 0);
		}
		return pdf;
    }

	/**
	 * Reads all objects from the PDF.
	 */
	private final void loadAllObjects() throws ParseException {
		// Walks object numbers in ascending order and reads each through getObject; entries read
		// from file offsets are cached in objects, and compressed ones are added while their
		// object stream is read. The first unreadable object aborts the whole load with its
		// ParseException.
		LinkedList nums = new LinkedList(xrefEntries.keySet());
		Collections.sort(nums);
		Iterator i = nums.iterator();
		while (i.hasNext()) {
			Integer n = (Integer)i.next();
			getObject(n.intValue());
		}
	}

    
    /**
     * Reads the version, detects linearization and follows startxref into readXref as the catalog
     * section, which sets trailer. The version is the three characters after %PDF-, so a header
     * %PDF-1.4 yields 1.4; a header shorter than 8 bytes cannot be read here.
     */
    private final void readHeader() throws ParseException
    {
    	String s;
       	try {
       		s = new String(pdfBytes, 0, 8, "ISO-8859-1");
       	}
       	catch (UnsupportedEncodingException use) {
    		throw new ParseException("ISO-8859-1 not supported: "+use.getMessage(), 0);
       	}
        if(!(s.startsWith("%PDF-")))
            throw new ParseException("No PDF header line found: " + s, 0);

        // headerVersion is written back by writeDocument when the document is re-encoded.
        headerVersion = s.substring(5, 8);

        // check for linearization
       	try {
       		// Only the first 200 bytes are searched, since a linearization dictionary is the first
       		// object of such a file; the flag then decides which startxref is used and is reported
       		// through getRepaired.
       		linearized = (ByteUtil.indexOfInRange("/Linearized".getBytes("UTF-8"), pdfBytes, 0, 200) >= 0);
       		if (linearized) {
       			Log.info("pdf document is linearized");
       		}
       	}
       	catch (UnsupportedEncodingException use) {
    		throw new ParseException("UTF-8 not supported: "+use.getMessage(), 0);
       	}
        		
		// A linearized file is entered through its first startxref, any other through its last,
		// which points at the newest section.
		int i = findStartXref(pdfBytes, linearized);
		if (0 > i) {
			throw new ParseException("newest startxref not found", 0);
		}
		if (i == 0) {
			// an offset of 0 is wrong: look for startxref from the other end of the document
			if (!linearized) {
				Log.info("startxref offset cannot be 0");
			}
			// The inverted flag makes findKeyword use the other occurrence; the new value is not
			// checked for 0 again before readXref uses it.
			i = findStartXref(pdfBytes, !linearized);
		}
		// prevIndex -1 matches no trailer position, so the Prev entry of the entry section is
		// always followed.
		readXref(i, -1, true);
	}

    /**
     * The order matters: trailer exists only after readHeader, ID and Encrypt are read from it,
     * PdfDecryption is initialised before readPages loads page and font objects, and readPages
     * comes last.
     */
    private final void parseDocument() throws ParseException {

    	readHeader();

		PdfObject idObj = trailer.get("ID");
		if (idObj != null) {
			// The ID is cut from its text form: text starting with < keeps what lies up to the
			// first >, any other text keeps what lies up to the first ]. E.g. the text [<AB> <CD>]
			// gives <AB> <CD>, while <AB> gives AB.
			String id = idObj.toString().trim();
			char c = id.charAt(0);
			int index = (c == '<') ? '>' : ']';
			documentId = id.substring(1, id.indexOf(index));
		}
		else {
			documentId = "";
		}
		
        // Resolved so an indirect Encrypt entry is followed; a PdfNull means unencrypted, a
        // dictionary sets encrypted and is kept in acroForm for getAcroForm, and any other type
        // aborts parsing.
        PdfObject encryptObject = trailer.getResolved("Encrypt");
        if (encryptObject != null) {
        	if (encryptObject instanceof PdfNull) {
        		// an Encrypt entry of null means the document is not encrypted
        		Log.info("found null as Encrypt object. treat document as not encrypted");
        	}
        	else {
        		encrypted = true;
        		if (encryptObject instanceof PdfDictionary) {
        			acroForm = (PdfDictionary)encryptObject;
					PdfDecryption.initialize(this, acroForm);
        		}
        		else {
        			throw new ParseException("Unknown object for Encrypt: "+encryptObject.getClass().getName(), 0);
        		}
        	}
        }

        // For linearized files the in-use, uncompressed object with the smallest positive offset
        // is looked up; getOpenAction returns it and re-encoding removes it. E.g. offsets {5: 900,
        // 1: 15, 7: 0} select object 1, because offset 0 is skipped.
        if (linearized) {
        	// remember the object with the lowest byte offset
        	int first = pdfBytes.length;
        	int num = 0;
        	Iterator i = xrefEntries.keySet().iterator();
        	while (i.hasNext()) {
        		Integer n = (Integer)i.next();
        		XrefEntry e = (XrefEntry)xrefEntries.get(n);
        		if (!e.isFree() && !e.isCompressed()) {
        			int of = e.getOffset();
        			if (of > 0 && of < first) {
        				num = n.intValue();
        				first = of;
        			}
        		}
        	}
        	// num stays 0 when no entry qualifies, so object 0 is never chosen; the value found is
        	// cast to PdfDictionary.
        	if (num > 0) {
        		PdfIndirectObject o = getObject(num);
        		if (o != null) {
        			firstPageXref = (PdfDictionary)o.getValue();
        		}
        	}
        }
        readPages();
    }

    /**
     * Reads the decimal token after the keyword up to the next whitespace; e.g.
     * "startxref\n4521\n" returns 4521. A non-numeric token becomes a ParseException that quotes
     * it.
     */
    private final int findStartXref(byte[] pdf, boolean linearized) throws ParseException {
		//now, look for the "startxref"
		int startxrefIndex = findKeyword(pdf, linearized);
		//scan from "startxref" to the next whitespace
		int i = startxrefIndex + "startxref".length();
		while(PdfCharUtil.isWhitespace(pdf[i])) 
			i++;

		StringBuffer buf = new StringBuffer();
		// read number 
		while(i < pdf.length && !PdfCharUtil.isWhitespace(pdf[i])) {
			buf.append((char) pdf[i++]);
		}
		try {
			return Integer.parseInt(buf.toString(), 10);
		}
		catch (NumberFormatException nfe) {
			throw new ParseException("startxref value " + buf + " is no integer", 0);
		}
    }

    /**
     * Reads one section and, through Prev, every older one. catalogSection is true only for the
     * entry point, so only that section's trailer becomes trailer and its offset becomes
     * objectCount.
     */
    private final void readXref(int index, int prevIndex, boolean catalogSection) throws ParseException {

    	int newIndex = index;

    	// remove gibberish whitespace
    	while (newIndex < pdfBytes.length && (pdfBytes[newIndex] == 0x0A || pdfBytes[newIndex] == 0x0D || pdfBytes[newIndex] == 0x20)) {
    		newIndex++;
    	}

    	if (newIndex != index) {
    		// dodgy file - offending whitespace in front of xref
    		Log.info("Skipped offending whitespace in front of \"xref\" in the PDF document. The real xref start seems to be at "
    				+ newIndex + ".");
    	}
	
		// The offset as passed, before whitespace is skipped, guards against loops in the Prev
		// chain: a section reached again, even through another path, is skipped with a warning.
		if (pendingObjects.contains(new Integer(index))) {
			Log.warn("xref section at byte offset " + index + " has already been read");
			return;
		}

		pendingObjects.add(new Integer(index));
		
		byte[] xrefKey = {'x', 'r', 'e', 'f'};
		
		// Anything other than the xref keyword at the offset is read as an indirect xref stream
		// object; checked is set here, which later makes writeDocumentBytes emit a stream and
		// createSignedDocument re-encode the file.
		if (!ByteUtil.matchesAt(pdfBytes, newIndex, xrefKey)) {
			// this may be the first dictionary in a linearized PDF document
			Log.debug("PDF xref key word not found -> Reading xref stream dict at "+newIndex);
			checked = true;
			readXrefStream(new PdfInput(pdfBytes, newIndex, pdfBytes.length - newIndex), catalogSection, newIndex);
		} 
		else { // read xref dictionary
			byte[] trailerKey = {'t', 'r', 'a', 'i', 'l', 'e', 'r'};
			if (newIndex > pdfBytes.length) {
	            throw new ParseException("xref index > PDF's length", 0);
			}
			// The first trailer keyword after the section is taken; the dictionary after it is
			// parsed and registered before its Prev is followed.
			int start = ByteUtil.indexOf(trailerKey, pdfBytes, newIndex);
			if (0 <= start) {
				// we found the xref section successfully
				Log.debug("Reading PDF trailer at byte offset " + start);
				PdfInput pin = new PdfInput(pdfBytes, start + trailerKey.length, pdfBytes.length - start);
				PdfObject2 o = PdfObject2.parse(new PdfLexer(pin), pin, this, false, false, true);
				PdfDictionary trailerdict = (PdfDictionary)o;

				addTrailerInfo(trailerdict, catalogSection, newIndex);
				
	            PdfNumber prevNumber = (PdfNumber)trailerdict.get("Prev");
	            // In a recursive call prevIndex is the caller's trailer position; if this section
	            // found that same trailer, its Prev is not followed again.
	            if(prevNumber != null && prevIndex != start)
	            {
	            	readXref(prevNumber.intValue(), start, false);
	            }
	            
				PdfNumber sizenum = (PdfNumber)trailerdict.get("Size");
				if (null == sizenum) {
					Log.warn("No entry /Size found in documents PDF trailer ("
						+ trailerdict.toString() 
						+ "). Will take 0 as assumed trailer size.");
					sizenum = new PdfNumber(0);
				}
				
	            // Raises nextObjectNumber so objects created later get numbers at or above every
	            // Size seen.
	            setMaxObjectNumber(sizenum.intValue());
	            
				// Entries are read after the Prev chain, so this newer section's offsets overwrite
				// older ones for the same object numbers in xrefEntries.
				readXrefEntries(pdfBytes, newIndex);

				// The XRefStm stream of a hybrid file is read after this section's table, so its
				// entries override the table's for the same numbers.
				if (trailerdict.get("XRefStm") != null) {
		            // hybrid file: also read the referenced xref stream
		            readHybridXref(trailerdict);
		        }
			}
			else {
				throw new ParseException("PDF key word 'trailer' not found", 0);
			}
		}

		// Because Prev sections are read before this section's entries, the check first runs in
		// the oldest section; it fails when that section and any reached before it gave no entries
		// at all.
		if (xrefEntries.isEmpty()) {
            throw new ParseException("Did not find any entries in cross-reference table", -1000);
		}
    }

	/**
	 * Given the byte offset newIndex of a PDF's xref table, read its entries and
	 * parse it to our xrefEntries map. 
	 *
	 * @param    pdfBytes A byte array of the PDF document in memory.
	 * @param    newIndex The position inside the pdfBytes byte array to start.
	 */
	private final void readXrefEntries(byte[] pdfBytes, int newIndex) {
		// Parses a classic table line by line: a two-token line is a subsection header, any other
		// line an entry, and a line starting with t ends the table because the trailer follows.
		int entriesCount = 0;
		int startnum = 0;
		byte[] xrefKey = {'x', 'r', 'e', 'f'};
		int i = newIndex;
		int len = pdfBytes.length;

		/* skip to "xref" marker */
	 	while (i < len) {
	 		// Scans forward to the first xref keyword at or after newIndex; the entries begin
	 		// after it and the whitespace that follows.
	 		if ((pdfBytes[i] == xrefKey[0])
		 			& (pdfBytes[i + 1] == xrefKey[1])
					& (pdfBytes[i + 2] == xrefKey[2])
					& (pdfBytes[i + 3] == xrefKey[3])) {
				break;
			}
		i++;
	 	}

	 	i = i + xrefKey.length;
	
	 	// skip whitespace and EOL characters
	 	while (i < len) {
	 		if ((pdfBytes[i] != '\n')
	 			& (pdfBytes[i] != '\r')
	 			& (pdfBytes[i] != 0x20)
	 			& (pdfBytes[i] != 0x09)) {
	 			break;
	 		}
	 		i++;
	 	}
	 
	 	
	 	byte previous = 0;
	 	
	 	boolean isFirstInGroup = false;
	 	int entryIndex = 0;
		// starts records, relative to the line start, the index of the space ending each token;
		// only starts[0], the end of the first number, is read. Five slots cover the two or three
		// tokens of a table line.
		int[] starts = new int[5];
		int[] ends = new int[5];
	 	
		// Each pass handles exactly one line and leaves i at the start of the next non-empty line.
		while (i < len)	{ // parses the entries themselves.
			int start = i;
			int end = i;
			int trailing = 0;
			
			while (end < len) {
				if ((pdfBytes[end] == '\n')
					| (pdfBytes[end] == '\r')) {
					break;
				}
				end++;
			}
			
			// Leading and trailing spaces are trimmed; trailing counts those removed so that end +
			// trailing points back at the line break.
			while (pdfBytes[start] == 0x20) {
				start++;
			}
			
			while (pdfBytes[end - 1] == 0x20) {
				end--;
				trailing++;
			}

			if (pdfBytes[start] == 't') { // trailer is next - read no more xref entries
				return;
			}

			// The token count is rebuilt for every line from its space transitions.
			entriesCount = 0;
			
			for (int j = 1; j < (end - start); j++) {
				byte b = pdfBytes[start + j];
				if (b == 0x20 && previous != 0x20) {
					starts[entriesCount] = j;
					entriesCount++;
				}
				else if (b != 0x20 && previous == 0x20) {
					ends[entriesCount] = j;
				}
				previous = b;
			}

			// the last token ends at the end of the line
			starts[entriesCount] = end - start;
			
			entriesCount++;
			
			// A header such as "3 2" has two tokens: startnum becomes 3, and the next two entry
			// lines map to objects 3 and 4.
			if (entriesCount == 2) {
				// subsection header: first object number and count
				startnum = PdfNumber.parseDigits(pdfBytes, start, starts[0]);
				if (startnum > 0) {
					isFirstInGroup = true;
				}
			}
			else {
				// The first token is the ten-digit byte offset; the generation number is not read.
				int offset = PdfNumber.parseDigits(pdfBytes, start, starts[0]);

				// check for 'free' entries. ignore them completely
				if (pdfBytes[end - 1] != 'f') {
					xrefEntries.put(new Integer(startnum), new XrefEntry(offset));
					if (isFirstInGroup) {
						startnum++;
					}
				}
				// Whether isFirstInGroup is set or not, each entry line, free or in use, advances
				// startnum by exactly one, so numbering stays consecutive from the header.
				if (!isFirstInGroup || pdfBytes[end - 1] == 'f') {
					startnum++;
				}
			}
			
			// Continues after the trimmed spaces and skips any run of CR and LF bytes to the next
			// line.
			i = end + trailing;
			
			while (i < len) {
				if ((pdfBytes[i] != '\n')
					& (pdfBytes[i] != '\r')) {
					break;
				}
				i++;
			}
		}
	}

	// reads the xref stream referenced by the XRefStm entry of a hybrid file
    private final void readHybridXref(PdfDictionary trailerdict)  {
        // Failures are logged and swallowed, so a damaged XRefStm leaves the table entries as they
        // are; offset -2 and catalogSection false keep its trailer from replacing trailer.
        try {
			PdfNumber xrefstm = (PdfNumber)trailerdict.getResolved("XRefStm");
            if(xrefstm != null) {
                int index = xrefstm.intValue();
                readXrefStream(new PdfInput(pdfBytes, index, pdfBytes.length - index), false, -2);
            }

        } catch(Exception e) {
            Log.exception(e, "error reading XRefStm entry");
        }
    }

	/**
	 * Parses the stream object at the input position, copies selected keys into a new trailer,
	 * follows Prev first, then decodes fixed-width binary rows into xrefEntries, grouped by Index.
	 */
	private final void readXrefStream(PdfInput pin, boolean catalogSection, int xrefPosition) throws ParseException {
        //parse the dictionary and get the stream
		PdfIndirectObject indirectobject = PdfIndirectObject.parseIndirectObject(pin, this, true);
		PdfDictionary stream;
        PdfObject2 pdfobject = indirectobject.getValue();
        if(!(pdfobject instanceof PdfDictionary)) {
			throw new ParseException("PDF cross reference stream is not a dictionary.", 0);
		} 
		stream = (PdfDictionary)pdfobject;
		
		// check the dictionary
		Log.debug("Found compressed xref-section-stream " + stream.get("Type") + " " + stream.getObjectNumber() + " 0 obj");

        PdfObject streamtype = stream.get("Type");
        if(streamtype == null) {
            throw new ParseException("Type in PDF cross reference stream dict is null.", 0);
        }
        String streamtypestring = streamtype.toString();
        if(!streamtypestring.equals("XRef")) {
            throw new ParseException("Type in PDF cross reference stream is \"" + streamtypestring + "\" instead of \"XRef\"", 0);
        }
        PdfDictionary newtrailer = new PdfDictionary(this);
        // Only these five keys are copied, so the new trailer lacks W, Index, Filter and the
        // stream's other entries.
        String keyNames[] = {"ID", "Root", "Info", "Size", "Encrypt"};
        for(int j = 0; j < keyNames.length; j++) {
            if(stream.hasEntry(keyNames[j])) {
                newtrailer.put(keyNames[j], stream.get(keyNames[j]));
            }
        }
         
        PdfObject prevxref = stream.get("Prev");
        if(prevxref != null) {
            if(!(prevxref instanceof PdfNumber)) {
                throw new ParseException("Prev in PDF cross reference stream is not an integer.", 0);
            }
            newtrailer.put("Prev", prevxref);
			// Prev is followed before this stream's rows are read, so newer rows overwrite older
			// entries for the same numbers.
			readXref(((PdfNumber)prevxref).intValue(), -1, false);
        }
        
        PdfObject obj = stream.get("Size");
        if(obj == null) {
            throw new ParseException("Size in PDF cross reference stream is null.", 0);
        }
        if(!(obj instanceof PdfNumber)) {
            throw new ParseException("Size in PDF cross reference stream is not an integer.", 0);
        }
        // The Size here also feeds the default Index below through nextObjectNumber.
        setMaxObjectNumber(((PdfNumber)obj).intValue());
        //get index in groups
        int indexstart;
        int indexcount;
        obj = stream.get("Index");
        int index[][];
        if(obj == null) {
            // without Index the section starts with 0 and has the size from above
            index = new int[1][];
            // Without Index one group [0 nextObjectNumber] covers the stream; that is Size unless
            // an older section declared a larger one, e.g. Size 12 alone numbers the rows 0 to 11.
            index[0] = new int[] { 0, nextObjectNumber }; 
        } else {
            if (!(obj instanceof PdfArray)) {
                throw new ParseException("Index in PDF cross reference stream is not an array.", 0);
            }
            int[] indexArray = ((PdfArray)obj).toIntArray();
            // Index pairs become groups: [0 5 10 3] gives {0, 5} and {10, 3}, so rows 1 to 5
            // describe objects 0 to 4 and rows 6 to 8 objects 10 to 12.
            if (indexArray.length % 2 != 0) {
                throw new ParseException("Index in PDF cross reference stream has an odd length.", 0);
            }
            index = new int[indexArray.length / 2][];
            for(int j = 0; j < indexArray.length / 2; j++) {
                index[j] = new int[2];
                index[j][0] = indexArray[2 * j];
                index[j][1] = indexArray[2 * j + 1];
            }
        }
        
        // add trailer
        addTrailerInfo(newtrailer, catalogSection, xrefPosition);
        
        // get widths
        byte[] decompressed;

        obj = stream.get("W");
        if(obj == null) {
            throw new ParseException("W in PDF cross reference stream is null.", 0);
        }
        if (!(obj instanceof PdfArray)) {
            throw new ParseException("W in PDF cross reference stream is not an array.", 0);
        }
        PdfArray widthArray = (PdfArray)obj;
        if (widthArray.size() != 3) {
            throw new ParseException("W in PDF cross reference stream has " + widthArray.size() + " entries instead of 3.", 0);
        }
        int[] tablewidths = widthArray.toIntArray();
        int typeWidth = tablewidths[0];
        int offsetWidth = tablewidths[1];
        int gennumWidth = tablewidths[2];
        // A single field may have width 0, but not all three, because each row must consume at
        // least one byte.
        if (typeWidth < 0 || offsetWidth < 0 || gennumWidth < 0 || (typeWidth + offsetWidth + gennumWidth) <= 0) {
            throw new ParseException("W in PDF cross reference stream has invalid entry widths.", 0);
        }
		// decode the stream contents
		decompressed = stream.getDecodedStream();
		// read table entries in the groups
      	int total = 0;
      	int i = 0;
      	int groupIndex = 0;
      	indexstart = index[groupIndex][0];
      	indexcount = index[groupIndex][1];
        // Rows are read until the decoded data or the groups run out; total counts rows in the
        // current group, and the next group starts once it reaches that group's count.
        while (i < decompressed.length) {
	        if( total >= indexcount) {
	            groupIndex++;
	            if( groupIndex >= index.length) {
	            	break;
	            } 
	            indexstart = index[groupIndex][0];
	            indexcount = index[groupIndex][1];
	            total = 0;
	        }
			total++;
			int type;
	        // A zero type width makes every row type 1, an in-use entry at a file offset.
	        if ( typeWidth > 0)  {
	            type = ByteUtil.readInt(decompressed, i, typeWidth);
		    } 
	        else {
	            type = 1; // default value
	        }
	        // Each row is typeWidth + offsetWidth + gennumWidth bytes; with W [1 2 1] the index
	        // advances 4 bytes per row.
	        i += typeWidth;
        
	        int offset = (offsetWidth > 0) ? ByteUtil.readInt(decompressed, i, offsetWidth) : 0;
	        i += offsetWidth;
	        int gennum = (gennumWidth > 0) ? ByteUtil.readInt(decompressed, i, gennumWidth) : 0;
	        i += gennumWidth;
        
	        XrefEntry xe;
	        // Type 0 stores a free entry, type 1 a file offset, type 2 the object stream number in
	        // the offset field and the index inside that stream in the second field; every type
	        // advances indexstart by one, and any other type aborts parsing.
	        switch(type) {
		    	case 0:
	                xe = new XrefEntry(0, true);
	                xrefEntries.put(new Integer(indexstart++), xe);
	                break;
		    	case 1:
	                xe = new XrefEntry(offset);
	                xrefEntries.put(new Integer(indexstart++), xe);
	                break;
              	case 2:
                	xe = new XrefEntry(offset, gennum);
                	xrefEntries.put(new Integer(indexstart++), xe);
                	break;
              	default:
					throw new ParseException("Cross reference stream contains unknown entry type " + type, 0);
            }
        } 
    }

	// parses the object with the given index from an object stream and stores it
	private final void readObjectStreamEntry(PdfDictionary pdfStream, int referencedIndex)
	throws ParseException
	{
		// Decodes the object stream, reads the header of N pairs (object number, offset relative
		// to First) that precedes First, and parses only the requested entry.
		byte[] buffer = pdfStream.getDecodedStream();
		int n = ((PdfNumber)pdfStream.get("N")).intValue();
		int first = ((PdfNumber)pdfStream.get("First")).intValue();
		if (n < 0 || first < 0 || first > buffer.length) {
			throw new ParseException("invalid N (" + n + ") or First (" + first + ") in object stream", 0);
		}
		byte[] num = new byte[first];
		System.arraycopy(buffer, 0, num, 0, first);
		String[] nums = null;
		try {
			nums = StringUtil.splitOnAny((new String(num, "UTF-8")).trim(), new char[] {' ', '\n'});
		}
		catch (UnsupportedEncodingException use) {
			throw new IllegalStateException("JVM does not know UTF-8: "+use.getMessage());
		}

		// The header must hold exactly 2N tokens; e.g. N = 2 and header "12 0 13 45" place object
		// 12 at First + 0 and object 13 at First + 45.
		if (nums.length != (n << 1))
			throw new ParseException("number of parsed objectnumbers (nums=" + nums.length + ") and offsets does not fit with value of N (" + n + ")", n);
		if (referencedIndex < 0 || referencedIndex >= n) {
			throw new ParseException("index " + referencedIndex + " not in object stream with N=" + n, 0);
		}
		int objectNr = Integer.parseInt(nums[referencedIndex << 1]);
		int objPos = first + Integer.parseInt(nums[(referencedIndex << 1) + 1]);
		if (objPos < first || objPos > buffer.length) {
			throw new ParseException("object offset " + objPos + " not inside object stream", 0);
		}
		// The input runs from the object's start to the end of the decoded data; the parsed object
		// is stored under the number from the header with generation 0.
		PdfInput pin = new PdfInput(buffer, objPos, buffer.length - objPos);
		PdfObject2 o = PdfObject2.parse(new PdfLexer(pin), pin, this, false, false, false);
		PdfIndirectObject indir = new PdfIndirectObject(o, objectNr, 0);
		objects.put(new Integer(objectNr),indir);
	}

	// raises the next object number to n if n is larger
	private final void setMaxObjectNumber(int n) {
		// Only raises the value, so reading an older section with a smaller Size never lowers it.
		if (n > nextObjectNumber) {
			nextObjectNumber = n;
		}
	}
	
	public String getDocumentId() {
		return documentId;
	}
	
	/**
	 * Makes dict the current trailer and appends it to trailers; the offset -1 becomes
	 * objectCount, so an update written without re-encoding gets no Prev entry, since
	 * writeDocumentBytes requires a value above 0.
	 */
	public final void setTrailer(PdfDictionary dict) {
		addTrailerInfo(dict, true, -1);
	}

	/**
	 * Null dictionaries are ignored. Every trailer is kept in trailers, but only a catalog section
	 * replaces trailer and objectCount.
	 */
	private final void addTrailerInfo(PdfDictionary dict, boolean catalogSection, int newIndex) {
		if (null != dict) {
			trailers.add(dict);
    		if (catalogSection) {
    			objectCount = newIndex;
    			trailer = dict;
			}
		}
	}

	/**
	 * Throws when the keyword is absent, so findStartXref never reads from index -1.
	 */
	private final int findKeyword(byte[] pdf, boolean linearized) throws ParseException {
		byte[] kw = { 's', 't', 'a', 'r', 't', 'x', 'r', 'e', 'f' };
		int startxrefIndex;
		if (linearized) {
			startxrefIndex = ByteUtil.indexOf(kw, pdf);
		}
		else {	
			startxrefIndex = ByteUtil.lastIndexOf(kw, pdf);
		}
		// first occurrence (linearized pdf) or last occurrence (non-linearized pdf) is needed
		if (0 > startxrefIndex)
			throw new ParseException("keyword 'startxref' not found in document", 0);
		return startxrefIndex;
	}


	/**
	 * Loads the fonts of the root Pages node's resources into fontMap, then flattens Kids into
	 * pages. A Resources or Font entry of another type, or a font name that does not resolve,
	 * aborts parsing, and so does a tree with no pages.
	 */
	private final void readPages() 
	throws ParseException 
	{
		// collect all pages of document
		PdfDictionary pages = getPagesDict();
		
		// find root resource object
		PdfObject resourceConcept = pages.getResolved("Resources");
		if (null != resourceConcept) {
			if (resourceConcept instanceof PdfDictionary) {
				PdfDictionary resourcesDict = (PdfDictionary)resourceConcept; 
				this.resources = resourcesDict;
				// Each entry of the Font dictionary is resolved and wrapped in a PdfFont under its
				// resource name.
				PdfObject fieldConcept = resourcesDict.getResolved("Font");
				if (null != fieldConcept) {
					if (fieldConcept instanceof PdfDictionary)
					{
						PdfDictionary fieldDicts = (PdfDictionary)fieldConcept; 
						Iterator i = fieldDicts.keyIterator();
						while (i.hasNext()) {
							String fieldName = (String)i.next();
							fieldConcept = fieldDicts.getResolved(fieldName);
							if (null != fieldConcept) {
								PdfDictionary font = (PdfDictionary)fieldConcept;
								PdfFont fromPdf = new PdfFont(this, font, fieldName);
								this.fontMap.put(fieldName, fromPdf);
							}
							else {
								// font object not found
								throw new ParseException("Font "+fieldName+" not found in PDF Font", 0);
							}
						}
					}
					else {
						throw new ParseException("Unknown object for Font in Resources: "+
							fieldConcept.getClass().getName(), 0);
					}
				}
			}
			else {
				throw new ParseException("Unknown object for Resources: "+resourceConcept.getClass().getName(), 0);
			}
		}

		// collect the page references from Kids
		PdfArray kids = (PdfArray)pages.get("Kids");
		// Only the root's Kids array is passed; nested Pages nodes are expanded recursively by
		// collectPages.
		collectPages(kids);

		if (this.pages.isEmpty()) {
			throw new ParseException("No pages in PDF tree found.", 0);
		}
	}

	
	/**
	 * Starts a fresh visited set for each flattening pass.
	 */
	private final void collectPages(PdfArray kids) throws ParseException {
		collectPages(kids, new HashSet());
	}

	/**
	 * Appends leaf entries in document order: a referenced node whose Type is Pages is expanded in
	 * place, everything else, including references to nodes without a Type name and direct
	 * entries, is appended as it is. Expanding the same Pages object twice throws, e.g. for a Kids
	 * array that lists its own parent.
	 */
	private final void collectPages(PdfArray kids, HashSet visited) throws ParseException {
		if (kids == null) {
			return;
		}

		int sz = kids.size();
		for (int k = 0; k < sz; k++) {
			PdfObject oc = kids.get(k);
			if (oc instanceof PdfReference) {
				PdfReference ocr = (PdfReference)oc;
				PdfIndirectObject oi = getObject(ocr.getObjectNumber());
				PdfDictionary od = (PdfDictionary)oi.getValue();
				PdfObject o2 = od.getResolved("Type");
				if (o2 != null && o2 instanceof PdfName) {
					if (o2.equals("Pages")) {
						if (!visited.add(new Integer(ocr.getObjectNumber()))) {
							throw new ParseException("Cyclic PDF page tree at object " + ocr.getObjectNumber(), 0);
						}
						PdfObject child = od.getResolved("Kids");
						collectPages((PdfArray)child, visited);
					}
					else {
						this.pages.add(oc);
					}
				}
				else {
					this.pages.add(oc);
				}
			}
			else {
				this.pages.add(oc);
			}
		}
	}

    /**
     * Returns the number of signatures. Also initializes the signature dictionaries, 
     * if they have not been parsed before. 
     */
    public int getSignatureCount() {
    	// Collection runs only while signatureDicts is null; a ParseException is logged and leaves
    	// the partly filled list, which is then counted and not collected again. Without a list
    	// the count is 0.
    	if (signatureDicts == null) {
    		try {
    			collectSignatureFields();
    		}
    		catch (ParseException pe) {
    			Log.exception(pe, "error parsing all signature dictionaries");
    		}
    	}
        return (signatureDicts != null) ? signatureDicts.size() : 0;
    }

    /**
     * Tells the number of pages, parsed before.
     */
    public int getPageCount() {
    	// Counts the entries of the flattened list; when resolvePage splices a Pages node into its
    	// kids the count grows.
    	if (pages == null) {
    		return -1;
    	}
    	return pages.size();
    }

    /**
     * Returns the parsed PDF page with the given index. May return null if the PDF tree is broken.
     */
	public PdfPage getPage(int idx) { 
		// Resolves the entry on first access and returns the same PdfPage afterwards.
		return resolvePage(idx); 
	}
   
	/**
	 * Replaces the entry at idx in place: a reference to a page becomes a PdfPage, a reference to
	 * a Pages node is spliced into its kids and the first kid is resolved recursively. Entries
	 * already resolved are returned unchanged. A ParseException yields null; an index outside the
	 * list still throws IndexOutOfBoundsException.
	 */
	private final PdfPage resolvePage(int idx) { 
		if (this.pages == null) {
			return null;
		}
		try {
			Object pageRef = this.pages.get(idx); 
			if (pageRef instanceof PdfReference) {
				PdfReference ref = (PdfReference)pageRef;
				PdfIndirectObject oi = getObject(ref.getObjectNumber());
				PdfDictionary od = (PdfDictionary)oi.getValue();
				
				PdfName pn = (PdfName)od.get("Type");
				if (pn.getName().equals("Pages")) {
					PdfArray kids = (PdfArray)od.get("Kids");
					// Splicing shifts later entries: a node N with kids k0, k1, k2 at index 2
					// turns [p0 p1 N p3] into [p0 p1 k0 k1 k2 p3].
					pages.set(idx, kids.get(0));
					for (int k = 1; k < kids.size(); k++) {
						pages.add(idx + k, kids.get(k));
					}
					// resolve the first kid, now at idx
					PdfPage page = resolvePage(idx);
					pages.set(idx, page);
				}
				else {
					PdfPage page = new PdfPage(this, ref.getObjectNumber(), ref.getGenerationNumber(), od); 
					pages.set(idx, page);
				}
			}
		}
		catch (ParseException pe) {
			// a broken page subtree yields no page
			Log.exception(pe);
			return null;
		}
		return (PdfPage)this.pages.get(idx);
	}

	/**
	 * Returns the resource dictionary, if any.
	 */
	public PdfDictionary getResources() {
		return resources;
	}
	
	/**
	  * Returns the font with the given resource name, or null.
	  */
	public PdfFont getFont(String name) {
		return (PdfFont)this.fontMap.get(name);
	}

	/**
	 * Numbering starts at 1 when nothing has been allocated, keeping object 0 for the free head of
	 * the xref table; the new object is cached in objects with generation 0 and a reference to it
	 * is returned.
	 */
	public final PdfReference addObject(PdfObject2 po) throws ParseException {
		if (nextObjectNumber < 1) {
			setMaxObjectNumber(1);
		}
		PdfIndirectObject obj = new PdfIndirectObject(po, this.nextObjectNumber++, 0);
		objects.put(new Integer(obj.getObjectNumber()), obj);
		PdfReference ret = new PdfReference(obj.getObjectNumber());
		return ret;
	}

	private final PdfDictionary getRoot()  throws ParseException {
		if (root == null) {
			// With a Root reference the catalog is loaded from it; without one, the cached objects
			// are scanned.
			PdfReference rootReference = (PdfReference)this.trailer.get("Root");
			if (null == rootReference) {	
				// The fallback only sees objects already in the cache, in HashMap order, and takes
				// the first dictionary with a Pages entry; it then writes a Root reference into
				// the trailer so later lookups use it.
				Iterator it = objects.keySet().iterator();
				while (it.hasNext() && root == null) {
    				Integer i = (Integer)it.next();
					PdfObject2 o = ((PdfIndirectObject)objects.get(i)).getValue();
    				if (o instanceof PdfDictionary) {
    					PdfDictionary catalog = (PdfDictionary)o;
    					PdfObject kids = catalog.get("Pages");
    					if (null != kids) {
    						root = catalog;
    						// need a reference object
    						trailer.put("Root", new PdfReference(root.getObjectNumber(), root.getGenerationNumber()));
    					}
    				}
    			}
				if (root == null) {
		            throw new ParseException("No Root found in PDF trailer.", 0);
				}
			}
			else {
				PdfIndirectObject indir = getObject(rootReference.getObjectNumber());
				root = (PdfDictionary)indir.getValue();
			}
		}
		return root;
	}

	/**
	 * Root's Pages entry must be a reference; its target dictionary is returned, and a missing
	 * entry throws.
	 */
	private final PdfDictionary getPagesDict()  throws ParseException 
	{
		PdfDictionary root = getRoot();
		PdfReference pages = (PdfReference)root.get("Pages");
		if (null != pages) {
			return (PdfDictionary)getObject(pages.getObjectNumber()).getValue();
		}
		throw new ParseException("No Pages found in PDF document.", 0);
	}


	/**
	 * this class reads a pdf file and gets information
	 * about contained signatures.
	 */
  private HashMap fieldCache;

  /**
   * parses the pdf document to get all embedded signatures
   */
  private final void parseSignatures() throws ParseException {
    // Collection is reused when getSignatureCount already ran it.
    if (signatureDicts == null) collectSignatureFields();
    fieldList = new ArrayList();
    // i is the one-based position in signatureDicts used in messages; null entries are skipped but
    // still counted.
    int i = 1;
    for (final Iterator iterator = signatureDicts.iterator(); iterator.hasNext(); i++) {
      final PdfDictionary dict = (PdfDictionary)iterator.next();
      if (dict == null) continue;
      final int objNumber = dict.getObjectNumber();
        final PdfName subFilter = (PdfName)dict.get("SubFilter");
        final PdfArray byteRange = (PdfArray)dict.get("ByteRange");

      if (null == byteRange) {
        throw new ParseException("ByteRange of signature #" + i + " missing in signature " +
            "dictionary with number " + objNumber, 0);
      }

      if (byteRange.size() != 4) {
        throw new ParseException("ByteRange of signature #" + i + " in signature dictionary " +
            "with number " + objNumber + " has " + byteRange.size() + " entries instead of 4.", 0);
      }

      // ByteRange is [offset1 length1 offset2 length2]; the signed bytes are both ranges joined,
      // skipping the Contents gap between them.
      final int off1 = ((PdfNumber)byteRange.get(0)).intValue();
      final int len1 = ((PdfNumber)byteRange.get(1)).intValue();
      final int off2 = ((PdfNumber)byteRange.get(2)).intValue();
      final int len2 = ((PdfNumber)byteRange.get(3)).intValue();

      final HexString signaturePdfString = (HexString)dict.get("Contents");
      if (null == signaturePdfString) {
        throw new ParseException("Contents (signature) missing in signature dictionary " +
            "with number " + objNumber, 0);
      }
      final byte[] sigBytes = signaturePdfString.getDecodedBytes();

        final PdfObject certEntry = dict.get("Cert");
        byte[] certBytes = null;
        if (certEntry != null) {
          // Cert may be a single string or an array, of which only the first element is used; a
          // hex string is decoded, a literal string is taken as its bytes.
          final PdfObject certData = certEntry instanceof PdfArray ? ((PdfArray)certEntry).get(0) : certEntry;
          if (certData instanceof HexString) {
            certBytes = ((HexString)certData).getDecodedBytes();
          } else if (certData instanceof PdfString) {
            certBytes = ((PdfString)certData).getBytes();
          }
        }

      // Sums are formed in long, so large values cannot wrap: 2000000000 + 2000000000 exceeds int
      // but not long and is correctly rejected.
      if (off1 < 0 || len1 < 0 || off2 < 0 || len2 < 0
          || (long)off1 + len1 > pdfBytes.length || (long)off2 + len2 > pdfBytes.length) {
        throw new ParseException("ByteRange of signature #" + i + " in signature dictionary " +
                "with number " + objNumber + " lies outside of the document. " +
                "The signature is invalid.", 0);
      }

      // A signature whose range reaches the last byte covers the whole current file; earlier
      // revisions end before it.
      final boolean isFullPdfSignature = off2 + len2 == pdfBytes.length;
      if (off2 + len2 - 1 > pdfBytes.length) {
        throw new ParseException("ByteRange of signature #" + i + " in signature dictionary " +
                "with number " + objNumber + " points behind the end of document. " +
                "The signature is invalid.", 0);
      }

        //check %%EOF
        int tc = off2 + len2;
        // Trailing CR and LF bytes are skipped and the five bytes before them must read %%EOF, so
        // each signed range must end at a revision boundary.
        while (tc > 0 && (pdfBytes[tc-1] == '\n' || pdfBytes[tc-1] == '\r')) {
            tc--;
        }
        final byte[] checkEof = new byte[5];
        if (tc < checkEof.length) {
            throw new ParseException("Signature #" + i + " in signature dictionary " +
                        "with number " + objNumber + " does not refer to the complete PDF.", 0);
        }
        System.arraycopy(pdfBytes, tc-checkEof.length, checkEof, 0, checkEof.length);
        try {
            if (!"%%EOF".equals(new String(checkEof, "UTF-8"))) {
                throw new ParseException("Signature #" + i + " in signature dictionary " +
                            "with number " + objNumber + " does not refer to the complete PDF.", 0);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
        }

      // E.g. ByteRange [0 840 17226 1200] copies bytes 0 to 839 and 17226 to 18425 into one
      // 2040-byte array.
      final byte[] signedContents = new byte[len1 + len2];
      System.arraycopy(pdfBytes, off1, signedContents, 0, len1);
      System.arraycopy(pdfBytes, off2, signedContents, len1, len2);

        LiabilityChecker checker = null;
        // For this SubFilter the signed bytes are passed to the checker; for the other accepted
        // ones the Contents bytes are parsed, and the signer count is checked: none is an error,
        // more than one only a warning.
        if (subFilter.getName().equals("adbe.x509.rsa_sha1")) {
            try {
                checker = new LiabilityChecker(signedContents, null);
            } catch (Exception e) {
                Log.exception(e);
                throw new ParseException("Signature #" + i + " in signature dictionary " +
                   "with number " + objNumber + " cannot be parsed: " + e, 0);
            }
        } else {
            try {
                checker = new LiabilityChecker(sigBytes);
            } catch (Exception e) {
                Log.exception(e);
                throw new ParseException("Signature #" + i + " in signature dictionary " +
                            "with number " + objNumber + " cannot be parsed: " + e, 0);
            }
            final int signerCount = checker.getCount();
            if (signerCount > 1)
                Log.warn("Signature #" + i + " in signature dictionary " +
                "with number " + objNumber + " has " + signerCount + " SignerInfos.");
            else if (signerCount == 0)
                throw new ParseException("Signature #" + i + " in signature dictionary " +
                "with number " + objNumber + " does not contain any SignerInfo", 0);
        }

      Date signingTime = null;
      final PdfObject o = dict.get("M");
      if (null != o) {
        String signingTimeString = null;
        // the signing time may also be stored as a hex string
        if (o instanceof HexString) {
            final HexString hex = (HexString)o;
          try {
            signingTimeString = new String(hex.getDecodedBytes(), "UTF-8");
          } catch (UnsupportedEncodingException e) {
              Log.error("Signing time hex string \"" + hex.getText() +
                  "\" of signature #" + i + " cannot be converted to string and thus will be ignored.");
          }
        } else {
          signingTimeString = ((PdfString) o).getValue();
        }
        final String s = signingTimeString;
        // The first two characters are stripped unless both differ from D and the colon; a value
        // lacking the prefix is only logged and parsed as it is.
        if (s.charAt(0) != 'D' && s.charAt(1) != ':') {
            Log.warn("Signing time of signature #" + i + " has an invalid format" +
                            " \"" + signingTimeString +
                            "\" and may not be accepted.");
        } else {
            signingTimeString = signingTimeString.substring(2);
        }

          // date/time might be formated like: YYYYMMDDHHmmss, or YYYYMMDDHHmmssZ, or YYYYMMDDHHmmss'<+/-tz offset in hours>'<tz offset in minutes>'

            String format;
            final int stringLength = signingTimeString.length();
            // A zone written as +01'00' becomes +0100: for text ending YYYYMMDDHHmmss+01'00' the
            // apostrophes four and one places from the end are removed, giving a numeric zone for
            // the Z pattern.
            if (signingTimeString.charAt(stringLength - 1) == '\'' && signingTimeString.charAt(stringLength - 4) == '\'') {
                signingTimeString = signingTimeString.substring(0, stringLength-4) + signingTimeString.substring(stringLength-3, stringLength-1);
                format = "yyyyMMddHHmmssZ";
            } else if (signingTimeString.charAt(stringLength - 1) == 'Z') {
                signingTimeString = signingTimeString.substring(0, stringLength-1);
                format = "yyyyMMddHHmmss";
            } else {
                // Other text, such as one ending in a plain +0100, is parsed with the zone pattern
                // as it is.
                format = "yyyyMMddHHmmssZ";
            }
        final SimpleDateFormat sdf = new SimpleDateFormat(format);
        // A parse failure is only logged, leaving signingTime null in the PdfSignature.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));  // used when the string carries no zone
        try {
          signingTime = sdf.parse(signingTimeString);
        } catch (Exception e) {
          Log.error("Signing time of signature #" + i + " could not be parsed: \"" +
              s +"\"");
        }
      }

        //get the complete byte array from the start of the document, but only to the end of the signature's byte range (off2+len2)
      final byte[] pdfDocument = new byte[off2 + len2];
      System.arraycopy(pdfBytes, 0, pdfDocument, 0, pdfDocument.length);

        // pdfDocument holds the revision up to the end of the signed range, so later revisions are
        // not part of it.
        final PdfSignature sig = new PdfSignature(pdfDocument, signedContents,
                checker, sigBytes, certBytes, objNumber, signingTime, subFilter != null ?
                        subFilter.getName() : null, dict, isFullPdfSignature);

      fieldList.add(sig);
    }
    if (fieldList.isEmpty()) {
    	throw new ParseException("No signature found in this PDF document.", 0);
    }
    // Sorting happens after every signature was built, so the indices used by getSignatureRect
    // refer to this sorted order, not to signatureDicts.
    Collections.sort(fieldList, new SignatureDateComparator());
  }

  /**
   * gets an array of all the signatures embedded in this pdf file.
   */
  public final PdfSignature[] getSignatures() throws ParseException {
    // Parses on the first call; every call returns a new array over the same PdfSignature objects.
    if (fieldList == null) parseSignatures();
    final PdfSignature[] result = new PdfSignature[fieldList.size()];
    for (int i = 0; i < fieldList.size(); i++) {
      result[i] = (PdfSignature)fieldList.get(i);
    }
    return result;
  }

  /**
   * collects all signature dictionaries from this pdf
   */
    private final void collectSignatureFields() throws ParseException {
        // Two passes: AcroForm Fields first, each found dictionary recorded with page 0; then
        // every page's annotations, where a dictionary found before only gets its page updated and
        // a new one is added with that page. Rect and NumberOfPage are written into the signature
        // dictionary itself for getSignatureRect.
        if (signatureDicts == null) {
            signatureDicts = new ArrayList();
            final ArrayList addedSignatureDicts = new ArrayList();
            final PdfObject acroForm = getRoot().getResolved("AcroForm");
            if (acroForm instanceof PdfDictionary) {
                final PdfObject o = ((PdfDictionary)acroForm).getResolved("Fields");
                if (o instanceof PdfArray) {
                    PdfArray array = (PdfArray)o;
                    for (int i = 0; i < array.size(); i++) {
                        final PdfObject field = array.get(i);
                        if (field instanceof PdfReference) {
                            final PdfObject fieldO = ((PdfReference)field).resolve(this);
                            if (fieldO instanceof PdfDictionary) {
                                final PdfObject r = ((PdfDictionary)fieldO).getResolved("Rect");
                                final PdfDictionary sig = findSignatureDictionary((PdfDictionary)fieldO);
                                if (sig != null) {
                                    // Keyed by the text "number generation", e.g. "12 0", to
                                    // recognise the same dictionary again on a page.
                                    addedSignatureDicts.add(sig.objectNumber + " " + sig.generationNumber);
                                    sig.put("Rect", r);
                                    sig.put("NumberOfPage", new PdfNumber(0));
                                    signatureDicts.add(sig);
                                }
                            }
                        }
                    }
                }
            }
            // Walks pages through getPage, which resolves and caches each PdfPage on the way.
            final int pageCount = getPageCount();
            for (int n = 0; n < pageCount; n++) {
                final PdfPage pdfPage = getPage(n);
                if (pdfPage.hasAnnotations()) {
                    for (final Iterator iterator = pdfPage.getAnnotationIterator(); iterator.hasNext();) {
                        final PdfObject annotation = (PdfObject)iterator.next();
                        if (annotation instanceof PdfDictionary) {
                            final PdfObject r = ((PdfDictionary)annotation).getResolved("Rect");
                            final PdfDictionary sig = findSignatureDictionary(
                                    (PdfDictionary)annotation);
                            if (sig != null) {
                                // The position from addedSignatureDicts matches signatureDicts
                                // only because both lists grew together in the first pass and the
                                // page pass appends to signatureDicts alone.
                                final int index = addedSignatureDicts.indexOf(sig.objectNumber + " " + sig.generationNumber);
                                if (index < 0) {
                                    sig.put("Rect", r);
                                    sig.put("NumberOfPage", new PdfNumber(n));
                                    signatureDicts.add(sig);
                                } else {
                                    ((PdfDictionary)signatureDicts.get(index)).put("NumberOfPage", new PdfNumber(n));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

  /**
   * tries to find a signature dictionary inside of the given dictionary
   */
  private final PdfDictionary findSignatureDictionary(final PdfDictionary dict)
      throws ParseException {
    // Accepts a field typed Sig whose V resolves to a dictionary with one of three SubFilter
    // values and returns that dictionary; an unknown SubFilter is logged and a missing one
    // silently gives null.
    final PdfObject ft = dict.get("FT");
    if (ft != null && (new PdfName("/Sig")).equals(ft)) {
      final PdfDictionary sigDict = (PdfDictionary)dict.getResolved("V");
      if (null == sigDict) {
        // null means no signature,
        // it can be a placeholder for new form elements/field
        return null;
      }
      final PdfName sub = (PdfName)sigDict.get("SubFilter");
      if (null != sub) {
        final String subName = sub.getName();
        if (!(subName.equals("adbe.pkcs7.detached")
            || subName.equals("adbe.pkcs7.sha1")
            || subName.equals("adbe.x509.rsa_sha1"))) {
        	Log.warn("PDF object " + sigDict.getObjectNumber() + " could be a " +
                "signature dictionary but uses an unknown filter " +
                subName);
        } else {
        	Log.info("PDF object " + sigDict.getObjectNumber() +
            " is a signature dictionary using filter " + subName);
          return sigDict;
        }
      }
    }
    return null;
  }

    /**
     * Checks the PDF document for JBIG2 images.
     * @return true if a JBIG2 image is present.
     */
    public final boolean hasJbig2Image() throws ParseException {
        // Inspects only each page's own XObject resources, not nested forms; the Filter may be a
        // single name or an array, in which any matching element counts.
        final PdfName jbigName = new PdfName("/JBIG2Decode");
        for (int i = 0; i < getPageCount(); i++) {
            final PdfDictionary resources = getPage(i).getResources();
            if (resources == null) {
                continue;
            }
            // Pages without an XObject dictionary are skipped, as are entries that do not resolve
            // to a dictionary or are not images.
            PdfObject xObjectDict = resources.getResolved("XObject");
            if (!(xObjectDict instanceof PdfDictionary)) {
                continue; //presence of XObject is optional
            }
            final PdfDictionary xobjects = (PdfDictionary)xObjectDict;
            for (final Iterator it = xobjects.keyIterator(); it.hasNext();) {
                final String key = (String)it.next();
                final PdfObject obj = xobjects.getResolved(key);
                if (!(obj instanceof PdfDictionary)) {
                    Log.warn("cannot check jbig2: xobject entry is encapsulated in an array of pdf-references or an unknown object (obj=" + obj + ")");
                    continue;
                }
                final PdfDictionary iobj = (PdfDictionary)obj;
                if (!new PdfName("/Image").equals(iobj.get("Subtype"))) {
                    continue;
                }
                final PdfObject filter = iobj.get("Filter");
                if (filter instanceof PdfName) {
                    if (jbigName.equals(filter)) {
                        return true;
                    }
                } else if (filter instanceof PdfArray) {
                    final PdfArray filters = (PdfArray)filter;
                    for (int i2 = 0; i2 < filters.size(); i2++) {
                        if (jbigName.equals(filters.get(i2))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

  /**
   * Fits the signature image into a 220 x 70 box keeping its aspect ratio: a 440 x 70 image gets
   * factor min(0.5, 1.0) = 0.5 and width 220. Smaller images keep their width, no image gives 220,
   * and scaled-image mode returns 220 directly.
   */
  private final int computeWidth(PDFAnnotationDataItem annotationItem) {
    if (annotationItem.isPdfScaleSigImage())
          return 220;
    Dimension signatureImageDimension = getSignatureImageDimension(annotationItem);
    double width = signatureImageDimension != null ? signatureImageDimension.getWidth() : 220.0;
    double height = signatureImageDimension != null ? signatureImageDimension.getHeight() : 70.0;
    int w = (width > 220.0 || height > 70.0)
          ? (int)(width * Math.min(220.0 / width, 70.0 / height))
        : (int)width;
    return w;
  }

  /**
   * Same fit as computeWidth for the height: the 440 x 70 image becomes 35 high, and a 100 x 140
   * image uses min(2.2, 0.5) = 0.5 and becomes 70 high. No image gives 70.
   */
  private final int computeHeight(PDFAnnotationDataItem annotationItem) {
    if (annotationItem.isPdfScaleSigImage())
          return 70;
    Dimension signatureImageDimension = getSignatureImageDimension(annotationItem);
    double width = signatureImageDimension != null ? signatureImageDimension.getWidth() : 220.0;
    double height = signatureImageDimension != null ? signatureImageDimension.getHeight() : 70.0;
    int h = (width > 220.0 || height > 70.0)
          ? (int)(height * Math.min(220.0 / width, 70.0 / height))
        : (int)height;
    return h;
  }

  /**
   * Dimension of the current item's signature image, or null without one.
   */
  private final Dimension getDefaultDimension() {
    return getSignatureImageDimension(annotationItem);
  }

  /**
   * Cached per item; exceptions while reading the image are logged and give null, and a null item
   * returns null.
   */
  private final Dimension getSignatureImageDimension(PDFAnnotationDataItem annotationItem) {
      if (cache.containsKey(annotationItem)) {
          return (Dimension) cache.get(annotationItem);
      } else {
          try {
              if (null != annotationItem && annotationItem.getPdfSigImage() != null) {
                  final Dimension dimension = getImageDimension(annotationItem.getPdfSigImage());
                  cache.put(annotationItem, dimension);
                  return dimension;
              }
          } catch (Exception e) {
              Log.exception(e, "cannot parse imagedata to get signatures image dimension");
          }
      }
      return null;
  }

  private final Dimension getLinkDimension() {
    return getLinkImageDimension(annotationItem);
  }

  /**
   * Not cached, unlike the signature image; data that is not JPEG or cannot be decoded is logged
   * and gives null.
   */
  private final Dimension getLinkImageDimension(PDFAnnotationDataItem annotationItem) {
    try {
      if (null != annotationItem && annotationItem.getPdfLinkImage() != null)
          return getImageDimension(annotationItem.getPdfLinkImage());
    } catch (Exception e) {
      Log.exception(e, "cannot parse imagedata to get link image dimension");
    }
    return null;
  }

  /**
   * Returns the new indirect objects, numbered from nextObjectNumber, with the font dictionary as
   * element 0, which callers reference as the font. With font file data and standardFont false it
   * builds three objects: a font with widths, its descriptor and the embedded program; otherwise a
   * single standard font dictionary named fontName.
   */
  private final List createFontObjects(final String fontName, final boolean standardFont)
      throws ParseException {
    final ArrayList list = new ArrayList();

    byte[] fontBuffer = PdfFontRegistry.readFontFile();

    // The unicode flag of addSignatureAnnotation arrives here as standardFont, so text needing
    // glyphs outside the descriptor's CharSet gets the single standard font.
    if (fontBuffer != null && !standardFont) {
      final PdfDictionary fontDict = new PdfDictionary(this);
      final PdfDictionary fontDescriptor = new PdfDictionary(this);
      final PdfArray widths = new PdfArray();
      final PdfDictionary fontFile = new PdfDictionary(this);

      // The font dictionary takes the first number; descriptor and font file follow in that order.
      list.add(new PdfIndirectObject(fontDict, nextObjectNumber++, 0));

      // add font dictionary
      fontDict.put("Type", new PdfName("/Font"));
      fontDict.put("Subtype", new PdfName("/Type1"));
      fontDict.put("Encoding", new PdfName("/WinAnsiEncoding"));
      fontDict.put("BaseFont", new PdfName("/NDVDEA+TimesNewRomanPSMT"));
      fontDict.put("FirstChar", new PdfNumber(32));
      fontDict.put("LastChar", new PdfNumber(252));
      fontDict.put("Widths", widths);
      final PdfIndirectObject fontDescriptorObject
          = new PdfIndirectObject(fontDescriptor, nextObjectNumber++, 0);
      list.add(fontDescriptorObject);
      // Each reference is built from the indirect object, so it carries the number just allocated.
      fontDict.put("FontDescriptor", new PdfReference(fontDescriptorObject));

      // add embedded font widths
      widths.add(PdfNumber.fromArray(PdfFont.standardWidths));

      // add font descriptor
      fontDescriptor.put("Type", new PdfName("/FontDescriptor"));
      fontDescriptor.put("FontName", new PdfName("/NDVDEA+TimesNewRomanPSMT"));
      final PdfArray fontBBox = new PdfArray();
      fontBBox.add(new PdfNumber(-70));
      fontBBox.add(new PdfNumber(-218));
      fontBBox.add(new PdfNumber(932));
      fontBBox.add(new PdfNumber(834));
      fontDescriptor.put("FontBBox", fontBBox);
      fontDescriptor.put("Flags", new PdfNumber(4));
      fontDescriptor.put("Ascent", new PdfNumber(834));
      fontDescriptor.put("CapHeight", new PdfNumber(834));
      fontDescriptor.put("Descent", new PdfNumber(-218));
      fontDescriptor.put("ItalicAngle", new PdfNumber(0));
      fontDescriptor.put("StemV", new PdfNumber(139));
      fontDescriptor.put("MissingWidth", new PdfNumber(250));
      fontDescriptor.put("CharSet", new PdfString("/A/Adieresis/B/C/D/E/Euro/F/G/H/I/J/K/L/M/N/O"
          + "/Odieresis/P/Q/R/S/T/U/Udieresis/V/W/X/Y/Z/a/aacute/acircumflex/adieresis/agrave"
          + "/ampersand/asciicircum/asciitilde/asterisk/at/b/backslash/braceleft/braceright"
          + "/bracketleft/bracketright/c/colon/comma/d/degree/dollar/e/eacute/ecircumflex/egrave"
          + "/eight/equal/exclam/f/five/four/g/germandbls/greater/h/hyphen/i/j/k/l/less/m/n/nine"
          + "/numbersign/o/oacute/odieresis/ograve/one/p/parenleft/parenright/percent/period"
          + "/plus/q/question/quotedblleft/quotesingle/r/s/section/semicolon/seven/six/slash"
          + "/space/t/three/two/u/ucircumflex/udieresis/underscore/v/w/x/y/z/zero"));

      // add embedded font file
      final PdfIndirectObject fontFileObject = new PdfIndirectObject(fontFile, nextObjectNumber++, 0);
      list.add(fontFileObject);
      fontDescriptor.put("FontFile3", new PdfReference(fontFileObject));
      fontFile.put("Filter", new PdfName("/FlateDecode"));
      fontFile.put("Subtype", new PdfName("/Type1C"));
      // Length is the size of the buffer as read, set before the bytes are attached to the stream.
      fontFile.put("Length", new PdfNumber(fontBuffer.length));
      fontFile.setStreamData(fontBuffer, false);
    } else {
      // The fallback uses fontName as the Name entry, which the caller later registers as its font
      // resource.
      final PdfDictionary fontDict = new PdfDictionary(this);
      fontDict.put("Type", new PdfName("/Font"));
      fontDict.put("Subtype", new PdfName("/Type1"));
      fontDict.put("Name", new PdfName(fontName));
      fontDict.put("BaseFont", new PdfName("/Helvetica"));
      fontDict.put("Encoding", new PdfName("/WinAnsiEncoding"));
      list.add(new PdfIndirectObject(fontDict, nextObjectNumber++, 0));
    }

    return list;
  }

  /**
   * Chooses page and corner from getPdfSigPosition: 1 to 6 on the first page, 7 to 18 on the last,
   * negative values on the last page at a percentage position, values from 10000 on page
   * position/10000 (clamped to the page count) with percentages in the last four digits. Other
   * values use the first page. Margins are 20 points, and the link image width plus a 20-point gap
   * are kept free on the right.
   */
  private final AnnotationRect computeSignatureRect(PDFAnnotationDataItem annotationItem, final Dimension linkDimension) {
    int width = computeWidth(annotationItem);
    int height = computeHeight(annotationItem);
    int linkWidth = (linkDimension != null) ? linkDimension.width : 0;
    final int linkGap = (linkWidth > 0) ? 20 : 0;
    final int position = annotationItem.getPdfSigPosition();
    AnnotationRect result = null;
    int pageNum = 0;

    PdfPage pdfPage;
    if (position < 0) { // negative positions go on the last page
        pageNum = pages.size() - 1;
        pdfPage = getPage(pageNum);
    } else if (position >= 7 && position <= 18) {
      pageNum = pages.size() - 1;
        pdfPage = getPage(pageNum);
    } else if (position >= 10000) {
      // E.g. 30000 on a 2-page document gives min(2, 3) - 1 = 1, the last page; 10000 gives page
      // 0.
      pageNum = Math.min(pages.size(), position / 10000) - 1;
        pdfPage = getPage(pageNum);
    } else {
        pdfPage = getPage(0);
    }
    Rectangle cropBox = pdfPage.getCropBox();

    Rectangle size = new Rectangle(0, 0, width, height);

    switch (position) {
      case 1: // top-left
      case 7:
      case 13:
        // Top cases: with a crop box 792 high and an image 70 high the box spans y 632 (792 - 20 -
        // 140) to 702 (792 - 20 - 70).
        result = new AnnotationRect(pdfPage,
            20.0F,
            cropBox.height - 20 - 2 * size.height,
            20 + size.width,
            cropBox.height - 20 - size.height, pageNum);
        break;
      case 2:  // top-center
      case 8:
      case 14:
        result = new AnnotationRect(pdfPage,
            cropBox.width / 2 - size.width / 2,
            cropBox.height - 20 - 2 * size.height,
            cropBox.width / 2 - size.width / 2 +
                size.width,
            cropBox.height - 20 - size.height, pageNum);
        break;
      case 3:  // top-right
      case 9:
      case 15:
        // The right edge is moved left by the link width and its gap, so a link image fits between
        // box and margin.
        result = new AnnotationRect(pdfPage,
            cropBox.width - 20 - linkGap - linkWidth - size.width,
            cropBox.height - 20 - 2 * size.height,
            cropBox.width - 20 - linkGap - linkWidth,
            cropBox.height - 20 - size.height, pageNum);
        break;
      case 4:  // bottom-left
      case 10:
      case 16:
        // Bottom cases pass the upper edge 20 + h as y1 and 20 as y2, so their corners come in the
        // opposite order to the top cases.
        result = new AnnotationRect(pdfPage,
            20.0F,
            20 + size.height,
            20 + size.width,
            20.0F, pageNum);
        break;
      case 5:  // bottom-center
      case 11:
      case 17:
        result = new AnnotationRect(pdfPage,
            cropBox.width / 2 - size.width / 2,
            20 + size.height,
            cropBox.width / 2 - size.width / 2 +
                size.width,
            20.0F, pageNum);
        break;
      default:
        if (position >= 10000 || position < 0) {  // last four digits: x and y in percent of the page
          // E.g. 12550 is read as xpos 25 and ypos 50: x is 25% of the width, and the box's top
          // edge is 50% of the height below the top. A negative -2550 becomes 10000 + 2550 = 12550
          // and is read the same way.
          final String positionString = String.valueOf(position >= 0 ? position : 10000 - position);
          int xpos = 0;
          int ypos = 0;
              try {
              final int len = positionString.length();
              if (len > 4) {
                  xpos = Integer.parseInt(positionString.substring(len - 4, len - 2));
                  ypos = Integer.parseInt(positionString.substring(len - 2));
              }
              } catch (NumberFormatException ex) {
                  Log.error("error parsing signatures position: "
                                  + positionString + " " + ex.getMessage());
              }
              final int x = cropBox.width * xpos / 100;
              final int y = cropBox.height * ypos / 100;
          result = new AnnotationRect(pdfPage, x, cropBox.height - y, x + size.width, cropBox.height - y - size.height, pageNum);
        } else {  // default: bottom-right
          // Every position not handled above, including 6 and 19 to 9999, lands bottom-right, 40
          // points plus the link width from the right edge; no link gap is added here.
          result = new AnnotationRect(pdfPage,
              cropBox.width - 40 - linkWidth - size.width,
              20 + size.height,
              cropBox.width - 40 - linkWidth,
              20.0F, pageNum);
        }
    }
    return result;
  }

  /**
   * False for unsigned documents; otherwise compares the rectangle the new signature would get
   * with each existing signature rectangle and reports the first overlap on the same page.
   */
  public final boolean isOverlapping(PDFAnnotationDataItem annotationItem) throws ParseException {
    if (!isSigned())
      return false;
    AnnotationRect rect = computeSignatureRect(annotationItem, getLinkImageDimension(annotationItem));
    for (int i = 0, l = getSignatureCount(); i < l; i++)
      if (rectsOverlap(rect, getSignatureRect(i)))
        return true;
    return false;
  }

  /**
   * Rectangles on different page indexes never overlap; on the same page both x intervals and then
   * the y intervals are tested.
   */
  private final boolean rectsOverlap(AnnotationRect fg1, AnnotationRect fg2) {
    if (null == fg1 || null == fg2) {
      return false;
    }
    if (fg1.getPageIndex() != fg2.getPageIndex()) {
      return false;
    }
      float x1 = fg1.getX1();
      float width1 = fg1.getX2() - x1;
      float x2 = fg2.getX1();
      float width2 =  fg2.getX2() - x2;
      // Intervals that merely touch count as overlapping: x ranges 0 to 100 and 100 to 200 pass
      // this test.
      if (!((x1 >= x2 && (x1 <= x2 + width2)) || (x2 >= x1 && (x2 <= x1 + width1)))) {
          return false;
      }
      float y1 = fg1.getY1();
      float height1 = Math.abs(fg1.getY2() - y1);
      float y2 = fg2.getY1();
      float height2 = Math.abs(fg2.getY2() - y2);
      if ((y1 >= y2 && (y1 <= y2 + height2)) || (y2 >= y1 && (y2 <= y1 + height1))) {
          return true;
      }
      return false;
  }

  /**
   * index refers to the sorted signature list; Rect and NumberOfPage come from the entries
   * collectSignatureFields wrote into the signature dictionary.
   */
  public final AnnotationRect getSignatureRect(int index) throws ParseException {
      if (fieldList == null)
          parseSignatures();
      final PdfDictionary sigDict = ((PdfSignature)fieldList.get(index)).getSignatureDictionary();
      final PdfArray array = (PdfArray)sigDict.getResolved("Rect");
      final int pageNumber = ((PdfNumber)sigDict.getResolved("NumberOfPage")).intValue();
      final PdfPage pdfPage = getPage(pageNumber);
      int x1 = ((PdfNumber2)array.get(0)).intValue();
      int y1 = ((PdfNumber2)array.get(1)).intValue();
      int x2 = ((PdfNumber2)array.get(2)).intValue();
      int y2 = ((PdfNumber2)array.get(3)).intValue();
      return new AnnotationRect(pdfPage, x1, y1, x2, y2, pageNumber);
  }

	/**
	 * Builds PDF annotation objects (comment, stamp and link) for a page.
	 */
	private final Dimension getImageDimension(byte[] imageData)
			throws java.text.ParseException {
		// format 1 is JPEG, the only one that can be embedded
		if (ImageFormatDetector.detectFormat(imageData) != 1) {
			// Only format 1 passes; other image formats are rejected with offset -6.
			throw new java.text.ParseException(
					"Annotations image is not a jpeg image. Other types cant be embedded",
					-6);
		}
		try {
			// The whole JPEG is decoded just to read its width and height; decoder errors are
			// rethrown as ParseException.
			JpegRasterImage image = (JpegRasterImage) ImageDecoder
					.decode(imageData);
			return new Dimension(image.getWidth(), image.getHeight());
		} catch (Exception ex) {
			throw new java.text.ParseException("Cannot parse imagedata: " + ex,
					-6);
		}
	}

	/**
	 * Width and Height come from bbox rather than the image, so callers pass the image's own size.
	 * Colour space 1 becomes DeviceRGB, 3 DeviceCMYK and every other value DeviceGray; only format
	 * 1 gets the DCTDecode filter, and the data is attached unchanged.
	 */
	private final PdfDictionary createImageXObject(Rectangle bbox, byte imageData[])
			throws java.text.ParseException {
		int colorspace = ImageDecoder
				.detectColorSpace(imageData);
		int format = ImageFormatDetector.detectFormat(imageData);

		PdfDictionary imageDict = new PdfDictionary(this);
		imageDict.put("Type", new PdfName("/XObject"));
		imageDict.put("Subtype", new PdfName("/Image"));
		imageDict.put("Width", new PdfNumber(bbox.width));
		imageDict.put("Height", new PdfNumber(bbox.height));
		imageDict.put("BitsPerComponent", new PdfNumber(8));

		if (colorspace == 1) {
			imageDict.put("ColorSpace", new PdfName(
					"/DeviceRGB"));
		} else if (colorspace == 3) {
			imageDict.put("ColorSpace", new PdfName(
					"/DeviceCMYK"));
		} else {
			imageDict.put("ColorSpace", new PdfName(
					"/DeviceGray"));
		}

		// JPEG data is embedded as is
		if (format == 1) {
			imageDict.put("Filter", new PdfName("/DCTDecode"));
		}
		imageDict.setStreamData(imageData, false);
		return imageDict;
	}

	/**
	 * Adds a stamp annotation showing the link image and a link annotation with a URI action over
	 * the same rectangle, 20 points right of the signature box. Four new objects are numbered from
	 * nextObjectNumber and stored in anotherObjects; the stamp and the link references are
	 * appended to arrayAnnotations in that order. Nothing happens without an image dimension.
	 */
	private final void addLinkAnnotation(PdfDictionary pdfPageDict,
			HashMap anotherObjects, PdfDictionary catalogDic,
			PdfArray anotherArrAnnotsPAGE, PdfArray arrayAnnotations,
			AnnotationRect annRect, Dimension sizeOfComment, Dimension imageDim)
			throws java.text.ParseException,
			java.io.UnsupportedEncodingException {
		if (imageDim != null) {
			int imageWidth = imageDim.width;
			int imageHeight = imageDim.height;
			int yOffset = 0;
			if (sizeOfComment != null) {
				// The image is lowered by the part of the 70-point box the signature does not use:
				// a 50-high signature gives yOffset 20.
				yOffset = 70 - sizeOfComment.height;
				if (yOffset < 0) {
					yOffset = 0;
				}
			}

			// width and height hold the upper right corner here
			Rectangle bbox = new Rectangle((int) annRect.getX2() + 20, (int) annRect
					.getY1()
					- imageHeight - yOffset, (int) annRect.getX2() + 20 + imageWidth,
					(int) annRect.getY1() - yOffset);
			// The image box starts at the origin with the corner distances as size: x from 320 to
			// 420 gives width 100, and Math.abs keeps the result positive whichever corner is
			// larger.
			Rectangle imageBBox = new Rectangle(0, 0, Math.abs(bbox.width
					- bbox.x), Math.abs(bbox.height - bbox.y));

			PdfArray rectArray = new PdfArray();
			rectArray.add(new PdfNumber(imageBBox.x));
			rectArray.add(new PdfNumber(imageBBox.y));
			rectArray.add(new PdfNumber(imageBBox.width));
			rectArray.add(new PdfNumber(imageBBox.height));

			PdfDictionary pdfAnnotDict = new PdfDictionary(this);
			pdfAnnotDict.put("Type", new PdfName("/Annot"));
			pdfAnnotDict.put("Subtype", new PdfName("/Stamp"));

			pdfAnnotDict.put("P", new PdfReference(
					pdfPageDict.getObjectNumber(), pdfPageDict
							.getGenerationNumber()));

			PdfDictionary pdfAnnotLinkDict = new PdfDictionary(this);
			pdfAnnotLinkDict.put("Type", new PdfName(
					"/Annot"));
			pdfAnnotLinkDict
					.put("Subtype", new PdfName("/Link"));

			pdfAnnotLinkDict.put("P", new PdfReference(
					pdfPageDict.getObjectNumber(), pdfPageDict
							.getGenerationNumber()));

			PdfArray matrixArray = new PdfArray();
			matrixArray.add(new PdfNumber(1));
			matrixArray.add(new PdfNumber(0));
			matrixArray.add(new PdfNumber(0));
			matrixArray.add(new PdfNumber(1));
			matrixArray.add(new PdfNumber(0));
			matrixArray.add(new PdfNumber(0));

			// Both annotations share the identity matrix, the zero border and the Rect array
			// objects.
			pdfAnnotLinkDict.put("Matrix", matrixArray);
			pdfAnnotDict.put("Matrix", matrixArray);

			PdfArray borderArray = new PdfArray();
			borderArray.add(new PdfNumber(0));
			borderArray.add(new PdfNumber(0));
			borderArray.add(new PdfNumber(0));
			pdfAnnotLinkDict.put("Border", borderArray);
			pdfAnnotDict.put("Border", borderArray);

			PdfArray linkRectArray = new PdfArray();
			// Rect lists x1, the upper y, x2 and the lower y: bbox.y plus the image height equals
			// the upper corner stored in bbox.height.
			linkRectArray.add(new PdfNumber(bbox.x));
			linkRectArray.add(new PdfNumber(bbox.y + imageHeight));
			linkRectArray.add(new PdfNumber(bbox.width));
			linkRectArray.add(new PdfNumber(bbox.y));

			pdfAnnotLinkDict.put("Rect", linkRectArray);
			pdfAnnotDict.put("Rect", linkRectArray);


			PdfDictionary pdfActionDict = new PdfDictionary(this);
			pdfActionDict.put("Type", new PdfName("/Action"));
			pdfActionDict
					.put("S", new PdfName("/URI"));
			// The URI comes from the instance's annotationItem, not from a parameter.
			pdfActionDict.put("URI", new PdfString(
					annotationItem.getPdfLinkUrl()));
			pdfAnnotLinkDict.put("A", pdfActionDict);

			String pageAppearance = "";
			StringBuffer sbContents = new StringBuffer(pageAppearance);
			// The form draws the image scaled to its own size at the origin of the form box.
			sbContents.append("q q " + imageWidth + " 0 0 " + imageHeight
					+ " 0 0 cm\n");
			sbContents.append("/ImLink Do\n");
			sbContents.append("Q Q\n");

			PdfDictionary formDict = new PdfDictionary(this);
			formDict.put("Type", new PdfName("/XObject"));
			formDict.put("Subtype", new PdfName("/Form"));
			formDict.put("FormType", new PdfNumber(1));
			formDict.put("BBox", rectArray);
			formDict.put("Matrix", matrixArray);
			formDict.setStream(sbContents.toString().getBytes("UTF-8"));

			PdfDictionary imageDic = createImageXObject(imageBBox,
					annotationItem.getPdfLinkImage());
			// Numbers are taken in this order: image, form, link, stamp.
			PdfIndirectObject xobjImage = new PdfIndirectObject(imageDic,
					nextObjectNumber++, 0);
			anotherObjects
					.put(new Integer(xobjImage.getObjectNumber()), xobjImage);
			PdfDictionary xObjEntries = new PdfDictionary(this);

			xObjEntries.put("ImLink", new PdfReference(
					xobjImage));

			PdfDictionary resDict = new PdfDictionary(this);
			resDict.put("XObject", xObjEntries);

			formDict.put("Resources", resDict);

			PdfIndirectObject xobj = new PdfIndirectObject(formDict,
					nextObjectNumber++, 0);
			anotherObjects.put(new Integer(xobj.getObjectNumber()), xobj);

			PdfDictionary nDict = new PdfDictionary(this);
			nDict.put("N", new PdfReference(xobj));
			pdfAnnotDict.put("AP", nDict);

			PdfIndirectObject annotLinkObj = new PdfIndirectObject(
					pdfAnnotLinkDict, nextObjectNumber++, 0);
			anotherObjects.put(new Integer(annotLinkObj.getObjectNumber()),
					annotLinkObj);

			PdfIndirectObject annotObj = new PdfIndirectObject(pdfAnnotDict,
					nextObjectNumber++, 0);
			anotherObjects
					.put(new Integer(annotObj.getObjectNumber()), annotObj);

			// The stamp comes first and the link second in the page's annotation array.
			arrayAnnotations.add(new PdfReference(annotObj));
			arrayAnnotations.add(new PdfReference(annotLinkObj));
		}
	}

	/**
	 * Creates one Text annotation over the signature rectangle; its Contents joins comment, signer
	 * and the formatted date with CR separators, encoded as UTF-16. The object goes into
	 * anotherObjects and its reference into the page's annotation array.
	 */
	private final void addCommentAnnotation(PdfDictionary pdfPageDict,
			HashMap anotherObjects, PdfArray anotherArrAnnotsPAGE,
			AnnotationRect annRect, String signer, java.util.Date date,
			String comment) throws java.text.ParseException {
		PdfDictionary pdfAnnotDict = new PdfDictionary(this);
		pdfAnnotDict.put("Subtype", new PdfName("/Text"));
		pdfAnnotDict.put("Name", new PdfName("/Comment"));

		PdfArray rectArray = new PdfArray();
		// The corners are truncated to integers before they are written.
		rectArray.add(new PdfNumber(BigInteger.valueOf((int) annRect.getX1())));
		rectArray.add(new PdfNumber(BigInteger.valueOf((int) annRect.getY1())));
		rectArray.add(new PdfNumber(BigInteger.valueOf((int) annRect.getX2())));
		rectArray.add(new PdfNumber(BigInteger.valueOf((int) annRect.getY2())));

		pdfAnnotDict.put("Rect", rectArray);

		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
				"dd.MM.yyyy', ' HH:mm");

		// E.g. comment "ok" and signer "A" give "ok", CR, "A", CR, then the date formatted by the
		// pattern above and a fixed suffix.
		PdfString contents = new PdfString(comment + "\r" + signer + "\r"
				+ sdf.format(date) + " Uhr");
		contents.setEncoding("UTF-16");
		pdfAnnotDict.put("Contents", contents);

		pdfAnnotDict.put("P", new PdfReference(pdfPageDict
				.getObjectNumber(), pdfPageDict.getGenerationNumber()));

		PdfIndirectObject annotObj = new PdfIndirectObject(pdfAnnotDict,
				nextObjectNumber++, 0);
		anotherObjects.put(new Integer(annotObj.getObjectNumber()), annotObj);
		anotherArrAnnotsPAGE.add(new PdfReference(annotObj
				.getObjectNumber()));
	}

	/**
	 * Adds signature annotations to a PDF document and writes the incremental
	 * update with its cross reference section.
	 */

	private final void addSignatureAnnotation(PdfDictionary page,
			HashMap objects, PdfDictionary existingResources,
			PdfArray existingAnnotations, PdfArray existingFormFields,
			PdfArray existingProcSet, int sigdictnumber,
			AnnotationRect annotRect, Dimension sigImageDimension,
			String signerDN, String reasonString, String locationString,
			Date signingDate, String textPosition, boolean manualAnnotation,
			boolean manualRotation) throws ParseException, IOException {
		// Resource names used by the appearance stream; they receive a numeric suffix below when
		// the page's XObject resources already hold SigIcon.
		String XOBJECT_SIGICON = "SigIcon";
		String XOBJECT_IMG = "ImSig";
		String SIGNED_STRING = "Signed";

		// Resolved so an indirect XObject dictionary is inspected as well.
		PdfObject existingXObjectRsrc = existingResources.getResolved("XObject");
		if (existingXObjectRsrc instanceof PdfDictionary) {
			PdfDictionary xobj = (PdfDictionary) existingXObjectRsrc;

			DecimalFormat df = new DecimalFormat("00");

			String snr;

			// find names not yet used in the existing XObject resources
			for (int i = 0; xobj.get(XOBJECT_SIGICON) != null; i++) {
				// The suffix has two digits: i = 3 gives SigIcon03, ImSig03 and Signed03.
				snr = df.format(i);
				XOBJECT_SIGICON = "SigIcon" + snr;
				XOBJECT_IMG = "ImSig" + snr;
				SIGNED_STRING = "Signed" + snr;
			}
		}

		// graphic parts for the appearance stream

		boolean useflag = ((sigImageDimension != null) && (this.annotationItem
				.getPdfSigImage() != null));

		// The signature image is embedded only when both its dimension and its bytes exist; this
		// is the condition useflag above expresses.
		PdfIndirectObject sigImageObject = null;
		if (useflag) {
			PdfDictionary pd = createImageXObject(new Rectangle(0, 0,
					(int) sigImageDimension.width,
					(int) sigImageDimension.height),
					this.annotationItem.getPdfSigImage());
			sigImageObject = new PdfIndirectObject(pd, nextObjectNumber++, 0);
			objects.put(new Integer(sigImageObject.getObjectNumber()),
					sigImageObject);
		}

		PdfIndirectObject signedImageObject = null;
		// The 74 x 16 Signed image is embedded only when no signature image is; without image data
		// only an error is logged.
		if (sigImageObject == null) {
			if (null == buffer)
				Log.error("Error: Standard annotation image missing");
			else {
				PdfDictionary pd = createImageXObject(
						new Rectangle(0, 0, 74, 16), buffer);
				signedImageObject = new PdfIndirectObject(pd,
						nextObjectNumber++, 0);
				objects.put(new Integer(signedImageObject.getObjectNumber()),
						signedImageObject);
			}
		}

		// compute rectangle for visible annotation
		Rectangle annotBounds = new Rectangle((int) annotRect.getX1(),
				(int) annotRect.getY1(), (int) annotRect.getX2(),
				(int) annotRect.getY2());

		// The rotation of the target page decides below whether the box is rotated.
		PdfPage pdfpage = annotRect.getPage();
		int degrees = pdfpage.getRotation();
		int cropWidth = 0;
		int cropHeight = 0;

		// With manual rotation on a rotated page both corners are rotated by minus the page
		// rotation around the crop box centre.
		if ((degrees != 0) && (manualRotation == true)) {

			double angle = -Math.toRadians(degrees);
			int x1 = (int) annotRect.getX1();
			int y1 = (int) annotRect.getY1();
			int x2 = (int) annotRect.getX2();
			int y2 = (int) annotRect.getY2();

			cropWidth = pdfpage.getCropWidth();
			cropHeight = pdfpage.getCropHeight();
			int centerWidth = cropWidth / 2;
			int centerHeight = cropHeight / 2;
			// E.g. 90 degrees on a 600 x 800 crop box: the centre is (300, 400), sine -1, cosine
			// 0, and corner (100, 700) becomes (300 + 300, 400 + 200) = (600, 600).
			int shiftedX1 = x1 - centerWidth;
			int shiftedY1 = y1 - centerHeight;
			// Sine and cosine are rounded to 8 decimals, so 90 degrees gives a cosine of exactly 0
			// instead of about 6e-17.
			DecimalFormat dec = new DecimalFormat("#.########");
			String sinefresult = dec.format(Math.sin(angle));
			double sine = Double.parseDouble(sinefresult);
			String cosinefresult = dec.format(Math.cos(angle));
			double cosine = Double.parseDouble(cosinefresult);

			// rotate both corners around the center of the page
			int rotatedX1 = (int) (centerWidth + (cosine * (x1 - centerWidth) - sine
					* (y1 - centerHeight)));
			int rotatedY1 = (int) (centerHeight + (cosine * (y1 - centerHeight) + sine
					* (x1 - centerWidth)));

			int x3 = (int) (centerWidth + (cosine * (x2 - centerWidth) - sine
					* (y2 - centerHeight)));
			int y3 = (int) (centerHeight + (cosine * (y2 - centerHeight) + sine
					* (x2 - centerWidth)));

			// The rotated corners are stored as x, y and width, height, the same corner layout as
			// before.
			Rectangle newRectAngle = new Rectangle(rotatedX1, rotatedY1, x3, y3);
			annotBounds = newRectAngle;
		}

		// The size is the distance between the stored corners: (20, 150) and (240, 80) give 220 x
		// 70.
		Dimension size = new Dimension(Math.abs(annotBounds.width
				- annotBounds.x), Math.abs(annotBounds.height
				- annotBounds.y));

		// A box of zero or negative size is only logged; the appearance is still built.
		if (size.width <= 0) {
			Log.warn("annotation icon boundary box has width of " + size.width);
		}
		if (size.height <= 0) {
			Log.warn("annotation icon boundary box has height of "
					+ size.height);
		}

		// create BBox
		PdfArray BBox = new PdfArray();
		BBox.add(new PdfNumber(0));
		BBox.add(new PdfNumber(0));
		BBox.add(new PdfNumber(size.width));
		BBox.add(new PdfNumber(size.height));

		// create Matrix
		PdfArray Matrix = new PdfArray();
		Matrix.add(new PdfNumber(1));
		Matrix.add(new PdfNumber(0));
		Matrix.add(new PdfNumber(0));
		Matrix.add(new PdfNumber(1));
		Matrix.add(new PdfNumber(0));
		Matrix.add(new PdfNumber(0));

		if ((degrees != 0) && (manualRotation == true)) {
			// The matrix keeps getScaleX, getScaleY and the translation of the rotation around the
			// box centre, each cast to int, with both shear entries written as 0.
			AffineTransform af = AffineTransform.getRotateInstance(
					-Math.toRadians(degrees), size.width / 2, size.height / 2);
			PdfArray MatrixTemp = new PdfArray();
			MatrixTemp.add(new PdfNumber((int) af.getScaleX()));
			MatrixTemp.add(new PdfNumber(0));
			MatrixTemp.add(new PdfNumber(0));
			MatrixTemp.add(new PdfNumber((int) af.getScaleY()));
			MatrixTemp.add(new PdfNumber((int) af.getTranslateX()));
			MatrixTemp.add(new PdfNumber((int) af.getTranslateY()));
			Matrix = MatrixTemp;
		}

		// create annotation
		long timestamp = System.currentTimeMillis();

		// Widget and field share one dictionary; V points at the signature dictionary numbered by
		// the caller.
		PdfDictionary annotationDict = new PdfDictionary(this);
		annotationDict.put("Subtype", new PdfName("/Widget"));
		annotationDict.put("Type", new PdfName("/Annot"));
		annotationDict.put("FT", new PdfName("/Sig"));
		// The millisecond timestamp gives the field name T and the NM entry values that differ
		// between calls made in different milliseconds.
		annotationDict.put("T", new PdfString("Signatur_" + timestamp));
		annotationDict.put("V", new PdfReference(sigdictnumber));

		PdfArray annotarray = new PdfArray();

		// The real box is used only when the annotation is displayed and no text comment replaces
		// it; otherwise the Rect is 0 0 0 0, a widget of zero size.
		if (this.annotationItem.getPdfDisplayAnnotation() == true && this.annotationItem.getPdfSignatureTextAnnot() == null) {
			annotarray.add(new PdfNumber(annotBounds.x));
			annotarray.add(new PdfNumber(annotBounds.y));
			annotarray.add(new PdfNumber(annotBounds.width));
			annotarray.add(new PdfNumber(annotBounds.height));
		} else {
			annotarray.add(new PdfNumber(0));
			annotarray.add(new PdfNumber(0));
			annotarray.add(new PdfNumber(0));
			annotarray.add(new PdfNumber(0));
		}

		annotationDict.put("Rect", annotarray);
		annotationDict.put("NM", new PdfString("sigannotation_" + timestamp));
		annotationDict.put("P", new PdfReference(page.getObjectNumber(), page
				.getGenerationNumber()));
		// F 4 sets the Print flag, the bit checkAnnotation requires.
		annotationDict.put("F", new PdfNumber(BigInteger.valueOf(4)));
		PdfIndirectObject annotationObject = new PdfIndirectObject(
				annotationDict, nextObjectNumber++, 0);
		objects.put(new Integer(annotationObject.getObjectNumber()),
				annotationObject);

		// create appearance stream
		PdfDictionary xobjectDictionary = new PdfDictionary(this);
		if (sigImageObject != null) {
			xobjectDictionary.put(XOBJECT_IMG, new PdfReference(sigImageObject
					.getObjectNumber()));
		}
		if (signedImageObject != null) {
			xobjectDictionary.put(SIGNED_STRING, new PdfReference(
					signedImageObject.getObjectNumber()));
		}

		// font objects

		boolean unicode = false;

		// Signer, reason and location are joined only to test their characters for glyph coverage.
		StringBuffer sb = new StringBuffer();

		if (signerDN != null) {
			sb.append(signerDN);
		}

		if (reasonString != null) {
			sb.append(reasonString);
		}

		if (locationString != null) {
			sb.append(locationString);
		}

		// a character without a glyph name in this list requires the unicode font
		for (int i = 0; i < sb.length(); i++) {
			// GlyphTable gives each character's glyph name; a name not in the list below makes
			// unicode true and stops the scan.
			char value = sb.charAt(i);
			String x = GlyphTable.glyphName(value, 2);

			String arrayOfAcrobatSupported = "/A/Adieresis/B/C/D/E/Euro/F/G/H/I/J/K/L/M/N/O/Odieresis/P/Q/R/S/T/U/Udieresis/V/"
					+ "W/X/Y/Z/a/aacute/acircumflex/adieresis/agrave/ampersand/asciicircum/"
					+ "asciitilde/asterisk/at/b/backslash/braceleft/braceright/bracketleft/bracketright/"
					+ "c/colon/comma/d/degree/dollar/e/eacute/ecircumflex/egrave/eight/equal/exclam/f/"
					+ "five/four/g/germandbls/greater/h/hyphen/i/j/k/l/less/m/n/nine/numbersign/o/oacute/"
					+ "odieresis/ograve/one/p/parenleft/parenright/percent/period/plus/q/question/quotedblleft/"
					+ "quotesingle/r/s/section/semicolon/seven/six/slash/space/t/three/two/u/ucircumflex/udieresis/"
					+ "underscore/v/w/x/y/z/zero";
			if (arrayOfAcrobatSupported.indexOf("/" + x) < 0) {
				unicode = true;
				break;
			}

		}

		PdfDictionary fontDictionary = new PdfDictionary(this);

		// unicode true requests the standard font; otherwise the embedded font, whose CharSet
		// matches the list above, is used when font file data exists.
		List fontObjects = createFontObjects("/SF", unicode);
		for (Iterator it = fontObjects.iterator(); it.hasNext();) {
			PdfIndirectObject tmp = (PdfIndirectObject) it.next();
			objects.put(new Integer(tmp.getObjectNumber()), tmp);
		}
		PdfIndirectObject fontDescr = (PdfIndirectObject) fontObjects.get(0);

		// Element 0 is the font dictionary in both variants; it is registered as SF, the name the
		// text operators use.
		fontDictionary.put("SF", new PdfReference(fontDescr
				.getObjectNumber()));

		PdfDictionary resourcesDictionary = new PdfDictionary(this);
		resourcesDictionary.put("XObject", xobjectDictionary);
		resourcesDictionary.put("Font", fontDictionary);
		if (existingProcSet != null) {
			resourcesDictionary.put("ProcSet", existingProcSet);
		}

		PdfDictionary formXObjectDictionary = new PdfDictionary(this);
		formXObjectDictionary.put("Type", new PdfName("/XObject"));
		formXObjectDictionary.put("Subtype", new PdfName("/Form"));
		formXObjectDictionary.put("FormType", new PdfNumber(1));
		formXObjectDictionary.put("BBox", BBox);

		formXObjectDictionary.put("Matrix", Matrix);

		formXObjectDictionary.put("Resources", resourcesDictionary);

		// Defaults: 10-point text, 16 points from the left, no extra top offset.
		int fontsize = 10;
		int marginleft = 16;
		int topfresult = 0;

		// textPosition is six digits: font size, then left margin and top offset in percent of the
		// box. E.g. "120510" on a 220 x 70 box gives size 12, margin 11 and offset 7. Any error
		// keeps the values reached so far and is only logged.
		if (null != textPosition) {
			try {
				if (textPosition.length() != 6)
					throw new ParseException(
							"Parameter for position and size of text in PDF signature annotation must be a String of length 6.",
							0);

				fontsize = new Integer(textPosition.substring(0, 2))
						.intValue();

				int h = new Integer(textPosition.substring(2, 4)).intValue();
				int v = new Integer(textPosition.substring(4)).intValue();

				marginleft = (int) size.width * h / 100;
				topfresult = (int) size.height * v / 100;

			} catch (Exception ex) {
				String msg = ex.getMessage();
				Log.info("Cannot evaluate position and size of text in PDF signature annotation: "
						+ (msg == null ? ("" + ex) : msg));
			}
		}

		int left = marginleft;
		// The first line's baseline is fontsize below the top minus the offset: height 70, size 10
		// and offset 0 give y 60, and each further line sits fontsize lower.
		int top = (int) size.height - fontsize - topfresult;

		// Lines wrap 5 points before the right edge of the box.
		int sigTextWidth = (int) size.width - left - 5;

		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		// create text stream
		int i;

		Vector annotext = new Vector();

		// In manual mode a heading line comes first and the signer, date and location lines carry
		// labels from VerificationMessages; the reason line never has a label.
		if (manualAnnotation) {
			TextWrapper.addWrappedLines(
					VerificationMessages.getMessage(10120037),
					sigTextWidth, fontsize, annotext);
		}

		TextWrapper.addWrappedLines(manualAnnotation ? (VerificationMessages
				.getMessage(10120038) + ": " + signerDN) : signerDN,
				sigTextWidth, fontsize, annotext);
		TextWrapper
				.addWrappedLines(manualAnnotation ? (VerificationMessages
						.getMessage(10120039)
						+ ": " + formatter.format(signingDate))
						: formatter.format(signingDate), sigTextWidth,
						fontsize, annotext);

		if ((locationString != null) && (!locationString.equals(""))) {
			TextWrapper.addWrappedLines(manualAnnotation ? (VerificationMessages
					.getMessage(10120002) + ": " + locationString)
					: locationString, sigTextWidth,
					fontsize, annotext);
		}

		if ((reasonString != null) && (!reasonString.equals(""))) {
			TextWrapper
					.addWrappedLines(reasonString, sigTextWidth,
							fontsize, annotext);
		}

		// Line order is fixed: the optional heading, signer, date, location, then reason.
		String[] annotlines = (String[]) annotext.toArray(new String[0]);

		StringBuffer textpart = new StringBuffer();

		// Each line is its own text object positioned absolutely with Tm, and the text is written
		// as a hex string, so no string escaping is needed.
		for (i = 0; i < annotlines.length; i++) {

			textpart.append("q q ").append("\n");
			textpart.append("0 0 0 rg ").append("\n");
			textpart.append("BT ").append("\n");
			textpart.append("1 0 0 1 " + left + " " + top + " Tm ").append(
					"\n");
			top -= fontsize;
			textpart.append("/SF " + fontsize + " Tf ").append("\n");

			textpart.append("<" + TextWrapper.encodeHex(annotlines[i]) + "> Tj ")
					.append("\n");
			textpart.append("ET Q Q ").append("\n").append("\n");

		}

		StringBuffer stream = new StringBuffer();

		// Without a signature image the appearance is a grey outer and a lighter inner rounded
		// frame (unless the background is transparent), the Signed image near the lower right,
		// then the text.
		if (useflag == false) {

			if (this.annotationItem.getPdfTransparentBackground() == false) {
				// outer rounded frame
				float l = 3.0F;
				// Corners have radius 17.6 with control points 8.8 from them; the outer frame
				// spans x 3 to the width and y 0 to height - 4.
				float r = size.width;
				float b = 0.0F;
				float t = size.height - 4;

				stream.append("0 w q q 0.5 0.5 0.5 rg ").append("\n");

				stream.append("17.6 " + t + " m ").append("\n");

				// Oben und links
				stream.append(
						(l + 17.6F) + " " + t + " " + l + " " + (t - 8.8F)
								+ " " + l + " " + (t - 17.6F))
						.append(" c ").append("\n");

				// Links
				stream.append(l + " " + (t - 17.6F) + " " + l + " "
						+ (t - 17.6F) + " " + l + " " + (b + 17.6F))
						.append(" c ").append("\n");

				// Unten und links
				stream.append(l + " " + (b + 8.8F) + " " + (l + 8.8F) + " "
						+ b + " " + (l + 17.6F) + " " + b)
						.append(" c ").append("\n");

				// Unten
				stream.append(
						(l + 17.6F) + " " + b + " " + (l + 17.6F) + " " + b
								+ " " + (r - 17.6F) + " " + b)
						.append(" c ").append("\n");

				// Unten und rechts
				stream.append(
						(r - 8.8F) + " " + b + " " + r + " " + (b + 8.8F)
								+ " " + r + " " + (b + 17.6F))
						.append(" c ").append("\n");

				// Rechts
				stream.append(r + " " + (b + 17.6F) + " " + r + " "
						+ (b + 17.6F) + " " + r + " " + (t - 17.6F))
						.append(" c ").append("\n");

				// Oben und Rechts
				stream.append(r + " " + (t - 8.8F) + " " + (r - 8.8F) + " "
						+ t + " " + (r - 17.6F) + " " + t)
						.append(" c ").append("\n");

				// Oben
				stream.append(
						(r - 17.6F) + " " + t + " " + (r - 17.6F) + " " + t
								+ " " + (l + 17.6F) + " " + t)
						.append(" c ").append("\n");

				stream.append("h f* Q Q ").append("\n");

				// inner rounded frame
				l = 1.0F;
				// The inner frame spans x 1 to width - 2 and y 2 to height - 1 and is painted
				// after the outer one, covering it except along the edges.
				r = size.width - 2;
				b = 2.0F;
				t = size.height - 1;

				stream.append("0 w q q 0.8 0.8 0.8 rg ").append("\n");

				stream.append("17.6 " + t + " m ").append("\n");

				// Oben und links
				stream.append(
						(l + 17.6F) + " " + t + " " + l + " " + (t - 8.8F)
								+ " " + l + " " + (t - 17.6F))
						.append(" c ").append("\n");

				// Links
				stream.append(l + " " + (t - 17.6F) + " " + l + " "
						+ (t - 17.6F) + " " + l + " " + (b + 17.6F))
						.append(" c ").append("\n");

				// Unten und links
				stream.append(l + " " + (b + 8.8F) + " " + (l + 8.8F) + " "
						+ b + " " + (l + 17.6F) + " " + b)
						.append(" c ").append("\n");

				// Unten
				stream.append(
						(l + 17.6F) + " " + b + " " + (l + 17.6F) + " " + b
								+ " " + (r - 17.6F) + " " + b)
						.append(" c ").append("\n");

				// Unten und rechts
				stream.append(
						(r - 8.8F) + " " + b + " " + r + " " + (b + 8.8F)
								+ " " + r + " " + (b + 17.6F))
						.append(" c ").append("\n");

				// Rechts
				stream.append(r + " " + (b + 17.6F) + " " + r + " "
						+ (b + 17.6F) + " " + r + " " + (t - 17.6F))
						.append(" c ").append("\n");

				// Oben und Rechts
				stream.append(r + " " + (t - 8.8F) + " " + (r - 8.8F) + " "
						+ t + " " + (r - 17.6F) + " " + t)
						.append(" c ").append("\n");

				// Oben
				stream.append(
						(r - 17.6F) + " " + t + " " + (r - 17.6F) + " " + t
								+ " " + (l + 17.6F) + " " + t)
						.append(" c ").append("\n");

				stream.append("h f* Q Q ").append("\n").append("\n");

				if (signedImageObject != null) {
					// The Signed image sits 20 points from the right edge and 3 above the bottom:
					// x 126 on a 220-wide box.
					stream.append(
							" q q 74 0 0 16 "
									+ (size.width - 74 - 20)
									+ " 3 cm /" + SIGNED_STRING
									+ " Do Q Q ").append("\n");
				}
			}

			stream.append(textpart);
		} else {
			// The image is fitted into the computed box keeping its aspect ratio: a 440 x 140
			// image gets a 220 x 70 box and is drawn min(220, 440 / 2) = 220 wide and min(70, 140
			// / 2) = 70 high.
			int bondWidth = computeWidth(this.annotationItem);
			int bondHeight = computeHeight(this.annotationItem);
			int sizeWidth = (int) Math.min(bondWidth, sigImageDimension.width
					/ ((float) sigImageDimension.height / bondHeight));
			int sizeHeight = (int) Math.min(bondHeight,
					sigImageDimension.height
							/ ((float) sigImageDimension.width / bondWidth));
			stream.append(
					" q q " + sizeWidth + " 0 0 " + sizeHeight
							+ " 0 0 cm /" + XOBJECT_IMG + " Do Q Q ")
					.append("\n");
			// With an image the text is drawn on top only when the item asks for it.
			if (this.annotationItem.getPdfSigImageText() == true) {
				stream.append(textpart);
			}
		}

		formXObjectDictionary.setStreamData(stream.toString().getBytes(
				"UTF-8"), true);

		PdfIndirectObject formXObject = new PdfIndirectObject(
				formXObjectDictionary, nextObjectNumber++, 0);
		objects.put(new Integer(formXObject.getObjectNumber()), formXObject);

		// create the AP stream

		PdfDictionary MKDict = new PdfDictionary(this);
		PdfArray BG = new PdfArray();
		BG.add(new PdfNumber(1));
		BG.add(new PdfNumber(1));
		BG.add(new PdfNumber(1));
		MKDict.put("BG", BG);

		// MK gives a white background and the same form as icon; AP's N entry makes the form the
		// normal appearance.
		MKDict.put("I", new PdfReference(formXObject.getObjectNumber()));

		annotationDict.put("MK", MKDict);

		PdfDictionary apDictionary = new PdfDictionary(this);
		apDictionary.put("N", new PdfReference(formXObject
				.getObjectNumber()));

		annotationDict.put("AP", apDictionary);

		// only now add the annotation to the form fields and the page annotations
		existingFormFields.add(new PdfReference(annotationObject.getObjectNumber()));
		existingAnnotations.add(new PdfReference(annotationObject.getObjectNumber()));
	}

	/**
	 * Writes the update's objects in ascending number from byte offset upperLimit, the length of
	 * the bytes it will be appended to, then either a classic table and trailer or, when checked
	 * is set, an xref stream object. Root, Info, ID and, for encrypted documents, Encrypt are
	 * copied; Size is the largest written number plus one, and Prev is the old startxref.
	 */
	private final byte[] writeDocumentBytes(HashMap objects,
			PdfDictionary trailer, PdfObject documentCatalogReference, int upperLimit
			,int oldStartxref) throws IOException,
			ParseException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// write all objects we know about down into the buffer
		LinkedList li = new LinkedList(objects.keySet());

		Collections.sort(li);
		HashMap positions = new HashMap();

		// Whether the document was encrypted is handed to each object's write.
		boolean valid = getValid();

		for (Iterator it = li.iterator(); it.hasNext();) {
			Integer i = (Integer) it.next();
			PdfIndirectObject obj = (PdfIndirectObject) objects.get(i);
			ByteArrayOutputStream str = new ByteArrayOutputStream();
			obj.write(str, valid);
			byte[] arr = str.toByteArray();
			os.write(arr);
			// Offsets are absolute in the final file: an original of 5000 bytes and a first object
			// of 300 bytes put the second object at 5300.
			positions.put(new Integer(obj.getObjectNumber()), new Integer(
					upperLimit));
			upperLimit += arr.length;
		}

		PdfDictionary xrefDictionary = null;
		PdfIndirectObject xrefObject = null;
		ByteArrayOutputStream xrefbytes = null;
		StringBuffer xreftable = null;
		DecimalFormat off = null;
		DecimalFormat gen = null;

		// W [1 4 1]: one type byte, a four-byte offset and one generation byte per row.
		if (checked == true) {
			xrefDictionary = new PdfDictionary(this);
			xrefDictionary.put("Type", new PdfName("/XRef"));
			PdfArray w = new PdfArray();
			w.add(new PdfNumber(1));
			w.add(new PdfNumber(4));
			w.add(new PdfNumber(1));
			xrefDictionary.put("W", w);
			// Index still to be put into the dictionary
			xrefbytes = new ByteArrayOutputStream();
		} else {
			os.write("xref\n".getBytes("ISO-8859-1"));
			off = new DecimalFormat("0000000000");
			gen = new DecimalFormat("00000");
			xreftable = new StringBuffer();
			// The table starts with the free head entry 0, then one single-entry subsection per
			// object, e.g. "12 1" followed by its offset line.
			xreftable.append("0 1 \r\n");
			xreftable.append("0000000000 65535 f\r\n");
		}

		// write all xref entries
		LinkedList xrefvector = new LinkedList(positions.keySet());
		Collections.sort(xrefvector);
		int maximumObjnum = 0;
		// array for xref stream (Index entry)

		PdfArray index = (checked == true) ? new PdfArray() : null;

		for (Iterator it = xrefvector.iterator(); it.hasNext();) {
			Integer objectNumber = (Integer) it.next();
			Integer objectPosition = (Integer) positions.get(objectNumber);
			PdfIndirectObject description = (PdfIndirectObject) objects
					.get(objectNumber);
			if (description != null) {
				if (checked == true) {
					index.add(new PdfNumber(description.getObjectNumber()));
					index.add(new PdfNumber(1));

					// type 1 entry (object in use)
					xrefbytes.write(1);
					int position = objectPosition.intValue();
					xrefbytes.write(ByteUtil.toFixedLength(ByteUtil.toBytes(position), 4));
					int generation = description.getGenerationNumber();
					// One byte holds the generation, so a value above 255 cannot be encoded and
					// aborts.
					if (generation > 255)
						throw new ParseException(
								"generation number too big: " + generation, 0);
					xrefbytes.write(generation);
				} else {
					xreftable.append(description.getObjectNumber() + " "
							+ "1" + "\r\n");
					xreftable.append(off.format(objectPosition));
					xreftable.append(" ");
					xreftable.append(gen
							.format(description.getGenerationNumber()));
					xreftable.append(" n\r\n");
				}
				if (description.getObjectNumber() > maximumObjnum) {
					maximumObjnum = description.getObjectNumber();
				}
			}
		}

		PdfDictionary currentDictionary = (checked == true) ? xrefDictionary
				: new PdfDictionary(this);

		// The xref stream takes the number after the largest written one and gets its own type 1
		// row pointing at upperLimit, where it is written next; its Index pair comes last.
		if (checked == true) {
			xrefObject = new PdfIndirectObject(xrefDictionary,
					++maximumObjnum, 0);

			xrefbytes.write(1);
			xrefbytes.write(ByteUtil.toFixedLength(ByteUtil.toBytes(upperLimit), 4));
			xrefbytes.write(0);
			xrefDictionary.setStreamData(xrefbytes.toByteArray(), true);
			index.add(new PdfNumber(xrefObject.getObjectNumber()));
			index.add(new PdfNumber(1));
			xrefDictionary.put("Index", index);

		} else {
			os.write(xreftable.toString().getBytes("ISO-8859-1"));
			os.write("trailer\n".getBytes("ISO-8859-1"));

		}
		// Root is the reference the caller passes, which names the catalog copy written in this
		// update.
		currentDictionary.put("Root", documentCatalogReference);

		if (trailer.get("Info") != null)
			currentDictionary.put("Info", trailer.get("Info"));
		if (trailer.get("ID") != null)
			currentDictionary.put("ID", trailer.get("ID"));
		if (getValid() && (trailer.get("Encrypt") != null))
			currentDictionary.put("Encrypt", trailer.get("Encrypt"));
		// In stream mode maximumObjnum already includes the xref stream object.
		currentDictionary.put("Size",
				new PdfNumber(BigInteger.valueOf(maximumObjnum + 1)));

		// Prev is omitted for offsets of 0 or below, such as the -1 set by setTrailer.
		if (oldStartxref > 0) {
			currentDictionary.put("Prev", new PdfNumber(oldStartxref));
		}

		if (checked == true) {
			xrefObject.write(os);
		} else {
			currentDictionary.write(os);
		}
		os.write("\nstartxref\n".getBytes("ISO-8859-1"));
		// upperLimit is where the xref keyword or the xref stream begins, since it was written
		// right after the objects.
		os.write(Integer.toString(upperLimit).getBytes("ISO-8859-1"));
		os.write("\n%%EOF\n".getBytes("ISO-8859-1"));

		byte[] out = os.toByteArray();

		return out;
	}

	/**
	 * A null argument installs a default item with display off, so a later signing creates a
	 * zero-size widget.
	 */
	public void setMetadata(PDFAnnotationDataItem annotationData) {

		if (annotationData != null) {
			this.annotationItem = annotationData;

		} else {
			this.annotationItem = new PDFAnnotationDataItem();
			this.annotationItem.setPdfDisplayAnnotation(false);
		}
	}

	private Vector xrefSections;

	private PdfDictionary previousTrailer;
	
	private final byte[] createSignedDocument(int signatureLength, String producer, Date signingDate)
			throws ParseException, IOException {
		// The update's Prev is the offset of the catalog section read at parse time, unless
		// re-encoding replaces it below.
		int startXref = objectCount;
		// Encrypted, linearized or stream-xref documents are first rewritten as one plain
		// revision; a signed one is refused, since rewriting changes the bytes its signatures
		// cover.
		if (getRepaired() || getValid() || checked) {
			if (isSigned()) {
				throw new ParseException(
						"Document is already signed as well as it is encrypted, linearized or just contains object reference streams. "
						+ "It cannot be signed another time.", 0);
			}			
			if (getValid()) {
				Log.info("PDF document is encrypted. Will remove encryption.");
			}
			
			if (getRepaired()) {
				Log.info("PDF document is linearized. It has to be re-encoded.");
			}
			
			if (checked) {
				Log.info("PDF document contains only cross-reference-stream dictionaries. It has to be re-encoded.");
			}
			
			// Every object must be in the cache before rewriting, because writeDocument only
			// writes what objects holds.
			if (xrefEntries.size() != objects.size()) {
				loadAllObjects();
			}
			
			// The Encrypt dictionary, and for linearized files the lowest-offset object, are left
			// out of the rewritten file.
			if (getValid()) {
				PdfDictionary acroForm = getAcroForm();
				xrefEntries.remove(new Integer(acroForm.getObjectNumber()));
				objects.remove(new Integer(acroForm.getObjectNumber()));
			}
			
			if (getRepaired()) {
				PdfDictionary openAction = getOpenAction();
				xrefEntries.remove(new Integer(openAction.getObjectNumber()));
				objects.remove(new Integer(openAction.getObjectNumber()));
			}

			if (null == trailer) {
				trailer = new PdfDictionary(this);	
			}
			
			// Encrypt is removed from every trailer, so neither the rewrite nor the update write
			// it.
			if (getValid()) {
				for (int i = 0; i < trailers.size(); i++) {
					((PdfDictionary) trailers.get(i)).remove("Encrypt");
				}
				trailer.remove("Encrypt");
				encrypted = false;
			}
			
			Log.info("PDF document probably uses objectstreams 'ObjStm'. Will remove object streams and xref streams.");
			
			// Iterating a copy lets objects be changed inside the loop; object streams and xref
			// streams are dropped because writeDocument writes every object directly with a
			// classic table.
			ArrayList list = new ArrayList(objects.values());
				
			for (int i = 0; i < list.size(); i++) {
				PdfIndirectObject indirect = (PdfIndirectObject) list.get(i);
				PdfObject2 valu = indirect.getValue();
				if (valu instanceof PdfDictionary) {
					PdfDictionary dict = (PdfDictionary) valu;
					PdfObject type = dict.get("Type");
					if (null != type && (type.equals("ObjStm") || type.equals("XRef"))) {
						Log.info("Removed object " + dict.getObjectNumber() + " with type '" + type + "' from objects offset list.");
						xrefEntries.remove(new Integer(dict.getObjectNumber()));
						objects.remove(new Integer(dict.getObjectNumber()));
					}
				}
			}
			
			// With checked false the update also gets a classic table, matching the rewritten
			// base.
			checked = false;
			
			Log.info("PDF document will be re-encoded. New xref offset will be looked up.");
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			writeDocument(bout, headerVersion, objects, trailer);
			byte[] newPdf = bout.toByteArray();
			bout = null;
			// The rewritten file's startxref becomes Prev and pdfBytes is replaced, so all later
			// offsets refer to the rewritten file.
			startXref = findStartXref(newPdf, false);
			pdfBytes = newPdf;
		}
		
		// Collects every object of the incremental update by number; copies of catalog, page,
		// annotation array and resources keep their numbers, so they replace the old versions in
		// the new revision.
		HashMap list = new HashMap(); 

		Dimension defaultDimension = getDefaultDimension();
		Dimension linkDimension = getLinkDimension();
		// The rectangle also fixes the target page through rect.getPage.
		AnnotationRect rect = computeSignatureRect(annotationItem, linkDimension);
		PdfDictionary cloneCatalog = (PdfDictionary) trailer.getResolved("Root").copy();
		PdfPage dummyPage = rect.getPage();
		PdfDictionary clonePage = (PdfDictionary) dummyPage.getDictionary().copy();
		Rectangle mediaRect = dummyPage.getMediaBox();

		PdfReference ref = null;
		
		PdfObject obj = null;
		boolean annotsIsReference = false;
		boolean appended = false;
		
		// Positions 13 to 18 with display on append a new blank page next to the chosen page under
		// the same parent and place the signature there.
		if (annotationItem != null) {
			int pos = annotationItem.getPdfSigPosition();
			if (annotationItem.getPdfDisplayAnnotation()
					&& (pos >= 13) && (pos <= 18)) {
				appended = true;
			}
		}
		
		if (appended) {
			
			PdfObject parent = clonePage.get("Parent");

			// A blank page with the same media box comes from PdfPageBuilder; its dictionary,
			// resources and contents get new numbers here.
			dummyPage = PdfPageBuilder.createPagePdf(mediaRect).getPage(0);
			PdfDictionary newPage = (PdfDictionary) dummyPage.getDictionary().copy();
			newPage.setObjectId(nextObjectNumber++, 0);
			
			PdfDictionary dummyRessources = dummyPage.getResources();
			dummyRessources.setObjectId(nextObjectNumber++, 0);
			
			PdfDictionary dummyContents = dummyPage.getContents();
			dummyContents.setObjectId(nextObjectNumber++, 0);;

			newPage.put("Parent", parent);
			newPage.put("Contents", new PdfReference(dummyContents.getObjectNumber()));
			newPage.put("Resources", new PdfReference(dummyRessources.getObjectNumber()));
	
			PdfIndirectObject ind = new PdfIndirectObject(dummyRessources);
			list.put(new Integer(ind.getObjectNumber()), ind);
			
			ind = new PdfIndirectObject(dummyContents);
			list.put(new Integer(ind.getObjectNumber()), ind);
	
			ind = new PdfIndirectObject(newPage);
			list.put(new Integer(ind.getObjectNumber()), ind);
	
			PdfDictionary cloneParent = (PdfDictionary) clonePage.getResolved("Parent").copy();
			ind = new PdfIndirectObject(cloneParent);
			list.put(new Integer(ind.getObjectNumber()), ind);
	
			if (cloneParent.get("Kids") instanceof PdfReference) {
				PdfArray kids = (PdfArray) cloneParent.get("Kids").copy();
				kids.add(new PdfReference(newPage.getObjectNumber()));
				ind = new PdfIndirectObject(kids);
				list.put(new Integer(ind.getObjectNumber()), ind);
				PdfNumber count = new PdfNumber(kids.size());
				cloneParent.put("Count", count);
			} else {
				// The new page is appended to the parent's Kids and Count is set to that array's
				// size, e.g. three kids become four and Count 4.
				PdfArray kids = (PdfArray) cloneParent.get("Kids");
				kids.add(new PdfReference(newPage.getObjectNumber()));
				cloneParent.put("Kids", kids);
				PdfNumber count = new PdfNumber(kids.size());
				cloneParent.put("Count", count);
			}

			clonePage = newPage;
		} 

		// From here on clonePage is either the copied target page or the new blank page.
		obj = clonePage.get("Annots");

		if (obj != null) {
			
			// An indirect Annots array keeps its number and is rewritten as a new version; a
			// direct one gets a new number below.
			if (obj instanceof PdfReference) {
				ref = (PdfReference) obj;

				// For the appended page the array is looked up in list, because its objects are
				// not part of the document yet.
				if (appended) {
					obj = ((PdfIndirectObject) list.get(new Integer(ref.getObjectNumber())))
							.getValue();
				} else {
					obj = getObject(ref.getObjectNumber()).getValue();
				}
				annotsIsReference = true;
			}
		}

		PdfArray signatureFields = new PdfArray();
		PdfArray annots = null;

		if (!(obj == null) && obj instanceof PdfArray) {
			annots = (PdfArray) ((PdfArray) obj).copy();
			if (!annotsIsReference) {
				annots.setObjectId((nextObjectNumber++), 0);
			}

			PdfIndirectObject ind = new PdfIndirectObject(annots);
			list.put(new Integer(ind.getObjectNumber()), ind);
		} else {
			annots = new PdfArray();
			annots.setObjectId((nextObjectNumber++), 0);
			
			PdfIndirectObject ind = new PdfIndirectObject(annots);
			list.put(new Integer(ind.getObjectNumber()), ind);
		}
		// The page refers to Annots indirectly afterwards, so the annotation methods can append to
		// the array object held in list.
		clonePage.put("Annots", new PdfReference(annots.getObjectNumber(), annots.getGenerationNumber())); 
		
		boolean resourcesisReference = false;
		// Resources come from the page or, when missing, from a parent Pages node.
		PdfObject ressources = clonePage.get("Resources");
		if (null == ressources) {
			ressources = clonePage.getResolved("Parent");
			if (!(null == ressources) && ressources instanceof PdfDictionary) {
				PdfDictionary parent = (PdfDictionary) ressources;
				ressources = parent.get("Type");
				if (!(null == ressources) && ressources instanceof PdfName) {
					if (((PdfName) ressources).getName().equals("Pages")) {
						ressources = parent.get("Resources");
					}
				}
			}
		}

		// A referenced resources object is copied under its own number and becomes a new version
		// of that object.
		if (!(ressources == null) && ressources instanceof PdfReference) {
			ref = (PdfReference) ressources;

			if (appended) {
				ressources = ((PdfIndirectObject) list.get(new Integer(ref.getObjectNumber())))
						.getValue();
			} else {
				ressources = getObject(ref.getObjectNumber()).getValue();
			}
			resourcesisReference = true;
		}

		PdfDictionary resources = null;
		// Direct or inherited resources are copied, given a new number unless the page is the
		// appended one, and attached to the page by reference.
		if (ressources instanceof PdfDictionary) {
			resources = (PdfDictionary) ((PdfDictionary) ressources).copy();
			if (!resourcesisReference) {
				if (!appended)
					resources.setObjectId(nextObjectNumber++, 0);
				clonePage.put("Resources", new PdfReference(resources.getObjectNumber(), resources.getGenerationNumber()));
			}
			
			PdfIndirectObject ind = new PdfIndirectObject(resources);
			list.put(new Integer(ind.getObjectNumber()), ind);
		} else {
			resources = new PdfDictionary(this);
			resources.setObjectId(nextObjectNumber++, 0);
			clonePage.put("Resources", new PdfReference(resources.getObjectNumber(), resources.getGenerationNumber()));
			
			PdfIndirectObject ind = new PdfIndirectObject(resources);
			list.put(new Integer(ind.getObjectNumber()), ind);
		}

		// ProcSet offered to the appearance resources.
		PdfArray procSets = new PdfArray();
		procSets.add(new PdfName("/PDF"));
		procSets.add(new PdfName("/Text"));
		procSets.add(new PdfName("/ImageB"));
		procSets.add(new PdfName("/ImageC"));
		procSets.add(new PdfName("/ImageI"));
		
		// A link annotation is built only when a link image is configured.
		if (annotationItem.getPdfLinkImage() != null) {
			addLinkAnnotation(clonePage, list, resources, procSets, annots, rect, defaultDimension, linkDimension);
		}
		
		if (signingDate == null) {
			signingDate = new Date();
		}
		
		// The signature dictionary's number is fixed before the widget is built, because the
		// widget's V refers to it.
		PdfDictionary signatureDict = new PdfDictionary(this);		
		PdfIndirectObject signatureDictIndirect = new PdfIndirectObject(signatureDict, nextObjectNumber++, 0);

		String reason = annotationItem.getPdfSigReason();
		String location = annotationItem.getPdfSigLocation();
		String text = annotationItem.getPdfSignatureTextAnnot();
		String textSizePos = annotationItem.getPdfSigTextSizeAndPosition();

		boolean annotText = annotationItem.isPdfSigAnnotLabels();	
		boolean rotate = annotationItem.getInvertPageRotation();

		if (null != text) {
			addCommentAnnotation(clonePage, list, annots, rect, producer, signingDate, text);
		}
		
		// The widget's reference is appended both to signatureFields, used for the AcroForm below,
		// and to the page's annotation array.
		addSignatureAnnotation(clonePage, list, resources, annots,
				signatureFields, procSets, signatureDictIndirect.getObjectNumber(),
				rect, defaultDimension, producer, reason, location, signingDate,
				textSizePos, annotText, rotate);

		// Z yields a zone like +0100; the substrings move its last two digits behind an apostrophe
		// and append another, so D:YYYYMMDDHHmmss+0100 becomes D:YYYYMMDDHHmmss+01'00'.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmssZ"); 
		String signatureDate = "D:" + simpleDateFormat.format(signingDate);
		// PDF dates write the zone offset as HH'mm'
		signatureDate = signatureDate.substring(0, signatureDate.length() - 2) + "'"
				+ signatureDate.substring(signatureDate.length() - 2) + "'";
		
		PdfObject pdfObject = new PdfString(signatureDate);
		signatureDict.put("M", pdfObject);

		// Name and ContactInfo share one UTF-16 string object.
		if (null != producer && !producer.equals("")) {
			PdfString author = new PdfString(producer);
			author.setEncoding("UTF-16");
			signatureDict.put("ContactInfo", author);
			signatureDict.put("Name", author);			
		}

		if (reason != null && !reason.equals("")) {
			PdfObject pdfReason = new PdfString(annotationItem
					.getPdfSigReason());
			((PdfString) pdfReason).setEncoding("UTF-16");
			signatureDict.put("Reason", pdfReason);
		}

		if (location != null && !location.equals("")) {
			PdfObject pdfLocation = new PdfString(annotationItem
					.getPdfSigLocation());
			((PdfString) pdfLocation).setEncoding("UTF-16");
			signatureDict.put("Location", pdfLocation);
		}

		// placeholder content that reserves the gap for the signature
		byte[] signature = new byte[signatureLength];
		// Random bytes make the placeholder's hex text unlikely to occur elsewhere in the update,
		// so the search below finds the Contents value.
		new Random().nextBytes(signature);

		HexString hex = new HexString(signature);
		signatureDict.put("Contents", hex);

		PdfArray arrayList = new PdfArray();
		// fill exceeds the original length plus signatureLength by 1000000; the real range text
		// written later must be no longer than this placeholder array's text.
		int fill = pdfBytes.length + signatureLength + 1000000;
		PdfNumber value = new PdfNumber(BigInteger.valueOf(0));
		arrayList.add(value);

		value = new PdfNumber(BigInteger.valueOf(fill));
		arrayList.add(value);

		value = new PdfNumber(BigInteger.valueOf(fill));
		arrayList.add(value);

		value = new PdfNumber(BigInteger.valueOf(fill));
		arrayList.add(value);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The serialised array text is kept to find the ByteRange in the written update.
		arrayList.write(out);
		byte[] byteArrayList = out.toByteArray();

		PdfObject byteRange = arrayList;
		signatureDict.put("ByteRange", byteRange);

		PdfObject filter = new PdfName("/adbe.pkcs7.detached");
		signatureDict.put("SubFilter", filter);

		filter = new PdfName("/WelroRen.SecSignerPDF8");
		signatureDict.put("Filter", filter);

		PdfObject type = new PdfName("/Sig");
		signatureDict.put("Type", type);

		list.put(new Integer(signatureDictIndirect.getObjectNumber()), signatureDictIndirect);

		int num = 0;

		PdfObject dummyForm = null;

		PdfDictionary dummyAcroForm = null;
		PdfObject newObject = cloneCatalog.getResolved("AcroForm");
		if (newObject != null && newObject instanceof PdfDictionary) {
			dummyAcroForm = (PdfDictionary) newObject;
		}
		
		PdfIndirectObject ind;
		// An existing AcroForm gets the new field appended to Fields, skipping duplicates; an
		// indirect Fields array is copied and rewritten under its number. Without an AcroForm a
		// direct one with SigFlags 3 and the new field is put into the copied catalog.
		if (cloneCatalog.get("AcroForm") != null && dummyAcroForm != null) {
			if (cloneCatalog.get("AcroForm") instanceof PdfReference) {
				dummyAcroForm = (PdfDictionary) dummyAcroForm.copy();

				ind = new PdfIndirectObject(dummyAcroForm);
				list.put(new Integer(ind.getObjectNumber()), ind);
			}

			obj = dummyAcroForm.get("Fields");

			if (obj != null) {
				if (obj instanceof PdfReference) {
					ref = (PdfReference) obj;
					PdfArray arr = (PdfArray) getObject(ref.getObjectNumber()).getValue().copy();

					for (int c = 0; c < signatureFields.size(); c++) {
						dummyForm = signatureFields.get(c);
						if (!arr.contains(dummyForm)) {
							arr.add(dummyForm);
						}
					}
					
					ind = new PdfIndirectObject(arr);
					list.put(new Integer(ind.getObjectNumber()), ind);
				} else {
					dummyAcroForm = (PdfDictionary) dummyAcroForm.copy();
					PdfArray arr = (PdfArray) obj;					
					for (int c = 0; c < signatureFields.size(); c++) {
						dummyForm = signatureFields.get(c);
						if (!arr.contains(dummyForm)) {
							arr.add(dummyForm);
						}
					}

					dummyAcroForm.put("Fields", arr);

					ind = new PdfIndirectObject(dummyAcroForm);
					list.put(new Integer(ind.getObjectNumber()), ind);
				}
			}
			
		} else {
	  		dummyAcroForm = new PdfDictionary(this);

	  		dummyAcroForm.setObjectId((nextObjectNumber++), 0);

	  		dummyAcroForm.put("SigFlags", new PdfNumber(3));
	  		dummyAcroForm.put("Fields", signatureFields);

	  		cloneCatalog.put("AcroForm", dummyAcroForm);
		} 

		// Catalog and page are added last, after every change to them is done.
		ind = new PdfIndirectObject(cloneCatalog);
		list.put(new Integer(ind.getObjectNumber()), ind);

		ind = new PdfIndirectObject(clonePage);
		list.put(new Integer(ind.getObjectNumber()), ind);

		byte[] pdfbytes2 = pdfBytes;

		if (null == signatureDicts)
			signatureDicts = new ArrayList();
		// Registering the dictionary makes isSigned true for this instance afterwards.
		signatureDicts.add(signatureDict);
		
		PdfDictionary newTrl = trailer;
		// The update is laid out as if appended to the current bytes, so its offsets and Prev are
		// absolute.
		byte[] supplementUpdate = writeDocumentBytes(list, newTrl,
				newTrl.get("Root"), pdfbytes2.length, startXref);

		String hexSignature = Hex.encode(signature);
		int signaturePos = ByteUtil.indexOf(hexSignature.getBytes("UTF-8"),
				supplementUpdate);

		if (0 > signaturePos) {
			throw new ParseException("Signature field disappeared from PDF.", 0);
		}

		// E.g. an original of 10000 bytes, hex digits found at 500 in the update and
		// signatureLength 4096 give start 10499 (the opening bracket), end 500 + 8192 + 1 + 10000
		// = 18693, and the remainder update length - 500 - 8192 - 1.
		byteRangeStart = signaturePos - 1 + pdfbytes2.length;
		byteRangeEnd = signaturePos + 2 * signatureLength + 1 + pdfbytes2.length;
		byteRangeRemainder = supplementUpdate.length - signaturePos
				- 2 * signatureLength - 1;

		// "/ByteRange " is 11 bytes, so start + 12 points just past the first byte of the array
		// text.
		int start = ByteUtil.indexOf(ByteUtil.concat("/ByteRange ".getBytes("UTF-8"), byteArrayList), supplementUpdate);
		if (0 > start) {
			throw new ParseException("ByteRange field disappeared from PDF.", 0);
		}
		
		int end  = ByteUtil.indexOf("]".getBytes("UTF-8"), supplementUpdate, start);
		if (0 > end) {
			throw new ParseException("ByteRange end disappeared from PDF.", 0);
		}
				
		// The ranges become 0 to byteRangeStart and byteRangeEnd to the end of the file, leaving
		// out exactly the hex string.
		String replaceRange = " 0 " + byteRangeStart + " " + byteRangeEnd + " " + byteRangeRemainder;
		// The rest up to the closing bracket is filled with spaces so the update's length and
		// offsets stay unchanged; real text longer than the placeholder would give a negative
		// array size.
		char[] fillblank = new char[end - start - 12 - replaceRange.length()];
		for (int i = 0; i < fillblank.length; i++) {
			fillblank[i] = ' ';
		}
		
		byte[] rangeBytes = (replaceRange + new String(fillblank)).getBytes("UTF-8");
		System.arraycopy(rangeBytes, 0, supplementUpdate, start + 12, rangeBytes.length);
		byte[] supplementUpdate1 = new byte[pdfbytes2.length + supplementUpdate.length];
		
		System.arraycopy(pdfbytes2, 0, supplementUpdate1, 0, pdfbytes2.length);
		System.arraycopy(supplementUpdate, 0, supplementUpdate1, pdfbytes2.length, supplementUpdate.length);
		
		byte[] supplementUpdateHelper = supplementUpdate1;
		
		// pdfBytes now holds the whole signed file with the random placeholder, which
		// insertSignature overwrites.
		pdfBytes = supplementUpdate1;
		
		// The returned array is the file without the gap, exactly the bytes the ByteRange covers,
		// which the caller signs.
		supplementUpdate1 = new byte[byteRangeStart + byteRangeRemainder];
		System.arraycopy(supplementUpdateHelper, 0, supplementUpdate1, 0, byteRangeStart);
		System.arraycopy(supplementUpdateHelper, byteRangeEnd, supplementUpdate1, byteRangeStart,
				byteRangeRemainder);
		
		return supplementUpdate1;
	}

	/*
	 * Returns the document bytes covered by the byte range. Their signature is then
	 * passed to insertSignature.
	 */
	public byte[] sign(int signatureLength, String producer, Date signingDate)
			throws ParseException, IOException {
		// The returned bytes are the input for the signature that insertSignature writes
		// afterwards.
		return createSignedDocument( signatureLength, producer, signingDate );
	}
	
	/**
	 * Must follow sign on the same instance, because it uses the offsets stored there.
	 */
	public void insertSignature( byte[] pcs7Signature )
			throws SecPkiException {
		// The gap includes both brackets, so temp - 2 hex digits fit: a gap of 8194 bytes takes up
		// to 8192 digits, i.e. 4096 signature bytes.
		int temp = byteRangeEnd - byteRangeStart;
		String hex = Hex.encode( pcs7Signature );
		if (hex.length() > temp - 2) {
			throw new SecPkiException("Gap to short to insert signature: "
					+ temp + " < " + hex.length());
		}
		// Shorter signatures are padded with 0 digits to the gap's length, so the file length and
		// the ByteRange stay valid.
		for (int i = hex.length(); i < temp - 2; i++) {
			hex += "0";
		}
		byte[] trippel;
		try {
			trippel = ("<" + hex + ">").getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new SecPkiException("UTF-8 is unknown in PDF parser.");
		}
		System.arraycopy(trippel, 0, pdfBytes, byteRangeStart, trippel.length);
	}

	/**
	 * Loads and caches the object.
	 */
	public PdfIndirectObject getObject(int number) throws ParseException {
		return loadObject(number, true);
	}

	/**
	 * Returns the cached object or reads it through its XrefEntry: free entries give an object
	 * with a null value, compressed ones are read from their object stream, plain ones are parsed
	 * at their offset. With load false a plain object is parsed but not cached; validate and
	 * checkFont read that way.
	 */
	public PdfIndirectObject loadObject(int number, boolean load)
			throws ParseException {
		PdfIndirectObject indirect = (PdfIndirectObject) objects
				.get(new Integer(number));
		if (null == indirect) {
			XrefEntry entry = (XrefEntry) xrefEntries.get(new Integer(number));
			if (entry == null)
				throw new ParseException("Offset of referenced PDF object "
						+ number + " is unknown.", 0);

			if (entry.isFree()) {
				indirect = new PdfIndirectObject(null);
			} else if (entry.isCompressed()) {
				// The object stream is loaded through getObject and cached first; the requested
				// entry is then stored in objects.
				readObjectStreamEntry((PdfDictionary) getObject(entry.getStreamObjectNumber())
						.getValue(), entry.getIndexInStream());
				// The second call finds the entry readObjectStreamEntry just put into the cache.
				indirect = getObject(number);
			} else {
				int fileOffset = entry.getOffset();
				// An offset of 0 only logs a warning and ends in the not-found exception below.
				if (fileOffset > 0) {
					indirect = PdfIndirectObject.parseIndirectObject(new PdfInput(pdfBytes,
							 fileOffset, pdfBytes.length
							- fileOffset), this, false);
					if (load) {
						objects.put(new Integer(number), indirect);
					}
				} else {
					Log.warn("Referenced object " + number
							+ " has invalid xref-offset 0000000000.");
				}
			}
		}
		if (null == indirect) {
			throw new ParseException("Referenced object " + number
					+ " not found in PDF body.", 0);
		}
		return indirect;
	}

	public void removeObject(int number) {
		objects.remove(new Integer(number));
	}

	/**
	 * Writes the header "from count" followed by the prepared entry lines.
	 */
	private final void writeXrefSubsection(OutputStream out, int from,
			int count, StringBuffer buffer) throws IOException {
		out.write((from + " " + count + "\n").getBytes("ISO-8859-1"));
		out.write(buffer.toString().getBytes("ISO-8859-1"));
	}

	public byte[] getPdfBytes() {
		return pdfBytes;
	}
	
	public byte[] toByteArray() throws ParseException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return out.toByteArray();
	}

	/**
	 * After parsing or signing, pdfBytes is written unchanged; only without it is a complete
	 * single-revision file rebuilt from objects.
	 */
	public void write(OutputStream out) throws IOException, ParseException {
		if (null != pdfBytes) {
			out.write(pdfBytes);
		} else {
			if (xrefEntries.size() != objects.size()) {
				loadAllObjects();
			}
			if (null == trailer) {
				trailer = new PdfDictionary(this);	
			}
			writeDocument(out, headerVersion, objects, trailer);
		}
	}

	/**
	 * Writes a complete single-revision file: header, a binary comment line, all objects in
	 * ascending number, one xref subsection from 0, and a trailer with Size and without Prev.
	 */
	private final void writeDocument(OutputStream out, String headerVersion,
			HashMap objectList, PdfDictionary trailer) throws IOException, ParseException {
		out.write(("%PDF-" + headerVersion + "\n").getBytes("ISO-8859-1"));
		byte[] many = { '%', (byte) 0xe2, (byte) 0xe3, (byte) 0xab, (byte) 0xde, (byte) 0xca, '\n'};
		out.write(many);
		LinkedList list = new LinkedList(objectList.keySet());
		Collections.sort(list);
		Iterator iterator = list.iterator();
		HashMap numbers = new HashMap();
		// Offset of the first object: "%PDF-", the version and a newline are 6 + version length
		// bytes, plus the comment line; version 1.6 gives 16.
		int position = 6 + headerVersion.length() + many.length;
		while (iterator.hasNext()) {
			Integer number = (Integer) iterator.next();
			PdfIndirectObject indirectObject = (PdfIndirectObject) objectList.get(number);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();			
			indirectObject.write(bytes);
			byte[] bb = bytes.toByteArray();
			out.write(bb);
			numbers.put(new Integer(indirectObject.getObjectNumber()), new Integer(position));
			position += bb.length;
		}
		int offsetxref = position;
		out.write(("xref\n").getBytes("ISO-8859-1"));

		LinkedList no = new LinkedList(numbers.keySet());
		Collections.sort(no);
		iterator = no.iterator();
		int part = 0;
		DecimalFormat format = new DecimalFormat("0000000000");
		DecimalFormat format2 = new DecimalFormat("00000");
		StringBuffer buffer = new StringBuffer();
		int entries = 0;
		int first = 0;
		int last = 0;
		buffer.append("0000000000 65535 f\r\n");
		last = 1;
		entries = 1;
		while (iterator.hasNext()) {
			Integer number = (Integer) iterator.next();
			Integer ref = (Integer) numbers.get(number);
			PdfIndirectObject indirect = (PdfIndirectObject) objectList
					.get(number);

			if (null == indirect) {
				throw new ParseException("No PDF object found in list with number " + number, 0);
			}
			// Gaps in the numbering are filled with free entries: objects 1, 2 and 5 give the
			// entries 0 free, 1, 2, 3 free, 4 free, 5, and a count of 6.
			while (number.intValue() != last) {
				buffer.append("0000000000 65535 f\r\n");
				last++;
				entries++;
			}
			buffer.append(format.format(ref));
			buffer.append(" ");
			buffer.append(format2.format(indirect.getGenerationNumber()));
			buffer.append(" n\r\n");
			if (indirect.getObjectNumber() > part) {
				part = indirect.getObjectNumber();
			}
			last++;
			entries++;
		}
		writeXrefSubsection(out, first, entries, buffer);

		out.write("trailer\n".getBytes("ISO-8859-1"));
		// The trailer passed in is changed in place: Size is the largest number plus one and any
		// Prev is removed.
		trailer.put("Size", new PdfNumber(BigInteger
				.valueOf(part + 1)));
		trailer.remove("Prev");
		trailer.write(out);
		out.write("\nstartxref\n".getBytes("ISO-8859-1"));
		out.write(Integer.toString(offsetxref).getBytes("ISO-8859-1"));
		out.write("\n%%EOF\n".getBytes("ISO-8859-1"));
	}
	
	/**
	 * May trigger collection of the signature fields through getSignatureCount.
	 */
	public boolean isSigned() {
		return getSignatureCount() > 0;
	}

	// Checks whether a line break starts at the given position.
	private final boolean isEolAt(byte[] pdf, int pos) {
		// A position past the end is never a line break.
		if (pos >= pdf.length)
			return false;
		if (pdf[pos] == 13 || pdf[pos] == 10) {
			return true;
		}
		if (pos + 1 < pdf.length) {
			if (pdf[pos] == 13 || pdf[pos + 1] == 10) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Checks the whole pdf document for PDF/A compliance.
	 */
	private final boolean checkDocument(byte[] document, Vector diagnostics,
			boolean failFast, boolean pdfA2) {
		// Checks header, trailer IDs, catalog and the raw xref layout; failFast returns at the
		// first error, otherwise every finding is collected and the combined result returned.
		// pdfA2 selects the stricter header checks and skips the catalog and per-trailer checks;
		// validate passes false for it.
		boolean valid = true;

		/*
		 * General requirements
		 */
		if (document == null || document.length <= 8) {

			diagnostics.add(new Diagnostic(10,
					"document is null or empty"));

			valid = false;
			if (failFast) {
				return false;
			}
		}

		if (document[0] != '%') {

			diagnostics.add(new Diagnostic(12,
					"first byte is not %"));

			valid = false;
			if (failFast) {
				return false;
			}
		}

		// version holds bytes 1 to 7, e.g. PDF-1.4 for a header %PDF-1.4.
		byte[] version = new byte[7];
		System.arraycopy(document, 1, version, 0, version.length);
		try {
			Log.info("checking " + (pdfA2 ? "pdf/a-2" : "pdf/a")
					+ " compliance for document with version "
					+ new String(version, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("JVM does not know UTF-8: "
					+ e.getMessage());
		}

		if (pdfA2) {
			if (version[0] != 'P' || version[1] != 'D' || version[2] != 'F'
					|| version[3] != '-' || version[4] != '1'
					|| version[5] != '.') {

				diagnostics.add(new Diagnostic(
						13,
						"fileheader ist not %PDF-1.n"));

				valid = false;
				if (failFast) {
					return false;
				}
			}
			if (version[6] < '0' || version[6] > '7') {

				diagnostics.add(new Diagnostic(
						14,
						"file version is not between 0 and 7"));

				valid = false;
				if (failFast) {
					return false;
				}
			}

			/*
			 * The file header shall be followed by an EOL marker and a comment
			 * line starting with '%'.
			 */
			if (!isEolAt(document, 8)) {
				diagnostics
						.add(new Diagnostic(13,
								"fileheader is not followed by an EOL marker."));

				valid = false;
				if (failFast) {
					return false;
				}
			}
			// If byte 9 is itself a line break the EOL is two bytes and the comment's % is
			// expected at 10, otherwise at 9.
			int eolLength = 0;
			if (document[9] == (byte) '\n' || document[9] == (byte) '\r') {
				eolLength = 1;
			}
			if (document[9 + eolLength] != '%') {
				diagnostics.add(new Diagnostic(
						13,
						"fileheaders random bytes are not lead by '%'."));

				valid = false;
				if (failFast) {
					return false;
				}
			}
		}

		// The ID test uses the current trailer only.
		if (trailer.get("ID") == null) {

			diagnostics.add(new Diagnostic(20,
					"trailer has no ID entry"));

			valid = false;
			if (failFast) {
				return false;
			}
		}

		if (!pdfA2) {
			// Catalog checks use the current trailer's Root with the non-A-2 rules.
			PdfReference rootRef = (PdfReference) trailer.get("Root");
			if (rootRef != null) {
				PdfIndirectObject catalogIo;
				PdfDictionary catalog;
				try {
					catalogIo = getObject(rootRef.getObjectNumber());
					catalog = (PdfDictionary) catalogIo.getValue();

					valid &= checkCatalog(catalog, diagnostics, failFast, false);
					// A Names entry given by reference is loaded and checked for JavaScript.
					PdfObject nameObject = catalog.get("Names");
					if (nameObject != null
							&& nameObject instanceof PdfReference) {
						catalogIo = getObject(((PdfReference) nameObject)
								.getObjectNumber());
						catalog = (PdfDictionary) catalogIo.getValue();
						if (catalog.get("JavaScript") != null) {
							diagnostics
									.add(new Diagnostic(
											332,
											"document contains JavaScript in Names entry"));

							valid = false;
							if (failFast) {
								return false;
							}
						}
					}
				} catch (ParseException e) {
					diagnostics.add(new Diagnostic(
							11,
							"error occured during pdf/a check", e.getMessage()));

					valid = false;
					if (failFast) {
						return false;
					}
				}
			}

			// Every trailer must carry the same ID entry as the first one
			PdfArray idarray = (PdfArray) ((PdfDictionary) trailers.get(0))
					.get("ID");
			for (int i = 1; i < trailers.size(); i++) {
				PdfDictionary nexttrailer = (PdfDictionary) trailers.get(i);
				PdfArray idarray2 = (PdfArray) nexttrailer.get("ID");
				if (idarray != null && idarray2 == null) {
					diagnostics.add(new Diagnostic(203,
							"first trailer has an ID, trailer " + i
									+ " is null", String.valueOf(i)));

					valid = false;
					if (failFast) {
						return false;
					}
				}
				if (idarray == null && idarray2 != null) {
					diagnostics.add(new Diagnostic(202,
							"first trailer is null, trailer " + i
									+ " has ID value", String.valueOf(i)));

					valid = false;
					if (failFast) {
						return false;
					}
				}

				if (idarray != null && idarray2 != null) {
					// IDs are compared element by element and by type: hex string against hex
					// string, literal against literal; a differing type counts as a different ID.
					for (int j = 0; j < idarray.size(); j++) {
						if (idarray.get(j) instanceof HexString) {
							HexString id1 = (HexString) idarray.get(j);
							if (idarray2.get(j) instanceof HexString) {
								HexString id2 = (HexString) idarray2.get(j);
								if (id1 != null && !id1.equals(id2)) {
									diagnostics
											.add(new Diagnostic(
													209,
													"two trailers have different ID entries"));

									valid = false;
									if (failFast) {
										return false;
									}
								}
							} else {
								diagnostics.add(new Diagnostic(
										209,
										"two trailers have different ID entries"));

								valid = false;
								if (failFast) {
									return false;
								}
							}
						} else if (idarray.get(j) instanceof PdfString) {
							PdfString id1 = (PdfString) idarray
									.get(j);
							if (idarray2.get(j) instanceof PdfString) {
								PdfString id2 = (PdfString) idarray2
										.get(j);
								if (id1 != null && !id1.equals(id2)) {
									diagnostics.add(new Diagnostic(209, "two trailers have different ID entries"));

									valid = false;
									if (failFast) {
										return false;
									}
								}
							} else {
								diagnostics.add(new Diagnostic(209, "two trailers have different ID entries"));

								valid = false;
								if (failFast) {
									return false;
								}
							}
						}
					}
				}
				// Each later trailer's catalog is checked for OCProperties and AA.
				rootRef = (PdfReference) nexttrailer.get("Root");
				if (rootRef != null) {
					PdfIndirectObject catalogIo;
					PdfDictionary catalog;
					try {
						catalogIo = getObject(rootRef.getObjectNumber());
						catalog = (PdfDictionary) catalogIo.getValue();

						if (catalog.get("OCProperties") != null) {
							diagnostics
									.add(new Diagnostic(
											301,
											"root object has OCProperties entry"));

							valid = false;
							if (failFast) {
								return false;
							}
						}
						if (catalog.get("AA") != null) {
							diagnostics
									.add(new Diagnostic(
											302,
											"root object has AA entry"));

							valid = false;
							if (failFast) {
								return false;
							}
						}
					} catch (ParseException e) {
						diagnostics.add(new Diagnostic(
								11,
								"error occured during pdf/a check", e.getMessage()));

						valid = false;
						if (failFast) {
							return false;
						}
					}
				}
			}
		}
		if (trailer.get("Encrypt") != null) {

			diagnostics.add(new Diagnostic(21,
					"trailer has Encrypt entry"));

			valid = false;
			if (failFast) {
				return false;
			}
		}
		/*
		 * All xref-keywords
		 */
		byte[] xref;
		byte[] trailerKey;
		try {
			xref = "xref".getBytes("UTF-8");
			trailerKey = "trailer".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("JVM does not know UTF-8: "
					+ e.getMessage());
		}

		// Revisits every xref offset read while parsing; offset + 4 is the byte after the keyword,
		// which must start a line break.
		for (Iterator iter = pendingObjects.iterator(); iter.hasNext();) {
			Integer offset = (Integer) iter.next();

			int startXref = offset.intValue() + 4;
			// skip the "xref" that is part of "startxref"
			if (document[startXref - 5] == 't') {
				continue;
			}

			if (!isEolAt(document, offset.intValue() + 4)) {
				diagnostics.add(new Diagnostic(
						400, "the xref @"
								+ (offset.intValue() + 4)
								+ " has no EOL marker", String
								.valueOf(offset.intValue() + 4)));

				valid = false;
				if (failFast) {
					return false;
				}
			}

			// The table text between the keyword and the trailer is copied to check the subsection
			// header's spacing and the line end after each entry's type letter.
			int endXref = ByteUtil.indexOf(trailerKey, document, startXref);
			if (endXref > 0) {
				byte[] xrefbytes = new byte[endXref - startXref];
				System.arraycopy(document, startXref, xrefbytes, 0,
						xrefbytes.length);

				/*
				 * at first line,must be separated by one whitespace
				 */
				int c = 0;
				boolean singleSpaceTested = false;
				// The first non-blank line is taken as the subsection header: a space followed by
				// another space is reported, and so is a line without any space.
				while (Character.isWhitespace((char) xrefbytes[c])) {
					c++;
				}
				int lineStart = c;
				while (xrefbytes[c] != 0xa && xrefbytes[c] != 0xd) {
					if (xrefbytes[c] == ' ') {
						singleSpaceTested = true;
						if (xrefbytes[c + 1] == ' ') {
							diagnostics.add(new Diagnostic(
									404,
									"the xref subsection entry @"
											+ (startXref + c)
											+ " is not separated by a single space",
									String.valueOf(startXref + c)));

							valid = false;
							if (failFast) {
								return false;
							}
						}
					}
					c++;
				}
				if (singleSpaceTested == false) {
					diagnostics.add(new Diagnostic(
							404,
							"the xref subsection entry @" + (startXref + lineStart)
									+ " is not separated by a single space",
							String.valueOf(startXref + lineStart)));

					valid = false;
					if (failFast) {
						return false;
					}
				}
				// Every letter is taken as an entry type; spaces after it are skipped and a line
				// break must follow. These findings carry the extra false argument and leave valid
				// unchanged.
				for (int i = 0; i < xrefbytes.length; i++) {
					if (Character.isLetter((char) xrefbytes[i])) {
						// after the entry type, skip spaces and expect an EOL marker
						while (xrefbytes[i + 1] == ' ') {
							i++;
						}
						if (!isEolAt(xrefbytes, i + 1)) {
							diagnostics.add(new Diagnostic(
											401,
											"the xref subsection @"
													+ (startXref + i)
													+ " has no EOL marker",
											String.valueOf(startXref + i),
											false));
						}
					}
				}
			}
		}

		return valid;
	}

	/**
	 * The pdfA2 block checks Perms, NeedsRendering, XFA and Requirements; the rest applies to
	 * both: Metadata must be unfiltered and pass the XMP check, MarkInfo and StructTreeRoot must
	 * exist, and each output intent's S and profile are checked. A missing Lang or OutputIntents
	 * only adds a finding created with false.
	 */
	private final boolean checkCatalog(PdfDictionary catalog,
			Vector diagnostics, boolean failFast, boolean pdfA2)
			throws ParseException {
		boolean valid = true;
		boolean outputIntentsFound = false;
		if (pdfA2) {
			/*
			 * The Perms dictionary in the document catalog may contain only
			 * the entries UR3 and/or DocMDP.
			 */
			PdfDictionary permissionsDict = (PdfDictionary) catalog
					.getResolved("Perms");

			if (permissionsDict != null) {
				// More than two entries cannot be only UR3 and DocMDP; with two or fewer, one of
				// them existing is enough.
				if (permissionsDict.size() > 2) {
					diagnostics
							.add(new Diagnostic(
									28,
									"not only entries UR3 or DocMP exist in Perms dictionary <"
											+ permissionsDict.getEntries()
											+ ">",
											permissionsDict.getEntries().toString()));

					valid = false;
					if (failFast) {
						return false;
					}
				} else if (permissionsDict.get("UR3") == null
						&& permissionsDict.get("DocMDP") == null) {
					diagnostics
							.add(new Diagnostic(
									29,
									"UR3 and/or DocMP are missing in Perms dictionary <"
											+ permissionsDict.getEntries()
											+ ">",
											permissionsDict.getEntries().toString()));

					valid = false;
					if (failFast) {
						return false;
					}
				}
			}
			if (catalog.get("NeedsRendering") != null) {
				diagnostics
						.add(new Diagnostic(
								30,
								"document catalog contains an entry 'NeedsRendering'"));

				valid = false;
				if (failFast) {
					return false;
				}
			}
			PdfObject acro = catalog.getResolved("AcroForm");
			if (acro != null && acro instanceof PdfDictionary) {
				PdfDictionary acroFormDict = (PdfDictionary) acro;
				if (acroFormDict != null) {
					if (acroFormDict.get("XFA") != null) {
						diagnostics
								.add(new Diagnostic(
										31,
										"documents catalog entry 'AcroForm' contains an entry 'XFA'"));

						valid = false;
						if (failFast) {
							return false;
						}
					}
				}
			}

			if (catalog.get("Requirements") != null) {
				diagnostics
						.add(new Diagnostic(
								32,
								"document catalog contains an entry 'Requirements'"));

				valid = false;
				if (failFast) {
					return false;
				}
			}
		}

		/*
		 * Metadata
		 */
		PdfObject metadata = catalog.getResolved("Metadata");
		if (metadata != null) {
			if (metadata instanceof PdfDictionary) {
				PdfDictionary metadataDictionary = (PdfDictionary) metadata;
				if (metadataDictionary.get("Filter") != null) {

					diagnostics.add(new Diagnostic(
							26,
							"metadata object stream is encoded/compressed by a filter"));

					valid = false;
					if (failFast) {
						return false;
					}
				}

				// The stream is decoded even when a Filter was reported, so the XMP check still
				// runs when failFast is off.
				byte[] data = metadataDictionary.getDecodedStream();
				try {
					boolean xmpResult = checkXmpMetadata(data, diagnostics);
					if (xmpResult == false) {

						valid = false;
						if (failFast) {
							return xmpResult;
						}
					}
				} catch (Exception e) {
					diagnostics.add(new Diagnostic(
							25, e.getMessage()));

					valid = false;
					if (failFast) {
						return false;
					}
				}
			}
		} else {
			// A missing Metadata entry is an error under A-2 and only a finding created with false
			// otherwise.
			if (pdfA2) {

				diagnostics.add(new Diagnostic(24,
						"document catalog does not contain a Metadata entry"));

				valid = false;
				if (failFast) {
					return false;
				}
			} else { // only warning

				diagnostics.add(new Diagnostic(24,
						"document catalog does not contain a Metadata entry",
						false));

			}
		}

		/*
		 * A missing Lang entry is only reported as a warning.
		 */
		if (catalog.get("Lang") == null) {

			diagnostics
					.add(new Diagnostic(22,
							"document catalog does not contain Lang entry",
							false));

		}

		/*
		 * Tagged pdf
		 */
		if (catalog.get("MarkInfo") == null) {

			diagnostics.add(new Diagnostic(33,
					"document catalog does not contain MarkInfo entry"));

			valid = false;
			if (failFast) {
				return false;
			}
		}

		if (catalog.get("StructTreeRoot") == null) {

			diagnostics
					.add(new Diagnostic(23,
							"document catalog does not contain StructTreeRoot entry"));

			valid = false;
			if (failFast) {
				return false;
			}
		}

		// Resolved so an indirect OutputIntents array is read; entries given by reference are
		// loaded before their S and profile are checked.
		PdfObject outputIntentsObject = catalog.getResolved("OutputIntents");
		if (outputIntentsObject != null) {
			if (outputIntentsObject instanceof PdfArray) {
				PdfArray outputIntents = (PdfArray) outputIntentsObject;
				for (int i = 0; i < outputIntents.size(); i++) {
					PdfObject obj = outputIntents.get(i);

					if (obj instanceof PdfReference) {
						PdfIndirectObject arrayEntry = getObject(((PdfReference) obj)
								.getObjectNumber());
						obj = ((PdfDictionary) arrayEntry.getValue());
					}
					if (obj instanceof PdfDictionary) {
						PdfDictionary dict = (PdfDictionary) obj;
						// An S other than GTS_PDFA1 is reported and makes the result false.
						PdfName s = (PdfName) (dict.get("S"));
						if (s != null) {
							if (!s.getName().equals("GTS_PDFA1")) {

								diagnostics
										.add(new Diagnostic(
												100,
												"wrong value for OutputIntents S entry",
												s.getName(),
												false));

								valid = false;
								if (failFast) {
									return false;
								}
							}
						}
						// The profile is loaded when given by reference; an unreadable one is
						// noted as a finding created with false.
						PdfObject destProfile = dict
								.get("DestOutputProfile");
						if (destProfile instanceof PdfReference) {
							PdfIndirectObject arrayEntry = getObject(((PdfReference) destProfile)
									.getObjectNumber());
							destProfile = ((PdfDictionary) arrayEntry
									.getValue());
						}
						if (destProfile != null
								&& destProfile instanceof PdfDictionary) {
							byte[] iccData = ((PdfDictionary) destProfile)
									.getDecodedStream();
							ICC_Profile iccProfile;
							try {
								iccProfile = ICC_Profile.getInstance(iccData);
								// creating a colorspace fails on corrupt profile data
								new ICC_ColorSpace(iccProfile);
								if (outputIntentsFound) {

									diagnostics
											.add(new Diagnostic(
													503,
													"ICC profile is used, but no OutputIntent entry exists in document catalog"));

									valid = false;
									if (failFast) {
										return false;
									}
								}
							} catch (Throwable t) {

								diagnostics.add(new Diagnostic(
										200,
										"ICC profile is invalid",  t.getMessage(), false));

								if (outputIntentsFound) {

									diagnostics.add(new Diagnostic(
											503,
											"ICC profile is used, but no OutputIntent entry exists in document catalog"));

									valid = false;
									if (failFast) {
										return false;
									}
								}
							}
						}
					}
				}
			} else {

				diagnostics
						.add(new Diagnostic(
								201,
								"wrong typed OutputIntents", outputIntentsObject.getClass().getName()));

				valid = false;
				if (failFast) {
					return false;
				}
			}

		} else {

			diagnostics.add(new Diagnostic(416,
					"document catalog does not contain OutputIntents", false));

		}
		return valid;
	}


	/**
	 * This method performs the checks against PDF/A definitions for an
	 * annotation.
	 */
	private final boolean checkAnnotation(PdfDictionary annotation,
			Vector diagnostics, boolean failFast, boolean pdfA2) {
		// Checks one annotation dictionary: forbidden subtypes, subtypes outside the known lists,
		// CA other than 1.0, F flag bits, AA and action contents, and for A-2 the AP layout; a
		// missing Contents is reported once per report.
		boolean valid = true;
		String subtype = null;

		PdfObject sb = annotation.get("Subtype");
		if (sb != null && sb instanceof PdfName) {
			subtype = ((PdfName) sb).getName();
		}

		if (subtype != null) {
			/*
			 * The annotation subtypes Sound and Movie shall not be used.
			 */
			if (subtype.equals("Sound")) {

				diagnostics.add(new Diagnostic(314,
						"sound annotations are not permitted"));

				valid = false;
				if (failFast) {
					return false;
				}
			} else if (subtype.equals("Movie")) {

				diagnostics.add(new Diagnostic(316,
						"movie annotations are not permitted"));


				valid = false;
				if (failFast) {
					return false;
				}
			}

			if (pdfA2) {
				if (subtype.equals("3D")) {

					diagnostics.add(new Diagnostic(
							336,
							"3d annotations are not permitted"));

					valid = false;
					if (failFast) {
						return false;
					}
				} else if (subtype.equals("Screen")) {

					diagnostics.add(new Diagnostic(
							337,
							"sceen annotations are not permitted"));

					valid = false;
					if (failFast) {
						return false;
					}
				}
			} else {
				if (subtype.equals("FileAttachment")) {

					diagnostics.add(new Diagnostic(
							315,
							"fileattachment annotations are not permitted"));

					valid = false;
					if (failFast) {
						return false;
					}
				}
			}

			/*
			 * The subtype must be one of the known annotation types.
			 */
			boolean subtypeFound = false;
			// This list applies to both levels; A-2 also accepts FileAttachment, the four v1.5
			// names and Redact.
			String[] onlyInPdfA1 = new String[] { "Text", "Link", "FreeText",
					"Line", "Square", "Circle", "Highlight", "UnderLine",
					"Squiggly", "StrikeOut", "Stamp", "Ink", "Popup",
					"Widget", "PrinterMark", "TrapNet" };

			String[] onlyInV15 = new String[] { "Polygon", "PolyLine",
					"Caret", "Watermark" };

			String[] onlyInPdfA2 = new String[] { "Redact" };

			for (int i = 0; i < onlyInPdfA1.length; i++) {
				if (subtype.equals(onlyInPdfA1[i])) {
					subtypeFound = true;
				}
			}
			if (pdfA2) {
				if (subtype.equals("FileAttachment")) {
					subtypeFound = true;
				}
				for (int i = 0; i < onlyInV15.length; i++) {
					if (subtype.equals(onlyInV15[i])) {
						subtypeFound = true;
					}
				}
				for (int i = 0; i < onlyInPdfA2.length; i++) {
					if (subtype.equals(onlyInPdfA2[i])) {
						subtypeFound = true;
					}
				}
			}

			if (subtypeFound == false) {
				if (pdfA2) {

					diagnostics
							.add(new Diagnostic(
									206,
									"annotation "
											+ subtype
											+ " is not defined in PDF reference v1.6 or v1.7 (PDF 32000-1:2008)", subtype));

				} else {

					diagnostics.add(new Diagnostic(
							206, "annotation "
									+ subtype
									+ " is not defined in PDF reference v1.4",
									subtype));
				}

				valid = false;
				if (failFast) {
					return false;
				}
			}
		}

		/*
		 * The annotations CA parameter (constant alpha value) shall be set to
		 * 1.0.
		 */
		if (!pdfA2) {
			PdfObject caV = annotation.get("CA");
			if (caV != null && caV instanceof PdfNumber2) {
				double ca = ((PdfNumber2) caV).doubleValue();
				if (ca != 1.0) {

					diagnostics.add(new Diagnostic(
							103,
							"annotation CA value has a value (" + ca
									+ ") other than 1.0", String.valueOf(ca)));

					valid = false;
					if (failFast) {
						return false;
					}
				}
			}
		}

		/*
		 * Annotation flags: Print shall be set, Invisible, Hidden and NoView
		 * shall not be set.
		 */
		PdfObject f = annotation.get("F");
		if (f != null) {
			if (f instanceof PdfNumber) {
				int flags = ((PdfNumber) f).intValue();
				// Bits counted from 0: bit 0 Invisible, 1 Hidden, 2 Print, 5 NoView. F 4 passes, F
				// 6 is reported for Hidden, F 36 for NoView.
				int print = (flags >> 2) & 1;
				int invisible = flags & 1;
				int hidden = (flags >> 1) & 1;
				int noView = (flags >> 5) & 1;

				if (print != 1) {

					diagnostics
							.add(new Diagnostic(
									104,
									"annotations F value "
											+ flags
											+ " dont set the bit for Print", String.valueOf(flags)));

					valid = false;
					if (failFast) {
						return false;
					}
				}

				if (invisible != 0) {

					diagnostics
							.add(new Diagnostic(
									105,
									"annotations F value "
											+ flags
											+ " sets the bit for Invisible", String.valueOf(flags)));

					valid = false;
					if (failFast) {
						return false;
					}
				}

				if (hidden != 0) {

					diagnostics
							.add(new Diagnostic(
									106,
									"annotations F value " + flags
									+ " sets the bit for Hidden", String.valueOf(flags)));

					valid = false;
					if (failFast) {
						return false;
					}
				}

				if (noView != 0) {

					diagnostics
							.add(new Diagnostic(
									107,
									"annotations F value " + flags
									+ " sets the bit for NoView", String.valueOf(flags)));

					valid = false;
					if (failFast) {
						return false;
					}
				}

				// NoZoom (bit 3) and NoRotate (bit 4) are checked for every subtype except Text.
				if (subtype.equals("Text") == false) {
					int noZoom = (flags >> 3) & 1;
					int noRotate = (flags >> 4) & 1;

					/*
					 * The NoZoom and NoRotate flags are expected to be cleared.
					 */
					if (noZoom != 0) {

						diagnostics
								.add(new Diagnostic(
										108,
										"text annotations F value " + flags
										+ " sets the bit for NoZoom", String.valueOf(flags)));

						valid = false;
						if (failFast) {
							return false;
						}
					}

					if (noRotate != 0) {

						diagnostics.add(new Diagnostic(
								109,
								"text annotations F value " + flags
										+ " sets the bit for NoRotate", String.valueOf(flags)));

						valid = false;
						if (failFast) {
							return false;
						}
					}
				}
			}
		} else if (pdfA2 == false || subtype.equals("Popup") == false) {

			// A missing F is an error, except for Popup under A-2.
			diagnostics
					.add(new Diagnostic(420,
							"annotation dictionary does not contain an entry F"));

			valid = false;
			if (failFast) {
				return false;
			}
		}

		if (!pdfA2) {
			PdfObject c = annotation.get("C");
			if (c != null) {
			}
		}

		// Resolution errors are swallowed, so an unresolvable AA or A counts as absent.
		PdfObject aaAction = null;
		try {
			aaAction = annotation.getResolved("AA");
		} catch (ParseException e) {
			// ignored
		}

		PdfObject aAction = null;
		try {
			aAction = annotation.getResolved("A");
		} catch (ParseException e1) {
			// ignored
		}

		if (subtype.equals("Widget") && aaAction != null) {

			diagnostics.add(new Diagnostic(324,
					"widget annotation has an AA entry"));

			valid = false;
			if (failFast) {
				return false;
			}
		}

		if (pdfA2) {
			if (subtype.equals("Widget") && aAction != null) {

				diagnostics.add(new Diagnostic(
						338,
						"widget annotation has an AA entry"));

				valid = false;
				if (failFast) {
					return false;
				}
			}
			// The A entry is checked with the action rules; a missing A passes, since checkAction
			// accepts null.
			boolean actionResult = checkAction((PdfDictionary) aAction, diagnostics, failFast, pdfA2);
			if (actionResult == false) {

				valid = false;
				if (failFast) {
					return actionResult;
				}
			}

			PdfObject o = annotation.get("NeedAppearances");
			if (o != null
					&& (o instanceof PdfBoolean && ((PdfBoolean) o).value)) {

				diagnostics.add(new Diagnostic(
						339,
						"annotations dictionary entry 'NeedAppearances' is not false"));

				valid = false;
				if (failFast) {
					return false;
				}
			}
		}
		if (aaAction != null) {
			// an AA entry is only reported as a warning
			diagnostics.add(new Diagnostic(
					325,
					"annotation has an AA entry", false));

		}

		// For the non-A-2 rules each AA entry given by reference is loaded and a JS key in it is
		// reported; direct AA values are not inspected.
		if (pdfA2 == false && aaAction != null) {
			if (aaAction instanceof PdfDictionary) {
				PdfDictionary aaDict = (PdfDictionary) aaAction;
				Iterator i = aaDict.keyIterator();

				while (i.hasNext()) {
					String key = (String) i.next();
					PdfObject obj = aaDict.get(key);
					if (obj instanceof PdfReference) {
						try {
							obj = getObject(((PdfReference) obj)
									.getObjectNumber()).getValue();
						} catch (Exception e) {

							diagnostics
									.add(new Diagnostic(
											333,
											"annotation AA entry could not be parsed"));

							valid = false;
							if (failFast) {
								return false;
							}
						}
						if (obj != null && obj instanceof PdfDictionary) {
							PdfDictionary aactiondictionary = (PdfDictionary) obj;
							if (aactiondictionary.get("JS") != null) {

								diagnostics
										.add(new Diagnostic(
												334,
												"annotation AA entry contains javascript content"));

								valid = false;
								if (failFast) {
									return false;
								}
							}
						}
					}
				}
			}
		}

		// requirement only for A-2
		if (pdfA2) {
			/*
			 * Appearance stream entry: shall only have the N entry.
			 */
			try {
				// Under A-2 a missing or unreadable AP is only a finding created with false; more
				// than one entry in AP is an error.
				PdfDictionary ap = (PdfDictionary) annotation
						.getResolved("AP");
				if (ap == null) {
					diagnostics.add(new Diagnostic(
							421,
							"annotation has no AP entry", false));
				} else if (ap.size() != 1) {

					diagnostics.add(new Diagnostic(
							340,
							"appearance stream AP contaiuns more entries than just 'N'",
							ap.getEntries().toString()));

					valid = false;
					if (failFast) {
						return false;
					}
				} else if (ap.get("N") == null) {

					diagnostics
							.add(new Diagnostic(
									421,
									"annotations appearance stream does not contain entry 'N'",
									false));


					valid = false;
					if (failFast) {
						return false;
					}
				}
			} catch (ParseException e) {

				diagnostics.add(new Diagnostic(
						421,
						"annotation has no AP entry", false));
			}
		}
		PdfObject contents = annotation.get("Contents");
		if (contents == null) {
			// The probe Diagnostic(407, "") is looked up with contains, so the Diagnostic's
			// equality decides whether an earlier one exists.
			if (false == diagnostics
					.contains(new Diagnostic(407, ""))) {
				/*
				 * Only add this error-message once per validation
				 */

				diagnostics.add(new Diagnostic(
						407,
						"annotation has no Contents entry", false));

			}
		}

		return valid;
	}

	/**
	 * This method performs the checks against PDF/A definitions for an image
	 * xobject.
	 * 
	 * @param imageXObject
	 *            Image to be checked
	 * @param failFast
	 *            whether to return at the first failed check
	 * @return flag, if image conforms with PDF/A
	 */
	private final boolean checkImageXObject(PdfDictionary imageXObject,
			Vector diagnostics, boolean failFast, boolean pdfA2) {
		// Reports OPI, Alternates and an Interpolate value of true; Interpolate is read as a
		// PdfBoolean.
		boolean valid = true;

		/*
		 * List of forbidden parameters
		 */

		if (imageXObject.get("OPI") != null) {

			diagnostics.add(new Diagnostic(327,
					"image XObject contains entry OPI"));

			valid = false;
			if (failFast) {
				return false;
			}
		}
		if (imageXObject.get("Alternates") != null) {

			diagnostics.add(new Diagnostic(328,
					"image XObject contains entry Alternates"));

			valid = false;
			if (failFast) {
				return false;
			}
		}
		if (imageXObject.get("Interpolate") != null) {
			if (((PdfBoolean) (imageXObject.get("Interpolate"))).value) {

				diagnostics.add(new Diagnostic(
						329,
						"image XObject entry Interpolate has the value true"));

				valid = false;
				if (failFast) {
					return false;
				}
			}
		}
		return valid;
	}

	/**
	 * validate passes !full as full, so here true means return at the first error. Checks Ref,
	 * SMask and a transparency Group, then rules by Subtype: Form must lack OPI, PS and Subtype2
	 * PS, PS is rejected, and Image entries plus device colour spaces are checked.
	 */
	private final boolean checkXObject(PdfDictionary xobject, boolean bAllImagesInternal, PdfArray outputIntents, Vector report, boolean full, boolean damagedDoc) 
	{
		boolean valid = true;
		// must not refer to an external object
		if (xobject.get("Ref") != null) {
			report.add(new Diagnostic(502, "XObject serves as a proxy by referencing an extern pdf-resource"));
			valid = false;
			if (full)
				return false;
		}

		// Resolution errors leave smask null, so an unresolvable SMask is not reported.
		PdfObject smask = null;
		try {
			smask = xobject.getResolved("SMask");
		} catch (ParseException e) {
		}
		// must not have an SMask
		if ((smask != null)) {
			if (damagedDoc) {
				if ((smask instanceof PdfName)
					&& ((PdfDictionary) smask).hasStreamData()) {
					// nothing is reported for damaged documents
				}
			} else {
				// An SMask passes only as the name None, given directly or as the Name entry of an
				// SMask dictionary.
				boolean smasknone = false;
				if (smask instanceof PdfDictionary) {
					smask = ((PdfDictionary) smask).get("Name");
				}
				if ((smask instanceof PdfName)
					&& ((PdfName) smask).getName().equals("None")) {
					smasknone = true;
				}
				if (!smasknone) {
					report.add(
						new Diagnostic(
							310,
							"XObject "
								+ xobject.getObjectNumber()
								+ " has an entry SMask"));
					valid = false;
					if (full)
						return false;
				}
			}
		}
		// XObject must not have a transparency group
		if (!damagedDoc) {
			try {
				smask = xobject.getResolved("Group");
			} catch (ParseException e) {
			}
			if (smask != null) {
				// A Group is reported only when its S is Transparency.
				PdfObject s = ((PdfDictionary) smask).get("S");
				if (s != null
					&& s instanceof PdfName
					&& ((PdfName) s).getName().equals("Transparency")) {
					report.add(
						new Diagnostic(
							101,
							"XObject contains a group entry whose entry S has the value Transparency"));
					valid = false;
					if (full)
						return false;
				}
			}
		}
		// is it a Form XObject referencing a serialized PostScript stream
		PdfObject xobjtype = xobject.get("Subtype");
		if (xobjtype != null && xobjtype instanceof PdfName) {
			PdfName xobjtypename = (PdfName) xobjtype;
			if (xobjtypename.getName().equals("Form")) {

				// test if OPI entry is set (prohibited if subtype = Form)
				boolean formok = true;
				if (xobject.get("OPI") != null) {
					report.add(
						new Diagnostic(
							311,
							"XObject has OPI entry"));
					formok = false;
				}
				if (xobject.get("PS") != null) {
					report.add(
						new Diagnostic(
							312,
							"XObject has PS entry"));
					formok = false;
				}
				PdfObject subtype2 = xobject.get("Subtype2");
				if (subtype2 != null) {
					if (subtype2 instanceof PdfName) {
						PdfName subtype2str = (PdfName) subtype2;
						if (subtype2str.getName().equals("PS")) {
							report.add(
								new Diagnostic(
									313,
									"XObject entry subtype2 has value PS"));
							formok = false;
						}
					}
				}
				if (!formok) {
					valid = false;
					if (full)
						return false;
				}

			} else {

				if (xobjtypename.getName().equals("PS")) {
					report.add(
						new Diagnostic(
							501,
							"XObject subtype is PS"));
					valid = false;
					if (full)
						return false;

				} else {

					if (xobjtypename.getName().equals("Image")) {

						if (xobject.get("OPI") != null) {
							report.add(
								new Diagnostic(
									327,
									"image XObject contains entry OPI"));
							valid = false;
							if (full)
								return false;
						}
						if (xobject.get("Alternates") != null) {
							report.add(
								new Diagnostic(
									328,
									"image XObject contains entry Alternates"));
							valid = false;
							if (full)
								return false;
						}
						if (xobject.get("Interpolate") != null
							&& ((PdfBoolean) xobject.get("Interpolate"))
								.value) {
							report.add(
								new Diagnostic(
									329,
									"image XObject entry Interpolate has the value true"));
							valid = false;
							if (full)
								return false;
						}
						// Intent must be one of the four rendering intents named in the message.
						if (xobject.get("Intent") != null) {
							PdfName intent =
								(PdfName) xobject.get("Intent");
							if (intent != null) {
								if (!(intent
									.equals("RelativeColorimetric"))) {
									if (!(intent
										.equals("AbsoluteColorimetric"))) {
										if (!(intent.equals("Perceptual"))) {
											if (!(intent
												.equals("Saturation"))) {
												report.add(
													new Diagnostic(
														335,
														"image XObject entry Intent has a different value that RelativeColorimetric, AbsoluteColorimetric, Perceptual or Saturation"));
												valid = false;
												if (full)
													return false;
											}
										}
									}
								}
							}
						}

						// check if particular device colorspaces
						// are used, cause then DestOutputProfile shall be specified
						PdfObject colorspace = xobject.get("ColorSpace");
						if (colorspace != null
							&& colorspace instanceof PdfName) {
							String colorspacename =
								((PdfName) colorspace).getName();
							// Device colour spaces need OutputIntents: without them a 205 finding
							// is added once per report; with them each DestOutputProfile is
							// opened, and an unreadable profile is noted as a finding created with
							// false.
							if (colorspacename.startsWith("Device")) {
								// loop over all output intents
								if (outputIntents != null) {
									for (int i = 0;
										i < outputIntents.size();
										i++) {
										PdfObject _outputIntent =
											outputIntents.get(i);
										if (_outputIntent instanceof PdfDictionary) {
											PdfObject destProfileObj =
												((PdfDictionary) _outputIntent).get(
													"DestOutputProfile");
											if (destProfileObj != null
												&& destProfileObj instanceof PdfDictionary) {
												try {
													ICC_Profile profile =
														ICC_Profile
															.getInstance(
															((PdfDictionary) destProfileObj)
																.getDecodedStream());
													new ICC_ColorSpace(profile);

													if (bAllImagesInternal
														== true) {
														report.add(
															new Diagnostic(
																503,
																"ICC profile is used, but no OutputIntent entry exists in document catalog"));
														valid = false;
														if (full) {
															return false;
														}
													}

												} catch (Throwable e) {
													report.add(
														new Diagnostic(
															200,
															"ICC profile is invalid",
															e.getMessage(),
															false));

													if (bAllImagesInternal
														== true) {
														report.add(
															new Diagnostic(
																503,
																"ICC profile is used, but no OutputIntent entry exists in document catalog"));
														valid = false;
														if (full) {
															return false;
														}
													}
												}
											}
										}
									}

								} else {
									if (false
										== report.contains(
											new Diagnostic(
												205,
												""))) {
										report.add(
											new Diagnostic(
												205,
												"image has colorspace "
													+ colorspacename
													+ " but documents OutputIntents couldn't be found",
												colorspacename));
										valid = false;
										if (full)
											return false;
									}
								}
							}
						}
					}
				}
			}
		}
		return valid;
	}

	/**
	 * Streams as PdfIndirectObject
	 */
	private final boolean checkStreamObject(PdfIndirectObject obj, PdfDictionary objValue, Vector report, boolean full, boolean checkAllFilters) 
	{
		// Checks stream dictionaries: F, FFilter and FDecodeParams are forbidden, Length must
		// match the stream, and filters are checked. With checkAllFilters only the listed filter
		// names and Identity crypt filters pass, otherwise only LZWDecode is rejected; validate
		// passes false for it.
		boolean valid = true;

		// check if stream content has correct length
		if (objValue.hasStreamData()) {

			// stream dictionary shall not have F key
			if (objValue.get("F") != null) {
				report.add(
					new Diagnostic(
						307,
						"stream of object [" + obj.toString() + "] contains a F entry",
						obj.toString()));
				valid = false;
				if (full)
					return false;
			}

			// stream dictionary shall not have FFilter key
			if (objValue.get("FFilter") != null) {
				report.add(
					new Diagnostic(
						308,
						"stream of object [" + obj.toString() + "] contains a FFilter entry",
						obj.toString()));
				valid = false;
				if (full)
					return false;
			}

			// stream dictionary shall not have FDecodeParams key
			if (objValue.get("FDecodeParams") != null) {
				report.add(
					new Diagnostic(
						309,
						"stream of object [" + obj.toString() + "] contains a FDecodeParams entry",
						obj.toString()));
				valid = false;
				if (full)
					return false;
			}

			// check stream length
			if (objValue.get("Length") != null) {
				PdfObject obj2 = objValue.get("Length");
				if (obj2 != null) {
					int lengthValue = -1;
					if (obj2 instanceof PdfNumber2) {
						lengthValue = ((PdfNumber2) obj2).intValue();
					}
					if (lengthValue != -1) {
						int streamLength = objValue.getStreamLength();
						// Length may equal the stored stream length or exceed it by one: Length
						// 1200 passes for 1200 or 1199 actual bytes.
						if (streamLength != lengthValue && streamLength + 1 != lengthValue) {
							report.add(
								new Diagnostic(
									102,
									"the value of Length key doesn't match the number of bytes in stream content of object",
									obj.toString()));
							valid = false;
							if (full)
								return false;
						}
					}
				}
			}
		}

		// check Filter
		PdfObject filterObj = objValue.get("Filter");
		PdfName xfilter = null;
		PdfArray xfilterarray = null;
		if (filterObj != null) {

			// A Filter that is neither a name nor an array is reported before the names are
			// examined.
			if (!(filterObj instanceof PdfArray) && !(filterObj instanceof PdfName)) {
				report.add(new Diagnostic(204, "unknown object type for filter", filterObj.getClass().getName()));
				valid = false;
				if (full)
					return false;
			}

			if (checkAllFilters) {
				ArrayList filternames = new ArrayList();
				filternames.add("ASCIIHexDecode");
				filternames.add("ASCII85Decode");
				filternames.add("FlateDecode");
				filternames.add("RunLengthDecode");
				filternames.add("CCITTFaxDecode");
				filternames.add("JBIG2Decode");
				filternames.add("DCTDecode");
				filternames.add("JPXDecode");

				// collect the filter names of a single name or an array
				String[] streamFilterNames = null;
				// A single name and an array are both turned into a list of names for the checks
				// below.
				if (filterObj instanceof PdfName) {
					xfilter = (PdfName) filterObj;
					streamFilterNames = new String[1];
					streamFilterNames[0] = xfilter.getName();
				} else {
					xfilterarray = (PdfArray) filterObj;
					streamFilterNames = new String[xfilterarray.size()];
					for (int z = 0; z < xfilterarray.size(); z++) {
						streamFilterNames[z] = ((PdfName) (xfilterarray.get(z))).getName();
					}
				}

				if (streamFilterNames != null) {
					for (int y = 0; y < streamFilterNames.length; y++) {
						//check if LZW is used for stream encoding
						if (streamFilterNames[y].equals("LZWDecode")) {
							report.add(
								new Diagnostic(
									500,
									"stream is encoded using LZWDecode"));
							valid = false;
							if (full)
								return false;

							// crypt filters are used
						} else if (streamFilterNames[y].equals("Crypt")) {
							// A Crypt filter needs DecodeParms naming Identity, as one dictionary
							// or in each dictionary of an array.
							PdfObject decodeParams = objValue.get("DecodeParms");
							PdfName cryptmethodname = null;
							if (decodeParams instanceof PdfDictionary) {
								cryptmethodname = (PdfName)((PdfDictionary) decodeParams).get("Name");
								if (cryptmethodname == null) {
									report.add(
										new Diagnostic(
											506,
											"stream encryptionmethod is not specified"));
									valid = false;
									if (full)
										return false;
								} else if (!cryptmethodname.equals("Identity")) {
									report.add(
										new Diagnostic(
											506,
											"stream encryptionmethod is not Identity",
											cryptmethodname.getName()));
									valid = false;
									if (full)
										return false;
								}
							} else {
								if (decodeParams instanceof PdfArray) {
									PdfArray cryptmethodnamearray = (PdfArray) decodeParams;
									for (int z = 0; z < cryptmethodnamearray.size(); z++) {
										PdfObject dictObj = cryptmethodnamearray.get(z);
										if (dictObj instanceof PdfDictionary) {
											cryptmethodname = (PdfName)((PdfDictionary) dictObj).get("Name");
											if (cryptmethodname == null) {
												report.add(
													new Diagnostic(
														506,
														"stream encryptionmethod is not specified"));
												valid = false;
												if (full)
													return false;
											} else if (!cryptmethodname.equals("Identity")) {
												report.add(
													new Diagnostic(
														506,
														"stream encryptionmethod is not Identity",
														cryptmethodname.getName()));
												valid = false;
												if (full)
													return false;
											}
										}
									}
								} else {
									report.add(
										new Diagnostic(
											507,
											"stream encryptionmethod is not specified"));

									valid = false;
									if (full)
										return false;
								}
							}

						}
						//check if just allowed Filters are used
						else if (
							!filternames.contains(streamFilterNames[y])) {
							report.add(
								new Diagnostic(
									505,
									"stream is encoded using unknown filter",
									streamFilterNames[y]));
							valid = false;
							if (full)
								return false;
						}
					}
				} else {
					report.add(
						new Diagnostic(
							204,
							"unknown object type for filter",
							filterObj.getClass().getName()));
					valid = false;
					if (full)
						return false;
				}
			} else {
				// Without checkAllFilters only LZWDecode is looked for, in a name or in each
				// element of an array.
				if (filterObj instanceof PdfArray) {

					PdfArray xfilterarray2 = (PdfArray) filterObj;
					for (int z = 0; z < xfilterarray2.size(); z++) {
						String filtername =
							((PdfName) (xfilterarray2.get(z))).getName();
						if (filtername.equals("LZWDecode")) {
							report.add(
								new Diagnostic(
									500,
									"stream is encoded using LZWDecode"));
							valid = false;
							if (full)
								return false;
						}
					}
				} else if (filterObj instanceof PdfName) {
					xfilter = (PdfName) filterObj;
					String filtername = xfilter.getName();
					if (filtername.equals("LZWDecode")) {
						report.add(
							new Diagnostic(
								500,
								"stream is encoded using LZWDecode"));
						valid = false;
						if (full)
							return false;
					}
				}
			}
		}
		return valid;
	}

	/**
	 * Generic validation routine just using binary receive of pdf data.
	 *
	 * @param report
	 * If not null all documents anomalies found will be added to.
	 * @return
	 *   true if no error occurred.
	 */
	public synchronized boolean validate(Vector report) {
		// Stops at the first error.
		return validate(report,false);
	}

	/**
	 * If full is true, validation does not stop at the first error found;
	 * instead the document is checked completely.
	 */
	public synchronized boolean validate(Vector report, boolean full) 
	{
		// A null report is replaced by a local vector, so findings are collected but not returned.
		Vector _report = null;
		if (report != null) {
			_report = report;
		} else {
			_report = new Vector();
		}

		// traverse the whole pdf document
		boolean valid = true;
		// damagedDoc is always false here, so checkDocument, checkAnnotation and checkAction run
		// with their non-A-2 rules, checkStreamObject without checkAllFilters, and each failFast
		// argument receives !full.
		boolean damagedDoc = false;
		byte[] pdfbytes = pdfBytes;
		valid &= checkDocument(pdfbytes, _report, !full, damagedDoc);
		if (!valid && !full) {
			return false;
		}

		// get output intent
		PdfArray outputIntents = null;
		// bAllImagesInternal is true exactly when no OutputIntents array could be read from the
		// catalog.
		boolean bAllImagesInternal = true;
		try {
			outputIntents =
				(PdfArray) getRoot().getResolved("OutputIntents");
			if (outputIntents == null) {
				bAllImagesInternal = true;
			} else {
				bAllImagesInternal = false;
			}
		} catch (ParseException e) {
			bAllImagesInternal = true;
		}

		// Walks every number in xrefEntries, in the map's iteration order.
		Set objects = xrefEntries.keySet();

		Integer currentKey = null;
		PdfIndirectObject obj = null;
		Iterator objIt = objects.iterator();

		// loop through the whole pdf document
		while (objIt.hasNext()) {

			currentKey = (Integer) objIt.next();
			// get the object for the current key [int]
			PdfObject2 objValue = null;
			obj = null;
			try {
				if(null == currentKey)
					throw new ParseException("objOffsetKey is null", 0);
				// Objects are read without caching; unreadable ones are logged and skipped without
				// a finding.
				obj = loadObject(currentKey.intValue(),false);
			} catch (ParseException e) {
				Log.warn("Cannot check object " + currentKey + ": " + e.getMessage());
				continue;
			}

			// Free entries yield a null value and skip the dictionary checks.
			objValue = obj.getValue();

			// check object content
			if (objValue instanceof PdfDictionary) {

				// stream length and filter
				valid &=checkStreamObject(obj,(PdfDictionary) objValue,_report, !full, damagedDoc);
				if (!valid && !full) {
					return false;
				}

				// check XObjects, Annotations and Action Dictionaries
				PdfDictionary pdict = (PdfDictionary) objValue;
				PdfObject entrytype = pdict.get("Type");
				if ((entrytype != null)
					&& (entrytype instanceof PdfName)) {

					PdfName entrytypename = (PdfName) entrytype;
					// Dispatch by Type: XObject, Annot, Action, Metadata, EmbeddedFiles and Image
					// each get their own check.
					if (entrytypename.equals("XObject")) {

						valid &=
							checkXObject(
								pdict,
								bAllImagesInternal,
								outputIntents,
								_report,
								!full, damagedDoc);
						if (!valid && !full) {
							return valid;
						}

					} else {

						// check annotations completely
						if (entrytypename.equals("Annot")) {
							valid &=
								checkAnnotation(pdict, _report, !full, damagedDoc);
							if (!valid && !full) {
								return valid;
							}

							// check action
						} else {
							if (entrytypename.equals("Action")) {
								boolean valid2 =
									checkAction(pdict, _report, !full, damagedDoc);
								if (!valid2) {
									valid = false;
									if (!full) {
										return valid2;
									}
								}
							} else {
								// #### Metadata
								if (entrytypename
									.equals("Metadata")) {
									// filter test
									if (pdict.get("Filter")
										!= null) {
										_report.add(
											new Diagnostic(
												27,
												"metadata object stream is encoded/compressed by a filter"));
										valid = false;
										if (!full)
											return false;
									}
									// check XML stuff
									try {
										boolean ok =
											checkXmpMetadata(
												pdict.getDecodedStream(),
												_report);
										if (!ok) {
											valid = false;
											if (!full) {
												return ok;
											}
										}
									} catch (
										ParseException
											e) {

										_report.add(
											new Diagnostic(
												25,
												"document contains metadata which cant be read in",
												e.getMessage()));
										valid = false;
										if (!full) {
											return false;
										}
									}
								} else {
									// ##### EmbeddedFiles
									if (entrytypename
										.equals("EmbeddedFiles")) {

										// EF key must not exist
										if (pdict.get("EF") != null) {
											_report.add(
												new Diagnostic(
													300,
													"the file specification dictionary contains the key EF"));
											valid = false;
											if (!full) {
												return false;
											}
										}
									} else {
										// check Image XObjects if it is an image
										if (entrytypename
											.equals("Image")) {
											valid &=
												checkImageXObject(pdict,_report, !full, damagedDoc);
											if (!valid && !full) {
												return valid;
											}
										}
									}
								}
							}
						}
					}
				}

				// #### check entryTypes by keyName

				// check ExtGState
				PdfObject extGState = pdict.get("ExtGState");
				// Key-based checks below run on every dictionary regardless of its Type.
				if (extGState != null
					&& (extGState instanceof PdfDictionary)) {
					PdfDictionary d = (PdfDictionary) extGState;
					// TR (transfer function)
					if (d.get("TR") != null) {
						_report.add(
							new Diagnostic(303, "ExtGState has TR entry"));
						valid = false;
						if (!full)
							return false;
					}
					// TR2 (transfer function) may be set to value "Default"
					if (d.get("TR2") != null) {
						// must be a PdfName with the value Default
						PdfObject TR2Obj = d.get("TR2");
						if (TR2Obj != null) {
							if (TR2Obj instanceof PdfName) {
								if (!((PdfName) TR2Obj)
									.getName()
									.equals("Default")) {
									_report.add(
										new Diagnostic(
											304,
											"ExtGState has TR2 entry with value not equal Default"));
									valid = false;
									if (!full)
										return false;
								}
							}
						}
					}
					// SMask is not allowed
					if (d.get("SMask") != null) {
						_report.add(
							new Diagnostic(
								305,
								"ExtGState has an entry SMask"));
						valid = false;
						if (!full)
							return false;
					}
					// blend mode must have the PdfName value: Normal
					PdfObject BM = d.get("BM");
					if (BM != null) {
						if (BM instanceof PdfName) {
							String bmname = ((PdfName) BM).getName();
							// only Normal is allowed (Compatible is treat as alias)
							if (!(bmname.equals("Normal"))
								&& !(bmname.equals("Compatible"))) {
								_report.add(
									new Diagnostic(
										305,
										"ExtGState has BM entry with value " + bmname,
										bmname));
								valid = false;
								if (!full)
									return false;
							}
						}
					}

					// check CA for stroking operations (must be 100%, 1.000)
					// double 1.0 (=100%) is mandatory
					PdfObject ca = d.get("CA");
					if (ca != null) {
						if (ca instanceof PdfNumber2) {
							double ca_value = ((PdfNumber2) ca).doubleValue();
							if (ca_value != 1.0) {
								_report.add(
									new Diagnostic(
										110,
										"ExtGState has CA entry with value not euqal 1.0",
										String.valueOf(ca_value)));
								valid = false;
								if (!full)
									return false;
							}
						}
					}

					// for nonstroking operations (must be 100%, 1.000)
					ca = d.get("ca");
					if (ca != null) {
						if (ca instanceof PdfNumber2) {
							double ca_value = ((PdfNumber2) ca).doubleValue();
							if (ca_value != 1.0) {
								_report.add(
									new Diagnostic(
										110,
										"ExtGState has CA entry with value not euqal 1.0",
										String.valueOf(ca_value)));
								valid = false;
								if (!full)
									return false;
							}
						}
					}

				}

				// check formfield signatures (FT)
				PdfObject fttype = pdict.get("FT");
				// Fields with these FT values must not carry AA.
				if (null != fttype && fttype instanceof PdfName ) {
				String fttype2 = ((PdfName)fttype).getName();
					if ((fttype2.equals("Sig"))
						|| (fttype2.equals("Ch"))
						|| (fttype2.equals("ig"))
						|| (fttype2.equals("Tx"))) {
						if (pdict.get("AA") != null) {
							_report.add(
								new Diagnostic(
									330,
									"FT field has an AA entry"));
							valid = false;
							if (!full)
								return false;
						}
					}
				}

				// check Alternate ICC-Profiles
				if (pdict.get("Alternate") != null) {
					// Any dictionary with an Alternate key is opened as an ICC profile; failure
					// only adds a finding created with false.
					try {

						ICC_Profile profile =
							ICC_Profile.getInstance(
								((PdfDictionary) pdict)
									.getDecodedStream());
						new ICC_ColorSpace(profile);

					} catch (Throwable e) {
						_report.add(
							new Diagnostic(
								200,
								"ICC profile is invalid",
								e.getMessage(),
								false));
					}
				}
			}

			// check the separation of object number and generation
			XrefEntry xrefentry = null;
			xrefentry = (XrefEntry) xrefEntries.get(currentKey);
			// do the following checks only if the object is valid
			if ((xrefentry.isFree() != true) && (xrefentry.isCompressed() != true)) {

				// For in-use, uncompressed entries the bytes from the offset up to the byte 106
				// are scanned: each byte that is not a letter or digit needs a letter or digit on
				// both sides, so "12 0 obj" passes and "12  0 obj" with two spaces is reported.
				int xpos = xrefentry.getOffset();
				// scan up to the 'j' of the obj keyword
				for (int y = xpos; pdfbytes[y] != 106 && y < pdfbytes.length; y++) {
					char ch = Character.valueOf((char) pdfbytes[y]);
					if (!Character.isLetterOrDigit(ch)) {
						// char before
						char letterbefore = '0';
							if (y > 0) {
								letterbefore =
									Character.valueOf(
										(char) pdfbytes[y - 1]);
							}
						// and one behind
						char letterbehind =
							Character.valueOf(
								(char) pdfbytes[y + 1]);
						if (!(Character.isLetterOrDigit(letterbefore))
							|| !(Character.isLetterOrDigit(letterbehind))) {
							// print out error
							_report.add(
								new Diagnostic(
									405,
									"number and generation of object @"
										+ xpos
										+ " are not seperated by single whitespace character",
									String.valueOf(xpos)));
							valid = false;
							if (!full)
								return false;
						}
					}
				}
			}
		}

		// check stream and object markers
		boolean ok = checkStreamMarkers(pdfbytes, _report, !full, damagedDoc);
		// Stream and endobj markers are checked on the raw bytes after the object walk.
		if (!ok) {
			valid = false;
			if (!full) {
				return ok;
			}
		}

		// check fonts
		boolean ok2 = checkFonts(_report, !full, damagedDoc);
		// Font and content checks come last.
		if (!ok2) {
			valid = false;
			if (!full) {
				return ok2;
			}
		}

		return valid;
	}

	/**
	 * checks that stream, endstream and endobj keywords
	 * are delimited by EOL markers
	 */
	private final boolean checkStreamMarkers(byte[] pdfbytes, Vector report, boolean strict, boolean damagedDoc) {

		// Searches the raw bytes for every "stream" and "endobj", including the "stream" inside
		// each "endstream"; strict returns at the first finding.
		boolean valid = true;

		byte streamMarker[], endobjMarker[];
		try {
			streamMarker = "stream".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
		}

		// Streams
		long streamCoincidences = 0;
		int streampos = -1;
		int searchstart = 0;
		int validationTimeStart = (int) System.currentTimeMillis();
		while (
			-1 != (streampos = ByteUtil.indexOf(streamMarker, pdfbytes, searchstart))) {
			streamCoincidences++;
			// The search resumes six bytes after each hit, the keyword's length.
			searchstart = streampos + 6;

			// endstream keyword must be preceded by an EOL-marker
			if (pdfbytes[streampos - 1] == 100) {
				byte before2 = pdfbytes[streampos - 5];
				byte before1 = pdfbytes[streampos - 4];
				if (before1 != 13 && before1 != 10 && before2 != 13 && before1 != 10) {
					report.add(
						new Diagnostic(
							402,
							"the stream @"
								+ streampos
								+ " is not preceded by an EOL marker",
							String.valueOf(streampos)));
					valid = false;
					if (strict) {
						return false;
					}
				}
			}

			// after stream keyword there must be an EOL-marker
			byte after1 = pdfbytes[streampos + 6];
			byte after2 = pdfbytes[streampos + 7];
			if (pdfbytes[streampos - 1] != 62 && pdfbytes[streampos - 1] != 10
				&& pdfbytes[streampos - 1] != 13 && pdfbytes[streampos - 1] != 32
				|| after1 == 13 || after1 == 10 || after1 == 13 || after2 == 10) {
				continue;
			}
			report.add(
				new Diagnostic(
					403,
					"the stream @"
						+ streampos
						+ " is not followed by an EOL marker",
					String.valueOf(streampos)));
			valid = false;
			if (strict) {
				return false;
			}
		}
		int validationTimeStop = (int) System.currentTimeMillis();

		// ##########################

		// check if object marker are correct
		try {
			endobjMarker = "endobj".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e){
			throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
		}

		long objCoincidences = 0;
		int endobjpos = -1;
		searchstart = 0;
		validationTimeStart = (int) System.currentTimeMillis();
		while (
			-1 != (endobjpos = ByteUtil.indexOf(endobjMarker,pdfbytes, searchstart))) {
			searchstart = endobjpos + 6;
			objCoincidences++;
			// The byte before endobj, or the one two places before, must be CR or LF.
			if ((pdfbytes[endobjpos - 1] == 13)
				|| (pdfbytes[endobjpos - 1] == 10)
				|| (pdfbytes[endobjpos - 2] == 13)
				|| (pdfbytes[endobjpos - 1] == 10)) {
				// is ok
			} else {
				// print out error
				report.add(
					new Diagnostic(
						406,
						"the object end @"
							+ endobjpos
							+ " is not preceded by an EOL marker",
						String.valueOf(endobjpos)));
				valid = false;
				if (strict) {
					return false;
				}
			}
		}
		validationTimeStop = (int) System.currentTimeMillis();

		return valid;
	}

	private String name;
	
	private PdfDictionary catalog;
	
	/**
	 * Default true; set by setValidate and returned by showsAnnotations.
	 */
	private boolean validate = true;
	
	private byte[] xmpData;

	/**
	 * Checks the fonts of all pages and the rendering intents used in the page contents.
	 */
	private final boolean checkFonts(Vector problems, boolean bailout, boolean detailsOnly) {
		// Per page: fonts are parsed once per object number, checked with checkFont and released,
		// then the content stream is tokenised to check the operand of every ri operator. A page
		// that cannot be resolved ends the whole check with false.
		boolean valid = true;

		int __page = 0;	
		if (pages != null) {
			// tmp maps checked font object numbers across all pages.
			HashMap tmp = new HashMap();
			int cnt = getPageCount();

			for (int i=0;i<cnt;i++) { // LOOP through pages
				__page = i;
				PdfPage page = resolvePage(i);
				if (page == null) {
					problems.add(new Diagnostic(423, "fonts for page "+(__page +1) +" couldnt be parsed. page is null", "page "+String.valueOf(__page+1)+": page is null", true));
					return false;
				}
				
				List __fonts = new ArrayList();
					try {
						// Each Font entry is cast to a reference; a cast failure or any other
						// exception becomes one page-level finding created with false.
						PdfObject val = page.getResources().getResolved("Font");
						if (val instanceof PdfDictionary) {
							PdfDictionary fonts = (PdfDictionary)val;
							List keys = fonts.keys();
							for (int j=0;j<keys.size();j++) { // LOOP through fonts
								String key = (String)keys.get(j);
								PdfReference ref = (PdfReference)fonts.get(key);
								// A font shared by several pages is checked only on the first page
								// that lists it.
								if (tmp.get(new Integer(ref.getObjectNumber())) == null) { // font not yet checked
									PdfObject font = fonts.getResolved(key);
									PdfDictionary f = null;
									if (font instanceof PdfDictionary) {
										f = (PdfDictionary)font;
									} else if (font != null) {
										Log.error("unknown class for font dictionary '" + key + "' found: " + font.getClass().getName());
									} 
									if (f != null) {
										try {
											PdfFont _f = new PdfFont(this, f, key);
											__fonts.add(_f); // add font to page
										} catch (Exception _f) {
											Log.error("error parsing font " + key + " (obj=" +f.getObjectNumber() + ") : " + _f.getMessage() );
											Log.exception(_f);
											problems.add(new Diagnostic(423, "font " + key +" (obj=" +f.getObjectNumber() + ") "+ " for page "+ (__page+1) + " couldnt be parsed", "page "+String.valueOf(__page+1)+": " + _f.getMessage(), false));
										}											
										// The number is recorded even when parsing the font
										// failed, so a broken font is reported once.
										tmp.put(new Integer(ref.getObjectNumber()), key);
									}
								}								
							} // LOOP through fonts
						}
					} catch (Exception __e) {
						Log.error("error parsing fonts for page "+ (__page+1) + ": " + __e.getMessage());
						Log.exception(__e);
						problems.add(new Diagnostic(423, "fonts for page "+ (__page+1) + " couldnt be parsed", "page "+String.valueOf(__page+1)+": "+ __e.getMessage(), false));
					}
					
					for (PdfFont font:(List<PdfFont>)__fonts){
						boolean __valid = checkFont(font, __page, problems, bailout, detailsOnly);
						// Fonts are released right after checking to free their dictionaries.
						font.release();  // release font dict
						if (__valid==false) { // is the font invalid ??
							valid = false; // the signature is invalid in any case
							if (bailout) // shall we bail out ?
								return valid;
						}
					}

					try {
						byte[] __bbytes = page.getContentBytes();
						int __bindex = 0;
						int j2 = 0; // end of the current token
						// Pages without content skip the tokeniser.
						if (__bbytes == null || __bbytes.length == 0) {
							continue;
						}
						int __blen = __bbytes.length;
						byte b = __bbytes[__bindex];
						
						ArrayList values = new ArrayList();
						// Operands are collected in values until an operator is found; operator
						// tokens of at most three bytes are packed into an int and looked up in
						// OperatorNames.
						while (__bindex < __blen) {
							
							// skip whitespace
							for (; __bindex < __blen; __bindex++) {
								b = __bbytes[__bindex];
								if ((b != 10) & (b != 13) & (b != 32))
									break;
							}
							if (__bindex == __blen) {
								break;// we reached the last byte
							}
							byte b2 = 32;
							if (__bindex + 1 < __blen)
								b2 = __bbytes[__bindex + 1];
							
							// The first two bytes decide the token kind; see classifyToken.
							int b_type = classifyToken(b, b2);
							boolean enclosed = false;
							
							if (b_type == 3) { // keyword
								int p1 = __bindex;
								while (++__bindex != __blen) {
									b = __bbytes[__bindex];
									if ((b == 13) || (b == 10) || (b == 32) || (b == 40) || (b == 47) || (b == 91))
										break;
								}
								j2 = __bindex - 1;
								if ((__bbytes[j2] == 47) || (__bbytes[j2] == 91))
									j2--;
								
								int k2 = -1;
								if ((j2 - p1) < 3) {
									// pack the operator bytes into an int
									int k = 0;
									int x = 0;
									// The last byte goes into the lowest 8 bits and each earlier
									// byte 8 bits higher.
									for (int l = j2; l > p1 - 1; l--) {
										k += (__bbytes[l] << x);
										x += 8;
									}
									k2 = OperatorNames.lookup(k);
								}
								
								if (k2 > 0) {// we have a PDF keyword
									// The value is the packed bytes of "ri" as returned by
									// OperatorNames.lookup. Anything other than exactly one operand
									// is reported, but values.get(0) is still read afterwards.
									// With zero operands that throws, and the Throwable handler
									// reports it as a decoding error.
									if (k2 == 29289) { // ri
										if (values.size() != 1) {
											problems.add(new Diagnostic(112,
													"rendering intent ri has more than one parameter", values.toString(),
													false));
										}
										String val = (String) values.get(0);
											
										if (val.equals("/RelativeColorimetric") | val.equals("/AbsoluteColorimetric")
												| val.equals("/Perceptual") | val.equals("/Saturation")) {
											// ok
										} else {
											problems.add(new Diagnostic(208, "rendering intent " + val + " isn't allowed", val));
											valid = false;
											if (bailout)
												return false;
										}
									}
									// Every recognised operator clears the collected operands.
									values.clear();
								} else {
									// Letter tokens that are not known operators are kept as
									// operands.
									byte[] tinyDst = new byte[j2 - p1];
									System.arraycopy(__bbytes, p1, tinyDst, 0, tinyDst.length);
									values.add(new String(tinyDst, "UTF-8"));
								}
							} else if (b_type != 4) { // tokens of type 4 are skipped
								int p1 = __bindex;
								// Dictionaries end at the first pair of closing angle brackets,
								// arrays at a closing square bracket outside a literal string;
								// escapes are tracked through prev.
								if ((b_type == 1) | (b_type == 2)) { // dictionary or array
									enclosed = true;
									boolean inString = false;
									byte prev = 32;
									while (true) {
										// an escaped backslash doesn't escape the following byte
										if (prev == 92 && b == 92) {
											prev = 120;
										} else {
											prev = b;
										}
										if (++__bindex >= __blen)
											break;
										b = __bbytes[__bindex];
										if (b == 10 || b == 13)
											b = 32;
										if (b_type == 1 && prev == 62 && b == 62)
											break;
										if (b_type != 2)
											continue;
										if (b == 40 && prev != 92) {
											inString = true;
										} else if (b == 41 && prev != 92) {
											inString = false;
										}
										if (!inString && b == 93 && prev != 92)
											break;
									}
									if (b_type == 1)
										p1 += 2;
									if (b_type == 2)
										p1++;
									j2 = __bindex;
								}
								// Otherwise a hex or literal string is taken; unescaped openers of
								// the same kind raise depth, so a nested literal ends at its
								// outermost closer.
								if (!enclosed) { // hex or literal string
									byte prev = 32;
									int depth = 0;
									byte[] openers = {60, 40};
									byte[] closers = {62, 41};
									for (int t = 0; t < openers.length; t++) {
										if (b == openers[t]) {
											enclosed = true;
											p1 = __bindex;
											while (true) {
												if (prev == 92 && b == 92) {
													prev = 120;
												} else {
													prev = b;
												}
												if (++__bindex < __blen) {
													b = __bbytes[__bindex];
													if (b == 10 || b == 13)
														b = 32;
													if (b == openers[t] && prev != 92)
														depth++;
													if (b != closers[t] || prev == 92)
														continue;
													if (depth != 0) {
														depth--;
														continue;
													}
												}
												t = openers.length;
												break;
											}
										}
									}
									j2 = __bindex + 1;
								}
								// Any other token runs up to the next whitespace or delimiter.
								if (!enclosed) { // any other operand
									p1 = __bindex;
									while (++__bindex != __blen) {
										b = __bbytes[__bindex];
										if ((b == 13) || (b == 10) || (b == 32) || (b == 40) || (b == 91) || (b == 47))
											break;
									}
									j2 = __bindex;
								}
								if (j2 < __blen && ((__bbytes[j2] == 47) || (__bbytes[j2] == 91)))
									j2--;
								byte[] tinyDst = new byte[j2 - p1];
								System.arraycopy(__bbytes, p1, tinyDst, 0, tinyDst.length);
								values.add(new String(tinyDst));
							}
							if (__bindex >= __blen)
								break;
							// Delimiters that open a new token are left for the next pass; any
							// other byte is consumed.
							byte delim = __bbytes[__bindex];
							if ((delim != 47) & (delim != 40) & (delim != 91))
								__bindex++;
						} // while there are bytes to process
							
						// page has been parsed
						values = null;
					} catch (Throwable __t) {
						problems.add(new Diagnostic(11, "error during page content decoding", __t.getMessage(), false));
					}
				page = null;
			} // LOOP through pages
			if (tmp != null) {
				tmp.clear();
				tmp = null;
			}
		} // pages != null
		return valid;
	} // checkFonts	
	
	/**
	 * Classifies a content stream token by its first two bytes.
	 * @return 1 for a dictionary, 2 for an array, 3 for an operator, 4 for byte 4, otherwise 0
	 */
	private final int classifyToken(int currentByte, int nextByte) {
		/** dictionary */
		final short PDF_TOKEN_DICTIONARY = 1;
		
		/** array */
		final short PDF_TOKEN_ARRAY = 2;
		
		/** PDF operator */
		final short PDF_TOKEN_KEYWORD = 3;
		
		/** skipped token */
		final short PDF_TOKEN_SKIPPED = 4;
		
		// Any byte that is not a letter, a quote, an opening square bracket, the double angle
		// bracket or byte 4 gives 0, which the caller reads as an operand.
		int _type = 0;
		
		if ((currentByte == 60) && (nextByte == 60)) {
			_type = PDF_TOKEN_DICTIONARY;
		} else if (currentByte == 91) {
			_type = PDF_TOKEN_ARRAY;
		} else if (currentByte == 4) {
			_type = PDF_TOKEN_SKIPPED;
		} else if ((currentByte == 34 ) || (currentByte == 39)){
			// the quote and doublequote operators
			return PDF_TOKEN_KEYWORD;
		} else if (((currentByte >= 65) && (currentByte <= 90)) || ((currentByte >= 97) && (currentByte <= 122))) {
			_type = PDF_TOKEN_KEYWORD;
		}
		
		return _type;
	}
	
	/**
	 * Checks that the pdf, xap and dc elements of the XMP metadata contain the required entries.
	 * 
	 * @param xmpMetadata the XMP metadata, may be null
	 * @param problems receives the problems found
	 * @return false, if the XMP data couldn't be parsed or a required entry is missing, otherwise true
	 */
	private final boolean checkXmpMetadata(byte[] xmpMetadata, Vector problems) {
		String requiredEntries[] = { "pdf:CreationDate", "pdf:ModDate",
				"pdf:Producer", "pdf:Author", "pdf:Creator", "pdf:Title" };
		String requiredEntries2[] = { "xap:CreateDate", "xap:ModifyDate",
				"xap:Author", "xap:MetadataDate" };
		String requiredEntries3[] = { "dc:creator", "dc:title" };
		// Null data leaves root null and the method returns true without checks.
		Element root = null;
		if (xmpMetadata != null) {
			try {
				root = XmpParser.parseXmp(new String(xmpMetadata, "UTF-8"));
			} catch (ParseException e) {
				Log.exception(e);
				problems.add(new Diagnostic(415, "error parsing XMP data", e
						.getMessage()));
				return false;
			} catch (UnsupportedEncodingException e) {
				// is a configuration error in the JVM if UTF-8 is not
				// supported
				throw new IllegalStateException("JVM does not know UTF-8: "
						+ e.getMessage());
			}
		}
		boolean valid = true;

		// read information from trailer
		if (root != null) {
			PdfObject _info = trailer.get("Info");
			if (_info != null) {
				if (_info instanceof PdfReference) {
					try {
						_info = getObject(((PdfReference)_info).getObjectNumber()).getValue();
					} catch (ParseException e) {
						_info = null;
					}
				}
				if (_info != null && _info instanceof PdfDictionary) {
					PdfDictionary dict = (PdfDictionary) _info;
					if (dict.get("Title") != null) {
					}
					if (dict.get("Author") != null) {
					}
					if (dict.get("Subject") != null) {
					}
					if (dict.get("Keywords") != null) {
					}
					if (dict.get("Creator") != null) {
					}
					if (dict.get("Producer") != null) {
					}
					if (dict.get("CreationDate") != null) {
					}
					if (dict.get("ModDate") != null) {
					}
					if (dict.get("Trapped") != null) {
					}
				}
			}
			
			// Each child element of the root is matched by the prefixes it declares, trying xap,
			// then pdf, then dc; only the first match decides its required list.
			Iterator children = root.childIterator();
			while (children.hasNext()) {
				Object o = children.next();
				if (o instanceof Element) {
					Element e = (Element) o;
					String requires[] = null;
					if (e.getNamespaces().containsKey("xap")) {
						requires = requiredEntries2;
					} else if (e.getNamespaces().containsKey("pdf")) {
						requires = requiredEntries;
					} else if (e.getNamespaces().containsKey("dc")) {
						requires = requiredEntries3;
					}
					if (requires != null) {
						// check if required entries in XMP data exist
						Vector entries = new Vector();
						
						// childs of the description element
						if (e.getChildCount() > 0) {
							// Required entries may appear as child elements named prefix:local or
							// as attributes of the description element.
							Iterator chIterator = e.childIterator();
							while (chIterator.hasNext()) {
								Object child = chIterator.next();
								if (child instanceof Element) {
									Element childElement = (Element) child;
									entries.add(childElement.getPrefix() + ":"
											+ childElement.getLocalName());
								}
							}
						}					
						
						// attributes of the description element
						Iterator attIterator = e.attributeIterator();
						while (attIterator.hasNext()) {
							entries.add((String) attIterator.next());
						}
						
						// compare pdf elements with required ones
						for (int i = 0; i < requires.length; i++) {
							// Every missing entry adds a 414 finding; all are collected before
							// returning.
							if (!entries.contains(requires[i])) {
								problems.add(new Diagnostic(
										414,
										"attribute " + requires[i]
												+ " is missing", requires[i]));
								valid = false;
							}
						}
					}
				}
			} // while
		}
		return valid;
	}

	/**
	 * Applies rules by font type number: a descriptor for every type except 3, the symbolic type 2
	 * encoding rule, CIDToGIDMap and an embedded CMap for types 5 and 0, ToUnicode, CharSet,
	 * CIDSet, and an embedded program or CharProcs. Findings created with false leave the result
	 * unchanged.
	 */
	private final boolean checkFont(PdfFont font, int pageNo, Vector problems, boolean bailout, boolean detailsOnly) {
		boolean valid = true;
		PdfDictionary fontDict = font.getFontDict();
		PdfDictionary descriptor = font.getFontDescriptor();
		if (((font.getFontType() != 3) && (descriptor == null))) {
			problems.add(new Diagnostic(425, "font " + font.getId() + " at page " + (pageNo + 1) + " dopes not have an entry FontDescriptor"));
			valid = false;
			if (bailout) {
				return valid;
			}
			
		}
		
		if (font.getFontType() == 0) {
			fontDict.get("CIDSystemInfo");
			fontDict.get("UserCMap");
		}
		
		if (font.getFontType() == 2) {//
			PdfDictionary encoding = font.getEncodingDict();
			if (font.isSymbolic() && (encoding != null && encoding.get("Name") != null)) {
				if (pageNo > -1) {
					problems.add(new Diagnostic(331, "true type font " + font.getId() + " at page " + (pageNo + 1) + " is symbolic one but defines an encoding", String.valueOf(font) + " at page " + String.valueOf(pageNo + 1)));
				} else {
					problems.add(new Diagnostic(331, "true type font " + font.getId() + " is symbolic one but defines an encoding", String.valueOf(font)));
				}
				valid = false;
				if (bailout) {
					return valid;
				}
				
			}
		}
		
		// signalize missing cidToGidMap
		if (((font.getFontType() == 5) || (font.getFontType() == 0))) {
			// A CIDToGIDMap in the font dictionary, its descriptor or any descendant font
			// satisfies the rule; descendants are loaded without caching, and load errors count as
			// absent.
			PdfObject cidToGidMap = fontDict.get("CIDToGIDMap");
			PdfObject cidToGidValue = descriptor.get("CIDToGIDMap");
			
			if ((cidToGidMap == null) && (cidToGidValue == null)) {
				PdfObject desc = fontDict.get("DescendantFonts");
				if (desc != null) {
					boolean okay =false;
					if (desc instanceof PdfReference) {
						try {
							desc = loadObject(((PdfReference)desc).getObjectNumber(), false).getValue();		
						} catch (ParseException e) {
						}
					}
					if (desc instanceof PdfArray) {
						PdfArray descArray = (PdfArray)desc;
						PdfObject o;
						for (int i=0;i<descArray.size();i++) {
							o = descArray.get(i);
							if (o instanceof PdfReference) {
								try {
									o = loadObject(((PdfReference)o).getObjectNumber(), false).getValue();
								} catch (ParseException e) {
								}
							}
							if ((o != null) && ((o instanceof PdfDictionary) && (((PdfDictionary)o).get("CIDToGIDMap") != null))) {
								okay = true;
								break;
							}
						}
					} else if (desc instanceof PdfDictionary) {
						PdfDictionary dict = (PdfDictionary)desc;
						if (dict.get("CIDToGIDMap") != null) {
							okay = true;
						}
					}
					
					if (okay==false) {
						problems.add(new Diagnostic(408, "cid type 2 font " + font.getId() + " has no CIDToGIDMap", String.valueOf(font)));
						valid = false;
						if (bailout) {
							return valid;
						}
						
					}
				} else {
					problems.add(new Diagnostic(408, "cid type 2 font " + font.getId() + " has no CIDToGIDMap", String.valueOf(font)));
					valid = false;
					if (bailout) {
						return valid;
					}
					
				}
			} else if (cidToGidMap instanceof PdfName) {
				PdfName name = (PdfName) cidToGidMap;
				// A CIDToGIDMap name other than Identity is reported.
				if (!name.getName().equals("Identity")) {
					problems.add(new Diagnostic(111, "cid type 2 font " + font.getId() + " values for CIDToGIDMap is not 'Identity'", String.valueOf(font)));
					valid = false;
					if (bailout) {
						return valid;
					}
					
				}
			}
			
			PdfDictionary enc = font.getEncodingDict();
            if (enc!=null) {
                  PdfName name1 = (PdfName) enc.get("Name");
                  if (name1 != null) {
                          // A non-Identity CMap is accepted only when the font reports itself
                          // closed.
                          if (!name1.hasPrefix("Identity-")) {
                                  // If not embedded
                                  if (font.isClosed() == false) {
                                          problems.add(new Diagnostic(409,
                                                          "cid type 2 font "
                                                                          + font.getId()
                                                                          + " has no embedded CMap", String.valueOf(font.getId())));
                                          valid = false;
                                          if (bailout) {
                                                  return valid;
                                          }
                                  }
                          }
                  }
            }
		}
		
		if (!(font.hasUnicodeMap() || (font.getFontType() == 3))) {
			PdfDictionary encoding = font.getEncodingDict();
			if (encoding != null) {
				PdfName encodingEntry = (PdfName)encoding.get("Name");
				// Encodings named Identity-*, MacRomanEncoding, MacExpertEncoding or
				// WinAnsiEncoding need no ToUnicode map.
				if (encodingEntry == null || !(encodingEntry.hasPrefix("Identity-")) && !(encodingEntry.equals("MacRomanEncoding")) && !(encodingEntry.equals("MacExpertEncoding")) && !(encodingEntry.equals("WinAnsiEncoding"))) {
					if (pageNo > -1) {
						problems.add(new Diagnostic(410, "font " + font.getId() + " has no ToUnicode map", String.valueOf(font), false));
					} else {
						problems.add(new Diagnostic(410, "font " + font.getId() + " has no ToUnicode map", String.valueOf(font) + " at page " + String.valueOf(pageNo + 1), false));
						
					}
					
				}
			}
		}
		if ((font.getFontType() == 1) && descriptor.get("CharSet") == null) {
			if (pageNo > -1) {
				problems.add(new Diagnostic(412, "font " + font.getId() + " hasn't defined a CharSet", font.toString(), false));
				
			} else {
				problems.add(new Diagnostic(412, "font " + font.getId() + " hasn't defined a CharSet", font.toString() + " at page " + String.valueOf(pageNo + 1), false));
				
			}
		}
		if (font.isCidFont() && descriptor.get("CIDSet") == null) {
			boolean problem = true;
			
			PdfName pdfName = (font.getEncodingDict()!=null) ? (PdfName)font.getEncodingDict().get("Name") : null;
			if (pdfName != null) {
				// Identity-H and Identity-V exempt a CID font from the CIDSet rule.
				if (pdfName.equals("Identity-H") || pdfName.equals("Identity-V")) {
					problem = false;
				}
			}
			
			if (problem) {
				if (pageNo < -1) {
					problems.add(new Diagnostic(413, "font " + font.getId() + " hasn't defined a CIDSet", font.toString(), false));
				} else {
					problems.add(new Diagnostic(413, "font " + font.getId() + " hasn't defined a CIDSet", font.toString() + " at page " + String.valueOf(pageNo + 1), false));
				}
			}
		}
		
		// Type 3 fonts need CharProcs, all other types an embedded program, unless the font
		// reports itself as CJK.
		if (!font.isCjk()) { // CJK fonts are not checked for embedded font programs
			if (font.getFontType() == 3) { // Type3 fonts do not need an embedded font file
				if (!font.hasCharProcs()) {
					problems.add(new Diagnostic(426, "font " + font.getId() + " has no embedded CharProcs definition", font.toString()));
					valid = false;
					if (bailout) {
						return valid;
					}
					
				}
			} else {
				if (!font.isEmbedded()) {
					if (pageNo > -1) {
						problems.add(new Diagnostic(418, "font " + font.getId() + " at page " + (pageNo + 1) + " has no embedded FontFile definition", font.toString() + " at page " + String.valueOf(pageNo + 1)));
					} else {
						problems.add(new Diagnostic(417, "font " + font.getId() + " has no embedded FontFile definition", font.toString()));
					}
					valid = false;
					if (bailout) {
						return valid;
					}
					
				}
			}
			
		}
		return valid;
	}
	
	
	/**
	 * Validates a given action dictionary.
	 * @param action
	 * @return valid, if action dictionary is ok.
	 */
	public final boolean validateAction(PdfDictionary action) {
		// Runs the non-A-2 action rules with bail-out and discards the findings.
		Vector problems = new Vector();
		boolean valid = checkAction(action, problems, true, false);
		problems.clear();
		problems = null;
		return valid;
	}
	
	/**
	 * Rejects forbidden action types and requires the type to be one of the listed ones; a Named
	 * action must name one of four page-navigation actions. A null action or one without S passes.
	 */
	private final boolean checkAction(PdfDictionary action, Vector problems, boolean bailout, boolean detailsOnly) {
		if (action == null) {
			return true;
		}
		String pdf14actions[] = { "GoTo", "GoToR", "GoToE", "Thread", "URI",
				"Named", "SubmitForm" };
		String pdf15actions[] = {};
		PdfName type = (PdfName) action.get("S");
		if (type != null) {
			boolean valid = true;
			String t = type.getName();
			if (t.equals("Launch")) {

				problems.add(new Diagnostic(317, "action Launch is not permitted"));
				valid = false;
				if (bailout) {
					return valid;
				}
			}
			if (t.equals("Sound")) {

				problems.add(new Diagnostic(318, "action Sound is not permitted"));
				if (bailout) {
					return false;
				}
			}
			if (t.equals("Movie")) {

				problems.add(new Diagnostic(319, "action Movie is not permitted"));
				valid = false;
				if (bailout) {
					return valid;
				}
			}
			if (t.equals("ResetForm")) {

				problems.add(new Diagnostic(320, "action ResetForm is not permitted"));
				valid = false;
				if (bailout) {
					return valid;
				}
			}
			if (t.equals("ImportData")) {

				problems.add(new Diagnostic(321, "action ImportData is not permitted"));
				valid = false;
				if (bailout) {
					return valid;
				}
			}
			if (t.equals("JavaScript")) {

				problems.add(new Diagnostic(322, "action JavaScript is not permitted"));
				valid = false;
				if (bailout) {
					return valid;
				}
			}
			if (t.equals("SetState")) {

				problems.add(new Diagnostic(323, "action SetState is not permitted"));
				valid = false;
				if (bailout) {
					return valid;
				}
			}
			if (t.equals("set-state")) {

				problems.add(new Diagnostic(341, "action set-state is obsolete"));
				valid = false;
				if (bailout) {
					return valid;
				}
			}
			if (t.equals("no-op")) {

				problems.add(new Diagnostic(342, "action no-op is obsolete"));
				valid = false;
				if (bailout) {
					return valid;
				}
			}
			int counter = 0;
			for (int i = 0; i < pdf14actions.length; i++) {
				if (t.equals(pdf14actions[i])) {
					counter++;
				}
			}
			if (detailsOnly) {
				for (int i = 0; i < pdf15actions.length; i++) {
					if (t.equals(pdf14actions[i])) {
						counter++;
					}
				}
			} else 
				if (t.equals("Hide")) {
					counter++;
				}

			if (counter == 0) {

				problems.add(new Diagnostic(207, "annotation " + t + " is not defined in PDF reference v1.4" , t));
				valid = false;
				if (bailout) {
					return valid;
				}
				
			}
			
			if (t.equals("Named")) {
				PdfObject value = action.get("N");
				
				if (value != null) {
					PdfName namedAction = (PdfName) value;
					// Only NextPage, PrevPage, FirstPage and LastPage pass.
					if (!namedAction.equals("NextPage")
							&& !namedAction.equals("PrevPage")
							&& !namedAction.equals("FirstPage")
							&& !namedAction.equals("LastPage")) {
						
						problems.add(new Diagnostic(113, "named action 'N' has the wrong value: "
										+ namedAction.toString(),
										namedAction.toString()));
						valid = false;
						if (bailout) {
							return valid;
						}
						
					}
				} else {

					problems.add(new Diagnostic(422, "named action does not contain an entry 'N'"));
					valid = false;
					if (bailout) {
						return valid;
					}
					
				}
			}
			
			if (!valid) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @return the AcroForm dictionary or null
	 */
	public PdfDictionary getAcroForm(){
		// Returns the Encrypt dictionary read in parseDocument, or null for an unencrypted
		// document.
		return acroForm;
	}
	
	/**
	 * Retrieves whether the document has been encrypted.
	 * @return encrypted
	 */
	public boolean getValid(){
		// True when the trailer's Encrypt resolved to a dictionary; re-encoding in
		// createSignedDocument clears it.
		return encrypted;
	}
	
	/**
	 * Retrieves the dictionary of the OpenAction.
	 * @return the OpenAction entry
	 */
	public PdfDictionary getOpenAction(){
		// Returns the lowest-offset object of a linearized document, null otherwise.
		return firstPageXref;
	}	

	/**
	 * Retrieves whether the parser had to repair the document structures.
	 * @return if the document has been linearized or not
	 */
	public boolean getRepaired(){
		// Returns the flag set by readHeader when /Linearized was found near the start.
		return linearized;
	}		
	
	public void setXmpData(byte[] xmp){
		this.xmpData = xmp;
	}
	
	
	/**
	 * Stored for showsAnnotations.
	 */
	public void setValidate(boolean validate){
		this.validate = validate;
	}
	
	/**
	 * @return true if the viewer renders the annotations of the pages: the flag the viewer sets
	 *         with setValidate from its settings
	 */
	public boolean showsAnnotations(){
		return validate;
	}
	
	public int getDocumentType(){
		return 2;
	}
	
	/**
	 * Drops the parsed state and releases the fonts of resolved pages and of fontMap; trailer,
	 * signature lists and signing offsets are kept. pdfBytes becomes null, so a later write
	 * rebuilds a file from the now empty objects.
	 */
	public void reset(){
		xrefEntries.clear();
		objects.clear();					
		pendingObjects.clear();
		for(int i=0;i<pages.size();i++){
			Object o = pages.get(i);
			if (o!=null && o instanceof PdfPage) {
				((PdfPage)o).releaseFonts();
			}
		}
		pages.clear();
		
		for (PdfFont font:(Collection<PdfFont>)fontMap.values()) {
			font.release();
			font = null;
		}
		fontMap.clear();
		pdfBytes = null;
	}
}
