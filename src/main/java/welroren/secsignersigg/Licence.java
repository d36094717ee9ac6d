package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A licence file: a signed PKCS#7 container holding a zip. It is accepted only when its signature
 * verifies, its signer is one of the authorised signers ({@link SignatureChecker}) and the
 * signer's certificate chain validates at the signing time; otherwise the constructor throws.
 */
class Licence {

	private final byte[] content;
	private final Date validFrom;

	/**
	 * @param signedFile the DER PKCS#7 licence file
	 * @throws Exception if the signature, the signer or the chain is not valid
	 */
	public Licence(byte[] signedFile) throws Exception {
		LiabilityChecker signedData = new LiabilityChecker(signedFile);
		// Only the first signer, entry 0, is verified and checked.
		Certificate signer = signedData.getEntry(0);
		if (!signedData.verifyWithProcessor(0, null, (DocumentStream) null, (byte[]) null,
				(Date) null, true, (Vector) null)) {
			throw new ParseException("Licence signature mismatch", 0);
		}
		// The signature is verified first, so the name in this message comes from a verified
		// signature.
		if (!SignatureChecker.isTrustedSignature(signer)) {
			throw new ParseException("Licence was not signed by an authorized signer but by "
					+ signer.getSubject().getCommonName(), 0);
		}
		// Without a signing time the current time is used, both for chain validation and as
		// validFrom.
		Date signDate = signedData.getDate(0);
		if (null == signDate) {
			signDate = new Date();
		}
		AppletEngine engine = EngineRegistry.getEngine();
		if (null == engine) {
			throw new ParseException("No engine to validate the licence signer with", 0);
		}
		// Only result 1 is accepted; every other result rejects the licence.
		if (engine.createChainValidator(signedData.getCertificates()).validate(signer, signDate,
				new Vector(), new Vector(), true, true, false) != 1) {
			throw new ParseException("Licence signer certificate invalid", 0);
		}
		// The fields are set only after every check passes, so a Licence object exists only for an
		// accepted file.
		content = signedData.getContent();
		validFrom = signDate;
	}

	/** @return the zip inside the licence */
	public byte[] getContent() {
		return content;
	}

	/** @return the signing time; the licence is not valid before it */
	public Date getValidFrom() {
		return validFrom;
	}

	/**
	 * @return the date of the zip entry "not-valid-after.txt" (yyyy-MM-dd), or null if there is none
	 * @throws ParseException if the entry holds no such date
	 */
	public Date getNotValidAfter() throws IOException, ParseException {
		// The zip is read again on each call.
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(content));
		try {
			for (ZipEntry ze; null != (ze = in.getNextEntry());) {
				String name = ze.getName();
				// The entry must lie in a folder: "a/not-valid-after.txt" matches in any case, but
				// "not-valid-after.txt" and "/not-valid-after.txt" do not. The first match wins.
				if (!ze.isDirectory() && name.lastIndexOf('/') > 0
						&& name.substring(name.lastIndexOf('/') + 1).equalsIgnoreCase("not-valid-after.txt")) {
					// The trimmed text parses to midnight local time at the start of that day.
					return new SimpleDateFormat("yyyy-MM-dd").parse(ContentTypes.readText(in).trim());
				}
			}
		} finally {
			in.close();
		}
		return null;
	}
}
