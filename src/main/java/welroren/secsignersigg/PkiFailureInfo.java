package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements the RFC 3161 ASN.1 FailureInfo.
 * <pre>
 *  PKIFailureInfo ::= BIT STRING {
 *                  badAlg              (0),
 *                    unrecognized or unsupported Algorithm Identifier
 *                  badMessageCheck     (1),
 *                    integrity check failed (e.g., signature did not verify)
 *                  badRequest          (2),
 *                    transaction not permitted or supported 
 *                  badTime             (3),
 *                    Message time field was not sufficiently close to
 *                    the system time 
 *                  badCertId           (4),
 *                    no certificate could be found matching the
 *                    provided criteria 
 *                  badDataFormat       (5),
 *                    the data submitted has the wrong format
 *                  wrongAuthority      (6),
 *                    the authority indicated in the request is
 *                    different from the one creating the response
 *                    token 
 *                  incorrectData       (7),
 *                    the requester's data form is not consistent with
 *                    the imprint provided 
 *                  missingTimeStamp    (8), 
 *                    the TSA is missing time stamps 
 *                  badPOP              (9),
 *                    the proof-of-possession failed 
 *                      unacceptedPolicy    (15), 
 *                          the requested TSA Policy is not supported
 *                          by the TSA TimeStampToken
 *                      unacceptedExtension (16), 
 *                          the requested extension is not supported by
 *                          the TSA 
 *                      addInfoNotAvailable (17), 
 *                          the additional information requested could
 *                          not be understood or is not available
 *                      systemFailure       (25)
 *                          the request cannot be handled due to system
 *                          failure}
 */
 class PkiFailureInfo extends Asn1Object implements Asn1Printable {

     // Bits are numbered 0 to n-1 from MSB to LSB
     private boolean badAlg				= false;
     private boolean badMessageCheck			= false;
     private boolean badRequest			= false;
     private boolean certNotFound			= false;
     private boolean badDataFormat			= false;
     private boolean timeNotAvailable		= false;
     private boolean unacceptedPolicy		= false;
     private boolean unacceptedExtension	= false;
     private boolean addInfoNotAvailable	= false;
     private boolean systemFailure			= false;
	
     /**
      * Only the bit positions read in the constructor become flags. Other set bits are kept here
      * for encoding but are not shown by format().
      */
     private Asn1BitString bitString;
	
     /**
      * Each flag copies one bit of the BIT STRING. The bit numbers are fixed by the constructor
      * and must match the positions in the PKIFailureInfo list.
      */
     public PkiFailureInfo(Asn1BitString bitString) {
	 this.bitString = bitString;
	 badAlg		= bitString.isBitSet(0);
	 badMessageCheck	= bitString.isBitSet(1);
	 badRequest	= bitString.isBitSet(2);
	 certNotFound	= bitString.isBitSet(4);
	 badDataFormat	= bitString.isBitSet(5);
	 //
	 timeNotAvailable = bitString.isBitSet(14);
	 unacceptedPolicy = bitString.isBitSet(15);	
	 unacceptedExtension = bitString.isBitSet(16);	
	 addInfoNotAvailable = bitString.isBitSet(17);	
	 systemFailure = bitString.isBitSet(25);	
     }
		
     // Interface Asn1Object
     /** Returns the ASN.1 byte encoding of the PKIFailureInfo.
      * This implementation output the ASN.1 optimal
      * DER encoding.
      * @return byte[] holding the DER encoding.
      */
     @Override
     public byte[] getEncoded() throws IOException {
	 // Returns the original BIT STRING encoding. The boolean flags are never written back.
	 return this.bitString.getEncoded();
     }
    /** Encodes the PkiFailureInfo.
     * The object output what is an ASN.1 optimal DER encoding.
     */
    @Override
    public void encodeTo(OutputStream os) throws IOException {
	this.bitString.encodeTo(os);
    }
    /** Returns the length of the DER encoded PkiFailureInfo.
     * @return long containing the length.
     */
    @Override
    public long getBodyLength() {
	return this.bitString.getBodyLength();
    }
    /** Retuens the total ASN1 data element size of the PkiFailureInfo.
     * @return long containing the size.
     */
    @Override
    public long getTotalLength() {
	return this.bitString.getTotalLength();
    }
		
    // Interface Asn1Printable
    /** Creates the semantic printable description of the PkiFailureInfo.
     * @param indentBy String with whitespaces by each line is to be
     * indented. 
     * @param firstLine to be used for the first line of the output.
     * @return String with the description.
     */
    @Override
    public String format(String indentBy, boolean firstLine) {
	// Prints one German line per set flag, in field order. When no decoded flag is set, the output
	// is only the pair of braces.
	String add4      = indentBy + "    ";
	String add8      = indentBy + "        ";
	StringBuffer sb  = new StringBuffer();
	
	if (firstLine) sb.append(indentBy); // indentation only at start braces
	sb.append("{\n");
	if (badAlg) sb.append(add4 + "Es wurde eine ungeeignete Hash- oder Signaturfunktion verwendet.\n");
	if (badMessageCheck) sb.append(add4 + "Die G\u00fcltigkeitspr\u00fcfung des "+
				       "Authentifikators f\u00fcr den Nutzer "+
				       "liefert einen Fehler.\n");
	if (badRequest) sb.append(add4 + "Die vom Nutzer gew\u00fcnschte "+
					 "Transaktion ist nicht erlaubt oder "+
					 "wird nicht unterst\u00fctzt.\n");
	if (certNotFound) sb.append(add4 + "Das Zertifikat zur Identifikation "+
					   "des Nutzers konnte nicht "+
					   "gfunden werden.\n");
	if (badDataFormat) sb.append(add4 + "Der Zeitstempelantrag ist "+
					    "syntaktisch fehlerhaft.\n");
	if (timeNotAvailable) sb.append(add4 + "Ein Zeitstempel kann nicht"+
	                                 " generiert werden, da die Zeitquelle"+
					 " nicht zur Verf\u00fcgung steht.\n");
	if (unacceptedPolicy) sb.append(add4 + "Unter der angeforderten Richtlinie "+
					 "wird kein Zeitstempel erteilt.\n");
	if (unacceptedExtension) sb.append(add4 + "Der Zeitdatendienst unterst\u00fctzt "+
	                                 "die angeforderte Erweiterung nicht.\n");
	if (addInfoNotAvailable) sb.append(add4 + "Die angeforderte zus\u00e4tzliche "+
					 "Information ist unbekannt "+
					 "bzw. nicht verf\u00fcgbar.\n");
	if (systemFailure) sb.append(add4 + "Der gew\u00fcnschte Zeitstempel kann "+
					 "aufgrund eine Systemfehlers nicht "+
					 "generiert werden.\n");

	sb.append(indentBy + "}");
	return sb.toString();
    }

}
