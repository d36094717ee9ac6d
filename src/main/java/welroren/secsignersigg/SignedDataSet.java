package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Class to keep one or more signatures of a document.
 */
class SignedDataSet extends Asn1Object implements Asn1Printable
{
	protected Asn1Sequence entries = new Asn1Sequence(true);
	protected boolean berEncoded;

	/** Constructs an empty signature set object. */
	public SignedDataSet()
	{
		this(true);
	}

	/**
	 * Constructs an empty signature set object with the given
	 * encoding flag, which is passed on to the parsed signatures.
	 */
	public SignedDataSet(boolean berEncoded)
	{
		this.berEncoded = berEncoded;
	}

	/** Returns the signature number i. */
	public SignedData getSignedData(int i) throws ParseException
	{
		Asn1Object obj = entries.get(i);
		if (obj instanceof Asn1Sequence)
			return new SignedData((Asn1Sequence)entries.get(i), berEncoded);
		else
			return (SignedData)obj;
	}

	/** Returns the number of signatures. */
	public int size()
		throws ParseException
	{
		return entries.size();
	}

	/** Returns the encoding of this object. */
	@Override
	public byte[] getEncoded()
		throws IOException
	{
		return entries.getEncoded();
	}

	/** Writes an encoded representation of this object to the stream. */
	@Override
	public void encodeTo(OutputStream stream)
		throws IOException
	{
		entries.encodeTo(stream);
	}

	/** Calculated encoded body length. */
	@Override
	public long getBodyLength()
	{
		return entries.getBodyLength();
	}

	/** Calculated total encoded length. */
	@Override
	public long getTotalLength()
	{
		return entries.getTotalLength();
	}

	/**
	 * Produces a text dump of the object, with proper indentings.
	 *
	 * @param prefix      white spaces to insert at each line
	 * @param newPrefix   if true prefix will be added to the first line
	 * @exception ParseException when there is an Asn1 structure
	 *                           parsing error
	 */
	@Override
	public String format(String prefix, boolean newPrefix)
		throws ParseException
	{
		String tab = prefix+"    ";
		StringBuffer sb = new StringBuffer();
		if (newPrefix)
			sb.append(prefix);
		sb.append("{\n");
		for (int i=0; i<size(); i++)
			sb.append(getSignedData(i).format(tab, true)+"\n");
		sb.append(prefix+"}");
		return sb.toString();
	}
}
