package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * Adds signature annotations to a PDF document and writes the incremental
 * update with its cross reference section.
 */
class PdfSignatureWriter implements AnnotationOwner {
	private final boolean strict = true;
	private boolean encrypted;
	private boolean checked;
	private String documentId;
	// image shown in the standard annotation
	private byte[] buffer;
	private PDFAnnotationDataItem annotationItem;
	private PdfDictionary trailer;
	private int nextObjectNumber;
	private Vector pendingObjects;
	public byte[] pdfBytes;

	private final void addSignatureAnnotation(PdfDictionary page,
			HashMap objects, PdfDictionary existingResources,
			PdfArray existingAnnotations, PdfArray existingFormFields,
			PdfArray existingProcSet, int sigdictnumber,
			AnnotationRect annotRect, Dimension sigImageDimension,
			String signerDN, String locationString, String reasonString,
			Date signingDate, String textPosition, boolean manualAnnotation,
			boolean manualRotation) throws ParseException, IOException {
		String XOBJECT_SIGICON = "SigIcon";
		String XOBJECT_IMG = "ImSig";
		String SIGNED_STRING = "Signed";

		PdfObject existingXObjectRsrc = existingResources.getResolved("XObject");
		if (existingXObjectRsrc instanceof PdfDictionary) {
			PdfDictionary xobj = (PdfDictionary) existingXObjectRsrc;

			DecimalFormat df = new DecimalFormat("00");

			String snr;

			// find names not yet used in the existing XObject resources
			for (int i = 0; xobj.get(XOBJECT_SIGICON) != null; i++) {
				snr = df.format(i);
				XOBJECT_SIGICON = "SigIcon" + snr;
				XOBJECT_IMG = "ImSig" + snr;
				SIGNED_STRING = "Signed" + snr;
			}
		}

		// graphic parts for the appearance stream

		boolean useflag = ((sigImageDimension != null) && (this.annotationItem
				.getPdfSigImage() != null));

		PdfIndirectObject sigImageObject = null;
		if (useflag) {
			PdfDictionary pd = createImageXObject(new Rectangle(0, 0,
					(int) sigImageDimension.width,
					(int) sigImageDimension.height),
					this.annotationItem.getPdfSigImage());
			// Object numbers are drawn from nextObjectNumber in creation order: the signature
			// image, the standard image, the annotation, the fonts and then the form XObject.
			// Every new object must also go into objects, or it is never written and gets no xref
			// entry.
			sigImageObject = new PdfIndirectObject(pd, nextObjectNumber++, 0);
			objects.put(new Integer(sigImageObject.getObjectNumber()),
					sigImageObject);
		}

		PdfIndirectObject signedImageObject = null;
		if (sigImageObject == null) {
			// The standard "Signed" image is only used when no signature image was built. If
			// buffer is null, the appearance gets no icon and the annotation is still produced.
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
		Rectangle annotBounds = new Rectangle((int) annotRect.getX(),
				(int) annotRect.getY(), (int) annotRect.getWidth(),
				(int) annotRect.getHeight());

		PdfPage pdfpage = annotRect.getPage();
		int degrees = pdfpage.getRotation();
		int cropWidth = 0;
		int cropHeight = 0;

		// The page rotation is undone only when the caller asks for it. Otherwise the rectangle is
		// used as given, in unrotated page space.
		if ((degrees != 0) && (manualRotation == true)) {

			double angle = -Math.toRadians(degrees);
			int x1 = (int) annotRect.getX();
			int y1 = (int) annotRect.getY();
			int x2 = (int) annotRect.getWidth();
			int y2 = (int) annotRect.getHeight();

			cropWidth = pdfpage.getCropWidth();
			cropHeight = pdfpage.getCropHeight();
			int centerWidth = cropWidth / 2;
			int centerHeight = cropHeight / 2;
			int shiftedX1 = x1 - centerWidth;
			int shiftedY1 = y1 - centerHeight;
			DecimalFormat dec = new DecimalFormat("#.########");
			String sinefresult = dec.format(Math.sin(angle));
			// Rounding sine and cosine to eight decimals turns values such as cos(90°) ≈ 6e-17
			// into exactly 0. This keeps the rotated corners at whole-number positions for right
			// angles.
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

			// The width and height fields here hold the second corner, not a size. The next step
			// relies on that.
			Rectangle newRectAngle = new Rectangle(rotatedX1, rotatedY1, x3, y3);
			annotBounds = newRectAngle;
		}

		// The annotation bounds carry two corners, x/y and width/height, so the box size is their
		// absolute difference. For example, x=100 and width=300 give a width of 200. Taking the
		// absolute value keeps a rotated box, whose corners may swap, positive.
		Dimension size = new Dimension(Math.abs(annotBounds.width
				- annotBounds.x), Math.abs(annotBounds.height
				- annotBounds.y));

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
			AffineTransform af = AffineTransform.getRotateInstance(
					-Math.toRadians(degrees), size.width / 2, size.height / 2);
			PdfArray MatrixTemp = new PdfArray();
			// Casting to int keeps only the whole parts of the rotation matrix. For multiples of
			// 90° these are exactly 0, 1 or -1.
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

		PdfDictionary annotationDict = new PdfDictionary(this);
		annotationDict.put("Subtype", new PdfName("/Widget"));
		annotationDict.put("Type", new PdfName("/Annot"));
		annotationDict.put("FT", new PdfName("/Sig"));
		annotationDict.put("T", new PdfString("Signatur_" + timestamp));
		annotationDict.put("V", new PdfReference(sigdictnumber));

		PdfArray annotarray = new PdfArray();

		// A zero-size Rect keeps the signature field in the form but makes it invisible on the
		// page. This happens when no annotation is displayed or a text annotation replaces it.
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
		// Flag 4 is the PDF Print flag, so the widget is printed with the page.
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

		StringBuffer sb = new StringBuffer();

		if (signerDN != null) {
			sb.append(signerDN);
		}

		if (locationString != null) {
			sb.append(locationString);
		}

		if (reasonString != null) {
			sb.append(reasonString);
		}

		// a character without a glyph name in this list requires the unicode font
		for (int i = 0; i < sb.length(); i++) {
			char value = sb.charAt(i);
			String x = CharFormatter.formatChar(value, 2);

			String arrayOfAcrobatSupported = "/A/Adieresis/B/C/D/E/Euro/F/G/H/I/J/K/L/M/N/O/Odieresis/P/Q/R/S/T/U/Udieresis/V/"
					+ "W/X/Y/Z/a/aacute/acircumflex/adieresis/agrave/ampersand/asciicircum/"
					+ "asciitilde/asterisk/at/b/backslash/braceleft/braceright/bracketleft/bracketright/"
					+ "c/colon/comma/d/degree/dollar/e/eacute/ecircumflex/egrave/eight/equal/exclam/f/"
					+ "five/four/g/germandbls/greater/h/hyphen/i/j/k/l/less/m/n/nine/numbersign/o/oacute/"
					+ "odieresis/ograve/one/p/parenleft/parenright/percent/period/plus/q/question/quotedblleft/"
					+ "quotesingle/r/s/section/semicolon/seven/six/slash/space/t/three/two/u/ucircumflex/udieresis/"
					+ "underscore/v/w/x/y/z/zero";
			// The leading slash makes the match start at a whole glyph name. A partial name can
			// still match, because the end of the name is not checked.
			if (arrayOfAcrobatSupported.indexOf("/" + x) < 0) {
				unicode = true;
				break;
			}

		}

		PdfDictionary fontDictionary = new PdfDictionary(this);

		List fontObjects = createFontObjects("/SF", unicode);
		for (Iterator it = fontObjects.iterator(); it.hasNext();) {
			PdfIndirectObject tmp = (PdfIndirectObject) it.next();
			objects.put(new Integer(tmp.getObjectNumber()), tmp);
		}
		// The first object in the list is the one the font resource refers to.
		PdfIndirectObject fontDescr = (PdfIndirectObject) fontObjects.get(0);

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

		int fontsize = 10;
		int marginleft = 16;
		int topfresult = 0;

		if (null != textPosition) {
			try {
				// The expected format is "ffhhvv": font size, then the left margin and the top
				// offset as percentages of the box. For example, "120510" gives size 12, 5 % of
				// the width from the left and 10 % of the height from the top. On any error the
				// message is only logged. Values already parsed before the failure, such as the
				// font size, are kept.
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
		// This is the baseline of the first line. Each following line moves down by one font size.
		int top = (int) size.height - fontsize - topfresult;

		// This leaves 5 units of right margin for wrapping.
		int sigTextWidth = (int) size.width - left - 5;

		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		// create text stream
		int i;

		Vector annotext = new Vector();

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

		if ((reasonString != null) && (!reasonString.equals(""))) {
			TextWrapper.addWrappedLines(manualAnnotation ? (VerificationMessages
					.getMessage(10120002) + ": " + reasonString)
					: reasonString, sigTextWidth,
					fontsize, annotext);
		}

		if ((locationString != null) && (!locationString.equals(""))) {
			TextWrapper
					.addWrappedLines(locationString, sigTextWidth,
							fontsize, annotext);
		}

		// Line order is fixed: the optional heading, signer, date, reason, then location.
		String[] annotlines = (String[]) annotext.toArray(new String[0]);

		StringBuffer textpart = new StringBuffer();

		for (i = 0; i < annotlines.length; i++) {

			textpart.append("q q ").append("\n");
			textpart.append("0 0 0 rg ").append("\n");
			textpart.append("BT ").append("\n");
			textpart.append("1 0 0 1 " + left + " " + top + " Tm ").append(
					"\n");
			top -= fontsize;
			textpart.append("/SF " + fontsize + " Tf ").append("\n");

			// Text is written hex-encoded, so parentheses and backslashes in names need no
			// escaping.
			textpart.append("<" + TextWrapper.encodeHex(annotlines[i]) + "> Tj ")
					.append("\n");
			textpart.append("ET Q Q ").append("\n").append("\n");

		}

		StringBuffer stream = new StringBuffer();

		// The frame and the "Signed" icon are drawn only when no signature image is used and the
		// background is not transparent. The text is drawn in both cases.
		if (useflag == false) {

			if (this.annotationItem.getPdfTransparentBackground() == false) {
				// outer rounded frame
				float l = 3.0F;
				float r = size.width;
				float b = 0.0F;
				float t = size.height - 4;

				// The outer frame is darker and shifted right and down relative to the inner one,
				// so together they look like a shadowed card. Corners are Bézier curves with a
				// radius of 17.6.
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
					// The 74×16 icon is placed 20 units from the right edge and 3 above the
					// bottom.
					stream.append(
							" q q 74 0 0 16 "
									+ (size.width - 74 - 20)
									+ " 3 cm /" + SIGNED_STRING
									+ " Do Q Q ").append("\n");
				}
			}

			stream.append(textpart);
		} else {
			int bondWidth = computeWidth(this.annotationItem);
			int bondHeight = computeWidth(this.annotationItem);
			// The image is scaled to fit the bond box while keeping its aspect ratio. For example,
			// a 200×100 image in a 100×100 box becomes 100×50.
			int sizeWidth = (int) Math.min(bondWidth, sigImageDimension.width
					/ ((float) sigImageDimension.height / bondHeight));
			int sizeHeight = (int) Math.min(bondHeight,
					sigImageDimension.height
							/ ((float) sigImageDimension.width / bondWidth));
			stream.append(
					" q q " + sizeWidth + " 0 0 " + sizeHeight
							+ " 0 0 cm /" + XOBJECT_IMG + " Do Q Q ")
					.append("\n");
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
	 * upperLimit is the byte offset in the file where this update begins. All xref offsets are
	 * computed from it.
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

		boolean valid = getValid();

		for (Iterator it = li.iterator(); it.hasNext();) {
			Integer i = (Integer) it.next();
			PdfIndirectObject obj = (PdfIndirectObject) objects.get(i);
			ByteArrayOutputStream str = new ByteArrayOutputStream();
			obj.writeObject(str, valid);
			byte[] arr = str.toByteArray();
			os.write(arr);
			// Each object is recorded at the offset before its bytes are added. After the loop,
			// upperLimit points just past the last object, which is where the xref section starts.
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

		if (checked == true) {
			xrefDictionary = new PdfDictionary(this);
			xrefDictionary.put("Type", new PdfName("/XRef"));
			PdfArray w = new PdfArray();
			// The field widths are 1 byte for the type, 4 bytes for the offset and 1 byte for the
			// generation. This is why generations above 255 are rejected and offsets must fit in
			// four bytes.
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
			// Object 0 is the head of the free list with generation 65535. Each written object
			// then gets its own one-entry subsection, so gaps in the numbering need no free
			// entries.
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

		if (checked == true) {
			// The xref stream takes the number after the highest written object. Its own entry
			// points at upperLimit, which is where it is written.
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
		// The new trailer must repeat Root, Info, ID and Encrypt. Readers take these from the
		// newest trailer.
		currentDictionary.put("Root", documentCatalogReference);

		if (trailer.get("Info") != null)
			currentDictionary.put("Info", trailer.get("Info"));
		if (trailer.get("ID") != null)
			currentDictionary.put("ID", trailer.get("ID"));
		// Encrypt is carried over only when getValid() holds, matching the mode the objects were
		// written in.
		if (getValid() && (trailer.get("Encrypt") != null))
			currentDictionary.put("Encrypt", trailer.get("Encrypt"));
		// Size is one more than the highest object number, counting the xref stream when there is
		// one.
		currentDictionary.put("Size",
				new PdfNumber(BigInteger.valueOf(maximumObjnum + 1)));

		// Prev chains this section to the earlier xref, so objects not rewritten are still found.
		if (oldStartxref > 0) {
			currentDictionary.put("Prev", new PdfNumber(oldStartxref));
		}

		if (checked == true) {
			xrefObject.write(os);
		} else {
			currentDictionary.write(os);
		}
		os.write("\nstartxref\n".getBytes("ISO-8859-1"));
		// startxref always equals upperLimit. This is the start of either the xref table or the
		// xref stream object.
		os.write(Integer.toString(upperLimit).getBytes("ISO-8859-1"));
		os.write("\n%%EOF\n".getBytes("ISO-8859-1"));

		byte[] out = os.toByteArray();

		return out;
	}

	public void setAnnotationData(PDFAnnotationDataItem annotationData) {

		// A null argument yields an item whose annotation is not displayed, so the signature field
		// gets a zero-size Rect.
		if (annotationData != null) {
			this.annotationItem = annotationData;

		} else {
			this.annotationItem = new PDFAnnotationDataItem();
			this.annotationItem.setPdfDisplayAnnotation(false);
		}
	}

}
