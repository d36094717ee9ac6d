package welroren.secsignersigg;

/**
  Callback for smart card related events of the sign units.
*/
interface SignUnitCallback extends CardListener {


  /**
   * Slot numbers match the index SignUnitFactory gives each sign unit.
   */
  CardEventListener getPinProvider(int slot);

  StatusListener getRemovalListener(int slot);

  void setPin(int index, String pin);


  void onCardInserted(int index);

  void onCardRemoved(int slot);
}
