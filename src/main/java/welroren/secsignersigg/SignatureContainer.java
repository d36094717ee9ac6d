package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A parsed signature container with indexed entries.
 */
interface SignatureContainer
{
	/**
	 * Verify the entry at casIndex against the given date; errors are added to the given vector.
	 */
	boolean verifyAt(int casIndex, Date at, boolean checkTime, boolean useTrustMap, Vector errors)
			throws IOException, ParseException, ValidationException;

	/**
	 * Get the number of entries.
	 */
	int getCount() throws ParseException;

	/**
	 * Add an entry with indicated certificate.
	 */
	void addEntry(Certificate cert) throws ParseException;

	/**
	 * Get the certificate of the entry at casIndex.
	 */
	Certificate getEntry(int casIndex) throws ParseException;

	/**
	 * Get the date of the entry at casIndex.
	 */
	Date getDate(int casIndex) throws ParseException;

	/**
	 * Returns a name of the entry at casIndex.
	 */
	String getName3(int casIndex) throws ParseException;

	/**
	 * Get the names of the entry at casIndex.
	 */
	String[] getNames(int casIndex);

	/**
	 * Get an Enumeration of entries for the given certificate and index.
	 */
	Enumeration enumerateEntries(Certificate cA, int casIndex) throws ParseException;

	/**
	 * Get an array of class Certificate, one for each entry.
	 */
	Certificate[] getEntries() throws ParseException;

	/**
	 * Return the container as a byte array.
	 */
	byte[] toBytes() throws IOException, ParseException;

	/**
	 * Returns the data of the entry at casIndex.
	 */
	byte[] getData(int casIndex) throws IOException, ParseException;

	/**
	 * Get the entry at casIndex as a byte array.
	 * @exception IOException
	 */
	byte[] getBytes(int casIndex) throws IOException;

	/**
	 * Returns whether this object is valid.
	 */
	boolean isValid();

	/**
	 * Check for problems with signature
	 */
	void validate() throws ParseException;

	/**
	 * Get the content as a byte array.
	 */
	byte[] getContent() throws IOException;

	/**
	 * Get the DigestEngine of the entry at casIndex.
	 */
	DigestEngine getDigest(int casIndex) throws ParseException;

	/**
	 * Get the signature bytes of the entry at casIndex.
	 */
	byte[] getSignature(int casIndex) throws ParseException, IOException;

	/**
	 * Gets the validity period of the entry at casIndex.
	 */
	DateRange getValidity(int casIndex) throws ParseException;
}
