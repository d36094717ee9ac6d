package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Archive time stamp holding an optional digest algorithm, a hash tree and the timestamp token.
 */
class ArchiveTimeStamp
    extends Asn1Object
    implements Asn1Printable
{
  private HashTreeLevel hashTree;
  private TimeStampResponse timeStampToken;
  private ObjectId digestAlgorithm;

  public ArchiveTimeStamp(Asn1Sequence archiveTimeStamp)
      throws IOException, ParseException
  {
    parse(archiveTimeStamp);
  }

  /**
   * Parses an archive time stamp. This method can parse both the binary overhash tree as
   * well as the regularly (reduced) one. The parsing depends on the format of the
   * first element in <cite>archiveTimeStamp</cite>.
   *
   * @param archiveTimeStamp SEQ of [0] AlgId, [1] overhash pos, [2] hash tree, TS object
   * @throws IOException
   * @throws ParseException
   */
  private final void parse(Asn1Sequence archiveTimeStamp)
      throws ParseException, IOException
  {
    ObjectId atsDigestAlgorithm = null;
    int j = 0;
    // The type of the first element decides the format: tagged [0] holds the algorithm, an
    // untagged SEQUENCE holds the algorithm without a reduced tree.
    Asn1Object firstAsn1 = archiveTimeStamp.get(0);
    AlgorithmIdentifier atsDigestAlgoId = null;
    // Treat the binary overhash tree different to a reduced overhash tree according
    // to RFC 4998.
    boolean isReducedHashTree = true;
    if(firstAsn1 instanceof TaggedObject)
    {
      TaggedObject algIdTag = (TaggedObject) firstAsn1;
      if(algIdTag.getTagNo() == 0)
        atsDigestAlgoId = new AlgorithmIdentifier((Asn1Sequence) algIdTag.getImplicit(16));
    }
    else if(firstAsn1 instanceof Asn1Sequence
        && archiveTimeStamp.size() > 1)
    {
      // Untagged algorithm ID: no reduced hash tree
      isReducedHashTree = false;
      atsDigestAlgoId = new AlgorithmIdentifier((Asn1Sequence) firstAsn1);
    }
    if(null != atsDigestAlgoId)
    {
      this.digestAlgorithm = atsDigestAlgorithm = atsDigestAlgoId.getAlgorithm();
      // j points past the algorithm element when there is one.
      ++j;
    }
    int overhashPos = 0;
    // The timestamp token is always the last element.
    Asn1Sequence sequence =
        (Asn1Sequence) archiveTimeStamp.get(archiveTimeStamp.size() - 1);
    this.timeStampToken = new TimeStampResponse(sequence);
    // If we didn't find a digest algorithm (tagged with [0]), find the digest algorithm
    // in the TS object. Fail if it isn't there.
    if(null == atsDigestAlgorithm)
    {
      AlgorithmIdentifier tsDigestInfo = this.timeStampToken.getHashAlgorithm();
      if(null == tsDigestInfo)
        throw new ParseException("Digest algorithm never given", 0);
      atsDigestAlgorithm = tsDigestInfo.getAlgorithm();
    }
    // An attribute element can only exist when at least two elements follow j, the tree and the
    // token.
    if(j < archiveTimeStamp.size() - 2)
    {
      // Now look for the attributes [1] if any
      Asn1Object asn1 = archiveTimeStamp.get(j);
      if(asn1 instanceof TaggedObject)
      {
        TaggedObject tagged = (TaggedObject) asn1;
        if(tagged.getTagNo() == 1)
        {
          // 17 is the SET tag; only the overhash position attribute is evaluated.
          Asn1Sequence sqno = (Asn1Sequence) tagged.getImplicit(17);
          for(int i = 0; i < sqno.size(); i++)
          {
            AttributeEntry att = new AttributeEntry((Asn1Sequence) sqno.get(i));
            if(att.getOid().matches(ObjectId.OVERHASH_POSITION))
            {
              overhashPos = ((DerInteger) att.getValue())
                  .toBigInteger().intValue();
              Log.debug("Overhash tree insert position below root node is " + overhashPos);
            }
          }
        }
      }
      // Skip this index
      ++j;
    }
    // The next object should be tagged [2] and continue parsing of the content
    Asn1Object asn1 = archiveTimeStamp.get(j);
    if(asn1 instanceof TaggedObject)
    {
      TaggedObject taggedObject = (TaggedObject) asn1;
      // A tag other than [2] switches to the non-reduced format.
      if(taggedObject.getTagNo() != 2)
        isReducedHashTree = false;
      Asn1Sequence chain =
          (Asn1Sequence) taggedObject.getImplicit(16);
      HashTreeNode firstNonNullNode = null;
      ++j;
      // Index of the last partial tree; an empty sequence gives -1 and fails.
      int length = chain.size() - 1;
      if(0 > length)
        throw new ParseException("The sequence of partial hash trees is empty.", 0);
      if(isReducedHashTree)
        try
        {
          firstNonNullNode = new HashTreeLevel(chain, length,
              null, atsDigestAlgorithm, overhashPos);
        }
        catch(Exception e)
        {
          // If parsing as reduced hash tree fails, fall back to the non-reduced format.
          isReducedHashTree = false;
          Log.info("The reduced hash tree does not seem to be in the format of RFC 4998: "
              + e.getMessage());
        }
      if(!isReducedHashTree)
      {
        // Used both as the direct path and as the fallback when the reduced format fails.
        firstNonNullNode = HashTreeNode.fromSequence(chain, null, atsDigestAlgorithm);
      }
      // A null result also ends up here and throws NullPointerException at getClass().
      if(!(firstNonNullNode instanceof HashTreeLevel))
        throw new ParseException("The root hash tree node is not of type HashTreeLevel but "
            + firstNonNullNode.getClass().getName(), 0);
      this.hashTree = (HashTreeLevel) firstNonNullNode;
    }
  }

  public HashTreeNode getHashTree()
  {
    return (this.hashTree);
  }

  public TimeStampResponse getTimeStampToken()
  {
    return (this.timeStampToken);
  }

  /**
   * Rebuilds the encoding each call, in the order [0] algorithm, [1] attributes, [2] tree, token.
   */
  private final Asn1Sequence buildEncoding()
      throws ParseException
  {
    boolean ok = true;

    if(null != this.hashTree)
    {
      HashTreeResult hashResult = this.hashTree.getHashResult();
      try
      {
        // Checks whether the token covers the root hash of the sorted tree.
        ok = this.timeStampToken.verifyHash(hashResult.getSortedRootHash());
      }
      catch(IOException e)
      {
        Log.exception(e);
        throw new ParseException("IO error during binary overhash tree comparison: " + e.getMessage(), 0);
      }
    }
    Asn1Sequence result =
        new Asn1Sequence(true);
    if(null != this.digestAlgorithm)
    {
      AlgorithmIdentifier algId = new AlgorithmIdentifier(this.digestAlgorithm, null);
      result.add(new TaggedObject(algId, 0, true));
    }
    if(null != this.hashTree)
    {
      ArchiveAttributes attributes = this.hashTree.getAttributes();
      // The position is stored only when the token does not cover the sorted root, so the verifier
      // can restore the order.
      if(!ok)
      {
        // The time stamp was not computed over the root of the sorted hash tree:
        // store the original position as attribute [1].
        Log.info("The archive time stamp's digest was not computed over the root hash of the binary sorted hash tree. "
                  + "Will add an attribute to the archive time stamp which allows "
                  + "the verifier to reconstruct the original ordering of the hash tree.");
        Integer pos = attributes.getPosition();
        if(null != pos)
        {
          AttributeEntry attr =
              new AttributeEntry(new ObjectId(ObjectId.OVERHASH_POSITION),
                  new DerInteger(BigInteger.valueOf(pos.intValue())));
          Asn1Sequence sqno =
              new Asn1Sequence(false);
          sqno.add(attr);
          result.add(new TaggedObject(sqno, 1, true));
        }
      }

      result.add(new TaggedObject(attributes.getEncodedTree(),
          2, true));
    }
    result.add(this.timeStampToken);
    return result;
  }

  @Override
  public byte[] getEncoded()
      throws IOException
  {
    Asn1Sequence asn1Sequence;
    try
    {
      asn1Sequence = buildEncoding();
    }
    catch(ParseException e)
    {
      Log.exception(e);
      throw new IOException("ParseException in ArchiveTimeStamp.getValueDer()" + e.getMessage());
    }
    return asn1Sequence.getEncoded();
  }

  @Override
  public void encodeTo(OutputStream targetStream)
      throws IOException
  {
    Asn1Sequence asn1Sequence;
    try
    {
      asn1Sequence = buildEncoding();
    }
    catch(ParseException e)
    {
      Log.exception(e);
      throw new IOException("ParseException in ArchiveTimeStamp.getEncoded()" + e.getMessage());
    }
    asn1Sequence.encodeTo(targetStream);
  }

  @Override
  public long getTotalLength()
  {
    // Returns 0 when the encoding cannot be built instead of throwing.
    long result = 0;
    try
    {
      result = buildEncoding().getTotalLength();
    }
    catch(ParseException e)
    {
      // Length 0 if the encoding cannot be built.
    }
    return result;
  }

  @Override
  public long getBodyLength()
  {
    // Returns 0 when the encoding cannot be built instead of throwing.
    long result = 0;
    try
    {
      result = buildEncoding().getBodyLength();
    }
    catch(ParseException e)
    {
      // Length 0 if the encoding cannot be built.
    }
    return result;
  }

  /**
   * Constructs a human readable representation of this archive time stamp.
   * @param indent An optional string to prepend to all lines.
   * @param linebreak Passed on to the formatting of the encoding.
   * @return A string representation of this archive time stamp.
   * @throws ParseException If the encoding cannot be built.
   */
  @Override
  public String format(String indent, boolean linebreak)
      throws ParseException
  {
    return buildEncoding().format(indent,linebreak);
  }
}
