package welroren.secsignersigg;

// Localized message tables used for certificate and signature verification results (German, English, Dutch).
class VerificationMessages
{
  // ------------------------------
  // Language specific messages
  // ------------------------------
  
  // Lines used in the entries in the verification report
  static final String[] signatureVerificationDateLabels =  {"Datum der Signaturpr&uuml;fung", "Date of signature verification",
      "Datum van de signatuur verificatie"};
  /**
   * Every table below follows the same three-slot layout as languageCodes (German, English,
   * Dutch). The texts are written for HTML output, so umlauts are entity-escaped (e.g. "&uuml;").
   * New entries should keep that form so they render the same as their neighbours.
   */
  final static String[] validSinceTexts =                  {"Zertifikat fr&uuml;hestens g&uuml;ltig seit", "Cerificate valid since",
      "Geldigheid certificaat sinds"};
  final static String[] validUntilTexts =                  {"Zertifikat l&auml;ngstens g&uuml;ltig bis", "Certificate valid until",
      "Geldigheid certificaat tot"};
  final static String[] validityCheckTimeTexts =           {"Zeitpunkt f&uuml;r den die G&uuml;ltigkeit gepr&uuml;ft wird", "Validity verified at",
      "Geldigheid geverifieerd om"};
  /**
   * Texts starting with "! " mark negative findings in the report. Positive or neutral lines such
   * as validityPeriodTexts have no prefix, so keep the marker consistent when adding or rewording
   * entries.
   */
  final static String[] notValidAtCheckTexts =             {"! Das Zertifikat war zum gepr&uuml;ften Zeitpunkt NICHT g&uuml;ltig.",
      "! Certificate not valid when checked.", "! Certificaat was niet geldig bij de controle."};
  /**
   * This line only confirms the date range. Revocation is reported separately by the revocation
   * and OCSP texts further down.
   */
  final static String[] validityPeriodTexts =              {"Der gepr&uuml;fte Zeitpunkt liegt in der G&uuml;ltigkeitsdauer des Zertifikates. Eine m&ouml;gliche Sperrung ist dabei nicht ber&uuml;cksichtigt.",
      "Cerificate checked within its validity period. Possible suspension have not yet been checked.",
      "Het certificaat is gecontroleerd binnen zijn geldigheidsperiode. Een mogelijke suspensie is nog niet gecontroleerd."};
  /**
   * Pseudonym certificates are rejected with this text. signerCertPseudonymTexts only notes a
   * pseudonym without the "! " rejection marker.
   */
  final static String[] pseudonymTexts =                   {"Das Zertifikat wurde auf ein Pseudonym ausgestellt und wird daher nicht akzeptiert.",
      "Certificate is issued to a pseudonym and cannot be accepted as valid.",
      "Het certificaat is uitgegeven aan een pseudoniem en kan niet als geldig worden geaccepteerd."};
  /**
   * Certificates using elliptic-curve keys are reported as not accepted.
   */
  final static String[] ellipticCurveTexts =               {"Das Zertifikat nutzt elliptische Kurven und wird daher nicht akzeptiert.",
      "Certificate uses elliptic curves and cannot be accepted.", ""};
  
  // certificate info titles
  final static String[] issuerLabels =                     {"Aussteller des Zertifikates", "Certificate issuer", "Certificaat uitgever"};
  
  final static String[] holderLabels =                     {"Inhaber des Zertifikates", "Certificate holder", "Certificaat houder"};
  
  final static String[] professionLabels =                 {"Berufsbezeichnung", "Profession", ""};
  
  final static String[] organizationLabels =               {"Organisation", "Organization", ""};
  
  final static String[] organizationalUnitLabels =         {"Organisationseinheit", "Organizational unit", ""};
  
  final static String[] signerCertNotForSigningTexts =     {"! Das Unterzeichnerzertifikat ist nicht f&uuml;r die Erstellung von Signaturen vorgesehen.",
      "! Signer's certificate is not supposed to issue signature certificates.", ""};
  final static String[] timeStampSignerCertTexts =         {"! Das Zertifikat des Zeitstempelerstellers ist nicht f&uuml;r die Erstellung von Zeitstempeln vorgesehen.",
      "! Time stamp signer's certificate is not supposed to sign time stamps.", ""};
  /**
   * Duplicate key identifiers make the certificate invalid outright, for both authority and
   * subject key IDs (multipleSubjectKeyIdTexts).
   */
  final static String[] multipleAuthorityKeyIdTexts =      {"! Das Zertifikat enth&auml;lt mehrere Authority-Key-IDs und ist daher ung&uuml;ltig.",
      "! Certificate contains several authority-key-IDs and cannot be accepted as valid.",
      "! Het certificaat bevat meerdere authority-key-IDs en kan niet als geldig worden geaccepteerd."};
  final static String[] multipleSubjectKeyIdTexts =        {"! Das Zertifikat enth&auml;lt mehrere Subject-Key-IDs und ist daher ung&uuml;ltig.",
      "! Certificate contains several subject-key-IDs und cannot be accepted as valid.",
      "! Het certificaat bevat meerdere subject-key-IDs en kan niet als geldig worden geaccepteerd."};
  final static String[] issuerCertMissingTexts =           {"! Das Zertifikat kann nicht gepr&uuml;ft werden, da kein passendes Ausstellerzertifikat vorhanden ist.",
      "! Certificate cannot be checked: Issuer certificate missing.",
      "! Het certificaat kan niet worden gecontroleerd: Het certificaat van de uitgever is onvindbaar."};
  
  final static String[] typeLabels =                       {"Typ", "Type", ""};
  
  /**
   * The serial number is shown in hexadecimal, as the label states in all three languages.
   */
  final static String[] serialNumberLabels =               {"Seriennummer (hex)", "Serial number (hex)", "Serienummer (hex)"};
  
  /**
   * A root certificate must appear in the trusted list, and a listed root must also carry a valid
   * published hash (rootHashMissingTexts). Failing either check is a separate finding.
   */
  final static String[] untrustedRootCertTexts =           {"! Das Zertifikat ist ein Wurzelzertifikat, ist jedoch nicht in der Liste der erlaubten Wurzelzertifikate enthalten.",
      "! Certificate constitutes a root certificate that is not contained in the corresponding list of trusted root certificates.",
      "! Het certificaat bevat een stam certificaat dat niet in de corresponderende lijst van vertrouwde stam certificaten voorkomt."};
  /**
   * The German text names the source of the root hash explicitly, while the English and Dutch
   * texts describe it generically. Keep this in mind when aligning translations.
   */
  final static String[] rootHashMissingTexts =             {"! Der Zertifikat ist ein erlaubtes Wurzelzertifikat, hat jedoch keinen g&uuml;ltigen RegTP-Hash. Siehe Bundesanzeiger.",
      "! Certificate constitutes a trusted root certificate but lacks a valid hash provided by the certification authority.",
      "! Het certificaat bevat een vertrouwd stam certificaat, maar heeft geen geldige hash door de certificatie autoriteit geleverd gekregen."};
  final static String[] pathLengthExceededTexts =          {"! Der Pfad bis zum Wurzelzertifikat ist l&auml;nger als erlaubt.",
      "! Path to root certificate exceeds permitted length.",
      "! Het pad tot het stam certificaat overschrijdt de toegestane lengte."};
  final static String[] certUnreadableTexts =              {"! Das Zertifikat ist nicht lesbar und konnte nicht gepr&uuml;ft werden.",
      "! Certificate cannot be read: Validation failed.",
      "! Certificaat kan niet gelezen worden: Geldigverklaring mislukt."};
  final static String[] issuerKeyReferenceTexts =          {"! Die Referenz zum Schl&uuml;ssel des Ausstellerzertifikates passt nicht.",
      "! Reference to issuer certificate key corrupt.",
      "! De referentie tot de sleutel van het certificaat van de uitgever is corrupt."};
  final static String[] issuerSignatureValidTexts =        {"Das Zertifikat hat eine g&uuml;ltige Signatur vom Ausstellerzertifikat.",
      "Issuer's signature for certificate is valid.",
      "Het certificaat heeft een geldige signatuur van de certificaat uitgever."};
  /**
   * This differs from notAuthorizedToIssueTexts: here the permission could not be determined at
   * all, while there it was determined and found missing.
   */
  final static String[] authorizedToIssueCheckFailedTexts ={"! Es konnte nicht gepr&uuml;ft werden, ob das Zertifikat selbst Zertifikate ausstellen darf.",
      "! Cannot verify whether certificate is authorized to issue certificates.",
      "! Kan niet verifi?ren of het certificaat geautoriseerd is om zelf certificaten uit te geven."};
  final static String[] notAuthorizedToIssueTexts =        {"! Das Zertifikat ist nicht berechtigt, selbst Zertifikate auszustellen.",
      "! Certificate is not authorized to issue certificates.",
      "! Het certificaat is niet geautoriseerd zelf certificaten uit te geven."};
  /**
   * This is shown once the chain reaches a trusted root. issuerSignatureValidTexts and
   * selfSignatureValidTexts report the single links on the way.
   */
  final static String[] chainVerifiedTexts =               {"Die Zertifikatskette wurde bis zu einem vertrauensw&uuml;rdigen Wurzelzertifikat gepr&uuml;ft und ist g&uuml;ltig.",
      "Certificate chain has been verified up to trusted root certificate and is valid.",
      "Het certificaat pad werd tot aan een vertrouwenswaardig stam certificaat gecontroleerd en is geldig."};
  final static String[] issuerSignatureInvalidTexts =      {"! Das Zertifikat hat KEINE g&uuml;ltige Signatur vom Ausstellerzertifikat.",
      "! certfificate LACKS valid issuer certificate's signature.",
      "! Het certificaat heeft GEEN geldige signatuur van de certificaat uitgever."};
  final static String[] selfSignatureValidTexts =          {"Das Wurzelzertifikat hat eine g&uuml;ltige Signatur von sich selbst.",
      "Root certificate carries valid self-signature.",
      "Het stam certificaat heeft een geldige signatuur van zichzelf."};
  
  // signature info titles
  final static String[] signatureTimeLabels =              {"Signaturzeitpunkt lt. Unterzeichner", "Time of signature according to signer",
      "Tijd van de signatuur volgens de ondertekenaar"};
  /**
   * This explains a fallback. Without a signing time in the signature, certificate validity is
   * checked against the current date, so the outcome can change between runs.
   */
  final static String[] signatureTimeMissingTexts =        {"Der Signaturzeitpunkt wurde nicht in der Signatur gespeichert. Ersatzweise erfolgt die Zertifikatspr&uuml;fung daher f&uuml;r das heutige Datum.",
      "Time of signature has not been included. Certificate validation will hence be conducted with current date.",
      "De tijd van de signatuur is niet toegevoegd. De geldigverklaring van het certificaat zal zich omzetten naar de huidige datum."};
  final static String[] externalDataSignatureTexts =       {"Die Signatur bezieht sich auf externe Daten.",
      "Signature corresponds to external data.", "De signatuur is gerelateerd aan de externe data."};
  final static String[] signedDataContainedTexts =         {"Die signierten Daten sind in der Signatur enthalten.",
      "Signed data contained in signature.", "De signatuur bevat gesigneerde data."};
  final static String[] signatureModeLabels =              {"Signaturmodus", "Sign modus", "Signeer modus"};
  final static String[] signaturePdfTexts =                {"Die Signatur ist im PDF enthalten.", "Signature contained in PDF.",
      "De PDF document bevat de signatuur."};
  /**
   * This text and signedContentMismatchTexts report the comparison of signed content against the
   * supplied signature data. signedContentTypeTexts covers a content type that differs from the
   * expected one.
   */
  final static String[] signedContentMatchTexts =          {"Der Inhalt der signierten Daten stimmt mit den spezifizierten Signaturdaten &uuml;berein.",
      "The content of the signed data matches the specified signature data.",
      "De inhoud van de gesigneerde data is Stem de gespecificeerde signatuur dat op elkaar af."};
  final static String[] signatureXmlTexts =                {"Die Signatur ist im XML-Dokument enthalten.", "Signature contained in XML document.",
      "De XML document bevat de signatuur."};
  final static String[] signedContentMismatchTexts =       {"Der Inhalt der signierten Daten stimmt NICHT mit den spezifizierten Signaturdaten &uuml;berein.",
      "The content of the signed data does?NOT?match the specified signature data.",
      "De inhoud van de gesigneerde data is NIET Stem de gespecificeerde signatuur dat op elkaar af."};
  final static String[] signedContentTypeTexts =           {"Der Inhalt der signierten Daten hat nicht den erwarteten Typ.",
      "The content of the signed data does NOT have the expected type.", ""};
  /**
   * This entry and signatureUnvalidatedTexts hold identical text in every slot. The English text
   * ends with a colon, which suggests the caller appends a reason after it.
   */
  final static String[] signatureNotValidatedTexts =       {"Die G&uuml;ltigkeit der Signatur kann nicht festgestellt werden.",
      "Signature cannot be validated:", ""};
  final static String[] signatureUnvalidatedTexts =        {"Die G&uuml;ltigkeit der Signatur kann nicht festgestellt werden.",
      "Signature cannot be validated:", ""};
  final static String[] certificateClassLabels =           {"Zertifikatsklasse", "Certficate class", "Certificaat categorie"};
  final static String[] signatureValidRegulationTexts =    {"Bei der vorliegenenden Signatur handelt es sich um eine g&uuml;ltige Signatur entsprechend der Sicherheitsrichtlinien des Zertifikatsherausgebers.",
      "This signature is valid according to the certificate issuer's security regulations.",
      "Deze signatuur is geldig volgens de beveiligingsreglementen van de certificaat uitgever."};
  final static String[] signatureCertLimitationLabels =    {"Signaturzertifikatbeschr&auml;nkung", "Signature certificate's limitations",
      "Signatuur certificaat beperkingen"};
  final static String[] signatureCertLimitationTexts =     {"Das Signaturzertifikat bietet die M&ouml;glichkeit der Beschr&auml;nkung.",
      "Signature certificate's limitation is possible.", "Signatuur certificaat beperkingen mogelijk."};
  
  final static String[] partiallySignedDocumentTexts =     {"Die Signatur ist g&uuml;ltig f\u00fcr den signierten Teil des Dokuments. Das Dokument enth&auml;lt weiteren unsignierten Inhalt.",
      "The signature is valid and refers to the signied part of the document. However, the document contains additional, unsigned parts.",
      ""};
  
  // time stamp
  final static String[] timeStampTimeLabels =              {"Zeitstempelzeit", "Time from time stamp", "Tijd van Tijdstempel"};
  
  final static String[] timeStampRefersTexts =             {"Der Zeitstempel bezieht sich auf die gepr&uuml;fte Signatur.",
      "Time stamp refers to signature verified.", "Tijdstempel verwijst naar geverifieerde signatuur."};
  final static String[] timeStampNotRefersTexts =          {"! Der Zeitstempel bezieht sich NICHT auf die gepr&uuml;fte Signatur.",
      "! Time stamp does NOT refer to signature verified.",
      "! Tijdstempel verwijst NIET naar de geverifieerde signatuur."};
  
  // signature cert revocation info labels
  final static String[] signatureNotRevokedOnlineTexts =   {"Das Signaturzertifikat ist lt. Online-Abfrage beim Trustcenter nicht gesperrt.",
      "Signature certificate has not been revoked according to online verification at trust center.",
      "Signatuur certificaat is niet ingetrokken volgens de online verificatie bij het Trustcenter."};
  /**
   * This ends with a colon, and the CRL issue date is expected to follow it on the same report
   * line. signatureRevokedCrlTexts uses the same pattern.
   */
  final static String[] signatureNotRevokedCrlTexts =      {"Das Signaturzertifikat ist nicht gesperrt lt. Sperrliste vom:",
      "Signature certificate has not been revoked according to CRL issued:", ""};
  final static String[] signatureRevokedCrlTexts =         {"Das Signaturzertifikat ist gesperrt lt. Sperrliste vom:",
      "Signature certificate has been revoked according to CRL issued:", ""};
  final static String[] revocationTimeLabels =             {"Sperrzeitpunkt des Signaturzertifikates",
      "Time of revocation of signature certificate", "Tijdstip van revocatie van het signatuur certificaat"};
  /**
   * This is one of three mutually exclusive revocation outcomes. Revocation before the signing
   * time invalidates the signature. Revocation after it (revokedAfterSignatureTexts) is only a
   * warning that the signing time needs support. Revocation at an unknown time
   * (revokedUnknownTimeTexts) rejects all signatures of the certificate.
   */
  final static String[] revokedBeforeSignatureTexts =      {"! Die Signatur ist ung&uuml;ltig, da das Signaturzertifikat vor dem Signaturzeitpunkt gesperrt wurde.",
      "! Signature not valid due to revocation of certificate before time of signature.",
      "! Signatuur is niet geldig d.m.v. revocatie van het certificaat voor de tijd van de signatuur plaatsing."};
  final static String[] revokedAfterSignatureTexts =       {"Das Signaturzertifikat wurde gesperrt, jedoch erst nach dem Signaturzeitpunkt. Es ist zu pr&uuml;fen, ob der Signaturzeitpunkt hinreichend sicher bekannt ist. Z.B. durch einen Zeitstempel.",
      "Certificate has been revoked after time of signature. Time of signature should be verified, e.g. by its time stamp.",
      "Het certificaat is ingetrokken na het tijdstip van de signatuur. De tijd van de signatuur moet worden geverifieerd, bijvoorbeeld bij de Tijdstempel."};
  final static String[] revokedUnknownTimeTexts =          {"! Das Signaturzertifikat wurde gesperrt. Der Sperrzeitpunkt ist nicht bekannt. Daher sind alle Signaturen dieses Zertifikates abzulehnen.",
      "! Certificate has been revoked at unknown time: Cannot not accept any of this certificate's signatures.",
      "! Het certificaat is ingetrokken op een onbekend tijdstip: Hierdoor kunnen deze certificaat signaturen niet geaccepteerd worden."};
  /**
   * This outcome is deliberately provisional: the text tells the reader that a later check may
   * produce a different status.
   */
  final static String[] certUnknownAtTrustCenterTexts =    {"! Das Signaturzertifikat ist dem Trustcenter nicht bekannt. Evtl. wurde es noch nicht freigeschaltet. Alle Signaturen dieses Zertifikates sind zun&auml;chst abzulehnen. Bei einer sp&auml;teren erneuten Pr&uuml;fung k&ouml;nnte der Status ein anderer sein.",
      "! Signature certificate unknown at trust center. It may not have been activated yet. Cannot not accept any of this certificate's signatures. Certificate's status might change in the future.",
      "! Signatuur certificaat onbekend bij het Trustcenter. Het is mogelijk nog niet geactiveerd. Hierdoor kunnen deze certificaat signaturen niet geaccepteerd worden. De certificaat status verandert misschien in de toekomst."};
  /**
   * An online status answer obtained before the time being checked says nothing about revocation
   * at that time, so it is reported as unusable rather than as "not revoked".
   */
  final static String[] statusRequestPredatesTexts =       {"! Die Sperrabfrage beim Trustcenter wurde vor dem zu pr&uuml;fenden Zeitpunkt durchgef&uuml;hrt und ist daher unbrauchbar.",
      "! Certificate status request predates time of signature and is hence not applicable.",
      "! Certificaat status aanvraag dateert van de tijd waarop de signatuur is geplaatst en is vanaf nu niet meer toepasbaar."};
  /**
   * This is the neutral counterpart to signatureNotRevokedOnlineTexts, used when no online query
   * was made. It carries no "! " marker because it is a caveat rather than a failure.
   */
  final static String[] noStatusRequestTexts =             {"Es wurde keine Sperrabfrage beim Trustcenter durchgef&uuml;hrt. Es ist m&ouml;glich, dass das Signaturzertifikat zum Zeitpunkt der Signatur bereits gesperrt war.",
      "No online certificate status request has been issued. Certificate may have been revoked at time of signature.",
      "Er is geen online certificaat status aanvraag uitgegeven. Het certificaat kan ingetrokken zijn op de tijd van de signatuur."};
  
  // Status messages signature vs. all signatures
  final static String[] signatureInvalidTexts =            {"! Die Signatur ist UNG&Uuml;LTIG.", "! Signature NOT valid.",
      "! Signatuur niet geldig."};
  /**
   * The English and Dutch summaries have no final full stop, unlike the German text and most other
   * entries.
   */
  final static String[] allSignaturesValidTexts =          {"Alle Signaturen sind g&uuml;ltig.", "All signatures are valid", "Signatuuren geldig"};
  final static String[] notAllSignaturesValidTexts =       {"Nicht alle Signaturen sind g&uuml;ltig.", "Not all Signatures are valid",
      "Signatuuren NIET geldig"};
  
  // Status messages: signature not qualified 
  final static String[] signatureNotQualifiedTexts =       {"! Die Signatur ist nicht qualifiziert.", "! The signature is not qualified.",
      "! Signatuur is niet gekwalificeerd volgens de WEH (Wet Elektronische Handtekening)."};
  final static String[] certNotNonRepudiationTexts =       {"! Das Signaturzertifikat ist nicht f&uuml;r unleugbare Signaturen geeignet.",
      "! The signature certificate is not suitable for non-repudiation signatures.", ""};
  
  // OCSP responses
  final static String[] ocspNoReliableInfoTexts =          {"Dem OCSP-Responder liegen keine zuverl&auml;ssigen Informationen &uuml;ber das zu pr&uuml;fende Zertifikat mehr vor.",
      "The OCSP responder does not have reliable information about the certificate to be checked any more.", ""};
  final static String[] ocspResponseNotMatchingTexts =     {"Die Auskunft des OCSP-Responders bezieht sich nicht auf das zu pr&uuml;fende Zertifikat.",
      "The response of the OCSP responder does not refer to the certificate to be checked.", ""};
  final static String[] ocspSignatureInvalidTexts =        {"Die Signatur der OCSP-Auskunft ist ung&uuml;ltig.",
      "The signature of the OCSP response is invalid.", ""};
  final static String[] ocspNotAuthorizedTexts =           {"Der OCSP-Responder ist lt. seinem Zertifikat nicht berechtigt, Sperrausk&uuml;nfte zu erteilen.",
      "According to its certificate the OCSP responder is not allowed to give revocation information.", ""};
  
  // other report lines
  final static String[] verificationCompleteTexts =        {"Die Signaturpr&uuml;fung wurde erfolgreich abgeschlossen. Die Signatur ist g&uuml;ltig und geh&ouml;rt zu einem vertrauensw&uuml;rdigen Zertifikat.",
      "Verification of signature has been completed. Signature is valid and corresponds to a trusted certificate.",
      "De Verificatie van de signatuur is afgerond. Signatuur is geldig en komt overeen met een vertrouwd certificaat."};
  final static String[] statusRequestTimeLabels =          {"Zeitpunkt der Sperrabfrage", "Time of certificate status request",
      "Tijd van certificaat status aanvraag"};
  final static String[] currentDocumentFileNameLabels =    {"aktueller Dokumentdateiname", "Current document file name",
      "Actuele document bestandsnaam"};
  final static String[] signerDocumentFileNameLabels =     {"Dokumentdateiname lt. Unterzeichner", "Document file name according to signer",
      "Document bestandsnaam according to signer"};
  /**
   * The three file-name labels distinguish the current name, the name recorded by the signer, and
   * the signature file, so the two document names can be compared side by side.
   */
  final static String[] signatureFileNameLabels =          {"Signaturdateiname", "Signature document file name", "Signatuur document bestandsnaam"};
  final static String[] signerCertPseudonymTexts =         {"Das Unterzeichnerzertifikat wurde auf ein Pseudonym ausgestellt.",
      "Signer's certificate has been issued to a pseudonym.",
      "Het certificaat van de ondertekenaar is uitgegeven aan een pseudoniem."};
  
  final static String[] signatureAlgorithmLabels =         {"Signaturalgorithmus", "Signature algorithm", "Signatuur algoritme"};
  /**
   * Label for a numeric value measured in bits, not bytes.
   */
  final static String[] keyLengthLabels =                  {"Schl&uuml;ssell&auml;nge in Bits", "Key length in bits", "Sleutel lengte in bits"};
  final static String[] signatureDetailsLabels =           {"Signaturdetails", "Signature details", "Signatuur details"};
  
  // titles for certificate info boxes
  final static String[] timeStampVerificationLabels =      {"Zeitstempelpr&uuml;fung", "Time stamp verification", "Time stamp verificatie"};
  final static String[] signatureChainVerificationLabels = {"Signaturzertifikatskettenpr&uuml;fung", "Verification of signature certificate chain",
      "Verificatie van het signatuur certificaat pad"};
  /**
   * This is the attribute-certificate counterpart of signatureChainVerificationLabels. Both are
   * box titles rather than report lines.
   */
  final static String[] attributeChainVerificationLabels = {"Attributszertifikatskettenpr&uuml;fung", "Verification of attribute certificate chain",
      "Verificatie van het attribuut certificaat pad"};
  final static String[] signatureCertDetailsLabels =       {"Signaturzertifikatdetails", "Signature certificate details",
      "Signatuur certificaat details"};
  final static String[] onlineRevocationRequestLabels =    {"Online-Sperrabfrage f&uuml;r Signaturzertifikat",
      "Online signature certificate status request", "Online signatuur certificaat status aanvraag"};

  final static String[] overallResultLabels =              {"Gesamtergebnis", "Verification result", "Verificatie resultaat"};
  final static String[] crlCheckLabels =                   {"Sperrlisten-Pr&uuml;fung f&uuml;r Signaturzertifikat",
      "CRL check for signature certificate", ""};
  /**
   * The German label ends with two spaces. Trailing whitespace is part of the string and appears
   * in the output unless the caller trims it.
   */
  final static String[] hashTreeCheckLabels =              {"Pr&uuml;fung des Hashwertbaumes zur Beweiskrafterhaltung einer Signatur  ",
      "Hash tree check to maintain the authenticity of a signature algorithm", ""};
  /**
   * This extends hashTreeCheckLabels with a suffix after the colon, so the two labels should be
   * changed together.
   */
  final static String[] hashTreeAlgorithmCheckLabels =     {"Pr&uuml;fung des Hashwertbaumes zur Beweiskrafterhaltung einer Signatur: Beweiskrafterhaltung des Hashwertalgorithmus",
      "Hash tree check to maintain the authenticity of a signature algorithm: Hash algorithm", ""};

  
  // -----------------------------------
  // Other language specific definitions
  // -----------------------------------
  private static int counter = 0; // index of the language entry used in the arrays
  /**
   * Order fixes the index for every table in this class: position 0 is German ("de"), 1 is English
   * ("en") and 2 is Dutch ("nl"). A new language must be appended here and to every array at the
   * same position, or lookups return text in the wrong language or run past the end of shorter
   * arrays.
   */
  private static final String[] languageCodes = {"de", "en", "nl"};
  /**
   * Only the German slot holds text. Indexing with the English or Dutch position yields an empty
   * label, so callers must not rely on a visible caption for those languages.
   */
  static final String[] insuranceNumberLabel =    {"Versicherungsnummer", "", ""};  

}
