package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.math.BigInteger;
import java.util.HashMap;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * Builds PDF annotation objects (comment, stamp and link) for a page.
 */

class PdfSignatureWriter implements AnnotationOwner {

	/**
	 * Rejects any image that is not JPEG with offset -6; decoding errors are also reported as
	 * ParseException.
	 */
	private final Dimension getImageDimension(byte[] imageData)
			throws java.text.ParseException {
		// format 1 is JPEG, the only one that can be embedded
		if (ImageFormatDetector.detectFormat(imageData) != 1) {
			throw new java.text.ParseException(
					"Annotations image is not a jpeg image. Other types cant be embedded",
					-6);
		}
		try {
			JpegRasterImage image = (JpegRasterImage) ImageDecoder
					.decode(imageData);
			return new Dimension(image.getWidth(), image.getHeight());
		} catch (Exception ex) {
			throw new java.text.ParseException("Cannot parse imagedata: " + ex,
					-6);
		}
	}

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

		// Colour space 1 maps to RGB, 3 to CMYK; every other value falls back to gray.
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

	private final void addLinkAnnotation(PdfDictionary pdfPageDict,
			HashMap anotherObjects, PdfDictionary catalogDic,
			PdfArray anotherArrAnnotsPAGE, PdfArray arrayAnnotations,
			AnnotationRect annRect, Dimension sizeOfComment, Dimension imageDim)
			throws java.text.ParseException,
			java.io.UnsupportedEncodingException {
		// Without image dimensions no stamp or link is created and nothing is added.
		if (imageDim != null) {
			int imageWidth = imageDim.width;
			int imageHeight = imageDim.height;
			int yOffset = 0;
			if (sizeOfComment != null) {
				// A comment shorter than 70 units pushes the image down by the difference; e.g.
				// height 50 gives an offset of 20, and a taller comment gives 0.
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
			// The rectangle's width and height fields hold corner coordinates, so subtracting the
			// origin gives the true size; e.g. x 120, width field 220 gives an image box width of
			// 100.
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

			pdfAnnotLinkDict.put("Matrix", matrixArray);
			pdfAnnotDict.put("Matrix", matrixArray);

			PdfArray borderArray = new PdfArray();
			borderArray.add(new PdfNumber(0));
			borderArray.add(new PdfNumber(0));
			borderArray.add(new PdfNumber(0));
			pdfAnnotLinkDict.put("Border", borderArray);
			pdfAnnotDict.put("Border", borderArray);

			PdfArray linkRectArray = new PdfArray();
			linkRectArray.add(new PdfNumber(bbox.x));
			// Together with the next lines this writes the corners as lower-left x, top y, right
			// x, bottom y, taking the top as bbox.y plus the image height.
			linkRectArray.add(new PdfNumber(bbox.y + imageHeight));
			linkRectArray.add(new PdfNumber(bbox.width));
			linkRectArray.add(new PdfNumber(bbox.y));

			pdfAnnotLinkDict.put("Rect", linkRectArray);
			// The stamp and the link share one rectangle, so the clickable area covers exactly the
			// drawn image.
			pdfAnnotDict.put("Rect", linkRectArray);


			PdfDictionary pdfActionDict = new PdfDictionary(this);
			pdfActionDict.put("Type", new PdfName("/Action"));
			pdfActionDict
					.put("S", new PdfName("/URI"));
			pdfActionDict.put("URI", new PdfString(
					annotationItem.getPdfLinkUrl()));
			pdfAnnotLinkDict.put("A", pdfActionDict);

			String pageAppearance = "";
			StringBuffer sbContents = new StringBuffer(pageAppearance);
			// The cm operator scales the unit square to the image size, so the image is drawn at
			// its pixel size in user space.
			sbContents.append("q q " + imageWidth + " 0 0 " + imageHeight
					+ " 0 0 cm\n");
			// The name used here must match the key put in the XObject resources below, or the
			// form draws nothing.
			sbContents.append("/ImLink Do\n");
			sbContents.append("Q Q\n");

			PdfDictionary formDict = new PdfDictionary(this);
			formDict.put("Type", new PdfName("/XObject"));
			formDict.put("Subtype", new PdfName("/Form"));
			formDict.put("FormType", new PdfNumber(1));
			formDict.put("BBox", rectArray);
			formDict.put("Matrix", matrixArray);
			formDict.setStream(sbContents.toString().getBytes("UTF-8"));

			// The image dictionary receives the image box, so its Width and Height are the size
			// taken from the corners, not the decoded pixel size.
			PdfDictionary imageDic = createImageXObject(imageBBox,
					annotationItem.getPdfLinkImage());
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

			// The image object is numbered before the form that refers to it; each object takes
			// the next number from the shared counter.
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

			// These go into the list passed in by the caller rather than the page annotation array
			// that the comment method fills.
			arrayAnnotations.add(new PdfReference(annotObj));
			arrayAnnotations.add(new PdfReference(annotLinkObj));
		}
	}

	private final void addCommentAnnotation(PdfDictionary pdfPageDict,
			HashMap anotherObjects, PdfArray anotherArrAnnotsPAGE,
			AnnotationRect annRect, String signer, java.util.Date date,
			String comment) throws java.text.ParseException {
		PdfDictionary pdfAnnotDict = new PdfDictionary(this);
		pdfAnnotDict.put("Subtype", new PdfName("/Text"));
		pdfAnnotDict.put("Name", new PdfName("/Comment"));

		PdfArray rectArray = new PdfArray();
		rectArray.add(new PdfNumber(BigInteger.valueOf((int) annRect.getX1())));
		rectArray.add(new PdfNumber(BigInteger.valueOf((int) annRect.getY1())));
		rectArray.add(new PdfNumber(BigInteger.valueOf((int) annRect.getX2())));
		rectArray.add(new PdfNumber(BigInteger.valueOf((int) annRect.getY2())));

		pdfAnnotDict.put("Rect", rectArray);

		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
				"dd.MM.yyyy', ' HH:mm");

		// The text lines are separated by carriage returns; the date reads as day, month, year,
		// then hours and minutes.
		PdfString contents = new PdfString(comment + "\r" + signer + "\r"
				+ sdf.format(date) + " Uhr");
		// UTF-16 lets signer names and comments carry characters beyond the PDF default encoding.
		contents.setEncoding("UTF-16");
		pdfAnnotDict.put("Contents", contents);

		pdfAnnotDict.put("P", new PdfReference(pdfPageDict
				.getObjectNumber(), pdfPageDict.getGenerationNumber()));

		// The object is registered under its own number so it can be written out and referenced
		// from the page's annotation array.
		PdfIndirectObject annotObj = new PdfIndirectObject(pdfAnnotDict,
				nextObjectNumber++, 0);
		anotherObjects.put(new Integer(annotObj.getObjectNumber()), annotObj);
		anotherArrAnnotsPAGE.add(new PdfReference(annotObj
				.getObjectNumber()));
	}

	private String documentId;

	private PdfDictionary trailer;

	private HashMap xrefEntries;

	private int nextObjectNumber;

	private PDFAnnotationDataItem annotationItem;
}
