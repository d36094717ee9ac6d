package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The named curve NIST P-256 (secp256r1), which XML-DSig names by its OID. Which five curves
 * are named is for the product owner to confirm.
 */
class NamedCurve1 extends EcCurve {

    static final String OID = "1.2.840.10045.3.1.7";

    NamedCurve1() throws ParseException {
        // The OID string goes unchanged to EcCurve, and its ParseException passes through.
        super(OID);
    }
}
