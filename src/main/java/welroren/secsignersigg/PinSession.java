/*
 * Picks the signature card session for a connected card by reading its token label through a first
 * session. Labels naming a bulk or batch signature card lead to a separate session type, and
 * labels containing "cardos" set the CardOS flag. The session reaches its application through the
 * master file and file 0x1FFF, and it offers no transport PIN step.
 */
package welroren.secsignersigg;

abstract class PinSession extends SigGCard {

  public static PinSession forCard(SmartCardSession card) throws CardStatusException,
      SecPkiException {
    // This first session, built with the CardOS flag off, is returned unchanged when the label is
    // null or matches no keyword.
    PinSession pinSess = new DeutscheRentenversicherungCard(card, false);

    String tokenInfo = pinSess.getTokenLabel();
    Log.debug("tokenInfo " + tokenInfo);
    if (tokenInfo != null) {
      String ti = tokenInfo.toLowerCase();
      // The label is lowercased first, so "CARDOS" also matches; the same flag is passed to
      // whichever replacement session is built.
      boolean cardOS = (ti.indexOf("cardos") >= 0);
      // Bulk signature cards are recognized by their token label
      if (ti.indexOf("massensignatur") >= 0 || ti.indexOf("bulk signature") >= 0
          || ti.indexOf("batch signature") >= 0 || ti.indexOf("stapelsignaturkarte") >= 0) {
        pinSess = new DrvMassSignatureCard(card, cardOS);
      } else if (cardOS) {
        pinSess = new DeutscheRentenversicherungCard(card, cardOS);
      }
    }
    return pinSess;
  }

  protected PinSession(SmartCardSession card, boolean cardOS) throws CardStatusException,
      SecPkiException {
    super(card, false, false, cardOS);
  }

  @Override
  protected void selectApplication() throws CardStatusException, SecPkiException {
    // The master file is selected before 0x1FFF, so the application lookup starts from the root
    // and not from whatever file was current.
    selectMasterFile();
    selectFile(0x1FFF, (byte) 0x01, (byte) 0x0C);
  }

  @Override
  public String getStatus2() {
    return "Authentisierungs-PIN";
  }

  @Override
  public void finalizeWith(byte[] signature, byte[] transportPinIndex) throws SecPkiException {
    // This always throws error 603, so a caller has to handle the exception.
    throw new SecPkiException(603, "There is no transport PIN for the card PIN.");
  }

  @Override
  public void close() throws SecPkiException {
    // Like finalizeWith, close always throws error 603, so a caller cannot end this session
    // without catching it.
    throw new SecPkiException(603, "There is no transport PIN for the card PIN.");
  }

  @Override
  public String getCardName() {
    return "Deutsche Rentenversicherung";
  }

}
