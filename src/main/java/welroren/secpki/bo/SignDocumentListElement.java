/*
 * Adds nothing to SignatureRecord, so SecSigner casts arrays of these elements to
 * SignatureRecord[].
 */
package welroren.secpki.bo;

import welroren.secsignersigg.SignatureRecord;

public class SignDocumentListElement extends SignatureRecord {

    private static final long serialVersionUID = 100059L;


}
