package welroren.secsignersigg;

class KidSigningSession extends Pkcs15Token implements ContentProvider {

  public KidSigningSession(SmartCardSession card) throws CardStatusException,
      SecPkiException {
    // Passes the fixed select parameters 0x02 and 0x0C to the PKCS#15 token.
    super(card, (byte) 0x02, (byte) 0x0C);
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public String getStatus2() {
    return "Karten-PIN";
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  protected void setSecurityEnv(int kid, boolean mse, FilePath path, int cryptoFlags)
      throws CardStatusException, SecPkiException {
    // MANAGE SECURITY ENVIRONMENT with the key reference in tag 0x83
    byte[] select = { 0x00, 0x22, (byte) 0xF1, (byte) kid, 0x03, (byte) 0x83, 0x01, (byte) cryptoFlags };
    byte[] result = transmit(select);
    // Any status word other than 9000 is treated as failure. The response must be at least two
    // bytes long, or the index goes negative.
    if (result[result.length - 2] != (byte) 0x90 || result[result.length - 1] != (byte) 0x00) {
      throw new CardStatusException(result[result.length - 2], result[result.length - 1], "Cannot select KID (" + cryptoFlags
          + ").");
    }
  }

  // Use the authentication key if an auth PIN id is set.
  // Otherwise use the signature key.

  @Override
  public byte[] encryptData(byte[] data) throws CardStatusException,
      SecPkiException {
    // A missing PIN id becomes PIN reference 0. The auth PIN id decides both the key and the PIN.
    return computeSignature(data, authPinId == null ? signKeyPath : authKeyPath,
                            authPinId == null ? (signPinId == null ? 0 : signPinId.byteValue())
                                              : authPinId.byteValue() );
  }

  @Override
  public byte[] computeSignatureChecked(byte[] hash, byte[] contentInfo,
                                 boolean authentic, boolean auth, CardSecurityLevel csl)
      throws CardStatusException, SecPkiException {
    if (auth) {
      verifySignPinWithCallback(csl);
    }
    // The contentInfo argument is signed, not the hash argument. The PIN is verified first only
    // when auth is set.
    return computeSignature(contentInfo, signKeyPath, (signPinId == null ? 0 : signPinId.byteValue()) );
  }


  protected byte[] computeSignature(byte[] hash, FilePath keyPath, int pinId)
      throws CardStatusException, SecPkiException {

    // We first check the length of the hash. If it is not in the
    // expected range, then we throw an Exception.
    if (hash.length > 249) {
      throw new SecPkiException("Hash is to long ("
          + hash.length + ").");
    }

    // Initialize the version attribute
    if (0 == version) {
      readPublicKey();
    }
    if (0 == version) {
      throw new CardStatusException(0x6A, 0x00,
          "Cannot compute signature with decrypt function, because the length of the modulus is unknown");
    }

    // pad the hash value
    byte[] pad = CryptoUtil.padPkcs1(hash, version, (byte) 0x01);

    // Now we perform the signature.
    try {
      return decipherApdu(pad, keyPath, pinId);

    } catch (CardStatusException ex) {
      // The card status word is split back into SW1 and SW2 so that only the message changes.
      throw new CardStatusException(ex.getStatusWord() >> 8, ex
          .getStatusWord() & 0xff, "Cannot compute signature with decrypt function.");
    }
  }

  @Override
  protected boolean supportsExtendedApdu() {
    return true;
  }

  @Override
  public String getCardName() {
    return "Volkswagen Card";
  }

}
