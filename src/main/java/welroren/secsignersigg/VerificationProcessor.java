package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/**
 * One signature verification run: the signature of one signer of a CMS, PDF or XML signature
 * container, the signer's certificate chain against the trusted certificates, optionally its OCSP
 * status, a time stamp over the signature and evidence records. The status of the result:
 * <ul>
 * <li>1 valid;</li>
 * <li>2 the signature does not match the document or is broken;</li>
 * <li>3 the signature matches, but the certificate is not valid, its chain not known, it is
 * revoked, or the algorithms are no longer suitable;</li>
 * <li>5 valid, but the time stamp over it is not;</li>
 * <li>11 valid and covered by valid evidence records; 12 an evidence record is not valid;</li>
 * <li>-2 the signature cannot be verified (not readable, no signer, no signed content).</li>
 * </ul>
 */
final class VerificationProcessor {

    private VerificationProcessor() {
    }

    /**
     * @param host source of the trusted certificates (findEntry) and the OCSP client (getProfile)
     * @param signature the signature (CMS, PDF or XML document)
     * @param container the parsed signature, or null to parse signature
     * @param location name of the signature file, reported only
     * @param document the signed document if it is not in the signature, or null
     * @param stream the signed document as a stream, or null
     * @param title name of the document, reported only
     * @param timeStamp a time stamp (RFC 3161 token) over the signature, or null
     * @param evidenceRecords RFC 4998 evidence records, or null
     * @param noSerialNumberType not read
     * @param feedback an OcspResponseData with a stored OCSP response for the signer, or null
     * @param signatureOnly check only the signature and its certificate, not the time stamp and
     *            evidence records
     * @param tolerateOcspFailure whether an OCSP check that cannot be made leaves the status as it is
     * @param signerIndex the signer to verify
     * @param xPath for an XML signature the XPath of its Signature element, or null
     * @param extraCerts further certificates, e.g. of a signer whose signature lacks them, or null
     * @param lenient whether algorithms that are no longer suitable are accepted
     * @param date the date selecting the trusted certificates (findEntry), or null for the newest
     * @param ocspEnabled whether the signer's certificate is checked by OCSP
     * @param crlEnabled not read: this component fetches no revocation lists
     * @param timeStampEnabled whether the time stamp is checked
     * @param now the check date, or null for the current time
     */
    static VerificationResult verify(TimestampService host, byte[] signature, SignatureContainer container,
            String location, byte[] document, DocumentStream stream, String title, byte[] timeStamp,
            byte[][] evidenceRecords, int noSerialNumberType, OcspFeedback feedback, boolean signatureOnly,
            boolean tolerateOcspFailure, int signerIndex, String xPath, Certificate[] extraCerts, boolean lenient,
            Long date, boolean ocspEnabled, boolean crlEnabled, boolean timeStampEnabled, Date now) {
        // These vectors are filled throughout and handed to the result. Texts and values are added
        // in pairs, so an index in one matches the other.
        Vector reports = new Vector();
        Vector errors = new Vector();
        Vector texts = new Vector();
        Vector values = new Vector();
        // One check date serves the signature check, the chain fallback and the reports, so all
        // steps agree on the time.
        Date checkDate = null == now ? new Date() : now;
        reports.add(new ValidationMessage(2000));
        if (null != title)
            reports.add(new ValidationMessage(1005, title));
        if (null != location)
            reports.add(new ValidationMessage(1006, location));
        reports.add(new ValidationMessage(1007, checkDate));
        if (null != document)
            reports.add(new ValidationMessage(1008, Integer.toString(document.length)));
        reports.add(new ValidationMessage(1009, VersionInfo.getVersion()));

        int status;
        Certificate cert;
        try {
            // With no signature and no container, the first extra certificate is checked on its
            // own. This path returns 4 or 5 and writes no final 4001/6017 message.
            if (null == signature && null == container && null != extraCerts && extraCerts.length > 0
                    && null != extraCerts[0]) {
                // a certificate alone: 4 valid, 5 not valid by its chain or its OCSP status
                ChainValidator validator = null == host ? null : host.findEntry(date);
                // The && short-circuits, so OCSP is asked only about a certificate whose chain is
                // valid.
                boolean valid = checkCertificate(validator, extraCerts[0], checkDate, reports, errors, texts, values) == 1
                        && (!ocspEnabled || checkRevocation(host, validator, extraCerts[0], feedback,
                                tolerateOcspFailure, reports, errors));
                reports.add(new ValidationMessage(2006));
                return new VerificationResult(valid ? 4 : 5, reports, errors, texts, values);
            }
            // The XML container is used only when an XPath is given and the bytes look like XML;
            // everything else goes to the factory.
            if (null == container)
                container = null != xPath && StringUtil.isXml(signature, null)
                        ? new BinarySignatureContainer(XmlParser.parse(signature), xPath)
                        : SignatureContainerFactory.create(signature, null, false);
            // Checked before getEntry, so a bad index gets its own message with status -2.
            if (signerIndex < 0 || signerIndex >= container.getCount())
                return failed(-2, "Signer " + signerIndex + " not found in the signature.", reports, errors);
            // Extra certificates are added only when the signer's certificate is missing, and then
            // all of them; getEntry is read again afterwards.
            if (null == container.getEntry(signerIndex) && null != extraCerts)
                for (int i = 0; i < extraCerts.length; i++)
                    container.addEntry(extraCerts[i]);
            cert = container.getEntry(signerIndex);
            texts.add("Signatur " + (signerIndex + 1));
            // A LiabilityChecker container is stored itself; for any other container, its signer
            // names are stored, one per line.
            values.add(container instanceof LiabilityChecker ? (Object) container : describe(container, signerIndex));
            Date signingTime = container.getDate(signerIndex);
            reports.add(null == signingTime ? new ValidationMessage(5002) : new ValidationMessage(1001, signingTime));
            // Only 1 and 3 go on to the certificate checks; 2 and -2 end the run here.
            status = verifySignature(container, signerIndex, document, stream, checkDate, lenient, reports, errors);
            if (status != 1 && status != 3)
                return result(status, reports, errors, texts, values);

            ChainValidator validator = null == host ? null : host.findEntry(date);
            // The chain is checked at the signing time when the signature has one, otherwise at
            // the check date. Both 0 (issuer not known) and -1 give status 3. OCSP runs only after
            // a valid chain.
            if (checkCertificate(validator, cert, null == signingTime ? checkDate : signingTime, reports, errors,
                    texts, values) != 1) {
                status = 3;
            } else if (ocspEnabled && !checkRevocation(host, validator, cert, feedback, tolerateOcspFailure, reports,
                    errors)) {
                status = 3;
            }
            // Status is 1 or 3 here; the time stamp and the evidence records are skipped.
            if (signatureOnly)
                return result(status, reports, errors, texts, values);
            // A failed time stamp lowers only a status of 1 to 5, so a 3 stays 3. The time stamp
            // is still checked and reported when the status is 3.
            if (null != timeStamp && timeStampEnabled
                    && !checkTimeStamp(timeStamp, signature, validator, reports, errors, texts, values)
                    && status == 1)
                status = 5;
            if (null != evidenceRecords && evidenceRecords.length > 0) {
                // An invalid evidence record gives 12 whatever the status so far. Valid records
                // raise only 1 to 11, so 3 and 5 remain.
                boolean valid = checkEvidenceRecords(evidenceRecords, signature, signerIndex, document, timeStamp,
                        validator, reports, texts, values);
                if (!valid)
                    status = 12;
                else if (status == 1)
                    status = 11;
            }
        } catch (Exception e) {
            // Any failure in parsing or checking ends as -2. failed() starts new texts and values,
            // so entries collected so far are dropped while the reports are kept.
            Log.debug(e);
            return failed(-2, "The signature cannot be verified: " + e.getMessage(), reports, errors);
        }
        return result(status, reports, errors, texts, values);
    }

    /** @return 1 valid, 3 valid with unsuitable algorithms, 2 not valid, -2 not verifiable */
    private static int verifySignature(SignatureContainer container, int index, byte[] document,
            DocumentStream stream, Date checkDate, boolean lenient, Vector reports, Vector errors)
            throws IOException, ParseException {
        boolean valid;
        try {
            // A LiabilityChecker that is not already valid is verified against the separately
            // given content, so document or stream is needed.
            if (container instanceof LiabilityChecker && !container.isValid()) {
                if (null == document && null == stream) {
                    errors.add("The signed content is missing.");
                    return -2;
                }
                valid = ((LiabilityChecker) container).verifyWithProcessor(index, document, stream, null, checkDate,
                        true, reports);
            } else {
                valid = container.verifyAt(index, checkDate, true, false, reports);
            }
        } catch (ValidationException e) {
            // the signature matches, its algorithms are no longer suitable at the check date
            errors.add(e.getMessage());
            // With lenient set, the run goes on as a valid signature (status 1, message 35).
            // Otherwise it returns 3, and message 35 is not written.
            reports.add(new ValidationMessage(6027, e.getMessage()));
            valid = true;
            if (!lenient)
                return 3;
        }
        reports.add(new ValidationMessage(valid ? 35 : 6021));
        if (!valid)
            errors.add("The signature does not match the document.");
        return valid ? 1 : 2;
    }

    /** @return the result of the chain validation: 1 valid, 0 issuer not known, -1 not valid */
    private static int checkCertificate(ChainValidator validator, Certificate cert, Date at, Vector reports,
            Vector errors, Vector texts, Vector values) {
        reports.add(new ValidationMessage(2002));
        if (null == cert) {
            errors.add("The signer's certificate is missing.");
            reports.add(new ValidationMessage(6022));
            return -1;
        }
        // The text and value pair is added only when there is a certificate, which keeps texts and
        // values aligned by index.
        texts.add("Signaturzertifikat: " + cert.getSubject().getCommonName());
        values.add(cert.toString());
        // Without trusted certificates the result is 0, the same as for an unknown issuer.
        if (null == validator) {
            errors.add("No trusted certificates.");
            reports.add(new ValidationMessage(6022));
            return 0;
        }
        Vector messages = new Vector();
        // The validator's messages are appended to errors whatever the result.
        int valid = validator.validate(cert, at, messages, new Vector(), null, reports, false, true, false);
        errors.addAll(messages);
        reports.add(new ValidationMessage(valid == 1 ? 4003 : 6022));
        return valid;
    }

    /** @return false if the certificate is revoked, or its status is unknown and that is not tolerated */
    private static boolean checkRevocation(TimestampService host, ChainValidator validator, Certificate cert,
            OcspFeedback feedback, boolean tolerateFailure, Vector reports, Vector errors) {
        reports.add(new ValidationMessage(2005));
        // Stamped with the current time, not the check date, because the OCSP query is made now.
        reports.add(new ValidationMessage(1004, new Date()));
        // Created before the try so the catch can read the status the checker left in it.
        OcspResponse response = new OcspResponse();
        try {
            OcspChecker checker = host.getProfile();
            // Only the first certificate found for the issuer name is used; if none is found,
            // issuer is null.
            Certificate[] issuers = validator.findCertificates(cert.getIssuer(), null);
            Certificate issuer = issuers.length > 0 ? issuers[0] : null;
            boolean good;
            // A stored response is used only when it belongs to this very certificate, compared by
            // encoding; otherwise the responder is asked.
            if (feedback instanceof OcspResponseData && null != ((OcspResponseData) feedback).getResponse()
                    && ByteUtil.areEqual(((OcspResponseData) feedback).getCertificate().getEncoded(), cert.getEncoded()))
                good = checker.verifyResponse(cert, issuer, ((OcspResponseData) feedback).getResponse(), response,
                        validator, null, false);
            else
                good = checker.check(cert, issuer, response, validator);
            reports.add(new ValidationMessage(good ? 4000 : 6014));
            if (!good)
                errors.add("The signer's certificate is revoked.");
            return good;
        } catch (Exception e) {
            Log.debug(e);
            // A revoked status returns false even when failures are tolerated. tolerateFailure
            // applies only to checks that could not be made.
            if (1 == response.getStatus()) {
                // the responder's answer: revoked before the check date, with its time
                reports.addAll(response.getValidationResults());
                errors.add("The signer's certificate is revoked: " + e.getMessage());
                return false;
            }
            reports.add(new ValidationMessage(5006));
            errors.add("OCSP check not performed: " + e.getMessage());
            return tolerateFailure;
        }
    }

    /**
     * Returns false when no trusted certificates are known, when the token does not verify over
     * the signature bytes, or when it cannot be parsed. The validator's messages go to errors only
     * on failure.
     */
    private static boolean checkTimeStamp(byte[] timeStamp, byte[] signature, ChainValidator validator,
            Vector reports, Vector errors, Vector texts, Vector values) {
        reports.add(new ValidationMessage(2001));
        boolean valid;
        try {
            TimeStampResponse token = new TimeStampResponse(Asn1Parser.parse(timeStamp));
            texts.add("Zeitstempel: " + token.getSigningTime());
            values.add(token.toString());
            Vector messages = new Vector();
            valid = null != validator
                    && token.verify(signature, null, null, validator, messages, new Vector(), reports, 0, true);
            if (!valid)
                errors.addAll(messages);
        } catch (Exception e) {
            errors.add("Time stamp not valid: " + e.getMessage());
            valid = false;
        }
        reports.add(new ValidationMessage(valid ? 4002 : 6020));
        return valid;
    }

    /**
     * All records are verified together in one call. The result is true only if every detail is
     * valid, and also true when no details come back. A parse or verification failure adds one
     * text and value pair holding the exception message.
     */
    private static boolean checkEvidenceRecords(byte[][] encoded, byte[] signature, int index, byte[] document,
            byte[] timeStamp, ChainValidator validator, Vector reports, Vector texts, Vector values) {
        reports.add(new ValidationMessage(2008));
        boolean valid = true;
        try {
            EvidenceRecord[] records = new EvidenceRecord[encoded.length];
            for (int i = 0; i < encoded.length; i++)
                records[i] = new EvidenceRecord(new ByteArrayInputStream(encoded[i]));
            VerificationDetails[] details = EvidenceRecord.verify(records, signature, index, null, document, null,
                    timeStamp, validator, 0, null);
            for (int i = 0; i < details.length; i++) {
                texts.add("Beweisdatensatz " + (i + 1));
                values.add(StringUtil.unescapeXml(details[i].getDescription()));
                if (null != details[i].getDate())
                    reports.add(new ValidationMessage(4005, details[i].getDate()));
                valid &= details[i].isValid();
            }
        } catch (Exception e) {
            texts.add("Beweisdatensatz");
            values.add(e.getMessage());
            valid = false;
        }
        reports.add(new ValidationMessage(valid ? 4007 : 6038));
        return valid;
    }

    /**
     * Null names give an empty string; each name ends with a newline.
     */
    private static String describe(SignatureContainer container, int index) {
        String[] names = container.getNames(index);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; null != names && i < names.length; i++)
            sb.append(names[i]).append('\n');
        return sb.toString();
    }

    /**
     * The error goes both to errors and to message 6018. The result's texts and values are empty.
     */
    private static VerificationResult failed(int status, String error, Vector reports, Vector errors) {
        errors.add(error);
        reports.add(new ValidationMessage(6018, error));
        return result(status, reports, errors, new Vector(), new Vector());
    }

    private static VerificationResult result(int status, Vector reports, Vector errors, Vector texts,
            Vector values) {
        reports.add(new ValidationMessage(2006));
        // Only 1 and 11 get the success message 4001; 3, 5, 12 and all other statuses get 6017.
        reports.add(new ValidationMessage(status == 1 || status == 11 ? 4001 : 6017));
        return new VerificationResult(status, reports, errors, texts, values);
    }
}
