package welroren.secsignersigg;

/**
 * Texts for the verification report in German, English and Dutch.
 */
class VerificationMessages {

    /**
     * Every array holds one text per language at a fixed index: 0 is German, 1 is English and 2 is
     * Dutch. A new entry needs all three slots, even if a slot is empty, so the index stays valid
     * for every language.
     */
    static final String[] insuranceNumberLabel = {"Versicherungsnummer","",""};
    /**
     * An empty slot is an empty string rather than null, so code that concatenates or formats the
     * selected text still gets a String.
     */
    static final String[] hashTreeCipherCheck = {"Pr&uuml;fung des Hashwertbaumes zur Beweiskrafterhaltung einer Signatur: Beweiskrafterhaltung des Verschl&uuml;sselungsalgorithmus", "Hash tree check to maintain the authenticity of a signature algorithm: Cipher algorithm", ""};
    static final String[] hashTreeTimestampCheck = {"Pr&uuml;fung des Hashwertbaumes zur Beweiskrafterhaltung einer Signatur: Beweiskrafterhaltung eines Zeitstempels", "Hash tree check to maintain the authenticity of a signature algorithm: Timestamp", ""};
    static final String[] resultForSigner = {"Pr&uuml;fergebnis f&uuml;r Unterzeichner", "Result for signer", ""};
    static final String[] signatureDetailsForSigner = {"Signaturdetails f&uuml;r Unterzeichner", "Signature details for signer", ""};

    /**
     * This sentence ends without a date, so the caller has to append the reference date after it.
     */
    static final String[] validEvidenceRecordNote = {"Das Beweisdokument mit Hashwertbaum ist g&uuml;ltig. Die Algorithmeng&uuml;ltigkeit der Signatur wird daher nicht f&uuml;r den heutigen Tag gepr&uuml;ft, sondern f&uuml;r den", "The evidence record with hash value tree is valid. Therefore the validity of the signature's algorithms will not be checked for today but for", ""};
    static final String[] invalidEvidenceRecordNote = {"Das Beweisdokument mit Hashwertbaum ist ung&uuml;ltig und wird nicht beachtet." ,"The evidence record with hash value tree is invalid and thus will be ignored",""};
    static final String[] hashValueInTree = {"Hashwert im Baum" ,"Hash value in the tree",""};
    static final String[] details = {"Details", "Details", ""};

    /**
     * This ends with "vom" or "of", so the caller has to append the timestamp's date.
     */
    static final String[] archiveTimestampCheck = {"Pr&uuml;fung des Archivzeitstempels vom","Check of the archive timestamp of",""};
    /**
     * A leading "!" marks a failed check here and in the other texts that start with it. Keep the
     * mark in every language so those lines read the same in each report.
     */
    static final String[] calculatedHashMismatch = {"! Der neu berechnete Hashwert &uuml;ber die signierten Daten stimmt nicht mit dem vom Unterzeichner angegebenen Hashwert &uuml;berein.", "! Calculated hash does not correspond to hash provided by signer.", "! Berekende Hash-waarde komt niet overeen met de hash-waarde van de ondertekenaar."};
    /**
     * The Dutch text starts with a space and the other two do not, so the output spacing differs
     * by language.
     */
    static final String[] calculatedHashMatch = {"Der vom Unterzeichner signierte Hashwert passt zu den signierten Daten.", "Calculated hash corresponds to hash provided by signer.", " Berekende Hash-waarde komt overeen met de hash-waarde van de ondertekenaar."};
    static final String[] signerHashMismatch = {"! Der vom Unterzeichner signierte Hashwert passt NICHT zu den signierten Daten.", "! Hash provided by signer does NOt correspond to signed data.", "! De hash-waarde van de ondertekenaar komt NIET overeen met de gesigneerde data."};
    static final String[] documentSizeInBytes = {"Dokumentgr&ouml;&szlig;e in Bytes", "Document size in bytes", "Document Grote in bytes"};
    static final String[] hashAlgorithm = {"Hashalgorithmus", "Hash algoritm", "Hash algoritme"};
    static final String[] verificationReportSignature = {"Pr&uuml;fbericht f&uuml;r elektronische Signatur/Zertifikatpr&uuml;fung", "Verification report for digital signature/certificate verification", "Verificatie rapport voor digitale signaturen"};
    static final String[] verificationReportEvidenceRecord = {"Pr&uuml;fbericht f&uuml;r Beweisdokument (RFC 4998)", "Verification report for evidence record verification (RFC 4998)", ""};

    /**
     * concat runs once, when the class is initialised, so the version in these three texts is
     * fixed for the life of the class.
     */
    static final String[] verificationComponentVersion = {"Die Pr&uuml;fung erfolgte mit WelroRen Komponente Version=".concat(VersionInfo.getVersion()), "Verification issued with WelroRen component version=".concat(VersionInfo.getVersion()), "De verificatie heeft plaatsgevonden met WelroRen bestanddeel Hash Versie=".concat(VersionInfo.getVersion())};
    static final String[] timestampMatchesSignatureValid = {"Der Zeitstempel bezieht sich auf die gepr&uuml;fte Signatur und ist g&uuml;ltig.", "Time stamp corresponds to the verified signature and is valid.", "De tijdstempel komt overeen met de geverifieerde signatuur en is geldig."};
    static final String[] timestampSignatureInvalid = {"! Der Zeitstempel f&uuml;r die gepr&uuml;fte Signatur ist UNG&Uuml;LTIG.", "! Time stamp for the verified signature NOT valid.", "! Time stamp met de geverifieerde signatuur NIET geldig."};
    static final String[] timestampMatchesDocumentValid = {"Der Zeitstempel bezieht sich auf das gepr&uuml;fte Dokument und ist g&uuml;ltig.", "Time stamp corresponds to the verified document and is valid.", "De tijdstempel komt overeen met de geverifieerde document en is geldig."};
    static final String[] timestampDocumentInvalid = {"! Der Zeitstempel f&uuml;r das gepr&uuml;fte Dokument ist UNG&Uuml;LTIG.", "! Time stamp for the verified document NOT valid.", "! Time stamp met de geverifieerde document NIET geldig."};

    static final String[] timestampReferencesDocument = {"Der Zeitstempel referenziert das Dokument.","The time stamp references the document given.",""};
    static final String[] evidenceRecordValid = {"Das Beweisdokument mit Hashwertbaum ist g&uuml;ltig.","The evidence record with hash value tree is valid.",""};
    /**
     * Two %s arguments in the same order in every language: first the kind of certificate (for
     * example userCertificate), then the issuer name.
     */
    static final String[] issuedByIssuerUnknown = {"Das %s wurde ausgestellt von '%s'. Ein passendes Ausstellerzertifikat ist jedoch nicht bekannt." ,"%s has been issued by '%s'. No corresponding issuer certificate is known.", "%s is uitgegeven door '%s'. Er is geen overeenkomend certificaat van de uitgever bekend."};
    /**
     * Same two arguments as issuedByIssuerUnknown. The German text puts the closing quote before
     * the full stop, unlike the other two.
     */
    static final String[] issuedByIssuer = {"G&uuml;ltiges %s ausgestellt von '%s.'" ,"%s issued by '%s'.", "%s Uitgegeven door '%s'."};
    /**
     * German keeps both %s placeholders, but English and Dutch have only one. Callers pass both
     * arguments, and the extra one is ignored in English and Dutch.
     */
    static final String[] issuedBySelf = {"G&uuml;ltiges %s ausgestellt von %s sich selbst." ,"%s issued by itself.", "%s uitgegeven door zichzelf."};
    static final String[] userCertificate = {"Benutzerzertifikat" ,"User certificate", "Gebruikerscertificaat"};
    static final String[] issuerCertificate = {"Ausstellerzertifikat" ,"Issuer certificate", "Uitgevers certificaat"};
    static final String[] attributeCertificate = {"Attributzertifikat" ,"Attribute certificate", "Attribuut certificaat"};
    /**
     * These are file-name endings for the HTML report, one per language. The German suffix is the
     * same here and in reportFileSuffixesAlt.
     */
    static final String[] reportFileSuffixes = {"_pruefbericht.html", "_verification_report.html", "_verificatie_rapport.html" };

    static final String[] noCertificateToCheck = {"Kein Zertifikat zum &uuml;berpr&uuml;fen vorhanden.", "No certificate present.", "Geen certificaat aanwezig."};

    // OCSP and report file names
    static final String[] nullOcspObject = {"Keine OCSP Informationen verf&uuml;gbar. Objekt ist 'null'", "Object is 'null'. No OSCP information available", "Object is 'ongeldig'. Geen OSCP informatie beschikbaar"};
    static final String[] noOcspIssuerInfo = {"Keine OCSP Informationen f&uuml;r den Aussteller des Zertifikates vorhanden.", "No OSCP information available for certificate issuer.", "Geen OSCP informatie beschikbaar voor de certificaat uitgever."};
    static final String[] noOcspTypeForIssuer = {"Kein OCSP Typ f&uuml;r den Aussteller des Zertifikates vorhanden.", "No OSCP type available for certificate issuer.", "Geen OSCP type beschikbaar voor de certificaat uitgever."};
    static final String[] unknownOcspType = {"Unbekannter OCSP Typ.", "Unknown OSCP type.", "Onbekend OSCP type."};
    /**
     * This text ends in a newline, so whatever follows in the report starts on a new line.
     */
    static final String[] certificateValidationVerifier = {"Zertifikat&uuml;berpr&uuml;fung der &uuml;berpr&uuml;fenden Instanz:\n", "Certificate validation for verifying instance:\n", "Certificaat verificatie voor verifi?rende instantie:\n"};
    static final String[] ocspResponderTrustedCert = {"Das Zertifikat des OCSP-Responders wurde in der Liste der vertrauensw&uuml;rdigen CA-Zertifikate gefunden und daher ohne Zertifikatskettenpr&uuml;fung akzeptiert.", "OCSP responders cert found in list of trusted certs. Therefore trusted without check of cert chain.", "Het certificaat van de OCSP responder is gevonden in de lijst van vertrouwenswaardige certificaten. Daarom zonder certificaat pad controle geaccepteerd."};
    /**
     * This is a second set of report-file endings. Only the English and Dutch entries differ from
     * reportFileSuffixes.
     */
    static final String[] reportFileSuffixesAlt = {"_pruefbericht.html", "_report.html", "_rapport.html" };

    /**
     * The Dutch slot repeats the English text, so Dutch readers see this message in English.
     */
    static final String[] onlineRevocationCheckImpossible = {
        "Onlinesperrabfrage nicht m\u00f6glich. Weder die Datenbank noch das gepr\u00fcfte Zertifikat enthalten eine URL f\u00fcr OCSP-Anfragen.",
        "Online certificate revocation check not possible. Neither the database nor the checked certificate contains a URL for OCSP requests.",
        "Online certificate revocation check not possible. Neither the database nor the checked certificate contains a URL for OCSP requests."
    };
    static final String[] certificateVerificationCompleted = {"Die Zertifikatpr&uuml;fung wurde erfolgreich abgeschlossen. Das Zertifikat ist vertrauensw&uuml;rdig.", "Certificate verification has been completed. The certificate is trustworthy.", "De Verificatie van de certificaat is afgerond. Het certificaat is vertrouwenswaardig."};
    static final String[] certificateInvalid = {"! Das Zertifikat ist UNG&Uuml;LTIG.", "! Certificate is NOT valid.", "! Het certificaat is NIET geldig."};
    static final String[] verificationReportTitle = {"Pr&uuml;fbericht", "Verification report", "Verificatie rapport"};

    static final String[] ocspWrongRequestNumber = {"Der OCSP-Responder hat eine falsche Anfragenummer zur&uuml;ckgeliefert.", "The OCSP responder returned a wrong request number.", "De OCSP responder heeft een verkeerd request nummer teruggegeven."};
    static final String[] certificateRevoked = {"! Das Zertifikat ist GESPERRT laut Sperrliste.", "! Certificate has been REVOKED according to CRL.", "! Certificaat is INGETROKKEN volgens de CRL."};

    // evidence record messages
    static final String[] evidenceRecordValidAndMatches = {"Das Beweisdokument ist g&uuml;ltig und enth&auml;lt den Hashwert des gegebenen Dokumentes.", "The evidence record is valid and contains the hash value of the given document.", ""};
    static final String[] evidenceRecordInvalidOrMismatch = {"! Das Beweisdokument ist UNG&Uuml;LTIG oder enth&auml;lt nicht den Hashwert des gegebenen Dokumentes.", "! The evidence record is NOT valid or does not contain the hash value of the given document.", ""};
    static final String[] wrongParametersInXml = {"Widerspr&uuml;liche Angaben im XML-Dokument", "Wrong parameters in XML document", ""};
    /**
     * One %s argument: the check date as a preformatted string.
     */
    static final String[] algorithmsValidAtCheckDate = {"Die zur Zeitstempelerstellung verwendeten Algorithmen waren zum Zeitpunkt %s g&uuml;ltig.","Time stamp uses algorithms valid at check date %s.",""};
    static final String[] timestampChainValidatesAtCheck = {"Die Beweiskraft des Zeitstempels wird durch den folgenden Zeitstempel in der Kette zum Pr&uuml;fzeitpunkt %s erhalten.","Time stamp is validated by next time stamp in chain for check date %s.",""};
    static final String[] hashAlgorithmValidAtCheck = {"Der Hashalgorithmus war zum Zeitpunkt %s g&uuml;ltig.","Hash algorithm is valid at check time %s.",""};
    static final String[] evidenceRecordValidatesHashAlgorithm = {"Beweisdokument %s erh&auml;lt die Beweiskraft des Hashalgorithmus mit Ablaufdatum %s.","Evidence record %s validates hash algorithm with expiration date %s.",""};
    static final String[] expiredHashAlgorithmNotValidated = {"Die Beweiskraft des abgelaufenen Hashalgorithmus konnte durch kein Beweisdokument erhalten werden.","Expired hash algorithm could NOT be validated by any of the evidence records given.",""};
    static final String[] keyAlgorithmValidAtCheck = {"Der Verschl&uuml;sselungsalgorithmus war zum Zeitpunkt %s g&uuml;ltig.","Key algorithm is valid at check time %s.",""};
    static final String[] firstTimestampValidatesKeyAlgorithm = {"Der erste Zeitstempel im Beweisdokument %s erh&auml;lt die Beweiskraft des Verschl&uuml;sselungsalgorithmus mit Ablaufdatum %s.","First time stamp in evidence record %s validates the signature's key algorithm with expiration date %s.",""};
    /**
     * Three arguments, in the same order in both filled slots: chain length, evidence record,
     * expiration date.
     */
    static final String[] timestampChainValidatesKeyAlgorithm = {"Eine Zeitstempelkette der L&auml;nge %s im Beweisdokument %s erh&auml;lt die Beweiskraft des Verschl&uuml;sselungsalgorithmus mit Ablaufdatum %s.","%s time stamps in evidence record %s validate key algorithm with expiration date %s.",""};
    static final String[] expiredKeyAlgorithmNotValidated = {"Die Beweiskraft des abgelaufenen Verschl&uuml;sselungsalgorithmus konnte durch kein Beweisdokument erhalten werden.","Expired key alg algorithm could NOT be validated by any of the evidence records given.",""};
    /**
     * Three arguments: the validating evidence record, the timestamp, and the evidence record that
     * timestamp comes from.
     */
    static final String[] evidenceRecordValidatesTimestamp = {"Beweisdokument %s erh&auml;lt die Beweiskraft des Zeitstempels %s aus dem Beweisdokument %s.","Evidence record %s validates time stamp %s from evidence record %s.",""};
    static final String[] timestampNotValidated = {"Die Beweiskraft des Zeitstempels %s konnte durch kein Beweisdokument erhalten werden.","Time stamp %s could NOT be validated by any of the evidence records given.",""};
    /**
     * Two arguments: the algorithm's expiry, then the time of the first timestamp. The German and
     * English sentences both use them in that order.
     */
    static final String[] keyAlgorithmExpiredBeforeTimestamp = {"Erst nach Ablauf des Verschl&uuml;sselungsalgorithmus %s wurde ein Zeitstempel im Beweisdokument aufgetragen: %s","Signature's key algorithm expired %s. However, a timestamp has not been obtained before %s.",""};
    static final String[] hashAlgorithmExpiredBeforeTimestamp = {"Erst nach Ablauf des Hashwertungsalgorithmus %s wurde ein Zeitstempel im Beweisdokument aufgetragen: %s","Signature's hash algorithm expired %s. However, a timestamp has not been obtained before %s.",""};
    /**
     * In German, %s is followed by a full stop so that a number reads as an ordinal; for example,
     * 2 gives "des 2. Beweisdokuments".
     */
    static final String[] checkResultForEvidenceRecord = {"Ergebnis der Pr&uuml;fung des %s. Beweisdokuments:","Check result for evidence record %s:",""};
    /**
     * Texts that begin with a space are meant to be appended to a sentence that is already in the
     * report. rootHashReferencedByFurtherTimestamps follows one of these.
     */
    static final String[] firstTimeHashAlgorithmInvalid = {" Der zur Erstellung des ersten Zeistempels verwendete Hashwertalgorithmus war zum Pr&uuml;zeitpunkt nicht mehr g&uuml;ltig."," The first time's hash algorithm was not valid at check time.",""};
    static final String[] firstTimestampHashAlgorithmInvalid = {" Der im ersten Zeistempel referenzierte Hashwertalgorithmus war zum Pr&uuml;zeitpunkt nicht mehr g&uuml;ltig."," The hash algorithm referenced by the first time stamp was not valid at check time.",""};
    static final String[] rootHashReferencedByFurtherTimestamps = {" Daher wird der Wurzelhashwert durch weitere Zeitstempel referenziert."," Therefore, the evidence record's root hash is referenced by further time stamps.",""};
    /**
     * In German, %s is again followed by a full stop and read as an ordinal number.
     */
    static final String[] evidenceRecordValidatesKeyChainTimestamp = {"Dieses Beweisdokument erh&auml;lt die Beweiskraft des %s. Zeitstempels aus der Kette des Beweisdokuments zur Erhaltung des Verschl&uuml;sselungsalgorithmus.","This evidence record validates time stamp %s of the evidence record used to validate the signature's key algorithm.",""};
    static final String[] evidenceRecordValidatesSignatureHash = {"Das Beweisdokument referenziert den Signatur und erh&auml;lt die Beweiskraft des in der Signatur verwendeten Hashwertalgorithmus.","The evidence record validates the referenced signature's hash algorithm.",""};
    static final String[] signatureHashAlgorithmInvalid = {" Der zur Erstellung des ersten Zeistempels verwendete Signatur-Hashwertalgorithmus war zum Pr&uuml;zeitpunkt nicht mehr g&uuml;ltig."," The signature hash algorithm referenced by the first time stamp was not valid at check time.",""};
    static final String[] timestampReferencedByAnotherRecord = {" Daher wird der Zeitstempel durch mindestens ein weiteres Beweisdokument referenziert."," Therefore, another evidence record references this time stamp.",""};
    
    // PDF check messages
    static final String[] missingInSeparator = {" fehlt in ", " missing in ", ""};
    static final String[] inSeparator = {" in ", " in ", ""};
    static final String[] hasNoContent = {" hat keinen Inhalt.", " has no content.", ""};
    static final String[] missingInSignerCertificate = {" fehlt im Signaturzertifikat.", " missing in signer's certificate.", ""};
    /**
     * German quotes the parameter name as '%s' and English does not, so the argument should be the
     * bare name.
     */
    static final String[] differentFromSignerCertificate = {" weicht vom Parameter '%s' im Signaturzertifikat ab.", " is different from %s in signer's certificate.", ""};
    /**
     * This text ends with ": " so the faulty value can be appended directly after it.
     */
    static final String[] faultyAttributeValue = {"Ung\u00fcltiger Wert f\u00fcr das Attribut %s: ", "Faulty value for attribute %s: ", ""};
    static final String[] documentIsNull = {"Das Dokument ist null.", "Document is null.", ""};
    static final String[] documentNotRead = {"Das Dokument konnte nicht gelesen werden.", "Document could not be read.", ""};
    static final String[] documentLeadingCharacterWrong = {"Das Dokument beginnt nicht mit %.", "Document's leading character is not %.", ""};
    static final String[] documentTrailerNoId = {"Der Dokumenttrailer hat keine ID.", "Document trailer has no ID.", ""};
    static final String[] documentEncrypted = {"Das Dokument ist verschl\u00fcsselt.", "Document is encrypted.", ""};
    static final String[] catalogLacksLang = {"Es gibt keinen Eintrag 'Lang' im Dokumentkatalog.", "Document catalog lacks entry 'Lang'.", ""};
    static final String[] catalogLacksStructTreeRoot = {"Es gibt keinen Eintrag 'StructTreeRoot' im Dokumentkatalog.", "Document catalog lacks entry 'StructTreeRoot'.", ""};
    static final String[] catalogLacksMetaData = {"Es gibt keinen Eintrag 'MetaData' im Dokument.", "Document catalog lacks entry 'MetaData'.", ""};
    static final String[] metaDataInvalid = {"Der Eintrag 'MetaData' ist ung\u00fcltig und nicht lesbar.", "The 'MetaData' entry is invalid an cannot be read.", ""};
    static final String[] metaDataCompressed = {"Der Eintrag 'MetaData'ist komprimiert.", "The 'MetaData' entry is compressed.", ""};
    static final String[] objectMetaDataCompressed = {"Der Eintrag 'MetaData' eines Objektes ist komprimiert.", "An object's 'MetaData' entry is compressed.", ""};
    static final String[] catalogLacksMarkInfo = {"Es gibt keinen Eintrag 'MarkInfo' im Dokumentkatalog.", "Document catalog lacks entry 'MarkInfo'.", ""};
    static final String[] outputIntentsSInvalid = {"Der Eintrag 'S' des Objekts OutputIntents weist einen falschen Wert auf.", "An OutputIntents object's 'S' entry holds a faulty value.", ""};
    static final String[] xObjectTransparency = {"Der Eintrag 'S' des XObjekts weist den Wert 'Transparency' auf.", "The XObject's 'S' entry holds the value 'Transparency'.", ""};
    static final String[] streamLengthsMismatch = {"Der Wert des Eintrags 'Lengths' des Streams stimmt nicht mit dessen L\u00e4nge \u00fcberein.", "Stream's 'Lengths' value is different from stream's length.", ""};
    static final String[] annotationCaInvalid = {"Der Wert des Eintrags 'CA' der Annotation hat einen Wert verschieden 1.", "Annotation's 'CA' value is different from 1.", ""};
    static final String[] annotationPrintFlagOff = {"Das Flag zum Drucken ist in der Annotation nicht gesetzt.", "Annotation's print flag is off.", ""};
    static final String[] annotationNonVisibilityFlagOn = {"Das Flag f\u00fcr Nichtsichtbarkeit ist in der Annotation gesetzt.", "Annotation's non-visibility flag is on.", ""};
    static final String[] annotationMaskingFlagOn = {"Das Flag f\u00fcr das Ausblenden ist in der Annotation gesetzt.", "Annotation's masking flag is on.", ""};
    static final String[] annotationNonShowingFlagOn = {"Das Flag f\u00fcr das Nichtanzeigen ist in der Annotation gesetzt.", "Annotation's non-showing flag is on.", ""};
    static final String[] textAnnotationNonScaleFlagOn = {"Das Flag f\u00fcr Nichtskalierbarkeit ist in der Textannotation gesetzt.", "Text annotation's non-scale flag is on.", ""};
    static final String[] textAnnotationNonRotationFlagOn = {"Das Flag f\u00fcr das Nichtrotieren ist in der Textannotation gesetzt.", "Text annotation's non-rotation flag is on.", ""};
    static final String[] extGStateCaInvalid = {"Der Wert des Eintrags 'CA' des Objekts 'ExtGState' hat einen Wert verschieden 1.", "'ExtGState' object's 'CA' value is different from 1.", ""};
    static final String[] fontCidToGidMapInvalid = {"Der Wert des Eintrags 'CIDToGIDMap' des Fonts hat nicht den Wert 'Identity'.", "Font's 'CIDToGIDMap' value is not 'Identity'.", ""};
    static final String[] pdfRiCommandMultipleValues = {"Der PDF-Befehl 'ri' hat mehr als einen Wert.", "PDF command 'ri' has more than one value.", ""};
    static final String[] pdfFaultyIccProfile = {"Im PDF-Dokument ist ein fehlerhaftes ICC-Profil vorhanden.", "PDF document contains a faulty ICC profil.", ""};
} // class VerificationMessages
