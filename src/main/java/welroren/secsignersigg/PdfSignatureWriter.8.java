package welroren.secsignersigg;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class PdfSignatureWriter implements PdfDocument {

	private String name;
	
	public byte[] pdfBytes;
	
	private final boolean strict = true;
	
	private boolean encrypted;
	
	private boolean repaired;
	
	private boolean linearized;
	
	private HashMap xrefEntries;
	
	private HashMap objectCache;
	
	private String headerVersion;
	
	private int objectCount;
	
	private Vector trailers;
	
	private PdfDictionary trailer;
	
	private PdfDictionary catalog;
	
	private Vector pendingObjects;
	
	private PdfDictionary acroForm;
	
	private PdfDictionary openAction;
	
	/**
	 * fonts, released on reset
	 */
	private HashMap fontCache;
	
	/**
	 * the parsed pages
	 */
	private ArrayList pages;
	
	private boolean validate = true;
	
	private byte[] xmpData;

	/**
	 * Checks the fonts of all pages and the rendering intents used in the page contents.
	 */
	private final boolean checkFonts(Vector problems, boolean bailout, boolean detailsOnly) {
		boolean valid = true;

		int __page = 0;	
		if (pages != null) {
			HashMap tmp = new HashMap();
			int cnt = getPageCount();

			for (int i=0;i<cnt;i++) { // LOOP through pages
				__page = i;
				PdfPage page = resolvePage(i);
				// A page that cannot be resolved aborts the whole check and returns false,
				// whatever the value of bailout.
				if (page == null) {
					problems.add(new Diagnostic(423, "fonts for page "+(__page +1) +" couldnt be parsed. page is null", "page "+String.valueOf(__page+1)+": page is null", true));
					return false;
				}
				
				List __fonts = new ArrayList();
					try {
						PdfObject val = page.getResources().getResolved("Font");
						if (val instanceof PdfDictionary) {
							PdfDictionary fonts = (PdfDictionary)val;
							List keys = fonts.keys();
							for (int j=0;j<keys.size();j++) { // LOOP through fonts
								String key = (String)keys.get(j);
								// This cast assumes every entry in the Font dictionary is an
								// indirect reference. A direct dictionary makes it throw, and the
								// outer catch then reports that page's fonts as unparsable.
								PdfReference ref = (PdfReference)fonts.get(key);
								// Fonts are keyed by object number across all pages, so a font
								// shared by several pages is parsed and checked only once. A font
								// that fails to parse is still recorded, so it is not reported
								// again for later pages.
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
					
					// Each font is released right after it has been checked, so font data is not
					// kept across pages.
					for (PdfFont font:(List<PdfFont>)__fonts){
						boolean __valid = checkFont(font, __page, problems, bailout, detailsOnly);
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
						// A page without content bytes skips the content scan. Its fonts have
						// already been checked above.
						if (__bbytes == null || __bbytes.length == 0) {
							continue;
						}
						int __blen = __bbytes.length;
						byte b = __bbytes[__bindex];
						
						ArrayList values = new ArrayList();
						while (__bindex < __blen) {
							
							// skip whitespace
							for (; __bindex < __blen; __bindex++) {
								b = __bbytes[__bindex];
								// The three bytes are LF, CR and space; the non-short-circuit &
								// has the same result here because every operand is a plain
								// comparison.
								if ((b != 10) & (b != 13) & (b != 32))
									break;
							}
							if (__bindex == __blen) {
								break;// we reached the last byte
							}
							byte b2 = 32;
							if (__bindex + 1 < __blen)
								b2 = __bbytes[__bindex + 1];
							
							int b_type = classifyToken(b, b2);
							boolean enclosed = false;
							
							if (b_type == 3) { // keyword
								int p1 = __bindex;
								// An operator ends at whitespace or at a byte that opens the next
								// operand: 40 is '(', 47 is '/', 91 is '['.
								while (++__bindex != __blen) {
									b = __bbytes[__bindex];
									if ((b == 13) || (b == 10) || (b == 32) || (b == 40) || (b == 47) || (b == 91))
										break;
								}
								j2 = __bindex - 1;
								// When the scan stopped on '/' or '[', j2 is stepped back one more
								// byte so that the opener is not counted in the operator.
								if ((__bbytes[j2] == 47) || (__bbytes[j2] == 91))
									j2--;
								
								int k2 = -1;
								// Only operators whose span j2 - p1 is below 3 are packed. Each
								// byte moves 8 bits further left, so the last byte lands in the
								// low bits. For example "ri" becomes ('r' << 8) + 'i' = 114*256 +
								// 105 = 29289, and that is the value tested below.
								if ((j2 - p1) < 3) {
									// pack the operator bytes into an int
									int k = 0;
									int x = 0;
									for (int l = j2; l > p1 - 1; l--) {
										k += (__bbytes[l] << x);
										x += 8;
									}
									k2 = PdfOperators.lookup(k);
								}
								
								if (k2 > 0) {// we have a PDF keyword
									// The value is the packed bytes of "ri" as returned by
									// PdfOperators.lookup. Anything other than exactly one operand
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
											
										// Only these four intent names pass. The operand keeps its
										// leading '/' because the operand slice starts at the '/'
										// byte.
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
									// Operands only belong to the operator that directly follows
									// them, so the list is emptied after every recognised
									// operator.
									values.clear();
								} else {
									// An unrecognised keyword, for example true, false or null, is
									// kept as an operand of the next operator.
									byte[] tinyDst = new byte[j2 - p1];
									System.arraycopy(__bbytes, p1, tinyDst, 0, tinyDst.length);
									values.add(new String(tinyDst, "UTF-8"));
								}
							} else if (b_type != 4) { // tokens of type 4 are skipped
								int p1 = __bindex;
								// Dictionaries end at the first ">>". Nested dictionaries are
								// therefore cut short, and the rest is read as further tokens.
								// Arrays end at a ']' that is outside a literal string and is not
								// escaped.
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
										// CR and LF are folded to a space so that the delimiter
										// checks only have to compare against one whitespace byte.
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
									// The stored slice drops the opening delimiter, two bytes for
									// "<<" and one for '['.
									if (b_type == 1)
										p1 += 2;
									if (b_type == 2)
										p1++;
									j2 = __bindex;
								}
								if (!enclosed) { // hex or literal string
									byte prev = 32;
									int depth = 0;
									// 60/62 are '<' and '>' for hex strings, and 40/41 are '(' and
									// ')' for literal strings. Only literal strings really nest.
									// An unescaped opener raises depth, and the matching closer
									// lowers it again.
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
												// Setting t past the end stops the outer loop once a
												// string is closed, or once the data runs out.
												t = openers.length;
												break;
											}
										}
									}
									// j2 points one byte past the closer, so the stored slice
									// includes both of the string's delimiters.
									j2 = __bindex + 1;
								}
								if (!enclosed) { // any other operand
									p1 = __bindex;
									while (++__bindex != __blen) {
										b = __bbytes[__bindex];
										if ((b == 13) || (b == 10) || (b == 32) || (b == 40) || (b == 91) || (b == 47))
											break;
									}
									j2 = __bindex;
								}
								// An operand directly followed by '/' or '[' would otherwise take
								// that opener into its slice. The j2 < __blen check protects the
								// index when the token ends at the last byte.
								if (j2 < __blen && ((__bbytes[j2] == 47) || (__bbytes[j2] == 91)))
									j2--;
								byte[] tinyDst = new byte[j2 - p1];
								System.arraycopy(__bbytes, p1, tinyDst, 0, tinyDst.length);
								values.add(new String(tinyDst));
							}
							if (__bindex >= __blen)
								break;
							// The index is not advanced past '/', '(' or '[', because that byte
							// already starts the next token.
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
			// The trailer must be set whenever XMP data is present; otherwise this throws a
			// NullPointerException.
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
			
			Iterator children = root.childIterator();
			while (children.hasNext()) {
				Object o = children.next();
				if (o instanceof Element) {
					Element e = (Element) o;
					String requires[] = null;
					// Each child element is matched by the first of the xap, pdf or dc namespace
					// declarations it carries. It is only checked against that one list.
					if (e.getNamespaceUri("xmlns:xap") != null) {
						requires = requiredEntries2;
					} else if (e.getNamespaceUri("xmlns:pdf") != null) {
						requires = requiredEntries;
					} else if (e.getNamespaceUri("xmlns:dc") != null) {
						requires = requiredEntries3;
					}
					if (requires != null) {
						// check if required entries in XMP data exist
						Vector entries = new Vector();
						
						// childs of the description element
						if (e.getChildCount() > 0) {
							Iterator chIterator = e.childIterator();
							while (chIterator.hasNext()) {
								Object child = chIterator.next();
								if (child instanceof Element) {
									Element childElement = (Element) child;
									// Child elements are compared as "prefix:localName". Attribute
									// names are taken as returned, so the required names must be
									// written with the same prefixes.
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

	private final boolean checkFont(PdfFont font, int pageNo, Vector problems, boolean bailout, boolean detailsOnly) {
		boolean valid = true;
		PdfDictionary fontDict = font.getFontDict();
		PdfDictionary descriptor = font.getFontDescriptor();
		// Type 3 fonts need no FontDescriptor. Any other type without one is invalid.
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
			PdfObject cidToGidMap = fontDict.get("CIDToGIDMap");
			// The descriptor must not be null here. A type 0 or 5 font without a descriptor throws
			// a NullPointerException when bailout is false.
			PdfObject cidToGidValue = descriptor.get("CIDToGIDMap");
			
			// The map may also sit in a descendant font, which is followed through one indirect
			// reference. A parse failure leaves the unresolved reference in place, so that entry
			// does not count.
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
                  // This cast assumes the Name entry is a PdfName. Any other object type throws a
                  // ClassCastException.
                  PdfName name1 = (PdfName) enc.get("Name");
                  if (name1 != null) {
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
				// Identity-* names and the three standard simple encodings do not need a ToUnicode
				// map. This finding is recorded as a non-fatal diagnostic and does not change
				// valid.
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
				// A CID font with an Identity-H or Identity-V encoding needs no CIDSet.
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
		
		// CJK fonts skip the embedding check completely. Type 3 fonts need CharProcs instead of a
		// font file.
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
		// A throwaway problem list with bailout set, so the check stops at the first failure and
		// only the boolean is kept.
		Vector problems = new Vector();
		boolean valid = checkAction(action, problems, true, false);
		problems.clear();
		problems = null;
		return valid;
	}
	
	private final boolean checkAction(PdfDictionary action, Vector problems, boolean bailout, boolean detailsOnly) {
		if (action == null) {
			return true;
		}
		// Only these action types, plus Hide when detailsOnly is false, count as known. Any other
		// type adds diagnostic 207.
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
			// Sound is reported, but on its own it leaves valid true unless bailout is set.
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
					// This cast assumes N is a name. Only the four page-navigation names are
					// accepted.
					PdfName namedAction = (PdfName) value;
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
		return acroForm;
	}
	
	/**
	 * Retrieves whether the document has been encrypted.
	 * @return encrypted
	 */
	public boolean isEncrypted(){
		return encrypted;
	}
	
	/**
	 * Retrieves the dictionary of the OpenAction.
	 * @return the OpenAction entry
	 */
	public PdfDictionary getOpenAction(){
		return openAction;
	}	

	/**
	 * Retrieves whether the parser had to repair the document structures.
	 * @return if the document has been repaired or not
	 */
	public boolean getRepaired(){
		return repaired;
	}		
	
	public void setXmpData(byte[] xmp){
		this.xmpData = xmp;
	}
	
	
	public void setValidate(boolean validate){
		this.validate = validate;
	}
	
	public boolean getValidate(){
		return validate;
	}
	
	public int getDocumentType(){
		// This writer always reports mode 2.
		return 2;
	}
	
	/**
	 * The page fonts and the cached fonts are released before the collections are emptied.
	 * Afterwards pdfBytes is null, so the document has to be loaded again before it can be used.
	 */
	public void reset(){
		xrefEntries.clear();
		objectCache.clear();					
		pendingObjects.clear();
		for(int i=0;i<pages.size();i++){
			Object o = pages.get(i);
			if (o!=null && o instanceof PdfPage) {
				((PdfPage)o).releaseFonts();
			}
		}
		pages.clear();
		
		for (PdfFont font:(Collection<PdfFont>)fontCache.values()) {
			font.release();
			font = null;
		}
		fontCache.clear();
		pdfBytes = null;
	}
}
