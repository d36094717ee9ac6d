package welroren.secsignersigg;

import java.beans.PropertyVetoException;

import welroren.smartcard.SmartCardRemovalListener;

/**
 * Listener for sign unit events, including smart card removal.
 */
interface StatusListener extends SmartCardRemovalListener {

  /**
   * @param signUnit the sign unit
   * @param card the smart card connection
   * @param pinProvider the pin provider of the sign unit
   * @throws java.beans.PropertyVetoException if the listener vetoes.
   */
  void onSignRequest(CardInfo signUnit, AbstractCard card, CardEventListener pinProvider)
            throws PropertyVetoException;
}
