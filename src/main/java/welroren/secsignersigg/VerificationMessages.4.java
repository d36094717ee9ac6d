package welroren.secsignersigg;

import java.util.Hashtable;

/**
 * Holds the user-visible texts, one array per message with one entry per language, in the order
 * set by languageCodes. An empty string marks a language with no text for that message.
 */
class VerificationMessages {

  private static int counter = 0;
  /**
   * Every message array below is indexed by position in this array, so entry 0 is German, 1 is
   * English and 2 is Dutch. A new language must be appended here and given a matching slot in
   * every array, or lookups for it run past the array end.
   */
  private static final String[] languageCodes = new String[]{"de", "en", "nl"};
  static final String[] validSinceTexts = new String[] {
    "Zertifikat fr&uuml;hestens g&uuml;ltig seit",
    "Cerificate valid since",
    "Geldigheid certificaat sinds"
  };
  /**
   * Only the German text is filled in. The English and Dutch slots are empty strings, so a lookup
   * in those languages yields an empty text unless the caller falls back.
   */
  static final String[] insuranceNumberLabel = new String[] {"Versicherungsnummer", "", ""};
  static final String[] unlockTitles = new String[] {"SecSigner ID entsperren", "Unlock SecSigner ID", ""};
  /**
   * The single %s receives the SecSigner ID, so the caller must pass exactly one argument when
   * formatting.
   */
  static final String[] unlockSuccessMessages = new String[] {"Die SecSigner ID '%s' wurde erfolgreich entsperrt.", "The SecSigner ID '%s' is now unlocked.", ""};
  static final String[] notLockedMessages = new String[] {"Die SecSigner ID '%s' war nicht gesperrt.", "The SecSigner ID '%s' was not locked.", ""};
  static final String[] lockedIrrecoverableMessages = new String[] {
    "Die SecSigner ID '%s' ist unwiderruflich gesperrt und kann nicht entsperrt werden.",
    "The SecSigner ID '%s' is locked irrecoverably and cannot be unlocked.",
    ""
  };
  static final String[] notActiveMessages = new String[] {"Die SecSigner ID '%s' ist nicht aktiv.", "The SecSigner ID '%s' is not active.", ""};
  static final String[] lockedIrrevocablyMessages = new String[] {"Die SecSigner ID '%s' ist unwiderruflich gesperrt.", "SecSigner ID '%s' is irrevocably locked.", ""};
  /**
   * Both %s placeholders take the SecSigner ID, so the caller must pass the ID twice. Each text is
   * built from two concatenated literals, and each split keeps the space on one side to avoid
   * running words together.
   */
  static final String[] lockConfirmMessages = new String[] {
    "Wenn sie weiterhin die SecSigner ID <b><i>%s</i></b> sperren m&ouml;chten, dr&uuml;cken sie 'OK'. Dann wird ihre SecSigner ID "
      + "<b><i>%s</i></b> unwiderruflich gesperrt und Sie werden automatisch ausgeloggt.",
    "If you still wish to lock SecSigner ID <b><i>%s</i></b>, click 'OK'. Then your SecSigner ID <b><i>%s</i></b> will be permanently locked"
      + " and you will be logged out automatically.",
    ""
  };
  static final String[] unlockHints = new String[] {
    "Zum Entsperren melden sie sich bitte mit Hilfe ihrer Sicherheitsabfrage an.",
    "To unlock please use emergency login with your security question.",
    ""
  };
  /**
   * The limit of 10 is fixed in the wording. A different receiver limit elsewhere would leave this
   * text stating the old number.
   */
  static final String[] maxReceiversMessages = new String[] {
    "Maximal 10 Empf&auml;nger sind erlaubt.", "A maximum of 10 receivers are allowed.", ""
  };
  /**
   * The "3)" and "4)" prefixes number steps in an instruction sequence. This array and
   * loggedInSteps belong to the ticket flow, while verifyAccessPassSteps and
   * accessPassLoggedInSteps are the access-pass counterparts.
   */
  static final String[] verifyTicketSteps = new String[] {
    "3) Best&auml;tigen sie das Ticket auf ihrem Smartphone.",
    "3) Verify the ticket shown above with your smartphone.", ""
  };
  /**
   * Each text ends with the field label or number appended by the caller, so the trailing space in
   * the German entry and its absence in the English one affect spacing.
   */
  static final String[] noReceiverInFieldMessages = new String[] {"Kein Empf&auml;nger in Feld ", "No receiver given in field", ""};
  static final String[] unknownReceiverInFieldMessages = new String[] {"Unbekannter Empf&auml;nger in Feld", "Unknown receiver in field", ""};
  static final String[] fileTooBigMessages = new String[] {
    "Die ausgew\u00e4hlten Dateien sind zu gro\u00df und k\u00f6nnen nicht hochgeladen werden. Die "
      + "maximal erlaubte Gr\u00f6\u00dfe f\u00fcr einen Upload betr\u00e4gt %s MB.",
    "The choosen files are too big. They cannot be uploaded. The maximum allowed size for one upload is %s MB.",
    ""
  };
  static final String[] advancedOptionsLabels = new String[] {"Weitere Optionen", "Advanced Options", ""};
  static final String[] messagesLabels = new String[] {"Nachrichten", "Messages", ""};
  static final String[] documentsLabels = new String[] {"Dokumente", "Documents", ""};
  static final String[] loggedInSteps = new String[] {
    "4) Sie werden automatisch eingeloggt, sobald das Ticket best&auml;tigt wurde.",
    "4) You will be logged in automatically when the ticket will be accepted.",
    ""
  };
  static final String[] renameLabels = new String[] {"Umbenennen", "Rename", ""};
  static final String[] noSecurityQuestionMessages = new String[] {
    "F&uuml;r diese SecSigner ID wurde keine Sicherheitsfrage eingetragen.",
    "No security question was configured for this SecSigner ID.",
    ""
  };
  static final String[] customQuestionLabels = new String[] {"Oder eigene Frage", "Or custom question", ""};
  static final String[] commonQuestionsLabels = new String[] {"&Uuml;bliche Fragen", "Common questions", ""};
  static final String[] changeSecurityQuestionLabels = new String[] {"Sicherheitsfrage &auml;ndern", "Change security question", ""};
  static final String[] selectQuestionHints = new String[] {
    "W&auml;hlen Sie eine Frage aus der Liste der &uuml;blichen Fragen oder geben Sie Ihre eigene, spezielle Frage ein.",
    "Select a question from the list of common questions or enter your own custom question.",
    ""
  };
  static final String[] missingAnswerMessages = new String[] {
    "Die Antwort Ihrer Sicherheitsfrage fehlt.", "Missing the answer to your security question.", ""
  };
  static final String[] questionEitherOrBothMessages = new String[] {
    "Die Sicherheitsfrage kann entweder eingegeben oder aus der Liste gew&auml;hlt werden. Nicht beides.",
    "The security question either has to selected from the list or entered in the text field but not both.",
    ""
  };
  static final String[] questionSavedMessages = new String[] {
    "Die neue Sicherheitsfrage wurde gespeichert.", "The new security question has been saved.", ""
  };
  static final String[] incorrectAnswerMessages = new String[] {
    "Antwort zur Sicherheitsfrage nicht richtig.", "Incorrect answer to the security question.", ""
  };
  static final String[] checkSecurityQuestionLabels = new String[] {"Sicherheitsfrage pr&uuml;fen", "Check security question", ""};
  static final String[] answerQuestionHints = new String[] {
    "Bitte beantworten sie die Sicherheitsfrage aus dem blauen Feld.",
    "Please answer the security question shown in the blue frame.",
    ""
  };
  /**
   * These suffixes complete a sentence started elsewhere, so they begin in lower case.
   * lockIdSuffixes additionally expects the ID for its %s.
   */
  static final String[] loginSuffixes = new String[] {"um sich Anzumelden.", "to login", ""};
  static final String[] lockIdSuffixes = new String[] {"um die SecSigner ID '%s' zu sperren", "to lock SecSigner ID '%s'", ""};
  static final String[] changeQuestionSuffixes = new String[] {"zum &Auml;ndern der Sicherheitsfrage.", "to change the security question", ""};
  /**
   * The four question arrays supply the list of common security questions offered next to the
   * custom question field.
   */
  static final String[] firstTeacherQuestions = new String[] {
    "Wie hie&szlig; Ihr erster Lehrer?", "What was the name of your first teacher?", ""
  };
  static final String[] firstPhoneQuestions = new String[] {
    "Wie lautete Ihre erste Telefonnummer?",
    "What was your first phone number?",
    ""
  };
  static final String[] childhoodFriendQuestions = new String[] {
    "Wie hie&szlig; Ihre bester Freund in der Kindheit?",
    "What was the name of your best friend during childhood?",
    ""
  };
  static final String[] motherMaidenNameQuestions = new String[] {
    "Wie lautet der Geburtsname Ihrer Mutter?", "What was the maiden name of your mother?", ""
  };
  static final String[] emailSentNotices = new String[] {
    "Eine E-mail wurde an die gespeicherte Adresse f&uuml;r SecSigner ID '%s' gesendet. In der E-mail finden Sie eine "
      + "Anleitung zum endg&uuml;ltigen Sperren der SecSigner ID.",
    "An e-mail has been sent to the configured address of SecSigner ID '%s'. Please find instructions how to definitely lock the"
      + " SecSigner ID in the e-mail.",
    ""
  };
  static final String[] loggedInWithLabels = new String[] {"Angemeldet mit der SecSign-ID:", "Logged in with SecSign-ID:", ""};
  /**
   * The four-day period here must agree with defaultRetentionLabels, which also names four days.
   */
  static final String[] retentionInfos = new String[] {
    "Hochgeladene Dateien werden normalerweise nach vier Tagen gel&ouml;scht. Ausnahmsweise k&ouml;nnen sie jedoch "
      + "fr&uuml;her gel&ouml;scht werden. Sie k&ouml;nnen hier eine unverbindliche, abweichende Aufbewahrungsfrist ausw&auml;hlen.",
    "Uploaded files will usually be removed after four days. In exceptional circumstances they may be removed earlier though."
      + " You may request a differing retention period here.",
    ""
  };
  static final String[] notifyDownloadLabels = new String[] {
    "Informieren Sie mich per E-Mail, wenn der Empf&auml;nger die Datei herunterl&auml;dt.",
    "Send e-mail if a receiver downloads the file.",
    ""
  };
  static final String[] retentionPeriodLabels = new String[] {"Aufbewahrungsfrist", "Retention Period", ""};
  /**
   * The retention options run from 5 days down to 4 hours. Each label carries its duration only as
   * text, so the value it maps to is kept elsewhere.
   */
  static final String[] defaultRetentionLabels = new String[] {"Standard (4 Tage)", "Default (4 days)", ""};
  static final String[] retention5DaysLabels = new String[] {"5 Tage", "5 days", ""};
  static final String[] retention3DaysLabels = new String[] {"3 Tage", "3 days", ""};
  static final String[] retention2DaysLabels = new String[] {"2 Tage", "2 days", ""};
  static final String[] retention1DayLabels = new String[] {"1 Tag", "1 day", ""};
  static final String[] retention12HoursLabels = new String[] {"12 Stunden", "12 hours", ""};
  static final String[] retention4HoursLabels = new String[] {"4 Stunden", "4 hours", ""};
  static final String[] uploadingStatuses = new String[] {"wird hochgeladen...", "is currently uploading...", ""};
  static final String[] noReceiverWarnings = new String[] {
    "Es wurde kein Empf\u00e4nger angegeben. Wollen sie fortfahren?",
    "No receiver is specified. if you continue the message will be visible by you only. Do you want to continue?",
    ""
  };
  static final String[] subjectLabels = new String[] {"Betreff", "Subject", ""};
  static final String[] messageLabels = new String[] {"Nachricht", "Message", ""};
  static final String[] localBackupNotes = new String[] {
    "Eine Kopie der Nachricht kann lokal gespeichert werden.",
    "An unencrypted backup of this text note can be saved on your computer. On the server the text note will be saved encrypted.",
    ""
  };
  static final String[] createNoteTitles = new String[] {"Nachricht anlegen", "Create text note", ""};
  /**
   * &amp; is used because the label is rendered as HTML, where a bare ampersand would begin an
   * entity.
   */
  static final String[] saveAndOkLabels = new String[] {"Speichern &amp; OK", "Save &amp; OK", ""};
  static final String[] deleteAndCloseLabels = new String[] {"L&ouml;schen &amp; Schlie&szlig;en", "Delete &amp; Close", ""};
  static final String[] editNoteTitles = new String[] {"Nachricht bearbeiten", "Edit text note", ""};
  static final String[] noAccessRightsMessages = new String[] {
    "Der Nutzer %s hat nicht die entsprechenden Rechte.", "User %s has no access rights.", ""
  };
  static final String[] ticketCreationErrors = new String[] {
    "Fehler bei der Ticketerzeugung f&uuml;r den Login-Vorgang: %s.",
    "Error during ticket creation for login: %s.",
    ""
  };
  static final String[] sendFilesDescriptions = new String[] {
    "Verschicken und Empfangen von Dateien von anderen SecSigner IDs.",
    "Send files to other SecSigner IDs or to download received files.",
    ""
  };
  static final String[] contactInfoDescriptions = new String[] {
    "Kontaktangaben wie Name und EMail-Adresse, die genutzt werden f&uuml;r sicherheitsrelevante Informationen oder wenn die "
      + "SecSigner ID via EMail-Best&auml;tigung gesperrt werden soll.",
    "Provide contact information, to approve vital actions via email verification or to receive safety related information.",
    ""
  };
  static final String[] securityQuestionDescriptions = new String[] {
    "Um die Sicherheitsfrage zu &auml;ndern, m&uuml;ssen sie vorher diese richtig beantworten. Ist bisher keine Sicherheitsfrage "
      + "angegeben worden, k&ouml;nnen sie eine setzen.",
    "Authenticate by answering the question first to be able to alter security question. If no security question was specified you"
      + " can just provide a security question. You will need the security question to unlock a temporary locked SecSigner ID.",
    ""
  };
  static final String[] lockPermanentlyDescriptions = new String[] {
    "Um eine SecSigner ID entg&uuml;ltig und unwiderruflich zu sperren. Alle Webseiten, Dienste und Accounts werden nach dem "
      + "Sperren nicht mehr nutzbar sein.",
    "To lock a SecSigner ID permanently. After this is done the SecSigner ID cannot be used any more. It is not possible to unlock"
      + " it. All websites, services or accounts where you have used the SecSigner ID will not be available after you have locked"
      + " it.",
    ""
  };
  static final String[] unlockTemporaryDescriptions = new String[] {
    "Vor&uuml;bergehend gesperrte SecSigner IDs k&ouml;nnen entsperrt werden. Eine SecSigner ID wird vor&uuml;bergehend gesperrt, "
      + "wenn sie zB das Passwort mehr als zehnmal falsch eingeben.",
    "Temporary locked SecSigner IDs can be unlocked. A SecSigner ID will be locked temporary if the password for the ID gets typed"
      + " in too often.",
    ""
  };
  static final String[] sendMessageDescriptions = new String[] {
    "Nachrichten oder Dokumente an andere SecSigner IDs versenden",
    "Send a message or a document to a SecSigner ID",
    ""
  };
  static final String[] noGroupNameErrors = new String[] {
    "Es wurde kein Gruppen-Name angegeben.", "No groupname was specified.", ""
  };
  static final String[] deleteMessagesConfirms = new String[] {
    "Sollen die ausgew\u00e4hlten Nachrichten wirklich gel\u00f6scht werden?",
    "Are you sure to delete the selected messages?",
    ""
  };
  static final String[] deleteGroupConfirms = new String[] {
    "Soll die ausgew\u00e4hlte Gruppe wirklich gel\u00f6scht werden?",
    "Are you sure to delete the selected group?",
    ""
  };
  /**
   * These suffixes follow a group name supplied by the caller, for example "Gruppe1 wurde
   * angelegt.".
   */
  static final String[] groupCreatedSuffixes = new String[] {"wurde angelegt.", "was created.", ""};
  static final String[] groupManagementLabels = new String[] {"Gruppenverwaltung", "Group Management", ""};
  static final String[] groupsLabels = new String[] {"Gruppen", "Groups", ""};
  static final String[] createGroupLabels = new String[] {"Gruppe anlegen", "Create Group", ""};
  static final String[] groupNameLabels = new String[] {"Gruppenname", "Group Name", ""};
  static final String[] renameGroupLabels = new String[] {"Gruppe umbenennen", "Rename Group", ""};
  static final String[] deleteGroupLabels = new String[] {"Gruppe l&ouml;schen", "Delete Group", ""};
  static final String[] knownReceiversLabels = new String[] {"bekannte Empf&auml;nger", "Known Receiver", ""};
  static final String[] groupUpdatedMessages = new String[] {"wurde aktualisiert.", "was updated successfully.", ""};
  static final String[] saveLabels = new String[] {"Speichern", "Save", ""};
  static final String[] moveLabels = new String[] {"Verschieben", "Move", ""};
  static final String[] uploadLabels = new String[] {"Hochladen", "Upload", ""};
  static final String[] addFileFromPortalLabels = new String[] {"Aus dem Portal", "Add file from Portal", ""};
  static final String[] attachmentLabels = new String[] {"Anhang", "Attachment", ""};
  static final String[] uploadFilesLabels = new String[] {"Datei(n) hochladen", "Upload file(s)", ""};
  static final String[] moveSelectedItemsLabels = new String[] {
    "Ausgew\u00e4hlte Elemente verschieben", "Move selected item(s)", ""
  };
  static final String[] sendSelectedDocumentsLabels = new String[] {
    "Ausgew\u00e4hlte Dokumente verschicken", "Send selected document(s)", ""
  };
  static final String[] addFileLabels = new String[] {"Datei hinzuf&uuml;gen", "Add file", ""};
  static final String[] addLabels = new String[] {"Hinzuf&uuml;gen", "Add", ""};
  static final String[] newFolderLabels = new String[] {"Neuer Ordner", "New folder", ""};
  static final String[] uploadDocumentsLabels = new String[] {"Dokumente hochladen", "Upload documents", ""};
  static final String[] deleteSelectedLabels = new String[] {"Ausgew&auml;hlte l&ouml;schen", "Delete selected", ""};
  static final String[] moveSelectedLabels = new String[] {"Ausgew&auml;hlte verschieben", "Move selected", ""};
  static final String[] replyLabels = new String[] {"Antworten", "Reply", ""};
  static final String[] forwardLabels = new String[] {"Weiterleiten", "Forward", ""};
  static final String[] fileSizeLabels = new String[] {"Dateigr&ouml;&szlig;e", "Filesize", ""};
  static final String[] fileUploadedMessages = new String[] {
    "Dokument %s wurde erfolgreich hochgeladen.", "File %s has been uploaded successfully.", ""
  };
  /**
   * The %s receives the count of uploaded documents, while fileUploadedMessages takes a single
   * document name.
   */
  static final String[] filesUploadedMessages = new String[] {
    "%s Dokumente wurden erfolgreich hochgeladen.", "%s Files have been uploaded successfully.", ""
  };
  static final String[] authenticatedMessages = new String[] {
    "Sie haben sich erfolgreich authentifiziert.", "You have been successfully authenticated.", ""
  };
  /**
   * The singular and plural arrays differ in grammar. The caller picks one by the number of
   * unknown IDs and passes them as a single %s string.
   */
  static final String[] unknownSecSignIdMessages = new String[] {
    "Folgende SecSignID ist unbekannt: %s. M&ouml;glicherweise wurde sie falsch geschrieben?",
    "Following SecSignID is unknown: %s. Probably it has been misspelled?",
    ""
  };
  static final String[] unknownSecSignIdsMessages = new String[] {
    "Folgenden SecSignIDs sind unbekannt: %s. M&ouml;glicherweise wurden sie falsch geschrieben?",
    "Following SecSignIDs are unknown: %s. Probably they have been misspelled?",
    ""
  };
  static final String[] shareLabels = new String[] {"Freigeben", "Share", ""};
  static final String[] createLinkDescriptions = new String[] {
    "Link anlegen, um folgenen Inhalt freizugeben:", "Create a link to share following content:", ""
  };
  static final String[] receiverPasswordNotices = new String[] {
    "Der Empf&auml;nger ben&ouml;tigt ein Passwort, um den Inhalt anzusehen.",
    "Receiver will have to use a password to access the shared content.",
    ""
  };
  static final String[] singleAccessNotices = new String[] {
    "Der freigegebene Inhalt steht nur einmal zur Verf&uuml;gung. Der Link ist anschlie\u00dfend ung&uumltig.",
    "The shared content can be accessed just once. The link will be invalid after that.",
    ""
  };
  static final String[] createSharedLinkLabels = new String[] {"Link anlegen", "Create Shared Link", ""};
  static final String[] replyAllLabels = new String[] {"Allen Antworten", "Reply to all", ""};
  static final String[] filesLabels = new String[] {"Dateien", "Files", ""};
  static final String[] deleteLabels = new String[] {"L&ouml;schen", "Delete", ""};
  static final String[] authPendingMessages = new String[] {
    "Die Authentifizierungssession ist noch abgeschlossen. Bitte akzeptieren den 'Access Pass' in der SecSign App auf ihrem "
      + "Smartphone.",
    "The authentication session is still pending. Please accept the access pass in the SecSign App on your smart phone.",
    ""
  };
  static final String[] authExpiredMessages = new String[] {
    "Die Authentifizierungssession ist abgelaufen.", "The authentication session is expired.", ""
  };
  static final String[] authNotFoundMessages = new String[] {
    "Eine Authentifizierungssession kann nicht gefunden werden.", "The authentication session could not be found.", ""
  };
  static final String[] authNoLongerValidMessages = new String[] {
    "Die Authentifizierungssession ist nicht l&auml;nger g&uumnl;ltig.",
    "The authentication session is not valid any longer.",
    ""
  };
  static final String[] authAcceptedMessages = new String[] {
    "Der 'Access Pass' wurde akzeptiert. Bitte klicken sie 'OK'",
    "The authentication session has been accepted. Click OK.",
    ""
  };
  static final String[] authValidationErrors = new String[] {
    "Ein Fehler ist bei der Session-Pr&uuml;fung aufgetreten.",
    "An error occured during authentication session validation.",
    ""
  };
  static final String[] authCreationErrors = new String[] {
    "Ein Fehler ist beim Anlegen einer Authentifizierungssession aufgetreten: %s.",
    "Error during authentication session creation for login: %s.",
    ""
  };
  static final String[] accessPassLabels = new String[] {
    "Access Pass f&uuml;r <b>%s</b>", "Access pass for <b>%s</b>", ""
  };
  static final String[] verifyAccessPassSteps = new String[] {
    "3) Pr&uuml;en sie den Access Pass auf ihrem Smartphone..",
    "3) Verify the access pass shown above with your smartphone.",
    ""
  };
  static final String[] accessPassLoggedInSteps = new String[] {
    "4)Sie werden automatisch weitergeleitet und angemeldet, sobald der Access Pass akzeptiert wurde.",
    "4) You will be logged in automatically when the access pass will be accepted.",
    ""
  };
  static final String[] accessPassDeniedMessages = new String[] {
    "Sie haben den 'Access Pass' abgelehnt.", "You have denied the access pass.", ""
  };
  static final String[] accessPassRetractedMessages = new String[] {
    "Der SecSign ID Server hat aus Sicherheitsgr&uuml;nden den 'Access Pass' zur&uuml;ckgezogen.",
    "The SecSign ID Server has retracted the access pass for security reasons.",
    ""
  };
  static final String[] downloadOnceNotices = new String[] {
    "Der freigegebene Inhalt kann nur einmal heruntergeladen werden. Wenn der Dateidownload startet, wird der Inhalt gel&ouml;scht. "
      + "Die Datei kann keinw eiteres mal heruntergalden werden.",
    "The content can be accessed once only. When the file download starts, the content will be removed. You cannot download the"
      + " file twice.",
    ""
  };
  /**
   * From here on, the scanning-related labels exist in German only. Their English and Dutch slots
   * are empty strings.
   */
  static final String[] namePatternBatchLabels = new String[] {"Namensmuster Stapel", "", ""};
  static final String[] namePatternDocumentLabels = new String[] {"Namensmuster Dokument", "", ""};
  static final String[] directoryLabels = new String[] {"Verzeichnis", "", ""};
  static final String[] batchSizeLabels = new String[] {"Stapelgr\u00f6\u00dfe", "", ""};
  static final String[] batchLabels = new String[] {"Stapel", "", ""};
  static final String[] totalDocumentsLabels = new String[] {"Dokument insgesamt", "", ""};
  static final String[] documentsInBatchLabels = new String[] {"Dokumente im aktuellen Stapel", "", ""};
  static final String[] readyForScanningLabels = new String[] {"Bereit zum Scanning", "", ""};
  static final String[] helpLabels = new String[] {"Hilfe", "", ""};
  static final String[] newDirectoryLabels = new String[] {"Neues Verzeichnis", "", ""};
  static final String[] resetCounterQuestions = new String[] {"Z\u00e4hler zur\u00fccksetzten ?", "", ""};
  static final String[] unsignedBatchesLabels = new String[] {"nicht signierte Stapel:", "", ""};
  static final String[] duplexScanLabels = new String[] {"Duplex-Scan", "", ""};
  static final String[] automaticPageFeedLabels = new String[] {"Automatischer Seiteneinzug", "", ""};
  /**
   * The <html> wrapper makes Swing components render the text as HTML, which lets the long
   * sentence wrap.
   */
  static final String[] scanSaveHelpTexts = new String[] {
    "<html>Ist kein Dokument in der Liste ausgew\u00e4hlt, werden alle aufgef\u00fchrten Dokumente gespeichert, entweder als "
      + "einzelne Dokumente oder als ein Mehrseiten-Dokument.</html>",
    "",
    ""
  };
  static final String[] settingsLabels = new String[] {"Einstellungen:", "", ""};
  static final String[] scannedDocumentsLabels = new String[] {"gescannte Dokumente:", "", ""};
  static final String[] showScannerDialogLabels = new String[] {"Scannerdialog anzeigen", "", ""};
  static final String[] noDocumentSelectedLabels = new String[] {"kein Dokument ausgew\u00e4hlt", "", ""};
  /**
   * The German text uses %d placeholders, so it must be formatted with integer arguments rather
   * than strings.
   */
  static final String[] documentsSelectedFormats = new String[] {"%d1 / %d2 Dokumenten ausgew\u00e4hlt", "", ""};
  static final String[] alwaysRemoveSavedLabels = new String[] {"Gespeicherte Dokumente immer entfernen", "", ""};

  /**
   * Raw Hashtable filled by the register methods during class initialization.
   */
  private static Hashtable messageTable;
  private static int languageCount;
  private static String defaultFormat;

  static {
    messageTable = new Hashtable();
    registerMessages();
    registerMessages2();
    registerMessages3();
    // Derived from languageCodes, so it equals 3 with the current codes.
    languageCount = languageCodes.length;
    // Plain "%s" format that passes a single argument through unchanged.
    defaultFormat = "%s";
  }

  public VerificationMessages() {}

}
