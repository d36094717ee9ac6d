package welroren.secsignersigg;

import java.util.Hashtable;

// Localized message tables used for certificate and signature verification results (German, English, Dutch).
class VerificationMessages extends Messages
{
  // ------------------------------
  // Language specific messages
  // ------------------------------
  
  // Lines used in the entries in the verification report
  static final String[] signatureVerificationDateLabels =  {"Datum der Signaturpr&uuml;fung", "Date of signature verification",
      "Datum van de signatuur verificatie"};
  /**
   * The texts carry HTML character entities such as &uuml; instead of the plain characters.
   * Whatever shows them must render or decode HTML, or the entities appear literally.
   */
  /**
   * One text per language, in the same order as languageCodes.
   */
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
   * The Dutch entry here is empty, as in several arrays below. Any new array still needs all three
   * positions, so that an index taken from languageCodes stays in bounds.
   */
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
  
  /**
   * Entries starting with "! " are the warning and failure texts of this table, as opposed to
   * labels and positive results.
   */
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
   * Every message array below is indexed by position in this array, so entry 0 is German, 1 is
   * English and 2 is Dutch. A new language must be appended here and given a matching slot in
   * every array, or lookups for it run past the array end.
   */
  // Language codes in the order of the entries of each text array
  /**
   * Fixes the column order of every message array in this class: index 0 is German, 1 is
   * English, 2 is Dutch. Adding a language means appending a code here and one more entry to
   * every array. Reordering the codes would silently show each text in the wrong language.
   */
  /**
   * The position of each code is the language index used by setLanguage and getMessage. The order
   * must match the column order of every message array and of validSinceTexts and
   * insuranceNumberLabel. Reordering these codes would shift every lookup to another language.
   */
  /**
   * Order fixes the index for every table in this class: position 0 is German ("de"), 1 is English
   * ("en") and 2 is Dutch ("nl"). A new language must be appended here and to every array at the
   * same position, or lookups return text in the wrong language or run past the end of shorter
   * arrays.
   */
  private static final String[] languageCodes = {"de", "en", "nl"};
  /**
   * Only the German text is filled in. The English and Dutch slots are empty strings, so a lookup
   * in those languages yields an empty text unless the caller falls back.
   */
  /**
   * Only the German entry is filled. A lookup for English or Dutch returns an empty string
   * rather than failing, so callers see a blank label.
   */
  /**
   * One label per language, in the same order as languageCodes. Only the first entry has text;
   * the others are empty strings.
   */
  /**
   * Only the German slot holds text. Indexing with the English or Dutch position yields an empty
   * label, so callers must not rely on a visible caption for those languages.
   */
  static final String[] insuranceNumberLabel =    {"Versicherungsnummer", "", ""};  


/**
 * Texts for the verification report in German, English and Dutch.
 */

    /**
     * Every array holds one text per language at a fixed index: 0 is German, 1 is English and 2 is
     * Dutch. A new entry needs all three slots, even if a slot is empty, so the index stays valid
     * for every language.
     */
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

// Message text arrays for verification results and labels: German text, English text, and a third, empty slot.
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

/**
 * Holds the user-visible texts, one array per message with one entry per language, in the order
 * set by languageCodes. An empty string marks a language with no text for that message.
 */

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
 * Message texts in German, English and Dutch, registered in the message table
 * under their numeric message keys.
 */
  /**
   * Puts every text array into messageTable under its numeric key. Keys are boxed as Integer, so a
   * lookup must pass an Integer (or a value boxed to one) with the same number.
   */
  static void registerMessages()
  {
    // Keys starting with 600 belong to the texts declared in this class for certificate and
    // signature verification.
    VerificationMessages.messageTable.put(new Integer(60000001), validSinceTexts);
    VerificationMessages.messageTable.put(new Integer(60000002), validUntilTexts);
    VerificationMessages.messageTable.put(new Integer(60000003), validityCheckTimeTexts);
    VerificationMessages.messageTable.put(new Integer(60006000), notValidAtCheckTexts);
    // The puts are not in strictly ascending key order. Since every key is distinct, the order of
    // the calls does not change the table's contents.
    VerificationMessages.messageTable.put(new Integer(60000005), validityPeriodTexts);
    VerificationMessages.messageTable.put(new Integer(60005000), pseudonymTexts);
    VerificationMessages.messageTable.put(new Integer(60005001), ellipticCurveTexts);
    VerificationMessages.messageTable.put(new Integer(60000007), issuerLabels);
    VerificationMessages.messageTable.put(new Integer(60001000), holderLabels);
    VerificationMessages.messageTable.put(new Integer(60001012), professionLabels);
    VerificationMessages.messageTable.put(new Integer(60001016), organizationLabels);
    VerificationMessages.messageTable.put(new Integer(60001017), organizationalUnitLabels);
    VerificationMessages.messageTable.put(new Integer(60006031), signerCertNotForSigningTexts);
    VerificationMessages.messageTable.put(new Integer(60006037), timeStampSignerCertTexts);
    VerificationMessages.messageTable.put(new Integer(60006001), multipleAuthorityKeyIdTexts);
    VerificationMessages.messageTable.put(new Integer(60006002), multipleSubjectKeyIdTexts);
    VerificationMessages.messageTable.put(new Integer(60006003), issuerCertMissingTexts);
    VerificationMessages.messageTable.put(new Integer(60000012), typeLabels);
    VerificationMessages.messageTable.put(new Integer(60000013), serialNumberLabels);
    VerificationMessages.messageTable.put(new Integer(60006004), untrustedRootCertTexts);
    VerificationMessages.messageTable.put(new Integer(60006005), rootHashMissingTexts);
    VerificationMessages.messageTable.put(new Integer(60006006), pathLengthExceededTexts);
    VerificationMessages.messageTable.put(new Integer(60006007), certUnreadableTexts);
    VerificationMessages.messageTable.put(new Integer(60006008), issuerKeyReferenceTexts);
    VerificationMessages.messageTable.put(new Integer(60000020), issuerSignatureValidTexts);
    VerificationMessages.messageTable.put(new Integer(60006009), authorizedToIssueCheckFailedTexts);
    VerificationMessages.messageTable.put(new Integer(60006010), notAuthorizedToIssueTexts);
    VerificationMessages.messageTable.put(new Integer(60000024), chainVerifiedTexts);
    VerificationMessages.messageTable.put(new Integer(60006011), issuerSignatureInvalidTexts);
    VerificationMessages.messageTable.put(new Integer(60000027), selfSignatureValidTexts);
    VerificationMessages.messageTable.put(new Integer(60001001), signatureTimeLabels);
    VerificationMessages.messageTable.put(new Integer(60005002), signatureTimeMissingTexts);
    VerificationMessages.messageTable.put(new Integer(60000030), externalDataSignatureTexts);
    VerificationMessages.messageTable.put(new Integer(60000031), signedDataContainedTexts);
    VerificationMessages.messageTable.put(new Integer(60000032), signatureModeLabels);
    VerificationMessages.messageTable.put(new Integer(60000034), signaturePdfTexts);
    VerificationMessages.messageTable.put(new Integer(60000035), signedContentMatchTexts);
    VerificationMessages.messageTable.put(new Integer(60000036), signatureXmlTexts);
    VerificationMessages.messageTable.put(new Integer(60006021), signedContentMismatchTexts);
    VerificationMessages.messageTable.put(new Integer(60006040), signedContentTypeTexts);
    VerificationMessages.messageTable.put(new Integer(60006027), signatureNotValidatedTexts);
    VerificationMessages.messageTable.put(new Integer(60006029), signatureUnvalidatedTexts);
    VerificationMessages.messageTable.put(new Integer(60001002), certificateClassLabels);
    VerificationMessages.messageTable.put(new Integer(60001010), signatureValidRegulationTexts);
    VerificationMessages.messageTable.put(new Integer(60005003), signatureCertLimitationLabels);
    VerificationMessages.messageTable.put(new Integer(60005008), signatureCertLimitationTexts);
    VerificationMessages.messageTable.put(new Integer(60005009), partiallySignedDocumentTexts);
    VerificationMessages.messageTable.put(new Integer(60001003), timeStampTimeLabels);
    VerificationMessages.messageTable.put(new Integer(60000033), timeStampRefersTexts);
    VerificationMessages.messageTable.put(new Integer(60006012), timeStampNotRefersTexts);
    VerificationMessages.messageTable.put(new Integer(60004000), signatureNotRevokedOnlineTexts);
    VerificationMessages.messageTable.put(new Integer(60004004), signatureNotRevokedCrlTexts);
    VerificationMessages.messageTable.put(new Integer(60006026), signatureRevokedCrlTexts);
    VerificationMessages.messageTable.put(new Integer(60005004), revocationTimeLabels);
    VerificationMessages.messageTable.put(new Integer(60006013), revokedBeforeSignatureTexts);
    VerificationMessages.messageTable.put(new Integer(60005005), revokedAfterSignatureTexts);
    VerificationMessages.messageTable.put(new Integer(60006014), revokedUnknownTimeTexts);
    VerificationMessages.messageTable.put(new Integer(60006015), certUnknownAtTrustCenterTexts);
    VerificationMessages.messageTable.put(new Integer(60006016), statusRequestPredatesTexts);
    VerificationMessages.messageTable.put(new Integer(60005006), noStatusRequestTexts);
    VerificationMessages.messageTable.put(new Integer(60006017), signatureInvalidTexts);
    VerificationMessages.messageTable.put(new Integer(60004006), allSignaturesValidTexts);
    VerificationMessages.messageTable.put(new Integer(60006039), notAllSignaturesValidTexts);
    VerificationMessages.messageTable.put(new Integer(60006030), signatureNotQualifiedTexts);
    VerificationMessages.messageTable.put(new Integer(60006032), certNotNonRepudiationTexts);
    VerificationMessages.messageTable.put(new Integer(60006033), ocspNoReliableInfoTexts);
    VerificationMessages.messageTable.put(new Integer(60006034), ocspResponseNotMatchingTexts);
    VerificationMessages.messageTable.put(new Integer(60006035), ocspSignatureInvalidTexts);
    VerificationMessages.messageTable.put(new Integer(60006036), ocspNotAuthorizedTexts);
    VerificationMessages.messageTable.put(new Integer(60004001), verificationCompleteTexts);
    VerificationMessages.messageTable.put(new Integer(60001004), statusRequestTimeLabels);
    VerificationMessages.messageTable.put(new Integer(60001005), currentDocumentFileNameLabels);
    VerificationMessages.messageTable.put(new Integer(60001014), signerDocumentFileNameLabels);
    VerificationMessages.messageTable.put(new Integer(60001006), signatureFileNameLabels);
    VerificationMessages.messageTable.put(new Integer(60001007), signatureVerificationDateLabels);
    VerificationMessages.messageTable.put(new Integer(60005007), signerCertPseudonymTexts);
    VerificationMessages.messageTable.put(new Integer(60000051), signatureAlgorithmLabels);
    VerificationMessages.messageTable.put(new Integer(60000052), keyLengthLabels);
    VerificationMessages.messageTable.put(new Integer(60002000), signatureDetailsLabels);
    VerificationMessages.messageTable.put(new Integer(60002001), timeStampVerificationLabels);
    VerificationMessages.messageTable.put(new Integer(60002002), signatureChainVerificationLabels);
    VerificationMessages.messageTable.put(new Integer(60002003), attributeChainVerificationLabels);
    VerificationMessages.messageTable.put(new Integer(60002004), signatureCertDetailsLabels);
    VerificationMessages.messageTable.put(new Integer(60002005), onlineRevocationRequestLabels);
    VerificationMessages.messageTable.put(new Integer(60002006), overallResultLabels);
    VerificationMessages.messageTable.put(new Integer(60002007), crlCheckLabels);
    VerificationMessages.messageTable.put(new Integer(60002008), hashTreeCheckLabels);
    VerificationMessages.messageTable.put(new Integer(60002009), hashTreeAlgorithmCheckLabels);
    VerificationMessages.messageTable.put(new Integer(60002010), hashTreeCipherCheck);
    VerificationMessages.messageTable.put(new Integer(60002011), hashTreeTimestampCheck);
    VerificationMessages.messageTable.put(new Integer(60002012), resultForSigner);
    VerificationMessages.messageTable.put(new Integer(60002013), signatureDetailsForSigner);
    VerificationMessages.messageTable.put(new Integer(60004005), validEvidenceRecordNote);
    VerificationMessages.messageTable.put(new Integer(60006028), invalidEvidenceRecordNote);
    VerificationMessages.messageTable.put(new Integer(60000070), hashValueInTree);
    VerificationMessages.messageTable.put(new Integer(60000071), details);
    VerificationMessages.messageTable.put(new Integer(60001013), archiveTimestampCheck);
    VerificationMessages.messageTable.put(new Integer(60006018), calculatedHashMismatch);
    VerificationMessages.messageTable.put(new Integer(60000053), calculatedHashMatch);
    VerificationMessages.messageTable.put(new Integer(60006019), signerHashMismatch);
    VerificationMessages.messageTable.put(new Integer(60001008), documentSizeInBytes);
    VerificationMessages.messageTable.put(new Integer(60001015), hashAlgorithm);
    VerificationMessages.messageTable.put(new Integer(60003000), verificationReportSignature);
    VerificationMessages.messageTable.put(new Integer(60003001), verificationReportEvidenceRecord);
    VerificationMessages.messageTable.put(new Integer(60001009), verificationComponentVersion);
    VerificationMessages.messageTable.put(new Integer(60004002), timestampMatchesSignatureValid);
    VerificationMessages.messageTable.put(new Integer(60006020), timestampSignatureInvalid);
    VerificationMessages.messageTable.put(new Integer(60004008), timestampMatchesDocumentValid);
    VerificationMessages.messageTable.put(new Integer(60006041), timestampDocumentInvalid);
    VerificationMessages.messageTable.put(new Integer(60000042), timestampReferencesDocument);
    VerificationMessages.messageTable.put(new Integer(60004009), evidenceRecordValid);
    // Keys starting with 610 cover certificate roles, OCSP handling and evidence-record algorithm
    // checks.
    VerificationMessages.messageTable.put(new Integer(61000001), issuedByIssuerUnknown);
    VerificationMessages.messageTable.put(new Integer(61000002), issuedByIssuer);
    VerificationMessages.messageTable.put(new Integer(61000003), issuedBySelf);
    VerificationMessages.messageTable.put(new Integer(61000004), userCertificate);
    VerificationMessages.messageTable.put(new Integer(61000005), issuerCertificate);
    VerificationMessages.messageTable.put(new Integer(61000006), attributeCertificate);
    VerificationMessages.messageTable.put(new Integer(61000007), reportFileSuffixes);
    VerificationMessages.messageTable.put(new Integer(61000008), noCertificateToCheck);
    VerificationMessages.messageTable.put(new Integer(61000009), nullOcspObject);
    VerificationMessages.messageTable.put(new Integer(61000010), noOcspIssuerInfo);
    VerificationMessages.messageTable.put(new Integer(61000011), noOcspTypeForIssuer);
    VerificationMessages.messageTable.put(new Integer(61000012), unknownOcspType);
    VerificationMessages.messageTable.put(new Integer(61000013), certificateValidationVerifier);
    VerificationMessages.messageTable.put(new Integer(61000014), ocspResponderTrustedCert);
    VerificationMessages.messageTable.put(new Integer(61000015), reportFileSuffixesAlt);
    VerificationMessages.messageTable.put(new Integer(61000016), onlineRevocationCheckImpossible);
    VerificationMessages.messageTable.put(new Integer(60004003), certificateVerificationCompleted);
    VerificationMessages.messageTable.put(new Integer(60006022), certificateInvalid);
    VerificationMessages.messageTable.put(new Integer(60006023), verificationReportTitle);
    VerificationMessages.messageTable.put(new Integer(60006024), ocspWrongRequestNumber);
    VerificationMessages.messageTable.put(new Integer(60006025), certificateRevoked);
    VerificationMessages.messageTable.put(new Integer(60004007), evidenceRecordValidAndMatches);
    VerificationMessages.messageTable.put(new Integer(60006038), evidenceRecordInvalidOrMismatch);
    VerificationMessages.messageTable.put(new Integer(60006042), wrongParametersInXml);
    VerificationMessages.messageTable.put(new Integer(61010001), algorithmsValidAtCheckDate);
    VerificationMessages.messageTable.put(new Integer(61010002), timestampChainValidatesAtCheck);
    VerificationMessages.messageTable.put(new Integer(61010003), hashAlgorithmValidAtCheck);
    VerificationMessages.messageTable.put(new Integer(61010004), evidenceRecordValidatesHashAlgorithm);
    VerificationMessages.messageTable.put(new Integer(61010005), expiredHashAlgorithmNotValidated);
    VerificationMessages.messageTable.put(new Integer(61010006), keyAlgorithmValidAtCheck);
    VerificationMessages.messageTable.put(new Integer(61010007), firstTimestampValidatesKeyAlgorithm);
    VerificationMessages.messageTable.put(new Integer(61010008), timestampChainValidatesKeyAlgorithm);
    VerificationMessages.messageTable.put(new Integer(61010009), expiredKeyAlgorithmNotValidated);
    VerificationMessages.messageTable.put(new Integer(61010010), evidenceRecordValidatesTimestamp);
    VerificationMessages.messageTable.put(new Integer(61010011), timestampNotValidated);
    VerificationMessages.messageTable.put(new Integer(61010012), keyAlgorithmExpiredBeforeTimestamp);
    VerificationMessages.messageTable.put(new Integer(61010013), hashAlgorithmExpiredBeforeTimestamp);
    VerificationMessages.messageTable.put(new Integer(61010014), checkResultForEvidenceRecord);
    VerificationMessages.messageTable.put(new Integer(61010015), firstTimeHashAlgorithmInvalid);
    VerificationMessages.messageTable.put(new Integer(61010016), firstTimestampHashAlgorithmInvalid);
    VerificationMessages.messageTable.put(new Integer(61010017), rootHashReferencedByFurtherTimestamps);
    VerificationMessages.messageTable.put(new Integer(61010018), evidenceRecordValidatesKeyChainTimestamp);
    VerificationMessages.messageTable.put(new Integer(61010019), evidenceRecordValidatesSignatureHash);
    VerificationMessages.messageTable.put(new Integer(61010020), signatureHashAlgorithmInvalid);
    VerificationMessages.messageTable.put(new Integer(61010021), timestampReferencedByAnotherRecord);
    VerificationMessages.messageTable.put(new Integer(61010100), missingInSeparator);
    VerificationMessages.messageTable.put(new Integer(61010101), inSeparator);
    VerificationMessages.messageTable.put(new Integer(61010102), hasNoContent);
    VerificationMessages.messageTable.put(new Integer(61010103), missingInSignerCertificate);
    VerificationMessages.messageTable.put(new Integer(61010104), differentFromSignerCertificate);
    VerificationMessages.messageTable.put(new Integer(61010105), faultyAttributeValue);
    // From here on the arrays come from CommonMessageTexts. They are registered under the same
    // number that ends each field name, and the two must be kept equal when one is renamed or
    // renumbered.
    VerificationMessages.messageTable.put(new Integer(10000002), CommonMessageTexts.texts10000002);
    VerificationMessages.messageTable.put(new Integer(10000003), CommonMessageTexts.texts10000003);
    VerificationMessages.messageTable.put(new Integer(10000007), CommonMessageTexts.texts10000007);
    VerificationMessages.messageTable.put(new Integer(10000009), CommonMessageTexts.texts10000009);
    VerificationMessages.messageTable.put(new Integer(10000010), CommonMessageTexts.texts10000010);
    VerificationMessages.messageTable.put(new Integer(10000013), CommonMessageTexts.texts10000013);
    VerificationMessages.messageTable.put(new Integer(10000014), CommonMessageTexts.texts10000014);
    VerificationMessages.messageTable.put(new Integer(10000015), CommonMessageTexts.texts10000015);
    VerificationMessages.messageTable.put(new Integer(10000016), CommonMessageTexts.texts10000016);
    VerificationMessages.messageTable.put(new Integer(10010002), CommonMessageTexts.texts10010002);
    VerificationMessages.messageTable.put(new Integer(10010003), CommonMessageTexts.texts10010003);
    VerificationMessages.messageTable.put(new Integer(10010005), CommonMessageTexts.texts10010005);
    VerificationMessages.messageTable.put(new Integer(10010007), CommonMessageTexts.texts10010007);
    VerificationMessages.messageTable.put(new Integer(10010008), CommonMessageTexts.texts10010008);
    VerificationMessages.messageTable.put(new Integer(10020000), CommonMessageTexts.texts10020000);
    VerificationMessages.messageTable.put(new Integer(10020001), CommonMessageTexts.texts10020001);
    VerificationMessages.messageTable.put(new Integer(10020002), CommonMessageTexts.texts10020002);
    VerificationMessages.messageTable.put(new Integer(10020003), CommonMessageTexts.texts10020003);
    VerificationMessages.messageTable.put(new Integer(10020004), CommonMessageTexts.texts10020004);
    VerificationMessages.messageTable.put(new Integer(10020005), CommonMessageTexts.texts10020005);
    VerificationMessages.messageTable.put(new Integer(10020007), CommonMessageTexts.texts10020007);
    VerificationMessages.messageTable.put(new Integer(10020008), CommonMessageTexts.texts10020008);
    VerificationMessages.messageTable.put(new Integer(10020014), CommonMessageTexts.texts10020014);
    VerificationMessages.messageTable.put(new Integer(10020015), CommonMessageTexts.texts10020015);
    VerificationMessages.messageTable.put(new Integer(10020017), CommonMessageTexts.texts10020017);
    VerificationMessages.messageTable.put(new Integer(10020101), CommonMessageTexts.texts10020101);
    VerificationMessages.messageTable.put(new Integer(10020103), CommonMessageTexts.texts10020103);
    VerificationMessages.messageTable.put(new Integer(10020104), CommonMessageTexts.texts10020104);
    VerificationMessages.messageTable.put(new Integer(10020105), CommonMessageTexts.texts10020105);
    VerificationMessages.messageTable.put(new Integer(10020106), CommonMessageTexts.texts10020106);
    VerificationMessages.messageTable.put(new Integer(10020107), CommonMessageTexts.texts10020107);
    VerificationMessages.messageTable.put(new Integer(10020108), CommonMessageTexts.texts10020108);
    VerificationMessages.messageTable.put(new Integer(10030001), CommonMessageTexts.texts10030001);
    VerificationMessages.messageTable.put(new Integer(10030002), CommonMessageTexts.texts10030002);
    VerificationMessages.messageTable.put(new Integer(10030008), CommonMessageTexts.texts10030008);
    VerificationMessages.messageTable.put(new Integer(10030010), CommonMessageTexts.texts10030010);
    VerificationMessages.messageTable.put(new Integer(10030011), CommonMessageTexts.texts10030011);
    VerificationMessages.messageTable.put(new Integer(10040003), CommonMessageTexts.texts10040003);
    VerificationMessages.messageTable.put(new Integer(10040006), CommonMessageTexts.texts10040006);
    VerificationMessages.messageTable.put(new Integer(10040007), CommonMessageTexts.texts10040007);
    VerificationMessages.messageTable.put(new Integer(10040009), CommonMessageTexts.texts10040009);
    VerificationMessages.messageTable.put(new Integer(10040011), CommonMessageTexts.texts10040011);
    VerificationMessages.messageTable.put(new Integer(10040013), CommonMessageTexts.texts10040013);
    VerificationMessages.messageTable.put(new Integer(10040014), CommonMessageTexts.texts10040014);
    VerificationMessages.messageTable.put(new Integer(10040015), CommonMessageTexts.texts10040015);
    VerificationMessages.messageTable.put(new Integer(10040016), CommonMessageTexts.texts10040016);
    VerificationMessages.messageTable.put(new Integer(10040018), CommonMessageTexts.texts10040018);
    VerificationMessages.messageTable.put(new Integer(10040020), CommonMessageTexts.texts10040020);
    VerificationMessages.messageTable.put(new Integer(10040021), CommonMessageTexts.texts10040021);
    VerificationMessages.messageTable.put(new Integer(10040022), CommonMessageTexts.texts10040022);
    VerificationMessages.messageTable.put(new Integer(10040023), CommonMessageTexts.texts10040023);
    VerificationMessages.messageTable.put(new Integer(10040024), CommonMessageTexts.texts10040024);
    VerificationMessages.messageTable.put(new Integer(10040025), CommonMessageTexts.texts10040025);
    VerificationMessages.messageTable.put(new Integer(10040026), CommonMessageTexts.texts10040026);
    VerificationMessages.messageTable.put(new Integer(10040027), CommonMessageTexts.texts10040027);
    VerificationMessages.messageTable.put(new Integer(10040028), CommonMessageTexts.texts10040028);
    VerificationMessages.messageTable.put(new Integer(10040029), CommonMessageTexts.texts10040029);
    VerificationMessages.messageTable.put(new Integer(10050001), CommonMessageTexts.texts10050001);
    VerificationMessages.messageTable.put(new Integer(10050002), CommonMessageTexts.texts10050002);
    VerificationMessages.messageTable.put(new Integer(10050010), CommonMessageTexts.texts10050010);
    VerificationMessages.messageTable.put(new Integer(10050011), CommonMessageTexts.texts10050011);
    VerificationMessages.messageTable.put(new Integer(10050014), CommonMessageTexts.texts10050014);
    VerificationMessages.messageTable.put(new Integer(10050015), CommonMessageTexts.texts10050015);
    VerificationMessages.messageTable.put(new Integer(10050017), CommonMessageTexts.texts10050017);
    VerificationMessages.messageTable.put(new Integer(10060007), CommonMessageTexts.texts10060007);
    VerificationMessages.messageTable.put(new Integer(10070001), CommonMessageTexts.texts10070001);
    VerificationMessages.messageTable.put(new Integer(10070012), CommonMessageTexts.texts10070012);
    VerificationMessages.messageTable.put(new Integer(10070015), CommonMessageTexts.texts10070015);
    VerificationMessages.messageTable.put(new Integer(10090008), CommonMessageTexts.texts10090008);
    VerificationMessages.messageTable.put(new Integer(10090009), CommonMessageTexts.texts10090009);
    VerificationMessages.messageTable.put(new Integer(10100000), CommonMessageTexts.texts10100000);
    VerificationMessages.messageTable.put(new Integer(10100001), CommonMessageTexts.texts10100001);
    VerificationMessages.messageTable.put(new Integer(10100002), CommonMessageTexts.texts10100002);
    VerificationMessages.messageTable.put(new Integer(10100003), CommonMessageTexts.texts10100003);
    VerificationMessages.messageTable.put(new Integer(10100004), CommonMessageTexts.texts10100004);
    VerificationMessages.messageTable.put(new Integer(10100005), CommonMessageTexts.texts10100005);
    VerificationMessages.messageTable.put(new Integer(10100006), CommonMessageTexts.texts10100006);
    VerificationMessages.messageTable.put(new Integer(10100007), CommonMessageTexts.texts10100007);
    VerificationMessages.messageTable.put(new Integer(10100008), CommonMessageTexts.texts10100008);
    VerificationMessages.messageTable.put(new Integer(10100009), CommonMessageTexts.texts10100009);
    VerificationMessages.messageTable.put(new Integer(10100010), CommonMessageTexts.texts10100010);
    VerificationMessages.messageTable.put(new Integer(10100011), CommonMessageTexts.texts10100011);
    VerificationMessages.messageTable.put(new Integer(10100012), CommonMessageTexts.texts10100012);
    VerificationMessages.messageTable.put(new Integer(10100013), CommonMessageTexts.texts10100013);
    VerificationMessages.messageTable.put(new Integer(10100014), CommonMessageTexts.texts10100014);
    VerificationMessages.messageTable.put(new Integer(10100015), CommonMessageTexts.texts10100015);
    VerificationMessages.messageTable.put(new Integer(10100016), CommonMessageTexts.texts10100016);
    VerificationMessages.messageTable.put(new Integer(10100017), CommonMessageTexts.texts10100017);
    VerificationMessages.messageTable.put(new Integer(10100018), CommonMessageTexts.texts10100018);
    VerificationMessages.messageTable.put(new Integer(10100019), CommonMessageTexts.texts10100019);
    VerificationMessages.messageTable.put(new Integer(10100020), CommonMessageTexts.texts10100020);
    VerificationMessages.messageTable.put(new Integer(10100021), CommonMessageTexts.texts10100021);
    VerificationMessages.messageTable.put(new Integer(10100022), CommonMessageTexts.texts10100022);
    VerificationMessages.messageTable.put(new Integer(10100023), CommonMessageTexts.texts10100023);
    VerificationMessages.messageTable.put(new Integer(10100024), CommonMessageTexts.texts10100024);
    VerificationMessages.messageTable.put(new Integer(10100025), CommonMessageTexts.texts10100025);
    VerificationMessages.messageTable.put(new Integer(10100026), CommonMessageTexts.texts10100026);
    VerificationMessages.messageTable.put(new Integer(10100027), CommonMessageTexts.texts10100027);
    VerificationMessages.messageTable.put(new Integer(10100028), CommonMessageTexts.texts10100028);
    VerificationMessages.messageTable.put(new Integer(10100029), CommonMessageTexts.texts10100029);
    VerificationMessages.messageTable.put(new Integer(10100030), CommonMessageTexts.texts10100030);
    VerificationMessages.messageTable.put(new Integer(10100031), CommonMessageTexts.texts10100031);
    VerificationMessages.messageTable.put(new Integer(10100032), CommonMessageTexts.texts10100032);
    VerificationMessages.messageTable.put(new Integer(10100033), CommonMessageTexts.texts10100033);
    VerificationMessages.messageTable.put(new Integer(10100034), CommonMessageTexts.texts10100034);
    VerificationMessages.messageTable.put(new Integer(10100035), CommonMessageTexts.texts10100035);
    VerificationMessages.messageTable.put(new Integer(10100036), CommonMessageTexts.texts10100036);
    VerificationMessages.messageTable.put(new Integer(10100037), CommonMessageTexts.texts10100037);
    VerificationMessages.messageTable.put(new Integer(10100038), CommonMessageTexts.texts10100038);
    VerificationMessages.messageTable.put(new Integer(10100039), CommonMessageTexts.texts10100039);
    VerificationMessages.messageTable.put(new Integer(10100040), CommonMessageTexts.texts10100040);
    VerificationMessages.messageTable.put(new Integer(10100041), CommonMessageTexts.texts10100041);
    VerificationMessages.messageTable.put(new Integer(10100042), CommonMessageTexts.texts10100042);
    VerificationMessages.messageTable.put(new Integer(10100043), CommonMessageTexts.texts10100043);
    VerificationMessages.messageTable.put(new Integer(10110000), CommonMessageTexts.texts10110000);
    VerificationMessages.messageTable.put(new Integer(10110001), CommonMessageTexts.texts10110001);
    VerificationMessages.messageTable.put(new Integer(10110002), CommonMessageTexts.texts10110002);
    VerificationMessages.messageTable.put(new Integer(10110100), CommonMessageTexts.texts10110100);
    VerificationMessages.messageTable.put(new Integer(10110101), CommonMessageTexts.texts10110101);
    VerificationMessages.messageTable.put(new Integer(10120000), CommonMessageTexts.texts10120000);
    VerificationMessages.messageTable.put(new Integer(10120002), CommonMessageTexts.texts10120002);
    VerificationMessages.messageTable.put(new Integer(10120003), CommonMessageTexts.texts10120003);
    VerificationMessages.messageTable.put(new Integer(10120004), CommonMessageTexts.texts10120004);
    VerificationMessages.messageTable.put(new Integer(10120005), CommonMessageTexts.texts10120005);
    VerificationMessages.messageTable.put(new Integer(10120006), CommonMessageTexts.texts10120006);
    VerificationMessages.messageTable.put(new Integer(10120007), CommonMessageTexts.texts10120007);
    VerificationMessages.messageTable.put(new Integer(10120008), CommonMessageTexts.texts10120008);
    VerificationMessages.messageTable.put(new Integer(10120009), CommonMessageTexts.texts10120009);
    VerificationMessages.messageTable.put(new Integer(10120010), CommonMessageTexts.texts10120010);
    VerificationMessages.messageTable.put(new Integer(10120011), CommonMessageTexts.texts10120011);
    VerificationMessages.messageTable.put(new Integer(10120012), CommonMessageTexts.texts10120012);
    VerificationMessages.messageTable.put(new Integer(10120013), CommonMessageTexts.texts10120013);
    VerificationMessages.messageTable.put(new Integer(10120014), CommonMessageTexts.texts10120014);
    VerificationMessages.messageTable.put(new Integer(10120015), CommonMessageTexts.texts10120015);
    VerificationMessages.messageTable.put(new Integer(10120016), CommonMessageTexts.texts10120016);
    VerificationMessages.messageTable.put(new Integer(10120017), CommonMessageTexts.texts10120017);
    VerificationMessages.messageTable.put(new Integer(10120018), CommonMessageTexts.texts10120018);
    VerificationMessages.messageTable.put(new Integer(10120019), CommonMessageTexts.texts10120019);
    VerificationMessages.messageTable.put(new Integer(10120020), CommonMessageTexts.texts10120020);
    VerificationMessages.messageTable.put(new Integer(10120021), CommonMessageTexts.texts10120021);
    VerificationMessages.messageTable.put(new Integer(10120024), CommonMessageTexts.texts10120024);
    VerificationMessages.messageTable.put(new Integer(10120025), CommonMessageTexts.texts10120025);
    VerificationMessages.messageTable.put(new Integer(10120026), CommonMessageTexts.texts10120026);
    VerificationMessages.messageTable.put(new Integer(10120027), CommonMessageTexts.texts10120027);
    VerificationMessages.messageTable.put(new Integer(10120029), CommonMessageTexts.texts10120029);
    VerificationMessages.messageTable.put(new Integer(10120030), CommonMessageTexts.texts10120030);
    VerificationMessages.messageTable.put(new Integer(10120031), CommonMessageTexts.texts10120031);
    VerificationMessages.messageTable.put(new Integer(10120032), CommonMessageTexts.texts10120032);
    VerificationMessages.messageTable.put(new Integer(10120033), CommonMessageTexts.texts10120033);
    VerificationMessages.messageTable.put(new Integer(10120034), CommonMessageTexts.texts10120034);
    VerificationMessages.messageTable.put(new Integer(10120035), CommonMessageTexts.texts10120035);
    VerificationMessages.messageTable.put(new Integer(10120036), CommonMessageTexts.texts10120036);
    VerificationMessages.messageTable.put(new Integer(10120037), CommonMessageTexts.texts10120037);
    VerificationMessages.messageTable.put(new Integer(10120038), CommonMessageTexts.texts10120038);
    VerificationMessages.messageTable.put(new Integer(10120039), CommonMessageTexts.texts10120039);
    VerificationMessages.messageTable.put(new Integer(10120040), CommonMessageTexts.texts10120040);
    VerificationMessages.messageTable.put(new Integer(10120041), CommonMessageTexts.texts10120041);
    VerificationMessages.messageTable.put(new Integer(10120042), CommonMessageTexts.texts10120042);
    VerificationMessages.messageTable.put(new Integer(10140001), CommonMessageTexts.texts10140001);
    VerificationMessages.messageTable.put(new Integer(10150001), CommonMessageTexts.texts10150001);
    VerificationMessages.messageTable.put(new Integer(10150002), CommonMessageTexts.texts10150002);
    VerificationMessages.messageTable.put(new Integer(10150003), CommonMessageTexts.texts10150003);
    VerificationMessages.messageTable.put(new Integer(10160007), CommonMessageTexts.texts10160007);
    VerificationMessages.messageTable.put(new Integer(10160015), CommonMessageTexts.texts10160015);
    VerificationMessages.messageTable.put(new Integer(10160019), CommonMessageTexts.texts10160019);
    VerificationMessages.messageTable.put(new Integer(10160020), CommonMessageTexts.texts10160020);
    VerificationMessages.messageTable.put(new Integer(10170003), CommonMessageTexts.texts10170003);
    VerificationMessages.messageTable.put(new Integer(10170004), CommonMessageTexts.texts10170004);
    VerificationMessages.messageTable.put(new Integer(10170006), CommonMessageTexts.texts10170006);
    VerificationMessages.messageTable.put(new Integer(10170007), CommonMessageTexts.texts10170007);
    VerificationMessages.messageTable.put(new Integer(10170011), CommonMessageTexts.texts10170011);
    VerificationMessages.messageTable.put(new Integer(10170012), CommonMessageTexts.texts10170012);
    VerificationMessages.messageTable.put(new Integer(10170013), CommonMessageTexts.texts10170013);
    VerificationMessages.messageTable.put(new Integer(10170014), CommonMessageTexts.texts10170014);
    VerificationMessages.messageTable.put(new Integer(10170018), CommonMessageTexts.texts10170018);
    VerificationMessages.messageTable.put(new Integer(10180002), CommonMessageTexts.texts10180002);
    VerificationMessages.messageTable.put(new Integer(10200001), CommonMessageTexts.texts10200001);
    VerificationMessages.messageTable.put(new Integer(10200002), CommonMessageTexts.texts10200002);
    VerificationMessages.messageTable.put(new Integer(10200003), CommonMessageTexts.texts10200003);
    VerificationMessages.messageTable.put(new Integer(10200006), CommonMessageTexts.texts10200006);
    VerificationMessages.messageTable.put(new Integer(10200007), CommonMessageTexts.texts10200007);
    VerificationMessages.messageTable.put(new Integer(10200008), CommonMessageTexts.texts10200008);
    VerificationMessages.messageTable.put(new Integer(10200009), CommonMessageTexts.texts10200009);
    VerificationMessages.messageTable.put(new Integer(10200010), CommonMessageTexts.texts10200010);
    VerificationMessages.messageTable.put(new Integer(10200013), CommonMessageTexts.texts10200013);
    VerificationMessages.messageTable.put(new Integer(10200014), CommonMessageTexts.texts10200014);
    VerificationMessages.messageTable.put(new Integer(10200016), CommonMessageTexts.texts10200016);
    VerificationMessages.messageTable.put(new Integer(10200022), CommonMessageTexts.texts10200022);
    VerificationMessages.messageTable.put(new Integer(10200024), CommonMessageTexts.texts10200024);
    VerificationMessages.messageTable.put(new Integer(10200026), CommonMessageTexts.texts10200026);
    VerificationMessages.messageTable.put(new Integer(10200027), CommonMessageTexts.texts10200027);
    VerificationMessages.messageTable.put(new Integer(10200028), CommonMessageTexts.texts10200028);
    VerificationMessages.messageTable.put(new Integer(10200029), CommonMessageTexts.texts10200029);
    VerificationMessages.messageTable.put(new Integer(10200030), CommonMessageTexts.texts10200030);
    VerificationMessages.messageTable.put(new Integer(10200031), CommonMessageTexts.texts10200031);
    VerificationMessages.messageTable.put(new Integer(10200032), CommonMessageTexts.texts10200032);
    VerificationMessages.messageTable.put(new Integer(10200033), CommonMessageTexts.texts10200033);
    VerificationMessages.messageTable.put(new Integer(10200034), CommonMessageTexts.texts10200034);
    VerificationMessages.messageTable.put(new Integer(10200035), CommonMessageTexts.texts10200035);
    VerificationMessages.messageTable.put(new Integer(10210003), CommonMessageTexts.texts10210003);
    VerificationMessages.messageTable.put(new Integer(10210009), CommonMessageTexts.texts10210009);
    VerificationMessages.messageTable.put(new Integer(10220012), CommonMessageTexts.texts10220012);
    VerificationMessages.messageTable.put(new Integer(10230001), CommonMessageTexts.texts10230001);
    VerificationMessages.messageTable.put(new Integer(10230002), CommonMessageTexts.texts10230002);
    VerificationMessages.messageTable.put(new Integer(10230003), CommonMessageTexts.texts10230003);
    VerificationMessages.messageTable.put(new Integer(10230004), CommonMessageTexts.texts10230004);
    VerificationMessages.messageTable.put(new Integer(10240004), CommonMessageTexts.texts10240004);
    VerificationMessages.messageTable.put(new Integer(10240005), CommonMessageTexts.texts10240005);
    VerificationMessages.messageTable.put(new Integer(10240006), CommonMessageTexts.texts10240006);
    VerificationMessages.messageTable.put(new Integer(10240008), CommonMessageTexts.texts10240008);
    VerificationMessages.messageTable.put(new Integer(10240009), CommonMessageTexts.texts10240009);
    VerificationMessages.messageTable.put(new Integer(10250001), CommonMessageTexts.texts10250001);
    VerificationMessages.messageTable.put(new Integer(10250002), CommonMessageTexts.texts10250002);
    VerificationMessages.messageTable.put(new Integer(10250003), CommonMessageTexts.texts10250003);
    VerificationMessages.messageTable.put(new Integer(10250009), CommonMessageTexts.texts10250009);
    VerificationMessages.messageTable.put(new Integer(10250010), CommonMessageTexts.texts10250010);
    VerificationMessages.messageTable.put(new Integer(10250012), CommonMessageTexts.texts10250012);
    VerificationMessages.messageTable.put(new Integer(10250014), CommonMessageTexts.texts10250014);
    VerificationMessages.messageTable.put(new Integer(10250015), CommonMessageTexts.texts10250015);
    VerificationMessages.messageTable.put(new Integer(10250016), CommonMessageTexts.texts10250016);
    VerificationMessages.messageTable.put(new Integer(10250017), CommonMessageTexts.texts10250017);
    VerificationMessages.messageTable.put(new Integer(10250018), CommonMessageTexts.texts10250018);
    VerificationMessages.messageTable.put(new Integer(10250019), CommonMessageTexts.texts10250019);
    VerificationMessages.messageTable.put(new Integer(10250020), CommonMessageTexts.texts10250020);
    VerificationMessages.messageTable.put(new Integer(10250021), CommonMessageTexts.texts10250021);
    VerificationMessages.messageTable.put(new Integer(10250022), CommonMessageTexts.texts10250022);
    VerificationMessages.messageTable.put(new Integer(10250023), CommonMessageTexts.texts10250023);
    VerificationMessages.messageTable.put(new Integer(10250024), CommonMessageTexts.texts10250024);
    VerificationMessages.messageTable.put(new Integer(10250025), CommonMessageTexts.texts10250025);
    VerificationMessages.messageTable.put(new Integer(10250026), CommonMessageTexts.texts10250026);
    VerificationMessages.messageTable.put(new Integer(10250027), CommonMessageTexts.texts10250027);
    VerificationMessages.messageTable.put(new Integer(10250028), CommonMessageTexts.texts10250028);
    VerificationMessages.messageTable.put(new Integer(10250029), CommonMessageTexts.texts10250029);
    VerificationMessages.messageTable.put(new Integer(10250030), CommonMessageTexts.texts10250030);
    VerificationMessages.messageTable.put(new Integer(10250031), CommonMessageTexts.texts10250031);
    VerificationMessages.messageTable.put(new Integer(10250032), CommonMessageTexts.texts10250032);
    VerificationMessages.messageTable.put(new Integer(10250033), CommonMessageTexts.texts10250033);
    VerificationMessages.messageTable.put(new Integer(10250034), CommonMessageTexts.texts10250034);
    VerificationMessages.messageTable.put(new Integer(10250040), CommonMessageTexts.texts10250040);
    VerificationMessages.messageTable.put(new Integer(10250041), CommonMessageTexts.texts10250041);
    VerificationMessages.messageTable.put(new Integer(10250043), CommonMessageTexts.texts10250043);
    VerificationMessages.messageTable.put(new Integer(10250044), CommonMessageTexts.texts10250044);
    VerificationMessages.messageTable.put(new Integer(10250046), CommonMessageTexts.texts10250046);
    VerificationMessages.messageTable.put(new Integer(10250047), CommonMessageTexts.texts10250047);
    VerificationMessages.messageTable.put(new Integer(10250048), CommonMessageTexts.texts10250048);
    VerificationMessages.messageTable.put(new Integer(10250049), CommonMessageTexts.texts10250049);
    VerificationMessages.messageTable.put(new Integer(10260000), CommonMessageTexts.texts10260000);
    VerificationMessages.messageTable.put(new Integer(10260001), CommonMessageTexts.texts10260001);
    VerificationMessages.messageTable.put(new Integer(10260002), CommonMessageTexts.texts10260002);
    VerificationMessages.messageTable.put(new Integer(10260003), CommonMessageTexts.texts10260003);
    VerificationMessages.messageTable.put(new Integer(10260004), CommonMessageTexts.texts10260004);
    VerificationMessages.messageTable.put(new Integer(10260005), CommonMessageTexts.texts10260005);
    VerificationMessages.messageTable.put(new Integer(10260006), CommonMessageTexts.texts10260006);
    VerificationMessages.messageTable.put(new Integer(10260007), CommonMessageTexts.texts10260007);
    VerificationMessages.messageTable.put(new Integer(10260008), CommonMessageTexts.texts10260008);
    VerificationMessages.messageTable.put(new Integer(10270002), CommonMessageTexts.texts10270002);
    VerificationMessages.messageTable.put(new Integer(10270005), CommonMessageTexts.texts10270005);
    VerificationMessages.messageTable.put(new Integer(10270006), CommonMessageTexts.texts10270006);
    VerificationMessages.messageTable.put(new Integer(10270007), CommonMessageTexts.texts10270007);
    VerificationMessages.messageTable.put(new Integer(10270010), CommonMessageTexts.texts10270010);
    VerificationMessages.messageTable.put(new Integer(10270013), CommonMessageTexts.texts10270013);
    VerificationMessages.messageTable.put(new Integer(10270014), CommonMessageTexts.texts10270014);
    VerificationMessages.messageTable.put(new Integer(10280010), CommonMessageTexts.texts10280010);
    VerificationMessages.messageTable.put(new Integer(10280020), CommonMessageTexts.texts10280020);
    VerificationMessages.messageTable.put(new Integer(10280023), CommonMessageTexts.texts10280023);
    VerificationMessages.messageTable.put(new Integer(10280024), CommonMessageTexts.texts10280024);
    VerificationMessages.messageTable.put(new Integer(10280025), CommonMessageTexts.texts10280025);
    VerificationMessages.messageTable.put(new Integer(10280026), CommonMessageTexts.texts10280026);
    VerificationMessages.messageTable.put(new Integer(10280027), CommonMessageTexts.texts10280027);
    VerificationMessages.messageTable.put(new Integer(10280028), CommonMessageTexts.texts10280028);
    VerificationMessages.messageTable.put(new Integer(10280029), CommonMessageTexts.texts10280029);
    VerificationMessages.messageTable.put(new Integer(10280030), CommonMessageTexts.texts10280030);
    VerificationMessages.messageTable.put(new Integer(10280031), CommonMessageTexts.texts10280031);
    VerificationMessages.messageTable.put(new Integer(10280032), CommonMessageTexts.texts10280032);
    VerificationMessages.messageTable.put(new Integer(10280033), CommonMessageTexts.texts10280033);
    VerificationMessages.messageTable.put(new Integer(10280034), CommonMessageTexts.texts10280034);
    VerificationMessages.messageTable.put(new Integer(10280035), CommonMessageTexts.texts10280035);
    VerificationMessages.messageTable.put(new Integer(10280100), CommonMessageTexts.texts10280100);
    VerificationMessages.messageTable.put(new Integer(10280101), CommonMessageTexts.texts10280101);
    VerificationMessages.messageTable.put(new Integer(10280102), CommonMessageTexts.texts10280102);
    VerificationMessages.messageTable.put(new Integer(10280111), CommonMessageTexts.texts10280111);
    VerificationMessages.messageTable.put(new Integer(10280103), CommonMessageTexts.texts10280103);
    VerificationMessages.messageTable.put(new Integer(10280104), CommonMessageTexts.texts10280104);
    VerificationMessages.messageTable.put(new Integer(10280105), CommonMessageTexts.texts10280105);
    VerificationMessages.messageTable.put(new Integer(10280106), CommonMessageTexts.texts10280106);
    VerificationMessages.messageTable.put(new Integer(10280107), CommonMessageTexts.texts10280107);
    VerificationMessages.messageTable.put(new Integer(10280108), CommonMessageTexts.texts10280108);
    VerificationMessages.messageTable.put(new Integer(10280109), CommonMessageTexts.texts10280109);
    VerificationMessages.messageTable.put(new Integer(10280110), CommonMessageTexts.texts10280110);
    VerificationMessages.messageTable.put(new Integer(10280112), CommonMessageTexts.texts10280112);
    VerificationMessages.messageTable.put(new Integer(10290001), CommonMessageTexts.texts10290001);
    VerificationMessages.messageTable.put(new Integer(10290002), CommonMessageTexts.texts10290002);
    VerificationMessages.messageTable.put(new Integer(10300001), CommonMessageTexts.texts10300001);
    VerificationMessages.messageTable.put(new Integer(10300002), CommonMessageTexts.texts10300002);
    VerificationMessages.messageTable.put(new Integer(10300003), CommonMessageTexts.texts10300003);
    VerificationMessages.messageTable.put(new Integer(10310001), CommonMessageTexts.texts10310001);
    VerificationMessages.messageTable.put(new Integer(10310002), CommonMessageTexts.texts10310002);
    VerificationMessages.messageTable.put(new Integer(10310003), CommonMessageTexts.texts10310003);
    VerificationMessages.messageTable.put(new Integer(10310004), CommonMessageTexts.texts10310004);
    VerificationMessages.messageTable.put(new Integer(10310005), CommonMessageTexts.texts10310005);
    VerificationMessages.messageTable.put(new Integer(10310006), CommonMessageTexts.texts10310006);
    VerificationMessages.messageTable.put(new Integer(10310007), CommonMessageTexts.texts10310007);
    VerificationMessages.messageTable.put(new Integer(10310008), CommonMessageTexts.texts10310008);
    VerificationMessages.messageTable.put(new Integer(10310009), CommonMessageTexts.texts10310009);
    VerificationMessages.messageTable.put(new Integer(10310010), CommonMessageTexts.texts10310010);
    VerificationMessages.messageTable.put(new Integer(10310011), CommonMessageTexts.texts10310011);
    VerificationMessages.messageTable.put(new Integer(10310012), CommonMessageTexts.texts10310012);
    VerificationMessages.messageTable.put(new Integer(10310013), CommonMessageTexts.texts10310013);
    VerificationMessages.messageTable.put(new Integer(10310014), CommonMessageTexts.texts10310014);
    VerificationMessages.messageTable.put(new Integer(10310015), CommonMessageTexts.texts10310015);
    VerificationMessages.messageTable.put(new Integer(10320001), CommonMessageTexts.texts10320001);
    VerificationMessages.messageTable.put(new Integer(10320002), CommonMessageTexts.texts10320002);
    VerificationMessages.messageTable.put(new Integer(10320003), CommonMessageTexts.texts10320003);
    VerificationMessages.messageTable.put(new Integer(10320004), CommonMessageTexts.texts10320004);
    VerificationMessages.messageTable.put(new Integer(10320005), CommonMessageTexts.texts10320005);
    VerificationMessages.messageTable.put(new Integer(10330001), CommonMessageTexts.texts10330001);
    VerificationMessages.messageTable.put(new Integer(10330002), CommonMessageTexts.texts10330002);
    VerificationMessages.messageTable.put(new Integer(10330003), CommonMessageTexts.texts10330003);
    VerificationMessages.messageTable.put(new Integer(10330004), CommonMessageTexts.texts10330004);
    VerificationMessages.messageTable.put(new Integer(10330006), CommonMessageTexts.texts10330006);
    VerificationMessages.messageTable.put(new Integer(10340000), CommonMessageTexts.texts10340000);
    VerificationMessages.messageTable.put(new Integer(10340001), CommonMessageTexts.texts10340001);
    VerificationMessages.messageTable.put(new Integer(10340002), CommonMessageTexts.texts10340002);
    VerificationMessages.messageTable.put(new Integer(10340003), CommonMessageTexts.texts10340003);
    VerificationMessages.messageTable.put(new Integer(10340004), CommonMessageTexts.texts10340004);
    VerificationMessages.messageTable.put(new Integer(10340005), CommonMessageTexts.texts10340005);
    VerificationMessages.messageTable.put(new Integer(10340006), CommonMessageTexts.texts10340006);
    VerificationMessages.messageTable.put(new Integer(10340007), CommonMessageTexts.texts10340007);
    VerificationMessages.messageTable.put(new Integer(10340008), CommonMessageTexts.texts10340008);
    VerificationMessages.messageTable.put(new Integer(10340009), CommonMessageTexts.texts10340009);
    VerificationMessages.messageTable.put(new Integer(10340010), CommonMessageTexts.texts10340010);
    VerificationMessages.messageTable.put(new Integer(10340011), CommonMessageTexts.texts10340011);
    VerificationMessages.messageTable.put(new Integer(10340012), CommonMessageTexts.texts10340012);
    VerificationMessages.messageTable.put(new Integer(10340013), CommonMessageTexts.texts10340013);
    VerificationMessages.messageTable.put(new Integer(10340014), CommonMessageTexts.texts10340014);
    VerificationMessages.messageTable.put(new Integer(10350001), CommonMessageTexts.texts10350001);
    VerificationMessages.messageTable.put(new Integer(10350002), CommonMessageTexts.texts10350002);
    VerificationMessages.messageTable.put(new Integer(10360001), CommonMessageTexts.texts10360001);
    VerificationMessages.messageTable.put(new Integer(10370000), CommonMessageTexts.texts10370000);
    VerificationMessages.messageTable.put(new Integer(10370001), CommonMessageTexts.texts10370001);
    VerificationMessages.messageTable.put(new Integer(10370002), CommonMessageTexts.texts10370002);
    VerificationMessages.messageTable.put(new Integer(10370003), CommonMessageTexts.texts10370003);
    VerificationMessages.messageTable.put(new Integer(10370004), CommonMessageTexts.texts10370004);
    VerificationMessages.messageTable.put(new Integer(10370005), CommonMessageTexts.texts10370005);
    VerificationMessages.messageTable.put(new Integer(10370006), CommonMessageTexts.texts10370006);
    VerificationMessages.messageTable.put(new Integer(10370007), CommonMessageTexts.texts10370007);
    VerificationMessages.messageTable.put(new Integer(10370008), CommonMessageTexts.texts10370008);
    VerificationMessages.messageTable.put(new Integer(10370009), CommonMessageTexts.texts10370009);
    VerificationMessages.messageTable.put(new Integer(10370010), CommonMessageTexts.texts10370010);
    VerificationMessages.messageTable.put(new Integer(10370011), CommonMessageTexts.texts10370011);
    VerificationMessages.messageTable.put(new Integer(10400000), CommonMessageTexts.texts10400000);
    VerificationMessages.messageTable.put(new Integer(10400002), CommonMessageTexts.texts10400002);
    VerificationMessages.messageTable.put(new Integer(10400003), CommonMessageTexts.texts10400003);
    VerificationMessages.messageTable.put(new Integer(10400004), CommonMessageTexts.texts10400004);
    VerificationMessages.messageTable.put(new Integer(10400006), CommonMessageTexts.texts10400006);
    VerificationMessages.messageTable.put(new Integer(10400008), CommonMessageTexts.texts10400008);
    VerificationMessages.messageTable.put(new Integer(10400009), CommonMessageTexts.texts10400009);
    VerificationMessages.messageTable.put(new Integer(10400015), CommonMessageTexts.texts10400015);
    VerificationMessages.messageTable.put(new Integer(10400016), CommonMessageTexts.texts10400016);
    VerificationMessages.messageTable.put(new Integer(10600000), CommonMessageTexts.texts10600000);
    VerificationMessages.messageTable.put(new Integer(10600002), CommonMessageTexts.texts10600002);
    VerificationMessages.messageTable.put(new Integer(10600009), CommonMessageTexts.texts10600009);
    VerificationMessages.messageTable.put(new Integer(10600010), CommonMessageTexts.texts10600010);
    VerificationMessages.messageTable.put(new Integer(10600011), CommonMessageTexts.texts10600011);
    VerificationMessages.messageTable.put(new Integer(10600012), CommonMessageTexts.texts10600012);
    VerificationMessages.messageTable.put(new Integer(10600015), CommonMessageTexts.texts10600015);
    VerificationMessages.messageTable.put(new Integer(10600016), CommonMessageTexts.texts10600016);
    VerificationMessages.messageTable.put(new Integer(10600017), CommonMessageTexts.texts10600017);
    VerificationMessages.messageTable.put(new Integer(10600018), CommonMessageTexts.texts10600018);
    VerificationMessages.messageTable.put(new Integer(10600019), CommonMessageTexts.texts10600019);
    VerificationMessages.messageTable.put(new Integer(10600022), CommonMessageTexts.texts10600022);
    VerificationMessages.messageTable.put(new Integer(10600023), CommonMessageTexts.texts10600023);
    VerificationMessages.messageTable.put(new Integer(10600024), CommonMessageTexts.texts10600024);
    VerificationMessages.messageTable.put(new Integer(10600025), CommonMessageTexts.texts10600025);
    VerificationMessages.messageTable.put(new Integer(10600026), CommonMessageTexts.texts10600026);
    VerificationMessages.messageTable.put(new Integer(10600027), CommonMessageTexts.texts10600027);
    VerificationMessages.messageTable.put(new Integer(10600028), CommonMessageTexts.texts10600028);
    VerificationMessages.messageTable.put(new Integer(10600029), CommonMessageTexts.texts10600029);
    // This key is listed after the 106 group rather than in numeric order. Placement does not
    // matter, but the key must not be repeated elsewhere.
    VerificationMessages.messageTable.put(new Integer(10500000), CommonMessageTexts.texts10500000);
    VerificationMessages.messageTable.put(new Integer(12000000), CommonMessageTexts.texts12000000);
    VerificationMessages.messageTable.put(new Integer(12000001), CommonMessageTexts.texts12000001);
    VerificationMessages.messageTable.put(new Integer(12000002), CommonMessageTexts.texts12000002);
    VerificationMessages.messageTable.put(new Integer(12000003), CommonMessageTexts.texts12000003);
    VerificationMessages.messageTable.put(new Integer(12000005), CommonMessageTexts.texts12000005);
    VerificationMessages.messageTable.put(new Integer(12000006), CommonMessageTexts.texts12000006);
    VerificationMessages.messageTable.put(new Integer(12000008), CommonMessageTexts.texts12000008);
    VerificationMessages.messageTable.put(new Integer(12000009), CommonMessageTexts.texts12000009);
    VerificationMessages.messageTable.put(new Integer(12000010), CommonMessageTexts.texts12000010);
    VerificationMessages.messageTable.put(new Integer(12000011), CommonMessageTexts.texts12000011);
    VerificationMessages.messageTable.put(new Integer(12000012), CommonMessageTexts.texts12000012);
    VerificationMessages.messageTable.put(new Integer(12000014), CommonMessageTexts.texts12000014);
    VerificationMessages.messageTable.put(new Integer(13000000), CommonMessageTexts.texts13000000);
    VerificationMessages.messageTable.put(new Integer(13000001), CommonMessageTexts.texts13000001);
    VerificationMessages.messageTable.put(new Integer(13000002), CommonMessageTexts.texts13000002);
    VerificationMessages.messageTable.put(new Integer(13000003), CommonMessageTexts.texts13000003);
    VerificationMessages.messageTable.put(new Integer(13000004), CommonMessageTexts.texts13000004);
    VerificationMessages.messageTable.put(new Integer(13000006), CommonMessageTexts.texts13000006);
    VerificationMessages.messageTable.put(new Integer(13000007), CommonMessageTexts.texts13000007);
    VerificationMessages.messageTable.put(new Integer(13000008), CommonMessageTexts.texts13000008);
    VerificationMessages.messageTable.put(new Integer(13000009), CommonMessageTexts.texts13000009);
    VerificationMessages.messageTable.put(new Integer(13000010), CommonMessageTexts.texts13000010);
    VerificationMessages.messageTable.put(new Integer(13000011), CommonMessageTexts.texts13000011);
    VerificationMessages.messageTable.put(new Integer(13000012), CommonMessageTexts.texts13000012);
    VerificationMessages.messageTable.put(new Integer(13000013), CommonMessageTexts.texts13000013);
    VerificationMessages.messageTable.put(new Integer(13000014), CommonMessageTexts.texts13000014);
    VerificationMessages.messageTable.put(new Integer(13000015), CommonMessageTexts.texts13000015);
    VerificationMessages.messageTable.put(new Integer(13000016), CommonMessageTexts.texts13000016);
    VerificationMessages.messageTable.put(new Integer(13000017), CommonMessageTexts.texts13000017);
    VerificationMessages.messageTable.put(new Integer(13000018), CommonMessageTexts.texts13000018);
    VerificationMessages.messageTable.put(new Integer(13000019), CommonMessageTexts.texts13000019);
    VerificationMessages.messageTable.put(new Integer(13000020), CommonMessageTexts.texts13000020);
    VerificationMessages.messageTable.put(new Integer(13000021), CommonMessageTexts.texts13000021);
    VerificationMessages.messageTable.put(new Integer(13000022), CommonMessageTexts.texts13000022);
    VerificationMessages.messageTable.put(new Integer(13000023), CommonMessageTexts.texts13000023);
    VerificationMessages.messageTable.put(new Integer(13000024), CommonMessageTexts.texts13000024);
    VerificationMessages.messageTable.put(new Integer(13000025), CommonMessageTexts.texts13000025);
    VerificationMessages.messageTable.put(new Integer(13000026), CommonMessageTexts.texts13000026);
    VerificationMessages.messageTable.put(new Integer(13000027), CommonMessageTexts.texts13000027);
    VerificationMessages.messageTable.put(new Integer(13000028), CommonMessageTexts.texts13000028);
    VerificationMessages.messageTable.put(new Integer(13000029), CommonMessageTexts.texts13000029);
    VerificationMessages.messageTable.put(new Integer(13000030), CommonMessageTexts.texts13000030);
    VerificationMessages.messageTable.put(new Integer(13000031), CommonMessageTexts.texts13000031);
    VerificationMessages.messageTable.put(new Integer(13000032), CommonMessageTexts.texts13000032);
    VerificationMessages.messageTable.put(new Integer(13000033), CommonMessageTexts.texts13000033);
    VerificationMessages.messageTable.put(new Integer(13000034), CommonMessageTexts.texts13000034);
    VerificationMessages.messageTable.put(new Integer(13000035), CommonMessageTexts.texts13000035);
    VerificationMessages.messageTable.put(new Integer(13000036), CommonMessageTexts.texts13000036);
    VerificationMessages.messageTable.put(new Integer(13000037), CommonMessageTexts.texts13000037);
    VerificationMessages.messageTable.put(new Integer(13000038), CommonMessageTexts.texts13000038);
    VerificationMessages.messageTable.put(new Integer(13000039), CommonMessageTexts.texts13000039);
    VerificationMessages.messageTable.put(new Integer(13000040), CommonMessageTexts.texts13000040);
    VerificationMessages.messageTable.put(new Integer(13000041), CommonMessageTexts.texts13000041);
    VerificationMessages.messageTable.put(new Integer(13000042), CommonMessageTexts.texts13000042);
    VerificationMessages.messageTable.put(new Integer(13000044), CommonMessageTexts.texts13000044);
    VerificationMessages.messageTable.put(new Integer(13000045), CommonMessageTexts.texts13000045);
    VerificationMessages.messageTable.put(new Integer(13000046), CommonMessageTexts.texts13000046);
    VerificationMessages.messageTable.put(new Integer(13000047), CommonMessageTexts.texts13000047);
    VerificationMessages.messageTable.put(new Integer(13000048), CommonMessageTexts.texts13000048);
    VerificationMessages.messageTable.put(new Integer(13000049), CommonMessageTexts.texts13000049);
    VerificationMessages.messageTable.put(new Integer(13000050), CommonMessageTexts.texts13000050);
    VerificationMessages.messageTable.put(new Integer(13000052), CommonMessageTexts.texts13000052);
    VerificationMessages.messageTable.put(new Integer(13000053), CommonMessageTexts.texts13000053);
    VerificationMessages.messageTable.put(new Integer(13000054), CommonMessageTexts.texts13000054);
    VerificationMessages.messageTable.put(new Integer(13000055), CommonMessageTexts.texts13000055);
    VerificationMessages.messageTable.put(new Integer(13000056), CommonMessageTexts.texts13000056);
    VerificationMessages.messageTable.put(new Integer(13000057), CommonMessageTexts.texts13000057);
    VerificationMessages.messageTable.put(new Integer(13000062), CommonMessageTexts.texts13000062);
    VerificationMessages.messageTable.put(new Integer(13000063), CommonMessageTexts.texts13000063);
    VerificationMessages.messageTable.put(new Integer(13000064), CommonMessageTexts.texts13000064);
    VerificationMessages.messageTable.put(new Integer(13000065), CommonMessageTexts.texts13000065);
    VerificationMessages.messageTable.put(new Integer(13000066), CommonMessageTexts.texts13000066);
    VerificationMessages.messageTable.put(new Integer(13000067), CommonMessageTexts.texts13000067);
    VerificationMessages.messageTable.put(new Integer(13000068), CommonMessageTexts.texts13000068);
    VerificationMessages.messageTable.put(new Integer(13000069), CommonMessageTexts.texts13000069);
    VerificationMessages.messageTable.put(new Integer(13000070), CommonMessageTexts.texts13000070);
    VerificationMessages.messageTable.put(new Integer(13000071), CommonMessageTexts.texts13000071);
    VerificationMessages.messageTable.put(new Integer(13000072), CommonMessageTexts.texts13000072);
    VerificationMessages.messageTable.put(new Integer(13000073), CommonMessageTexts.texts13000073);
    VerificationMessages.messageTable.put(new Integer(13000074), CommonMessageTexts.texts13000074);
    VerificationMessages.messageTable.put(new Integer(13000075), CommonMessageTexts.texts13000075);
    VerificationMessages.messageTable.put(new Integer(13000076), CommonMessageTexts.texts13000076);
    VerificationMessages.messageTable.put(new Integer(13000077), CommonMessageTexts.texts13000077);
    VerificationMessages.messageTable.put(new Integer(13000078), CommonMessageTexts.texts13000078);
    VerificationMessages.messageTable.put(new Integer(13000082), CommonMessageTexts.texts13000082);
    VerificationMessages.messageTable.put(new Integer(13000083), CommonMessageTexts.texts13000083);
    VerificationMessages.messageTable.put(new Integer(13000084), CommonMessageTexts.texts13000084);
    VerificationMessages.messageTable.put(new Integer(13000085), CommonMessageTexts.texts13000085);
    VerificationMessages.messageTable.put(new Integer(13000086), CommonMessageTexts.texts13000086);
    VerificationMessages.messageTable.put(new Integer(13000087), CommonMessageTexts.texts13000087);
    VerificationMessages.messageTable.put(new Integer(13000088), CommonMessageTexts.texts13000088);
    VerificationMessages.messageTable.put(new Integer(13000089), CommonMessageTexts.texts13000089);
    VerificationMessages.messageTable.put(new Integer(13000090), CommonMessageTexts.texts13000090);
    VerificationMessages.messageTable.put(new Integer(13000091), CommonMessageTexts.texts13000091);
    VerificationMessages.messageTable.put(new Integer(13000092), CommonMessageTexts.texts13000092);
    VerificationMessages.messageTable.put(new Integer(13000093), CommonMessageTexts.texts13000093);
    VerificationMessages.messageTable.put(new Integer(13000094), CommonMessageTexts.texts13000094);
    VerificationMessages.messageTable.put(new Integer(13000095), CommonMessageTexts.texts13000095);
    VerificationMessages.messageTable.put(new Integer(13000096), CommonMessageTexts.texts13000096);
    VerificationMessages.messageTable.put(new Integer(13000097), CommonMessageTexts.texts13000097);
    VerificationMessages.messageTable.put(new Integer(13000098), CommonMessageTexts.texts13000098);
    VerificationMessages.messageTable.put(new Integer(13000099), CommonMessageTexts.texts13000099);
    VerificationMessages.messageTable.put(new Integer(13000100), CommonMessageTexts.texts13000100);
    VerificationMessages.messageTable.put(new Integer(13000101), CommonMessageTexts.texts13000101);
    // Keys starting with 200 hold the texts for document structure checks, named after PDF
    // catalog, trailer, stream, annotation and font entries.
    VerificationMessages.messageTable.put(new Integer(20000010), documentIsNull);
    VerificationMessages.messageTable.put(new Integer(20000011), documentNotRead);
    VerificationMessages.messageTable.put(new Integer(20000012), documentLeadingCharacterWrong);
    VerificationMessages.messageTable.put(new Integer(20000020), documentTrailerNoId);
    VerificationMessages.messageTable.put(new Integer(20000021), documentEncrypted);
    VerificationMessages.messageTable.put(new Integer(20000022), catalogLacksLang);
    VerificationMessages.messageTable.put(new Integer(20000023), catalogLacksStructTreeRoot);
    VerificationMessages.messageTable.put(new Integer(20000024), catalogLacksMetaData);
    VerificationMessages.messageTable.put(new Integer(20000025), metaDataInvalid);
    VerificationMessages.messageTable.put(new Integer(20000026), metaDataCompressed);
    VerificationMessages.messageTable.put(new Integer(20000027), objectMetaDataCompressed);
    VerificationMessages.messageTable.put(new Integer(20000033), catalogLacksMarkInfo);
    VerificationMessages.messageTable.put(new Integer(20000100), outputIntentsSInvalid);
    VerificationMessages.messageTable.put(new Integer(20000101), xObjectTransparency);
    VerificationMessages.messageTable.put(new Integer(20000102), streamLengthsMismatch);
    VerificationMessages.messageTable.put(new Integer(20000103), annotationCaInvalid);
    VerificationMessages.messageTable.put(new Integer(20000104), annotationPrintFlagOff);
    VerificationMessages.messageTable.put(new Integer(20000105), annotationNonVisibilityFlagOn);
    VerificationMessages.messageTable.put(new Integer(20000106), annotationMaskingFlagOn);
    VerificationMessages.messageTable.put(new Integer(20000107), annotationNonShowingFlagOn);
    VerificationMessages.messageTable.put(new Integer(20000108), textAnnotationNonScaleFlagOn);
    VerificationMessages.messageTable.put(new Integer(20000109), textAnnotationNonRotationFlagOn);
    VerificationMessages.messageTable.put(new Integer(20000110), extGStateCaInvalid);
    VerificationMessages.messageTable.put(new Integer(20000111), fontCidToGidMapInvalid);
    VerificationMessages.messageTable.put(new Integer(20000112), pdfRiCommandMultipleValues);
    VerificationMessages.messageTable.put(new Integer(20000200), pdfFaultyIccProfile);
    VerificationMessages.messageTable.put(new Integer(20000201), outputIntentsInvalidType);
    VerificationMessages.messageTable.put(new Integer(20000202), firstTrailerIdEmpty);
    VerificationMessages.messageTable.put(new Integer(20000203), firstTrailerIdSetOtherEmpty);
    VerificationMessages.messageTable.put(new Integer(20000204), objectFilterUnknown);
    VerificationMessages.messageTable.put(new Integer(20000205), colorSpaceWithoutOutputIntents);
    VerificationMessages.messageTable.put(new Integer(20000206), annotationUnknownValue);
    VerificationMessages.messageTable.put(new Integer(20000207), actionUnknownValue);
    VerificationMessages.messageTable.put(new Integer(20000208), riCommandInvalid);
    VerificationMessages.messageTable.put(new Integer(20000209), multipleTrailersDifferentIds);
    VerificationMessages.messageTable.put(new Integer(20000300), fontFileEfEntry);
    VerificationMessages.messageTable.put(new Integer(20000301), ocPropertiesEntry);
    VerificationMessages.messageTable.put(new Integer(20000302), documentAaEntry);
    VerificationMessages.messageTable.put(new Integer(20000303), extGStateTrEntry);
    VerificationMessages.messageTable.put(new Integer(20000304), extGStateTr2Entry);
    VerificationMessages.messageTable.put(new Integer(20000305), extGStateSMaskEntry);
    VerificationMessages.messageTable.put(new Integer(20000306), extGStateBmEntry);
    VerificationMessages.messageTable.put(new Integer(20000307), streamFEntry);
    VerificationMessages.messageTable.put(new Integer(20000308), streamFFilterEntry);
    VerificationMessages.messageTable.put(new Integer(20000309), streamFDecodeParamsEntry);
    VerificationMessages.messageTable.put(new Integer(20000310), xObjectSMaskEntry);
    VerificationMessages.messageTable.put(new Integer(20000311), xObjectOpiEntry);
    VerificationMessages.messageTable.put(new Integer(20000312), xObjectPsEntry);
    VerificationMessages.messageTable.put(new Integer(20000313), xObjectSubtypePsEntry);
    VerificationMessages.messageTable.put(new Integer(20000314), soundAnnotationsProhibited);
    VerificationMessages.messageTable.put(new Integer(20000315), movieAnnotationsProhibited);
    VerificationMessages.messageTable.put(new Integer(20000316), fileAttachmentAnnotationsProhibited);
    VerificationMessages.messageTable.put(new Integer(20000317), launchActionsProhibited);
    VerificationMessages.messageTable.put(new Integer(20000318), soundActionsProhibited);
    VerificationMessages.messageTable.put(new Integer(20000319), movieActionsProhibited);
    VerificationMessages.messageTable.put(new Integer(20000320), resetFormActionsProhibited);
    VerificationMessages.messageTable.put(new Integer(20000321), importDataActionsProhibited);
    VerificationMessages.messageTable.put(new Integer(20000322), javaScriptActionsProhibited);
    VerificationMessages.messageTable.put(new Integer(20000323), setStateActionsProhibited);
    VerificationMessages.messageTable.put(new Integer(20000324), widgetAnnotationAaEntry);
    VerificationMessages.messageTable.put(new Integer(20000325), annotationAaEntry);
    VerificationMessages.messageTable.put(new Integer(20000326), objectDirectoryAaEntry);
    VerificationMessages.messageTable.put(new Integer(20000327), imageXObjectOpiEntry);
    VerificationMessages.messageTable.put(new Integer(20000328), imageXObjectAlternatesEntry);
    VerificationMessages.messageTable.put(new Integer(20000329), imageXObjectInterpolateEntry);
    VerificationMessages.messageTable.put(new Integer(20000330), fieldTypeAaEntry);
    VerificationMessages.messageTable.put(new Integer(20000331), symbolicFontEncodingEntry);
    VerificationMessages.messageTable.put(new Integer(20000332), namesJavaScriptEntry);
    VerificationMessages.messageTable.put(new Integer(20000333), annotationAaFaultyContent);
    VerificationMessages.messageTable.put(new Integer(20000334), annotationAaJavaScriptContent);
    VerificationMessages.messageTable.put(new Integer(20000400), trailerReferenceEolMissing);
    VerificationMessages.messageTable.put(new Integer(20000401), trailerSubsectionEolMissing);
    VerificationMessages.messageTable.put(new Integer(20000402), streamPrecedingEolMissing);
    VerificationMessages.messageTable.put(new Integer(20000403), streamSuccessiveEolMissing);
    VerificationMessages.messageTable.put(new Integer(20000404), trailerSubsectionSpaceMissing);
    VerificationMessages.messageTable.put(new Integer(20000405), objectHeaderSpaceMissing);
    VerificationMessages.messageTable.put(new Integer(20000406), objectSuccessiveEolMissing);
    VerificationMessages.messageTable.put(new Integer(20000407), annotationContentsMissing);
    VerificationMessages.messageTable.put(new Integer(20000408), type2CidToGidMapMissing);
    VerificationMessages.messageTable.put(new Integer(20000409), type2CMapMissing);
    VerificationMessages.messageTable.put(new Integer(20000410), toUnicodeMissing);
    VerificationMessages.messageTable.put(new Integer(20000411), fontFile1Missing);
    VerificationMessages.messageTable.put(new Integer(20000412), type1CharSetMissing);
    VerificationMessages.messageTable.put(new Integer(20000413), cidFontCidSetMissing);
    VerificationMessages.messageTable.put(new Integer(20000414), xmpAttributeMissing);
    VerificationMessages.messageTable.put(new Integer(20000415), xmpDirectoryUnreadable);
    VerificationMessages.messageTable.put(new Integer(20000416), catalogOutputIntentsMissing);
    VerificationMessages.messageTable.put(new Integer(20000417), globalFontFileMissing);
    VerificationMessages.messageTable.put(new Integer(20000418), pageFontFileMissing);
    VerificationMessages.messageTable.put(new Integer(20000420), annotationFlagEntryMissing);
    VerificationMessages.messageTable.put(new Integer(20000421), appearanceStreamNMissing);
    VerificationMessages.messageTable.put(new Integer(20000422), namedActionNMissing);
    VerificationMessages.messageTable.put(new Integer(20000423), fontPageNull);
    VerificationMessages.messageTable.put(new Integer(20000500), lzwCompressedStream);
    VerificationMessages.messageTable.put(new Integer(20000501), postScriptXObject);
    VerificationMessages.messageTable.put(new Integer(20000502), externalPdfXObject);
    VerificationMessages.messageTable.put(new Integer(20000503), destOutputProfileWithoutIntent);
    // Keys starting with 240 hold the texts for the signing and visual inspection workflow: login,
    // batches, samples, dossiers and lock files.
    VerificationMessages.messageTable.put(new Integer(24000001), notLoggedIn);
    VerificationMessages.messageTable.put(new Integer(24000002), signatureCardStatusLabel);
    VerificationMessages.messageTable.put(new Integer(24000004), loginStatusLabel);
    VerificationMessages.messageTable.put(new Integer(24000005), assignmentLabel);
    VerificationMessages.messageTable.put(new Integer(24000006), contentLabel);
    VerificationMessages.messageTable.put(new Integer(24000007), attributeCertUnusable);
    VerificationMessages.messageTable.put(new Integer(24000008), selectAttributeCertPrompt);
    VerificationMessages.messageTable.put(new Integer(24000009), readManually);
    VerificationMessages.messageTable.put(new Integer(24000010), noAttributeCertContained);
    VerificationMessages.messageTable.put(new Integer(24000011), cardReaderInitCancelled);
    VerificationMessages.messageTable.put(new Integer(24000012), loggedIn);
    VerificationMessages.messageTable.put(new Integer(24000013), certDirectoryAccessError);
    VerificationMessages.messageTable.put(new Integer(24000014), readAutomatically);
    VerificationMessages.messageTable.put(new Integer(24000015), followingErrorOccurred);
    VerificationMessages.messageTable.put(new Integer(24000016), noAttributeCertWarning);
    VerificationMessages.messageTable.put(new Integer(24000018), containedInMainCertificate);
    VerificationMessages.messageTable.put(new Integer(24000019), certificateStatusCheck);
    VerificationMessages.messageTable.put(new Integer(24000020), certificateNotUsable);
    VerificationMessages.messageTable.put(new Integer(24000021), onlineCheckSuccessful);
    VerificationMessages.messageTable.put(new Integer(24000022), okWithoutOnlineCheck);
    VerificationMessages.messageTable.put(new Integer(24000023), validityCheckFailed);
    VerificationMessages.messageTable.put(new Integer(24000024), signatureCardAccountCreated);
    VerificationMessages.messageTable.put(new Integer(24000025), signatureCardAccountFailed);
    VerificationMessages.messageTable.put(new Integer(24010000), samplesInspected);
    VerificationMessages.messageTable.put(new Integer(24010001), graphicalDiscrepancyMessage);
    VerificationMessages.messageTable.put(new Integer(24010002), thePage);
    VerificationMessages.messageTable.put(new Integer(24010003), theDocument);
    VerificationMessages.messageTable.put(new Integer(24010004), pagesWord);
    VerificationMessages.messageTable.put(new Integer(24010005), documentsWord);
    VerificationMessages.messageTable.put(new Integer(24010006), batchSamplesInspected);
    VerificationMessages.messageTable.put(new Integer(24010007), numberOfFormat);
    VerificationMessages.messageTable.put(new Integer(24010008), displayFailurePrefix);
    VerificationMessages.messageTable.put(new Integer(24010009), visualInspectionTitle);
    VerificationMessages.messageTable.put(new Integer(24010010), inclusiveSuffix);
    VerificationMessages.messageTable.put(new Integer(24010011), firstWord);
    VerificationMessages.messageTable.put(new Integer(24010012), andWord);
    VerificationMessages.messageTable.put(new Integer(24010013), lastWord);
    VerificationMessages.messageTable.put(new Integer(24010015), requiredSampleLabel);
    VerificationMessages.messageTable.put(new Integer(24010016), keepInspectingHint);
    VerificationMessages.messageTable.put(new Integer(24010017), inspectionAbortedSuffix);
    VerificationMessages.messageTable.put(new Integer(24010018), pagesLabel);
    VerificationMessages.messageTable.put(new Integer(24010019), thePageLower);
    VerificationMessages.messageTable.put(new Integer(24010020), theDocumentLower);
    VerificationMessages.messageTable.put(new Integer(24010021), pageLabel);
    VerificationMessages.messageTable.put(new Integer(24010022), documentLabel);
    VerificationMessages.messageTable.put(new Integer(24010023), equatesToPlusFormat);
    VerificationMessages.messageTable.put(new Integer(24010024), firstDative);
    VerificationMessages.messageTable.put(new Integer(24010025), lastDative);
    VerificationMessages.messageTable.put(new Integer(24010026), documentsDative);
    VerificationMessages.messageTable.put(new Integer(24020001), resultLabel);
    VerificationMessages.messageTable.put(new Integer(24020003), signatureLabel);
    VerificationMessages.messageTable.put(new Integer(24020004), statusLabel);
    VerificationMessages.messageTable.put(new Integer(24020005), inProgressStatus);
    VerificationMessages.messageTable.put(new Integer(24020006), signatureCountLabel);
    VerificationMessages.messageTable.put(new Integer(24020007), countOfFormatLabel);
    VerificationMessages.messageTable.put(new Integer(24020008), estimatedSignatureTimeLabel);
    VerificationMessages.messageTable.put(new Integer(24020009), signaturePurposeLabel);
    VerificationMessages.messageTable.put(new Integer(24020010), durationLabel);
    VerificationMessages.messageTable.put(new Integer(24020011), finishedAtLabel);
    VerificationMessages.messageTable.put(new Integer(24020012), signaturePurposeNotConfigured);
    VerificationMessages.messageTable.put(new Integer(24020014), signingCancelled);
    VerificationMessages.messageTable.put(new Integer(24020015), errorOccurredPrefix);
    VerificationMessages.messageTable.put(new Integer(24020016), signatureCheckBySecPki);
    VerificationMessages.messageTable.put(new Integer(24020017), generatedSignaturesVerificationFailed);
    VerificationMessages.messageTable.put(new Integer(24020018), notRequested);
    VerificationMessages.messageTable.put(new Integer(24020019), massSignature);
    VerificationMessages.messageTable.put(new Integer(24020020), signatureProtocolWriteFailed);
    VerificationMessages.messageTable.put(new Integer(24020021), signatureWriteFailed);
    VerificationMessages.messageTable.put(new Integer(24020022), visuallyInspected);
    VerificationMessages.messageTable.put(new Integer(24020024), errorLabel);
    VerificationMessages.messageTable.put(new Integer(24020025), signatureNotValidMessage);
    VerificationMessages.messageTable.put(new Integer(24020026), onlineCertStatusWriteFailed);
    VerificationMessages.messageTable.put(new Integer(24020027), stackSigningFailed);
    VerificationMessages.messageTable.put(new Integer(24020028), deleteStackAndPrefix);
    VerificationMessages.messageTable.put(new Integer(24030001), systemTimeLabel);
    VerificationMessages.messageTable.put(new Integer(24040002), batchDescriptionLabel);
    VerificationMessages.messageTable.put(new Integer(24040003), inspectedFormat);
    VerificationMessages.messageTable.put(new Integer(24040004), finishedLabel);
    VerificationMessages.messageTable.put(new Integer(24040005), batchOverviewLabel);
    VerificationMessages.messageTable.put(new Integer(24040006), batchWord);
    VerificationMessages.messageTable.put(new Integer(24040007), batchCountLabel);
    VerificationMessages.messageTable.put(new Integer(24040008), batchListTitle);
    VerificationMessages.messageTable.put(new Integer(24040009), loadErrorFormat);
    VerificationMessages.messageTable.put(new Integer(24040011), skipBatchLabel);
    VerificationMessages.messageTable.put(new Integer(24040012), randomDocumentLabel);
    VerificationMessages.messageTable.put(new Integer(24040013), randomPageLabel);
    VerificationMessages.messageTable.put(new Integer(24050001), zoomLabel);
    VerificationMessages.messageTable.put(new Integer(24050005), batchNameLabel);
    VerificationMessages.messageTable.put(new Integer(24050006), nameLabelFormat);
    VerificationMessages.messageTable.put(new Integer(24050007), multiPageDocumentLabel);
    VerificationMessages.messageTable.put(new Integer(24050008), confirmMismatchFormat);
    VerificationMessages.messageTable.put(new Integer(24050009), pageNumberLabel);
    VerificationMessages.messageTable.put(new Integer(24050010), wholePageLabel);
    VerificationMessages.messageTable.put(new Integer(24060000), chooseDirectoryFormat);
    VerificationMessages.messageTable.put(new Integer(24060001), overviewLabel);
    VerificationMessages.messageTable.put(new Integer(24060002), certDirMissingMessage);
    VerificationMessages.messageTable.put(new Integer(24060003), certDirNotDirectoryMessage);
    VerificationMessages.messageTable.put(new Integer(24060004), signatureCertWriteError);
    VerificationMessages.messageTable.put(new Integer(24060005), attributeCertWriteError);
    VerificationMessages.messageTable.put(new Integer(24060006), lockFileVanishedError);
    VerificationMessages.messageTable.put(new Integer(24060007), lockFileReadError);
    VerificationMessages.messageTable.put(new Integer(24060008), lockFileInvalidIdError);
    VerificationMessages.messageTable.put(new Integer(24060009), ownLockRemovedMessage);
    VerificationMessages.messageTable.put(new Integer(24060010), foreignLockMessage);
    VerificationMessages.messageTable.put(new Integer(24060012), directoryContentError);
    VerificationMessages.messageTable.put(new Integer(24060013), fileReadError);
    VerificationMessages.messageTable.put(new Integer(24060014), missingPathPartError);
    VerificationMessages.messageTable.put(new Integer(24060015), noPageNumberError);
    VerificationMessages.messageTable.put(new Integer(24060016), pageNumberTooSmallError);
    VerificationMessages.messageTable.put(new Integer(24060017), pageNumberTooLargeError);
    VerificationMessages.messageTable.put(new Integer(24060018), duplicatePageNumberError);
    VerificationMessages.messageTable.put(new Integer(24060019), noFilesToSignMessage);
    VerificationMessages.messageTable.put(new Integer(24060020), outOfMemoryMessage);
    VerificationMessages.messageTable.put(new Integer(24060021), hashCalculationError);
    VerificationMessages.messageTable.put(new Integer(24060022), invalidSignatureMessage);
    VerificationMessages.messageTable.put(new Integer(24060023), signatureValidationError);
    VerificationMessages.messageTable.put(new Integer(24060024), validationRequestError);
    VerificationMessages.messageTable.put(new Integer(24060025), certValidationRequestError);
    VerificationMessages.messageTable.put(new Integer(24060028), userIdCreationError);
    VerificationMessages.messageTable.put(new Integer(24060029), tempDirNotSetMessage);
    VerificationMessages.messageTable.put(new Integer(24060030), tempFileCreateError);
    VerificationMessages.messageTable.put(new Integer(24060031), openApplicationError);
    VerificationMessages.messageTable.put(new Integer(24060032), launchBrowserError);
    VerificationMessages.messageTable.put(new Integer(24070000), baseDirChoiceTitle);
    VerificationMessages.messageTable.put(new Integer(24070001), directoryStatusTitle);
    VerificationMessages.messageTable.put(new Integer(24070002), chooseExtentFormat);
    VerificationMessages.messageTable.put(new Integer(24070003), currentBaseDirLabel);
    VerificationMessages.messageTable.put(new Integer(24070004), stateLabel);
    VerificationMessages.messageTable.put(new Integer(24070005), dossierCountToSignLabel);
    VerificationMessages.messageTable.put(new Integer(24070006), updateButtonLabel);
    VerificationMessages.messageTable.put(new Integer(24070007), totalDossiersLabel);
    VerificationMessages.messageTable.put(new Integer(24070008), unknownLabel);
    VerificationMessages.messageTable.put(new Integer(24070009), alreadySignedLabel);
    VerificationMessages.messageTable.put(new Integer(24070010), readyToSignLabel);
    VerificationMessages.messageTable.put(new Integer(24070011), notSignedLabel);
    VerificationMessages.messageTable.put(new Integer(24070012), samplesLabel);
    VerificationMessages.messageTable.put(new Integer(24070013), signaturesCountFormat);
    VerificationMessages.messageTable.put(new Integer(24070014), lockedDossiersLabel);
    VerificationMessages.messageTable.put(new Integer(24070015), lockedByWorkstationLabel);
    VerificationMessages.messageTable.put(new Integer(24070016), directoryBrowseError);
    VerificationMessages.messageTable.put(new Integer(24070017), noDirectoryChosenError);
    VerificationMessages.messageTable.put(new Integer(24070018), loadFailureFormat);
    VerificationMessages.messageTable.put(new Integer(24080000), signatureProgressTitle);
    VerificationMessages.messageTable.put(new Integer(24080002), statusHeader);
    VerificationMessages.messageTable.put(new Integer(24080003), inProgressLabel);
    VerificationMessages.messageTable.put(new Integer(24080004), writtenSignaturesLabel);
    VerificationMessages.messageTable.put(new Integer(24080005), dossierCountLabel);
    VerificationMessages.messageTable.put(new Integer(24080006), expectedSignatureTimeLabel);
    VerificationMessages.messageTable.put(new Integer(24080007), includingSamplesFormat);
    VerificationMessages.messageTable.put(new Integer(24090000), restartRequiredSuffix);
    VerificationMessages.messageTable.put(new Integer(24090001), loginCanceledMessage);
    VerificationMessages.messageTable.put(new Integer(24090002), userBlockedMessage);
    VerificationMessages.messageTable.put(new Integer(24090003), userUnknownMessage);
    VerificationMessages.messageTable.put(new Integer(24090004), noConnectionMessage);
    VerificationMessages.messageTable.put(new Integer(24090005), cardRemovedDuringLoginMessage);
    VerificationMessages.messageTable.put(new Integer(24090006), signDocumentsFailedMessage);
    VerificationMessages.messageTable.put(new Integer(24090007), appCanceledMessage);
    VerificationMessages.messageTable.put(new Integer(24090008), cardRemovedFromReaderMessage);
    VerificationMessages.messageTable.put(new Integer(24090009), documentsNotSignedMessage);
    VerificationMessages.messageTable.put(new Integer(24100000), baseDirLabel);
    VerificationMessages.messageTable.put(new Integer(24100001), samplesListLabel);
    VerificationMessages.messageTable.put(new Integer(24100002), samplesCountLabel);
    VerificationMessages.messageTable.put(new Integer(24100003), deviationLabel);
    VerificationMessages.messageTable.put(new Integer(24100004), fileNotDisplayableMessage);
    VerificationMessages.messageTable.put(new Integer(24100005), visualCheckLabel);
    VerificationMessages.messageTable.put(new Integer(24100006), insuranceNumberLabel);
    VerificationMessages.messageTable.put(new Integer(24100007), dossierIdLabel);
    // The arrays for keys starting with 900 come from SupplementaryMessageTexts and follow the
    // same rule: the number in the field name equals the key.
    VerificationMessages.messageTable.put(new Integer(90000001), SupplementaryMessageTexts.texts90000001);
    VerificationMessages.messageTable.put(new Integer(90000002), SupplementaryMessageTexts.texts90000002);
    VerificationMessages.messageTable.put(new Integer(90000003), SupplementaryMessageTexts.texts90000003);
    VerificationMessages.messageTable.put(new Integer(90000004), SupplementaryMessageTexts.texts90000004);
    VerificationMessages.messageTable.put(new Integer(90000005), SupplementaryMessageTexts.texts90000005);
    VerificationMessages.messageTable.put(new Integer(90000006), SupplementaryMessageTexts.texts90000006);
    VerificationMessages.messageTable.put(new Integer(90000008), SupplementaryMessageTexts.texts90000008);
    VerificationMessages.messageTable.put(new Integer(90000011), SupplementaryMessageTexts.texts90000011);
    VerificationMessages.messageTable.put(new Integer(90000013), SupplementaryMessageTexts.texts90000013);
    VerificationMessages.messageTable.put(new Integer(90000014), SupplementaryMessageTexts.texts90000014);
    VerificationMessages.messageTable.put(new Integer(90000016), SupplementaryMessageTexts.texts90000016);
    VerificationMessages.messageTable.put(new Integer(90000017), SupplementaryMessageTexts.texts90000017);
    VerificationMessages.messageTable.put(new Integer(90000018), SupplementaryMessageTexts.texts90000018);
    VerificationMessages.messageTable.put(new Integer(90000019), SupplementaryMessageTexts.texts90000019);
    VerificationMessages.messageTable.put(new Integer(90000020), SupplementaryMessageTexts.texts90000020);
    VerificationMessages.messageTable.put(new Integer(90000021), SupplementaryMessageTexts.texts90000021);
    VerificationMessages.messageTable.put(new Integer(90000022), SupplementaryMessageTexts.texts90000022);
    VerificationMessages.messageTable.put(new Integer(90000023), SupplementaryMessageTexts.texts90000023);
    VerificationMessages.messageTable.put(new Integer(90000024), SupplementaryMessageTexts.texts90000024);
    VerificationMessages.messageTable.put(new Integer(90000026), SupplementaryMessageTexts.texts90000026);
    VerificationMessages.messageTable.put(new Integer(90000027), SupplementaryMessageTexts.texts90000027);
    VerificationMessages.messageTable.put(new Integer(90000029), SupplementaryMessageTexts.texts90000029);
    VerificationMessages.messageTable.put(new Integer(90000030), SupplementaryMessageTexts.texts90000030);
    VerificationMessages.messageTable.put(new Integer(90000035), SupplementaryMessageTexts.texts90000035);
    VerificationMessages.messageTable.put(new Integer(90000041), SupplementaryMessageTexts.texts90000041);
    VerificationMessages.messageTable.put(new Integer(90000054), SupplementaryMessageTexts.texts90000054);
    VerificationMessages.messageTable.put(new Integer(90000055), SupplementaryMessageTexts.texts90000055);
    VerificationMessages.messageTable.put(new Integer(90000056), SupplementaryMessageTexts.texts90000056);
    VerificationMessages.messageTable.put(new Integer(90000057), SupplementaryMessageTexts.texts90000057);
    VerificationMessages.messageTable.put(new Integer(90000058), SupplementaryMessageTexts.texts90000058);
    VerificationMessages.messageTable.put(new Integer(90000059), SupplementaryMessageTexts.texts90000059);
    VerificationMessages.messageTable.put(new Integer(90000060), SupplementaryMessageTexts.texts90000060);
    VerificationMessages.messageTable.put(new Integer(90000061), SupplementaryMessageTexts.texts90000061);
    VerificationMessages.messageTable.put(new Integer(90000062), SupplementaryMessageTexts.texts90000062);
    VerificationMessages.messageTable.put(new Integer(90000063), SupplementaryMessageTexts.texts90000063);
    VerificationMessages.messageTable.put(new Integer(90000064), SupplementaryMessageTexts.texts90000064);
    VerificationMessages.messageTable.put(new Integer(90000065), SupplementaryMessageTexts.texts90000065);
    VerificationMessages.messageTable.put(new Integer(90000066), SupplementaryMessageTexts.texts90000066);
    VerificationMessages.messageTable.put(new Integer(90000067), SupplementaryMessageTexts.texts90000067);
    VerificationMessages.messageTable.put(new Integer(90000068), SupplementaryMessageTexts.texts90000068);
    VerificationMessages.messageTable.put(new Integer(90000069), SupplementaryMessageTexts.texts90000069);
    VerificationMessages.messageTable.put(new Integer(90000070), SupplementaryMessageTexts.texts90000070);
    VerificationMessages.messageTable.put(new Integer(90000071), SupplementaryMessageTexts.texts90000071);
    VerificationMessages.messageTable.put(new Integer(90000072), SupplementaryMessageTexts.texts90000072);
    VerificationMessages.messageTable.put(new Integer(90000073), SupplementaryMessageTexts.texts90000073);
    VerificationMessages.messageTable.put(new Integer(90000074), SupplementaryMessageTexts.texts90000074);
    VerificationMessages.messageTable.put(new Integer(90000075), SupplementaryMessageTexts.texts90000075);
    VerificationMessages.messageTable.put(new Integer(90000076), SupplementaryMessageTexts.texts90000076);
    VerificationMessages.messageTable.put(new Integer(90000077), SupplementaryMessageTexts.texts90000077);
    VerificationMessages.messageTable.put(new Integer(90000078), SupplementaryMessageTexts.texts90000078);
    VerificationMessages.messageTable.put(new Integer(90000079), SupplementaryMessageTexts.texts90000079);
    VerificationMessages.messageTable.put(new Integer(90000080), SupplementaryMessageTexts.texts90000080);
    VerificationMessages.messageTable.put(new Integer(90000081), SupplementaryMessageTexts.texts90000081);
    VerificationMessages.messageTable.put(new Integer(90000082), SupplementaryMessageTexts.texts90000082);
    VerificationMessages.messageTable.put(new Integer(90000083), SupplementaryMessageTexts.texts90000083);
    VerificationMessages.messageTable.put(new Integer(90000084), SupplementaryMessageTexts.texts90000084);
    VerificationMessages.messageTable.put(new Integer(90000085), SupplementaryMessageTexts.texts90000085);
    VerificationMessages.messageTable.put(new Integer(90000086), SupplementaryMessageTexts.texts90000086);
    VerificationMessages.messageTable.put(new Integer(90000087), SupplementaryMessageTexts.texts90000087);
    VerificationMessages.messageTable.put(new Integer(90000088), SupplementaryMessageTexts.texts90000088);
    VerificationMessages.messageTable.put(new Integer(90000089), SupplementaryMessageTexts.texts90000089);
    VerificationMessages.messageTable.put(new Integer(90000090), SupplementaryMessageTexts.texts90000090);
    VerificationMessages.messageTable.put(new Integer(90000091), SupplementaryMessageTexts.texts90000091);
    VerificationMessages.messageTable.put(new Integer(90000092), SupplementaryMessageTexts.texts90000092);
    VerificationMessages.messageTable.put(new Integer(90000093), SupplementaryMessageTexts.texts90000093);
    VerificationMessages.messageTable.put(new Integer(90000094), SupplementaryMessageTexts.texts90000094);
    VerificationMessages.messageTable.put(new Integer(90000095), SupplementaryMessageTexts.texts90000095);
    VerificationMessages.messageTable.put(new Integer(90000096), SupplementaryMessageTexts.texts90000096);
    VerificationMessages.messageTable.put(new Integer(90000097), SupplementaryMessageTexts.texts90000097);
    VerificationMessages.messageTable.put(new Integer(90000098), SupplementaryMessageTexts.texts90000098);
    VerificationMessages.messageTable.put(new Integer(90000099), SupplementaryMessageTexts.texts90000099);
    // This key sits between 90000099 and 90000100 and is not one of them, so the neighbouring keys
    // stay as they are.
    VerificationMessages.messageTable.put(new Integer(90001100), SupplementaryMessageTexts.texts90001100);
    VerificationMessages.messageTable.put(new Integer(90000100), SupplementaryMessageTexts.texts90000100);
    VerificationMessages.messageTable.put(new Integer(90000101), SupplementaryMessageTexts.texts90000101);
    VerificationMessages.messageTable.put(new Integer(90000103), SupplementaryMessageTexts.texts90000103);
    VerificationMessages.messageTable.put(new Integer(90000104), SupplementaryMessageTexts.texts90000104);
    VerificationMessages.messageTable.put(new Integer(90000105), SupplementaryMessageTexts.texts90000105);
    VerificationMessages.messageTable.put(new Integer(90000107), SupplementaryMessageTexts.texts90000107);
    VerificationMessages.messageTable.put(new Integer(90000108), SupplementaryMessageTexts.texts90000108);
    VerificationMessages.messageTable.put(new Integer(90000109), SupplementaryMessageTexts.texts90000109);
    VerificationMessages.messageTable.put(new Integer(90000110), SupplementaryMessageTexts.texts90000110);
    VerificationMessages.messageTable.put(new Integer(90000111), SupplementaryMessageTexts.texts90000111);
    VerificationMessages.messageTable.put(new Integer(90000112), SupplementaryMessageTexts.texts90000112);
    VerificationMessages.messageTable.put(new Integer(90000113), SupplementaryMessageTexts.texts90000113);
    VerificationMessages.messageTable.put(new Integer(90000200), SupplementaryMessageTexts.texts90000200);
    VerificationMessages.messageTable.put(new Integer(90000301), SupplementaryMessageTexts.texts90000301);
    VerificationMessages.messageTable.put(new Integer(90000302), SupplementaryMessageTexts.texts90000302);
    VerificationMessages.messageTable.put(new Integer(90000303), SupplementaryMessageTexts.texts90000303);
    VerificationMessages.messageTable.put(new Integer(90000304), SupplementaryMessageTexts.texts90000304);
    VerificationMessages.messageTable.put(new Integer(90000305), SupplementaryMessageTexts.texts90000305);
    VerificationMessages.messageTable.put(new Integer(90000400), SupplementaryMessageTexts.texts90000400);
  }

/**
 * Holds the user-facing texts for the SecSigner ID and ticket screens. Each table is a String
 * array indexed by language position, in the order of languageCodes. Every array must therefore
 * keep exactly one entry per language code, in the same order. A shorter array would fail with an
 * index error for the last language.
 */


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
    static void registerMessages2() {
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

/** This is an internal helper class.
  */
   // -----------------------------------------------------------------------
   //                                Members
   // -----------------------------------------------------------------------

   /**
    * Fills messageTable with the texts from MessageIds, keyed by their numeric ids. Ids registered
    * here are found by getMessage only after this method has run. Putting an id a second time
    * replaces its earlier array.
    */
   static void registerMessages3()
   {
      // Ids are grouped by their leading digits: 81, 82, 83, 84 and 85 million. Gaps in the
      // numbering are ids that have no entry here, so getMessage returns null for them.
      messageTable.put( new Integer(81000252), MessageIds.msg81000252 );
      messageTable.put( new Integer(81000253), MessageIds.msg81000253 );
      messageTable.put( new Integer(81000254), MessageIds.msg81000254 );
      messageTable.put( new Integer(81000255), MessageIds.msg81000255 );
      messageTable.put( new Integer(81000256), MessageIds.msg81000256 );
      messageTable.put( new Integer(81000257), MessageIds.msg81000257 );
      messageTable.put( new Integer(81000259), MessageIds.msg81000259 );
      messageTable.put( new Integer(81000260), MessageIds.msg81000260 );
      messageTable.put( new Integer(81000263), MessageIds.msg81000263 );
      messageTable.put( new Integer(81000264), MessageIds.msg81000264 );
      messageTable.put( new Integer(81000265), MessageIds.msg81000265 );
      messageTable.put( new Integer(81000266), MessageIds.msg81000266 );
      messageTable.put( new Integer(81000270), MessageIds.msg81000270 );
      messageTable.put( new Integer(81000271), MessageIds.msg81000271 );
      messageTable.put( new Integer(81000272), MessageIds.msg81000272 );
      messageTable.put( new Integer(81000273), MessageIds.msg81000273 );
      messageTable.put( new Integer(81000274), MessageIds.msg81000274 );
      messageTable.put( new Integer(81000275), MessageIds.msg81000275 );
      messageTable.put( new Integer(81000276), MessageIds.msg81000276 );
      messageTable.put( new Integer(81000277), MessageIds.msg81000277 );
      messageTable.put( new Integer(81000278), MessageIds.msg81000278 );
      messageTable.put( new Integer(81000280), MessageIds.msg81000280 );
      messageTable.put( new Integer(81000282), MessageIds.msg81000282 );
      messageTable.put( new Integer(81000284), MessageIds.msg81000284 );
      messageTable.put( new Integer(81000285), MessageIds.msg81000285 );
      messageTable.put( new Integer(81000286), MessageIds.msg81000286 );
      messageTable.put( new Integer(81000287), MessageIds.msg81000287 );
      messageTable.put( new Integer(81000289), MessageIds.msg81000289 );
      messageTable.put( new Integer(81000290), MessageIds.msg81000290 );
      messageTable.put( new Integer(81000291), MessageIds.msg81000291 );
      messageTable.put( new Integer(81000292), MessageIds.msg81000292 );
      messageTable.put( new Integer(81000293), MessageIds.msg81000293 );
      messageTable.put( new Integer(81000294), MessageIds.msg81000294 );
      messageTable.put( new Integer(81000295), MessageIds.msg81000295 );
      messageTable.put( new Integer(81000296), MessageIds.msg81000296 );
      messageTable.put( new Integer(81000297), MessageIds.msg81000297 );
      messageTable.put( new Integer(81000298), MessageIds.msg81000298 );
      messageTable.put( new Integer(81000299), MessageIds.msg81000299 );
      messageTable.put( new Integer(81000302), MessageIds.msg81000302 );
      messageTable.put( new Integer(81000303), MessageIds.msg81000303 );
      messageTable.put( new Integer(81000304), MessageIds.msg81000304 );
      messageTable.put( new Integer(81000305), MessageIds.msg81000305 );
      messageTable.put( new Integer(81000306), MessageIds.msg81000306 );
      messageTable.put( new Integer(81000307), MessageIds.msg81000307 );
      messageTable.put( new Integer(81000308), MessageIds.msg81000308 );
      messageTable.put( new Integer(81000309), MessageIds.msg81000309 );
      messageTable.put( new Integer(81000311), MessageIds.msg81000311 );
      messageTable.put( new Integer(81000312), MessageIds.msg81000312 );
      messageTable.put( new Integer(81000315), MessageIds.msg81000315 );
      messageTable.put( new Integer(81000316), MessageIds.msg81000316 );
      messageTable.put( new Integer(81000317), MessageIds.msg81000317 );
      messageTable.put( new Integer(81000318), MessageIds.msg81000318 );
      messageTable.put( new Integer(81000319), MessageIds.msg81000319 );
      messageTable.put( new Integer(81000320), MessageIds.msg81000320 );
      messageTable.put( new Integer(81000321), MessageIds.msg81000321 );
      messageTable.put( new Integer(81000322), MessageIds.msg81000322 );
      messageTable.put( new Integer(81000323), MessageIds.msg81000323 );
      messageTable.put( new Integer(81000324), MessageIds.msg81000324 );
      messageTable.put( new Integer(81000325), MessageIds.msg81000325 );
      messageTable.put( new Integer(81000326), MessageIds.msg81000326 );
      messageTable.put( new Integer(81000327), MessageIds.msg81000327 );
      messageTable.put( new Integer(81000328), MessageIds.msg81000328 );
      messageTable.put( new Integer(81000329), MessageIds.msg81000329 );
      messageTable.put( new Integer(81000330), MessageIds.msg81000330 );
      messageTable.put( new Integer(81000331), MessageIds.msg81000331 );
      messageTable.put( new Integer(81000332), MessageIds.msg81000332 );
      messageTable.put( new Integer(81000333), MessageIds.msg81000333 );
      messageTable.put( new Integer(81000334), MessageIds.msg81000334 );
      messageTable.put( new Integer(81000335), MessageIds.msg81000335 );
      messageTable.put( new Integer(81000336), MessageIds.msg81000336 );
      messageTable.put( new Integer(81000337), MessageIds.msg81000337 );
      messageTable.put( new Integer(81000338), MessageIds.msg81000338 );
      messageTable.put( new Integer(81000339), MessageIds.msg81000339 );
      messageTable.put( new Integer(81000340), MessageIds.msg81000340 );
      messageTable.put( new Integer(81000341), MessageIds.msg81000341 );
      messageTable.put( new Integer(81000344), MessageIds.msg81000344 );
      messageTable.put( new Integer(81000345), MessageIds.msg81000345 );
      messageTable.put( new Integer(81000346), MessageIds.msg81000346 );
      messageTable.put( new Integer(81000347), MessageIds.msg81000347 );
      messageTable.put( new Integer(81000348), MessageIds.msg81000348 );
      messageTable.put( new Integer(81000349), MessageIds.msg81000349 );
      messageTable.put( new Integer(81000350), MessageIds.msg81000350 );
      messageTable.put( new Integer(81000351), MessageIds.msg81000351 );
      messageTable.put( new Integer(81000352), MessageIds.msg81000352 );
      messageTable.put( new Integer(81000353), MessageIds.msg81000353 );
      messageTable.put( new Integer(81000354), MessageIds.msg81000354 );
      messageTable.put( new Integer(82000001), MessageIds.msg82000001 );
      messageTable.put( new Integer(82000002), MessageIds.msg82000002 );
      messageTable.put( new Integer(82000003), MessageIds.msg82000003 );
      messageTable.put( new Integer(82000008), MessageIds.msg82000008 );
      messageTable.put( new Integer(82000010), MessageIds.msg82000010 );
      messageTable.put( new Integer(82000011), MessageIds.msg82000011 );
      messageTable.put( new Integer(82000016), MessageIds.msg82000016 );
      messageTable.put( new Integer(82000017), MessageIds.msg82000017 );
      messageTable.put( new Integer(82000019), MessageIds.msg82000019 );
      messageTable.put( new Integer(82000020), MessageIds.msg82000020 );
      messageTable.put( new Integer(82000021), MessageIds.msg82000021 );
      messageTable.put( new Integer(82000022), MessageIds.msg82000022 );
      messageTable.put( new Integer(82000030), MessageIds.msg82000030 );
      messageTable.put( new Integer(82000032), MessageIds.msg82000032 );
      messageTable.put( new Integer(82000033), MessageIds.msg82000033 );
      messageTable.put( new Integer(82000034), MessageIds.msg82000034 );
      messageTable.put( new Integer(82000035), MessageIds.msg82000035 );
      messageTable.put( new Integer(82000036), MessageIds.msg82000036 );
      messageTable.put( new Integer(82000037), MessageIds.msg82000037 );
      messageTable.put( new Integer(82000038), MessageIds.msg82000038 );
      messageTable.put( new Integer(82000039), MessageIds.msg82000039 );
      messageTable.put( new Integer(82000040), MessageIds.msg82000040 );
      messageTable.put( new Integer(82000041), MessageIds.msg82000041 );
      messageTable.put( new Integer(82000042), MessageIds.msg82000042 );
      messageTable.put( new Integer(82000043), MessageIds.msg82000043 );
      messageTable.put( new Integer(82000044), MessageIds.msg82000044 );
      messageTable.put( new Integer(82000045), MessageIds.msg82000045 );
      messageTable.put( new Integer(82000046), MessageIds.msg82000046 );
      messageTable.put( new Integer(82000047), MessageIds.msg82000047 );
      messageTable.put( new Integer(82000048), MessageIds.msg82000048 );
      messageTable.put( new Integer(82000050), MessageIds.msg82000050 );
      messageTable.put( new Integer(82000053), MessageIds.msg82000053 );
      messageTable.put( new Integer(82000054), MessageIds.msg82000054 );
      messageTable.put( new Integer(82000055), MessageIds.msg82000055 );
      messageTable.put( new Integer(82000056), MessageIds.msg82000056 );
      messageTable.put( new Integer(82000057), MessageIds.msg82000057 );
      messageTable.put( new Integer(82000058), MessageIds.msg82000058 );
      messageTable.put( new Integer(82000061), MessageIds.msg82000061 );
      messageTable.put( new Integer(82000062), MessageIds.msg82000062 );
      messageTable.put( new Integer(82000063), MessageIds.msg82000063 );
      messageTable.put( new Integer(82000064), MessageIds.msg82000064 );
      messageTable.put( new Integer(82000065), MessageIds.msg82000065 );
      messageTable.put( new Integer(82000066), MessageIds.msg82000066 );
      messageTable.put( new Integer(82000067), MessageIds.msg82000067 );
      messageTable.put( new Integer(82000068), MessageIds.msg82000068 );
      messageTable.put( new Integer(82000069), MessageIds.msg82000069 );
      messageTable.put( new Integer(82000070), MessageIds.msg82000070 );
      messageTable.put( new Integer(82000072), MessageIds.msg82000072 );
      messageTable.put( new Integer(82000074), MessageIds.msg82000074 );
      messageTable.put( new Integer(82000075), MessageIds.msg82000075 );
      messageTable.put( new Integer(82000076), MessageIds.msg82000076 );
      messageTable.put( new Integer(82000085), MessageIds.msg82000085 );
      messageTable.put( new Integer(82000086), MessageIds.msg82000086 );
      messageTable.put( new Integer(82000087), MessageIds.msg82000087 );
      messageTable.put( new Integer(82000088), MessageIds.msg82000088 );
      messageTable.put( new Integer(82000090), MessageIds.msg82000090 );
      messageTable.put( new Integer(82000091), MessageIds.msg82000091 );
      messageTable.put( new Integer(82000092), MessageIds.msg82000092 );
      messageTable.put( new Integer(82000093), MessageIds.msg82000093 );
      messageTable.put( new Integer(82000095), MessageIds.msg82000095 );
      messageTable.put( new Integer(82000100), MessageIds.msg82000100 );
      messageTable.put( new Integer(82000102), MessageIds.msg82000102 );
      messageTable.put( new Integer(82000103), MessageIds.msg82000103 );
      messageTable.put( new Integer(82000104), MessageIds.msg82000104 );
      messageTable.put( new Integer(82000111), MessageIds.msg82000111 );
      messageTable.put( new Integer(82000112), MessageIds.msg82000112 );
      messageTable.put( new Integer(82000113), MessageIds.msg82000113 );
      messageTable.put( new Integer(82000114), MessageIds.msg82000114 );
      messageTable.put( new Integer(82000115), MessageIds.msg82000115 );
      messageTable.put( new Integer(82000119), MessageIds.msg82000119 );
      messageTable.put( new Integer(82000120), MessageIds.msg82000120 );
      messageTable.put( new Integer(83000001), MessageIds.msg83000001 );
      messageTable.put( new Integer(83000003), MessageIds.msg83000003 );
      messageTable.put( new Integer(83000004), MessageIds.msg83000004 );
      messageTable.put( new Integer(83000005), MessageIds.msg83000005 );
      messageTable.put( new Integer(83000006), MessageIds.msg83000006 );
      messageTable.put( new Integer(83000007), MessageIds.msg83000007 );
      messageTable.put( new Integer(83000008), MessageIds.msg83000008 );
      messageTable.put( new Integer(83000009), MessageIds.msg83000009 );
      messageTable.put( new Integer(83000013), MessageIds.msg83000013 );
      messageTable.put( new Integer(83000014), MessageIds.msg83000014 );
      messageTable.put( new Integer(83000015), MessageIds.msg83000015 );
      messageTable.put( new Integer(83000018), MessageIds.msg83000018 );
      messageTable.put( new Integer(83000023), MessageIds.msg83000023 );
      messageTable.put( new Integer(83000024), MessageIds.msg83000024 );
      messageTable.put( new Integer(83000026), MessageIds.msg83000026 );
      messageTable.put( new Integer(83000029), MessageIds.msg83000029 );
      messageTable.put( new Integer(83000030), MessageIds.msg83000030 );
      messageTable.put( new Integer(83000031), MessageIds.msg83000031 );
      messageTable.put( new Integer(83000032), MessageIds.msg83000032 );
      messageTable.put( new Integer(83000033), MessageIds.msg83000033 );
      messageTable.put( new Integer(83000034), MessageIds.msg83000034 );
      messageTable.put( new Integer(83000035), MessageIds.msg83000035 );
      messageTable.put( new Integer(83000036), MessageIds.msg83000036 );
      messageTable.put( new Integer(83000037), MessageIds.msg83000037 );
      messageTable.put( new Integer(83000038), MessageIds.msg83000038 );
      messageTable.put( new Integer(83000039), MessageIds.msg83000039 );
      messageTable.put( new Integer(83000040), MessageIds.msg83000040 );
      messageTable.put( new Integer(83000041), MessageIds.msg83000041 );
      messageTable.put( new Integer(83000042), MessageIds.msg83000042 );
      messageTable.put( new Integer(83000043), MessageIds.msg83000043 );
      messageTable.put( new Integer(83000044), MessageIds.msg83000044 );
      messageTable.put( new Integer(83000045), MessageIds.msg83000045 );
      messageTable.put( new Integer(83000046), MessageIds.msg83000046 );
      messageTable.put( new Integer(83000047), MessageIds.msg83000047 );
      messageTable.put( new Integer(83000048), MessageIds.msg83000048 );
      messageTable.put( new Integer(83000053), MessageIds.msg83000053 );
      messageTable.put( new Integer(83000054), MessageIds.msg83000054 );
      messageTable.put( new Integer(83000055), MessageIds.msg83000055 );
      messageTable.put( new Integer(83000056), MessageIds.msg83000056 );
      messageTable.put( new Integer(83000057), MessageIds.msg83000057 );
      messageTable.put( new Integer(83000058), MessageIds.msg83000058 );
      messageTable.put( new Integer(83000059), MessageIds.msg83000059 );
      messageTable.put( new Integer(83000060), MessageIds.msg83000060 );
      messageTable.put( new Integer(83000061), MessageIds.msg83000061 );
      messageTable.put( new Integer(83000062), MessageIds.msg83000062 );
      messageTable.put( new Integer(83000063), MessageIds.msg83000063 );
      messageTable.put( new Integer(83000064), MessageIds.msg83000064 );
      messageTable.put( new Integer(83000065), MessageIds.msg83000065 );
      messageTable.put( new Integer(83000066), MessageIds.msg83000066 );
      messageTable.put( new Integer(83000067), MessageIds.msg83000067 );
      messageTable.put( new Integer(83000068), MessageIds.msg83000068 );
      messageTable.put( new Integer(83000069), MessageIds.msg83000069 );
      messageTable.put( new Integer(83000070), MessageIds.msg83000070 );
      messageTable.put( new Integer(83000072), MessageIds.msg83000072 );
      messageTable.put( new Integer(83000073), MessageIds.msg83000073 );
      messageTable.put( new Integer(83000074), MessageIds.msg83000074 );
      messageTable.put( new Integer(83000075), MessageIds.msg83000075 );
      messageTable.put( new Integer(83000076), MessageIds.msg83000076 );
      messageTable.put( new Integer(83000077), MessageIds.msg83000077 );
      messageTable.put( new Integer(83000078), MessageIds.msg83000078 );
      messageTable.put( new Integer(83000079), MessageIds.msg83000079 );
      messageTable.put( new Integer(83000080), MessageIds.msg83000080 );
      messageTable.put( new Integer(83000081), MessageIds.msg83000081 );
      messageTable.put( new Integer(83000082), MessageIds.msg83000082 );
      messageTable.put( new Integer(83000083), MessageIds.msg83000083 );
      messageTable.put( new Integer(83000084), MessageIds.msg83000084 );
      messageTable.put( new Integer(83000085), MessageIds.msg83000085 );
      messageTable.put( new Integer(83000086), MessageIds.msg83000086 );
      messageTable.put( new Integer(83000087), MessageIds.msg83000087 );
      messageTable.put( new Integer(83000088), MessageIds.msg83000088 );
      messageTable.put( new Integer(83000090), MessageIds.msg83000090 );
      messageTable.put( new Integer(83000091), MessageIds.msg83000091 );
      messageTable.put( new Integer(83000092), MessageIds.msg83000092 );
      messageTable.put( new Integer(83000093), MessageIds.msg83000093 );
      messageTable.put( new Integer(83000094), MessageIds.msg83000094 );
      messageTable.put( new Integer(83000095), MessageIds.msg83000095 );
      messageTable.put( new Integer(83000098), MessageIds.msg83000098 );
      messageTable.put( new Integer(83000100), MessageIds.msg83000100 );
      messageTable.put( new Integer(83000101), MessageIds.msg83000101 );
      messageTable.put( new Integer(83000102), MessageIds.msg83000102 );
      messageTable.put( new Integer(83000103), MessageIds.msg83000103 );
      messageTable.put( new Integer(83000104), MessageIds.msg83000104 );
      messageTable.put( new Integer(83000105), MessageIds.msg83000105 );
      messageTable.put( new Integer(83000106), MessageIds.msg83000106 );
      messageTable.put( new Integer(83000110), MessageIds.msg83000110 );
      messageTable.put( new Integer(83000111), MessageIds.msg83000111 );
      messageTable.put( new Integer(83000112), MessageIds.msg83000112 );
      messageTable.put( new Integer(83000113), MessageIds.msg83000113 );
      messageTable.put( new Integer(83000118), MessageIds.msg83000118 );
      messageTable.put( new Integer(83000119), MessageIds.msg83000119 );
      messageTable.put( new Integer(83000120), MessageIds.msg83000120 );
      messageTable.put( new Integer(83000122), MessageIds.msg83000122 );
      messageTable.put( new Integer(83000123), MessageIds.msg83000123 );
      messageTable.put( new Integer(83000124), MessageIds.msg83000124 );
      messageTable.put( new Integer(83000125), MessageIds.msg83000125 );
      messageTable.put( new Integer(83000127), MessageIds.msg83000127 );
      messageTable.put( new Integer(83000128), MessageIds.msg83000128 );
      messageTable.put( new Integer(83000129), MessageIds.msg83000129 );
      messageTable.put( new Integer(83000131), MessageIds.msg83000131 );
      messageTable.put( new Integer(83000132), MessageIds.msg83000132 );
      messageTable.put( new Integer(83000133), MessageIds.msg83000133 );
      messageTable.put( new Integer(83000134), MessageIds.msg83000134 );
      messageTable.put( new Integer(83000135), MessageIds.msg83000135 );
      messageTable.put( new Integer(83000136), MessageIds.msg83000136 );
      messageTable.put( new Integer(83000137), MessageIds.msg83000137 );
      messageTable.put( new Integer(83000138), MessageIds.msg83000138 );
      messageTable.put( new Integer(83000139), MessageIds.msg83000139 );
      messageTable.put( new Integer(83000140), MessageIds.msg83000140 );
      messageTable.put( new Integer(83000141), MessageIds.msg83000141 );
      messageTable.put( new Integer(83000142), MessageIds.msg83000142 );
      messageTable.put( new Integer(83000143), MessageIds.msg83000143 );
      messageTable.put( new Integer(83000144), MessageIds.msg83000144 );
      messageTable.put( new Integer(83000145), MessageIds.msg83000145 );
      messageTable.put( new Integer(83000146), MessageIds.msg83000146 );
      messageTable.put( new Integer(83000147), MessageIds.msg83000147 );
      messageTable.put( new Integer(83000148), MessageIds.msg83000148 );
      messageTable.put( new Integer(83000149), MessageIds.msg83000149 );
      messageTable.put( new Integer(83000150), MessageIds.msg83000150 );
      messageTable.put( new Integer(83000151), MessageIds.msg83000151 );
      messageTable.put( new Integer(83000152), MessageIds.msg83000152 );
      messageTable.put( new Integer(83000153), MessageIds.msg83000153 );
      messageTable.put( new Integer(83000154), MessageIds.msg83000154 );
      messageTable.put( new Integer(83000155), MessageIds.msg83000155 );
      messageTable.put( new Integer(83000156), MessageIds.msg83000156 );
      messageTable.put( new Integer(83000157), MessageIds.msg83000157 );
      messageTable.put( new Integer(83000158), MessageIds.msg83000158 );
      messageTable.put( new Integer(83000159), MessageIds.msg83000159 );
      messageTable.put( new Integer(83000160), MessageIds.msg83000160 );
      messageTable.put( new Integer(83000161), MessageIds.msg83000161 );
      messageTable.put( new Integer(83000162), MessageIds.msg83000162 );
      messageTable.put( new Integer(83000163), MessageIds.msg83000163 );
      messageTable.put( new Integer(83000166), MessageIds.msg83000166 );
      messageTable.put( new Integer(83000167), MessageIds.msg83000167 );
      messageTable.put( new Integer(83000168), MessageIds.msg83000168 );
      messageTable.put( new Integer(83000169), MessageIds.msg83000169 );
      messageTable.put( new Integer(83000171), MessageIds.msg83000171 );
      messageTable.put( new Integer(83000177), MessageIds.msg83000177 );
      messageTable.put( new Integer(83000178), MessageIds.msg83000178 );
      messageTable.put( new Integer(83000180), MessageIds.msg83000180 );
      messageTable.put( new Integer(83000181), MessageIds.msg83000181 );
      messageTable.put( new Integer(83000182), MessageIds.msg83000182 );
      messageTable.put( new Integer(83000183), MessageIds.msg83000183 );
      messageTable.put( new Integer(83000184), MessageIds.msg83000184 );
      messageTable.put( new Integer(83000185), MessageIds.msg83000185 );
      messageTable.put( new Integer(83000186), MessageIds.msg83000186 );
      messageTable.put( new Integer(83000187), MessageIds.msg83000187 );
      messageTable.put( new Integer(83000188), MessageIds.msg83000188 );
      messageTable.put( new Integer(83000189), MessageIds.msg83000189 );
      messageTable.put( new Integer(83000190), MessageIds.msg83000190 );
      messageTable.put( new Integer(83000191), MessageIds.msg83000191 );
      messageTable.put( new Integer(83000192), MessageIds.msg83000192 );
      messageTable.put( new Integer(83000194), MessageIds.msg83000194 );
      messageTable.put( new Integer(83000196), MessageIds.msg83000196 );
      messageTable.put( new Integer(83000198), MessageIds.msg83000198 );
      messageTable.put( new Integer(83000199), MessageIds.msg83000199 );
      messageTable.put( new Integer(83000200), MessageIds.msg83000200 );
      messageTable.put( new Integer(83000201), MessageIds.msg83000201 );
      messageTable.put( new Integer(83000202), MessageIds.msg83000202 );
      messageTable.put( new Integer(83000203), MessageIds.msg83000203 );
      messageTable.put( new Integer(83000204), MessageIds.msg83000204 );
      messageTable.put( new Integer(83000205), MessageIds.msg83000205 );
      messageTable.put( new Integer(83000206), MessageIds.msg83000206 );
      messageTable.put( new Integer(83000207), MessageIds.msg83000207 );
      messageTable.put( new Integer(83000208), MessageIds.msg83000208 );
      messageTable.put( new Integer(83000209), MessageIds.msg83000209 );
      messageTable.put( new Integer(83000210), MessageIds.msg83000210 );
      messageTable.put( new Integer(83000211), MessageIds.msg83000211 );
      messageTable.put( new Integer(83000212), MessageIds.msg83000212 );
      messageTable.put( new Integer(83000213), MessageIds.msg83000213 );
      messageTable.put( new Integer(83000214), MessageIds.msg83000214 );
      messageTable.put( new Integer(83000215), MessageIds.msg83000215 );
      messageTable.put( new Integer(83000216), MessageIds.msg83000216 );
      messageTable.put( new Integer(83000217), MessageIds.msg83000217 );
      messageTable.put( new Integer(83000218), MessageIds.msg83000218 );
      messageTable.put( new Integer(83000219), MessageIds.msg83000219 );
      messageTable.put( new Integer(83000220), MessageIds.msg83000220 );
      messageTable.put( new Integer(83000221), MessageIds.msg83000221 );
      messageTable.put( new Integer(83000222), MessageIds.msg83000222 );
      messageTable.put( new Integer(83000223), MessageIds.msg83000223 );
      messageTable.put( new Integer(83000224), MessageIds.msg83000224 );
      messageTable.put( new Integer(83000225), MessageIds.msg83000225 );
      messageTable.put( new Integer(83000226), MessageIds.msg83000226 );
      messageTable.put( new Integer(83000227), MessageIds.msg83000227 );
      messageTable.put( new Integer(83000228), MessageIds.msg83000228 );
      messageTable.put( new Integer(83000229), MessageIds.msg83000229 );
      messageTable.put( new Integer(83000230), MessageIds.msg83000230 );
      messageTable.put( new Integer(83000231), MessageIds.msg83000231 );
      messageTable.put( new Integer(83000232), MessageIds.msg83000232 );
      messageTable.put( new Integer(83000233), MessageIds.msg83000233 );
      messageTable.put( new Integer(83000234), MessageIds.msg83000234 );
      messageTable.put( new Integer(83000235), MessageIds.msg83000235 );
      messageTable.put( new Integer(83000300), MessageIds.msg83000300 );
      messageTable.put( new Integer(83000301), MessageIds.msg83000301 );
      messageTable.put( new Integer(83000302), MessageIds.msg83000302 );
      messageTable.put( new Integer(83000303), MessageIds.msg83000303 );
      messageTable.put( new Integer(83000304), MessageIds.msg83000304 );
      messageTable.put( new Integer(83000305), MessageIds.msg83000305 );
      messageTable.put( new Integer(83000306), MessageIds.msg83000306 );
      messageTable.put( new Integer(83000307), MessageIds.msg83000307 );
      messageTable.put( new Integer(83000308), MessageIds.msg83000308 );
      messageTable.put( new Integer(84000003), MessageIds.msg84000003 );
      messageTable.put( new Integer(84000005), MessageIds.msg84000005 );
      messageTable.put( new Integer(84000006), MessageIds.msg84000006 );
      messageTable.put( new Integer(84000008), MessageIds.msg84000008 );
      messageTable.put( new Integer(84000009), MessageIds.msg84000009 );
      messageTable.put( new Integer(84000010), MessageIds.msg84000010 );
      messageTable.put( new Integer(84000011), MessageIds.msg84000011 );
      messageTable.put( new Integer(84000012), MessageIds.msg84000012 );
      messageTable.put( new Integer(84000013), MessageIds.msg84000013 );
      messageTable.put( new Integer(84000014), MessageIds.msg84000014 );
      messageTable.put( new Integer(84000017), MessageIds.msg84000017 );
      messageTable.put( new Integer(84000018), MessageIds.msg84000018 );
      messageTable.put( new Integer(84000019), MessageIds.msg84000019 );
      messageTable.put( new Integer(84000020), MessageIds.msg84000020 );
      messageTable.put( new Integer(84000021), MessageIds.msg84000021 );
      messageTable.put( new Integer(84000022), MessageIds.msg84000022 );
      messageTable.put( new Integer(84000023), MessageIds.msg84000023 );
      messageTable.put( new Integer(84000024), MessageIds.msg84000024 );
      messageTable.put( new Integer(84000025), MessageIds.msg84000025 );
      messageTable.put( new Integer(84000026), MessageIds.msg84000026 );
      messageTable.put( new Integer(84000027), MessageIds.msg84000027 );
      messageTable.put( new Integer(84000029), MessageIds.msg84000029 );
      messageTable.put( new Integer(84000030), MessageIds.msg84000030 );
      messageTable.put( new Integer(84000033), MessageIds.msg84000033 );
      messageTable.put( new Integer(84000034), MessageIds.msg84000034 );
      messageTable.put( new Integer(84000037), MessageIds.msg84000037 );
      messageTable.put( new Integer(84000039), MessageIds.msg84000039 );
      messageTable.put( new Integer(84000040), MessageIds.msg84000040 );
      messageTable.put( new Integer(84000041), MessageIds.msg84000041 );
      messageTable.put( new Integer(84000043), MessageIds.msg84000043 );
      messageTable.put( new Integer(84000044), MessageIds.msg84000044 );
      messageTable.put( new Integer(84000045), MessageIds.msg84000045 );
      messageTable.put( new Integer(84000046), MessageIds.msg84000046 );
      messageTable.put( new Integer(84000047), MessageIds.msg84000047 );
      messageTable.put( new Integer(84000048), MessageIds.msg84000048 );
      messageTable.put( new Integer(84000049), MessageIds.msg84000049 );
      messageTable.put( new Integer(84000050), MessageIds.msg84000050 );
      messageTable.put( new Integer(84000051), MessageIds.msg84000051 );
      messageTable.put( new Integer(84000052), MessageIds.msg84000052 );
      messageTable.put( new Integer(84000053), MessageIds.msg84000053 );
      messageTable.put( new Integer(84000054), MessageIds.msg84000054 );
      messageTable.put( new Integer(84000055), MessageIds.msg84000055 );
      messageTable.put( new Integer(84000056), MessageIds.msg84000056 );
      messageTable.put( new Integer(84000057), MessageIds.msg84000057 );
      messageTable.put( new Integer(84000058), MessageIds.msg84000058 );
      messageTable.put( new Integer(84000059), MessageIds.msg84000059 );
      messageTable.put( new Integer(84000060), MessageIds.msg84000060 );
      messageTable.put( new Integer(84000061), MessageIds.msg84000061 );
      messageTable.put( new Integer(84000062), MessageIds.msg84000062 );
      messageTable.put( new Integer(84000063), MessageIds.msg84000063 );
      messageTable.put( new Integer(84000064), MessageIds.msg84000064 );
      messageTable.put( new Integer(84000065), MessageIds.msg84000065 );
      messageTable.put( new Integer(84000067), MessageIds.msg84000067 );
      messageTable.put( new Integer(84000068), MessageIds.msg84000068 );
      messageTable.put( new Integer(84000069), MessageIds.msg84000069 );
      messageTable.put( new Integer(84000070), MessageIds.msg84000070 );
      messageTable.put( new Integer(84000071), MessageIds.msg84000071 );
      messageTable.put( new Integer(84000072), MessageIds.msg84000072 );
      messageTable.put( new Integer(84000073), MessageIds.msg84000073 );
      messageTable.put( new Integer(84000074), MessageIds.msg84000074 );
      messageTable.put( new Integer(84000075), MessageIds.msg84000075 );
      messageTable.put( new Integer(84000076), MessageIds.msg84000076 );
      messageTable.put( new Integer(84000079), MessageIds.msg84000079 );
      messageTable.put( new Integer(84000082), MessageIds.msg84000082 );
      messageTable.put( new Integer(84000084), MessageIds.msg84000084 );
      messageTable.put( new Integer(84000085), MessageIds.msg84000085 );
      messageTable.put( new Integer(84000086), MessageIds.msg84000086 );
      messageTable.put( new Integer(84000089), MessageIds.msg84000089 );
      messageTable.put( new Integer(84000090), MessageIds.msg84000090 );
      messageTable.put( new Integer(84000091), MessageIds.msg84000091 );
      messageTable.put( new Integer(84000093), MessageIds.msg84000093 );
      messageTable.put( new Integer(84000094), MessageIds.msg84000094 );
      messageTable.put( new Integer(84000095), MessageIds.msg84000095 );
      messageTable.put( new Integer(84000097), MessageIds.msg84000097 );
      messageTable.put( new Integer(84000098), MessageIds.msg84000098 );
      messageTable.put( new Integer(84000099), MessageIds.msg84000099 );
      messageTable.put( new Integer(84000100), MessageIds.msg84000100 );
      messageTable.put( new Integer(84000105), MessageIds.msg84000105 );
      messageTable.put( new Integer(84000112), MessageIds.msg84000112 );
      messageTable.put( new Integer(84000113), MessageIds.msg84000113 );
      messageTable.put( new Integer(84000114), MessageIds.msg84000114 );
      messageTable.put( new Integer(84000115), MessageIds.msg84000115 );
      messageTable.put( new Integer(84000117), MessageIds.msg84000117 );
      messageTable.put( new Integer(84000118), MessageIds.msg84000118 );
      messageTable.put( new Integer(84000122), MessageIds.msg84000122 );
      messageTable.put( new Integer(84000123), MessageIds.msg84000123 );
      messageTable.put( new Integer(84000125), MessageIds.msg84000125 );
      messageTable.put( new Integer(84000127), MessageIds.msg84000127 );
      messageTable.put( new Integer(84000128), MessageIds.msg84000128 );
      messageTable.put( new Integer(84000131), MessageIds.msg84000131 );
      messageTable.put( new Integer(84000132), MessageIds.msg84000132 );
      messageTable.put( new Integer(84000133), MessageIds.msg84000133 );
      messageTable.put( new Integer(84000134), MessageIds.msg84000134 );
      messageTable.put( new Integer(84000135), MessageIds.msg84000135 );
      messageTable.put( new Integer(84000136), MessageIds.msg84000136 );
      messageTable.put( new Integer(84000137), MessageIds.msg84000137 );
      messageTable.put( new Integer(84000139), MessageIds.msg84000139 );
      messageTable.put( new Integer(84000143), MessageIds.msg84000143 );
      messageTable.put( new Integer(84000144), MessageIds.msg84000144 );
      messageTable.put( new Integer(84000145), MessageIds.msg84000145 );
      messageTable.put( new Integer(84000146), MessageIds.msg84000146 );
      messageTable.put( new Integer(84000147), MessageIds.msg84000147 );
      messageTable.put( new Integer(84000148), MessageIds.msg84000148 );
      messageTable.put( new Integer(84000152), MessageIds.msg84000152 );
      messageTable.put( new Integer(84000153), MessageIds.msg84000153 );
      messageTable.put( new Integer(84000154), MessageIds.msg84000154 );
      messageTable.put( new Integer(84000155), MessageIds.msg84000155 );
      messageTable.put( new Integer(84000156), MessageIds.msg84000156 );
      messageTable.put( new Integer(84000157), MessageIds.msg84000157 );
      messageTable.put( new Integer(84000158), MessageIds.msg84000158 );
      messageTable.put( new Integer(84000159), MessageIds.msg84000159 );
      messageTable.put( new Integer(84000160), MessageIds.msg84000160 );
      messageTable.put( new Integer(84000161), MessageIds.msg84000161 );
      messageTable.put( new Integer(84000162), MessageIds.msg84000162 );
      messageTable.put( new Integer(84000163), MessageIds.msg84000163 );
      messageTable.put( new Integer(84000164), MessageIds.msg84000164 );
      messageTable.put( new Integer(84000165), MessageIds.msg84000165 );
      messageTable.put( new Integer(84000166), MessageIds.msg84000166 );
      messageTable.put( new Integer(84000167), MessageIds.msg84000167 );
      messageTable.put( new Integer(84000169), MessageIds.msg84000169 );
      messageTable.put( new Integer(84000170), MessageIds.msg84000170 );
      messageTable.put( new Integer(84000171), MessageIds.msg84000171 );
      messageTable.put( new Integer(84000172), MessageIds.msg84000172 );
      messageTable.put( new Integer(84000173), MessageIds.msg84000173 );
      messageTable.put( new Integer(84000174), MessageIds.msg84000174 );
      messageTable.put( new Integer(84000175), MessageIds.msg84000175 );
      messageTable.put( new Integer(84000176), MessageIds.msg84000176 );
      messageTable.put( new Integer(85000000), MessageIds.msg85000000 );
      messageTable.put( new Integer(85000001), MessageIds.msg85000001 );
   }

   // -----------------------------------------------------------------------
   //                        Exported Member Functions
   // -----------------------------------------------------------------------

   /** Sets the language for message retrieval. The argument is a language 
     * code that is compared case-insensitively with the supported codes.
     * If a message has no text in the selected language, the text of a 
     * preceding language (English, then German) is returned instead.
     *
     * @param language The language code
     * @return <b>true</b> if the language is available, <b>false</b> otherwise
     */
    
   public static boolean setLanguage(String language)
   {
       // A null language throws NullPointerException during the search, because equalsIgnoreCase
       // is called on the argument.
       int i = findLanguageIndex(language);
       if (i < 0) {
           // On failure counter is left unchanged, so the previously selected language stays in
           // effect.
           Log.info("ERROR: Language '"+language+"' is not available.");
           return false;
       }
       else {
           // Stores the index, not the code. getMessage indexes each message array with this value
           // directly.
           counter = i;
           Log.info("Set language to '"+language+"'.");
           return true;
       }
   }

   /** Looks up a message and returns it in the previously set language.
     *
     * @param id The id of the message looked up
     * @return The text of the message or <b>null</b> if no message with the specified id exists
     */
    
   public static String getMessage(int id)
   {
      // A single boxed id is the lookup key. An unknown id produces null rather than an exception,
      // and the overloads pass that null through.
      String[] messages = (String[])messageTable.get(new Integer(id));
      if (null == messages) {
          Log.info("ERROR: Could not find message with id "+id);
          return null;
      }

      // Start from the selected language and step toward index 0 while the text is empty. For
      // example, with counter 2 and an empty entry at 2 but a non-empty entry at 1, the entry at 1
      // is returned. Index 0 is the last stop and is returned even if it is empty. Each array
      // needs at least counter + 1 entries, or the first access throws
      // ArrayIndexOutOfBoundsException.
      int i = counter;
      
      // Replace missing messages by fallback message:
      while ((messages[i].length() < 1) && (i > 0))
          --i;
         
      // May still be an empty string, when every entry from counter down to 0 is empty.
      return messages[i];
   }

   /** Looks up a message and returns it in the previously set language,
     * replace a tag in the message by a replacement string.
     *
     * @param id The id of the message looked up
     * @param replacement The string replacing the tag in the message
     * @return The text of the message or <b>null</b> if no message with the specified id exists
     */
       
   public static String getMessage(int id, String replacement)
   {
      // Tag replacement happens only for a found message; a missing id yields null without
      // touching the replacement.
      String message = getMessage(id);
      return null == message ? null : replaceTag(message, replacement);
   }

   /** Looks up a message and returns it in the previously set language,
     * replace any number of tags in the message by replacement strings.
     *
     * @param id The id of the message looked up
     * @param replacements The strings replacing the tags in the message, first replacement replaces first tag, etc.
     * @return The text of the message or <b>null</b> if no message with the specified id exists
     */
    
   public static String getMessage(int id, String[] replacements)
   {
      // Same null handling as the single-replacement overload. A null replacements array with a
      // found message throws NullPointerException in replaceTags.
      String message = getMessage(id);
      return null == message ? null : replaceTags(message, replacements);
   }
   
   // -----------------------------------------------------------------------
   //                         Private Member Functions
   // -----------------------------------------------------------------------

   private static String replaceTag(String message, String replacement)
   {
      // A message without the tag is returned unchanged, apart from the logged warning, so a
      // caller always gets text back.
      if (message.indexOf(defaultFormat) < 0) {
          Log.info( "WARNING: No replacement tag in message '" + message + "'.");
          return message;
      }
      // The same replacement string is passed to StringUtil.replace along with the tag.
      return StringUtil.replace(message, defaultFormat, replacement);
   }

   /**
    * Fills tags left to right, one replacement per tag, by repeatedly replacing the first
    * remaining occurrence.
    */
   private static String replaceTags(String message, String[] replacements)
   {
      // Counts the tags before any replacement is made. This stops text from a replacement that
      // happens to contain the tag from being counted.
      int toReplace = countReplacementTags(message);
      
      // A count mismatch is only logged; processing continues with the smaller of the two counts.
      if (toReplace != replacements.length) {
          Log.info("WARNING: Number of replacement tags in message '" 
                       + message + "' does not match number of replacements strings provided'");
          // Takes the smaller count. For example, with 3 tags and 2 replacements the first two
          // tags are filled and the third stays in the text. With 2 tags and 3 replacements the
          // third replacement is ignored.
          toReplace = (toReplace < replacements.length) ? toReplace : replacements.length;
      }
      
      // Replace tags, starting with first tag encountered:
      for (int i=0; i<toReplace; ++i)
          message = StringUtil.replaceFirst(message, defaultFormat, replacements[i]);

      // Returns the message with as many tags filled as the smaller count allows.
      return message;
   }

   
   /**
    * Returns the position of the first code that matches case-insensitively, so "EN" and "en" both
    * give the same index. Returns -1 when nothing within languageCount matches.
    */
   private static int findLanguageIndex(String language)
   {
       // The bound is languageCount, not languageCodes.length. Only that many leading codes are
       // searchable, and languageCount must not exceed the array length.
       for (int i=0; i<languageCount; ++i)
           if (language.equalsIgnoreCase(languageCodes[i]))
               return i;

       // setLanguage treats any negative value as "not available".
       return -1;
   }


   /**
    * Counts the occurrences of the tag in the message, scanning from left to right.
    */
   private static int countReplacementTags(String message)
   {
      int count = 0;
      // Starting at -1 makes the first search begin at index 0, so a tag at the very start of the
      // message is counted.
      int pos = -1;
      
      // Each search resumes one character after the previous match, not after its end, so
      // overlapping occurrences are each counted. For example, with the tag "%s", the text "a %s b
      // %s" gives 2.
      while ((pos = message.indexOf(defaultFormat, pos+1)) >= 0)
             ++count;
         
      return count;
   }

  /**
   * Raw Hashtable filled by the register methods during class initialization.
   */
  /**
   * Maps an Integer message id to a String array with one text per language, indexed like
   * languageCodes. Hashtable keys compare by value, so a freshly boxed id in getMessage finds the
   * entry stored here.
   */
  private static Hashtable messageTable;
  /**
   * Upper bound for the language search in findLanguageIndex. Codes at or beyond this count are
   * never matched, even if they are listed in languageCodes.
   */
  private static int languageCount;
  /**
   * The tag that replaceTag, replaceTags and countReplacementTags search for and substitute in
   * message texts.
   */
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
