package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is a proxy of an RFC 3161 ASN.1 TSTInfo.
 * <pre>
 *  TSTInfo ::= SEQUENCE {
 *       version                      INTEGER  { v1(1) },  
 *       policy                       TSAPolicyId,  
 *       messageImprint               MessageImprint,
 *              -- MUST have the same value as the similar field in
 *              -- TimeStampReq
 *       serialNumber                 INTEGER,
 *              -- Time-Stamping users MUST be ready to accommodate integers
 *              -- up to 160 bits.
 *       genTime                      GeneralizedTime,
 *       accuracy                     Accuracy                 OPTIONAL,
 *       ordering                     BOOLEAN             DEFAULT FALSE,
 *       nonce                        INTEGER                  OPTIONAL,
 *              -- MUST be present if it is in the corresponding request.
 *              -- In this case, its value MUST be the same as in the request.
 *       tsa                          [0] GeneralName          OPTIONAL,
 *       extensions                   [1] IMPLICIT Extensions  OPTIONAL  }
 *
 *  MessageImprint ::= SEQUENCE  {
 * 	     hashAlgorithm                AlgorithmIdentifier,
 * 	     hashedMessage                OCTET STRING  }
 * </pre>
 */
 class TstInfo extends Asn1Object implements Asn1Printable {

    private int version;
    private ObjectId policy;
    private MessageImprint messageImprint;
    private BigInteger serialNumber;
    private java.util.Date genTime;
    private Accuracy accuracy;
    private boolean ordering;
    private BigInteger nonce;
    private GeneralName tsa;

    /** Container for supported and unsupported extensions. */
    private Vector extensions = new Vector();
    
    /** The ASN 1 internal data structure. */
    private Asn1Sequence seq;
    
	/** Initialize TSTInfo object.
	 * @param request DER encoded TSTInfo
	 * @throws java.io.IOException 
	 */
	public TstInfo( byte[] request ) throws java.text.ParseException, 
	      java.io.IOException {
	    
		// The whole structure except the message imprint is decoded here, so a malformed TSTInfo
		// fails at construction.
		Asn1Object asnObj = Asn1Parser.parse(request);
    	
		if (!(asnObj instanceof Asn1Sequence)) {
		  throw new java.text.ParseException("Invalid TSTInfo class: " 
		         + asnObj.getClass().getName(), 0);
		}
		this.seq = (Asn1Sequence)asnObj;
		parse();
	}

	/** Parses the contents of the TSTInfo sequence.
	 */
	public void parse() throws java.text.ParseException {
		
		// Elements 0 to 4 are read by fixed position. Only version 1 is accepted.
		this.version = ((DerInteger)seq.get(0)).toBigInteger().intValue();
		if ( this.version != 1) throw new java.text.ParseException("TSTInfo version "+
		                                  this.version+" not supported.", 0);
		// The policy is accepted either as a bare OID or as a sequence whose first element is the
		// OID.
		Asn1Object policyObj = seq.get(1);
		if (policyObj instanceof ObjectId) {
		  this.policy = (ObjectId)policyObj;
		}
		else { // an Asn1Sequence
		  this.policy = (ObjectId)(((Asn1Sequence) policyObj).get(0));
		}
		// MessageImprint parses lazily, so errors inside it surface only when its getters are
		// called.
		this.messageImprint = new MessageImprint((Asn1Sequence)seq.get(2));
		
		this.serialNumber = ((DerInteger)seq.get(3)).toBigInteger();
		this.genTime = ((AsnTime)seq.get(4)).getTime();
		
		// Stays false when the optional ordering element is absent.
		this.ordering = false; // defaultValue
		// Optional fields are told apart by ASN.1 type, not by position: any SEQUENCE is taken as
		// accuracy and any INTEGER as nonce. A repeated type overwrites the earlier value.
		for (int i = 5; i < seq.size(); i++) {
		    Asn1Object asnObj = seq.get(i);
			if (asnObj instanceof Asn1Sequence) {
			    this.accuracy = new Accuracy((Asn1Sequence)asnObj);
			} else if (asnObj instanceof Asn1Boolean) {
			    this.ordering = ((Asn1Boolean)asnObj).getValue();
			} else if (asnObj instanceof DerInteger) {
			    this.nonce = ((DerInteger)asnObj).toBigInteger();
			} else {
			    // Any other element must be a TaggedObject, or a ClassCastException is thrown.
			    TaggedObject tagbr = (TaggedObject)asnObj;
			    Asn1Object taggedObject = tagbr.getExplicit();
			    int subTagNo = tagbr.getTagNo();
			    switch(subTagNo) {
			        case 0:
			           // The [0] content must itself be tagged, since it is handed on as a
			           // TaggedObject.
			           this.tsa = new GeneralName((TaggedObject)taggedObject);
			           break;
				   // Extensions from repeated [1] elements add up in the same vector.
				   case 1: // Extension Sequence
			           Asn1Sequence extensionsSeq = (Asn1Sequence)taggedObject;
				       int i2 = 0;
				       try {
				           for(i2 = 0; i2<extensionsSeq.size(); i2++){
					           Asn1Sequence extension = 
				                        (Asn1Sequence)extensionsSeq.get(i2);
					           Extension ext = Extension.create(extension);
					           extensions.addElement(ext);
				           }
			            }
		        	    catch (IOException ex) {
			        	   // The error offset is the index of the extension that failed.
			        	   throw new java.text.ParseException("Cannot parse "
		        	         +"TSTInfo extension:  "+ ex.getMessage(), i2);
				        }
			           break;
			        // An unknown context tag aborts parsing instead of being skipped.
			        default:
	                   throw new java.text.ParseException("Unknown TSTInfo tag: "+
	                                                      subTagNo, 0);
	            } // switch(tag#)
		    } // else = not ordering, etc. but TaggedObject
		}
    } // parse



   //////////////////// getters //////////////////

   public ObjectId getPolicy() { return policy; }
   public MessageImprint getMessageImprint() { return messageImprint; }
   public BigInteger getSerialNumber() { return serialNumber; }
   public java.util.Date getGenTime() { return genTime; }
   public Accuracy getAccuracy() { return accuracy; }
   /** Returns <code>true</code> if two tokens of the same TSA can
    * be compared or <code>false</code> if the exact order is not clear.
    */
   public boolean isOrdering() { return ordering; }
   /** Returns the nonce from the request that was repeated in the TST.*/
   public BigInteger getNonce() { return nonce; }
   
	    
  // Interface Asn1Object //////////////////////////////////
  /** Returns the ASN.1 byte encoding of the TSTInfo.
   * This implementation output the ASN.1 optimal
   * DER encoding.
   * @return byte[] holding the DER encoding.
   */
  @Override
  public byte[] getEncoded() throws IOException {
    // Returns the parsed sequence as received; the encoding is not rebuilt from the fields.
    return this.seq.getEncoded();
  }
  /** Encodes the TstInfo.
   * The object output what is an ASN.1 optimal DER encoding.
   */
  @Override
  public void encodeTo(OutputStream os) throws IOException {
    this.seq.encodeTo(os);
  }
  /** Returns the length of the DER encoded TstInfo.
   * @return long containing the length.
   */
  @Override
  public long getBodyLength() {
    return this.seq.getBodyLength();
  }
  /** Retuens the total ASN1 data element size of the TstInfo.
   * @return long containing the size.
   */
  @Override
  public long getTotalLength() {
    return this.seq.getTotalLength();
  }
		
  // Interface Asn1Printable
  /** Creates the semantic printable description of the TstInfo.
   * @param indentBy String with whitespaces by each line is to be
   * indented.
   * @param firstLine to be used for the first line of the output.
   * @return String with the description.
   */
  @Override
  public String format(String indentBy, boolean firstLine) 
      throws java.text.ParseException {
	String add4		= indentBy + "    ";
	String add8		= indentBy + "        ";
	StringBuffer sb	= new StringBuffer();
	
    if (firstLine) sb.append(indentBy); // indentation only at start braces
    sb.append("{\n");
    sb.append(add4  + "version = " + version + '\n');
    sb.append(add4  + "policy = " + getPolicy().toString() + "\n");
    sb.append(add4  + "messageImprint =\n");
    sb.append(getMessageImprint().format(add4, true) + '\n');
    sb.append(add4  + "serialNumber = " + getSerialNumber() + '\n');
    sb.append(add4  + "generation time = " + getGenTime().toString() + "\n");
    if (getAccuracy() != null) {
      sb.append(add4  + "accuracy = \n");
      sb.append(getAccuracy().format(add4, true) + '\n');
    }
    sb.append(add4  + "ordering = " + new Asn1Boolean(isOrdering()).toString() + '\n');
    if (getNonce() != null) {
       sb.append(add4   + "nonce = " + getNonce().toString() + '\n');
    }
    if (this.tsa != null) {
      sb.append(add4  + "time stamp authority =\n");
      sb.append(this.tsa.format(add8, true) + '\n');
    }
    if (extensions.size()>0) {
      sb.append(add4 + "extensions =\n");
      sb.append(add4 + "{\n");
      Enumeration exts = extensions.elements();
      Extension ext;
      while (exts.hasMoreElements()) {
        ext = (Extension)exts.nextElement();
        // Each extension is printed as its OID, then " = ", then its value.
        sb.append(ext.getOid().format(add8, true));
        sb.append(" = ");
        sb.append(ext.format(add8, false) + '\n');
      }
      sb.append(add4 + "}\n");
    }

    sb.append(indentBy + "}");
    return sb.toString();
  }

}
