package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Implements the RFC 3161 ASN.1 StatusInfo.
 * <pre>
 *  PKIStatusInfo ::= SEQUENCE {
 *                  status        PKIStatus,
 *                  statusString  PKIFreeText     OPTIONAL,
 *                    if this is present the pkiFailureInfo MUST be present.
 *                  failInfo      PKIFailureInfo  OPTIONAL  }
 * </pre>
 */
class PkiStatusInfo extends Asn1Object implements Asn1Printable {

    /* PKIStatus ::= INTEGER {
     *               granted                (0),
     *               grantedWithMods        (1),
     *               rejection              (2),
     *               waiting                (3),
     *               revocationWarning      (4),
     *               revocationNotification (5) }
     */
    private int status;
    /**
     * Stays null when the response carries no statusString. Otherwise it holds the raw ASN.1
     * elements of the PKIFreeText, in their original order.
     */
    private Vector statusStrings;
    private PkiFailureInfo failureInfo;
	
    private Asn1Sequence seq;
		
    /**
     * Element 0 is the status. After that, any SEQUENCE is taken as statusString and any other
     * element is cast to a BIT STRING failInfo. A second SEQUENCE replaces the earlier list.
     */
    public PkiStatusInfo(Asn1Sequence seq) throws java.text.ParseException {
	this.seq = seq;
	// intValue() keeps only the low 32 bits of the status INTEGER.
	status = ((DerInteger)seq.get(0)).toBigInteger().intValue();
	for (int i = 1; i < seq.size(); i++) {
	   Asn1Object asnObj = seq.get(i);
	   if (asnObj instanceof Asn1Sequence) {
		   statusStrings = new Vector();
	       Asn1Sequence stringSeq = (Asn1Sequence)asnObj;
	       for (int j = 0; j < stringSeq.size(); j++) 
		   statusStrings.addElement(stringSeq.get(j));
	   } else {
	       failureInfo = new PkiFailureInfo((Asn1BitString)asnObj);
	   } 
	}
   }
	
   /** Creates an unset ("status:granted") PKIStatusInfo. */
   public PkiStatusInfo() throws java.text.ParseException {
	  // Create a PkiStatusInfo with status = granted
	  this.seq = new Asn1Sequence(true);
	  // The status field keeps its default 0, which matches the INTEGER 0 encoded here.
	  // statusStrings and failureInfo stay null.
	  this.seq.add(new DerInteger(java.math.BigInteger.valueOf(0)));
   }
		
   public int getStatus() { return status; }
   /**
    * Values outside 0..5 give "unknown" instead of an exception.
    */
   public String getStatusText() {
	switch (status) {
		case 0:
			return "Timestamp granted.";
		case 1:
			return "Timestamp granted with modifications.";
		case 2:
			return "Timestamp REJECTED.";
		case 3:
			return "Timestamp granted with delay.";
		case 4:
			return "revocation warning";
		case 5:
			return "revocation notification";
		default:
			return "unknown";
		}
   }
	
        // Interface Asn1Object  //////////////////////////////////
        /** Returns the ASN.1 byte encoding of the PKISatusInfo.
         * This implementation output the ASN.1 optimal
         * DER encoding.
         * @return byte[] holding the DER encoding.
         */
        @Override
        public byte[] getEncoded() throws IOException {
      	 return this.seq.getEncoded();
        }
        /** Encodes the PkiStatusInfo.
         * The object output what is an ASN.1 optimal DER encoding.
         */
        @Override
        public void encodeTo(OutputStream os) throws IOException {
      	this.seq.encodeTo(os);
        }
        /** Returns the length of the DER encoded PkiStatusInfo.
         * @return long containing the length.
         */
        @Override
        public long getBodyLength() {
      	return this.seq.getBodyLength();
        }
        /** Retuens the total ASN1 data element size of the PkiStatusInfo.
         * @return long containing the size.
         */
        @Override
        public long getTotalLength() {
      	return this.seq.getTotalLength();
        }
		
    // Interface Asn1Printable
    /** Creates the semantic printable description of the PkiStatusInfo.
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
           sb.append(add4  + "status = ");
           sb.append(getStatusText() + '\n');
           if (statusStrings != null) {
             sb.append(add4  + "statusString =\n");
             sb.append(add4  + "{\n");
             for (int i = 0; i < statusStrings.size(); i++)
               sb.append(add8 + statusStrings.elementAt(i).toString() + '\n');
           
             sb.append(add4  + "}\n");
           }
           if (failureInfo != null) {
             // The German label "Fehlerbeschreibung" introduces the decoded failure flags.
             sb.append(add4  + "Fehlerbeschreibung =\n");
             sb.append(failureInfo.format(add4, true) + '\n');
           }
           sb.append(indentBy + "}");
           return sb.toString();
	} // format(String, boolean)
}
