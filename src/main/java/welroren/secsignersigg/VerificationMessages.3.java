package welroren.secsignersigg;

// Message text arrays for verification results and labels: German text, English text, and a third, empty slot.
class VerificationMessages {
    /**
     * Every array in this class keeps the same layout: index 0 holds the German text, index 1 the
     * English text, and index 2 an empty string. Lookups depend on that position, so a new entry
     * needs all three slots in that order, and an empty slot cannot be dropped. An array shorter
     * than three elements would throw ArrayIndexOutOfBoundsException for whichever index is
     * missing. The first group holds findings from checking the structure and content of a PDF
     * document (trailers, streams, fonts, annotations, actions, XObjects, XMP). The English slot
     * of the first label is empty, so a caller selecting index 1 gets an empty string for it. The
     * final modifier fixes only the array reference. Any code holding an array can still overwrite
     * its elements, and that change is seen everywhere else the constant is read, so callers
     * should treat the contents as read-only.
     */
    static final String[]
        insuranceNumberLabel = {"Versicherungsnummer", "", ""},
        outputIntentsInvalidType = {"Der Eintrag 'OutputIntents' im Dokumentkatalog hat einen ungültigen Typ.", "Document catalog's 'OutputIntents' entry type is invalid.", ""},
        firstTrailerIdEmpty = {"Die erste Trailer-ID ist leer, eine zweite weist jedoch einen Wert auf.", "First trailer ID is empty while second trailer ID has a value.", ""},
        firstTrailerIdSetOtherEmpty = {"Die erste Trailer-ID hat einen Wert, eine weitere ist jedoch leer.", "First trailer ID has a value while another trailer ID is empty.", ""},
        objectFilterUnknown = {"Der Filter eines Objekts weist einen unbekannten Wert auf.", "An object's filter holds an unknown value.", ""},
        colorSpaceWithoutOutputIntents = {"Dem Dokument wurde ein Farbraum zugewiesen, es existiert jedoch kein Eintrag für 'OuputIntents'.", "A color space has been assigned to the document, but there is no entry 'OutputIntents'.", ""},
        annotationUnknownValue = {"Eine Annotation weist einen unbekannten Wert auf.", "An annotation contains an unknown value.", ""},
        actionUnknownValue = {"Eine Action weist einen unbekannten Wert auf.", "An action contains an unknown value.", ""},
        riCommandInvalid = {"Der Wert des PDF-Befehls ri ist ungültig.", "Value for PDF command 'ri' is invalid.", ""},
        multipleTrailersDifferentIds = {"Es gibt mehr als einen Trailer, die unterschiedliche IDs besitzten.", "There are several trailers with different IDs.", ""},
        fontFileEfEntry = {"Das Fontfile-Objekt besitzt einen Eintrag 'EF'.", "Fontfile object contains an entry 'EF'.", ""},
        ocPropertiesEntry = {"Das Dokument besitzt einen Eintrag 'OCProperties'.", "Document contains an entry 'OCProperties'.", ""},
        documentAaEntry = {"Das Dokument besitzt einen Eintrag 'AA'.", "Document contains an entry 'AA'.", ""},
        extGStateTrEntry = {"Das Objekt ExtGState besitzt einen Eintrag 'TR'.", "'ExtGState' object contains an entry 'TR'.", ""},
        extGStateTr2Entry = {"Das Objekt ExtGState besitzt einen Eintrag 'TR2'.", "'ExtGState' object contains an entry 'TR2'.", ""},
        extGStateSMaskEntry = {"Das Objekt ExtGState besitzt einen Eintrag 'SMask'.", "'ExtGState' object contains an entry 'SMask'.", ""},
        extGStateBmEntry = {"Das Objekt ExtGState besitzt einen Eintrag 'BM'.", "'ExtGState' object contains an entry 'BM'.", ""},
        streamFEntry = {"Ein Stream-Objekt besitzt einen Eintrag 'F'.", "A Stream object contains an entry 'F'.", ""},
        streamFFilterEntry = {"Ein Stream-Objekt besitzt einen Eintrag 'FFilter'.", "A Stream object contains an entry 'FFilter'.", ""},
        streamFDecodeParamsEntry = {"Ein Stream-Objekt besitzt einen Eintrag 'FDecodeParams'.", "A Stream object contains an entry 'FDecodeParams'.", ""},
        xObjectSMaskEntry = {"Ein XObjekt besitzt einen Eintrag 'SMask'.", "An XObject contains an entry 'SMask'.", ""},
        xObjectOpiEntry = {"Ein XObjekt besitzt einen Eintrag 'OPI'.", "An XObject contains an entry 'OPI'.", ""},
        xObjectPsEntry = {"Ein XObjekt besitzt einen Eintrag 'PS'.", "An XObject contains an entry 'PS'.", ""},
        xObjectSubtypePsEntry = {"Ein XObjekt besitzt im Subtype einen Eintrag 'PS'.", "An XObject contains a subtype entry 'PS'.", ""},
        soundAnnotationsProhibited = {"Sound-Annotationen sind nicht erlaubt.", "Sound annotations are prohibited.", ""},
        movieAnnotationsProhibited = {"Movie-Annotationen sind nicht erlaubt.", "Movie annotations are prohibited.", ""},
        fileAttachmentAnnotationsProhibited = {"FileAttachment-Annotationen sind nicht erlaubt.", "FileAttachment annotations are prohibited.", ""},
        launchActionsProhibited = {"Launch-Actions sind nicht erlaubt.", "Launch-Actions are prohibited.", ""},
        soundActionsProhibited = {"Sound-Actions sind nicht erlaubt.", "Sound-Actions are prohibited.", ""},
        movieActionsProhibited = {"Movie-Actions sind nicht erlaubt.", "Movie-Actions are prohibited.", ""},
        resetFormActionsProhibited = {"ResetForm-Actions sind nicht erlaubt.", "ResetForm-Actions are prohibited.", ""},
        importDataActionsProhibited = {"ImportData-Actions sind nicht erlaubt.", "ImportData-Actions are prohibited.", ""},
        javaScriptActionsProhibited = {"JavaScript-Actions sind nicht erlaubt.", "JavaScript-Actions are prohibited.", ""},
        setStateActionsProhibited = {"SetState-Actions sind nicht erlaubt.", "SetState-Actions are prohibited.", ""},
        widgetAnnotationAaEntry = {"Eine Widget-Annotation hat einen Eintrag 'AA'.", "A Widget-Annotation contains an entry 'AA'.", ""},
        annotationAaEntry = {"Eine Annotation hat einen Eintrag 'AA'.", "An annotation contains an entry 'AA'.", ""},
        objectDirectoryAaEntry = {"Ein Objekt-Verzeichnis hat einen Eintrag 'AA'.", "An object directory contains an entry'AA'.", ""},
        imageXObjectOpiEntry = {"Ein Bild-XObjekt besitzt einen Eintrag 'OPI'.", "An Image-XObject contains an entry 'OPI'.", ""},
        imageXObjectAlternatesEntry = {"Ein Bild-XObjekt besitzt einen Eintrag 'Alternates'.", "An Image-XObject contains an entry 'Alternates'.", ""},
        imageXObjectInterpolateEntry = {"Ein Bild-XObjekt besitzt einen Eintrag 'Interpolate' mit gesetztem Wert.", "An Image-XObject contains an entry 'Interpolate' with set value.", ""},
        fieldTypeAaEntry = {"Ein FT-Eintrag hat einen Eintrag 'AA'.", "An FT-Entry contains 'AA'.", ""},
        symbolicFontEncodingEntry = {"Ein Font einer Seite is ein symbolischer Font, besitzt aber einen 'Encoding'-Eintrag.", "A page's font is symbolic, but it contains an entry 'Encoding'.", ""},
        namesJavaScriptEntry = {"Das Dokument enthalt im 'Names'-Eintrag den verbotenen Eintrag 'JavaScript'.", "Document's 'Names' entry contains 'JavaScript', which is prohibited.", ""},
        annotationAaFaultyContent = {"Eine Annotation enthält einen Eintrag 'AA' mit fehlerhaftem Inhalt.", "An annotation 'AA' entry holds faulty content.", ""},
        annotationAaJavaScriptContent = {"Eine Annotation enthält einen Eintrag 'AA' mit Javascript-Inhalt.", "An annotation 'AA' entry holds Javascript content.", ""},
        trailerReferenceEolMissing = {"Eine Referenz im Trailer ist nicht durch EOL abgegrenzt.", "A trailer reference is not confined by EOL.", ""},
        trailerSubsectionEolMissing = {"Eine Subsection des Trailers ist nicht durch EOL abgegrenzt.", "A trailer subsection is not confined by EOL.", ""},
        streamPrecedingEolMissing = {"Der Inhalt eines Streams ist nicht durch ein vorrangehendes EOL abgegrenzt.", "A stream's content is not confined by a preceding EOL.", ""},
        streamSuccessiveEolMissing = {"Der Inhalt eines Streams ist nicht durch ein folgendes EOL abgegrenzt.", "A stream's content is not confined by a successive EOL.", ""},
        trailerSubsectionSpaceMissing = {"Eine Subsection im Trailer ist nicht durch ein Leerzeichen getrennt.", "A trailer subsection is not confined by a space.", ""},
        objectHeaderSpaceMissing = {"In einem Objekt-Header sind Objektnummer und Objektgeneration nicht durch ein Lerrzeichen getrennt.", "Object number and object generation are not separated by a space in an object header.", ""},
        objectSuccessiveEolMissing = {"Ein Objekt ist nicht durch ein folgendes EOL abgegrenzt.", "An object is not confined by a successive EOL.", ""},
        annotationContentsMissing = {"Eine Annotation besitzt keinen Eintrag 'Contents'.", "An annotation has no entry 'Contents'.", ""},
        type2CidToGidMapMissing = {"In einem Type2-Font fehlt die Konvertierung von CID nach GID. Der Eintrag 'CIDToGIDMap' fehlt.", "CID to GID conversion is missing for a Type2 font. The entry 'CIDToGIDMap' is missing.", ""},
        type2CMapMissing = {"In einem Type2-Font fehlt der Eintrag 'CMap'.", "The entry 'CMap' is missing for a Type2 font.", ""},
        toUnicodeMissing = {"In einem Font fehlt der Eintrag 'ToUnicode'.", "The entry 'ToUnicode' is missing for a font.", ""},
        fontFile1Missing = {"In einem Font fehlt die Programmangabe über 'FontFile1'.", "The executable entry for 'FontFile1' is missing for a font.", ""},
        type1CharSetMissing = {"In einem Font Type1 fehlt der Eintrag 'CharSet'.", "The entry 'CharSet' is missing for a Type1 font.", ""},
        cidFontCidSetMissing = {"In einem CID-Font fehlt der Eintrag 'CIDSet'.", "The entry 'CIDSet' is missing for a CID font.", ""},
        xmpAttributeMissing = {"Es fehlt ein Attribut im XMP-Verzeichnis.", "An attribute is missing in the XMP directory.", ""},
        xmpDirectoryUnreadable = {"Das XMP-Verzeichnis konnte nicht gelesen werden.", "The XMP directory could not be read.", ""},
        catalogOutputIntentsMissing = {"Es gibt keinen Eintrag 'OutputIntents' im Dokumentkatalog.", "Document catalog has no entry 'OutputIntents'.", ""},
        globalFontFileMissing = {"Ein globaler Font besitzt keine eingebettete 'FontFile'-Definition.", "A global font has no embedded 'FontFile' definition.", ""},
        pageFontFileMissing = {"Ein Font einer Seite besitzt keine eingebettete 'FontFile'-Definition.", "A page's font has no embedded 'FontFile' definition.", ""},
        annotationFlagEntryMissing = {"Das Annotationsverzeichnis enthält keinen Eintrag F.",	"Annotation dictionary does not contain an entry F.", ""},
        appearanceStreamNMissing = {"Der Appearance Stream der Annotation enthält keinen Eintrag N.", "Annotations appearance stream does not contain entry N.", ""},
        namedActionNMissing = {"Die bezeichnete Action enthält keinen Eintrag N.", "Named action does not contain an entry N.", ""},
        fontPageNull = {"Die Schrift kann nicht geparst werden. Das Page Object hat den Wert null.", "Font could not be parsed. Page object is null.", ""},
        lzwCompressedStream = {"Ein Stream ist mittels LZW komprimiert.", "A stream uses LZW compression.", ""},
        postScriptXObject = {"Ein XObjekt ist ein PostScript-XObjekt.", "An XObject is a PostScript-XObjekt.", ""},
        externalPdfXObject = {"Ein XObjekt verweist auf ein externes PDF-Dokument.", "An XObject references an external PDF document.", ""},
        destOutputProfileWithoutIntent = {"Es wird ein Ausgabe-Farbraum 'DestOutputProfile' verwendet, aber es existiert kein Eintrag 'OutputIntent' im Dokumentkatalog.", "An external color space 'DestOutputProfile' is used, but the document catalog has no entry 'OutputIntent'.", ""};

    /**
     * This group holds signature card, login and certificate status texts. Entries ending in ": "
     * or ": " in one language are prefixes that get text appended. Their trailing spaces and
     * colons differ between the German and English slots, so the joined output differs in spacing
     * by language. For example, "Fehler beim Zugriff auf das Zertifikatsverzeichnis: " plus a
     * message keeps a space, while the English slot ends with no separator.
     * noAttributeCertContained starts with a space in German because it follows a name. Keep such
     * leading and trailing whitespace exactly as it is when editing.
     */
    static final String[]
        notLoggedIn = {"nicht angemeldet", "not logged in", ""},
        signatureCardStatusLabel = {"Signaturkartenstatus:", "Signature card status", ""},
        loginStatusLabel = {"Anmeldestatus", "Login status", ""},
        assignmentLabel = {"Zuordnung", "Assignment", ""},
        contentLabel = {"Inhalt", "Content", ""},
        attributeCertUnusable = {"Das gewählte Attributzertifikat kann nicht verwendet werden: ", "The chosen attribute certificate file cannot be used:", ""},
        selectAttributeCertPrompt = {"Bitte Attributzertifikat wählen", "Please select attribute certificate", ""},
        readManually = {"Manuell eingelesen", "Read manually", ""},
        noAttributeCertContained = {" enhält kein Attributzertifikat.", "does not contain an attribute certificate", ""},
        cardReaderInitCancelled = {"Die Kartenleser und Signaturkarten-Initialisierung wurde abgebrochen. Bitte wiederholen Sie den Vorgang. ", "The cardreader and smartcard initialisation was canceled. Please repeat the process.", ""},
        loggedIn = {"angemeldet", "logged in", ""},
        certDirectoryAccessError = {"Fehler beim Zugriff auf das Zertifikatsverzeichnis: ", "Error when accessing the attribute certificate directory", ""},
        readAutomatically = {"Automatisch eingelesen", "Read automatically", ""},
        followingErrorOccurred = {"Es trat folgender Fehler auf: ", "The following error occured:", ""},
        noAttributeCertWarning = {"Warnung: Sie haben kein Attributzertifikat eingelesen!", "Warning: You do not use an attribute certificate file!", ""},
        containedInMainCertificate = {"Im Hauptzertifikat enthalten", "Contained in the main certificate", ""},
        certificateStatusCheck = {"Prüfung des Zertifikatsstatus", "Certificate status check", ""},
        certificateNotUsable = {"Die Überprüfung Ihres Zertifikates hat ergeben, dass es nicht verwendet werden kann.", "The validation of your certificate has shown that it cannot be used.", ""},
        onlineCheckSuccessful = {"OK, Onlineprüfung beim Trustcenter erfolgreich.", "OK, online status check at the trust center successful.", ""},
        okWithoutOnlineCheck = {"OK, jedoch keine Onlineprüfung beim Trustcenter durchgeführt.", "OK, but the status was not checked at the trust center.", ""},
        validityCheckFailed = {"Die Gültigkeit Ihres Zertifikates konnte nicht überprüft werden.", "The validity of your certificate could not be checked.", ""},
        signatureCardAccountCreated = {"Ihre Signaturkarte wurde in SecPKI angelegt. Der Administrator wird Sie demnächst freischalten und darüber informieren.", "An account for your signature card was created in SecPKI. The administrator will activate it and notify you.", ""},
        signatureCardAccountFailed = {"Ihre Signaturkarte konnte nicht in SecPKI angelegt werden:", "An account for your signature card could not be created in SecPKI:", ""};

    /**
     * This group holds visual inspection texts. Several entries contain a %s placeholder for
     * String.format, and each language slot has exactly one placeholder. A new translation must
     * keep that same count, or the formatting call will fail or drop an argument. For example,
     * numberOfFormat with the argument from pagesWord gives "Anzahl Seiten" or "Number of pages".
     * displayFailurePrefix ends with an open parenthesis that inspectionAbortedSuffix in the next
     * group closes. The two are meant to be used together, with text in between.
     */
    static final String[]
        samplesInspected = {"Durchgeführte Sichtprüfung: ", "Samples inspected:", ""},
        graphicalDiscrepancyMessage = {"Es wurde eine Abweichung in der bildlichen Darstellung des Dokuments %s festgestellt.", "You have noticed a discrepancy in the graphical representation of document %s.", ""},
        thePage = {"Die Seite", "The page", ""},
        theDocument = {"Das Dokument", "The document", ""},
        pagesWord = {"Seiten", "pages", ""},
        documentsWord = {"Dokumente", "documents", ""},
        batchSamplesInspected = {"Durchgeführte Sichtprüfungen für Stapel", "Inspected samples in batch", ""},
        numberOfFormat = {"Anzahl %s", "Number of %s", ""},
        displayFailurePrefix = {"%s kann nicht angezeigt werden (", "%s cannot be displayed (", ""};
    /**
     * This group holds further inspection and progress labels, which are assembled into sentences
     * from pieces. The German slots use separate grammatical forms where English has one word.
     * firstWord and firstDative are "erster" and "erstem" but both "first", and the same holds for
     * lastWord and lastDative. Pick the entry by the German case needed, not by the English text.
     * documentsDative has an empty English slot, so English output built from it gets no word
     * there. countOfFormatLabel and equatesToPlusFormat each take one %s argument per slot. The
     * English labels end with a colon where some German ones do not, so callers should not add
     * their own colon.
     */
    static final String[]
        visualInspectionTitle = {"Stichprobe und Sichtprüfung", "Visual inspection", ""},
        inclusiveSuffix = {", inkl.", ", incl.", ""},
        firstWord = {"erster", "first", ""},
        andWord = {"und", "and", ""},
        lastWord = {"letzter", "last", ""},
        requiredSampleLabel = {"Erforderliche Stichprobe:", "Required visual inspection:", ""},
        keepInspectingHint = {"Bitte führen Sie solange Sichtprüfungen durch, bis die erforderliche Anzahl der Stichprobe erreicht ist.", "Please keep inspecting samples until the required number of samples has been reached.", ""},
        inspectionAbortedSuffix = {"). Die Sichtprüfung muss abgebrochen werden.","). The document inspection cant be continued.",""},
        pagesLabel = {"Seiten", "pages", ""},
        thePageLower = {"die Seite", "the page", ""},
        theDocumentLower = {"das Dokument", "the document", ""},
        pageLabel = {"Seiten", "Page", ""},
        documentLabel = {"Dokument", "Document", ""},
        equatesToPlusFormat = {"das entspricht %s zzgl.", "that equates to %s plus", ""},
        firstDative = {"erstem", "first", ""},
        lastDative = {"letztem", "last", ""},
        documentsDative = {"Dokumenten", "", ""},
        resultLabel = {"Ergebnis", "Result", ""},
        signatureLabel = {"Signatur", "Signature", ""},
        statusLabel = {"Status:", "Status:", ""},
        inProgressStatus = {"In Arbeit", "In progress", ""},
        signatureCountLabel = {"Anzahl der Signaturen", "Number of signatures:", ""},
        countOfFormatLabel = {"Anzahl der %s", "Number of %s:", ""},
        estimatedSignatureTimeLabel = {"Geschätzte Signaturzeit", "Estimated signature time:", ""},
        signaturePurposeLabel = {"Signaturzweck", "Purpose of signature:", ""},
        durationLabel = {"Dauer:", "Duration:", ""},
        finishedAtLabel = {"Beendet am:", "Finished at:", ""};

    /**
     * This group holds signing run, protocol and batch texts. stackSigningFailed takes one %s. In
     * German it is placed directly before "scannen", with no space, so the inserted text must end
     * in a space. deleteStackAndPrefix supplies "löschen Sie den Stapel und " with that trailing
     * space. Passing an empty string instead gives "Bitte scannen Sie den Stapel neu." Entries
     * ending in ": " are prefixes for a message from an exception or from SecPKI.
     * errorOccurredPrefix keeps a trailing space in both languages, unlike followingErrorOccurred
     * in the second group. inspectedFormat takes one %s argument, for example a count or a label.
     */
    static final String[]
        signaturePurposeNotConfigured = {"Der Signaturzweck ist nicht in der Properties-Datei konfiguriert.", "The signature purpose was not configured in the property file.", ""},
        signingCancelled = {"Der Signiervorgang wurde abgebrochen.", "The signature process was canceled.", ""},
        errorOccurredPrefix = {"Es trat folgender Fehler auf: ", "The following error occured: ", ""},
        signatureCheckBySecPki = {"Signaturprüfung durch SecPKI", "Signature check by SecPKI", ""},
        generatedSignaturesVerificationFailed = {"Die Überprüfung der erzeugten Signaturen war nicht erfolgreich: ", "Verification of the generated signatures was not successful: ", ""},
        notRequested = {"Nicht angefordert", "Not requested", ""},
        massSignature = {"Massensignatur", "Mass signature", ""},
        signatureProtocolWriteFailed = {"Das Signaturprotokoll konnte nicht geschrieben werden: ", "The signature protocol could not be written: ", ""},
        signatureWriteFailed = {"Eine Signatur konnte nicht geschrieben werden: ", "A signature could not be written: ", ""},
        visuallyInspected = {"Sichtprüfung durchgeführt", "Visually inspected", ""},
        errorLabel = {"Fehler", "Error", ""},
        signatureNotValidMessage = {"Mindestens eine der erzeugten Signaturen ist nicht gültig. Meldung von SecPKI: ", "At least one of the signatures is not valid. Message from SecPKI: ", ""},
        onlineCertStatusWriteFailed = {"Ein Online-Zertifikatsstatus konnte nicht geschrieben werden: ", "An online certificat status could not be written: ", ""},
        stackSigningFailed = {"Der Stapel konnte nicht signiert werden. Bitte %sscannen Sie den Stapel neu. ", "Document stack could not be signed. Please %s and scan stack again. ", ""},
        deleteStackAndPrefix = {"löschen Sie den Stapel und ", "delete stack and ", ""},
        systemTimeLabel = {"Systemzeit", "System time", ""},
        batchDescriptionLabel = {"Stapelbezeichnung", "Batch description", ""},
        inspectedFormat = {"%s geprüft", "%s inspected", ""},
        finishedLabel = {"Erledigt", "Finished", ""},
        batchOverviewLabel = {"Stapelübersicht", "Batch overview", ""};
}
