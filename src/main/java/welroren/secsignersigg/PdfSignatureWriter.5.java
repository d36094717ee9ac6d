package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

import welroren.pdf.PDFAnnotationDataItem;

class PdfSignatureWriter implements AnnotationOwner
{
	private String documentId;
	private HashMap xrefEntries;
	private HashMap fontMap;
	private String headerVersion;
	private int objectCount;
	private boolean encrypted;
	private boolean checked;
	private Vector xrefSections;
	private PdfDictionary trailer;
	private Vector trailers;
	private ArrayList signatureDicts;
	private int nextObjectNumber;

	public byte[] pdfBytes;
	private final boolean strict = true;

	private int byteRangeStart;
	private int byteRangeEnd;
	private int byteRangeRemainder;

	private ArrayList pages;

	private PDFAnnotationDataItem annotationItem;
	private PdfDictionary previousTrailer;
	
	/**
	 * Appends an incremental update holding the signature dictionary, annotations, resources and
	 * catalog copies, then fixes the byte range in place. Encrypted, linearized or
	 * stream-xref-only documents are first rewritten as a plain file, which is refused if the
	 * document already carries a signature because rewriting would invalidate it.
	 */
	private final byte[] createSignedDocument(int signatureLength, String producer, Date signingDate)
			throws ParseException, IOException {
		int startXref = objectCount;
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
			
			// Every object must be in memory before the rewrite, since writeDocument emits only
			// the loaded map.
			if (xrefEntries.size() != fontMap.size()) {
				loadAllObjects();
			}
			
			if (getValid()) {
				PdfDictionary acroForm = getAcroForm();
				xrefEntries.remove(new Integer(acroForm.getObjectNumber()));
				fontMap.remove(new Integer(acroForm.getObjectNumber()));
			}
			
			if (getRepaired()) {
				PdfDictionary openAction = getOpenAction();
				xrefEntries.remove(new Integer(openAction.getObjectNumber()));
				fontMap.remove(new Integer(openAction.getObjectNumber()));
			}

			if (null == trailer) {
				trailer = new PdfDictionary(this);	
			}
			
			if (getValid()) {
				for (int i = 0; i < trailers.size(); i++) {
					((PdfDictionary) trailers.get(i)).remove("Encrypt");
				}
				trailer.remove("Encrypt");
				encrypted = false;
			}
			
			// Object and xref streams are dropped because the rewritten file uses a classic xref
			// table and all compressed objects were loaded above.
			Log.info("PDF document probably uses objectstreams 'ObjStm'. Will remove object streams and xref streams.");
			
			ArrayList list = new ArrayList(fontMap.values());
				
			for (int i = 0; i < list.size(); i++) {
				PdfIndirectObject indirect = (PdfIndirectObject) list.get(i);
				PdfObject2 valu = indirect.getValue();
				if (valu instanceof PdfDictionary) {
					PdfDictionary dict = (PdfDictionary) valu;
					PdfObject type = dict.get("Type");
					if (null != type && (type.equals("ObjStm") || type.equals("XRef"))) {
						Log.info("Removed object " + dict.getObjectNumber() + " with type '" + type + "' from objects offset list.");
						xrefEntries.remove(new Integer(dict.getObjectNumber()));
						fontMap.remove(new Integer(dict.getObjectNumber()));
					}
				}
			}
			
			checked = false;
			
			Log.info("PDF document will be re-encoded. New xref offset will be looked up.");
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			writeDocument(bout, headerVersion, fontMap, trailer);
			byte[] newPdf = bout.toByteArray();
			bout = null;
			// The update must point back to the xref of the rewritten bytes, not of the original
			// file.
			startXref = findStartXref(newPdf, false);
			pdfBytes = newPdf;
		}
		
		HashMap list = new HashMap(); 

		Dimension defaultDimension = getDefaultDimension();
		Dimension linkDimension = getLinkDimension();
		AnnotationRect rect = computeSignatureRect(annotationItem, linkDimension);
		PdfDictionary cloneCatalog = (PdfDictionary) trailer.getResolved("Root").copy();
		PdfPage dummyPage = rect.getPage();
		PdfDictionary clonePage = (PdfDictionary) dummyPage.getDictionary().copy();
		Rectangle mediaRect = dummyPage.getMediaBox();

		PdfReference ref = null;
		
		PdfObject obj = null;
		boolean annotsIsReference = false;
		boolean appended = false;
		
		if (annotationItem != null) {
			int pos = annotationItem.getPdfSigPosition();
			if (annotationItem.getPdfDisplayAnnotation()
					&& (pos >= 13) && (pos <= 18)) {
				appended = true;
			}
		}
		
		if (appended) {
			
			PdfObject parent = clonePage.get("Parent");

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
	
			// When Kids is indirect, the array is stored as its own object and Count follows the
			// new number of kids.
			if (cloneParent.get("Kids") instanceof PdfReference) {
				PdfArray kids = (PdfArray) cloneParent.get("Kids").copy();
				kids.add(new PdfReference(newPage.getObjectNumber()));
				ind = new PdfIndirectObject(kids);
				list.put(new Integer(ind.getObjectNumber()), ind);
				PdfNumber count = new PdfNumber(kids.size());
				cloneParent.put("Count", count);
			} else {
				PdfArray kids = (PdfArray) cloneParent.get("Kids");
				kids.add(new PdfReference(newPage.getObjectNumber()));
				cloneParent.put("Kids", kids);
				PdfNumber count = new PdfNumber(kids.size());
				cloneParent.put("Count", count);
			}

			clonePage = newPage;
		} 

		obj = clonePage.get("Annots");

		if (obj != null) {
			
			if (obj instanceof PdfReference) {
				ref = (PdfReference) obj;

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
			// A direct Annots array gets its own object number so the page can refer to it.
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
		clonePage.put("Annots", new PdfReference(annots.getObjectNumber(), annots.getGenerationNumber())); 
		
		boolean resourcesisReference = false;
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
		if (ressources instanceof PdfDictionary) {
			resources = (PdfDictionary) ((PdfDictionary) ressources).copy();
			if (!resourcesisReference) {
				// On an appended page the resources already have an object number from the new
				// page.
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

		PdfArray procSets = new PdfArray();
		procSets.add(new PdfName("/PDF"));
		procSets.add(new PdfName("/Text"));
		procSets.add(new PdfName("/ImageB"));
		procSets.add(new PdfName("/ImageC"));
		procSets.add(new PdfName("/ImageI"));
		
		if (annotationItem.getPdfLinkImage() != null) {
			addLinkAnnotation(clonePage, list, resources, procSets, annots, rect, defaultDimension, linkDimension);
		}
		
		if (signingDate == null) {
			signingDate = new Date();
		}
		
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
		
		addSignatureAnnotation(clonePage, list, resources, annots,
				signatureFields, procSets, signatureDictIndirect.getObjectNumber(),
				rect, defaultDimension, producer, reason, location, signingDate,
				textSizePos, annotText, rotate);

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmssZ"); 
		String signatureDate = "D:" + simpleDateFormat.format(signingDate);
		// PDF dates write the zone offset as HH'mm'
		signatureDate = signatureDate.substring(0, signatureDate.length() - 2) + "'"
				+ signatureDate.substring(signatureDate.length() - 2) + "'";
		
		PdfObject pdfObject = new PdfString(signatureDate);
		signatureDict.put("M", pdfObject);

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
		new Random().nextBytes(signature);

		HexString hex = new HexString(signature);
		signatureDict.put("Contents", hex);

		PdfArray arrayList = new PdfArray();
		// Placeholder values are made larger than any real offset so their printed width is at
		// least that of the final numbers; the later in-place rewrite pads with blanks and must
		// not grow the dictionary.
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
		// An existing form is copied and its Fields extended with the new signature fields,
		// avoiding duplicates; without a form a new one is built.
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

	  		// SigFlags 3 marks the document as containing signatures that must be kept on
	  		// append-only edits.
	  		dummyAcroForm.put("SigFlags", new PdfNumber(3));
	  		dummyAcroForm.put("Fields", annots);

	  		cloneCatalog.put("AcroForm", dummyAcroForm);
		} 

		ind = new PdfIndirectObject(cloneCatalog);
		list.put(new Integer(ind.getObjectNumber()), ind);

		ind = new PdfIndirectObject(clonePage);
		list.put(new Integer(ind.getObjectNumber()), ind);

		byte[] pdfbytes2 = pdfBytes;

		// Recorded so the signature count includes this signature.
		if (null == signatureDicts)
			signatureDicts = new ArrayList();
		signatureDicts.add(signatureDict);
		
		PdfDictionary newTrl = trailer;
		byte[] supplementUpdate = writeDocumentBytes(list, newTrl,
				newTrl.get("Root"), pdfbytes2.length, startXref);

		String hexSignature = Hex.encode(signature);
		int signaturePos = ByteUtil.indexOf(hexSignature.getBytes("UTF-8"),
				supplementUpdate);

		if (0 > signaturePos) {
			throw new ParseException("Signature field disappeared from PDF.", 0);
		}

		// The signature hex sits inside "<...>", so the first excluded byte is the "<" one
		// position before the hex digits; offsets are shifted by the original file length because
		// the update is appended after it.
		byteRangeStart = signaturePos - 1 + pdfbytes2.length;
		// The excluded gap spans "<", 2 * signatureLength hex digits and ">"; e.g. signatureLength
		// 4096 at signaturePos 100 excludes 8194 bytes starting at offset 99 of the update.
		byteRangeEnd = signaturePos + 2 * signatureLength + 1 + pdfbytes2.length;
		// Bytes of the update after the closing ">" up to its end form the second covered range.
		byteRangeRemainder = supplementUpdate.length - signaturePos
				- 2 * signatureLength - 1;

		int start = ByteUtil.indexOf(ByteUtil.concat("/ByteRange ".getBytes("UTF-8"), byteArrayList), supplementUpdate);
		if (0 > start) {
			throw new ParseException("ByteRange field disappeared from PDF.", 0);
		}
		
		int end  = ByteUtil.indexOf("]".getBytes("UTF-8"), supplementUpdate, start);
		if (0 > end) {
			throw new ParseException("ByteRange end disappeared from PDF.", 0);
		}
				
		String replaceRange = " 0 " + byteRangeStart + " " + byteRangeEnd + " " + byteRangeRemainder;
		// Offset 12 skips "/ByteRange [" (11 bytes of "/ByteRange " plus "["); the blank padding
		// keeps every byte after it, including the signature gap, at its computed position.
		char[] fillblank = new char[end - start - 12 - replaceRange.length()];
		for (int i = 0; i < fillblank.length; i++) {
			fillblank[i] = ' ';
		}
		
		byte[] rangeBytes = (replaceRange + new String(fillblank)).getBytes("UTF-8");
		// The rewrite is done in place so the xref offsets written into the update stay valid.
		System.arraycopy(rangeBytes, 0, supplementUpdate, start + 12, rangeBytes.length);
		byte[] supplementUpdate1 = new byte[pdfbytes2.length + supplementUpdate.length];
		
		System.arraycopy(pdfbytes2, 0, supplementUpdate1, 0, pdfbytes2.length);
		System.arraycopy(supplementUpdate, 0, supplementUpdate1, pdfbytes2.length, supplementUpdate.length);
		
		byte[] supplementUpdateHelper = supplementUpdate1;
		
		// pdfBytes keeps the full document including the placeholder gap, which insertSignature
		// later overwrites.
		pdfBytes = supplementUpdate1;
		
		// The returned bytes are the two covered ranges joined, with the gap removed; this is what
		// gets signed.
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
		return createSignedDocument( signatureLength, producer, signingDate );
	}
	
	public void insertSignature( byte[] pcs7Signature )
			throws SecPkiException {
		// The gap width includes the "<" and ">" delimiters, hence the minus 2 below.
		int temp = byteRangeEnd - byteRangeStart;
		String hex = Hex.encode( pcs7Signature );
		if (hex.length() > temp - 2) {
			throw new SecPkiException("Gap to short to insert signature: "
					+ temp + " < " + hex.length());
		}
		// Shorter signatures are padded with zeros so the gap is filled exactly and the byte
		// ranges remain correct.
		for (int i = hex.length(); i < temp - 2; i++) {
			hex += "0";
		}
		byte[] trippel;
		try {
			trippel = ("<" + hex + ">").getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new SecPkiException("UTF-8 is unknown in PDF parser.");
		}
		// Written at byteRangeStart, so the "<" lands on the first byte outside the covered
		// ranges.
		System.arraycopy(trippel, 0, pdfBytes, byteRangeStart, trippel.length);
	}

	public PdfIndirectObject getObject(int number) throws ParseException {
		return loadObject(number, true);
	}

	/**
	 * Objects are looked up in the loaded map first, then located through the xref entry;
	 * compressed entries are unpacked from their object stream and looked up again. A zero offset
	 * only logs a warning and ends in the not-found exception.
	 */
	public PdfIndirectObject loadObject(int number, boolean load)
			throws ParseException {
		PdfIndirectObject indirect = (PdfIndirectObject) fontMap
				.get(new Integer(number));
		if (null == indirect) {
			XrefEntry entry = (XrefEntry) xrefEntries.get(new Integer(number));
			if (entry == null)
				throw new ParseException("Offset of referenced PDF object "
						+ number + " is unknown.", 0);

			if (entry.isFree()) {
				indirect = new PdfIndirectObject(null);
			} else if (entry.isCompressed()) {
				readObjectStreamEntry((PdfDictionary) getObject(entry.getStreamObjectNumber())
						.getValue(), entry.getIndexInStream());
				indirect = getObject(number);
			} else {
				int fileOffset = entry.getOffset();
				if (fileOffset > 0) {
					indirect = PdfIndirectObject.parseIndirectObject(new PdfInput(pdfBytes,
							 fileOffset, pdfBytes.length
							- fileOffset), this, false);
					// With load false the parsed object is returned without being cached.
					if (load) {
						fontMap.put(new Integer(number), indirect);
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
		fontMap.remove(new Integer(number));
	}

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

	public void write(OutputStream out) throws IOException, ParseException {
		if (null != pdfBytes) {
			out.write(pdfBytes);
		} else {
			if (xrefEntries.size() != fontMap.size()) {
				loadAllObjects();
			}
			if (null == trailer) {
				trailer = new PdfDictionary(this);	
			}
			writeDocument(out, headerVersion, fontMap, trailer);
		}
	}

	/**
	 * Writes a complete file with one xref subsection starting at object 0; gaps between object
	 * numbers are filled with free entries so each entry line matches its object number.
	 */
	private final void writeDocument(OutputStream out, String headerVersion,
			HashMap objectList, PdfDictionary trailer) throws IOException, ParseException {
		out.write(("%PDF-" + headerVersion + "\n").getBytes("ISO-8859-1"));
		// A comment line of bytes above 127 after the header marks the file as binary.
		byte[] many = { '%', (byte) 0xe2, (byte) 0xe3, (byte) 0xab, (byte) 0xde, (byte) 0xca, '\n'};
		out.write(many);
		LinkedList list = new LinkedList(objectList.keySet());
		Collections.sort(list);
		Iterator iterator = list.iterator();
		HashMap numbers = new HashMap();
		// Byte offset after the header: "%PDF-" plus newline is 6 bytes, then the version and the
		// marker line.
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
		// Object 0 is always the head of the free list with generation 65535.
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
		trailer.put("Size", new PdfNumber(BigInteger
				.valueOf(part + 1)));
		// Prev is removed because the rewritten file has a single xref section.
		trailer.remove("Prev");
		trailer.write(out);
		out.write("\nstartxref\n".getBytes("ISO-8859-1"));
		out.write(Integer.toString(offsetxref).getBytes("ISO-8859-1"));
		out.write("\n%%EOF\n".getBytes("ISO-8859-1"));
	}
	
	public boolean isSigned() {
		return getSignatureCount() > 0;
	}

	// Checks whether a line break starts at the given position.
	private final boolean isEolAt(byte[] pdf, int pos) {
		if (pos >= pdf.length)
			return false;
		// Either CR or LF alone counts as a line break.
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
}
