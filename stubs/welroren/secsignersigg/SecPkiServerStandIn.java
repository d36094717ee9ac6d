/*
 * STAND-IN for the remote SecPKI verification server, called by the SecPKIApi stand-in. The
 * request travels as it would: SoapMessages marshals it into a SOAP HTTP request, and the body is
 * read back from the bytes. Each DocumentSig (a CMS SignedData and, if detached, its document)
 * is verified with LiabilityChecker, every signer of it; the answer (status OK and one result per
 * document, one check message per signer) is marshalled and read back the same way. Nothing is
 * sent over a network, and the PIN account is not checked (no accounts exist here). A signature
 * that is missing or cannot be read becomes a SecPKIApiException.
 */
package welroren.secsignersigg;

import java.util.Vector;

import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.secpki.types.SecPKIStatus;

public final class SecPkiServerStandIn {

    /** Only written into the request's headers. */
    private static final String SERVER_URL = "http://localhost/secpki/";

    private SecPkiServerStandIn() {
    }

    public static ResVerifySignature verifySignature(ReqVerifySignature request) throws SecPKIApiException {
        try {
            String http = new String(SoapMessages.buildSoapRequest(request, SERVER_URL), "UTF-8");
            Element envelope = XmlParser.parse(http.substring(http.indexOf("\r\n\r\n") + 4).getBytes("UTF-8"));
            Element operation = envelope.getChild(null, "Body").findChildren(null, null)[0];
            ReqVerifySignature received = (ReqVerifySignature) SoapMessages.fromXmlElement(ReqVerifySignature.class,
                    operation.findChildren(null, null)[0]);

            DocumentSig[] docs = received.getDocumentSig();
            DocumentSigCheckResult[] results = new DocumentSigCheckResult[null == docs ? 0 : docs.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = check(docs[i], i);
            }
            ResVerifySignature response = new ResVerifySignature();
            response.setStatusCode(SecPKIStatus.OK);
            response.setStatusMsg("OK");
            response.setDocumentSigCheckResult(results);

            String reply = SoapMessages.toXmlElement(ResVerifySignature.class, response, "ResVerifySignature").toXmlString();
            return (ResVerifySignature) SoapMessages.fromXmlElement(ResVerifySignature.class,
                    XmlParser.parse(reply.getBytes("UTF-8")));
        } catch (SecPKIApiException e) {
            throw e;
        } catch (Exception e) {
            Log.exception(e);
            throw new SecPKIApiException("SecPKI verification failed: " + e);
        }
    }

    private static DocumentSigCheckResult check(DocumentSig doc, int n) throws Exception {
        if (null == doc.getSignature()) {
            throw new SecPKIApiException("Document " + n + " has no signature.");
        }
        LiabilityChecker signature = new LiabilityChecker(doc.getSignature());
        byte[] content = null == doc.getDocument() || 0 == doc.getDocument().length ? null : doc.getDocument();
        int signers = signature.getCount();
        String[] messages = new String[signers];
        boolean valid = signers > 0;
        for (int i = 0; i < signers; i++) {
            Vector details = new Vector();
            boolean ok = signature.verifyWithProcessor(i, content, null, null, null, false, details);
            StringBuffer text = new StringBuffer(ok ? "valid" : "invalid");
            for (int j = 0; j < details.size(); j++) {
                ValidationMessage m = (ValidationMessage) details.elementAt(j);
                text.append(j == 0 ? ": " : "; ").append(m.getMessage());
                if (null != m.getDisplayText()) {
                    text.append(' ').append(m.getDisplayText());
                }
            }
            messages[i] = text.toString();
            valid &= ok;
        }
        DocumentSigCheckResult result = new DocumentSigCheckResult();
        result.setValid(valid);
        result.setCheckMessages(messages);
        return result;
    }
}
