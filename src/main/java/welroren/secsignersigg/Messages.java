/*
 * Holds the program's user-facing texts as two-language string arrays, plus a few static lookup
 * methods that pass a numeric message id, and optionally replacement values, straight on to
 * VerificationMessages. Every field is a static final reference set once at class load, so nothing
 * here changes while the program runs. Many texts are templates with %s placeholders, and a caller
 * must match their count and order. Several texts end in a colon and a space so that a detail text
 * can follow, and later ones carry HTML entities and tags.
 */
package welroren.secsignersigg;

// Static string tables for batch, directory, signature, validation, ticket and lock messages.
// Each table holds the German text, the English text (empty where none exists) and an empty third entry.
class Messages {
	final static String[] batchWord                  = { "Stapel", "Batches", "" };
	final static String[] batchCountLabel            = { "Anzahl Stapel:", "Number of batches:", "" };
	/**
	 * The pieces are joined into one string, and each later piece starts with a space so the words
	 * stay apart, giving "List of batches and inspected samples in it".
	 */
	final static String[] batchListTitle             = { "Liste der Stapel" + " und der darin durchgeführten Stichproben", "List of batches"
			+ " and inspected samples in it", "" };
	/**
	 * Takes one %s for what was being loaded, then ends in a colon and a space, so an error detail
	 * appended directly reads, for example, "Error when loading X: " followed by the detail.
	 */
	final static String[] loadErrorFormat            = { "Fehler beim Laden der %s: ", "Error when loading %s: ", "" };
	final static String[] skipBatchLabel             = { "Stapel jetzt nicht bearbeiten", "Skip batch", "" };
	final static String[] randomDocumentLabel        = { "Zufallsdokument", "random document", "" };
	final static String[] randomPageLabel            = { "Zufallsseite", "random page", "" };
	final static String[] zoomLabel                  = { "Grafikgröße", "Zoom", "" };
	final static String[] batchNameLabel             = { "Stapelbezeichnung:", "Batch name:", "" };
	/**
	 * The German text glues %s onto the suffix with no space, while the English text puts a space
	 * between them. "Stapel" gives "Stapelbezeichnung:" and "Batch" gives "Batch name:". The
	 * German replacement must therefore be a bare word stem. chooseDirectoryFormat,
	 * chooseExtentFormat and signaturesCountFormat follow the same pattern.
	 */
	final static String[] nameLabelFormat            = { "%sbezeichnung:", "%s name:", "" };
	final static String[] multiPageDocumentLabel     = { "Mehrseitiges Dokument:", "Multi-page document:", "" };
	/**
	 * Takes one %s naming the item that is claimed not to match the original, and is phrased as a
	 * yes/no question.
	 */
	final static String[] confirmMismatchFormat      = { "Sind sie sicher, dass %s nicht mit der Originalvorlage übereinstimmt?", "Is it for sure"
			+ " that %s does not correspond to the original?", "" };
	final static String[] pageNumberLabel            = { "Paginiernummer:", "Paginier number:", "" };
	final static String[] wholePageLabel             = { "ganze Seite", "page", "" };
	/**
	 * The same compound rule applies here. "Basis" gives "Bitte Basisverzeichnis wählen" in
	 * German, while the English text takes "base" as a separate word.
	 */
	final static String[] chooseDirectoryFormat      = { "Bitte %sverzeichnis wählen", "Choose %s directory", "" };
	final static String[] overviewLabel              = { "Übersicht", "Overview", "" };
	/**
	 * Takes one %s for the configured path, shown in quotes. certDirNotDirectoryMessage below
	 * covers the other case, where the path exists but is not a directory.
	 */
	final static String[] certDirMissingMessage      = { "Das Zertifikatsverzeichnis" + " '%s' existiert nicht.", "Certificate directory '%s'" + " does"
			+ " not exist.", "" };
	final static String[] certDirNotDirectoryMessage = { "Das Zertifikatsverzeichnis" + " '%s' ist kein Verzeichnis.", "Certificate directory" + " '%s'"
			+ " is not a directory.", "" };
	/**
	 * Takes the target path as its only %s and ends in a colon and a space for the write error
	 * detail. attributeCertWriteError has the same shape.
	 */
	final static String[] signatureCertWriteError    = { "Signaturzertifikat konnte nicht" + " nach '%s' geschrieben werden: ", "Signature certificate"
			+ " could not be written to '%s': ", "" };
	final static String[] attributeCertWriteError    = { "Attributzertifikat kann nicht nach" + " '%s' geschrieben werden: ", "Attribute certificate"
			+ " could not be written to '%s': ", "" };
	/**
	 * Takes the directory path as its single %s and ends in a colon and a space for the error
	 * detail that follows.
	 */
	final static String[] lockFileVanishedError      = { "Das Verzeichnis '%s' ist verschwunden,"
			+ " während das lock file gelesen wurde: ", "Directory '%s' disappeared while reading the lock file: ", "" };
	final static String[] lockFileReadError          = { "Das lock file '%s' für das Verzeichnis" + " kann nicht gelesen werden: ", "Cannot read"
			+ " directory lock file '%s': ", "" };
	/**
	 * Takes two %s in order: the lock file path first, then the text that was found in it in place
	 * of a numeric workstation ID.
	 */
	final static String[] lockFileInvalidIdError     = { "Das lock file '%s'" + " für das Verzeichnis enthält keine numerische Workstation ID,"
			+ " sondern" + " '%s'.", "Directory lock file '%s' contains no"
			+ " numerical workstation ID, but '%s'.", "" };
	/**
	 * Has three %s: the directory, then the workstation ID twice. If the placeholders are filled
	 * in order, the ID must be passed in both the second and the third place. For example,
	 * directory "D" and ID "7" need the values D, 7, 7.
	 */
	final static String[] ownLockRemovedMessage      = { "Verzeichnis '%s' ist von Ihrer"
			+ " eigenen Arbeitsplatz-ID %s gesperrt." + " Die Sperre wird nun" + " gelöscht. Achten Sie darauf, dass kein anderer Arbeitsplatz Ihre ID " + "%s" + " verwendet.", "Directory '%s' is locked by"
			+ " your own workstation ID" + " %s." + " This lock is being removed. Please make sure"
			+ " that no" + " other workstation uses your ID %s.", "" };
	/**
	 * Has three %s in this order: the locked directory, the ID of the workstation that holds the
	 * lock, and the lock file path the user is told to delete.
	 */
	final static String[] foreignLockMessage         = { "Verzeichnis '%s'" + " ist vom Arbeitsplatz mit ID %s gesperrt." + " Wenn diese Sperre"
			+ " unberechtigt ist, dann löschen Sie '%s'.", "Directory '%s' is locked by" + " workstation with ID %s." + " Please remove '%s' if" + " this"
			+ " lock is not justified.", "" };
	/**
	 * Takes one %s for the directory whose listing could not be read. Unlike the texts around it,
	 * it has no trailing colon for extra detail.
	 */
	final static String[] directoryContentError      = { "Der Inhalt des" + " Verzeichnisses '%s' kann nicht gelesen werden.", "Cannot get content"
			+ " of '%s'.", "" };
	final static String[] fileReadError              = { "Die Datei '%s' kann nicht"
			+ " gelesen werden: ", "Cannot read '%s': ", "" };
	/**
	 * Takes two %s: the missing path part comes first, then the whole path it was expected in.
	 */
	final static String[] missingPathPartError       = { "'%s' fehlt in der Pfadangabe '%s'.", "Missing '%s' in '%s'.", "" };
	/**
	 * This text and the next two report page numbers taken from file base names. By their wording,
	 * the accepted range runs from 1 to the total page count. With 10 pages, a name of 0 matches
	 * the too-small text and 11 matches the too-large one.
	 */
	final static String[] noPageNumberError          = { "'%s' hat keine Seitzahl als Dateinamen.", "'%s' does not have a page number"
			+ " as base name.", "" };
	final static String[] pageNumberTooSmallError    = { "'%s' hat eine Seitenzahl kleiner"
			+ " als" + " 1.", "'%s' has a page number which is smaller than 1.", "" };
	final static String[] pageNumberTooLargeError    = { "'%s' hat eine Seitenzahl größer"
			+ " als die Gesamtzahl der Seiten.", "'%s' has a" + " page number which is larger than the overall number of pages.", "" };
	/**
	 * Takes two %s for the two files that carry the same page number. The first is the file being
	 * reported and the second is the one it clashes with.
	 */
	final static String[] duplicatePageNumberError   = { "'%s' hat die selbe Seitenzahl wie '%s'.", "'%s' has the same page number as '%s'.", "" };
	/**
	 * Takes one %s for the directory that holds nothing to sign.
	 */
	final static String[] noFilesToSignMessage       = { "Das Verzeichnis '%s' enthält zur Signaturbestimmten keine Daten.", "'%s' does not"
			+ " contain any files to be signed.", "" };
	/**
	 * Has no placeholder. It names the maxMem parameter literally, so renaming that parameter
	 * means editing both language texts here.
	 */
	final static String[] outOfMemoryMessage         = { "Der JVM steht nicht genügend Arbeitsspeicher"
			+ " zum Lesen der Datei zur Verfügung." + " Versuchen Sie," + " den Parameter maxMem im SAA_LoadJavaVM()-Aufruf zu erhöhen.", "Out"
			+ " of memory when reading document. Try increasing the" + " parameter maxMem in SAA_LoadJavaVM()", "" };
	/**
	 * Takes one %s for the item whose hash failed, then a colon and a space for the cause.
	 */
	final static String[] hashCalculationError       = { "Der Haswert für %s kann nicht" + " berechnet werden: ", "Cannot calculate hash of %s: ",
			"" };
	/**
	 * This text and the validation texts that follow have no placeholder. Each ends in a colon and
	 * a space so the reason can be appended.
	 */
	final static String[] invalidSignatureMessage    = { "Mindestens eine Signatur ist"
			+ " ungültig: ", "At least one signature is not valid: ", "" };
	final static String[] signatureValidationError   = { "Bei der Signaturprüfung ist ein Fehler"
			+ " aufgetreten: ", "Signature validation has produced an error: ", "" };
	final static String[] validationRequestError     = { "Der Auftrag zur Signaturprüfung konnte"
			+ " nicht an SecPKI gesendet werden: ", "Signature validation request could"
			+ " not be" + " sent to SecPKI: ", "" };
	final static String[] certValidationRequestError = { "Der Auftrag zur Zertifikatprüfung konnte"
			+ " nicht an SecPKI gesendet werden: ", "Certifikate validation request could not be"
			+ " sent to SecPKI: ", "" };
	/**
	 * The text ends with "Status: ", so the caller is expected to append the status value directly
	 * after it.
	 */
	final static String[] userIdCreationError        = { "Es konnte keine UserID in SecPKI"
			+ " angelegt werden. Status: ", "Could not create userId in SecPKI. Status: ", "" };
	/**
	 * Names the configuration option 'tempdirectory' literally in both languages, so renaming that
	 * option needs this text changed too.
	 */
	final static String[] tempDirNotSetMessage       = { "Die Option 'tempdirectory' in der" + " Konfigurationsdatei ist nicht gesetzt.", "Temp"
			+ " directory not defined, i.e. option 'tempdirectory' not set" + " in configuration"
			+ " file.", "" };
	final static String[] tempFileCreateError        = { "Es konnte keine temporäre Datei" + " '%s' erstellt werden: ", "Cannot create tempFile"
			+ " '%s': ", "" };
	/**
	 * Takes two %s: the application name first, then the file it was meant to show.
	 */
	final static String[] openApplicationError       = { "Die Anwendung '%s' zur Anzeige der Datei '%s' könnte nicht geöffnet werden: ", "Cannot open"
			+ " application '%s' for '%s': ", "" };
	final static String[] launchBrowserError         = { "Es konnte keine Browser zur Anzeige" + " der Datei '%s' geöffnet werden: ", "Cannot launch"
			+ " browser for '%s': ", "" };
	final static String[] baseDirChoiceTitle         = { "Auswahl Basisverzeichnis", "Base"
			+ " directory choice", "" };
	final static String[] directoryStatusTitle       = { "Verzeichnisstatus", "Directory status", "" };
	final static String[] chooseExtentFormat         = { "%sumfang auswählen", "Choose %s extent", "" };
	final static String[] currentBaseDirLabel        = { "Aktuelles Basisverzeichnis", "Current"
			+ " base directory", "" };
	final static String[] stateLabel                 = { "Stand", "Status", "" };
	/**
	 * Like the neighbouring status labels, this is a fixed label with no placeholder and ends in a
	 * colon, ready for a value shown next to it.
	 */
	final static String[] dossierCountToSignLabel    = { "Anzahl zu signierender" + " Akten:", "Number of dossiers to sign:", "" };
	final static String[] updateButtonLabel          = { "Aktualisieren", "Update", "" };
	final static String[] totalDossiersLabel         = { "Akten insgesamt", "Total number of dossiers", "" };
	final static String[] unknownLabel               = { "unbekannt", "unknown", "" };
	final static String[] alreadySignedLabel         = { "bereits signiert:", "already signed:", "" };
	final static String[] readyToSignLabel           = { "zur Signatur freigegeben", "ready"
			+ " to be signed", "" };
	final static String[] notSignedLabel             = { "nicht signiert:", "not signed:", "" };
	final static String[] samplesLabel               = { "Stichproben", "samples", "" };
	/**
	 * Follows the compound pattern of nameLabelFormat. For example, "Stichproben" gives
	 * "Stichprobensignaturen:" in German.
	 */
	final static String[] signaturesCountFormat      = { "%ssignaturen:", "%s signatures:", "" };
	final static String[] lockedDossiersLabel        = { "Akten gesperrt:", "Locked dossiers:", "" };
	final static String[] lockedByWorkstationLabel   = { "Gesperrt von Arbeitsplatz:", "Locked"
			+ " by workstation:", "" };
	/**
	 * Ends with a space after its final sentence, so a further text can be appended without
	 * running into it.
	 */
	final static String[] directoryBrowseError       = { "Beim Durchsuchen des Verzeichnisses"
			+ " ist ein Fehler aufgetreten. Bitte wählen Sie erneut ein Verzeichnis. ", "An"
			+ " error occured while loading directory. Please choose" + " another directory. ", "" };
	final static String[] noDirectoryChosenError     = { "SecArchiveClient kann ohne gewähltes"
			+ " Verzeichnis nicht fortgesetzt werden.", "SecArchiveClient cannot"
			+ " continue as long as no" + " directory has been chosen.", "" };
	/**
	 * Has the same shape as loadErrorFormat: one %s for what was loaded, then a colon and a space
	 * for the cause.
	 */
	final static String[] loadFailureFormat          = { "Beim Laden der %s ist ein Fehler"
			+ " aufgetreten: ", "An error occured while loading %s: ", "" };
	final static String[] signatureProgressTitle     = { "Schreibfortschritt", "Signature"
			+ " progress", "" };
	final static String[] statusHeader               = { "Status", "Status", "" };
	final static String[] inProgressLabel            = { "in Arbeit", "in progress", "" };
	final static String[] writtenSignaturesLabel     = { "Geschriebene Signaturen", "Signatures"
			+ " written", "" };
	final static String[] dossierCountLabel          = { "Anzahl Akten", "Number of dossiers", "" };
	final static String[] expectedSignatureTimeLabel = { "voraussichtliche Signaturdauer", "Expected signature time", "" };
	/**
	 * Takes the sample count as %s. For example, "3" gives "including 3 sample(s)".
	 */
	final static String[] includingSamplesFormat     = { "darin enthalten" + " %s Stichprobe(n)", "including %s sample(s)", "" };
	/**
	 * Starts with a space because it is meant to be appended to the end of another message, not
	 * shown on its own.
	 */
	final static String[] restartRequiredSuffix      = { " Neustart erforderlich.", " SecArchiveClient needs to be re-started.", "" };
	final static String[] loginCanceledMessage       = { "Der Login-Vorgang wurde abgebrochen.", "Login"
			+ " procedure has been canceled.", "" };
	final static String[] userBlockedMessage         = { "Der Nutzer ist gesperrt.", "The user is blocked.", "" };
	final static String[] userUnknownMessage         = { "Der Nutzer ist unbekannt.", "The user is unknown.", "" };
	final static String[] noConnectionMessage        = { "Keine Verbindung zu SecPKIServer.", "No connection to SecPKIServer.", "" };
	/**
	 * Has the same English text as cardRemovedFromReaderMessage, so only the German texts tell
	 * removal during login apart from removal from the reader.
	 */
	final static String[] cardRemovedDuringLoginMessage = { "Die Signaturkarte wurde beim Login-Vorgang entnommen.", "The smart card has been removed.",
			"" };
	/**
	 * Takes one %s for the batch directory and ends with a space, so further text can follow.
	 */
	final static String[] signDocumentsFailedMessage = { "Die Dokumente im Stapel '%s' konnten nicht"
			+ " signiert werden. Das entsprechende Verzeichnis wird nicht" + " weiter bearbeitet. ", "Could not sign documents from directory '%s' and"
			+ " stop working on corresponding directory. ", "" };
	final static String[] appCanceledMessage         = { "SecArchiveClient wurde durch Abbruch"
			+ " beendet.", "SecArchiveClient has been canceled.", "" };
	final static String[] cardRemovedFromReaderMessage = { "Die Signaturkarte wurde aus dem Kartenleser entnommen.", "The smart card has been removed.",
			"" };
	final static String[] documentsNotSignedMessage  = { "Die Dokumente konnten nicht signiert"
			+ " werden.", "Documents were not signed.", "" };
	/**
	 * This label and the ones through dossierIdLabel, together with fileDeletedMessage further
	 * down, carry only a German text.
	 */
	final static String[] baseDirLabel               = { "Basisverzeichnis", "", "" };
	final static String[] samplesListLabel           = { "Liste der Stichproben", "", "" };
	final static String[] samplesCountLabel          = { "Anzahl Stichproben", "", "" };
	final static String[] deviationLabel             = { "Abweichung", "", "" };
	final static String[] fileNotDisplayableMessage  = { "Die Datei kann nicht angezeigt" + " werden", "", "" };
	final static String[] visualCheckLabel           = { "Sichtprüfung", "", "" };
	final static String[] insuranceNumberLabel       = { "Versicherungsnummer", "", "" };
	final static String[] dossierIdLabel             = { "Aktenidentifikation", "", "" };
	/**
	 * Has no placeholder. Each language text joins two sentences into a single string.
	 */
	final static String[] licenseOptionRequiredMessage = {
			"Zur Prüfung dieser Signatur ist eine weitere SecPKI-Lizenzoption erforderlich."
					+ " Bitte wenden Sie sich an Examplesoft.",
			"The verification of this electronic signature requires another SecPKI licence"
					+ " option. Please call Examplesoft for assistance.",
			"" };
	/**
	 * Takes one %s for the ID that has no matching account.
	 */
	final static String[] unknownAccountMessage      = { "Es existiert keine SecSigner ID" + " '%s'.", "An account with the SecSigner ID '%s'"
			+ " does not exist.", "" };
	final static String[] missingSecSignerIdMessage  = { "Es wurde keine SecSigner ID angegeben.", "No SecSigner ID" + " given.", "" };
	final static String[] ticketExpiredMessage       = { "Das Ticket ist abgelaufen.", "The ticket has expired.", "" };
	/**
	 * From here on, many German texts use HTML entities such as &uuml; instead of raw umlauts.
	 * They display correctly only where the text is rendered as HTML. In a plain text component
	 * the entity names would appear as written.
	 */
	final static String[] ticketWithdrawnMessage     = { "Das Ticket wurde vom Dienst zur&uuml;ckgezogen, der das Login gestartet hatte.", "The ticket"
			+ " has been withdrawn by the service that" + " had started the login.", "" };
	/**
	 * This text and the other ticket status texts take no placeholder. Each one reports a single
	 * outcome of a ticket check.
	 */
	final static String[] ticketNotFoundMessage      = { "Das Ticket wurde nicht gefunden.", "The ticket could not be found.", "" };
	final static String[] ticketRejectedMessage      = { "Der SecSigner ID-Server hat aus Sicherheitsgr&uuml;nden das Ticket abgelehnt.", "The SecSigner ID"
			+ " server has retracted the ticket for security" + " reasons.", "" };
	final static String[] ticketNoLongerValidMessage = { "Das Ticket ist nicht l&auml;nger g&uuml;ltig.", "The ticket is not valid any longer.", "" };
	final static String[] ticketDeniedMessage        = { "Der Nutzer hat das Ticket auf dem Smartphone" + " abgelehnt.", "The ticket has been"
			+ " denied on the smart phone.", "" };
	final static String[] ticketAcceptedMessage      = { "Das Ticket wurde angenommen." + " Klicken sie OK.", "The ticket has been accepted."
			+ " Click OK.", "" };
	/**
	 * Wraps %s in bold tags, so it shows correctly only in a component that renders HTML.
	 */
	final static String[] ticketForFormat            = { "SecSignID Ticket f&uuml;r <b>%s</b>", "SecSignID ticket for <b>%s</b>", "" };
	final static String[] smartphoneStep1Message     = { "1) Nehmen sie ihr Smartphone und w&auml;hlen"
			+ " sie ihre SecSignID aus.", "1) Please take your smartphone" + " and select your SecSignID.", "" };
	final static String[] smartphoneStep2Message     = { "2) Geben sie ihr Passwort ein.", "2) Tap" + " in your password.", "" };
	final static String[] administrationTitle        = { "Administration f&uuml;r" + " SecSigner ID ", "Administration for SecSigner ID", "" };
	final static String[] sendFileLabel              = { "Datei an SecSigner IDs versenden", "Upload"
			+ " and send a file" + " to another SecSigner ID", "" };
	final static String[] downloadFilesLabel         = { "Dateien herunterladen", "Download files", "" };
	final static String[] changeContactInfoLabel     = { "Pers&ouml;nliche Einstellungen &auml;ndern", "Change"
			+ " contact" + " information", "" };
	final static String[] changeSecurityQuestionLabel = { "Sicherheitsfrage &auml;ndern", "Change security question", "" };
	final static String[] lockSecSignerIdLabel       = { "SecSigner ID sperren", "Lock SecSigner ID", "" };
	final static String[] transferSecSignerIdLabel   = { "SecSigner ID auf anderes Smartphone"
			+ " &uuml;bertragen", "Transfer SecSigner ID to" + " another device", "" };
	final static String[] messageSentMessage         = { "Ihre Nachricht wurde versendet.", "The message has been sent successfully.", "" };
	final static String[] mrTitle                    = { "Hr.", "Mr.", "" };
	final static String[] mrsTitle                   = { "Fr.", "Mrs.", "" };
	final static String[] givenNameLabel             = { "Vorname", "Given name", "" };
	final static String[] surnameLabel               = { "Nachname", "Surname", "" };
	final static String[] emailAddressLabel          = { "E-mail-Adresse", "E-mail address", "" };
	final static String[] genderLabel                = { "Anrede", "Gender", "" };
	final static String[] attachDocumentLabel        = { "Dokument anf&uuml;gen", "Attach document", "" };
	final static String[] receiverIdsLabel           = { "Liste der Empf&auml;nger-SecSigner IDs", "SecSigner IDs of the" + " receivers", "" };
	/**
	 * Uses a raw umlaut where its neighbours use entities. Both forms show correctly when the text
	 * is rendered as HTML.
	 */
	final static String[] receiverLabel              = { "Empfänger", "Receiver", "" };
	final static String[] sendMessageLabel           = { "Nachricht senden", "Send Message", "" };
	final static String[] addReceiverLabel           = { "Weitere Empf&auml;nger", "Add Receiver", "" };
	/**
	 * Has no placeholder. It asks the user to accept the pending ticket on the phone and is split
	 * across lines only for source layout.
	 */
	final static String[] ticketPendingMessage       = { "Das Ticket befindet sich noch in der"
			+ " Warteschleife. Bitte akzeptieren Sie das Ticket in der"
			+ " SecSign App auf ihrem Smartphone.",
			"The ticket is still pending. Please accept the ticket in the"
					+ " SecSign App"
					+ " on your smart phone.",
			"" };
	final static String[] ticketValidationError      = { "Es trat ein Fehler bei der" + " Ticket&uuml;berpr&uuml;fung auf.", "An error occured during"
			+ " ticket validation.", "" };
	/**
	 * Takes one %s for the name that no ticket was found for.
	 */
	final static String[] noTicketForFormat          = { "Es wurde kein Ticket f&uuml;r %s gefunden.", "No ticket for %s.", "" };
	final static String[] cancelLabel                = { "Abbrechen", "Cancel", "" };
	final static String[] answerLabel                = { "Antwort", "Answer", "" };
	/**
	 * Puts %s inside bold-italic tags. This text and lockConsequenceMessage and
	 * accountsUnusableMessage after it make up the warning shown before a lock.
	 */
	final static String[] lockConfirmationMessage    = { "Sie m&ouml;chten die SecSigner ID <b><i>%s</i></b> sperren." + " Diese "
			+ "SecSigner ID kann anschlie&szlig;end nicht mehr benutzt werden." + " Es kann ebenfalls keine neue SecSigner"
			+ " ID gleichen Namens angelegt werden.",
			"You are about to lock SecSigner ID <b><i>%s</i></b>."
					+ " If you proceed the"
					+ " SecSigner ID cannot be used any more. You will not be able to create a new"
					+ " SecSigner ID with the same name.",
			"" };
	final static String[] lockConsequenceMessage     = { "Beachten Sie, dass Sie sich nach dem Sperren der SecSigner ID bei den Diensten nicht"
			+ " mehr anmelden k&ouml;nnen, bei denen diese SecSigner ID Ihr Login ist.",
			"After having locked the SecSigner ID you will not able to log in to"
					+ " those accounts"
					+ " where you have chosen to authenticate using the SecSigner ID.",
			"" };
	final static String[] accountsUnusableMessage    = { "Alle Accounts werden ung&uuml;ltig.", "All accounts will be unusable.", "" };
	/**
	 * Has two %s, and both stand for the same ID. As with ownLockRemovedMessage, the ID must be
	 * passed twice when the placeholders are filled in order.
	 */
	final static String[] lockTicketConfirmMessage   = {
			"Wenn sie weiterhin die SecSigner ID <b><i>%s</i></b>" + " sperren m&ouml;chten," + " dr&uuml;cken sie 'OK'." + " Auf der" + " folgenden Seite"
					+ " werden sie aufgefordert, das angezeigte Ticket zu"
					+ " akzeptieren. Akzeptieren Sie das Ticket, wird die SecSigner ID <b><i>"
					+ "%s</i></b>"
					+ " unwiderrufich gesperrt und Sie werden automatisch ausgeloggt.",
			"If you still wish"
					+ " to lock SecSigner ID <b><i>%s</i></b>, click 'OK'. At the next"
					+ " page you will be asked to accept the displayed ticket. Once you have accepted"
					+ " the ticket your SecSigner ID <b><i>%s</i></b> will be permanently locked and"
					+ " you will be logged out automatically.",
			"" };
	/**
	 * Takes one %s for the ID that passed the existence check but was missing afterwards.
	 */
	final static String[] accountNotFoundAfterCheckMessage = { "Nachdem gepr&uuml;ft wurde," + " dass %s existiert, konnte die SecSigner ID nicht mehr gefunden"
			+ " werden.", "After the check"
					+ " that %s exists the SecSigner ID could not be found.", "" };
	/**
	 * Takes one %s for the ID that has now been locked.
	 */
	final static String[] secSignerIdLockedMessage   = { "SecSigner ID '%s' wurde gesperrt!", "SecSigner ID '%s' has been locked!", "" };
	final static String[] downloadFileTitle          = { "Datei herunterladen", "Download a file", "" };
	final static String[] fileNameLabel              = { "Dateiname", "Filename", "" };
	final static String[] senderLabel                = { "Absender", "Sender", "" };
	final static String[] dateLabel                  = { "Datum", "Date", "" };
	final static String[] deleteLabel                = { "L&ouml;schen", "Delete", "" };
	final static String[] downloadLabel              = { "Herunterladen", "Download", "" };
	final static String[] fileDeletedMessage         = { "Die Datei wurde gel&ouml;scht.", "", "" };
	/**
	 * The %s takes the size limit in megabytes, for example "10" gives "... betr&auml;gt 10 MB."
	 * The limit itself is not stored here.
	 */
	final static String[] fileTooLargeMessage        = { "Die Datei konnte nicht gespeichert werden. Die maximal zul&auml;ssige Gr&ouml;&szlig;e betr&auml;gt %s MB.",
			"The file could not be stored. The maximum allowed size is %s MB.", "" };
	/**
	 * The limit of five files is written into both language texts rather than passed in as a
	 * placeholder, so a different limit needs both texts edited.
	 */
	final static String[] maxFilesReachedMessage     = {
			"Die Datei konnte nicht gespeichert werden." + " Sie k&ouml;nnen maximal 5 Dateien speichern." + " Bitte"
					+ " l&ouml;schen Sie zun&auml;chst eine &auml;ltere Datei.",
			"The file could not be stored."
					+ " You can store at most 5 files. Please delete an older file first.",
			"" };
	/**
	 * Uses raw umlauts, not entities, so it shows correctly in plain text as well as in HTML.
	 * chooseFileFirstMessage below does the same.
	 */
	final static String[] deleteFileConfirmMessage   = { "Wollen sie die ausgewählte Datei wirklich löschen?", "Are you sure to delete the selected"
			+ " file?", "" };
	final static String[] chooseFileFirstMessage     = { "Bitte wählen Sie erst eine Datei.", "Please choose a file first.", "" };
	/**
	 * Takes one %s for the ID. The text describes a temporary lock, unlike the permanent lock in
	 * secSignerIdLockedMessage.
	 */
	final static String[] signerIdTemporarilyLockedMessage = { "Die SecSigner ID '%s' ist vorr&uuml;bergehend gesperrt.", "SecSigner ID '%s' is temporarily"
			+ " locked.", "" };
	/**
	 * Has two %s for the same ID, like lockTicketConfirmMessage. It is the variant where the lock
	 * is confirmed by answering the security question rather than by accepting a ticket.
	 */
	final static String[] lockWithAnswerConfirmMessage = { "Wenn sie weiterhin die SecSigner ID <b><i>%s"
			+ "</i></b>" + " sperren m&ouml;chten," + " dr&uuml;cken sie 'OK'. Auf der n&auml;chsten Seite werden sie aufgefordert,"
			+ " ihre Sicherheitsfrage zu beantworten." + " Wenn sie die Antwort in das Textfeld eingegeben haben und 'OK'"
			+ " gedr&uuml;ckt haben, wird ihre SecSigner ID <b><i>%s</i></b>" + " unwiderruß" + "ich gesperrt und Sie werden automatisch ausgeloggt.",
					"If you still wish to lock SecSigner ID <b><i>%s</i></b>, click 'OK'."
							+ " At the next page you will be asked to answer your security question."
							+ " Once you have typed in the answer and clicked okay, your"
							+ " SecSigner ID <b><i>%s</i></b> will be permanently locked and you will be logged"
							+ " out automatically.",
					"" };

	// Lookups by message id; the tables above are registered by VerificationMessages, which extends this class.

	static boolean setLanguage(String language) {
		// Passes the language string on and returns the boolean it gets back unchanged.
		return VerificationMessages.setLanguage(language);
	}

	static String getMessage(int id) {
		// Forwards the id unchanged and returns whatever text VerificationMessages gives for it.
		return VerificationMessages.getMessage(id);
	}

	static String get(int id) {
		// Works the same as getMessage(int) and makes the same call, so the two names can be used
		// interchangeably.
		return VerificationMessages.getMessage(id);
	}

	static String getMessage(int id, String replacement) {
		// Forwards the id and a single replacement value, the form that fits a text with one %s.
		return VerificationMessages.getMessage(id, replacement);
	}

	static String format(int id, String replacement) {
		// Makes the same call as getMessage(int, String), so it is only a second name for that
		// lookup.
		return VerificationMessages.getMessage(id, replacement);
	}

	static String format(int id, String[] replacements) {
		// Takes an array of replacements, the form that fits texts with several %s such as
		// foreignLockMessage, which needs three values in order.
		return VerificationMessages.getMessage(id, replacements);
	}
}
