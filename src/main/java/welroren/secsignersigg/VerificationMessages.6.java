package welroren.secsignersigg;

/**
 * Holds the user-facing texts for the SecSigner ID and ticket screens. Each table is a String
 * array indexed by language position, in the order of languageCodes. Every array must therefore
 * keep exactly one entry per language code, in the same order. A shorter array would fail with an
 * index error for the last language.
 */
class VerificationMessages {
    /**
     * Fixes the column order of every message array in this class: index 0 is German, 1 is
     * English, 2 is Dutch. Adding a language means appending a code here and one more entry to
     * every array. Reordering the codes would silently show each text in the wrong language.
     */
    private static final String[] languageCodes = {"de", "en", "nl"};

    /**
     * Only the German entry is filled. A lookup for English or Dutch returns an empty string
     * rather than failing, so callers see a blank label.
     */
    static final String[] insuranceNumberLabel = {
        "Versicherungsnummer",
        "",
        ""
    };

    /**
     * The German text here uses a Java Unicode escape, while most other tables use HTML entities
     * such as &uuml;. Both forms reach the output as written. Entity-coded texts only display
     * correctly where the output is rendered as HTML. Keep the encoding style of an entry when
     * editing it, or the umlauts will show as raw entity text or be escaped twice.
     */
    static final String[] licenseOptionRequiredMessage = {
        "Zur Pr\u00fcfung dieser Signatur ist eine weitere SecPKI-Lizenzoption erforderlich. Bitte wenden Sie sich an Examplesoft.",
        "The verification of this electronic signature requires another SecPKI licence option. Please call Examplesoft for assistance.",
        ""
    };

    /**
     * Contains one %s placeholder, filled with the SecSigner ID. The German and English entries
     * must keep the same number and order of placeholders, or formatting with the same arguments
     * fails or misplaces the value. The empty Dutch entry has no placeholder, so formatting it
     * gives an empty result.
     */
    static final String[] unknownAccountMessage = {
        "Es existiert keine SecSigner ID '%s'.",
        "An account with the SecSigner ID '%s' does not exist.",
        ""
    };
    /**
     * Plain text without placeholders. Registered under 50000002 below.
     */
    static final String[] missingSecSignerIdMessage = {
        "Es wurde keine SecSigner ID angegeben.",
        "No SecSigner ID given.",
        ""
    };
    /**
     * Entries from here on follow the same layout: German, English, then an empty Dutch slot. All
     * of them use HTML entities where umlauts occur.
     */
    static final String[] ticketExpiredMessage = {
        "Das Ticket ist abgelaufen.",
        "The ticket has expired.",
        ""
    };
    /**
     * The German text is entity-encoded, so it displays correctly only when rendered as HTML.
     */
    static final String[] ticketWithdrawnMessage = {
        "Das Ticket wurde vom Dienst zur&uuml;ckgezogen, der das Login gestartet hatte.",
        "The ticket has been withdrawn by the service that had started the login.",
        ""
    };
    static final String[] ticketNotFoundMessage = {
        "Das Ticket wurde nicht gefunden.",
        "The ticket could not be found.",
        ""
    };
    /**
     * The German and English texts differ in wording ("abgelehnt" versus "retracted"). Translate
     * each entry on its own rather than deriving one from the other.
     */
    static final String[] ticketRejectedMessage = {
        "Der SecSigner ID-Server hat aus Sicherheitsgr&uuml;nden das Ticket abgelehnt.",
        "The SecSigner ID server has retracted the ticket for security reasons.",
        ""
    };
    static final String[] ticketNoLongerValidMessage = {
        "Das Ticket ist nicht l&auml;nger g&uuml;ltig.",
        "The ticket is not valid any longer.",
        ""
    };
    /**
     * Registered under 50000009. The ticket tables from 50000004 to 50000010 sit next to each
     * other and are registered in that same order below.
     */
    static final String[] ticketDeniedMessage = {
        "Der Nutzer hat das Ticket auf dem Smartphone abgelehnt.",
        "The ticket has been denied on the smart phone.",
        ""
    };
    /**
     * Registered under 50000010. The text asks the user to click OK, so it is meant for a dialog
     * that has such a button.
     */
    static final String[] ticketAcceptedMessage = {
        "Das Ticket wurde angenommen. Klicken sie OK.",
        "The ticket has been accepted. Click OK.",
        ""
    };
    /**
     * Contains one %s inside <b> tags. The value is inserted into HTML markup as given. The HTML
     * tags and the placeholder must stay in every language entry.
     */
    static final String[] ticketForFormat = {
        "SecSignID Ticket f&uuml;r <b>%s</b>",
        "SecSignID ticket for <b>%s</b>",
        ""
    };
    /**
     * The step numbering "1)" is part of the text itself. It must stay consistent with
     * smartphoneStep2Message, which carries "2)".
     */
    static final String[] smartphoneStep1Message = {
        "1) Nehmen sie ihr Smartphone und w&auml;hlen sie ihre SecSignID aus.",
        "1) Please take your smartphone and select your SecSignID.",
        ""
    };
    static final String[] smartphoneStep2Message = {
        "2) Geben sie ihr Passwort ein.",
        "2) Tap in your password.",
        ""
    };
    /**
     * The German entry ends with a trailing space and the English entry does not. Code that
     * appends text after this title gets different spacing depending on the language.
     */
    static final String[] administrationTitle = {
        "Administration f&uuml;r SecSigner ID ",
        "Administration for SecSigner ID",
        ""
    };
    /**
     * From here to addReceiverLabel the tables are short UI labels. Each one is registered under
     * consecutive codes from 50000015 up.
     */
    static final String[] sendFileLabel = {
        "Datei an SecSigner IDs versenden",
        "Upload and send a file to another SecSigner ID",
        ""
    };
    static final String[] downloadFilesLabel = {
        "Dateien herunterladen",
        "Download files",
        ""
    };
    static final String[] changeContactInfoLabel = {
        "Pers&ouml;nliche Einstellungen &auml;ndern",
        "Change contact information",
        ""
    };
    static final String[] changeSecurityQuestionLabel = {
        "Sicherheitsfrage &auml;ndern",
        "Change security question",
        ""
    };
    static final String[] lockSecSignerIdLabel = {
        "SecSigner ID sperren",
        "Lock SecSigner ID",
        ""
    };
    static final String[] transferSecSignerIdLabel = {
        "SecSigner ID auf anderes Smartphone &uuml;bertragen",
        "Transfer SecSigner ID to another device",
        ""
    };
    static final String[] messageSentMessage = {
        "Ihre Nachricht wurde versendet.",
        "The message has been sent successfully.",
        ""
    };
    /**
     * Salutation abbreviations; the trailing period is part of the text. Paired with mrsTitle and
     * shown under genderLabel.
     */
    static final String[] mrTitle = {
        "Hr.",
        "Mr.",
        ""
    };
    static final String[] mrsTitle = {
        "Fr.",
        "Mrs.",
        ""
    };
    static final String[] givenNameLabel = {
        "Vorname",
        "Given name",
        ""
    };
    static final String[] surnameLabel = {
        "Nachname",
        "Surname",
        ""
    };
    static final String[] emailAddressLabel = {
        "E-mail-Adresse",
        "E-mail address",
        ""
    };
    static final String[] genderLabel = {
        "Anrede",
        "Gender",
        ""
    };
    static final String[] attachDocumentLabel = {
        "Dokument anf&uuml;gen",
        "Attach document",
        ""
    };
    static final String[] receiverIdsLabel = {
        "Liste der Empf&auml;nger-SecSigner IDs",
        "SecSigner IDs of the receivers",
        ""
    };
    static final String[] receiverLabel = {
        "Empf\u00e4nger",
        "Receiver",
        ""
    };
    static final String[] sendMessageLabel = {
        "Nachricht senden",
        "Send Message",
        ""
    };
    static final String[] addReceiverLabel = {
        "Weitere Empf&auml;nger",
        "Add Receiver",
        ""
    };
    /**
     * The longest ticket text. Shown while a ticket is still pending, and it names the app the
     * user must accept the ticket in.
     */
    static final String[] ticketPendingMessage = {
        "Das Ticket befindet sich noch in der Warteschleife. Bitte akzeptieren Sie das Ticket in der SecSign App auf ihrem Smartphone.",
        "The ticket is still pending. Please accept the ticket in the SecSign App on your smart phone.",
        ""
    };
    static final String[] ticketValidationError = {
        "Es trat ein Fehler bei der Ticket&uuml;berpr&uuml;fung auf.",
        "An error occured during ticket validation.",
        ""
    };
    /**
     * Contains one %s placeholder. The German and English wordings differ but must both keep
     * exactly one placeholder.
     */
    static final String[] noTicketForFormat = {
        "Es wurde kein Ticket f&uuml;r %s gefunden.",
        "No ticket for %s.",
        ""
    };
    static final String[] cancelLabel = {
        "Abbrechen",
        "Cancel",
        ""
    };
    static final String[] answerLabel = {
        "Antwort",
        "Answer",
        ""
    };

    /**
     * Registered under 50000042, between the lock confirmation texts 50000041 and 50000043.
     */
    static final String[] accountsUnusableMessage = {
        "Alle Accounts werden ung&uuml;ltig.",
        "All accounts will be unusable.",
        ""
    };

    /**
     * Contains one %s, filled with the SecSigner ID that was locked. Registered under 50000045.
     */
    static final String[] secSignerIdLockedMessage = {
        "SecSigner ID '%s' wurde gesperrt!",
        "SecSigner ID '%s' has been locked!",
        ""
    };

    // Registers the message texts (de, en, nl) under their numeric codes.
    static void registerMessages() {
        // Each put binds a numeric code to a language array. Lookups by code then return the
        // array, and the caller picks the entry by language index. The codes run in ascending
        // blocks only for readability; registration order carries no meaning except that a
        // repeated code would leave the later array in place. Gaps in the numbering, such as
        // 91000015 and 91000017 here, mean those codes have no text; a lookup for them finds
        // nothing. Before registering a new code, check that it is not already used in another
        // block. The texts for this first group come from StatusCodes.
        messageTable.put(new Integer(90000500), StatusCodes.message90000500);
        messageTable.put(new Integer(90000501), StatusCodes.message90000501);
        messageTable.put(new Integer(91000000), StatusCodes.message91000000);
        messageTable.put(new Integer(91000001), StatusCodes.message91000001);
        messageTable.put(new Integer(91000002), StatusCodes.message91000002);
        messageTable.put(new Integer(91000003), StatusCodes.message91000003);
        messageTable.put(new Integer(91000004), StatusCodes.message91000004);
        messageTable.put(new Integer(91000005), StatusCodes.message91000005);
        messageTable.put(new Integer(91000006), StatusCodes.message91000006);
        messageTable.put(new Integer(91000007), StatusCodes.message91000007);
        messageTable.put(new Integer(91000008), StatusCodes.message91000008);
        messageTable.put(new Integer(91000009), StatusCodes.message91000009);
        messageTable.put(new Integer(91000010), StatusCodes.message91000010);
        messageTable.put(new Integer(91000011), StatusCodes.message91000011);
        messageTable.put(new Integer(91000012), StatusCodes.message91000012);
        messageTable.put(new Integer(91000013), StatusCodes.message91000013);
        messageTable.put(new Integer(91000014), StatusCodes.message91000014);
        messageTable.put(new Integer(91000016), StatusCodes.message91000016);
        messageTable.put(new Integer(91000018), StatusCodes.message91000018);
        messageTable.put(new Integer(91000019), StatusCodes.message91000019);
        messageTable.put(new Integer(91000020), StatusCodes.message91000020);
        messageTable.put(new Integer(91000021), StatusCodes.message91000021);
        messageTable.put(new Integer(91000022), StatusCodes.message91000022);
        messageTable.put(new Integer(91000023), StatusCodes.message91000023);
        messageTable.put(new Integer(91000026), StatusCodes.message91000026);
        messageTable.put(new Integer(91000027), StatusCodes.message91000027);
        messageTable.put(new Integer(91000028), StatusCodes.message91000028);
        messageTable.put(new Integer(91000029), StatusCodes.message91000029);
        messageTable.put(new Integer(91000030), StatusCodes.message91000030);
        messageTable.put(new Integer(91000032), StatusCodes.message91000032);
        messageTable.put(new Integer(91000033), StatusCodes.message91000033);
        messageTable.put(new Integer(91000034), StatusCodes.message91000034);
        messageTable.put(new Integer(91000035), StatusCodes.message91000035);
        messageTable.put(new Integer(91000036), StatusCodes.message91000036);
        messageTable.put(new Integer(91000037), StatusCodes.message91000037);
        messageTable.put(new Integer(91000038), StatusCodes.message91000038);
        messageTable.put(new Integer(91000039), StatusCodes.message91000039);
        messageTable.put(new Integer(91000041), StatusCodes.message91000041);
        messageTable.put(new Integer(91000042), StatusCodes.message91000042);
        messageTable.put(new Integer(91000043), StatusCodes.message91000043);
        messageTable.put(new Integer(91000044), StatusCodes.message91000044);
        messageTable.put(new Integer(91000045), StatusCodes.message91000045);
        messageTable.put(new Integer(91000046), StatusCodes.message91000046);
        messageTable.put(new Integer(91000047), StatusCodes.message91000047);
        messageTable.put(new Integer(91000048), StatusCodes.message91000048);
        messageTable.put(new Integer(91000049), StatusCodes.message91000049);
        messageTable.put(new Integer(91000050), StatusCodes.message91000050);
        messageTable.put(new Integer(91000051), StatusCodes.message91000051);
        messageTable.put(new Integer(91000052), StatusCodes.message91000052);
        messageTable.put(new Integer(91000053), StatusCodes.message91000053);
        messageTable.put(new Integer(91000054), StatusCodes.message91000054);
        messageTable.put(new Integer(91000055), StatusCodes.message91000055);
        messageTable.put(new Integer(91000056), StatusCodes.message91000056);
        messageTable.put(new Integer(91000057), StatusCodes.message91000057);
        messageTable.put(new Integer(91000058), StatusCodes.message91000058);
        messageTable.put(new Integer(91000059), StatusCodes.message91000059);
        messageTable.put(new Integer(91000061), StatusCodes.message91000061);
        messageTable.put(new Integer(91000062), StatusCodes.message91000062);
        messageTable.put(new Integer(91000063), StatusCodes.message91000063);
        messageTable.put(new Integer(91000064), StatusCodes.message91000064);
        messageTable.put(new Integer(91000065), StatusCodes.message91000065);
        messageTable.put(new Integer(91000066), StatusCodes.message91000066);
        messageTable.put(new Integer(91000067), StatusCodes.message91000067);
        messageTable.put(new Integer(91000100), StatusCodes.message91000100);
        messageTable.put(new Integer(91000101), StatusCodes.message91000101);
        messageTable.put(new Integer(91000102), StatusCodes.message91000102);
        messageTable.put(new Integer(91000103), StatusCodes.message91000103);
        messageTable.put(new Integer(91000104), StatusCodes.message91000104);
        messageTable.put(new Integer(91000105), StatusCodes.message91000105);
        messageTable.put(new Integer(91000106), StatusCodes.message91000106);
        messageTable.put(new Integer(91000107), StatusCodes.message91000107);
        messageTable.put(new Integer(91000108), StatusCodes.message91000108);
        messageTable.put(new Integer(91000109), StatusCodes.message91000109);
        messageTable.put(new Integer(91000110), StatusCodes.message91000110);
        messageTable.put(new Integer(91000111), StatusCodes.message91000111);
        messageTable.put(new Integer(91000112), StatusCodes.message91000112);
        // Start of the 92 block, also taken from StatusCodes. It is numbered in sub-ranges of
        // hundreds (92000000, 92000100, 92000200 and so on), and a new code belongs in the
        // sub-range it shares with its neighbours.
        messageTable.put(new Integer(92000000), StatusCodes.message92000000);
        messageTable.put(new Integer(92000001), StatusCodes.message92000001);
        messageTable.put(new Integer(92000002), StatusCodes.message92000002);
        messageTable.put(new Integer(92000004), StatusCodes.message92000004);
        messageTable.put(new Integer(92000006), StatusCodes.message92000006);
        messageTable.put(new Integer(92000007), StatusCodes.message92000007);
        messageTable.put(new Integer(92000008), StatusCodes.message92000008);
        messageTable.put(new Integer(92000009), StatusCodes.message92000009);
        messageTable.put(new Integer(92000010), StatusCodes.message92000010);
        messageTable.put(new Integer(92000011), StatusCodes.message92000011);
        messageTable.put(new Integer(92000012), StatusCodes.message92000012);
        messageTable.put(new Integer(92000014), StatusCodes.message92000014);
        messageTable.put(new Integer(92000020), StatusCodes.message92000020);
        messageTable.put(new Integer(92000022), StatusCodes.message92000022);
        messageTable.put(new Integer(92000023), StatusCodes.message92000023);
        messageTable.put(new Integer(92000024), StatusCodes.message92000024);
        messageTable.put(new Integer(92000025), StatusCodes.message92000025);
        messageTable.put(new Integer(92000100), StatusCodes.message92000100);
        messageTable.put(new Integer(92000101), StatusCodes.message92000101);
        messageTable.put(new Integer(92000103), StatusCodes.message92000103);
        messageTable.put(new Integer(92000104), StatusCodes.message92000104);
        messageTable.put(new Integer(92000105), StatusCodes.message92000105);
        messageTable.put(new Integer(92000107), StatusCodes.message92000107);
        messageTable.put(new Integer(92000108), StatusCodes.message92000108);
        messageTable.put(new Integer(92000109), StatusCodes.message92000109);
        messageTable.put(new Integer(92000110), StatusCodes.message92000110);
        messageTable.put(new Integer(92000111), StatusCodes.message92000111);
        messageTable.put(new Integer(92000112), StatusCodes.message92000112);
        messageTable.put(new Integer(92000113), StatusCodes.message92000113);
        messageTable.put(new Integer(92000114), StatusCodes.message92000114);
        messageTable.put(new Integer(92000115), StatusCodes.message92000115);
        messageTable.put(new Integer(92000116), StatusCodes.message92000116);
        messageTable.put(new Integer(92000117), StatusCodes.message92000117);
        messageTable.put(new Integer(92000118), StatusCodes.message92000118);
        messageTable.put(new Integer(92000119), StatusCodes.message92000119);
        messageTable.put(new Integer(92000200), StatusCodes.message92000200);
        messageTable.put(new Integer(92000201), StatusCodes.message92000201);
        messageTable.put(new Integer(92000202), StatusCodes.message92000202);
        messageTable.put(new Integer(92000203), StatusCodes.message92000203);
        messageTable.put(new Integer(92000204), StatusCodes.message92000204);
        messageTable.put(new Integer(92000206), StatusCodes.message92000206);
        messageTable.put(new Integer(92000207), StatusCodes.message92000207);
        messageTable.put(new Integer(92000208), StatusCodes.message92000208);
        messageTable.put(new Integer(92000209), StatusCodes.message92000209);
        messageTable.put(new Integer(92000210), StatusCodes.message92000210);
        messageTable.put(new Integer(92000211), StatusCodes.message92000211);
        messageTable.put(new Integer(92000212), StatusCodes.message92000212);
        messageTable.put(new Integer(92000213), StatusCodes.message92000213);
        messageTable.put(new Integer(92000214), StatusCodes.message92000214);
        messageTable.put(new Integer(92000215), StatusCodes.message92000215);
        messageTable.put(new Integer(92000216), StatusCodes.message92000216);
        messageTable.put(new Integer(92000217), StatusCodes.message92000217);
        messageTable.put(new Integer(92000218), StatusCodes.message92000218);
        messageTable.put(new Integer(92000219), StatusCodes.message92000219);
        messageTable.put(new Integer(92000220), StatusCodes.message92000220);
        messageTable.put(new Integer(92000221), StatusCodes.message92000221);
        messageTable.put(new Integer(92000222), StatusCodes.message92000222);
        messageTable.put(new Integer(92000223), StatusCodes.message92000223);
        messageTable.put(new Integer(92000224), StatusCodes.message92000224);
        messageTable.put(new Integer(92000300), StatusCodes.message92000300);
        messageTable.put(new Integer(92000302), StatusCodes.message92000302);
        messageTable.put(new Integer(92000304), StatusCodes.message92000304);
        messageTable.put(new Integer(92000305), StatusCodes.message92000305);
        messageTable.put(new Integer(92000306), StatusCodes.message92000306);
        messageTable.put(new Integer(92000307), StatusCodes.message92000307);
        messageTable.put(new Integer(92000309), StatusCodes.message92000309);
        messageTable.put(new Integer(92000311), StatusCodes.message92000311);
        messageTable.put(new Integer(92000314), StatusCodes.message92000314);
        messageTable.put(new Integer(92000316), StatusCodes.message92000316);
        messageTable.put(new Integer(92000317), StatusCodes.message92000317);
        messageTable.put(new Integer(92000400), StatusCodes.message92000400);
        messageTable.put(new Integer(92000401), StatusCodes.message92000401);
        messageTable.put(new Integer(92000402), StatusCodes.message92000402);
        messageTable.put(new Integer(92000403), StatusCodes.message92000403);
        messageTable.put(new Integer(92000404), StatusCodes.message92000404);
        messageTable.put(new Integer(92000405), StatusCodes.message92000405);
        messageTable.put(new Integer(92000406), StatusCodes.message92000406);
        messageTable.put(new Integer(92000407), StatusCodes.message92000407);
        messageTable.put(new Integer(92000408), StatusCodes.message92000408);
        messageTable.put(new Integer(92000409), StatusCodes.message92000409);
        messageTable.put(new Integer(92000410), StatusCodes.message92000410);
        messageTable.put(new Integer(92000411), StatusCodes.message92000411);
        messageTable.put(new Integer(92000412), StatusCodes.message92000412);
        messageTable.put(new Integer(92000413), StatusCodes.message92000413);
        messageTable.put(new Integer(92000417), StatusCodes.message92000417);
        messageTable.put(new Integer(92000418), StatusCodes.message92000418);
        messageTable.put(new Integer(92000419), StatusCodes.message92000419);
        messageTable.put(new Integer(92000420), StatusCodes.message92000420);
        messageTable.put(new Integer(92000421), StatusCodes.message92000421);
        messageTable.put(new Integer(92000422), StatusCodes.message92000422);
        messageTable.put(new Integer(92000423), StatusCodes.message92000423);
        messageTable.put(new Integer(92000424), StatusCodes.message92000424);
        messageTable.put(new Integer(92000425), StatusCodes.message92000425);
        messageTable.put(new Integer(92000426), StatusCodes.message92000426);
        messageTable.put(new Integer(92000427), StatusCodes.message92000427);
        messageTable.put(new Integer(92000428), StatusCodes.message92000428);
        messageTable.put(new Integer(92000429), StatusCodes.message92000429);
        messageTable.put(new Integer(92000430), StatusCodes.message92000430);
        messageTable.put(new Integer(92000431), StatusCodes.message92000431);
        messageTable.put(new Integer(92000432), StatusCodes.message92000432);
        messageTable.put(new Integer(92000500), StatusCodes.message92000500);
        messageTable.put(new Integer(92000501), StatusCodes.message92000501);
        messageTable.put(new Integer(92000502), StatusCodes.message92000502);
        messageTable.put(new Integer(92000503), StatusCodes.message92000503);
        messageTable.put(new Integer(92000504), StatusCodes.message92000504);
        messageTable.put(new Integer(92000505), StatusCodes.message92000505);
        messageTable.put(new Integer(92000506), StatusCodes.message92000506);
        messageTable.put(new Integer(92000507), StatusCodes.message92000507);
        messageTable.put(new Integer(92000508), StatusCodes.message92000508);
        messageTable.put(new Integer(92000511), StatusCodes.message92000511);
        messageTable.put(new Integer(92000600), StatusCodes.message92000600);
        messageTable.put(new Integer(92000601), StatusCodes.message92000601);
        messageTable.put(new Integer(92000602), StatusCodes.message92000602);
        messageTable.put(new Integer(92000603), StatusCodes.message92000603);
        messageTable.put(new Integer(92000604), StatusCodes.message92000604);
        messageTable.put(new Integer(92000700), StatusCodes.message92000700);
        messageTable.put(new Integer(92000701), StatusCodes.message92000701);
        messageTable.put(new Integer(92000702), StatusCodes.message92000702);
        messageTable.put(new Integer(92000703), StatusCodes.message92000703);
        messageTable.put(new Integer(92000704), StatusCodes.message92000704);
        messageTable.put(new Integer(92000800), StatusCodes.message92000800);
        messageTable.put(new Integer(92000801), StatusCodes.message92000801);
        messageTable.put(new Integer(92000802), StatusCodes.message92000802);
        messageTable.put(new Integer(92000803), StatusCodes.message92000803);
        messageTable.put(new Integer(92000804), StatusCodes.message92000804);
        messageTable.put(new Integer(92000805), StatusCodes.message92000805);
        messageTable.put(new Integer(92000806), StatusCodes.message92000806);
        messageTable.put(new Integer(92000807), StatusCodes.message92000807);
        messageTable.put(new Integer(92000808), StatusCodes.message92000808);
        messageTable.put(new Integer(92000809), StatusCodes.message92000809);
        messageTable.put(new Integer(92000810), StatusCodes.message92000810);
        messageTable.put(new Integer(92000811), StatusCodes.message92000811);
        messageTable.put(new Integer(92000813), StatusCodes.message92000813);
        messageTable.put(new Integer(92000815), StatusCodes.message92000815);
        messageTable.put(new Integer(92000816), StatusCodes.message92000816);
        messageTable.put(new Integer(92000817), StatusCodes.message92000817);
        messageTable.put(new Integer(92000818), StatusCodes.message92000818);
        messageTable.put(new Integer(92000819), StatusCodes.message92000819);
        messageTable.put(new Integer(92000820), StatusCodes.message92000820);
        messageTable.put(new Integer(92000821), StatusCodes.message92000821);
        messageTable.put(new Integer(92000822), StatusCodes.message92000822);
        messageTable.put(new Integer(92000823), StatusCodes.message92000823);
        messageTable.put(new Integer(92000824), StatusCodes.message92000824);
        messageTable.put(new Integer(92000825), StatusCodes.message92000825);
        messageTable.put(new Integer(92000826), StatusCodes.message92000826);
        messageTable.put(new Integer(92000827), StatusCodes.message92000827);
        messageTable.put(new Integer(92000828), StatusCodes.message92000828);
        messageTable.put(new Integer(92000829), StatusCodes.message92000829);
        messageTable.put(new Integer(92000830), StatusCodes.message92000830);
        messageTable.put(new Integer(92000831), StatusCodes.message92000831);
        messageTable.put(new Integer(92000832), StatusCodes.message92000832);
        messageTable.put(new Integer(92000833), StatusCodes.message92000833);
        messageTable.put(new Integer(92000834), StatusCodes.message92000834);
        messageTable.put(new Integer(92000900), StatusCodes.message92000900);
        messageTable.put(new Integer(92000901), StatusCodes.message92000901);
        messageTable.put(new Integer(92001000), StatusCodes.message92001000);
        messageTable.put(new Integer(92001001), StatusCodes.message92001001);
        messageTable.put(new Integer(92001002), StatusCodes.message92001002);
        messageTable.put(new Integer(92001003), StatusCodes.message92001003);
        messageTable.put(new Integer(92001004), StatusCodes.message92001004);
        messageTable.put(new Integer(92001005), StatusCodes.message92001005);
        messageTable.put(new Integer(92001006), StatusCodes.message92001006);
        messageTable.put(new Integer(92001008), StatusCodes.message92001008);
        messageTable.put(new Integer(92001009), StatusCodes.message92001009);
        messageTable.put(new Integer(92001100), StatusCodes.message92001100);
        messageTable.put(new Integer(92001101), StatusCodes.message92001101);
        messageTable.put(new Integer(92001102), StatusCodes.message92001102);
        messageTable.put(new Integer(92001103), StatusCodes.message92001103);
        messageTable.put(new Integer(92001105), StatusCodes.message92001105);
        messageTable.put(new Integer(92001106), StatusCodes.message92001106);
        messageTable.put(new Integer(92001108), StatusCodes.message92001108);
        messageTable.put(new Integer(92001109), StatusCodes.message92001109);
        messageTable.put(new Integer(92001202), StatusCodes.message92001202);
        messageTable.put(new Integer(92001203), StatusCodes.message92001203);
        messageTable.put(new Integer(92001204), StatusCodes.message92001204);
        messageTable.put(new Integer(92001205), StatusCodes.message92001205);
        messageTable.put(new Integer(92001206), StatusCodes.message92001206);
        messageTable.put(new Integer(92001207), StatusCodes.message92001207);
        messageTable.put(new Integer(92001208), StatusCodes.message92001208);
        messageTable.put(new Integer(92001209), StatusCodes.message92001209);
        messageTable.put(new Integer(92001210), StatusCodes.message92001210);
        messageTable.put(new Integer(92001211), StatusCodes.message92001211);
        messageTable.put(new Integer(92001212), StatusCodes.message92001212);
        messageTable.put(new Integer(92001213), StatusCodes.message92001213);
        messageTable.put(new Integer(92001214), StatusCodes.message92001214);
        messageTable.put(new Integer(92001215), StatusCodes.message92001215);
        messageTable.put(new Integer(92001216), StatusCodes.message92001216);
        messageTable.put(new Integer(92001217), StatusCodes.message92001217);
        messageTable.put(new Integer(92001300), StatusCodes.message92001300);
        messageTable.put(new Integer(92001301), StatusCodes.message92001301);
        messageTable.put(new Integer(92001302), StatusCodes.message92001302);
        messageTable.put(new Integer(92001303), StatusCodes.message92001303);
        messageTable.put(new Integer(92001304), StatusCodes.message92001304);
        messageTable.put(new Integer(92001305), StatusCodes.message92001305);
        messageTable.put(new Integer(92001306), StatusCodes.message92001306);
        messageTable.put(new Integer(92001307), StatusCodes.message92001307);
        messageTable.put(new Integer(92001308), StatusCodes.message92001308);
        messageTable.put(new Integer(92001309), StatusCodes.message92001309);
        messageTable.put(new Integer(92001350), StatusCodes.message92001350);
        messageTable.put(new Integer(92001351), StatusCodes.message92001351);
        messageTable.put(new Integer(92001352), StatusCodes.message92001352);
        messageTable.put(new Integer(92001353), StatusCodes.message92001353);
        messageTable.put(new Integer(92001400), StatusCodes.message92001400);
        messageTable.put(new Integer(92001401), StatusCodes.message92001401);
        messageTable.put(new Integer(92001402), StatusCodes.message92001402);
        messageTable.put(new Integer(92001403), StatusCodes.message92001403);
        messageTable.put(new Integer(92001404), StatusCodes.message92001404);
        messageTable.put(new Integer(92001405), StatusCodes.message92001405);
        messageTable.put(new Integer(92001406), StatusCodes.message92001406);
        messageTable.put(new Integer(92001407), StatusCodes.message92001407);
        messageTable.put(new Integer(92001408), StatusCodes.message92001408);
        messageTable.put(new Integer(92001409), StatusCodes.message92001409);
        messageTable.put(new Integer(92001410), StatusCodes.message92001410);
        messageTable.put(new Integer(92001411), StatusCodes.message92001411);
        messageTable.put(new Integer(92001414), StatusCodes.message92001414);
        messageTable.put(new Integer(92001416), StatusCodes.message92001416);
        messageTable.put(new Integer(92001500), StatusCodes.message92001500);
        messageTable.put(new Integer(92001501), StatusCodes.message92001501);
        messageTable.put(new Integer(92001502), StatusCodes.message92001502);
        messageTable.put(new Integer(92001503), StatusCodes.message92001503);
        messageTable.put(new Integer(92001504), StatusCodes.message92001504);
        messageTable.put(new Integer(92001505), StatusCodes.message92001505);
        messageTable.put(new Integer(92001506), StatusCodes.message92001506);
        messageTable.put(new Integer(92001507), StatusCodes.message92001507);
        messageTable.put(new Integer(92001508), StatusCodes.message92001508);
        messageTable.put(new Integer(92001509), StatusCodes.message92001509);
        messageTable.put(new Integer(92001510), StatusCodes.message92001510);
        messageTable.put(new Integer(92001600), StatusCodes.message92001600);
        messageTable.put(new Integer(92001601), StatusCodes.message92001601);
        messageTable.put(new Integer(92001602), StatusCodes.message92001602);
        messageTable.put(new Integer(92001603), StatusCodes.message92001603);
        messageTable.put(new Integer(92001604), StatusCodes.message92001604);
        messageTable.put(new Integer(92001605), StatusCodes.message92001605);
        messageTable.put(new Integer(92001606), StatusCodes.message92001606);
        messageTable.put(new Integer(92001607), StatusCodes.message92001607);
        messageTable.put(new Integer(92001608), StatusCodes.message92001608);
        messageTable.put(new Integer(92001609), StatusCodes.message92001609);
        messageTable.put(new Integer(92001610), StatusCodes.message92001610);
        messageTable.put(new Integer(92001611), StatusCodes.message92001611);
        messageTable.put(new Integer(92001612), StatusCodes.message92001612);
        // Start of the 93 block from StatusCodes. Its sub-ranges differ in the fourth and fifth
        // digits (9307, 9309, 9310, 9313 and so on) rather than in hundreds.
        messageTable.put(new Integer(93000000), StatusCodes.message93000000);
        messageTable.put(new Integer(93000001), StatusCodes.message93000001);
        messageTable.put(new Integer(93070002), StatusCodes.message93070002);
        messageTable.put(new Integer(93070006), StatusCodes.message93070006);
        messageTable.put(new Integer(93070007), StatusCodes.message93070007);
        messageTable.put(new Integer(93070008), StatusCodes.message93070008);
        messageTable.put(new Integer(93070009), StatusCodes.message93070009);
        messageTable.put(new Integer(93070012), StatusCodes.message93070012);
        messageTable.put(new Integer(93070014), StatusCodes.message93070014);
        messageTable.put(new Integer(93070015), StatusCodes.message93070015);
        messageTable.put(new Integer(93070016), StatusCodes.message93070016);
        messageTable.put(new Integer(93070017), StatusCodes.message93070017);
        messageTable.put(new Integer(93070018), StatusCodes.message93070018);
        messageTable.put(new Integer(93070019), StatusCodes.message93070019);
        messageTable.put(new Integer(93070020), StatusCodes.message93070020);
        messageTable.put(new Integer(93070021), StatusCodes.message93070021);
        messageTable.put(new Integer(93070022), StatusCodes.message93070022);
        messageTable.put(new Integer(93070023), StatusCodes.message93070023);
        messageTable.put(new Integer(93070024), StatusCodes.message93070024);
        messageTable.put(new Integer(93070025), StatusCodes.message93070025);
        messageTable.put(new Integer(93070026), StatusCodes.message93070026);
        messageTable.put(new Integer(93070027), StatusCodes.message93070027);
        messageTable.put(new Integer(93070028), StatusCodes.message93070028);
        messageTable.put(new Integer(93070029), StatusCodes.message93070029);
        messageTable.put(new Integer(93090000), StatusCodes.message93090000);
        messageTable.put(new Integer(93100017), StatusCodes.message93100017);
        messageTable.put(new Integer(93130001), StatusCodes.message93130001);
        messageTable.put(new Integer(93130038), StatusCodes.message93130038);
        messageTable.put(new Integer(93140001), StatusCodes.message93140001);
        messageTable.put(new Integer(93150001), StatusCodes.message93150001);
        messageTable.put(new Integer(93150002), StatusCodes.message93150002);
        messageTable.put(new Integer(93150003), StatusCodes.message93150003);
        messageTable.put(new Integer(93150004), StatusCodes.message93150004);
        messageTable.put(new Integer(93150005), StatusCodes.message93150005);
        messageTable.put(new Integer(93150006), StatusCodes.message93150006);
        messageTable.put(new Integer(93150007), StatusCodes.message93150007);
        messageTable.put(new Integer(93150008), StatusCodes.message93150008);
        messageTable.put(new Integer(93150009), StatusCodes.message93150009);
        messageTable.put(new Integer(93150010), StatusCodes.message93150010);
        messageTable.put(new Integer(93160001), StatusCodes.message93160001);
        messageTable.put(new Integer(93160002), StatusCodes.message93160002);
        messageTable.put(new Integer(93160003), StatusCodes.message93160003);
        messageTable.put(new Integer(93160004), StatusCodes.message93160004);
        messageTable.put(new Integer(93160005), StatusCodes.message93160005);
        messageTable.put(new Integer(93160006), StatusCodes.message93160006);
        messageTable.put(new Integer(93160007), StatusCodes.message93160007);
        messageTable.put(new Integer(93160008), StatusCodes.message93160008);
        messageTable.put(new Integer(93160009), StatusCodes.message93160009);
        messageTable.put(new Integer(93160010), StatusCodes.message93160010);
        messageTable.put(new Integer(93160011), StatusCodes.message93160011);
        messageTable.put(new Integer(93160012), StatusCodes.message93160012);
        messageTable.put(new Integer(93160013), StatusCodes.message93160013);
        messageTable.put(new Integer(93160014), StatusCodes.message93160014);
        messageTable.put(new Integer(93160015), StatusCodes.message93160015);
        messageTable.put(new Integer(93160016), StatusCodes.message93160016);
        messageTable.put(new Integer(93160017), StatusCodes.message93160017);
        messageTable.put(new Integer(93160018), StatusCodes.message93160018);
        messageTable.put(new Integer(93160019), StatusCodes.message93160019);
        messageTable.put(new Integer(93160020), StatusCodes.message93160020);
        messageTable.put(new Integer(93160021), StatusCodes.message93160021);
        messageTable.put(new Integer(93160022), StatusCodes.message93160022);
        messageTable.put(new Integer(93160023), StatusCodes.message93160023);
        messageTable.put(new Integer(93160024), StatusCodes.message93160024);
        messageTable.put(new Integer(93160025), StatusCodes.message93160025);
        messageTable.put(new Integer(93160026), StatusCodes.message93160026);
        messageTable.put(new Integer(93160027), StatusCodes.message93160027);
        messageTable.put(new Integer(93160028), StatusCodes.message93160028);
        messageTable.put(new Integer(93160029), StatusCodes.message93160029);
        // Start of the 94 block from StatusCodes, with sub-ranges at 94000000, 94000100 and
        // 94000200.
        messageTable.put(new Integer(94000000), StatusCodes.message94000000);
        messageTable.put(new Integer(94000001), StatusCodes.message94000001);
        messageTable.put(new Integer(94000002), StatusCodes.message94000002);
        messageTable.put(new Integer(94000003), StatusCodes.message94000003);
        messageTable.put(new Integer(94000004), StatusCodes.message94000004);
        messageTable.put(new Integer(94000005), StatusCodes.message94000005);
        messageTable.put(new Integer(94000006), StatusCodes.message94000006);
        messageTable.put(new Integer(94000007), StatusCodes.message94000007);
        messageTable.put(new Integer(94000008), StatusCodes.message94000008);
        messageTable.put(new Integer(94000009), StatusCodes.message94000009);
        messageTable.put(new Integer(94000010), StatusCodes.message94000010);
        messageTable.put(new Integer(94000011), StatusCodes.message94000011);
        messageTable.put(new Integer(94000012), StatusCodes.message94000012);
        messageTable.put(new Integer(94000013), StatusCodes.message94000013);
        messageTable.put(new Integer(94000014), StatusCodes.message94000014);
        messageTable.put(new Integer(94000015), StatusCodes.message94000015);
        messageTable.put(new Integer(94000016), StatusCodes.message94000016);
        messageTable.put(new Integer(94000017), StatusCodes.message94000017);
        messageTable.put(new Integer(94000018), StatusCodes.message94000018);
        messageTable.put(new Integer(94000019), StatusCodes.message94000019);
        messageTable.put(new Integer(94000020), StatusCodes.message94000020);
        messageTable.put(new Integer(94000021), StatusCodes.message94000021);
        messageTable.put(new Integer(94000022), StatusCodes.message94000022);
        messageTable.put(new Integer(94000023), StatusCodes.message94000023);
        messageTable.put(new Integer(94000024), StatusCodes.message94000024);
        messageTable.put(new Integer(94000025), StatusCodes.message94000025);
        messageTable.put(new Integer(94000026), StatusCodes.message94000026);
        messageTable.put(new Integer(94000027), StatusCodes.message94000027);
        messageTable.put(new Integer(94000028), StatusCodes.message94000028);
        messageTable.put(new Integer(94000029), StatusCodes.message94000029);
        messageTable.put(new Integer(94000030), StatusCodes.message94000030);
        messageTable.put(new Integer(94000031), StatusCodes.message94000031);
        messageTable.put(new Integer(94000032), StatusCodes.message94000032);
        messageTable.put(new Integer(94000033), StatusCodes.message94000033);
        messageTable.put(new Integer(94000034), StatusCodes.message94000034);
        messageTable.put(new Integer(94000035), StatusCodes.message94000035);
        messageTable.put(new Integer(94000036), StatusCodes.message94000036);
        messageTable.put(new Integer(94000037), StatusCodes.message94000037);
        messageTable.put(new Integer(94000038), StatusCodes.message94000038);
        messageTable.put(new Integer(94000039), StatusCodes.message94000039);
        messageTable.put(new Integer(94000040), StatusCodes.message94000040);
        messageTable.put(new Integer(94000041), StatusCodes.message94000041);
        messageTable.put(new Integer(94000042), StatusCodes.message94000042);
        messageTable.put(new Integer(94000043), StatusCodes.message94000043);
        messageTable.put(new Integer(94000044), StatusCodes.message94000044);
        messageTable.put(new Integer(94000045), StatusCodes.message94000045);
        messageTable.put(new Integer(94000046), StatusCodes.message94000046);
        messageTable.put(new Integer(94000100), StatusCodes.message94000100);
        messageTable.put(new Integer(94000101), StatusCodes.message94000101);
        messageTable.put(new Integer(94000200), StatusCodes.message94000200);
        messageTable.put(new Integer(94000201), StatusCodes.message94000201);
        messageTable.put(new Integer(94000202), StatusCodes.message94000202);
        messageTable.put(new Integer(94000203), StatusCodes.message94000203);
        messageTable.put(new Integer(94000204), StatusCodes.message94000204);
        messageTable.put(new Integer(94000205), StatusCodes.message94000205);
        // Start of the 95 block from StatusCodes. Code 95000011 is not registered.
        messageTable.put(new Integer(95000000), StatusCodes.message95000000);
        messageTable.put(new Integer(95000001), StatusCodes.message95000001);
        messageTable.put(new Integer(95000002), StatusCodes.message95000002);
        messageTable.put(new Integer(95000003), StatusCodes.message95000003);
        messageTable.put(new Integer(95000004), StatusCodes.message95000004);
        messageTable.put(new Integer(95000005), StatusCodes.message95000005);
        messageTable.put(new Integer(95000006), StatusCodes.message95000006);
        messageTable.put(new Integer(95000007), StatusCodes.message95000007);
        messageTable.put(new Integer(95000008), StatusCodes.message95000008);
        messageTable.put(new Integer(95000009), StatusCodes.message95000009);
        messageTable.put(new Integer(95000010), StatusCodes.message95000010);
        messageTable.put(new Integer(95000012), StatusCodes.message95000012);
        messageTable.put(new Integer(95000013), StatusCodes.message95000013);
        messageTable.put(new Integer(95000014), StatusCodes.message95000014);
        messageTable.put(new Integer(95000015), StatusCodes.message95000015);
        messageTable.put(new Integer(95000016), StatusCodes.message95000016);
        messageTable.put(new Integer(95000017), StatusCodes.message95000017);
        messageTable.put(new Integer(95000018), StatusCodes.message95000018);
        messageTable.put(new Integer(95000019), StatusCodes.message95000019);
        messageTable.put(new Integer(95000020), StatusCodes.message95000020);
        // Start of the 96 block from StatusCodes: a continuous run from 96000000 to 96000033.
        messageTable.put(new Integer(96000000), StatusCodes.message96000000);
        messageTable.put(new Integer(96000001), StatusCodes.message96000001);
        messageTable.put(new Integer(96000002), StatusCodes.message96000002);
        messageTable.put(new Integer(96000003), StatusCodes.message96000003);
        messageTable.put(new Integer(96000004), StatusCodes.message96000004);
        messageTable.put(new Integer(96000005), StatusCodes.message96000005);
        messageTable.put(new Integer(96000006), StatusCodes.message96000006);
        messageTable.put(new Integer(96000007), StatusCodes.message96000007);
        messageTable.put(new Integer(96000008), StatusCodes.message96000008);
        messageTable.put(new Integer(96000009), StatusCodes.message96000009);
        messageTable.put(new Integer(96000010), StatusCodes.message96000010);
        messageTable.put(new Integer(96000011), StatusCodes.message96000011);
        messageTable.put(new Integer(96000012), StatusCodes.message96000012);
        messageTable.put(new Integer(96000013), StatusCodes.message96000013);
        messageTable.put(new Integer(96000014), StatusCodes.message96000014);
        messageTable.put(new Integer(96000015), StatusCodes.message96000015);
        messageTable.put(new Integer(96000016), StatusCodes.message96000016);
        messageTable.put(new Integer(96000017), StatusCodes.message96000017);
        messageTable.put(new Integer(96000018), StatusCodes.message96000018);
        messageTable.put(new Integer(96000019), StatusCodes.message96000019);
        messageTable.put(new Integer(96000020), StatusCodes.message96000020);
        messageTable.put(new Integer(96000021), StatusCodes.message96000021);
        messageTable.put(new Integer(96000022), StatusCodes.message96000022);
        messageTable.put(new Integer(96000023), StatusCodes.message96000023);
        messageTable.put(new Integer(96000024), StatusCodes.message96000024);
        messageTable.put(new Integer(96000025), StatusCodes.message96000025);
        messageTable.put(new Integer(96000026), StatusCodes.message96000026);
        messageTable.put(new Integer(96000027), StatusCodes.message96000027);
        messageTable.put(new Integer(96000028), StatusCodes.message96000028);
        messageTable.put(new Integer(96000029), StatusCodes.message96000029);
        messageTable.put(new Integer(96000030), StatusCodes.message96000030);
        messageTable.put(new Integer(96000031), StatusCodes.message96000031);
        messageTable.put(new Integer(96000032), StatusCodes.message96000032);
        messageTable.put(new Integer(96000033), StatusCodes.message96000033);
        // From here the arrays come from this class itself rather than from StatusCodes or
        // MessageIds. The 40 and 50 codes map to the tables declared above and to further tables
        // used by name. Each table must be registered under exactly one code so it can be found;
        // an unregistered table is reachable only by direct field access.
        messageTable.put(new Integer(40000001), licenseOptionRequiredMessage);
        messageTable.put(new Integer(50000001), unknownAccountMessage);
        messageTable.put(new Integer(50000002), missingSecSignerIdMessage);
        messageTable.put(new Integer(50000004), ticketExpiredMessage);
        messageTable.put(new Integer(50000005), ticketWithdrawnMessage);
        messageTable.put(new Integer(50000006), ticketNotFoundMessage);
        messageTable.put(new Integer(50000007), ticketRejectedMessage);
        messageTable.put(new Integer(50000008), ticketNoLongerValidMessage);
        messageTable.put(new Integer(50000009), ticketDeniedMessage);
        messageTable.put(new Integer(50000010), ticketAcceptedMessage);
        messageTable.put(new Integer(50000011), ticketForFormat);
        messageTable.put(new Integer(50000012), smartphoneStep1Message);
        messageTable.put(new Integer(50000013), smartphoneStep2Message);
        messageTable.put(new Integer(50000014), administrationTitle);
        messageTable.put(new Integer(50000015), sendFileLabel);
        messageTable.put(new Integer(50000016), downloadFilesLabel);
        messageTable.put(new Integer(50000017), changeContactInfoLabel);
        messageTable.put(new Integer(50000019), changeSecurityQuestionLabel);
        messageTable.put(new Integer(50000020), lockSecSignerIdLabel);
        messageTable.put(new Integer(50000021), transferSecSignerIdLabel);
        messageTable.put(new Integer(50000022), messageSentMessage);
        messageTable.put(new Integer(50000023), mrTitle);
        messageTable.put(new Integer(50000024), mrsTitle);
        messageTable.put(new Integer(50000025), givenNameLabel);
        messageTable.put(new Integer(50000026), surnameLabel);
        messageTable.put(new Integer(50000027), emailAddressLabel);
        messageTable.put(new Integer(50000028), genderLabel);
        messageTable.put(new Integer(50000029), attachDocumentLabel);
        messageTable.put(new Integer(50000030), receiverIdsLabel);
        messageTable.put(new Integer(50000031), receiverLabel);
        messageTable.put(new Integer(50000032), sendMessageLabel);
        messageTable.put(new Integer(50000033), addReceiverLabel);
        messageTable.put(new Integer(50000034), ticketPendingMessage);
        messageTable.put(new Integer(50000035), ticketValidationError);
        messageTable.put(new Integer(50000036), noTicketForFormat);
        messageTable.put(new Integer(50000037), cancelLabel);
        messageTable.put(new Integer(50000038), answerLabel);
        // The tables from here on are used by name but declared outside the part of this class
        // shown above. They must follow the same language order (de, en, nl) as the tables
        // declared here.
        messageTable.put(new Integer(50000040), lockConfirmationMessage);
        messageTable.put(new Integer(50000041), lockConsequenceMessage);
        messageTable.put(new Integer(50000042), accountsUnusableMessage);
        messageTable.put(new Integer(50000043), lockTicketConfirmMessage);
        messageTable.put(new Integer(50000044), accountNotFoundAfterCheckMessage);
        messageTable.put(new Integer(50000045), secSignerIdLockedMessage);
        messageTable.put(new Integer(50000046), downloadFileTitle);
        messageTable.put(new Integer(50000048), fileNameLabel);
        messageTable.put(new Integer(50000049), senderLabel);
        messageTable.put(new Integer(50000050), dateLabel);
        messageTable.put(new Integer(50000051), deleteLabel);
        messageTable.put(new Integer(50000052), downloadLabel);
        messageTable.put(new Integer(50000053), fileDeletedMessage);
        messageTable.put(new Integer(50000054), fileTooLargeMessage);
        messageTable.put(new Integer(50000055), maxFilesReachedMessage);
        messageTable.put(new Integer(50000056), deleteFileConfirmMessage);
        messageTable.put(new Integer(50000057), chooseFileFirstMessage);
        messageTable.put(new Integer(50000058), signerIdTemporarilyLockedMessage);
        messageTable.put(new Integer(50000059), lockWithAnswerConfirmMessage);
        messageTable.put(new Integer(50000060), unlockTitles);
        messageTable.put(new Integer(50000061), unlockSuccessMessages);
        messageTable.put(new Integer(50000062), notLockedMessages);
        messageTable.put(new Integer(50000063), lockedIrrecoverableMessages);
        messageTable.put(new Integer(50000064), notActiveMessages);
        messageTable.put(new Integer(50000065), lockedIrrevocablyMessages);
        messageTable.put(new Integer(50000066), lockConfirmMessages);
        messageTable.put(new Integer(50000067), unlockHints);
        messageTable.put(new Integer(50000068), maxReceiversMessages);
        messageTable.put(new Integer(50000069), verifyTicketSteps);
        messageTable.put(new Integer(50000071), noReceiverInFieldMessages);
        messageTable.put(new Integer(50000072), unknownReceiverInFieldMessages);
        messageTable.put(new Integer(50000073), fileTooBigMessages);
        messageTable.put(new Integer(50000074), advancedOptionsLabels);
        messageTable.put(new Integer(50000075), messagesLabels);
        messageTable.put(new Integer(50000076), documentsLabels);
        messageTable.put(new Integer(50000077), loggedInSteps);
        messageTable.put(new Integer(50000078), renameLabels);
        messageTable.put(new Integer(50000100), noSecurityQuestionMessages);
        messageTable.put(new Integer(50000101), customQuestionLabels);
        messageTable.put(new Integer(50000102), commonQuestionsLabels);
        messageTable.put(new Integer(50000103), changeSecurityQuestionLabels);
        messageTable.put(new Integer(50000104), selectQuestionHints);
        messageTable.put(new Integer(50000105), missingAnswerMessages);
        messageTable.put(new Integer(50000106), questionEitherOrBothMessages);
        messageTable.put(new Integer(50000107), questionSavedMessages);
        messageTable.put(new Integer(50000108), incorrectAnswerMessages);
        messageTable.put(new Integer(50000109), checkSecurityQuestionLabels);
        messageTable.put(new Integer(50000110), answerQuestionHints);
        messageTable.put(new Integer(50000111), loginSuffixes);
        messageTable.put(new Integer(50000112), lockIdSuffixes);
        messageTable.put(new Integer(50000113), changeQuestionSuffixes);
        messageTable.put(new Integer(50000130), firstTeacherQuestions);
        messageTable.put(new Integer(50000131), firstPhoneQuestions);
        messageTable.put(new Integer(50000132), childhoodFriendQuestions);
        messageTable.put(new Integer(50000133), motherMaidenNameQuestions);
        messageTable.put(new Integer(50000200), emailSentNotices);
        messageTable.put(new Integer(50000210), loggedInWithLabels);
        messageTable.put(new Integer(50000301), retentionInfos);
        messageTable.put(new Integer(50000302), notifyDownloadLabels);
        messageTable.put(new Integer(50000303), retentionPeriodLabels);
        messageTable.put(new Integer(50000304), defaultRetentionLabels);
        messageTable.put(new Integer(50000305), retention5DaysLabels);
        messageTable.put(new Integer(50000306), retention3DaysLabels);
        messageTable.put(new Integer(50000307), retention2DaysLabels);
        messageTable.put(new Integer(50000308), retention1DayLabels);
        messageTable.put(new Integer(50000309), retention12HoursLabels);
        messageTable.put(new Integer(50000310), retention4HoursLabels);
        messageTable.put(new Integer(50000311), uploadingStatuses);
        messageTable.put(new Integer(50000312), noReceiverWarnings);
        messageTable.put(new Integer(50000410), subjectLabels);
        messageTable.put(new Integer(50000418), messageLabels);
        messageTable.put(new Integer(50000419), localBackupNotes);
        messageTable.put(new Integer(50000420), createNoteTitles);
        messageTable.put(new Integer(50000421), saveAndOkLabels);
        messageTable.put(new Integer(50000422), deleteAndCloseLabels);
        messageTable.put(new Integer(50000423), editNoteTitles);
        messageTable.put(new Integer(50001000), noAccessRightsMessages);
        messageTable.put(new Integer(50001001), ticketCreationErrors);
        messageTable.put(new Integer(50002000), sendFilesDescriptions);
        messageTable.put(new Integer(50002001), contactInfoDescriptions);
        messageTable.put(new Integer(50002002), securityQuestionDescriptions);
        messageTable.put(new Integer(50002003), lockPermanentlyDescriptions);
        messageTable.put(new Integer(50002004), unlockTemporaryDescriptions);
        messageTable.put(new Integer(50002005), sendMessageDescriptions);
        messageTable.put(new Integer(50003000), noGroupNameErrors);
        messageTable.put(new Integer(50003001), deleteMessagesConfirms);
        messageTable.put(new Integer(50003002), deleteGroupConfirms);
        messageTable.put(new Integer(50003003), groupCreatedSuffixes);
        messageTable.put(new Integer(50003004), groupManagementLabels);
        messageTable.put(new Integer(50003005), groupsLabels);
        messageTable.put(new Integer(50003006), createGroupLabels);
        messageTable.put(new Integer(50003007), groupNameLabels);
        messageTable.put(new Integer(50003008), renameGroupLabels);
        messageTable.put(new Integer(50003009), deleteGroupLabels);
        messageTable.put(new Integer(50003010), knownReceiversLabels);
        messageTable.put(new Integer(50003011), groupUpdatedMessages);
        messageTable.put(new Integer(50003012), saveLabels);
        messageTable.put(new Integer(50003013), moveLabels);
        messageTable.put(new Integer(50003014), uploadLabels);
        messageTable.put(new Integer(50003015), addFileFromPortalLabels);
        messageTable.put(new Integer(50003016), attachmentLabels);
        messageTable.put(new Integer(50003017), uploadFilesLabels);
        messageTable.put(new Integer(50003018), moveSelectedItemsLabels);
        messageTable.put(new Integer(50003019), sendSelectedDocumentsLabels);
        messageTable.put(new Integer(50003020), addFileLabels);
        messageTable.put(new Integer(50003021), addLabels);
        messageTable.put(new Integer(50003022), newFolderLabels);
        messageTable.put(new Integer(50003023), uploadDocumentsLabels);
        messageTable.put(new Integer(50003024), deleteSelectedLabels);
        messageTable.put(new Integer(50003025), moveSelectedLabels);
        messageTable.put(new Integer(50003026), replyLabels);
        messageTable.put(new Integer(50003027), forwardLabels);
        messageTable.put(new Integer(50003028), fileSizeLabels);
        messageTable.put(new Integer(50003029), fileUploadedMessages);
        messageTable.put(new Integer(50003030), filesUploadedMessages);
        messageTable.put(new Integer(50003031), authenticatedMessages);
        messageTable.put(new Integer(50003032), unknownSecSignIdMessages);
        messageTable.put(new Integer(50003033), unknownSecSignIdsMessages);
        messageTable.put(new Integer(50003034), shareLabels);
        messageTable.put(new Integer(50003035), createLinkDescriptions);
        messageTable.put(new Integer(50003036), receiverPasswordNotices);
        messageTable.put(new Integer(50003037), singleAccessNotices);
        messageTable.put(new Integer(50003038), createSharedLinkLabels);
        messageTable.put(new Integer(50003039), replyAllLabels);
        messageTable.put(new Integer(50003040), filesLabels);
        messageTable.put(new Integer(50003041), deleteLabels);
        messageTable.put(new Integer(50004000), authPendingMessages);
        messageTable.put(new Integer(50004001), authExpiredMessages);
        messageTable.put(new Integer(50004002), authNotFoundMessages);
        messageTable.put(new Integer(50004004), authNoLongerValidMessages);
        messageTable.put(new Integer(50004005), authAcceptedMessages);
        messageTable.put(new Integer(50004006), authValidationErrors);
        messageTable.put(new Integer(50004007), authCreationErrors);
        messageTable.put(new Integer(50004008), accessPassLabels);
        messageTable.put(new Integer(50004009), verifyAccessPassSteps);
        messageTable.put(new Integer(50004010), accessPassLoggedInSteps);
        messageTable.put(new Integer(50004011), accessPassDeniedMessages);
        messageTable.put(new Integer(50004012), accessPassRetractedMessages);
        messageTable.put(new Integer(50004013), downloadOnceNotices);
        // The 30 block is registered after the 50 block, although its codes are lower. The order
        // is irrelevant to lookups by code.
        messageTable.put(new Integer(30000001), namePatternBatchLabels);
        messageTable.put(new Integer(30000002), namePatternDocumentLabels);
        messageTable.put(new Integer(30000003), directoryLabels);
        messageTable.put(new Integer(30000004), batchSizeLabels);
        messageTable.put(new Integer(30000005), batchLabels);
        messageTable.put(new Integer(30000006), totalDocumentsLabels);
        messageTable.put(new Integer(30000007), documentsInBatchLabels);
        messageTable.put(new Integer(30000008), readyForScanningLabels);
        messageTable.put(new Integer(30000009), helpLabels);
        messageTable.put(new Integer(30000011), newDirectoryLabels);
        messageTable.put(new Integer(30000012), resetCounterQuestions);
        messageTable.put(new Integer(30000013), unsignedBatchesLabels);
        messageTable.put(new Integer(30000015), duplexScanLabels);
        messageTable.put(new Integer(30000016), automaticPageFeedLabels);
        messageTable.put(new Integer(30000017), scanSaveHelpTexts);
        messageTable.put(new Integer(30000018), settingsLabels);
        messageTable.put(new Integer(30000019), scannedDocumentsLabels);
        messageTable.put(new Integer(30000020), showScannerDialogLabels);
        messageTable.put(new Integer(30000021), noDocumentSelectedLabels);
        messageTable.put(new Integer(30000022), documentsSelectedFormats);
        messageTable.put(new Integer(30000023), alwaysRemoveSavedLabels);
        // Start of the 80 block. These arrays come from MessageIds, not StatusCodes. Each
        // MessageIds field name repeats its code, so a mismatch between the key and the field name
        // would register a text under the wrong code.
        messageTable.put(new Integer(80000001), MessageIds.message80000001);
        messageTable.put(new Integer(80000002), MessageIds.message80000002);
        messageTable.put(new Integer(80000004), MessageIds.message80000004);
        messageTable.put(new Integer(80000005), MessageIds.message80000005);
        messageTable.put(new Integer(80000008), MessageIds.message80000008);
        messageTable.put(new Integer(80000010), MessageIds.message80000010);
        messageTable.put(new Integer(80000011), MessageIds.message80000011);
        messageTable.put(new Integer(80000012), MessageIds.message80000012);
        messageTable.put(new Integer(80000013), MessageIds.message80000013);
        messageTable.put(new Integer(80000014), MessageIds.message80000014);
        messageTable.put(new Integer(80000016), MessageIds.message80000016);
        messageTable.put(new Integer(80000019), MessageIds.message80000019);
        messageTable.put(new Integer(80000020), MessageIds.message80000020);
        messageTable.put(new Integer(80000021), MessageIds.message80000021);
        messageTable.put(new Integer(80000022), MessageIds.message80000022);
        messageTable.put(new Integer(80000027), MessageIds.message80000027);
        messageTable.put(new Integer(80000028), MessageIds.message80000028);
        messageTable.put(new Integer(80000029), MessageIds.message80000029);
        messageTable.put(new Integer(80000030), MessageIds.message80000030);
        messageTable.put(new Integer(80000031), MessageIds.message80000031);
        messageTable.put(new Integer(80000035), MessageIds.message80000035);
        messageTable.put(new Integer(80000036), MessageIds.message80000036);
        messageTable.put(new Integer(80000037), MessageIds.message80000037);
        messageTable.put(new Integer(80000038), MessageIds.message80000038);
        messageTable.put(new Integer(80000040), MessageIds.message80000040);
        messageTable.put(new Integer(80000041), MessageIds.message80000041);
        messageTable.put(new Integer(80000043), MessageIds.message80000043);
        messageTable.put(new Integer(80000049), MessageIds.message80000049);
        messageTable.put(new Integer(80000051), MessageIds.message80000051);
        messageTable.put(new Integer(80000052), MessageIds.message80000052);
        messageTable.put(new Integer(80000056), MessageIds.message80000056);
        messageTable.put(new Integer(80000057), MessageIds.message80000057);
        messageTable.put(new Integer(80000058), MessageIds.message80000058);
        messageTable.put(new Integer(80000062), MessageIds.message80000062);
        messageTable.put(new Integer(80000066), MessageIds.message80000066);
        messageTable.put(new Integer(80000067), MessageIds.message80000067);
        messageTable.put(new Integer(80000068), MessageIds.message80000068);
        messageTable.put(new Integer(80000069), MessageIds.message80000069);
        messageTable.put(new Integer(80000070), MessageIds.message80000070);
        messageTable.put(new Integer(80000071), MessageIds.message80000071);
        messageTable.put(new Integer(80000072), MessageIds.message80000072);
        messageTable.put(new Integer(80000073), MessageIds.message80000073);
        messageTable.put(new Integer(80000075), MessageIds.message80000075);
        messageTable.put(new Integer(80000076), MessageIds.message80000076);
        messageTable.put(new Integer(80000077), MessageIds.message80000077);
        messageTable.put(new Integer(80000078), MessageIds.message80000078);
        messageTable.put(new Integer(80000079), MessageIds.message80000079);
        messageTable.put(new Integer(80000080), MessageIds.message80000080);
        messageTable.put(new Integer(80000081), MessageIds.message80000081);
        messageTable.put(new Integer(80000083), MessageIds.message80000083);
        messageTable.put(new Integer(80000093), MessageIds.message80000093);
        messageTable.put(new Integer(80000094), MessageIds.message80000094);
        messageTable.put(new Integer(80000095), MessageIds.message80000095);
        messageTable.put(new Integer(80000097), MessageIds.message80000097);
        messageTable.put(new Integer(80000099), MessageIds.message80000099);
        messageTable.put(new Integer(80000110), MessageIds.message80000110);
        messageTable.put(new Integer(80000117), MessageIds.message80000117);
        messageTable.put(new Integer(80000118), MessageIds.message80000118);
        messageTable.put(new Integer(80000119), MessageIds.message80000119);
        messageTable.put(new Integer(80000120), MessageIds.message80000120);
        messageTable.put(new Integer(80000122), MessageIds.message80000122);
        messageTable.put(new Integer(80000127), MessageIds.message80000127);
        messageTable.put(new Integer(80000128), MessageIds.message80000128);
        messageTable.put(new Integer(80000129), MessageIds.message80000129);
        messageTable.put(new Integer(80000130), MessageIds.message80000130);
        messageTable.put(new Integer(80000132), MessageIds.message80000132);
        messageTable.put(new Integer(80000133), MessageIds.message80000133);
        messageTable.put(new Integer(80000134), MessageIds.message80000134);
        messageTable.put(new Integer(80000135), MessageIds.message80000135);
        messageTable.put(new Integer(80000137), MessageIds.message80000137);
        messageTable.put(new Integer(80000142), MessageIds.message80000142);
        messageTable.put(new Integer(80000144), MessageIds.message80000144);
        messageTable.put(new Integer(80000145), MessageIds.message80000145);
        messageTable.put(new Integer(80000146), MessageIds.message80000146);
        messageTable.put(new Integer(80000148), MessageIds.message80000148);
        messageTable.put(new Integer(80000150), MessageIds.message80000150);
        messageTable.put(new Integer(80000151), MessageIds.message80000151);
        messageTable.put(new Integer(80000152), MessageIds.message80000152);
        messageTable.put(new Integer(80000153), MessageIds.message80000153);
        messageTable.put(new Integer(80000154), MessageIds.message80000154);
        messageTable.put(new Integer(80000156), MessageIds.message80000156);
        messageTable.put(new Integer(80000158), MessageIds.message80000158);
        messageTable.put(new Integer(80000159), MessageIds.message80000159);
        messageTable.put(new Integer(80000160), MessageIds.message80000160);
        messageTable.put(new Integer(80000161), MessageIds.message80000161);
        messageTable.put(new Integer(80000163), MessageIds.message80000163);
        messageTable.put(new Integer(80000164), MessageIds.message80000164);
        messageTable.put(new Integer(80000165), MessageIds.message80000165);
        messageTable.put(new Integer(80000166), MessageIds.message80000166);
        messageTable.put(new Integer(80000167), MessageIds.message80000167);
        messageTable.put(new Integer(80000170), MessageIds.message80000170);
        messageTable.put(new Integer(80000171), MessageIds.message80000171);
        messageTable.put(new Integer(80000172), MessageIds.message80000172);
        messageTable.put(new Integer(80000173), MessageIds.message80000173);
        messageTable.put(new Integer(80000175), MessageIds.message80000175);
        messageTable.put(new Integer(80000176), MessageIds.message80000176);
        messageTable.put(new Integer(80000178), MessageIds.message80000178);
        messageTable.put(new Integer(80000180), MessageIds.message80000180);
        messageTable.put(new Integer(80000181), MessageIds.message80000181);
        messageTable.put(new Integer(80000182), MessageIds.message80000182);
        messageTable.put(new Integer(80000183), MessageIds.message80000183);
        messageTable.put(new Integer(80000184), MessageIds.message80000184);
        messageTable.put(new Integer(80000185), MessageIds.message80000185);
        messageTable.put(new Integer(80000186), MessageIds.message80000186);
        messageTable.put(new Integer(80000188), MessageIds.message80000188);
        messageTable.put(new Integer(80000189), MessageIds.message80000189);
        messageTable.put(new Integer(80000190), MessageIds.message80000190);
        messageTable.put(new Integer(80000191), MessageIds.message80000191);
        messageTable.put(new Integer(80000192), MessageIds.message80000192);
        messageTable.put(new Integer(80000193), MessageIds.message80000193);
        messageTable.put(new Integer(80000194), MessageIds.message80000194);
        messageTable.put(new Integer(80000195), MessageIds.message80000195);
        messageTable.put(new Integer(80000196), MessageIds.message80000196);
        messageTable.put(new Integer(80000197), MessageIds.message80000197);
        messageTable.put(new Integer(80000198), MessageIds.message80000198);
        messageTable.put(new Integer(80000199), MessageIds.message80000199);
        messageTable.put(new Integer(80000201), MessageIds.message80000201);
        messageTable.put(new Integer(80000202), MessageIds.message80000202);
        messageTable.put(new Integer(80000203), MessageIds.message80000203);
        messageTable.put(new Integer(80000204), MessageIds.message80000204);
        messageTable.put(new Integer(80000208), MessageIds.message80000208);
        messageTable.put(new Integer(80000209), MessageIds.message80000209);
        messageTable.put(new Integer(80000210), MessageIds.message80000210);
        messageTable.put(new Integer(80000211), MessageIds.message80000211);
        messageTable.put(new Integer(80000213), MessageIds.message80000213);
        messageTable.put(new Integer(80000214), MessageIds.message80000214);
        messageTable.put(new Integer(80000215), MessageIds.message80000215);
        messageTable.put(new Integer(80000217), MessageIds.message80000217);
        messageTable.put(new Integer(80000219), MessageIds.message80000219);
        messageTable.put(new Integer(80000222), MessageIds.message80000222);
        messageTable.put(new Integer(80000223), MessageIds.message80000223);
        messageTable.put(new Integer(80000224), MessageIds.message80000224);
        messageTable.put(new Integer(80000225), MessageIds.message80000225);
        messageTable.put(new Integer(80000226), MessageIds.message80000226);
        messageTable.put(new Integer(80000227), MessageIds.message80000227);
        messageTable.put(new Integer(80000228), MessageIds.message80000228);
        messageTable.put(new Integer(80000229), MessageIds.message80000229);
        messageTable.put(new Integer(80000230), MessageIds.message80000230);
        messageTable.put(new Integer(80000231), MessageIds.message80000231);
        messageTable.put(new Integer(80000232), MessageIds.message80000232);
        messageTable.put(new Integer(80000233), MessageIds.message80000233);
        messageTable.put(new Integer(80000234), MessageIds.message80000234);
        messageTable.put(new Integer(80000235), MessageIds.message80000235);
        messageTable.put(new Integer(80000236), MessageIds.message80000236);
        messageTable.put(new Integer(80000237), MessageIds.message80000237);
        messageTable.put(new Integer(80000238), MessageIds.message80000238);
        messageTable.put(new Integer(80000239), MessageIds.message80000239);
        messageTable.put(new Integer(80000240), MessageIds.message80000240);
        // Start of the 81 block from MessageIds, the last group. As with the others, gaps in the
        // numbering are codes without a registered text.
        messageTable.put(new Integer(81000001), MessageIds.message81000001);
        messageTable.put(new Integer(81000002), MessageIds.message81000002);
        messageTable.put(new Integer(81000003), MessageIds.message81000003);
        messageTable.put(new Integer(81000005), MessageIds.message81000005);
        messageTable.put(new Integer(81000006), MessageIds.message81000006);
        messageTable.put(new Integer(81000010), MessageIds.message81000010);
        messageTable.put(new Integer(81000012), MessageIds.message81000012);
        messageTable.put(new Integer(81000013), MessageIds.message81000013);
        messageTable.put(new Integer(81000014), MessageIds.message81000014);
        messageTable.put(new Integer(81000015), MessageIds.message81000015);
        messageTable.put(new Integer(81000016), MessageIds.message81000016);
        messageTable.put(new Integer(81000018), MessageIds.message81000018);
        messageTable.put(new Integer(81000019), MessageIds.message81000019);
        messageTable.put(new Integer(81000025), MessageIds.message81000025);
        messageTable.put(new Integer(81000027), MessageIds.message81000027);
        messageTable.put(new Integer(81000028), MessageIds.message81000028);
        messageTable.put(new Integer(81000029), MessageIds.message81000029);
        messageTable.put(new Integer(81000030), MessageIds.message81000030);
        messageTable.put(new Integer(81000031), MessageIds.message81000031);
        messageTable.put(new Integer(81000032), MessageIds.message81000032);
        messageTable.put(new Integer(81000033), MessageIds.message81000033);
        messageTable.put(new Integer(81000034), MessageIds.message81000034);
        messageTable.put(new Integer(81000044), MessageIds.message81000044);
        messageTable.put(new Integer(81000045), MessageIds.message81000045);
        messageTable.put(new Integer(81000046), MessageIds.message81000046);
        messageTable.put(new Integer(81000047), MessageIds.message81000047);
        messageTable.put(new Integer(81000048), MessageIds.message81000048);
        messageTable.put(new Integer(81000050), MessageIds.message81000050);
        messageTable.put(new Integer(81000053), MessageIds.message81000053);
        messageTable.put(new Integer(81000055), MessageIds.message81000055);
        messageTable.put(new Integer(81000057), MessageIds.message81000057);
        messageTable.put(new Integer(81000058), MessageIds.message81000058);
        messageTable.put(new Integer(81000059), MessageIds.message81000059);
        messageTable.put(new Integer(81000060), MessageIds.message81000060);
        messageTable.put(new Integer(81000061), MessageIds.message81000061);
        messageTable.put(new Integer(81000064), MessageIds.message81000064);
        messageTable.put(new Integer(81000074), MessageIds.message81000074);
        messageTable.put(new Integer(81000075), MessageIds.message81000075);
        messageTable.put(new Integer(81000076), MessageIds.message81000076);
        messageTable.put(new Integer(81000080), MessageIds.message81000080);
        messageTable.put(new Integer(81000081), MessageIds.message81000081);
        messageTable.put(new Integer(81000082), MessageIds.message81000082);
        messageTable.put(new Integer(81000083), MessageIds.message81000083);
        messageTable.put(new Integer(81000084), MessageIds.message81000084);
        messageTable.put(new Integer(81000085), MessageIds.message81000085);
        messageTable.put(new Integer(81000086), MessageIds.message81000086);
        messageTable.put(new Integer(81000089), MessageIds.message81000089);
        messageTable.put(new Integer(81000093), MessageIds.message81000093);
        messageTable.put(new Integer(81000095), MessageIds.message81000095);
        messageTable.put(new Integer(81000096), MessageIds.message81000096);
        messageTable.put(new Integer(81000097), MessageIds.message81000097);
        messageTable.put(new Integer(81000099), MessageIds.message81000099);
        messageTable.put(new Integer(81000101), MessageIds.message81000101);
        messageTable.put(new Integer(81000104), MessageIds.message81000104);
        messageTable.put(new Integer(81000105), MessageIds.message81000105);
        messageTable.put(new Integer(81000106), MessageIds.message81000106);
        messageTable.put(new Integer(81000107), MessageIds.message81000107);
        messageTable.put(new Integer(81000108), MessageIds.message81000108);
        messageTable.put(new Integer(81000109), MessageIds.message81000109);
        messageTable.put(new Integer(81000110), MessageIds.message81000110);
        messageTable.put(new Integer(81000114), MessageIds.message81000114);
        messageTable.put(new Integer(81000115), MessageIds.message81000115);
        messageTable.put(new Integer(81000116), MessageIds.message81000116);
        messageTable.put(new Integer(81000117), MessageIds.message81000117);
        messageTable.put(new Integer(81000118), MessageIds.message81000118);
        messageTable.put(new Integer(81000122), MessageIds.message81000122);
        messageTable.put(new Integer(81000123), MessageIds.message81000123);
        messageTable.put(new Integer(81000124), MessageIds.message81000124);
        messageTable.put(new Integer(81000125), MessageIds.message81000125);
        messageTable.put(new Integer(81000126), MessageIds.message81000126);
        messageTable.put(new Integer(81000128), MessageIds.message81000128);
        messageTable.put(new Integer(81000130), MessageIds.message81000130);
        messageTable.put(new Integer(81000131), MessageIds.message81000131);
        messageTable.put(new Integer(81000135), MessageIds.message81000135);
        messageTable.put(new Integer(81000136), MessageIds.message81000136);
        messageTable.put(new Integer(81000137), MessageIds.message81000137);
        messageTable.put(new Integer(81000138), MessageIds.message81000138);
        messageTable.put(new Integer(81000139), MessageIds.message81000139);
        messageTable.put(new Integer(81000140), MessageIds.message81000140);
        messageTable.put(new Integer(81000142), MessageIds.message81000142);
        messageTable.put(new Integer(81000146), MessageIds.message81000146);
        messageTable.put(new Integer(81000148), MessageIds.message81000148);
        messageTable.put(new Integer(81000149), MessageIds.message81000149);
        messageTable.put(new Integer(81000150), MessageIds.message81000150);
        messageTable.put(new Integer(81000151), MessageIds.message81000151);
        messageTable.put(new Integer(81000152), MessageIds.message81000152);
        messageTable.put(new Integer(81000153), MessageIds.message81000153);
        messageTable.put(new Integer(81000154), MessageIds.message81000154);
        messageTable.put(new Integer(81000156), MessageIds.message81000156);
        messageTable.put(new Integer(81000157), MessageIds.message81000157);
        messageTable.put(new Integer(81000160), MessageIds.message81000160);
        messageTable.put(new Integer(81000161), MessageIds.message81000161);
        messageTable.put(new Integer(81000163), MessageIds.message81000163);
        messageTable.put(new Integer(81000164), MessageIds.message81000164);
        messageTable.put(new Integer(81000165), MessageIds.message81000165);
        messageTable.put(new Integer(81000168), MessageIds.message81000168);
        messageTable.put(new Integer(81000169), MessageIds.message81000169);
        messageTable.put(new Integer(81000170), MessageIds.message81000170);
        messageTable.put(new Integer(81000173), MessageIds.message81000173);
        messageTable.put(new Integer(81000174), MessageIds.message81000174);
        messageTable.put(new Integer(81000175), MessageIds.message81000175);
        messageTable.put(new Integer(81000176), MessageIds.message81000176);
        messageTable.put(new Integer(81000177), MessageIds.message81000177);
        messageTable.put(new Integer(81000178), MessageIds.message81000178);
        messageTable.put(new Integer(81000179), MessageIds.message81000179);
        messageTable.put(new Integer(81000183), MessageIds.message81000183);
        messageTable.put(new Integer(81000184), MessageIds.message81000184);
        messageTable.put(new Integer(81000185), MessageIds.message81000185);
        messageTable.put(new Integer(81000186), MessageIds.message81000186);
        messageTable.put(new Integer(81000187), MessageIds.message81000187);
        messageTable.put(new Integer(81000188), MessageIds.message81000188);
        messageTable.put(new Integer(81000189), MessageIds.message81000189);
        messageTable.put(new Integer(81000190), MessageIds.message81000190);
        messageTable.put(new Integer(81000191), MessageIds.message81000191);
        messageTable.put(new Integer(81000192), MessageIds.message81000192);
        messageTable.put(new Integer(81000193), MessageIds.message81000193);
        messageTable.put(new Integer(81000194), MessageIds.message81000194);
        messageTable.put(new Integer(81000195), MessageIds.message81000195);
        messageTable.put(new Integer(81000196), MessageIds.message81000196);
        messageTable.put(new Integer(81000197), MessageIds.message81000197);
        messageTable.put(new Integer(81000198), MessageIds.message81000198);
        messageTable.put(new Integer(81000199), MessageIds.message81000199);
        messageTable.put(new Integer(81000200), MessageIds.message81000200);
        messageTable.put(new Integer(81000201), MessageIds.message81000201);
        messageTable.put(new Integer(81000202), MessageIds.message81000202);
        messageTable.put(new Integer(81000203), MessageIds.message81000203);
        messageTable.put(new Integer(81000204), MessageIds.message81000204);
        messageTable.put(new Integer(81000205), MessageIds.message81000205);
        messageTable.put(new Integer(81000206), MessageIds.message81000206);
        messageTable.put(new Integer(81000207), MessageIds.message81000207);
        messageTable.put(new Integer(81000208), MessageIds.message81000208);
        messageTable.put(new Integer(81000212), MessageIds.message81000212);
        messageTable.put(new Integer(81000215), MessageIds.message81000215);
        messageTable.put(new Integer(81000216), MessageIds.message81000216);
        messageTable.put(new Integer(81000217), MessageIds.message81000217);
        messageTable.put(new Integer(81000218), MessageIds.message81000218);
        messageTable.put(new Integer(81000219), MessageIds.message81000219);
        messageTable.put(new Integer(81000220), MessageIds.message81000220);
        messageTable.put(new Integer(81000222), MessageIds.message81000222);
        messageTable.put(new Integer(81000224), MessageIds.message81000224);
        messageTable.put(new Integer(81000225), MessageIds.message81000225);
        messageTable.put(new Integer(81000226), MessageIds.message81000226);
        messageTable.put(new Integer(81000227), MessageIds.message81000227);
        messageTable.put(new Integer(81000228), MessageIds.message81000228);
        messageTable.put(new Integer(81000229), MessageIds.message81000229);
        messageTable.put(new Integer(81000230), MessageIds.message81000230);
        messageTable.put(new Integer(81000231), MessageIds.message81000231);
        messageTable.put(new Integer(81000232), MessageIds.message81000232);
        messageTable.put(new Integer(81000233), MessageIds.message81000233);
        messageTable.put(new Integer(81000234), MessageIds.message81000234);
        messageTable.put(new Integer(81000235), MessageIds.message81000235);
        messageTable.put(new Integer(81000236), MessageIds.message81000236);
        messageTable.put(new Integer(81000237), MessageIds.message81000237);
        messageTable.put(new Integer(81000238), MessageIds.message81000238);
        messageTable.put(new Integer(81000239), MessageIds.message81000239);
        messageTable.put(new Integer(81000242), MessageIds.message81000242);
        messageTable.put(new Integer(81000243), MessageIds.message81000243);
        messageTable.put(new Integer(81000244), MessageIds.message81000244);
        messageTable.put(new Integer(81000245), MessageIds.message81000245);
        messageTable.put(new Integer(81000249), MessageIds.message81000249);
        messageTable.put(new Integer(81000250), MessageIds.message81000250);
        messageTable.put(new Integer(81000251), MessageIds.message81000251);
    }

}
