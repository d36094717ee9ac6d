package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The named curve NIST P-384 (secp384r1), which XML-DSig names by its OID. Which five curves
 * are named is for the product owner to confirm.
 */
class NamedCurve2 extends EcCurve {

    static final String OID = "1.3.132.0.34";

    NamedCurve2() throws ParseException {
        // The OID string goes unchanged to EcCurve, and its ParseException passes through.
        super(OID);
    }
}
