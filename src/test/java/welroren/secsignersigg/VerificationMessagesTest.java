package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VerificationMessagesTest {

  /**
   * The language is static state shared by all tests, so reset it to German after each one.
   */
  @AfterEach
  void backToGerman() {
    VerificationMessages.setLanguage("de");
  }

  /** Ids registered at class start-up give the table's text in the set language; %s takes the argument. */
  @Test
  void messagesFollowTheLanguageAndCarryTheirArgument() {
    assertTrue(VerificationMessages.setLanguage("de"));
    assertEquals("Zertifikat fr&uuml;hestens g&uuml;ltig seit", VerificationMessages.getMessage(60000001));
    assertEquals("Die SecSigner ID 'alice' wurde erfolgreich entsperrt.", VerificationMessages.getMessage(50000061, "alice"));
    assertTrue(VerificationMessages.setLanguage("EN"));
    assertEquals("Cerificate valid since", VerificationMessages.getMessage(60000001));
    assertEquals("The SecSigner ID 'alice' is now unlocked.", VerificationMessages.getMessage(50000061, "alice"));
  }

  /** An empty text falls back to a lower language, an unknown language keeps the current one, an unknown id gives null. */
  @Test
  void fallbacksAndUnknowns() {
    assertTrue(VerificationMessages.setLanguage("nl"));
    // The Dutch text for this id is empty, so the German one is returned.
    assertEquals("Dokumente im aktuellen Stapel", VerificationMessages.getMessage(30000007));
    // An unknown language returns false and leaves Dutch set, hence the Dutch text below.
    assertFalse(VerificationMessages.setLanguage("fr"));
    assertEquals("Geldigheid certificaat sinds", VerificationMessages.getMessage(60000001));
    // Id 1 is not registered.
    assertNull(VerificationMessages.getMessage(1));
  }
}
