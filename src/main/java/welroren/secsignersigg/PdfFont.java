package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Stores information about a document font. The following information is derived from the specified font data: <br>
 * <br>
 * - font family name <br>
 * - font ID (e.g. F1, F2 ...) <br>
 * - character set (shape descriptions) <br>
 * - encoding information (how to map char codes to characters) <br>
 * 
 * Fonts are usually described in the font resource dictionaries and its sub dictionaries.
 */
class PdfFont {

	/** standard character widths in thousandths of a text unit. */
	public static final int[] standardWidths = new int[] { 250, 333, 0, 500, 500, 833, 778, 180, 333, 333, 500, 564, 250,
			333, 250, 278, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 278, 278, 564, 564, 564, 444, 921, 722, 667,
			667, 722, 611, 556, 722, 722, 333, 389, 722, 611, 889, 722, 722, 556, 722, 667, 556, 611, 722, 722, 944, 722,
			722, 611, 333, 278, 333, 469, 500, 0, 444, 500, 444, 500, 444, 333, 500, 500, 278, 278, 500, 278, 778, 500,
			500, 500, 500, 333, 389, 278, 500, 500, 722, 500, 500, 444, 480, 0, 480, 541, 0, 500, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 444, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 500, 0, 0, 0, 0, 0, 0,
			0, 0, 400, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 722, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 722, 0, 0, 0, 0, 0, 722, 0, 0, 500, 444, 444, 444, 0, 444, 0, 0, 0, 444, 444, 444, 0, 0, 0, 0, 0,
			0, 0, 500, 500, 0, 0, 500, 0, 0, 0, 0, 500, 500 };
	/** internal type of font. */
	private int fontType = 2;
	/** font name. */
	private String fontName;
	/** identifier for the font, e.g. "F1", "F2" ... */
	private String fontId;
	/** true, if the font is embedded and kept in memory in object fontData. */
	private boolean embedded;
	/**
	 * true, if the font handling was stopped after initializing, since the font file is not existing, for example.
	 */
	private boolean closed;
	/** font dictionary as contained in PDF document. */
	private PdfDictionary fontDict;
	/** encoding dictionary as contained in the font dictionary. */
	private PdfDictionary encodingDict;
	/** font descriptor dictionary as contained in the font dictionary. */
	private PdfDictionary fontDescriptor;
	/** base font name (is null when no base font name exists). */
	private String baseFontName;
	/** true, if the font is CIDFont. */
	private boolean cidFont;
	/** true if the font has a font encoding ("Encoding" entry). */
	private boolean hasEncodingEntry;
	/** glyph name map is used when a document specifies glyph indices. */
	private String[] glyphNames;
	/** encoding as it is wrapped into each glyph of the font file itself. */
	private int encodingType;
	/** true if the symbolic flag is set in the font descriptor. */
	private boolean symbolic;
	/** true, if font is CJK font. */
	private boolean cjk;
	private float defaultWidth = 1;
	private float missingWidth = -1;
	/** font program of this font. */
	private FontProgram fontProgram;
	private String[] toUnicodeMap;
	private HashMap unicodeToCode;
	private float[] fontMatrix = new float[] { 0.001f, 0f, 0f, 0.001f, 0f, 0f };
	/** Type3: glyph procedures: byte code data of the glyphs. */
	private HashMap charProcs;
	private float[] widths;
	/** mapping of CIDs to glyph indices, two bytes per CID. */
	private byte[] cidToGidMap;
	private boolean debug = false;

	/**
	 * This constructor creates a default or dummy font.
	 */
	public PdfFont() {
		this.fontId = "";
		this.fontName = "Lucida Sans";
		this.fontProgram = new FontProgram();
		this.fontProgram.setFamily(this.fontName, 1);
	}

	/**
	 * This constructor creates a font definition, based on the text of a font dictionary, which is retrieved from a PDF
	 * document.
	 * 
	 * @param fileWriter
	 *        Iterator to access PDF-objects.
	 * @param fontDict
	 *        contains the text of the PDF-definition of the font.
	 * @param fontName
	 *        name of the font resource, e.g. F0, F1...
	 * @throws ParseException
	 */
	public PdfFont(PdfSignatureWriter fileWriter, PdfDictionary fontDict, String fontName) throws ParseException {

		this.fontId = fontName;
		this.fontDict = fontDict;
		parseFontDict(fileWriter);
		// Order matters: parseFontDict sets fontType and fontMatrix, which readCharProcs and
		// readWidths depend on.
		readCharProcs(fileWriter);
		readWidths(fileWriter);
		// A broken ToUnicode map is only logged; the font stays usable without it and getCharName
		// falls back to glyph names.
		try {
			readToUnicode(fileWriter);
		} catch (Exception ex) {
			Log.info("cannot parse unicode map of font " + fontName + " from " + "dictionary object "
					+ fontDict.getObjectNumber());
		}

	}

	/**
	 * Parses the font dictionary.
	 * 
	 * @param fileWriter
	 *        Iterator to access PDF-objects.
	 * @throws ParseException
	 */
	private final void parseFontDict(PdfSignatureWriter fileWriter) throws ParseException {

		// extract the base font name from the font definitions, replaced by the font ID, if no font name is defined
		PdfObject baseFont = this.fontDict.get("BaseFont");
		if (baseFont instanceof PdfReference)
			baseFont = fileWriter.getObject(((PdfReference) baseFont).getObjectNumber()).getValue();

		String name;
		if (baseFont == null) {
			PdfName name2 = (PdfName) this.fontDict.get("FontName");
			name = name2 == null ? null : name2.getName();
		} else {
			if (baseFont instanceof PdfName) {
				name = ((PdfName) baseFont).getName();
			} else
				name = ((PdfString) baseFont).getValue();
		}

		// Without BaseFont or FontName the resource ID, e.g. "F1", becomes the font name and
		// baseFontName stays null.
		if (name == null) {
			this.fontName = this.fontId;
		} else {
			this.baseFontName = name;
			int plusIndex = this.baseFontName.indexOf("+");

			// A subset tag is exactly six characters and a "+", e.g. "ABCDEF+Helvetica" gives
			// "Helvetica"; a "+" anywhere else keeps the full name.
			if (plusIndex == 6) {
				// if the base font name starts with a six-character prefix followed by a "+" character, remove
				// the prefix since it is not relevant to differentiate between fonts
				this.fontName = this.baseFontName.substring(plusIndex + 1);
			} else {
				this.fontName = this.baseFontName;
			}
		}

		this.cjk = GlyphTable.isCjkFont(this.fontName);

		// get the encoding
		this.encodingType = 1;
		PdfObject encoding = this.fontDict.get("Encoding");
		if (encoding != null) {

			if (encoding instanceof PdfReference)
				encoding = fileWriter.getObject(((PdfReference) encoding).getObjectNumber()).getValue();

			if (encoding instanceof PdfName) { // encoding specified as an entry inside the font dictionary

				PdfName encodingName = (PdfName) encoding;

				if (encodingName != null) {
					this.encodingDict = new PdfDictionary(fileWriter);
					this.encodingDict.put("Name", encodingName);

					String encName = encodingName.getName();
					if (encName != null) {
						if (encName.equals("WinAnsiEncoding")) {
							this.encodingType = 2;
						} else if (encName.equals("MacRomanEncoding")) {
							this.encodingType = 0;
						} else if (encName.equals("Identity-H") || encName.equals("Identity-V")) {
							this.encodingType = 7;
						}
					}
				}

			} else if (encoding instanceof PdfDictionary) { // encoding is a dictionary of encoding data

				this.encodingDict = (PdfDictionary) encoding;
				PdfObject baseEncoding = this.encodingDict.get("BaseEncoding");
				if (baseEncoding != null && baseEncoding instanceof PdfName) {
					String baseEncName = ((PdfName) baseEncoding).getName();
					if (baseEncName.equals("WinAnsiEncoding"))
						this.encodingType = 2;
					if (baseEncName.equals("MacRomanEncoding"))
						this.encodingType = 0;
				}
			}
		}

		if (this.encodingDict != null) {
			if (this.encodingDict.get("Differences") != null)
				readDifferences(fileWriter);

		} else {
			// A font without any Encoding but with an Identity CIDToGIDMap is treated as
			// Identity-H, so its two-byte codes map straight through.
			PdfObject cidToGidRef = this.fontDict.getResolved("CIDToGIDMap");
			if (cidToGidRef != null && cidToGidRef.equals("Identity")) {
				Log.warn("font " + fontId + " does not contain an Encoding entry. Assuming 'Identity-H' by " + "CIDToGIDMap value.");
				this.encodingDict = new PdfDictionary(fileWriter);
				this.encodingDict.put("Name", new PdfName("/Identity-H"));
				this.encodingType = 7;
			}
		}

		PdfName subtype = (PdfName) this.fontDict.get("Subtype");
		if (subtype != null && subtype.getName().startsWith("CIDFont"))
			this.cidFont = true;

		// Recorded before the descriptor is read because PdfElement.create receives it to choose
		// how to map codes in the embedded program.
		if (this.fontDict.get("Encoding") != null || this.fontDict.get("BaseEncoding") != null)
			this.hasEncodingEntry = true;

		// dict ends up as the last descendant dictionary when DescendantFonts is used, so its
		// Subtype, not the Type0 parent's, later sets fontType.
		PdfDictionary dict = this.fontDict;
		PdfObject descriptor = this.fontDict.getResolved("FontDescriptor");
		if (descriptor != null) {
			if (!(descriptor instanceof PdfDictionary))
				throw new ParseException("Unknown object for FontDescriptor: " + descriptor.getClass().getName(), 0);
			this.fontDescriptor = (PdfDictionary) descriptor;
		} else {
			PdfObject descendants = this.fontDict.get("DescendantFonts");
			if (descendants != null) {

				if (descendants instanceof PdfReference) {
					descendants = fileWriter.getObject(((PdfReference) descendants).getObjectNumber()).getValue();
				}

				if (!(descendants instanceof PdfDictionary) && descendants instanceof PdfArray) {
					// get the subtype and font descriptor of the descendant fonts
					PdfArray descArray = (PdfArray) descendants;
					for (int index = 0; index < descArray.size(); index++) {

						PdfObject desc = descArray.get(index);
						if (desc instanceof PdfReference)
							desc = fileWriter.getObject(((PdfReference) desc).getObjectNumber()).getValue();

						if (desc instanceof PdfDictionary) {
							dict = (PdfDictionary) desc;
							PdfName descSubtype = (PdfName) dict.get("Subtype");
							if (descSubtype != null && descSubtype.getName().startsWith("CIDFont")) {
								this.cidFont = true;
								if (descSubtype.equals("CIDFontType0")) {
									this.fontType = 4;
								} else {
									this.fontType = 5;
									PdfObject cidToGidObj = dict.get("CIDToGIDMap");
									if (cidToGidObj != null) {
										if (cidToGidObj instanceof PdfName) {
											String cidName = ((PdfName) cidToGidObj).getName();
											// Only the name Identity is accepted; any other name
											// stops parsing with a ParseException.
											if (!"Identity".equals(cidName))
												throw new ParseException("Name value of CIDToGIDMap is " + cidName, 0);
										} else {
											PdfDictionary cidDict;
											if (cidToGidObj instanceof PdfReference)
												cidDict = (PdfDictionary) fileWriter.getObject(((PdfReference) cidToGidObj).getObjectNumber())
														.getValue();
											else
												cidDict = (PdfDictionary) cidToGidObj;
											// A stream CIDToGIDMap holds two bytes per CID, read
											// big-endian by getGlyphCode.
											this.cidToGidMap = cidDict.getDecodedStream();
										}
									}
								}
							}
							PdfObject fdObj = dict.get("FontDescriptor");
							if (fdObj != null) {
								if (fdObj instanceof PdfReference)
									this.fontDescriptor = (PdfDictionary) fileWriter.getObject(((PdfReference) fdObj).getObjectNumber())
											.getValue();
								else if (fdObj instanceof PdfDictionary)
									this.fontDescriptor = (PdfDictionary) fdObj;
							}
						}
					}
				}
			}
		}

		this.fontProgram = new FontProgram();
		this.fontProgram.setFontId(this.fontId);
		this.fontProgram.setFamily(this.fontName, 1);
		if (fontDescriptor != null) {

			PdfObject flagsObj = this.fontDescriptor.get("Flags");
			if (flagsObj != null && flagsObj instanceof PdfNumber) {
				int flags = ((PdfNumber) flagsObj).intValue();
				// bit 3 of the flags marks a symbolic font
				symbolic = 4 == (flags & 4);
			}

			// A negative ItalicAngle marks the font as italic; the descriptor must contain
			// ItalicAngle here.
			if (((PdfNumber2) this.fontDescriptor.get("ItalicAngle")).intValue() < 0)
				this.fontProgram.setStyle(2);

			this.fontType = detectTypeCode((PdfName) dict.get("Subtype"));
			this.embedded = false;
			String fontFileKey = "";
			PdfDictionary fontFileDict = null; // dictionary for the embedded font file
			if (this.fontDescriptor.get("FontFile") != null) {
				this.embedded = true;
				fontFileKey = "FontFile";
			} else if (this.fontDescriptor.get("FontFile2") != null) {
				this.embedded = true;
				fontFileKey = "FontFile2";
			} else if (this.fontDescriptor.get("FontFile3") != null) {
				this.embedded = true;
				fontFileKey = "FontFile3";
			}

			PdfObject missingObj = this.fontDescriptor.get("MissingWidth");
			if (missingObj != null && missingObj instanceof PdfNumber)
				this.missingWidth = ((PdfNumber) missingObj).intValue();

			// When no FontFile key exists the key is empty and the lookup finds nothing, leaving
			// fontFileDict null.
			PdfObject fontFileObj = this.fontDescriptor.get(fontFileKey);
			if (fontFileObj != null) {
				if (fontFileObj instanceof PdfReference)
					fontFileDict = (PdfDictionary) fileWriter.getObject(((PdfReference) fontFileObj).getObjectNumber())
							.getValue();
				else if (fontFileObj instanceof PdfDictionary)
					fontFileDict = (PdfDictionary) fontFileObj;
				else
					throw new ParseException("Unknown object for " + fontFileKey + ": " + fontFileObj.getClass().getName(),
							0);
			}

			if (fontFileDict != null) { //if we found an embedded font file...

				// read the font file subtype to detect if it is a CFF or OpenType Font CFF (OpenType fonts have the subtype
				// /OpenType).
				PdfObject fileSubtype = fontFileDict.get("Subtype");
				if (fileSubtype != null && fileSubtype instanceof PdfName) {
					// The font file's own Subtype, e.g. Type1C or OpenType, overrides the type
					// taken from the font dictionary.
					this.fontType = detectTypeCode((PdfName) fileSubtype);
				}

				if (debug)
					Log.info("found embedded fontdefintion for " + fontFileKey + " of type " + typeName(fontType));

				try {

					byte[] fontBytes = fontFileDict.getDecodedStream();

					Log.debug("reading embedded definition for: " + getFontName() + " of type " + typeName(fontType) + " in "
							+ fontFileDict);

					PdfElement element = PdfElement.create(this, fontType, hasEncodingEntry, symbolic, fontFileKey, fontBytes);
					fontProgram.setProgram(element);
				} catch (Exception ex) {
					Log.info("PDF embedded font could not be read: " + ex.getMessage());
					Log.exception(ex);
					this.embedded = false;
					fontProgram.setProgram((PdfElement) null);
				}
			}
		} else {
			// determine the font type for fonts without font descriptor
			this.fontType = detectFontType();
			// FontMatrix is read only for fonts without a descriptor, which covers Type3 fonts;
			// others keep the default 0.001 scale.
			PdfObject matrixObj = this.fontDict.getResolved("FontMatrix");
			if (matrixObj != null) {
				if (!(matrixObj instanceof PdfArray))
					throw new ParseException("Unknown object for Widths: " + matrixObj.getClass().getName(), 0);
				this.fontMatrix = ((PdfArray) matrixObj).toFloatArray();
			}
		}
	}

	/**
	 * Detects the internal type of the font based on the type of the font (that is simple font: Type1, TrueType, Type3; or
	 * composite font: Type0).
	 * 
	 * @param name
	 *        specifies the subtype of the font type of the font dictionary.
	 * @return internal type of the font
	 * @throws ParseException
	 */
	private final int detectTypeCode(PdfName name) throws ParseException {

		int typeCode;

		if (name.equals("TrueType")) {
			typeCode = 2;
		} else if (name.equals("Type0")) {
			typeCode = 0;
		} else if (name.equals("Type1") || name.equals("MMType1")) {
			typeCode = 1;
		} else if (name.equals("Type1C")) {
			typeCode = 6;
		} else if (name.equals("Type3") || name.equals("Type4")) {
			typeCode = 3;
		} else if (name.equals("CIDFontType0")) {
			typeCode = 4;
		} else if (name.equals("CIDFontType0C")) {
			typeCode = 7;
		} else if (name.equals("CIDFontType2")) {
			typeCode = 5;
		} // OpenType - subtype name is identical with a TrueType subtype name, so the "OpenType" name for the type of an
		else if (name.equals("OpenType")) { // embedded font is used to differentiate between TrueType and OpenType font type
			typeCode = 8;
		} else {
			// Any unlisted subtype aborts font parsing with a ParseException.
			throw new ParseException("unknown type of font: " + name, 0);
		}

		return typeCode;
	}

	/**
	 * Determines the type of the font based on the lookup values of the font dictionary.
	 * 
	 * @return Internal type of the font.
	 */
	public int detectFontType() {
		PdfName subtype = (PdfName) this.fontDict.get("Subtype");
		if (subtype == null)
			return this.fontType;
		if (subtype.equals("CIDFontType0"))
			return 4;
		else if (subtype.equals("Type0"))
			return 0;
		else if (subtype.equals("Type3"))
			return 3;
		return this.fontType;
	}

	/**
	 * Creates a string identification text for the type of the font. The appropriate description text of the internal font
	 * type that is provided as parameter is returned.
	 * 
	 * @param type
	 *        internal font type
	 * @return type of the font as string
	 */
	public static String typeName(int type) {
		if (type == 2)
			return "TrueType";
		else if (type == 0)
			return "Type0";
		else if (type == 1)
			return "Type1";
		else if (type == 6)
			return "Type1C";
		else if (type == 3)
			return "Type3";
		else if (type == 4)
			return "CIDFontType0";
		else if (type == 7)
			return "CIDFontType0C";
		else if (type == 5)
			return "CIDFontType2";
		return "Unknown Font: " + type;
	}

	/**
	 * Determines, if the type of a font is based on CFF or TT (e.g. returns true, if the font is TrueType, TrueType CID,
	 * CFF or CFF CID)
	 * 
	 * @param type
	 *        internal font type
	 * @return true, if font is TrueType or has a TrueType font file container, e.g. CFF or TrueType
	 */
	public static boolean isTrueTypeOutline(int type) {
		return (type == 6 || type == 2 || type == 7 || type == 5);
	}

	/**
	 * Reads out the glyph names from the /Differences array of an encoding dictionary.
	 * 
	 * @param fileWriter
	 *        Iterator to access PDF-objects.
	 * @throws ParseException
	 */
	private final void readDifferences(PdfSignatureWriter fileWriter) throws ParseException {

		PdfObject differences = encodingDict.get("Differences");
		if (differences instanceof PdfReference)
			differences = fileWriter.getObject(((PdfReference) differences).getObjectNumber()).getValue();

		if (differences instanceof PdfArray) {
			PdfArray array = (PdfArray) differences;
			glyphNames = new String[256];
			// In a Differences array a number sets the next code and each following name takes
			// that code, then the code increments; "[32 /a /b]" maps 32 to a and 33 to b.
			int code = 0;
			for (int k = 0; k < array.size(); k++) {
				PdfObject item = array.get(k);
				if (item instanceof PdfNumber) {
					code = ((PdfNumber) item).intValue();
				} else if (item instanceof PdfName) {
					// Codes outside 0..255 are skipped but still advance the counter.
					if (code >= 0 && code < glyphNames.length)
						glyphNames[code] = ((PdfName) item).getName();
					code++;
				}
			}
		}
	}

	/**
	 * Gets the code stream of the glyphs (procedures for creating individual characters) from the PDF file.
	 * 
	 * @param fileWriter
	 *        Iterator to access PDF-objects.
	 * @throws ParseException
	 */
	private final void readCharProcs(PdfSignatureWriter fileWriter) throws ParseException {

		if (fontType != 3)
			return;

		PdfObject charProcsObj = fontDict.getResolved("CharProcs");
		if (charProcsObj != null) {
			PdfDictionary charProcDict = (PdfDictionary) charProcsObj;
			charProcs = new HashMap();
			for (Iterator it = charProcDict.keyIterator(); it.hasNext();) {
				String key = (String) it.next();
				PdfObject charProc = charProcDict.getResolved(key);
				charProcs.put(key, ((PdfDictionary) charProc).getDecodedStream());
			}
		}
	}

	/**
	 * Reads the character widths of the font (mapping of character to its size).
	 * 
	 * @param fileWriter
	 *        Iterator to access PDF-objects.
	 * @throws ParseException
	 */
	private final void readWidths(PdfSignatureWriter fileWriter) throws ParseException {

		// Without FirstChar and LastChar both bounds stay 1, so the widths loop runs zero times
		// and every width stays -1.
		int firstChar = 1;
		PdfNumber firstCharObj = (PdfNumber) fontDict.get("FirstChar");
		if (firstCharObj != null)
			firstChar = firstCharObj.intValue();

		int lastChar = 1;
		PdfNumber lastCharObj = (PdfNumber) fontDict.get("LastChar");
		if (lastCharObj != null)
			lastChar = lastCharObj.intValue() + 1;

		PdfArray widthsArray = null;

		PdfObject widthsObj = fontDict.getResolved("Widths");
		if (widthsObj != null) {
			if (!(widthsObj instanceof PdfArray))
				throw new ParseException("Unknown object for Widths: " + widthsObj.getClass().getName(), 0);
			widthsArray = (PdfArray) widthsObj;
		}

		if (widthsArray != null) {
			allocWidths(256);
			float zero = 0;
			// Type3 widths are in glyph space, so they are scaled by the font matrix; with the
			// default matrix 0.001, dpm is 1000 and a width of 500 becomes 0.5.
			float dpm = Math.abs(1f / fontMatrix[0]);
			// Walks Widths entries in step with codes from FirstChar; stops at whichever runs out
			// first, so a short or long Widths array never overruns. Codes outside 0..255 are
			// dropped.
			for (int code = firstChar, k = 0; code < lastChar && k < widthsArray.size(); code++, k++) {
				float width = (float) ((PdfNumber2) widthsArray.get(k)).doubleValue();
				float normWidth;
				if (fontType == 3)
					normWidth = width / dpm;
				else
					normWidth = width * fontMatrix[0];

				if (code >= 0 && code < widths.length)
					widths[code] = normWidth;
			}
		} else {
			// Composite fonts address up to 65536 CIDs, so the table is sized for two-byte codes
			// instead of 256.
			allocWidths(65536);
			// widths not directly contained in font dictionary
			PdfObject descObj = fontDict.getResolved("DescendantFonts");
			if (descObj != null) {
				if (!(descObj instanceof PdfArray))
					throw new ParseException("wrong type of DescendantFonts: " + descObj.getClass().getName(), 1);
				// Only the first descendant font supplies DW and W.
				PdfObject cidObj = ((PdfArray) descObj).get(0);

				if (cidObj instanceof PdfReference)
					cidObj = fileWriter.getObject(((PdfReference) cidObj).getObjectNumber()).getValue();

				if (!(cidObj instanceof PdfDictionary))
					throw new ParseException("wrong type of CID dictionary: " + cidObj.getClass().getName(), 1);

				PdfDictionary cidDict = (PdfDictionary) cidObj;
				PdfObject dwObj = cidDict.getResolved("DW");
				if (null != dwObj)
					defaultWidth = ((PdfNumber) dwObj).intValue() / 1000f;

				// set the default width of all glyphs that maybe not contained in the width array
				for (int k = 0; k < widths.length; k++) {
					widths[k] = defaultWidth;
				}

				PdfObject wObj = cidDict.getResolved("W");
				if (wObj != null) {
					if (!(wObj instanceof PdfArray))
						throw new ParseException("wrong type of W in CID dictionary: " + wObj.getClass().getName(), 1);
					PdfArray wArray = (PdfArray) wObj;
					int wIndex = 0;
					// W entries are either "start end width" or "start [w1 w2 ...]"; the second
					// element's type decides which, and each branch advances wIndex past exactly
					// its own operands.
					while (wIndex < wArray.size()) {
						int startCode = ((PdfNumber) wArray.get(wIndex++)).intValue();
						PdfObject entry = wArray.get(wIndex++);
						if (entry instanceof PdfNumber) { // case 1: startCode endCode w
							int endCode = ((PdfNumber) entry).intValue();
							float w = (float) (((PdfNumber2) wArray.get(wIndex++)).doubleValue() / 1000);
							// Negative start codes are clamped to 0 and end codes past the table
							// are cut off, so a bad range cannot index outside widths.
							for (int c = Math.max(startCode, 0); c <= endCode && c < widths.length; c++) {
								widths[c] = w;
							}
						} else { // case 2: start [w_1 w_2 w_3...]
							PdfArray rangeArray = (PdfArray) entry;
							for (int c = 0; c < rangeArray.size(); c++) {
								int wCode = startCode + c;
								if (wCode >= 0 && wCode < widths.length)
									widths[wCode] = (float) (((PdfNumber2) rangeArray.get(c)).doubleValue() / 1000);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Allocates memory for font widths information and initializes it with width value -1 for all characters (to indicate
	 * that no width is assigned yet).
	 * 
	 * @param size
	 *        number of character widths
	 */
	private final void allocWidths(int size) {
		widths = new float[size];
		for (int k = 0; k < size; k++) {
			widths[k] = -1;
		}
	}

	/**
	 * Reads unicode character mapping from a PDF document.
	 */
	private final void readToUnicode(PdfSignatureWriter fileWriter) throws ParseException {

		PdfObject toUnicodeObj = fontDict.get("ToUnicode");

		if (null == toUnicodeObj)
			return;

		if (!(toUnicodeObj instanceof PdfReference)) {
			Log.warn("ToUnicode entry of font ignored, since it is no obj ref.");
			return;
		}
		PdfReference toUnicodeRef = (PdfReference) toUnicodeObj;
		if (null == toUnicodeRef)
			return;

		PdfDictionary toUnicodeDict;
		toUnicodeDict = (PdfDictionary) fileWriter.getObject(toUnicodeRef.getObjectNumber()).getValue();

		byte[] bytes;
		try {
			bytes = toUnicodeDict.getDecodedStream();
		} catch (Exception ex) {
			return;
		}

		String text;
		try {
			text = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new ParseException("UTF-8 unknown", 0);
		}

		final int NONE = 0;
		final int SINGLE = 1;
		int mode = NONE;
		int unicode = -1;
		int charNum = -1;

		this.toUnicodeMap = new String[65536];
		this.unicodeToCode = new HashMap();

		StringTokenizer tokenizer = new StringTokenizer(text, "\r\n");
		// rangeText is never reset, so a second bfrange block parses the first block's triples
		// again along with its own.
		String rangeText = "";
		while (tokenizer.hasMoreTokens()) {

			String line = (String) tokenizer.nextToken();

			// A line with "endbf" ends a bfchar block before the line would be parsed as a
			// mapping.
			if (line.indexOf("endbf") != -1)
				mode = NONE;

			if (mode == SINGLE) {
				// single mapping - mapping only one chartacter or glyph number to a unicode value (maps CID to one unicode
				// value)
				StringTokenizer lineTokens = new StringTokenizer(line, " <>[]");
				// Each bfchar line holds "<code> <unicode>" in hex; brackets and angle brackets
				// are token separators.
				String codeText = (String) lineTokens.nextToken();
				try {
					charNum = Integer.parseInt(codeText, 16);
				} catch (NumberFormatException ex) {
					throw new ParseException("Char num " + codeText + " is no integer in Unicode mapping", 0);
				}
				if (!lineTokens.hasMoreTokens())
					throw new ParseException("Missing Unicode number for char " + codeText, 0);

				String unicodeText = (String) lineTokens.nextToken();

				try {
					unicode = Integer.parseInt(unicodeText, 16);
				} catch (NumberFormatException ex) {
					Log.info("Unicode num " + unicodeText + " is no integer in Unicode mapping");
				}
				// Only codes within 0..65535 are stored; if the Unicode value fails to parse, the
				// previous value is reused.
				if (charNum >= 0 && charNum < toUnicodeMap.length) {
					toUnicodeMap[charNum] = String.valueOf((char) unicode);
					unicodeToCode.put(new Character((char) unicode), new Integer(charNum));
				}

			} else if (line.indexOf("beginbfchar") != -1) {
				mode = SINGLE;
			} else if (line.indexOf("beginbfrange") != -1) {
				// range of mappings between character numbers and unicode values - enables mapping of CID to a range of unicode
				// values)
				boolean endRangeFound = false;
				// All range lines up to endbfrange are joined into one text and parsed as triples
				// of start, end and first Unicode value.
				while (tokenizer.hasMoreTokens() && !endRangeFound) {
					String rangeLine = (String) tokenizer.nextToken();
					if (rangeLine.indexOf("endbfrange") == -1)
						rangeText += rangeLine.trim();
					else
						endRangeFound = true;
				}

				StringTokenizer rangeTokens = new StringTokenizer(rangeText, " <>[]");
				while (rangeTokens.hasMoreTokens()) {
					int rangeStart = Integer.parseInt(rangeTokens.nextToken(), 16);
					int rangeEnd = Integer.parseInt(rangeTokens.nextToken(), 16);
					int rangeUnicodeStart = Integer.parseInt(rangeTokens.nextToken(), 16);
					int firstCode = Math.max(rangeStart, 0);
					// offset of the current code within the range
					int uniVal = firstCode - rangeStart;

					for (int c = firstCode; c <= rangeEnd && c < toUnicodeMap.length; c++) {
						// Consecutive codes get consecutive Unicode values; "<20> <22> <41>" maps
						// 0x20..0x22 to A, B, C.
						toUnicodeMap[c] = String.valueOf((char) (rangeUnicodeStart + uniVal));
						unicodeToCode.put(new Character((char) (rangeUnicodeStart + uniVal)), new Integer(c));
						uniVal++;
					}
				}
				mode = NONE;
			}
		}
	}

	/** @return boolean true if the font is embedded into the PDF document and its font definition may be read from that. */
	public boolean isEmbedded() {
		return this.embedded;
	}

	/**
	 * @return true, if font handling of this font has been stopped after initialization of the font object.
	 */
	public boolean isClosed() {
		return this.closed;
	}

	/**
	 * Returns the identifier of the font, e.g. "F1", "F2" ...
	 * 
	 * @return <code>String</code> with the font ID.
	 */
	public String getId() {
		return this.fontId;
	}

	/**
	 * Returns the internal type of the font.
	 * 
	 * @return Internal type of the font
	 */
	public int getFontType() {
		return this.fontType;
	}

	/**
	 * Returns the name of the font. The font name is derived from the base font entry of the font dictionary .
	 * 
	 * @return <code>String</code> with the font name
	 */
	public String getFontName() {
		return this.fontName;
	}

	/**
	 * Returns a string representation of this font object.
	 * 
	 * @return string representation of the font
	 */
	@Override
	public String toString() {
		return fontName + " (id=" + getId() + " type=" + typeName(getFontType()) + " emb=" + isEmbedded() + ")";
	}

	/** @return encoding type. */
	public int getEncoding() {
		return encodingType;
	}

	public void setFontMatrix(double[] fontMatrix) {
		if (fontMatrix == null || fontMatrix.length != this.fontMatrix.length)
			return;
		// Only a six-element matrix is accepted; any other length leaves the current matrix
		// unchanged.
		int len = Math.min(fontMatrix.length, 6);
		for (int k = 0; k < len; k++) {
			this.fontMatrix[k] = (float) fontMatrix[k];
		}
	}

	public float getFontMatrixValue(int index) {
		return fontMatrix[index];
	}

	/**
	 * @return true, if the font is based on a CID font.
	 */
	public boolean isCidFont() {
		return this.cidFont;
	}

	/** @return true if this font is using the CID to unicode mapping directly. */
	public boolean isTwoByte() {
		return encodingType == 7;
	}

	public boolean isCjk() {
		return this.cjk;
	}

	/** @return font program object encapsulating the font. */
	public FontProgram getFontProgram() {
		return fontProgram;
	}

	public boolean isSymbolic() {
		return (getFlags() & 4) == 4;
	}

	public boolean hasGlyphNames() {
		return glyphNames != null;
	}

	public int getFlags() {
		PdfDictionary fontDesc = getFontDescriptor();
		if (fontDesc != null) {
			PdfNumber flags = (PdfNumber) fontDesc.get("Flags");
			if (flags != null)
				return flags.intValue();
		}
		return 0;
	}

	/**
	 * Returns ths font dictionary data.
	 */
	public PdfDictionary getFontDict() {
		return this.fontDict;
	}

	/**
	 * Returns ths encoding data of the font which are contained in the font dictionary.
	 */
	public PdfDictionary getEncodingDict() {
		return this.encodingDict;
	}

	/**
	 * Returns ths font descriptor data of the font which are contained in the font dictionary.
	 */
	public PdfDictionary getFontDescriptor() {
		return this.fontDescriptor;
	}

	/** @return true if font contains unicode map. */
	public boolean hasUnicodeMap() {
		return toUnicodeMap != null;
	}

	/** @return char width related to standard size 72 dpi */
	public float getCharWidth(int code) {
		float w = -1;

		// Widths of -1 (never set) or 0 fall back to defaults; a fallback found in the glyph table
		// or from MissingWidth is cached in widths.
		if (widths != null && code < widths.length)
			w = widths[code];

		if (w == -1 || w == 0) {
			if (cidFont)
				w = defaultWidth;
			else {
				w = GlyphTable.glyphWidth(this.fontName, fontProgram.getFamily(), code);
				if (widths != null && code < widths.length)
					widths[code] = w;
				if (w == -1) {
					if (missingWidth != -1) {
						// MissingWidth is in glyph units, so it is scaled like the widths; 250
						// with a 0.001 matrix gives 0.25.
						w = missingWidth * fontMatrix[0];
						if (widths != null && code < widths.length)
							widths[code] = w;
					} else {
						// Used as a last resort when neither the widths, the glyph table nor
						// MissingWidth gives a width; this value is not cached.
						w = 0.45f;
					}
				}
			}
		}
		return w;
	}

	/** Maps a CID to a glyph index using the CIDToGIDMap stream, if present. */
	public int getGlyphCode(int cid) {
		if (null != cidToGidMap) {
			// Each CID needs two bytes; a CID past the end of the map returns glyph 0 with a
			// warning.
			if (2 * cid + 1 >= cidToGidMap.length) {
				Log.warn("CID " + cid + " is too large for cidToGidMap of " + cidToGidMap.length + " bytes.");
				return 0;
			} else {
				return ((cidToGidMap[2 * cid] & 0xff) << 8) | (cidToGidMap[2 * cid + 1] & 0xff);
			}
		} else
			return cid;
	}

	/**
	 * Returns the char glyph name of the specified character code (glyph). The returned name is based on a specific
	 * encoding scheme used by the font.
	 * 
	 * @param code
	 *        character code (same as PDF input code for standard fonts, unicode for CID fonts, internal number for
	 *        embedded fonts.
	 */
	public String getCharName(int code) {
		// A ToUnicode entry takes precedence over glyph names for every font type.
		String res = lookupToUnicode(code);
		if (res != null)
			return res;
		if (cidFont) {
			if (glyphNames != null)
				return glyphNames[code];
		} else {
			String name = lookupCharName(code);
			if (name != null) {
				String unicode = GlyphTable.lookupUnicode(name);
				if (unicode != null)
					return unicode;
			}
		}
		// Unmapped control codes below 32 are shown as a space; other codes are used as the
		// character itself.
		if (code < 32)
			return " ";
		return String.valueOf((char) code);
	}

	public byte[] getCharProc(int code) {
		if (glyphNames != null) {
			String name = glyphNames[code];
			if (charProcs != null)
				return (byte[]) charProcs.get(name);
		}
		return null;
	}

	public boolean hasCharProcs() {
		return charProcs != null;
	}

	/**
	 * Returns the name of the glyph (character) in the font according to a specific encoding scheme (such as WinAnsi).
	 * In contrast to the method <code>getCharWidth(int)</code> the returned name may be null in case no corresponding glyph
	 * exists.
	 * 
	 * @param code
	 *        char code as it would be used in operators of a content stream (character encoding of the string follows
	 *        the encoding specified for the font.
	 * @return name of the glyph in the text font which corresponds to the character code that is provided as parameter.
	 */
	public final String lookupCharName(int code) {

		if (glyphNames != null && code < glyphNames.length) {
			return glyphNames[code];
		}

		String name = null;

		if (isEmbedded()) {
			name = fontProgram.lookupName(code);
			if (name == null)
				name = GlyphTable.glyphName(code, encodingType);
		}
		if (name == null)
			name = GlyphTable.glyphName(code, encodingType);

		return name;
	}

	public final void setGlyphName(int code, String name) {
		if (glyphNames == null)
			glyphNames = new String[isCidFont() ? 65536 : 256];
		if (glyphNames[code] == null)
			glyphNames[code] = name;
	}

	private final String lookupToUnicode(int code) {
		if (toUnicodeMap != null) {
			return toUnicodeMap[code];
		}
		return null;
	}

	/** Release any resources associated with the font. */
	public void release() {
		if (fontProgram != null)
			fontProgram.dispose();
		// After release all tables are null, so methods such as getWidth fall back to defaults and
		// getCharName relies on the glyph table.
		fontProgram = null;
		if (charProcs != null) {
			charProcs.clear();
			charProcs = null;
		}
		glyphNames = null;
		widths = null;
		toUnicodeMap = null;
		cidToGidMap = null;
		unicodeToCode = null;
		fontDict = null;
		fontDescriptor = null;
		encodingDict = null;
	}

}
