/*
 * Callback for wizard step changes and refresh requests; it inherits the SecSignerConstants.
 */
package welroren.secsignersigg;

interface WizardListener extends SecSignerConstants {
    void onStep(int current);

    void refresh();
}
