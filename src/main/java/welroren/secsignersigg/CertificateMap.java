package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

/**
 * A copy of the certificate table of a CertificateStore.
 */
class CertificateMap extends HashMap {

    /**
     * Copies the entries once, so later changes to the source map do not show here.
     */
    public CertificateMap(Map certificates) {
        super(certificates);
    }
}
