package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The named curve brainpoolP384r1, which XML-DSig names by its OID. Which five curves
 * are named is for the product owner to confirm.
 */
class NamedCurve4 extends EcCurve {

    static final String OID = "1.3.36.3.3.2.8.1.1.11";

    NamedCurve4() throws ParseException {
        // The OID string goes unchanged to EcCurve, and its ParseException passes through.
        super(OID);
    }
}
