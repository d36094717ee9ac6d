/*
 * STAND-IN for the client API of the SecPKI verification server, which sends each request as SOAP
 * over HTTP to the remote server. No server is available here: the request goes to
 * welroren.secsignersigg.SecPkiServerStandIn, which does the server's work itself with the
 * project's own CMS verification and reports the real outcome per document.
 */
package welroren.secpki.api;

import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.secsignersigg.SecPkiServerStandIn;

public class SecPKIApi {

    public SecPKIApi() {
    }

    /**
     * Verifies the signatures of the request.
     * @throws SecPKIApiException if the request cannot be marshalled or a signature cannot be read
     */
    public ResVerifySignature verifySignature(ReqVerifySignature request) throws SecPKIApiException {
        return SecPkiServerStandIn.verifySignature(request);
    }
}
