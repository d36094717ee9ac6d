package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import welroren.pdf.PDFAnnotationDataItem;

class PdfSignatureWriter implements PdfDocument {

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

	private ArrayList signatureDicts;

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

	private PdfDictionary root;

	/** document trailer objects */
	private Vector trailers = new Vector();

	private PdfDictionary resources;

	/** the Encrypt dictionary */
	private PdfDictionary acroForm;

	/** the object with the lowest byte offset of a linearized document */
	private PdfDictionary firstPageXref;

	/** The next object number to assign. */
	private int nextObjectNumber;

	private int byteRangeStart;
	private int byteRangeEnd;
	private int byteRangeRemainder;

	/** Fonts of the page tree resources by name */
	private HashMap fontMap = new HashMap();

	/** array of pages */
	private ArrayList pages = new ArrayList();

	private PDFAnnotationDataItem annotationData = new PDFAnnotationDataItem();

	private boolean initialized = true;

	private byte[] buffer;
	
	private HashMap cache = new HashMap();
	
	public PdfSignatureWriter() {
	}

    public PdfSignatureWriter(byte[] a) throws ParseException {
    	this(a, false);
    }
	
    public PdfSignatureWriter(byte[] a, boolean withSignature) throws ParseException {
    	if (withSignature) {
    		a = fixSignatureContents(a);
    	}
    	parse(a);
    }
    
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
		try {
			byte[] ByteRange = "ByteRange".getBytes("UTF-8");
			byte[] braceu = "<<".getBytes("UTF-8");
			byte[] Contents = "/Contents/".getBytes("UTF-8");
			byte[] ppkcs7 = "adbe.pkcs7.detached".getBytes("UTF-8");
			int f;
			int cont;
			int brace;
			byte[] repl;
			
			while (true) {
				f = ByteUtil.lastIndexOf(ppkcs7, pdf);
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
			
			PdfInput pin = new PdfInput(pdf, f + ByteRange.length, (pdf.length - f - ByteRange.length));
			PdfArray byteRange = (PdfArray)PdfObject2.parse(new PdfLexer(pin), pin, this, false, false, false);
			int p0;
			int p1;
			int p2;
			if (null != byteRange && byteRange.size() == 4) {
				p0 = ((PdfNumber)byteRange.get(0)).getValue();
				p1 = ((PdfNumber)byteRange.get(1)).getValue();
				p2 = ((PdfNumber)byteRange.get(2)).getValue();
				int p3 = ((PdfNumber)byteRange.get(3)).getValue();
				int max = p0 + p1;
				int max2 = cont + Contents.length - 1;
				if (max != max2) {
					// seems this is the wrong Contents
					return pdf;
				}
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
		LinkedList nums = new LinkedList(xrefEntries.keySet());
		Collections.sort(nums);
		Iterator i = nums.iterator();
		while (i.hasNext()) {
			Integer n = (Integer)i.next();
			getObject(n.intValue());
		}
	}

    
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

        headerVersion = s.substring(5, 8);

        // check for linearization
       	try {
       		linearized = (ByteUtil.indexOfInRange("/Linearized".getBytes("UTF-8"), pdfBytes, 0, 200) >= 0);
       		if (linearized) {
       			Log.info("pdf document is linearized");
       		}
       	}
       	catch (UnsupportedEncodingException use) {
    		throw new ParseException("UTF-8 not supported: "+use.getMessage(), 0);
       	}
        		
		int i = findStartXref(pdfBytes, linearized);
		if (0 > i) {
			throw new ParseException("newest startxref not found", 0);
		}
		if (i == 0) {
			// an offset of 0 is wrong: look for startxref from the other end of the document
			if (!linearized) {
				Log.info("startxref offset cannot be 0");
			}
			i = findStartXref(pdfBytes, !linearized);
		}
		readXref(i, -1, true);
	}

    private final void parseDocument() throws ParseException {

    	readHeader();

		PdfObject idObj = trailer.get("ID");
		if (idObj != null) {
			String id = idObj.toString().trim();
			char c = id.charAt(0);
			int index = (c == '<') ? '>' : ']';
			documentId = id.substring(1, id.indexOf(index));
		}
		else {
			documentId = "";
		}
		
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

        if (linearized) {
        	// remember the object with the lowest byte offset
        	int first = pdfBytes.length;
        	int num = 0;
        	Iterator i = xrefEntries.keySet().iterator();
        	while (i.hasNext()) {
        		Integer n = (Integer)i.next();
        		XrefEntry e = (XrefEntry)xrefEntries.get(n);
        		if (!e.isFree() && !e.isInStream()) {
        			int of = e.getOffset();
        			if (of > 0 && of < first) {
        				num = n.intValue();
        				first = of;
        			}
        		}
        	}
        	if (num > 0) {
        		PdfIndirectObject o = getObject(num);
        		if (o != null) {
        			firstPageXref = (PdfDictionary)o.getValue();
        		}
        	}
        }
        readPages();
    }

    private final int findStartXref(byte[] pdf, boolean linearized) throws ParseException {
		//now, look for the "startxref"
		int startxrefIndex = findKeyword(pdf, linearized);
		//scan from "startxref" to the next whitespace
		int i = startxrefIndex + "startxref".length();
		while(PdfSyntax.isWhitespace(pdf[i])) 
			i++;

		StringBuffer buf = new StringBuffer();
		// read number 
		while(i < pdf.length && !PdfSyntax.isWhitespace(pdf[i])) {
			buf.append((char) pdf[i++]);
		}
		try {
			return Integer.parseInt(buf.toString(), 10);
		}
		catch (NumberFormatException nfe) {
			throw new ParseException("startxref value " + buf + " is no integer", 0);
		}
    }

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
	
		if (pendingObjects.contains(new Integer(index))) {
			Log.warn("xref section at byte offset " + index + " has already been read");
			return;
		}

		pendingObjects.add(new Integer(index));
		
		byte[] xrefKey = {'x', 'r', 'e', 'f'};
		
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
			int start = ByteUtil.indexOf(trailerKey, pdfBytes, newIndex);
			if (0 <= start) {
				// we found the xref section successfully
				Log.debug("Reading PDF trailer at byte offset " + start);
				PdfInput pin = new PdfInput(pdfBytes, start + trailerKey.length, pdfBytes.length - start);
				PdfObject2 o = PdfObject2.parse(new PdfLexer(pin), pin, this, false, false, true);
				PdfDictionary trailerdict = (PdfDictionary)o;

				addTrailerInfo(trailerdict, catalogSection, newIndex);
				
	            PdfNumber prevNumber = (PdfNumber)trailerdict.get("Prev");
	            if(prevNumber != null && prevIndex != start)
	            {
	            	readXref(prevNumber.getValue(), start, false);
	            }
	            
				PdfNumber sizenum = (PdfNumber)trailerdict.get("Size");
				if (null == sizenum) {
					Log.warn("No entry /Size found in documents PDF trailer ("
						+ trailerdict.toString() 
						+ "). Will take 0 as assumed trailer size.");
					sizenum = new PdfNumber(0);
				}
				
	            setMaxObjectNumber(sizenum.getValue());
	            
				readXrefEntries(pdfBytes, newIndex);

				if (trailerdict.get("XRefStm") != null) {
		            // hybrid file: also read the referenced xref stream
		            readHybridXref(trailerdict);
		        }
			}
			else {
				throw new ParseException("PDF key word 'trailer' not found", 0);
			}
		}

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
		int entriesCount = 0;
		int startnum = 0;
		byte[] xrefKey = {'x', 'r', 'e', 'f'};
		int i = newIndex;
		int len = pdfBytes.length;

		/* skip to "xref" marker */
	 	while (i < len) {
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
		int[] starts = new int[5];
		int[] ends = new int[5];
	 	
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
			
			if (entriesCount == 2) {
				// subsection header: first object number and count
				startnum = PdfNumber.parseDigits(pdfBytes, start, starts[0]);
				if (startnum > 0) {
					isFirstInGroup = true;
				}
			}
			else {
				int offset = PdfNumber.parseDigits(pdfBytes, start, starts[0]);

				// check for 'free' entries. ignore them completely
				if (pdfBytes[end - 1] != 'f') {
					xrefEntries.put(new Integer(startnum), new XrefEntry(offset));
					if (isFirstInGroup) {
						startnum++;
					}
				}
				if (!isFirstInGroup) {
					startnum++;
				}
			}
			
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
        try {
			PdfNumber xrefstm = (PdfNumber)trailerdict.getResolved("XRefStm");
            if(xrefstm != null) {
                int index = xrefstm.getValue();
                readXrefStream(new PdfInput(pdfBytes, index, pdfBytes.length - index), false, -2);
            }

        } catch(Exception e) {
            Log.exception(e, "error reading XRefStm entry");
        }
    }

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
			readXref(((PdfNumber)prevxref).getValue(), -1, false);
        }
        
        PdfObject obj = stream.get("Size");
        if(obj == null) {
            throw new ParseException("Size in PDF cross reference stream is null.", 0);
        }
        if(!(obj instanceof PdfNumber)) {
            throw new ParseException("Size in PDF cross reference stream is not an integer.", 0);
        }
        setMaxObjectNumber(((PdfNumber)obj).getValue());
        //get index in groups
        int indexstart;
        int indexcount;
        obj = stream.get("Index");
        int index[][];
        if(obj == null) {
            // without Index the section starts with 0 and has the size from above
            index = new int[1][];
            index[0] = new int[] { 0, nextObjectNumber }; 
        } else {
            if (!(obj instanceof PdfArray)) {
                throw new ParseException("Index in PDF cross reference stream is not an array.", 0);
            }
            int[] indexArray = ((PdfArray)obj).toIntArray();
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
	        if ( typeWidth > 0)  {
	            type = ByteUtil.readInt(decompressed, i, typeWidth);
		    } 
	        else {
	            type = 1; // default value
	        }
	        i += typeWidth;
        
	        int offset = (offsetWidth > 0) ? ByteUtil.readInt(decompressed, i, offsetWidth) : 0;
	        i += offsetWidth;
	        int gennum = (gennumWidth > 0) ? ByteUtil.readInt(decompressed, i, gennumWidth) : 0;
	        i += gennumWidth;
        
	        XrefEntry xe;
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
		byte[] buffer = pdfStream.getDecodedStream();
		int n = ((PdfNumber)pdfStream.get("N")).getValue();
		int first = ((PdfNumber)pdfStream.get("First")).getValue();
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
		PdfInput pin = new PdfInput(buffer, objPos, buffer.length - objPos);
		PdfObject2 o = PdfObject2.parse(new PdfLexer(pin), pin, this, false, false, false);
		PdfIndirectObject indir = new PdfIndirectObject(o, objectNr, 0);
		objects.put(new Integer(objectNr),indir);
	}

	// raises the next object number to n if n is larger
	private final void setMaxObjectNumber(int n) {
		if (n > nextObjectNumber) {
			nextObjectNumber = n;
		}
	}
	
	public String getDocumentId() {
		return documentId;
	}
	
	public final void setTrailer(PdfDictionary dict) {
		addTrailerInfo(dict, true, -1);
	}

	private final void addTrailerInfo(PdfDictionary dict, boolean catalogSection, int newIndex) {
		if (null != dict) {
			trailers.add(dict);
    		if (catalogSection) {
    			objectCount = newIndex;
    			trailer = dict;
			}
		}
	}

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
		collectPages(kids);

		if (this.pages.isEmpty()) {
			throw new ParseException("No pages in PDF tree found.", 0);
		}
	}

	
	private final void collectPages(PdfArray kids) throws ParseException {
		collectPages(kids, new HashSet());
	}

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
    	if (pages == null) {
    		return -1;
    	}
    	return pages.size();
    }

    /**
     * Returns the parsed PDF page with the given index. May return null if the PDF tree is broken.
     */
	public PdfPage getPage(int idx) { 
		return resolvePage(idx); 
	}
   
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
			PdfReference rootReference = (PdfReference)this.trailer.get("Root");
			if (null == rootReference) {	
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

	private final PdfDictionary getPagesDict()  throws ParseException 
	{
		PdfDictionary root = getRoot();
		PdfReference pages = (PdfReference)root.get("Pages");
		if (null != pages) {
			return (PdfDictionary)getObject(pages.getObjectNumber()).getValue();
		}
		throw new ParseException("No Pages found in PDF document.", 0);
	}

}
