package welroren.secsignersigg;

import java.util.Vector;

/**
 * Is told the end of a signing run.
 */
interface SigningParams {

    /**
     * @param records the signature records
     */
    void onSignFinished(Vector records);

    /**
     * Is told that the signing run was cancelled.
     */
    void onSignCancelled();
}
