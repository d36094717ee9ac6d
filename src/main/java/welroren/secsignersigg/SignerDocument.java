/*
 * Describes a document as the signing flow sees it: it provides the signature request, the
 * document, digest, signature, certificate and chain bytes, signs given bytes, stores a card
 * result and builds a VerificationResult. It also shows files or raw bytes to the user and carries
 * counters and state such as lock, flags, offset, mode and a selectable index. What these values
 * mean is left to the implementations.
 */
package welroren.secsignersigg;

import java.awt.Component;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * A document handled by the signer.
 */
interface SignerDocument {
	String clearWindow();

	/**
	 * Get the signature request.
	 * @return the signature request.
	 * @throws ParseException
	 */
	SignatureContainer getSignatureRequest() throws ParseException;

	byte[] getSignatureBytes();

	byte[] getDigest();

	byte[] getCertificateBytes();

	DocumentStream getTimestampOptions();

	String getOutputFile();

	String getInputFile();

	String getDescription();

	byte[] getDocumentBytes();

	byte[] signBytes(byte[] bytesToSign);

	void storeResult(AbstractCertificate card, byte[] certificateBytes);

	byte[][] getChainBytes();

	Certificate[] getCertificates();

	boolean isSigned();

	VerificationResult createResult(boolean certifyIt, boolean forSigning);

	int getSignatureCount();

	void setSignatureCount(int count);

	void reset();

	void clear();

	String getTitle();

	Integer getOrder();

	AbstractCertificate getResultCode();

	boolean isValid();

	void showFile(String filename, String csv, byte[] outputData) throws IOException;

	String chooseFile(String directory, Component parent);

	boolean isLocked();

	void unlock();

	int getFlags();

	int getOffset();

	int getMode();

	boolean isReady();

	SignatureRecord[] getRecords();

	void setActive(boolean b);

	void showFileBytes(String title, byte[] data) throws IOException;

	Date getDate();

	/**
	 * Declared to throw IndexOutOfBoundsException for an index the implementation rejects.
	 */
	void setIndex(int idx) throws IndexOutOfBoundsException;
}
