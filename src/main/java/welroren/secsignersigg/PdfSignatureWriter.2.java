package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * this class reads a pdf file and gets information
 * about contained signatures.
 */
class PdfSignatureWriter implements AnnotationOwner {
  public byte[] pdfBytes;

  private final boolean strict = true;

  private boolean encrypted;

  private boolean checked;

  private ArrayList signatureDicts;

  private ArrayList fieldList;

  private HashMap xrefEntries;

  private HashMap fontMap;

  private int objectCount, nextObjectNumber;

  private PdfDictionary trailer;

  private int byteRangeStart, byteRangeEnd;

  private HashMap fieldCache;

  private ArrayList pages;

  private PDFAnnotationDataItem annotationItem;

  private HashMap cache = new HashMap();
    private String documentId;

  /**
   * parses the pdf document to get all embedded signatures
   */
  private final void parseSignatures() throws ParseException {
    if (signatureDicts == null) collectSignatureFields();
    fieldList = new ArrayList();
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
          final PdfObject certData = certEntry instanceof PdfArray ? ((PdfArray)certEntry).get(0) : certEntry;
          if (certData instanceof HexString) {
            certBytes = ((HexString)certData).getDecodedBytes();
          } else if (certData instanceof PdfString) {
            certBytes = ((PdfString)certData).getBytes();
          }
        }

      // The sums are widened to long so that large offsets cannot wrap around and slip past the
      // check. For example, 2000000000 + 500000000 overflows an int to a negative value but stays
      // positive as a long.
      if (off1 < 0 || len1 < 0 || off2 < 0 || len2 < 0
          || (long)off1 + len1 > pdfBytes.length || (long)off2 + len2 > pdfBytes.length) {
        throw new ParseException("ByteRange of signature #" + i + " in signature dictionary " +
                "with number " + objNumber + " lies outside of the document. " +
                "The signature is invalid.", 0);
      }

      // The signature covers the whole file only when the second byte range ends exactly at the
      // last byte. Otherwise it covers an earlier revision that later updates were appended to.
      final boolean isFullPdfSignature = off2 + len2 == pdfBytes.length;
      if (off2 + len2 - 1 > pdfBytes.length) {
        throw new ParseException("ByteRange of signature #" + i + " in signature dictionary " +
                "with number " + objNumber + " points behind the end of document. " +
                "The signature is invalid.", 0);
      }

        //check %%EOF
        int tc = off2 + len2;
        // Trailing CR/LF bytes after the end marker are skipped. Afterwards tc points just past
        // the last non-newline byte, which must be the end of "%%EOF".
        while (tc > 0 && (pdfBytes[tc-1] == '\n' || pdfBytes[tc-1] == '\r')) {
            tc--;
        }
        final byte[] checkEof = new byte[5];
        // At least five bytes must precede tc, or the copy of the marker below would start at a
        // negative index.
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

      // The signed data is the two ranges joined together, leaving out the gap that holds
      // /Contents. For example, off1=0, len1=100, off2=200, len2=50 gives 150 bytes.
      final byte[] signedContents = new byte[len1 + len2];
      System.arraycopy(pdfBytes, off1, signedContents, 0, len1);
      System.arraycopy(pdfBytes, off2, signedContents, len1, len2);

        LiabilityChecker checker = null;
        // For adbe.x509.rsa_sha1 the checker is built from the signed bytes. For the other
        // accepted sub filters it is built from the PKCS#7 blob in /Contents.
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
            // A blob without any SignerInfo is rejected. More than one SignerInfo is only logged,
            // and parsing goes on.
            final int signerCount = checker.getSignerCount();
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
          signingTimeString = ((PdfString) o).getString();
        }
        final String s = signingTimeString;
        if (s.charAt(0) != 'D' && s.charAt(1) != ':') {
            Log.warn("Signing time of signature #" + i + " has an invalid format" +
                            " \"" + signingTimeString +
                            "\" and may not be accepted.");
        } else {
            // Drops the "D:" prefix, leaving only the date and time digits and the zone for the
            // parser.
            signingTimeString = signingTimeString.substring(2);
        }

          // date/time might be formated like: YYYYMMDDHHmmss, or YYYYMMDDHHmmssZ, or YYYYMMDDHHmmss'<+/-tz offset in hours>'<tz offset in minutes>'

            String format;
            final int stringLength = signingTimeString.length();
            // An offset written as +HH'mm' has its apostrophes removed so that the Z pattern can
            // read it. For example, "...+01'00'" becomes "...+0100".
            if (signingTimeString.charAt(stringLength - 1) == '\'' && signingTimeString.charAt(stringLength - 4) == '\'') {
                signingTimeString = signingTimeString.substring(0, stringLength-4) + signingTimeString.substring(stringLength-3, stringLength-1);
                format = "yyyyMMddHHmmssZ";
            } else if (signingTimeString.charAt(stringLength - 1) == 'Z') {
                // A trailing Z means UTC. It is cut off, and the string is parsed in the GMT zone
                // set below.
                signingTimeString = signingTimeString.substring(0, stringLength-1);
                format = "yyyyMMddHHmmss";
            } else {
                // Any other ending is expected to carry an RFC 822 style offset already, such as
                // +0100. If it does not, parsing fails, the error is logged and signingTime stays
                // null.
                format = "yyyyMMddHHmmssZ";
            }
        final SimpleDateFormat sdf = new SimpleDateFormat(format);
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

        final PdfSignature sig = new PdfSignature(pdfDocument, signedContents,
                checker, sigBytes, certBytes, objNumber, signingTime, subFilter != null ?
                        subFilter.getName() : null, dict, isFullPdfSignature);

      fieldList.add(sig);
    }
    // An empty result is an error, so getSignatures never returns an empty array.
    if (fieldList.isEmpty()) {
    	throw new ParseException("No signature found in this PDF document.", 0);
    }
    // Signatures are ordered by SignatureDateComparator, so the order does not follow their
    // position in the file.
    Collections.sort(fieldList, new SignatureDateComparator());
  }

  /**
   * gets an array of all the signatures embedded in this pdf file.
   */
  public final PdfSignature[] getSignatures() throws ParseException {
    // Parsing happens lazily on first use. Later calls reuse fieldList.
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
        if (signatureDicts == null) {
            signatureDicts = new ArrayList();
            // Holds "objNumber genNumber" keys of dictionaries found through AcroForm fields. Its
            // indexes match signatureDicts, because both lists grow together during the field
            // pass. The page pass uses these keys to recognize the same dictionary again.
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
                                    addedSignatureDicts.add(sig.objectNumber + " " + sig.generationNumber);
                                    // Rect and NumberOfPage are stored into the signature
                                    // dictionary itself. getSignatureRect reads them back from
                                    // there.
                                    sig.put("Rect", r);
                                    // Page 0 is only a default. The annotation pass below
                                    // overwrites it once the widget is found on a page.
                                    sig.put("NumberOfPage", new PdfNumber(0));
                                    signatureDicts.add(sig);
                                }
                            }
                        }
                    }
                }
            }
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
    final PdfObject ft = dict.get("FT");
    // Only /Sig fields are considered. A missing V entry means the field has not been signed.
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
        // Only these three sub filters are returned. Unknown filters and a missing SubFilter both
        // lead to null, so such dictionaries are not treated as signatures.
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
        // Only image XObjects referenced directly from each page's resources are inspected. A
        // filter may be a single name or an array of names.
        final PdfName jbigName = new PdfName("/JBIG2Decode");
        for (int i = 0; i < getPageCount(); i++) {
            final PdfDictionary resources = getPage(i).getResources();
            if (resources == null) {
                continue;
            }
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

  private final int computeWidth(PDFAnnotationDataItem annotationItem) {
    // With image scaling enabled, the box is always the fixed 220 x 70 size.
    if (annotationItem.isPdfScaleSigImage())
          return 220;
    Dimension signatureImageDimension = getSignatureImageDimension(annotationItem);
    double width = signatureImageDimension != null ? signatureImageDimension.getWidth() : 220.0;
    double height = signatureImageDimension != null ? signatureImageDimension.getHeight() : 70.0;
    // Larger images are scaled down to fit 220 x 70 while keeping their aspect ratio. For example,
    // 440 x 70 uses factor min(0.5, 1) = 0.5 and gives 220 x 35. Smaller images keep their size,
    // and with no image the box is 220 x 70.
    int w = (width > 220.0 || height > 70.0)
          ? (int)(width * Math.min(220.0 / width, 70.0 / height))
        : (int)width;
    return w;
  }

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

  private final Dimension getDefaultDimension() {
    return getSignatureImageDimension(annotationItem);
  }

  private final Dimension getSignatureImageDimension(PDFAnnotationDataItem annotationItem) {
      // Only successfully measured dimensions are cached. A missing image or a parse failure
      // returns null and is retried on the next call.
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

  private final Dimension getLinkImageDimension(PDFAnnotationDataItem annotationItem) {
    try {
      if (null != annotationItem && annotationItem.getPdfLinkImage() != null)
          return getImageDimension(annotationItem.getPdfLinkImage());
    } catch (Exception e) {
      Log.exception(e, "cannot parse imagedata to get link image dimension");
    }
    return null;
  }

  private final List createFontObjects(final String fontName, final boolean standardFont)
      throws ParseException {
    final ArrayList list = new ArrayList();

    byte[] fontBuffer = FontFiles.readFontFile();

    // The font is embedded only when a font file is available and no standard font is requested.
    // Otherwise a Helvetica dictionary is created under the resource name fontName.
    if (fontBuffer != null && !standardFont) {
      final PdfDictionary fontDict = new PdfDictionary(this);
      final PdfDictionary fontDescriptor = new PdfDictionary(this);
      final PdfArray widths = new PdfArray();
      final PdfDictionary fontFile = new PdfDictionary(this);

      // Object numbers are taken from nextObjectNumber in creation order. The font dictionary is
      // always the first entry of the returned list.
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
      fontFile.put("Length", new PdfNumber(fontBuffer.length));
      fontFile.setStreamData(fontBuffer, false);
    } else {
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

  private final AnnotationRect computeSignatureRect(PDFAnnotationDataItem annotationItem, final Dimension linkDimension) {
    int width = computeWidth(annotationItem);
    int height = computeHeight(annotationItem);
    int linkWidth = (linkDimension != null) ? linkDimension.width : 0;
    // The 20-point gap beside the signature is reserved only when there is a link image.
    final int linkGap = (linkWidth > 0) ? 20 : 0;
    final int position = annotationItem.getPdfSigPosition();
    AnnotationRect result = null;
    int pageNum = 0;

    PdfPage pdfPage;
    // Position codes work as follows. Negative values and 7–18 use the last page. Values of 10000
    // or more use the page position/10000, counted from 1 and capped at the page count. Everything
    // else uses the first page.
    if (position < 0) { // negative positions go on the last page
        pageNum = pages.size() - 1;
        pdfPage = getPage(pageNum);
    } else if (position >= 7 && position <= 18) {
      pageNum = pages.size() - 1;
        pdfPage = getPage(pageNum);
    } else if (position >= 10000) {
      // For example, 30512 selects page index 2, or the last page if the document has fewer than
      // three pages.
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
        // The top rows sit one box height below the 20-point top margin. y1 is the lower edge and
        // y2 the upper edge.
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
        result = new AnnotationRect(pdfPage,
            cropBox.width - 20 - linkGap - linkWidth - size.width,
            cropBox.height - 20 - 2 * size.height,
            cropBox.width - 20 - linkGap - linkWidth,
            cropBox.height - 20 - size.height, pageNum);
        break;
      case 4:  // bottom-left
      case 10:
      case 16:
        // The bottom rows are given with y1 above y2, which is why rectsOverlap uses absolute
        // heights.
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
          // The last four digits give x then y in percent of the crop box. A negative code is
          // mapped by 10000 - position. For example, -512 becomes 10512, which means x = 5% and y
          // = 12%.
          final String positionString = String.valueOf(position >= 0 ? position : 10000 - position);
          int xpos = 0;
          int ypos = 0;
              try {
              final int len = positionString.length();
              // Codes with four digits or fewer keep x = y = 0.
              if (len > 4) {
                  xpos = Integer.parseInt(positionString.substring(len - 4, len - 2));
                  ypos = Integer.parseInt(positionString.substring(len - 2));
              }
              } catch (NumberFormatException ex) {
                  Log.error("error parsing signatures position: "
                                  + positionString + " " + ex.getMessage());
              }
              // y is measured from the top. The top edge of the box lies at cropBox.height - y,
              // and the box extends downward from there.
              final int x = cropBox.width * xpos / 100;
              final int y = cropBox.height * ypos / 100;
          result = new AnnotationRect(pdfPage, x, cropBox.height - y, x + size.width, cropBox.height - y - size.height, pageNum);
        } else {  // default: bottom-right
          // Bottom-right covers 6, 12, 18 and every other code not listed above. It keeps a
          // 40-point right margin plus the width of the link image.
          result = new AnnotationRect(pdfPage,
              cropBox.width - 40 - linkWidth - size.width,
              20 + size.height,
              cropBox.width - 40 - linkWidth,
              20.0F, pageNum);
        }
    }
    return result;
  }

  public final boolean isOverlapping(PDFAnnotationDataItem annotationItem) throws ParseException {
    // An unsigned document can never overlap, so no rectangle is computed.
    if (!isSigned())
      return false;
    AnnotationRect rect = computeSignatureRect(annotationItem, getLinkImageDimension(annotationItem));
    for (int i = 0, l = getSignatureCount(); i < l; i++)
      if (rectsOverlap(rect, getSignatureRect(i)))
        return true;
    return false;
  }

  private final boolean rectsOverlap(AnnotationRect fg1, AnnotationRect fg2) {
    if (null == fg1 || null == fg2) {
      return false;
    }
    // Rectangles on different pages never overlap.
    if (fg1.getPageIndex() != fg2.getPageIndex()) {
      return false;
    }
      float x1 = fg1.getX1();
      float width1 = fg1.getX2() - x1;
      float x2 = fg2.getX1();
      float width2 =  fg2.getX2() - x2;
      // The interval checks are inclusive, so rectangles that only touch at an edge count as
      // overlapping.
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

  public final AnnotationRect getSignatureRect(int index) throws ParseException {
      if (fieldList == null)
          parseSignatures();
      final PdfDictionary sigDict = ((PdfSignature)fieldList.get(index)).getSignatureDictionary();
      final PdfArray array = (PdfArray)sigDict.getResolved("Rect");
      // The page index comes from the NumberOfPage entry stored by collectSignatureFields.
      final int pageNumber = ((PdfNumber)sigDict.getResolved("NumberOfPage")).intValue();
      final PdfPage pdfPage = getPage(pageNumber);
      int x1 = ((PdfNumeric)array.get(0)).intValue();
      int y1 = ((PdfNumeric)array.get(1)).intValue();
      int x2 = ((PdfNumeric)array.get(2)).intValue();
      int y2 = ((PdfNumeric)array.get(3)).intValue();
      return new AnnotationRect(pdfPage, x1, y1, x2, y2, pageNumber);
  }
}
