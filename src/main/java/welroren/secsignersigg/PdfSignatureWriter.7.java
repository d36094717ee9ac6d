package welroren.secsignersigg;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

class PdfSignatureWriter implements AnnotationOwner
{

	private String documentId;
	private HashMap xrefEntries;

	public byte[] pdfBytes;

	private PdfDictionary trailer;
	private boolean checked;
	private boolean encrypted;

	private int byteRangeStart;

	private final boolean strict = true;

	/**
	 * Checks one XObject dictionary and adds one Diagnostic per rule it breaks. Here "full" means
	 * stop at the first failure. Callers pass !full, so the flag is inverted relative to
	 * validate(report, full). The result is false if any rule failed, even when checking went on.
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

		PdfObject smask = null;
		try {
			smask = xobject.getResolved("SMask");
		} catch (ParseException e) {
		}
		// must not have an SMask
		if ((smask != null)) {
			// Damaged documents never get an SMask diagnostic.
			if (damagedDoc) {
				if ((smask instanceof PdfName)
					&& ((PdfDictionary) smask).hasStreamData()) {
					// nothing is reported for damaged documents
				}
			} else {
				boolean smasknone = false;
				if (smask instanceof PdfDictionary) {
					// An SMask given as a dictionary is judged by its Name entry. Only the name
					// None counts as "no mask"; anything else is reported as 310.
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
			// Group is read into the same variable, which reuses the SMask slot. A Group whose S
			// is Transparency is rejected.
			try {
				smask = xobject.getResolved("Group");
			} catch (ParseException e) {
			}
			if (smask != null) {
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
			// A Form XObject collects all of its OPI, PS and Subtype2 PS findings before the
			// single stop-early decision below.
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
						if (xobject.get("Intent") != null) {
							PdfName intent =
								(PdfName) xobject.get("Intent");
							if (intent != null) {
								// Only the four standard rendering intents are accepted. Any other
								// name gives 335.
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
							// Device colour spaces such as DeviceRGB need an output intent. Each
							// intent that has a DestOutputProfile is loaded and built into a
							// colour space to prove it parses.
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
													// A bad profile is reported with 200 without
													// affecting validity. Only the 503 branch below,
													// taken when bAllImagesInternal is set, marks the
													// XObject invalid.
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
									// Diagnostic 205 is added at most once per report when a
									// device colour space appears without output intents. The
									// contains() probe depends on how Diagnostic defines equality.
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
						// Length may equal the counted stream bytes or exceed them by exactly one,
						// so a trailing EOL byte is tolerated. For example, Length 100 passes when
						// 100 or 99 bytes were counted, and fails for 98 or 101.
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

			// A Filter must be a name or an array of names. Any other type is 204.
			if (!(filterObj instanceof PdfArray) && !(filterObj instanceof PdfName)) {
				report.add(new Diagnostic(204, "unknown object type for filter", filterObj.getClass().getName()));
				valid = false;
				if (full)
					return false;
			}

			// Allowed filters. LZWDecode and Crypt are handled separately before this list is
			// consulted, so they are never accepted through it.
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
				// Without checkAllFilters the only rule enforced on filters is the ban on
				// LZWDecode.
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
		return validate(report,false);
	}

	/**
	 * If full is true, validation does not stop at the first error found;
	 * instead the document is checked completely.
	 */
	public synchronized boolean validate(Vector report, boolean full) 
	{
		// Without a caller-supplied report, a private Vector collects the diagnostics so the
		// checks never need a null test. Only the boolean reaches the caller.
		Vector _report = null;
		if (report != null) {
			_report = report;
		} else {
			_report = new Vector();
		}

		// traverse the whole pdf document
		boolean valid = true;
		boolean damagedDoc = false;
		byte[] pdfbytes = pdfBytes;
		// Every checker receives !full as its stop-early or strict flag, and "valid &=" keeps any
		// earlier failure sticky.
		valid &= checkDocument(pdfbytes, _report, !full, damagedDoc);
		if (!valid && !full) {
			return false;
		}

		// get output intent
		PdfArray outputIntents = null;
		// No OutputIntents array, or a catalog that cannot be parsed, counts as "all images
		// internal". checkXObject uses this to decide on diagnostic 503.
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

		// Objects are visited in HashMap key order, which is unspecified, so diagnostics may
		// appear in any object order.
		Set objects = xrefEntries.keySet();

		Integer currentKey = null;
		PdfIndirectObject obj = null;
		Iterator objIt = objects.iterator();

		// loop through the whole pdf document
		while (objIt.hasNext()) {

			currentKey = (Integer) objIt.next();
			// get the object for the current key [int]
			PdfValue objValue = null;
			obj = null;
			try {
				if(null == currentKey)
					throw new ParseException("objOffsetKey is null", 0);
				// An object that cannot be loaded is only logged and skipped. It does not make the
				// document invalid.
				obj = loadObject(currentKey.intValue(),false);
			} catch (ParseException e) {
				Log.warn("Cannot check object " + currentKey + ": " + e.getMessage());
				continue;
			}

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
								// Actions are tracked in a separate flag, and the method returns
								// at the first failing action unless full is set.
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
				// An ExtGState may not use transfer functions, soft masks, non-Normal blending or
				// partial opacity.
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
				if (null != fttype && fttype instanceof PdfName ) {
				String fttype2 = ((PdfName)fttype).getName();
					// Fields of these types may not carry an AA (additional actions) entry.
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
					// Any dictionary with an Alternate key has its own decoded stream parsed as an
					// ICC profile. A parse failure only adds diagnostic 200 and leaves valid
					// unchanged.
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
		if (!ok) {
			valid = false;
			if (!full) {
				return ok;
			}
		}

		// check fonts
		boolean ok2 = checkFonts(_report, !full, damagedDoc);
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

		boolean valid = true;

		byte streamMarker[], endobjMarker[];
		try {
			// UTF-8 is always available in a JVM, so the exception is only turned into an
			// unchecked error.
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
			// Resume after the six bytes of "stream" so the same occurrence is not found again.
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
			// Bytes 62, 10, 13 and 32 are '>', LF, CR and space. A match preceded by any other
			// byte is not taken as a stream keyword (this includes the 'd' of "endstream") and is
			// skipped. A match also passes when CR or LF follows it.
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
			// Six is the length of "endobj". Each occurrence needs CR or LF directly in front, or
			// CR two bytes in front.
			searchstart = endobjpos + 6;
			objCoincidences++;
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

}
