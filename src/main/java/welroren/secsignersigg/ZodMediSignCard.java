/*
 * Variant returned by MediSignCard.detect. Each init phase runs the parent's file selection and
 * then clears authCached and encCached, so the state set by the parent's PIN methods lasts only
 * until the next phase. PIN reference 0x81 replaces 0x00.
 */
package welroren.secsignersigg;

class ZodMediSignCard extends MediSignCard implements SignatureCard {
  public ZodMediSignCard(SmartCardSession session) throws CardStatusException, SecPkiException {
    super(session);
  }

  @Override
  protected void initPhase1() throws CardStatusException, SecPkiException {
    super.initPhase1();
    authCached= false;
    encCached= false;
  }
  @Override
  protected void initPhase2() throws CardStatusException, SecPkiException {
    super.initPhase2();
    authCached= false;
    encCached= false;
  }
  @Override
  protected void initPhase3() throws CardStatusException, SecPkiException {
    super.initPhase3();
    authCached= false;
    encCached= false;
  }
  @Override
  public boolean isCancelled() {
    return false;
  }
  @Override
  public String getCardName	() {
    return "medisign ZODCard TCOS 2.0";
  }
  @Override
  protected byte getPinReference() {
    return (byte) 0x81;
  }
}
