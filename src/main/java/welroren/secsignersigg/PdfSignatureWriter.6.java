package welroren.secsignersigg;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

class PdfSignatureWriter implements AnnotationOwner {
	public byte[] pdfBytes;
	private final boolean strict = true;
	private boolean encrypted;
	private String documentId;
	private boolean checked;
	private HashMap xrefEntries;
	private Vector pendingObjects;
	private PdfDictionary trailer;
	private Vector trailers;

	/**
	 * Checks the whole pdf document for PDF/A compliance.
	 */
	private final boolean checkDocument(byte[] document, Vector diagnostics,
			boolean failFast, boolean pdfA2) {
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

		// The 7 bytes after '%' are the header text, e.g. "PDF-1.4", so version[6] holds the minor
		// version digit.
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
			// When byte 8 is CR and byte 9 is LF, the two-byte EOL moves the expected '%' comment
			// line from byte 9 to byte 10.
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

		if (trailer.get("ID") == null) {

			diagnostics.add(new Diagnostic(20,
					"trailer has no ID entry"));

			valid = false;
			if (failFast) {
				return false;
			}
		}

		// The catalog and trailer-ID checks below run only for PDF/A-1; PDF/A-2 checks nothing but
		// the header here.
		if (!pdfA2) {
			PdfReference rootRef = (PdfReference) trailer.get("Root");
			if (rootRef != null) {
				PdfIndirectObject catalogIo;
				PdfDictionary catalog;
				try {
					catalogIo = getObject(rootRef.getObjectNumber());
					catalog = (PdfDictionary) catalogIo.getValue();

					// The catalog is checked with the PDF/A-1 rules, which match this branch.
					checkCatalog(catalog, diagnostics, failFast, false);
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
					// The entries are compared by position, as many times as there are in the
					// first ID array. An entry of a different type in a later trailer also counts
					// as a mismatch.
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
				// Each later trailer's Root catalog is checked for OCProperties and AA; the first
				// trailer's catalog is checked above.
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

		for (Iterator iter = pendingObjects.iterator(); iter.hasNext();) {
			Integer offset = (Integer) iter.next();

			// offset points at an "xref" keyword; the entry table starts right after its 4 bytes,
			// so an offset of 100 gives a start of 104.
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

			// The section runs up to the next "trailer" keyword after its start; when none is
			// found (result not above 0) the section's layout is not checked.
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
				// Leading whitespace is skipped to reach the first subsection header line, and the
				// scan stops at the first CR or LF.
				while (Character.isWhitespace((char) xrefbytes[c])) {
					c++;
				}
				int lineStart = c;
				while (xrefbytes[c] != 0xa && xrefbytes[c] != 0xd) {
					if (xrefbytes[c] == ' ') {
						singleSpaceTested = true;
						// Two spaces in a row mean the fields on the header line are not separated
						// by exactly one space.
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
				// A header line with no space at all has no separated fields, so it gets the same
				// error.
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
				for (int i = 0; i < xrefbytes.length; i++) {
					// A letter in the xref bytes is taken as an entry type, after which only
					// spaces and then an EOL marker may follow on that line.
					if (Character.isLetter((char) xrefbytes[i])) {
						// after the entry type, skip spaces and expect an EOL marker
						while (xrefbytes[i + 1] == ' ') {
							i++;
						}
						if (!isEolAt(xrefbytes, i + 1)) {
							// This is only a warning, so it does not change the result.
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
	 * Runs the checks on the document catalog. pdfA2 chooses between the PDF/A-2 rules and the
	 * PDF/A-1 rules. Lang and a missing OutputIntents are only reported as warnings.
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
				// With at most two entries allowed and at least one of UR3 or DocMDP required, a
				// Perms dictionary holding one of them plus an unknown key still passes.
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

				byte[] data = metadataDictionary.getStreamData();
				try {
					// The XMP packet is checked even when a Filter was reported, so without
					// failFast the stream data is read as it stands.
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
			// A missing Metadata entry is an error for PDF/A-2 and only a warning for PDF/A-1.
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

		PdfObject outputIntentsObject = catalog.getResolved("OutputIntents");
		if (outputIntentsObject != null) {
			if (outputIntentsObject instanceof PdfArray) {
				PdfArray outputIntents = (PdfArray) outputIntentsObject;
				for (int i = 0; i < outputIntents.size(); i++) {
					PdfObject obj = outputIntents.get(i);

					// An array entry may be a reference; it is resolved to its dictionary before
					// the S and DestOutputProfile entries are read.
					if (obj instanceof PdfReference) {
						PdfIndirectObject arrayEntry = getObject(((PdfReference) obj)
								.getObjectNumber());
						obj = ((PdfDictionary) arrayEntry.getValue());
					}
					if (obj instanceof PdfDictionary) {
						PdfDictionary dict = (PdfDictionary) obj;
						PdfName s = (PdfName) (dict.get("S"));
						if (s != null) {
							// Any S value other than GTS_PDFA1 is reported as a warning but still
							// fails the check.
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
									.getStreamData();
							ICC_Profile iccProfile;
							try {
								// The profile counts as valid only when both the ICC_Profile and
								// an ICC_ColorSpace can be built from its bytes; anything thrown
								// becomes a warning.
								iccProfile = ICC_Profile.getInstance(iccData);
								// creating a colorspace fails on corrupt profile data
								new ICC_ColorSpace(iccProfile);
								// outputIntentsFound starts false and is never set here, so the
								// 503 diagnostic is never added.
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
			// The subtypes allowed in both versions; PDF/A-2 adds FileAttachment, Polygon,
			// PolyLine, Caret, Watermark and Redact.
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

		// An AA or A entry that cannot be resolved is treated as if it were absent.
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
			// This cast needs the resolved A entry to be a dictionary or null.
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

		if (pdfA2 == false && aaAction != null) {
			if (aaAction instanceof PdfDictionary) {
				PdfDictionary aaDict = (PdfDictionary) aaAction;
				Iterator i = aaDict.keyIterator();

				while (i.hasNext()) {
					String key = (String) i.next();
					PdfObject obj = aaDict.get(key);
					// Only AA values given as references are resolved and checked for JS;
					// dictionaries placed directly in AA are not checked.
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
			// This lookup relies on Diagnostic equality matching on code 407, so the warning is
			// added only once per diagnostics list.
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
			// Interpolate must be a PdfBoolean here; only a value of true is an error.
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

}
