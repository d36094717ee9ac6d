/*
 * Removal listener that also receives card events carrying the card and a source, and may veto
 * them by throwing PropertyVetoException.
 */
package welroren.secsignersigg;

import java.beans.PropertyVetoException;

import welroren.smartcard.SmartCardRemovalListener;

interface SignerCardListener extends SmartCardRemovalListener {
    void onCardEvent(AbstractCard session, CardEventListener source) throws PropertyVetoException;
}
