/*
 * Decodes an attribute certificate from a DER sequence, optionally wrapped behind a content-type
 * OID, into the holder, issuer, signature algorithm, serial number, validity, attributes and
 * extensions it carries. Every constructor stores the outer sequence and then runs parse, which
 * walks the to-be-signed sequence with a moving index because the version field may be absent. The
 * signature algorithm picks the digest that hashTbs later uses over the re-encoded to-be-signed
 * part, and format renders the decoded fields as indented text.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class AttributeCertificate extends AbstractCertificate {

//FIELD:
  private String attributesText;

//FIELD:
  private X500Name issuer2;

//FIELD:
  private BigInteger baseSerialNumber;

//FIELD:
  private Vector entityNames;

//FIELD:
  private byte[] digestValue;

//FIELD:
  private ObjectId digestAlgorithm;

//FIELD:
  private Hashtable attributesByOid;

//FIELD:
  private Vector extensions;

//FIELD:
  private Asn1Sequence tbsSequence;

//FIELD:
  private Asn1Sequence certificateSequence;


//CONSTRUCTOR:
  public AttributeCertificate( byte[] bytes )
    throws ParseException, IOException {

    // Reads the bytes through the stream constructor, so both paths share the same checks.
    this( new ByteArrayInputStream( bytes ) );
  }

//CONSTRUCTOR:
  public AttributeCertificate( InputStream in )
    throws ParseException, IOException {

    Asn1Object obj = Asn1Parser.readObject( in );
    // Only a top-level sequence is accepted; any other object fails before parsing starts.
    if ( ! ( obj instanceof Asn1Sequence ) )
      throw new ParseException( "Invalid attrCert class: " +
        obj.getClass().getName(), 0 );
    certificateSequence = (Asn1Sequence) obj;
    attributesByOid = new Hashtable();
    parse();
  }

//CONSTRUCTOR:
  public AttributeCertificate( Asn1Sequence certificate )
          throws ParseException {
      this.certificateSequence = certificate;
      attributesByOid = new Hashtable();

      parse();
  }

  protected Asn1Sequence toSequence() throws IOException {
      return certificateSequence;
  }

//METHOD:
  protected synchronized void parse()
    throws ParseException {


      Asn1Object obj = certificateSequence.get( 0 );
      // When the first element is the wrapper OID, the certificate is the second element, and all
      // later reads use that inner sequence.
      if ( obj instanceof ObjectId )
          if ( ( (ObjectId) obj ).matches( ObjectId.CONTENT_TYPE_WRAPPER ) )
              // the certificate follows its content type
              certificateSequence = (Asn1Sequence) certificateSequence.get( 1 );

      tbsSequence = (Asn1Sequence)
              certificateSequence.get( 0 );
      // Position of the next unread element; it starts at 0 and moves past the version only when
      // one is present.
      int tbsIndex = 0;

      Asn1Object firstTbsObject =
              tbsSequence.get( 0 );

      // A missing version is taken as 0, so the holder is then read at index 0 rather than 1.
      byte[] defaultVersion = {0};
      super.version = new BigInteger( defaultVersion );
      if ( firstTbsObject instanceof DerInteger ) {
          tbsIndex++;
          super.version =
                  ( (DerInteger) firstTbsObject ).toBigInteger();
      }

      Asn1Object holderObject = tbsSequence.get( tbsIndex++ );
      // Version 1 holds several tagged holder choices in a sequence; every other version holds
      // exactly one tagged choice.
      if (super.version.intValue() == 1 ) {
          // in version 1 the Holder is a sequence of TaggedObjects.
          Asn1Sequence holders = (Asn1Sequence) holderObject;
          for( int i=0; i<holders.size(); i++)
              parseHolder( (TaggedObject) holders.get( i ) );
      }
      else
          parseHolder( (TaggedObject) holderObject );

      Object taggedObjectOrAsn1Sequence =
              tbsSequence.get( tbsIndex++ );
      // The issuer is either a tagged form whose implicit sequence lists issuer sequences, or a
      // bare sequence passed on directly.
      if (taggedObjectOrAsn1Sequence instanceof TaggedObject ) {
          TaggedObject t = (TaggedObject) taggedObjectOrAsn1Sequence;
          Asn1Sequence s = (Asn1Sequence)
                  t.getImplicit( 16 );
          for( int i=0; i<s.size(); i++) {
              Object o = s.get(i);
              // Tagged elements inside the tagged issuer form are rejected with their tag number
              // rather than parsed.
              if (o instanceof TaggedObject) {
                  t = (TaggedObject) o;
                  throw new ParseException("attrCert issuer V2 tag " +
                          t.getTagNo(), 0);
              }
              parseIssuer( (Asn1Sequence) o );
          }
      }
      else
          parseIssuer( (Asn1Sequence) taggedObjectOrAsn1Sequence );


      Asn1Sequence signatureSequence =
              (Asn1Sequence)
              tbsSequence.get( tbsIndex++ );

      signatureAlgorithm =
              (ObjectId) signatureSequence.get( 0 );



      // Set whenever the algorithm sequence has anything after its OID.
      super.hasUniqueId = signatureSequence.size() > 1;


      // The digest is chosen from the signature OID, several OIDs sharing one digest class; an OID
      // outside this chain makes parsing fail.
      if ( signatureAlgorithm.matches( ObjectId.SHA1_SIGNATURE ) )
          super.digest = new Sha1Digest();
      else
      if ( signatureAlgorithm.matches( ObjectId.SHA256_SIGNATURE ) )
          super.digest = new CertDecoder();
      else
      if ( signatureAlgorithm.matches( ObjectId.SHA384_SIGNATURE ) )
          super.digest = new DigestSha384();
      else
      if ( signatureAlgorithm.matches( ObjectId.SHA512_SIGNATURE ) )
          super.digest = new DigestSha512();
      else
      if (signatureAlgorithm.matches(ObjectId.MD5_SIGNATURE))
          super.digest = new DigestMd5();
      else
      if (signatureAlgorithm.matches(ObjectId.SHA224_SIGNATURE))
          super.digest = new DigestSha224();
      else
      if (signatureAlgorithm.matches(ObjectId.RIPEMD160_SIGNATURE))
          super.digest = new DigestRipemd160();
      else
      if (signatureAlgorithm.matches(ObjectId.MD2_SIGNATURE))
          super.digest = new DigestMd2();
      else
      if (signatureAlgorithm.matches(ObjectId.SHA1_VARIANT_SIGNATURE))
          super.digest = new Sha1DigestVariant();
      else
      if (signatureAlgorithm.matches(ObjectId.MD5_SIGNATURE_ALT))
          super.digest = new DigestMd5();
      else
      if (signatureAlgorithm.matches(ObjectId.SHA256_SIGNATURE_ALT))
          super.digest = new CertDecoder();
      else
      if (signatureAlgorithm.matches(ObjectId.SHA384_SIGNATURE_ALT))
          super.digest = new DigestSha384();
      else
      if (signatureAlgorithm.matches(ObjectId.SHA512_SIGNATURE_ALT))
          super.digest = new DigestSha512();
      else
          throw new ParseException( "Unknown hash algorithm used " +
              "by this attribute certificate: " +
              signatureSequence.toString(), 0 );


      super.serialNumber = ((DerInteger) tbsSequence.get(tbsIndex++))
              .toBigInteger();

      Asn1Sequence validitySequence = (Asn1Sequence) tbsSequence.get(tbsIndex++ );
      super.notBefore = (AsnTime)  validitySequence.get( 0 );
      super.notAfter = (AsnTime)  validitySequence.get( 1 );

      Asn1Sequence attributeSequence =
        (Asn1Sequence) tbsSequence.get( tbsIndex++ );
      // Everything after the attributes is read as extensions, starting from this index.
      int sensibleExtensionIndex = tbsIndex;

      // Rebuilt here so each parse starts from an empty map.
      attributesByOid = new Hashtable();
      StringBuffer buffer = new StringBuffer();
      for ( int i = 0; i < attributeSequence.size(); i++ ) {
        Asn1Sequence attributeSeg =
          (Asn1Sequence) attributeSequence.get( i );
        ObjectId attributeOid =
          (ObjectId) attributeSeg.get( 0 );

        // Each value of the attribute's value set is wrapped as its own Extension tagged with the
        // attribute OID.
        Asn1Sequence seg = (Asn1Sequence) attributeSeg.get( 1 );
        for ( int n = 0; n < seg.size(); n++ ) {
          Asn1Object extensionObject = seg.get( n );
          try {
            Extension a = Extension.create( extensionObject,
              attributeOid, false, false );
            // Values are grouped by OID into arrays grown by one per value: a second value for the
            // same OID copies the one-element array into a new two-element array and appends
            // itself.
            Extension[] oldExtensions =
              (Extension[]) attributesByOid.get( a.getOid() );
            int oldLength = ( oldExtensions == null ) ? 0 : oldExtensions.length;
            Extension[] newExtensions = new Extension[ oldLength + 1 ];
            for ( int k=0; k<oldLength; k++ )
              newExtensions[ k ] = oldExtensions[ k ];
            newExtensions[ oldLength ] = a;
            attributesByOid.put( a.getOid(), newExtensions );

            buffer.append( a.getOid().toString() );
            buffer.append( " = " );
            buffer.append( a.toString() + '\n' );
          }
          catch ( IOException e ) {
            // The error offset is the index of the failing attribute, not a byte position.
            throw new ParseException
              ("Cannot parse attribute: " + " " + e.getMessage(), i);
          }
        }
      }

      attributesText = buffer.toString();

      extensions = new Vector();
      // the remaining elements are extension sequences
      while ( sensibleExtensionIndex < tbsSequence.size() ) {
        Asn1Object extensionObject =
                tbsSequence.get( sensibleExtensionIndex );

        // Any trailing element that is not a sequence fails the parse.
        if ( !( extensionObject instanceof Asn1Sequence ) )
          throw new ParseException( "attrUniqueId", 0 );

        Asn1Sequence extensionSequence =
                (Asn1Sequence) extensionObject;

        for ( int i2 = 0; i2 < extensionSequence.size(); i2++ ) {
          Asn1Sequence extension = (Asn1Sequence)
                  extensionSequence.get( i2 );
          try {
            Extension ext = Extension.create( extension );
            extensions.addElement( ext );
          }
          catch ( IOException e ) {
            throw new ParseException
                    ("Cannot parse attrCert ext: " + " " + e.getMessage(), sensibleExtensionIndex );
          }
        }
        sensibleExtensionIndex++;
      }

      // The signature bits are the third element of the certificate sequence, after the
      // to-be-signed part and the outer algorithm.
      super.signatureValue = ((Asn1BitString)
              certificateSequence.get( 2 )).getBytes();
    }

    private final void parseHolder(TaggedObject holder)
            throws ParseException {
        // Tag 0 refers to a base certificate by issuer and serial, tag 1 lists entity names, tag 2
        // gives a digest; other tags fail.
        switch( holder.getTagNo() ) {
            case 0: // base certificate reference
                // the IssuerSerial may be encoded implicitly or explicitly
                Asn1Sequence holderSequence = (Asn1Sequence)
                        holder.getImplicit( 16 );
                // An implicit read with fewer than two elements is taken to mean explicit
                // encoding, so the sequence is read again explicitly.
                if (holderSequence.size()<2)
                    holderSequence = (Asn1Sequence)holder.getExplicit();
                Asn1Sequence IssuerSerial =
                        (Asn1Sequence) holderSequence.get(0);
                TaggedObject issuerHost = (TaggedObject)
                        IssuerSerial.get(0);
                // Only the first general name of the issuer list is read, and only tags 0 and 4
                // set issuer2; any other tag leaves it null.
                switch (issuerHost.getTagNo()) {
                    case 0: // other name
                        Asn1Sequence issuerNameAndOid =
                                (Asn1Sequence)issuerHost.getImplicit( 16 );
                        ObjectId algName =  (ObjectId)issuerNameAndOid.get(0);
                        // An other-name issuer must carry the expected type OID; its value is a
                        // tagged element whose implicit sequence starts with the name.
                        if ( algName.matches( ObjectId.ISSUER_OTHER_NAME_TYPE ) ) {
                            Asn1Sequence anAsn1Sequence = (Asn1Sequence) (
                                    (TaggedObject)(
                                    (Asn1Sequence)issuerHost.getImplicit( 16 )).get(1)).
                                    getImplicit( 16 );
                            Asn1Sequence kind = (Asn1Sequence)
                                    anAsn1Sequence.get(0);
                            issuer2 = new X500Name(kind);
                        }
                    else {
                            throw new ParseException("Found unknown type " +
                                    algName.toString() + " in base cert issuer " +
                                    "other name", 0);
                        }

                        break;
                    case 4: // directory name
                        // tried explicit first, implicit otherwise
                        Asn1Sequence eandena = null;
                        // Explicit decoding is tried first; any exception from it falls back to
                        // reading the same object as an implicit sequence.
                        try {
                            eandena = (Asn1Sequence)issuerHost.getExplicit();
                            issuer2 = new X500Name(eandena);
                        }
                        catch( Exception thromboEndarch ) {
                            eandena =
                                    (Asn1Sequence)issuerHost.getImplicit( 16 );
                            issuer2 = new X500Name(eandena);
                        }
                        break;
                    default:
                        break;
                }
                // The base serial is read for every tag-0 holder, whichever issuer form was found.
                baseSerialNumber = ((DerInteger) holderSequence.get(1)).toBigInteger();
                break;

            case 1: // entity names
                // this is GeneralNames
                Asn1Sequence gns =
                        (Asn1Sequence)holder.getImplicit( 16 );
                entityNames = new Vector();
                for( int i=0;i<gns.size();i++) {
                    GeneralName gn = new GeneralName(
                            (TaggedObject) gns.get(i));
                    entityNames.add( gn );
                }
                break;

            case 2: // digest
                Asn1Sequence gene =
                        (Asn1Sequence)holder.getImplicit( 16 );
                // An OID at index 1 shifts the rest by one: with it the algorithm is at 2 and the
                // digest at 3, without it at 1 and 2.
                int i=1;
                Object o = gene.get(1);
                if ( o instanceof ObjectId )
                    i++;
                Asn1Sequence digestAlgo = (Asn1Sequence) gene.get(i++);
                digestAlgorithm = (ObjectId) digestAlgo.get(0);
                Asn1BitString digest = (Asn1BitString) gene.get(i);
                digestValue = digest.getBytes();
                break;

            default:
                throw new ParseException("Found tag " +
                        holder.getTagNo() + " in AttributeCertificateInfo.subject."+
                    " But only 0, 1 and 2 are allowed.", 0);
        }
    }

    private final void parseIssuer( Asn1Sequence v2Issuer )
            throws ParseException {
        // Each tagged issuer choice overwrites the inherited issuer, so the last one in the
        // sequence is the one kept.
        for (int i=0; i<v2Issuer.size(); i++ ) {
            TaggedObject v2IssuerChoice = (TaggedObject)
                    v2Issuer.get(i);
            GeneralName gn = new GeneralName(v2IssuerChoice);
            super.issuer = gn.getName();
        }
    }

    public Extension[] getAttributesByOid( ObjectId oid ) {
        // Returns null when no attribute carried that OID.
        return (Extension[]) attributesByOid.get( oid );
    }

    public String getAttributesText() {
        return attributesText;
    }

    public BigInteger getBaseSerialNumber() {
        return baseSerialNumber;
    }

    /** @return the issuer name of the holder's base certificate, or null */
    public String getHolderIssuer() {
        return null == issuer2 ? null : issuer2.getNameString();
    }

  public byte[] getEncoded() {
      return certificateSequence.getEncoded();
  }

  public void encodeTo( OutputStream out )
    throws IOException {

      certificateSequence.encodeTo( out );
  }

  public byte[] hashTbs()
    throws IOException {

      byte[] encodedCert = tbsSequence.getEncoded();
      // A fresh digest is taken from the one chosen in parse, so each call starts from an empty
      // state.
      DigestEngine signature = super.digest.newInstance();
      signature.update(encodedCert);
      return signature.digest();
  }


//METHOD:
  public String format( String indent, boolean isProblem )
    throws ParseException {

    String indent1 = indent + "    ";
    String indent2 = indent1 + "    ";
    String indent3 = indent2 + "    ";
    String indent4 = indent3 + "    ";
    String indent5 = indent4 + "    ";
    String indent6 = indent5 + "    ";
    StringBuffer b = new StringBuffer();
    if ( isProblem ) b.append( indent );
    b.append( "{\n" );
    b.append( indent1 + "attributeCertificateInfo = \n" );
    b.append( indent1 + "{\n" );
    b.append( indent2 + "version = " + super.version + '\n' );
    // Each holder section prints only when parseHolder filled its fields.
    if (null != issuer2 ) {
        b.append( indent2
                      + "subject (reference to base certificate) = \n" );
        b.append(indent2 + "{\n");
        b.append(indent3 + "issuer = \n");
        b.append(issuer2.format( indent3, true) + '\n');
        b.append(indent3 + "serialNumber base cert = "
                 + baseSerialNumber.toString( 10 ) + '\n');
        b.append(indent2 + "}\n");
    }
    if (null != entityNames)
    {
        b.append( indent2 + "subject (entity names) = \n" );
        b.append(indent2 + "{\n");
        for(int j=0;j<entityNames.size();j++)
            b.append(((Asn1Object)entityNames.get(j)).format(indent3, true) + '\n');
        b.append(indent2 + "}\n");
    }
    if ( null != digestValue )
      {
        b.append( indent2 + "subject (digest) = \n" );
        b.append(indent2 + "{\n");
        b.append(indent3 + "digest algorithm = " + digestAlgorithm +'\n');
        b.append(indent3 + "digest = " +
                 Hex.encode( digestValue ) + '\n');
        b.append(indent2 + "}\n");
      }
    b.append( indent2 + "issuer = \n" );
    b.append( super.issuer.format( indent2, true) + '\n');
    b.append( indent2 + "signature algorithm = " +
        signatureAlgorithm.toString() + '\n' );
    b.append( indent2 + "serialNumber = " +
        super.serialNumber.toString( 10 ) + '\n' );
    b.append( indent2 + "valid not before = " +
        super.notBefore.toString() + '\n' );
    b.append( indent2 + "valid not after = " +
        super.notAfter.toString() + '\n' );
    b.append( indent2 + "attributes = \n" );
    b.append( indent2 + "{\n" );
    // Attribute order follows the Hashtable enumeration, not the order in the encoding.
    for ( Enumeration enumeration = attributesByOid.elements();
          enumeration.hasMoreElements(); ) {
      Extension[] extensions =
        (Extension[]) enumeration.nextElement();
      for ( int j=0; j<extensions.length; j++ ) {
          b.append( extensions[j].getOid().format( indent3, true ) );
          b.append( " = " );
          b.append( extensions[j].format( indent3, false ) + '\n' );
      }
    }
    b.append( indent2 + "}\n" );
    if ( extensions.size() > 0 )
    {
      b.append( indent2 + "extensions = \n" );
      b.append( indent2 + "{\n" );

      for ( Enumeration enumeration = extensions.elements();
        enumeration.hasMoreElements(); ) {
        Extension ext = (Extension) enumeration.nextElement();
        b.append( ext.getOid().format( indent3, true ) );
        b.append( " = " );
        b.append( ext.format( indent3, false ) + '\n' );
      }
      b.append( indent2 + "}\n" );
    }
    b.append( indent1 + "}\n" );
    // Prints the OID of the outer signature algorithm, which sits outside the to-be-signed part.
    Asn1Sequence sa = (Asn1Sequence)certificateSequence.get(1);
    b.append( indent1 + "signatureAlgorithm = " + 
              sa.get( 0 ).toString() + '\n' );
    b.append( indent1 + "signatureValue =" );
    formatValue( super.signatureValue, b, indent5, false );
    b.append( "\n" + indent + "}" );

    return b.toString();
  }

}
