/*
 * Tests PdfSignatureWriter on PDFs made by PdfPageBuilder, by PDFBox and by hand: reading pages
 * and objects, preparing a signature, filling it in and parsing signatures back. sign returns the
 * bytes the signature must cover and insertSignature writes the signature bytes into the gap it
 * left, so the tests call them in that order before getPdfBytes. PDFBox and Bouncy Castle check
 * the written file and signature on their own, and damaged or locked input must raise
 * ParseException.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class PdfSignatureWriterTest {

    /**
     * Five fixed bytes put in as the signature; the first test finds their hex form, followed by
     * zero pairs, between the two byte ranges.
     */
    private static final byte[] CMS = { 0x30, 0x03, 0x02, 0x01, 0x05 };

    /** A PDF by PDFBox: pages of 300 x 400 with a filled rectangle, saved as given. */
    private static byte[] pdfBox(int pages, StandardProtectionPolicy policy, CompressParameters compress) throws Exception {
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(new PDRectangle(300, 400));
                d.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
                    cs.addRect(10, 10, 100, 50);
                    cs.fill();
                }
            }
            // The parentheses in the title must survive reading and rewriting, which the
            // object-stream test checks.
            d.getDocumentInformation().setTitle("Test (1)");
            if (policy != null) {
                d.protect(policy);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            d.save(out, compress);
            return out.toByteArray();
        }
    }

    private static byte[] signedPagePdf() throws Exception {
        // A 595 x 842 page from PdfPageBuilder, signed and completed.
        PdfSignatureWriter w = new PdfSignatureWriter(PdfPageBuilder.createPagePdf(new Rectangle(0, 0, 595, 842)).getPdfBytes());
        w.sign(4096, "Max M\u00fcller", new Date());
        w.insertSignature(CMS);
        return w.getPdfBytes();
    }

    @Test
    void signedUpdateCoversAllButTheSignature() throws Exception {
        PdfSignatureWriter w = new PdfSignatureWriter(PdfPageBuilder.createPagePdf(new Rectangle(0, 0, 595, 842)).getPdfBytes());
        assertEquals(1, w.getPageCount());
        assertFalse(w.isSigned());
        byte[] covered = w.sign(4096, "Max M\u00fcller", new Date());
        w.insertSignature(CMS);
        byte[] pdf = w.getPdfBytes();
        try (PDDocument d = Loader.loadPDF(pdf)) {
            List<PDSignature> sigs = d.getSignatureDictionaries();
            assertEquals(1, sigs.size());
            assertEquals("Max M\u00fcller", sigs.get(0).getName());
            // The byte range is [start, length, start, length]. The first part begins at 0 and the
            // second ends at the file's end, and the gap between them is the hex signature field.
            int[] br = sigs.get(0).getByteRange();
            assertEquals(0, br[0]);
            assertEquals(pdf.length, br[2] + br[3]);
            String gap = new String(pdf, br[1], br[2] - br[1], StandardCharsets.ISO_8859_1);
            assertTrue(gap.matches("<3003020105(00)+>"), gap.substring(0, 20));
            // The two covered parts, joined, must equal exactly what sign returned for signing.
            byte[] joined = new byte[br[1] + br[3]];
            System.arraycopy(pdf, 0, joined, 0, br[1]);
            System.arraycopy(pdf, br[2], joined, br[1], br[3]);
            assertArrayEquals(joined, covered);
        }
        assertTrue(new PdfSignatureWriter(pdf).isSigned());
    }

    /** A detached CMS signature of the oracle (Bouncy Castle) over the content. */
    private static byte[] oracleCms(byte[] content) throws Exception {
        KeyPair k = TestPki.rsa();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(TestPki.cert("CN=PDF Signer, C=DE", k.getPublic(), "CN=PDF Signer, C=DE",
                        k.getPublic(), k.getPrivate(), false, false)));
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate()), cert));
        g.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        // false leaves the content out of the CMS, giving a detached signature over the bytes sign
        // returned.
        return g.generate(new CMSProcessableByteArray(content), false).getEncoded();
    }

    @Test
    void signaturesAreFoundAndVerified() throws Exception {
        PdfSignatureWriter w = new PdfSignatureWriter(pdfBox(2, null, CompressParameters.NO_COMPRESSION));
        w.insertSignature(oracleCms(w.sign(4096, "PDF Signer", new Date())));
        byte[] pdf = w.getPdfBytes();
        PdfSignature[] sigs = new PdfSignatureWriter(pdf).getSignatures();
        assertEquals(1, sigs.length);
        assertTrue(sigs[0].isCoversWholeFile());
        assertEquals("PDF Signer", sigs[0].getSignerCertificate().getSubject().getCommonName());
        assertTrue(sigs[0].verify(null, false, new Vector()));

        // a changed byte of the signed part breaks the signature
        String text = new String(pdf, StandardCharsets.ISO_8859_1).replaceFirst("400\\.0", "401.0");
        assertEquals(pdf.length, text.length());
        PdfSignature changed = new PdfSignatureWriter(text.getBytes(StandardCharsets.ISO_8859_1)).getSignatures()[0];
        assertFalse(changed.verify(null, false, new Vector()));
    }

    @Test
    void objectStreamsAreReadAndRewrittenForSigning() throws Exception {
        // With PDFBox's default compression the objects are stored in compressed object streams,
        // which the writer must read and write back when signing.
        PdfSignatureWriter w = new PdfSignatureWriter(pdfBox(3, null, CompressParameters.DEFAULT_COMPRESSION));
        assertEquals(3, w.getPageCount());
        assertEquals(new Rectangle(0, 0, 300, 400), w.getPage(2).getMediaBox());
        w.sign(4096, "Test", new Date());
        w.insertSignature(CMS);
        try (PDDocument d = Loader.loadPDF(w.getPdfBytes())) {
            assertEquals(3, d.getNumberOfPages());
            assertEquals(1, d.getSignatureDictionaries().size());
            assertEquals("Test (1)", d.getDocumentInformation().getTitle());
        }
    }

    @Test
    void encryptedStreamsAreDecrypted() throws Exception {
        // Key length and AES choice per variant: 40-bit and 128-bit without AES, then 128-bit with
        // AES.
        int[][] variants = { { 40, 0 }, { 128, 0 }, { 128, 1 } };
        for (int[] v : variants) {
            // An empty user password lets the writer open the file and decrypt the content stream.
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "", new AccessPermission());
            policy.setEncryptionKeyLength(v[0]);
            policy.setPreferAES(v[1] == 1);
            PdfSignatureWriter w = new PdfSignatureWriter(pdfBox(1, policy, CompressParameters.NO_COMPRESSION));
            assertTrue(w.getValid());
            String content = new String(w.getPage(0).getContents().getDecodedStream(), StandardCharsets.ISO_8859_1);
            assertEquals("10 10 100 50 re\nf", content.trim(), v[0] + " bits, AES " + v[1]);

            // a document that only opens with its user password is refused
            StandardProtectionPolicy user = new StandardProtectionPolicy("owner", "u", new AccessPermission());
            user.setEncryptionKeyLength(v[0]);
            user.setPreferAES(v[1] == 1);
            byte[] locked = pdfBox(1, user, CompressParameters.NO_COMPRESSION);
            assertThrows(ParseException.class, () -> new PdfSignatureWriter(locked), v[0] + " bits, AES " + v[1]);
        }
    }

    /** A classic xref in the subsections 0 1 and 1 5, object 4 free: the objects after it keep their numbers. */
    @Test
    void xrefSubsectionWithAFreeEntry() throws Exception {
        String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 5 0 R >>", null,
                "<< /Length 17 >>\nstream\n10 10 100 50 re\nf\nendstream" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // Entry 0 heads the free list and points to object 4. Object 4 is free with generation 1,
        // so object 5 must still be found at the sixth entry.
        StringBuilder xref = new StringBuilder("xref\n0 1\n0000000004 65535 f \n1 5\n");
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                xref.append("0000000000 00001 f \n");
                continue;
            }
            // Each offset is taken before the object is appended, so it points at its "obj" line.
            // Length 17 is "10 10 100 50 re" (15), a newline and "f".
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        PdfSignatureWriter w = new PdfSignatureWriter(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        String content = new String(w.getPage(0).getContents().getDecodedStream(), StandardCharsets.ISO_8859_1);
        assertEquals("10 10 100 50 re\nf", content.trim());
    }

    @Test
    void objectSyntax() throws Exception {
        // Ten elements, because 3 0 R counts as one reference. In the literal string, \( and \)
        // give parentheses, \101 is octal for A, the backslash-newline is dropped, and the
        // balanced (c) stays as text.
        byte[] src = "[1 2 3 0 R (a\\(b\\)\\101\\\n(c)) <4142> /N true null -.5 []]".getBytes(StandardCharsets.ISO_8859_1);
        PdfInput in = new PdfInput(src);
        PdfArray a = (PdfArray) PdfObject2.parse(new PdfLexer(in), in, new PdfSignatureWriter(), false, false, false);
        assertEquals(10, a.size());
        assertEquals(2, ((PdfNumber) a.get(1)).intValue());
        assertEquals(3, ((PdfReference) a.get(2)).getObjectNumber());
        assertEquals("a(b)A(c)", ((PdfString) a.get(3)).getValue());
        assertEquals(-0.5, ((PdfNumber2) a.get(8)).doubleValue());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.write(out);
        // On output the parentheses are escaped, A is written plainly and -.5 becomes -0.5.
        assertEquals("[1 2 3 0 R (a\\(b\\)A\\(c\\)) <4142> /N true null -0.5 []]", out.toString("ISO-8859-1"));
    }

    @Test
    void damagedFilesAreRejected() throws Exception {
        String pdf = new String(PdfPageBuilder.createPagePdf(new Rectangle(0, 0, 100, 100)).getPdfBytes(), StandardCharsets.ISO_8859_1);
        // Both changes keep the file's other bytes, one pointing startxref at a wrong offset and
        // the other breaking the trailer keyword.
        String wrongOffset = pdf.replaceFirst("startxref\n\\d+", "startxref\n20");
        assertThrows(ParseException.class, () -> new PdfSignatureWriter(wrongOffset.getBytes(StandardCharsets.ISO_8859_1)));
        String noTrailer = pdf.replace("trailer", "trail_r");
        assertThrows(ParseException.class, () -> new PdfSignatureWriter(noTrailer.getBytes(StandardCharsets.ISO_8859_1)));

        String signed = new String(signedPagePdf(), StandardCharsets.ISO_8859_1);
        String len2 = signed.replaceFirst("(?s).*/ByteRange \\[ \\d+ \\d+ \\d+ (\\d+).*", "$1");
        // a range reaching behind the end, and one that ends before the %%EOF
        int[] broken = { Integer.parseInt(len2) + 100, Integer.parseInt(len2) - 3 };
        for (int b : broken) {
            // The last ByteRange number is followed by two spaces, so the new value,
            // left-justified in one more column, keeps the length. If len2 is 9950, 10050 fills "
            // %-5d " as " 10050 ", still 7 characters like " 9950  ".
            String damaged = signed.replace(" " + len2 + "  ", String.format(" %-" + (len2.length() + 1) + "d ", b));
            assertEquals(signed.length(), damaged.length());
            PdfSignatureWriter w = new PdfSignatureWriter(damaged.getBytes(StandardCharsets.ISO_8859_1));
            ParseException e = assertThrows(ParseException.class, w::getSignatures);
            // The first value runs past the end of the file and the second stops short of it, so
            // each must give one of the two messages.
            assertTrue(e.getMessage().contains("outside of the document") || e.getMessage().contains("does not refer to the complete PDF"), e.getMessage());
        }
    }

    @Test
    void pdfaCheckReportsMissingMetadata() throws Exception {
        Vector report = new Vector();
        // A plain page from PdfPageBuilder fails validate with true, and the report must hold a
        // Diagnostic with code 24 and empty text.
        assertFalse(new PdfSignatureWriter(PdfPageBuilder.createPagePdf(new Rectangle(0, 0, 100, 100)).getPdfBytes()).validate(report, true));
        assertTrue(report.contains(new Diagnostic(24, "")), report.toString());
    }
}
