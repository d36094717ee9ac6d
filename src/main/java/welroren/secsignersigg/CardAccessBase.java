package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The SecurityInfos (BSI TR-03110) of an ID card: EF.CardAccess, a SET OF SecurityInfo, or
 * EF.CardSecurity, a CMS SignedData whose content is that SET.
 */
abstract class CardAccessBase {

    /** id-TA 0.4.0.127.0.7.2.2.2 */
    private static final String ID_TA = "0.4.0.127.0.7.2.2.2";

    /** id-CA-ECDH-AES-CBC-CMAC-128 0.4.0.127.0.7.2.2.3.2.2 */
    private static final String ID_CA_ECDH_AES_CBC_CMAC_128 = "0.4.0.127.0.7.2.2.3.2.2";

    private boolean idTa;
    private boolean idCaEcdh;

    /**
     * @param isCardSecurity true for EF.CardSecurity, false for EF.CardAccess
     * @param fileBytes the content of the file
     * @throws ParseException if the content is no SET OF SecurityInfo
     */
    protected CardAccessBase(boolean isCardSecurity, byte[] fileBytes) throws ParseException {
        try {
            Asn1Object infos = Asn1Parser.parse(fileBytes);
            if (isCardSecurity) {
                // ContentInfo { contentType, [0] SignedData { version, digestAlgorithms,
                // encapContentInfo { eContentType, [0] OCTET STRING }, ... } }
                Asn1Sequence signedData = (Asn1Sequence) ((TaggedObject) ((Asn1Sequence) infos).get(1)).getExplicit();
                Asn1Sequence encap = (Asn1Sequence) signedData.get(2);
                Asn1OctetString content = (Asn1OctetString) ((TaggedObject) encap.get(1)).getExplicit();
                // eContent holds the DER encoding of the SET, so it is parsed a second time.
                infos = Asn1Parser.parse(content.getOctets());
            }
            Asn1Sequence set = (Asn1Sequence) infos;
            for (int i = 0; i < set.size(); i++) {
                String protocol = ((ObjectId) ((Asn1Sequence) set.get(i)).get(0)).toDottedString();
                // OR-ing means any matching SecurityInfo sets the flag. Duplicates change nothing,
                // and unknown protocols are ignored.
                idTa |= ID_TA.equals(protocol);
                idCaEcdh |= ID_CA_ECDH_AES_CBC_CMAC_128.equals(protocol);
            }
        } catch (ParseException e) {
            // Rethrown as it is, so the parser's own error offset is not replaced by 0.
            throw e;
        } catch (Exception e) {
            // Any unexpected structure ends up here and is reported at offset 0. This covers
            // failed casts, missing elements and nulls.
            throw new ParseException("No SecurityInfos: " + e, 0);
        }
    }

    /**
     * The PACE domain parameters. PbeParams (PBES2 parameters) has no form for them, so this is
     * null.
     */
    public PbeParams getPaceInfo() {
        return null;
    }

    /**
     * The chip authentication info; null, as for getPaceInfo.
     */
    public PbeParams getChipAuthInfo() {
        return null;
    }

    /**
     * The chip authentication domain parameters; null, as for getPaceInfo.
     */
    public PbeParams getChipAuthDomainParameters() {
        return null;
    }

    /**
     * @return whether terminal authentication (id-TA) is offered
     */
    public boolean hasIdTa() {
        return idTa;
    }

    /**
     * @return whether chip authentication with ECDH, AES-CBC and CMAC-128 is offered
     */
    public boolean hasIdCaEcdh() {
        return idCaEcdh;
    }
}
