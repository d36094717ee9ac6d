/*
 * Builds a single-page PDF whose page size comes from a rectangle's width and height, serializes
 * it, and returns a new PdfSignatureWriter loaded from those bytes. All objects are registered on
 * one writer: the Pages node, content stream, resources, page, catalog and info dictionary. The
 * trailer then points at the catalog and info.
 */
package welroren.secsignersigg;

import java.awt.Rectangle;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class creates a one page PDF document with a given mediabox.
 */
class PdfPageBuilder {

	public static PdfSignatureWriter createPagePdf(Rectangle mediaBox)
			throws ParseException, IOException {

		PdfSignatureWriter signer = new PdfSignatureWriter();

		// The box always starts at 0,0; the rectangle's x and y are not used.
		PdfArray mediaBoxArray = new PdfArray();
		mediaBoxArray.add(new PdfNumber(0));
		mediaBoxArray.add(new PdfNumber(0));
		mediaBoxArray.add(new PdfNumber(mediaBox.width));
		mediaBoxArray.add(new PdfNumber(mediaBox.height));

		PdfArray kidsArray = new PdfArray();

		PdfDictionary pageDictionary = new PdfDictionary(signer);
		pageDictionary.put("Type", new PdfName("/Pages"));
		pageDictionary.put("MediaBox", mediaBoxArray);
		// The kids array is filled only after the page object has been registered further below.
		pageDictionary.put("Kids", kidsArray);
		pageDictionary.put("Count", new PdfNumber(1));

		PdfDictionary catalog = new PdfDictionary(signer);
		catalog.put("Type", new PdfName("/Catalog"));
		// The value returned for the Pages dictionary is also used as the page's Parent.
		catalog.put("Pages", signer.addObject((PdfObject2) pageDictionary));

		// Die Create Page
		PdfDictionary contents = new PdfDictionary(signer);
		StringBuffer buffer = new StringBuffer();
		// The content sets a 0.1 line width, then twice saves state, clips to the full page with
		// the even-odd rule and restores, so nothing is drawn.
		buffer.append("0.1 w\n");
		buffer.append("q 0 0 " + mediaBox.width + " "
				+ mediaBox.height + " re W* n\n");
		buffer.append("Q\n");
		buffer.append("0.1 w\n");
		buffer.append("q 0 0 " + mediaBox.width + " "
				+ mediaBox.height + " re W* n\n");
		buffer.append("Q\n");
		contents.setStream(buffer.toString().getBytes("UTF-8"));

		PdfDictionary resources = new PdfDictionary(signer);
		PdfDictionary fonts = new PdfDictionary(signer);
		resources.put("Font", fonts);
		PdfArray procSet = new PdfArray();
		procSet.add(new PdfName("/PDF"));
		procSet.add(new PdfName("/Text"));
		resources.put("ProcSet", procSet);

		PdfDictionary page = new PdfDictionary(signer);
		page.put("Type", new PdfName("/Page"));
		page.put("MediaBox", mediaBoxArray);
		page.put("Contents", signer.addObject((PdfObject2) contents));
		page.put("Resources", signer.addObject((PdfObject2) resources));
		page.put("Parent", catalog.get("Pages"));
		kidsArray.add(signer.addObject((PdfObject2) page));

		// Schreibe die Info
		PdfDictionary infoDictionary = new PdfDictionary(signer);
		infoDictionary.put("Creator", new PdfString("Example PDF Writer"));
		infoDictionary.put("Producer", new PdfString("Example PDF Writer"));

		Date date = new Date();
		// Pattern Z gives an offset such as +0100; removing the last two digits and adding '00'
		// yields +01'00', so only the hour part of the offset is kept.
		String d = new SimpleDateFormat("yyyyMMddHHmmssZ").format(date);
		String datum = "D:" + d.substring(0, d.length() - 2) + "'00'";
		infoDictionary.put("CreationDate", new PdfString(datum));
		infoDictionary.put("ModDate", new PdfString(datum));

		PdfDictionary trailer = new PdfDictionary(signer);
		trailer.put("Root", signer.addObject((PdfObject2) catalog));
		trailer.put("Info", signer.addObject((PdfObject2) infoDictionary));

		signer.setTrailer(trailer);
		// The document is written out and read back, so the returned writer works on the
		// serialized bytes and not on the objects built here.
		byte[] precomputeOut = signer.toByteArray();
		return new PdfSignatureWriter(precomputeOut);
	}

}
