package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class SignerSettingsTest {

  /** Settings as the engine builds them in window mode from the caller's properties. */
  private static SignerSettings settings(String... keyValues) {
    Properties p = new Properties();
    // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keyValues.length; i += 2) {
      p.setProperty(keyValues[i], keyValues[i + 1]);
    }
    return new SignerSettings(new ResourceProperties(p), null);
  }

  /** A reader type switched off by the caller counts as searched; by default it is searched. */
  @Test
  void readerSwitchedOffInCallersPropertiesIsNotSearched() {
    CardSearchState off = new CardSearchState(settings("welroren.cyb.jk.enabled", "false"));
    // A reader type switched off counts as already searched, so it is not named as missing.
    assertTrue(off.hasCybJk());
    assertFalse(off.describeMissingCards().contains("_ctCybJk"));

    CardSearchState dflt = new CardSearchState(settings());
    assertFalse(dflt.hasCybJk());
    assertTrue(dflt.describeMissingCards().contains("_ctCybJk"));
    assertFalse(dflt.isPcsc());
    assertFalse(dflt.hasAllPkcs11());
  }

  /** OCSP is mandatory unless the caller says otherwise; an unreadable value keeps the default. */
  @Test
  void ocspMandatoryComesFromCallersPropertiesWithDefaultOn() {
    assertTrue(new SecSignerExtOptions(settings()).isOcspMandatory());
    assertFalse(new SecSignerExtOptions(settings("welroren.ocsp.mandatory", "false")).isOcspMandatory());
    // Only "false" turns the check off. Any other value keeps the default.
    assertTrue(new SecSignerExtOptions(settings("welroren.ocsp.mandatory", "no")).isOcspMandatory());
  }

  /** Secure properties override the caller's and those loaded for a call; load(null) drops the latter. */
  @Test
  void secureAndLoadedPropertiesOverrideTheCallers() {
    SignerSettings s = settings("welroren.ocsp.enabled", "false", "welroren.crl.enabled", "false");
    Properties secure = new Properties();
    secure.setProperty("welroren.ocsp.enabled", "true");
    s.addProperties(secure);
    Properties call = new Properties();
    call.setProperty("welroren.crl.enabled", "true");
    s.load(call);
    // The secure true overrides the caller's false.
    assertTrue(s.isOcspEnabled());
    assertTrue(s.isCrlEnabled());
    s.load(null);
    // With the loaded properties dropped, the caller's false applies again.
    assertFalse(s.isCrlEnabled());
  }
}
