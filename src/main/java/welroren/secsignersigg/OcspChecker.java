package welroren.secsignersigg;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Class for checking X.509 certificates via OCSP.
 * <p>
 * NOTE: The {@link #check(AbstractCertificate,Certificate,OcspResponse,ChainValidator)}
 * method returns <code>true</code> if the certificate status is good or the
 * certificate was revoked only after the check date.
 */
class OcspChecker {
    /** Connection factory passed to socket connections */
    private SessionCache connectionFactory = null;

    /** Time-out for a connection */
    private int timeout;

    /** Settings... including proxy settings if applicable */
    protected OcspSettings settings = null;

    /** Generator for the request nonces */
    private Random random;

    /** Enabled flag */
    protected boolean enabled = true;

    /** Table with all OCSP configurations, keyed by the issuer of the checked certificate */
    protected Hashtable ocspConfigs = null;

    /**
     * Creates OcspChecker with the given configurations and the socket factory.
     *
     * @param ocspConfigsIn All configurations with {@link SerialEntry} objects
     * @param connection  connectionFactory or <code>null</code>
     * @param timeoutIn   time out for socket connection
     * @param settingsIn   settings including proxy settings
     */
    public OcspChecker(Hashtable ocspConfigsIn, SessionCache connection, int timeoutIn, OcspSettings settingsIn) {
        this.settings = settingsIn;
        this.ocspConfigs = ocspConfigsIn;
        this.random = new SecureRandom();

        this.connectionFactory = connection;
        this.timeout = timeoutIn;
    }

    /**
     * Checks online whether the X.509 certificate has been revoked.
     *
     * @param certificate       certificate to check for revocation, never <code>null</code>
     * @param issuerCertificate issuer certificate
     * @param ocspResponse      OCSP data to fill from response, not <code>null</code>
     * @param chainValidator    ChainValidator for validating the signer of the response
     * @return <code>true</code> if the certificate status is good or the
     * certificate was revoked only after the check date, <code>false</code>
     * otherwise. Use <code>ocspResponse</code> for more data.
     * @exception SecPkiException if the check fails
     */
    public boolean check(AbstractCertificate certificate, Certificate issuerCertificate, OcspResponse ocspResponse,
                         ChainValidator chainValidator) throws SecPkiException {
        Log.debug("OCSP : Checking X.509 certificate");
        if (null == certificate) {
            throw new SecPkiException(VerificationMessages.getMessage(61000008));
        }

        Object oc = null;
        if (null != this.ocspConfigs) {
            // The lookup key holds only the issuer name, with no serial number, so one
            // configuration serves every certificate from that issuer.
            CertIdentifier certId = new CertIdentifier(certificate.getIssuer(), null);
            oc = this.ocspConfigs.get(certId);
            // A missing configuration is not an error here: oc is then null and the URL is taken
            // from the certificate's own OCSP access extension.
            return performCheck(certificate, issuerCertificate, ocspResponse, (SerialEntry) oc, chainValidator);
        }
        // This is reached only when no configuration table was supplied at construction.
        throw new SecPkiException(VerificationMessages.getMessage(61000009));
    } // check(3)

    /**
     * Gets URL for checking the revocation from the OCSP configuration or from
     * the certificate itself, if the configuration is blank.
     *
     * @param se   OCSP Configuration, can be <code>null</code>
     * @param cert certificate to check, not <code>null</code>
     * @return OCSP URL or <code>null</code> if none is found
     */
    private final String getOcspUrl(SerialEntry se, AbstractCertificate cert) {
        String ocspUrl = null;

        // A configured URL takes precedence over the certificate. A blank one is turned into null
        // so that the certificate field is used as a fallback.
        if (null != se) {
            ocspUrl = se.getName();
            if ((null != ocspUrl) && (ocspUrl.trim().length() == 0)) {
                ocspUrl = null; // blank, take certificate field
            }
            // NOTE: ocspUrl is checked in the OCSP request method
            // in order to get a nice exception with the correct
            // message.
        }

        if (null == ocspUrl) {
            Log.debug("OCSP: No URL found in OCSP configuration. Will check certificate for URL");
            Extension[] urls = (Extension[]) cert.getAttributesByOid(new ObjectId(ObjectId.OCSP_ACCESS));
            if (null != urls) {
                // When there are several entries, only the first one is used.
                if (urls.length > 1) {
                    Log.warn("Several OCSP URLs in cert.");
                }
                // This assumes the first extension entry is a UriName. Any other type makes the
                // cast throw ClassCastException.
                ocspUrl = ((UriName) urls[0]).getUri();
                if (ocspUrl == null) {
                    Log.debug("OCSP: No URL found in certificate");
                }
            }
        }

        return ocspUrl;
    }

    /**
     * Creates a HTTP connection for a sole OCSP request and response.
     *
     * @param url      URL where to post the request and receive the response
     * @param data     request data
     * @param simpleIn simple connection instead of a socket connection
     * @return HTTP connection
     * @throws IOException          if any error occured
     * @throws MalformedURLException if url string is malformed
     * @throws SecPkiException       if the connection cannot be created
     */
    protected HttpConnection createRequest(String url, byte[] data, boolean simpleIn) throws SecPkiException,
            IOException, MalformedURLException {
        // Without settings, requests use HTTP/1.1, the settings' own default.
        int httpVersion = (null != this.settings) ? this.settings.getHttpVersion() : 1;

        // The simple connection gets neither the connection factory nor the timeout. Only the
        // socket connection uses them.
        return (simpleIn) ? new SimpleHttpConnection(url, httpVersion, data)
                : new SocketHttpConnection(url, this.connectionFactory, this.timeout, httpVersion, data);
    }

    /**
     * Checks against OCSP server given by configuration.
     *
     * @param cert            certificate to check
     * @param issuerCert      cert of the issuer for validation of the response
     * @param ocspResponse    reference object with response data from online check
     * @param oc              configuration for the checks or <code>null</code>
     * @param chainValidator  ChainValidator for checking chain of OCSP signer.
     * @return <code>true</code> if the certificate status is good or the
     * certificate was revoked only after the check date, <code>false</code> otherwise
     * @exception SecPkiException if the request fails or the response is not accepted
     */
    private final boolean performCheck(AbstractCertificate cert, Certificate issuerCert, OcspResponse ocspResponse,
            SerialEntry oc, ChainValidator chainValidator) throws SecPkiException {
        byte[] myNonce = null;
        OcspResponse2 ocspResponse2 = null;

        Object localOcspResponse = null;

        HttpConnection con = null;

        String url = null;

        try {
            // 1. Create and send request
            OcspRequest ocspRequest = new OcspRequest(issuerCert, cert);
            {
                // The nonce is the SHA-1 digest of 20 fresh random bytes, so it is always 20 bytes
                // long. It is kept in myNonce so it can be compared with the nonce in the
                // response.
                byte[] nb = new byte[20];
                this.random.nextBytes(nb);

                Sha1Digest nonceDigest = new Sha1Digest();
                nonceDigest.update(nb);
                myNonce = nonceDigest.digest();
                ocspRequest.setNonce(new Asn1OctetString(myNonce));
            }
            // The request is encoded after the nonce is set, so the nonce is part of the bytes
            // that get sent.
            byte[] requestData = ocspRequest.getEncoded();

            localOcspResponse = null;

            url = getOcspUrl(oc, cert);
            if (null == url) {
                throw new SecPkiException(316, VerificationMessages.getMessage(61000016));
            }

            // A blank URL can still arrive here, because only a blank configured URL is mapped to
            // null. A blank URL taken from the certificate is caught at this point.
            if (0 == url.trim().length()) {
                throw new SecPkiException(316, "Empty OCSP-URL defined");
            }

            Log.debug("OCSP: Certificate SN=" + cert.getSerialNumber() + ", issuer="
                    + cert.getIssuer().getNameString() + " will be checked at " + url);
            // A case-insensitive "http" prefix accepts both http and https URLs. Every other
            // scheme is rejected before any connection is made.
            if (!url.toLowerCase().startsWith("http")) {
                throw new SecPkiException(316, "Invalid OCSP-URL defined: " + url);
            }

            // Without settings, the socket connection is chosen.
            con = createRequest(url, requestData, (null != this.settings) ? this.settings.isSimpleConnection() : false);

            con.send(); // sends data

            // 2. Receive response
            byte[] response;
            try {
                // Any failure while reading the response, including runtime exceptions, is
                // reported as error 313 together with the URL.
                response = con.getResponse().getData();
            } catch (Exception e) {
                Log.exception(e);
                throw new SecPkiException(313, "OCSP HTTP Request for " + url + " failed: " + e.getMessage());
            }

            // 3. Decode
            ocspResponse2 = new OcspResponse2(response);
            if (null != ocspResponse) {
                // The raw response bytes are stored before verification. The caller therefore
                // receives them even when a later check throws.
                ocspResponse.setResponseData(ocspResponse2.getEncoded());
            }
        } catch(

        MalformedURLException e)
        {
            Log.exception(e);
            throw new SecPkiException(
                    313,
                    "OCSP Request not possible, because server URL " + url + " not ok.");
        } catch(

        InterruptedIOException e)
        {
            Log.exception(e);
            throw new SecPkiException(
                    313,
                    "OCSP Request not possible, because read from server timed out for " + url + ".");
        } catch(

        IOException e)
        {
            Log.exception(e);
            throw new SecPkiException(
                    313,
                    "OCSP Request not possible due to Connection error for " + url + ".");
        } catch(

        ParseException e)
        {
            Log.exception(e);
            throw new SecPkiException(314,
                    "OCSP Response from " + url + " cannot be parsed.");
        } finally

        {
            // The connection is always closed, on success as well as on failure. A close error
            // must not hide the real result or exception.
            if (null != con) {
                try {
                    con.close();
                } catch (Exception e) {
                    // errors on closing are ignored
                }
            }
        }

        // 4. Verify the response
        return verifyResponse(cert, issuerCert, ocspResponse2, ocspResponse, chainValidator, myNonce, true);
    }

    /**
     * Verifies a response from OCSP server for the given certificate.
     *
     * @param cert                    the client's certificate
     * @param issuerCert              the issuer's certificate
     * @param res                     the OCSP response from the server
     * @param ocspResponse            receives the description and the result data
     * @param chainValidator          for checking the responder
     * @param myNonce                 or <code>null</code> for no check
     * @param wtReplyChecks           <code>true</code> checks response time
     *                                according to configration
     * @return <code>true</code> if the certificate status is good or the
     * certificate was revoked only after the check date,
     * <code>false</code> otherwise.
     * @exception SecPkiException if error
     */
    public boolean verifyResponse(AbstractCertificate cert, Certificate issuerCert, OcspResponse2 res,
                                  OcspResponse ocspResponse, ChainValidator chainValidator, byte[] myNonce,
                                  boolean wtReplyChecks) throws SecPkiException {
        // description and validation messages collected during the check
        Vector desc = new Vector();
        Vector valRes = new Vector();
        // The check date defaults to the current time. A check date set on ocspResponse replaces
        // it, and that date decides whether a revocation counts.
        Date checkDate = new Date();

        if (null != ocspResponse) {
            ocspResponse.setDescription(desc);
            if (null != ocspResponse.getCheckDate()) {
                checkDate = ocspResponse.getCheckDate();
            }
            valRes = ocspResponse.getValidationResults();
        }
        ocspResponse.setStatus(308);

        boolean revoked = false;

        boolean mayBeTrusted = false;

        // Any responder status other than SUCCESSFUL means the response carries no certificate
        // status. It fails at once with error 318.
        if (res.getResponseStatus() != OcspResponse2.SUCCESSFUL) {
            String msg = res.getResponseStatusText() + ".\n";
            desc.addElement(msg);
            throw new SecPkiException(318, msg);
        }

        // 2) check certificate status
        SingleResponse[] crtSt = res.getSingleResponses();

        // no cert status in response
        if (null == crtSt) {
            Log.error(res.toString());
            throw new SecPkiException("No cert status in OCSP response.");
        }

        // exactly one cert status is expected in the response
        if (crtSt.length != 1) {
            throw new SecPkiException("crtSt!=1");
        }

        ResponseData rd = crtSt[0].getCertId();
        // 2a) check correctness of the certificate
        if (!rd.getSerialNumber().equals(cert.getSerialNumber())) {
            String msg = "Received OCSP response for the wrong customer certificate.\n";
            desc.addElement("OCSP: " + msg);
            if (null != valRes) {
                valRes.addElement(new ValidationMessage(6034));
            }
            ocspResponse.setStatus(309);
            throw new SecPkiException(309, msg);
        }

        // Only SHA-1 CertIDs are accepted, because the name and key hashes below are recomputed
        // with SHA-1 and could not be compared under another algorithm.
        if (!rd.getHashAlgorithm().getAlgorithm().matches(ObjectId.SHA1)) {
            String msg = "OCSP: Received OCSP response with hashAlg "
                    + rd.getHashAlgorithm().getAlgorithm() + ".\n";
            desc.addElement(msg);
            if (null != valRes) {
                valRes.addElement(new ValidationMessage(6034));
            }
            ocspResponse.setStatus(309);
            throw new SecPkiException(309, msg);
        }

        // The name and key hashes are compared only for Certificate instances. Other
        // AbstractCertificate types are checked by serial number alone.
        if (cert instanceof Certificate) {
            Sha1Digest sha1 = new Sha1Digest();
            try {
                sha1.update(cert.getIssuer().getEncoded());
            } catch (Exception e) {
                String msg = "OCSP: Cannot check tbsCert name in response: "
                        + e + "\n";
                desc.addElement(msg);
                if (null != valRes) {
                    valRes.addElement(new ValidationMessage(6034));
                }
                ocspResponse.setStatus(309);
                throw new SecPkiException(309, msg);
            }

            if (!ByteUtil.areEqual(sha1.digest(), rd.getIssuerNameHash())) {
                String msg = "OCSP : Received OCSP response for the wrong certificate (name).\n";
                desc.addElement(msg);
                if (null != valRes) {
                    valRes.addElement(new ValidationMessage(6034));
                }
                ocspResponse.setStatus(309);
                throw new SecPkiException(309, msg);
            }
        }

        if (cert instanceof Certificate) {
            /*
             * This value MUST be calculated over the DER encoding of the BIT STRING value field of
             * the subjectPublicKey within the SubjectPublicKeyInfo field of the certificate
             * profile.
             */
            Sha1Digest sha1 = new Sha1Digest();
            // The first attempt hashes the issuer's public key bytes exactly as getPublicKeyBytes
            // returns them.
            byte[] keyData = issuerCert.getPublicKeyBytes();
            sha1.update(keyData);

            if (!ByteUtil.areEqual(sha1.digest(), rd.getIssuerKeyHash())) {
                // retry with a leading zero byte in front of the key data
                Sha1Digest sha1b = new Sha1Digest();

                // The second attempt hashes the same key with one zero byte placed in front. For
                // example, a 270-byte key is hashed as 271 bytes starting with 0x00. This matches
                // responders that include the BIT STRING's unused-bits octet in the hashed value.
                // A match here is accepted, with only a warning logged.
                byte[] keyStuff = new byte[keyData.length + 1];
                System.arraycopy(keyData, 0, keyStuff, 1, keyData.length);
                sha1b.update(keyStuff);

                if (!ByteUtil.areEqual(sha1b.digest(), rd.getIssuerKeyHash())) {
                    // second test failed
                    // conclusion is: X.509 certificate does not match, because
                    // neither hash without nor with the leading zero byte matched.

                    String msg = "OCSP: Received OCSP response for the wrong certificate (key).\n";
                    desc.addElement(msg);
                    ocspResponse.setStatus(309);
                    if (null != valRes) {
                        valRes.addElement(new ValidationMessage(6034));
                    }
                    throw new SecPkiException(309, msg);
                } // else sHA1b compare successful
                Log.warn("OCSP responder's issuerKeyHash not OCSPv2 compliant");
            } // else sHA1 compare successful
        } // certificate

        if (null != valRes) {
            // The produced-at message is added before any message is inserted at positions 1 and 2
            // further down. It guarantees that valRes holds at least one element at that point.
            valRes.addElement(new ValidationMessage(
                    1004,
                    res.getProducedAt()));
        }

        boolean respNonceChecked = false;

        // A nonce is compared only if one was sent. A missing nonce in the response is only
        // logged, and the check then falls back to the age check below.
        if (myNonce != null) {
            ResponseNonceHolder nonce = res.getNonce();
            if (null == nonce) {
                Log.log(
                        "OCSP responder did not return a nonce, although one was requested.",
                        20);
            } else {
                Asn1Object nonceOid = nonce.getNonce();
                if (null != nonceOid) {
                    byte[] resNonce = null;
                    try {
                        resNonce = nonceOid.getBodyBytes();
                    } catch (IOException e) {
                        Log.info("Resp nonce encode: " + e);
                    }

                    // A response echoing our fresh nonce cannot have been produced before the
                    // request. That is why a match skips the produced-at age check, and a mismatch
                    // is fatal with error 319.
                    respNonceChecked = ByteUtil.areEqual(myNonce, resNonce);
                    if (!respNonceChecked) {
                        String msg = "OCSP responder did not return the correct nonce\n";
                        desc.addElement(msg);
                        if (null != valRes) {
                            valRes.addElement(new ValidationMessage(6024));
                        }
                        throw new SecPkiException(319, msg);
                    } // else fall through

                    String msg = "OCSP responder returned the correct nonce. Check of the response time skipped.";
                    desc.addElement(msg + "\n");
                    Log.log(msg, 50);
                }
            }
        }

        // The response age is checked only when freshness is not already shown by the nonce and
        // the caller asked for timing checks.
        if ((!respNonceChecked) && (wtReplyChecks)) {
            try {
                // 3) The time when the OCSP response was generated
                checkResponseAge(res.getProducedAt(), ocspResponse.getCheckDate());
            } catch (SecPkiException ex) {
                // Error 310 (response too old) is reported as status 2 (unknown) and rethrown as
                // 319. Other errors pass through unchanged.
                if (ex.getStatus() == 310) {
                    ocspResponse.setStatus(2);
                    desc.addElement(ex.getMessage());
                    if (null != valRes) {
                        valRes.addElement(new ValidationMessage(6016));
                    }
                    throw new SecPkiException(
                            319,
                            ex.getMessage());
                }
                throw ex;
            }
        }

        Date archCutOff = res.getArchiveCutoff();
        if (null != archCutOff) {
            // If the certificate expired before the responder's archive cutoff, the responder may
            // no longer hold its revocation data. The answer is rejected with 307.
            if (cert.getNotAfter().before(archCutOff)) {
                String msg = "OCSP responder's archive cut off date is after the "
                        + "expiry date of the checked certificate. Therefore the "
                        + "answer of the OCSP responder is not reliable.";
                ocspResponse.setStatus(2);
                desc.addElement(msg);
                if (null != valRes) {
                    valRes.addElement(new ValidationMessage(6033));
                }
                throw new SecPkiException(307,
                        msg);
            }
        }

        // 4) Check the signature of the response
        boolean sigValid = false;
        String emsg = "";
        // A parse error during signature verification is treated the same as a bad signature. Its
        // message is added to the report.
        try {
            sigValid = res.verifySignature();
        } catch (ParseException e) {
            Log.exception(e);
            emsg = e.getMessage();
        }

        if (!sigValid) {
            String msg = "OCSPResponse for Client Certificate failed: verify! " + emsg
                    + "\n";
            desc.addElement("OCSP: " + msg);
            if (null != valRes) {
                valRes.addElement(new ValidationMessage(6035));
            }
            ocspResponse.setStatus(307);
            throw new SecPkiException(307, msg);
        }

        // 4) Check whether the response signer is trustworthy
        Certificate c = res.getSignerCertificate();
        // The signer's chain is validated at the response's producedAt time, not at the check
        // date. This step throws if the signer is not trusted.
        verifyResponseSigner(c, res.getProducedAt(), chainValidator, desc, valRes);

        // 5) If the certificate used for signing the response contains an
        // extKeyUsage field, check the ocspSigning bit
        Extension[] extKUs = (Extension[]) c.getAttributesByOid(new ObjectId(ObjectId.EXT_KEY_USAGE));

        // Exactly one extKeyUsage extension must be present and it must allow OCSP signing. If it
        // is missing, the signer is rejected below. Several of them are rejected here.
        if (null != extKUs) {
            if (1 == extKUs.length) {
                mayBeTrusted = ((ExtKeyUsage) extKUs[0]).isOcspSigningAllowed();
            } else {
                String msg = "Certificate of the signer of the OCSP response contains several extKeyUsage extensions.\n";
                desc.addElement(msg);
                throw new SecPkiException(311, msg);
            }
        }

        // If key usage field was not found or does not allow OCSP trusted
        // signing, then the certificate is not used for OCSP signing.
        if (!mayBeTrusted) {
            String msg = "Certificate of the signer of the OCSP response is not allowed to sign OCSP.\n";
            desc.addElement(msg);
            if (null != valRes) {
                valRes.addElement(new ValidationMessage(6036));
            }
            throw new SecPkiException(311, msg);
        }

        // Store the response and add its details to the description
        if (null != ocspResponse) {
            // Failures while storing or describing the verified response are only logged. They do
            // not change the outcome.
            try {
                ocspResponse.setVerifiedResponseData(res.getEncoded());
                if ((null != desc) && (null != res)) {
                    desc.addElement(new String("Online check status:"));
                    desc.addElement(res.getResponseStatusText());
                    desc.addElement(new String("Online cert status:"));

                    for (int f = 0; f < crtSt.length; f++) {
                        desc.addElement(new String(crtSt[f].toString()));
                    }
                }
            } catch (Exception e) {
                Log.error("encode OCSP response: " + e.toString());
                // not fatal, continue
            }
        }

        // crtSt[0] is the single response for the checked certificate; status 2: unknown
        if (crtSt[0].getStatus() == 2) {
            ocspResponse.setStatus(2);
            String msg = "Status of certificate is unknown.\n";
            desc.addElement(msg);
            if (null != valRes) {
                valRes.addElement(new ValidationMessage(6015));
            }
            throw new SecPkiException(319,
                    msg);
        }

        // status 0: good
        if (crtSt[0].getStatus() == 0) {
            // The certificate hash extension is optional. When it is missing, only a warning line
            // is added. When it is present, it must match the DER encoding of the checked
            // certificate, hashed with the algorithm named in the extension. Otherwise the check
            // fails with 307.
            CertHashExtension ch = (CertHashExtension) crtSt[0]
                    .getExtension(new ObjectId(ObjectId.CERT_HASH));

            if (null == ch) {
                desc
                        .addElement("\nWARNING: No ISIS-MTT cert hash in OCSP response.\n");
            } else {
                AlgorithmIdentifier hashAlg = ch.getHashAlgorithm();
                ObjectId oid_hash = hashAlg.getAlgorithm();

                DigestEngine hash = null;
                try {
                    hash = HashFactory.createByOid(oid_hash);
                } catch (UnknownAlgorithmException ex) {
                    String msg = "Unknown cert hash algorithm in OCSP response: "
                            + oid_hash.toString()
                            + ": "
                            + ex.getMessage()
                            + "\n";
                    desc.addElement("OCSP: " + msg);
                    ocspResponse.setStatus(307);
                    throw new SecPkiException(307, msg);

                }
                byte[] certHash = null;
                try {
                    hash.update(cert.getEncoded());
                    certHash = hash.digest();
                } catch (Exception e) {
                    String msg = "Cannot get DER encoding of cert to compare OCSP hash.\n";
                    desc.addElement("OCSP: " + msg);
                    ocspResponse.setStatus(307);
                    throw new SecPkiException(307, msg);
                }

                if (!ByteUtil.areEqual(certHash, ch.getCertHash())) {
                    String msg = "Cert hash from OCSP responder is wrong.\n";
                    desc.addElement("OCSP: " + msg);
                    ocspResponse.setStatus(307);
                    throw new SecPkiException(307, msg);
                }
            }

            if (null != valRes) {
                // These inserts at indexes 1 and 2 rely on the element added after the binding
                // checks, which puts at least one element in valRes.
                valRes.insertElementAt(new ValidationMessage(4000),
                        1);
                valRes.insertElementAt(new ValidationMessage(14), 2);
            }
            // This flag holds the return value: true means accepted. A good status is accepted.
            revoked = true;
        } else if (crtSt[0].getStatus() == 1) { // status 1: revoked
            SingleResponse resp = crtSt[0];
            Date date = resp.getRevocationTime();
            ocspResponse.setRevocationDate(resp.getRevocationTime());
            ocspResponse.setRevocationReason(resp.getRevocationReason());
            if (null != date) {
                if (null != valRes) {
                    valRes.addElement(new ValidationMessage(5004, date));
                }
                // Only a revocation strictly before the check date is fatal. A revocation at the
                // check date or later is accepted, flagged with setRevokedAfterCheckDate, and
                // returned as true.
                if (date.before(checkDate)) {
                    ocspResponse.setStatus(1);
                    String msg = "Certificate was revoked on " + date.toString()
                            + " before checkDate " + checkDate.toString();
                    Log.error("OCSP Response: " + msg);
                    if (null != valRes) {
                        valRes.addElement(new ValidationMessage(6013));
                    }
                    throw new SecPkiException(
                            308, msg);
                }
                Log.debug("OCSP Response : Certificate was revoked on " + date.toString()
                        + " after checkDate " + checkDate.toString());
                if (null != valRes) {
                    valRes.addElement(new ValidationMessage(5005));
                }
                ocspResponse.setRevokedAfterCheckDate(true);
                revoked = true;
            } else {
                // A revoked status without a revocation time returns false without throwing.
                if (null != valRes) {
                    valRes.addElement(new ValidationMessage(6014));
                }
                revoked = false;
            }
        }

        if (revoked) {
            // Status 0 is set only for accepted results. Every other path has already thrown or
            // returns false.
            ocspResponse.setStatus(0);
        }

        return revoked;
    }

    /**
     * Verifies the trust of the OCSP responder.
     * <p>
     * Remark: If the provided <code>cert</code> is a Certificate object, then
     * it is looked up in the <code>chainValidator</code> for trusted certs. If
     * a trusted certificate equal to the given cert is found, then the
     * responder is trusted without further checks, unless that trusted
     * certificate is revoked. Otherwise, the certificate chain of the signer of
     * the OCSP response is verified with the ChainValidator.
     *
     * @param cert for signing OCSP response, not <code>null</code>
     * @param atDate date for the chain validation
     * @param chainValidator validator for the signer's certificate chain
     * @param desc receives description lines
     * @param valRes receives validation messages
     * @exception SecPkiException if the certificate is not trusted as OCSP responder.
     */
    private final void verifyResponseSigner(AbstractCertificate cert, Date atDate, ChainValidator chainValidator,
            Vector desc, Vector valRes) throws SecPkiException {
        // no chain validator, no trust
        if (null == chainValidator) {
            // Without a validator, no responder can be trusted, so every check fails with 311.
            throw new SecPkiException(311, "No chain validator!");
        }

        Vector vchains = new Vector();

        String crtIssuer = "";
        if (cert instanceof Certificate) {
            Certificate c = (Certificate) cert;
            crtIssuer = " '" + c.getSubject().getNameString() + "'";

            Log.debug("OCSP response signed by" + crtIssuer);
        }
        desc.addElement(VerificationMessages
                .getMessage(61000013) + crtIssuer);

        // 1) is the responder cert itself among the trusted certs?
        if (cert instanceof Certificate) {
            try {

                // The direct-trust lookup is by subject name, but below the certificate is trusted
                // only if its full encoding is byte-equal to a trusted certificate.
                Certificate[] trustedCerts = chainValidator.findCertificates(
                        ((Certificate) cert).getSubject(), null);

                if (trustedCerts.length > 0) {
                    // Subject name of the responder cert found in list of trusted certs

                    // trusted directly, if the certs are equal
                    byte[] responderCertBytes = cert.getEncoded();
                    for (int i = 0; i < trustedCerts.length; i++) {
                        if (ByteUtil.areEqual(trustedCerts[i].getEncoded(), responderCertBytes)) {
                            Log.warn("OCSP responders cert of" + crtIssuer
                                    + " found in list of trusted certs. Therefore trusted without check of cert chain.");
                            // responder has a certificate which is trusted, but
                            // that is not enough: the status of the cert must not yet be revoked.
                            desc.addElement(VerificationMessages
                                    .getMessage(61000014));
                            // Even a directly trusted responder certificate is rejected if it
                            // carries a revocation date.
                            if (null != trustedCerts[i].getRevocationDate()) { // revoked
                                Log.error("OCSP: revoked signing certificate: " + cert.toString());
                                throw new SecPkiException(311,
                                        "Certificate chain for the signer "
                                                + "of the OCSP response was revoked at "
                                                + trustedCerts[i].getRevocationDate()
                                                + " with reason code "
                                                + trustedCerts[i].getRevocationReason());
                            }

                            return; // trusted directly
                        }
                    } // for
                }
            } catch (Exception e) {
                Log.warn("Direct trust of OCSP responders cert not possible: " + e);
                Log.exception(e);
                // continue and try to verify the full cert chain.
            }
        }

        // 2) otherwise validate the certificate chain of the responder
        if (1 != chainValidator.validate(cert, atDate, desc, vchains, null, valRes, true, true, false)) {
            Log.error("OCSP: untrusted signing certificate: " + cert.toString());
            throw new SecPkiException(311,
                    "Certificate chain for the signer "
                            + "of the OCSP response could not be validated");
        }
    }

    /**
     * Checks the response time age of the OCSP response compared to the check
     * date. When the <code>produceAt</code> is more than the configured number
     * of seconds (time tolerance in the settings) before
     * <code>checkDate</code>, then an exception is thrown.
     *
     * @param producedAt when the response was produced
     * @param checkDate when the certificate check is done
     * @exception SecPkiException with error code 310
     */
    private final void checkResponseAge(Date producedAt, Date checkDate) throws SecPkiException {
        // Without a check date, any response age is accepted.
        if (null == checkDate) { // no check date, no age check
            return;
        }

        // read config value for checking this
        int timeTolerance = 1 * 60 * 60; // default: one hour

        boolean isCheck = true;
        if (null != this.settings) {
            // A tolerance of zero or less in the settings turns the age check off. Without
            // settings, the one-hour default applies.
            timeTolerance = settings.getTimeTolerance();

            if (0 >= timeTolerance) {
                Log.debug("OCSP response age not checked, according to properties.");
                isCheck = false;
            } else {
                Log.debug("OCSP time tolerance set to " + timeTolerance
                        + " seconds, according to properties.");
            }
        }
        if (isCheck) {
            Log.debug("Maximum accepted OCSP response age at check date " + timeTolerance
                    + " seconds.");
            // The age is truncated to whole seconds before the comparison. With a tolerance of
            // 3600, an age of 3600.9 s passes and 3601.5 s fails. A response produced after the
            // check date has a negative age and always passes.
            if (((checkDate.getTime() - producedAt.getTime()) / 1000) > timeTolerance) {
                String emsg = "Status of certificate is unknown, because the OCSP response "
                        + "was produced at "
                        + producedAt
                        + ". That is more than "
                        + "the accepted "
                        + timeTolerance
                        + " seconds before the check date " + checkDate;
                Log.error(emsg);
                throw new SecPkiException(310, emsg);
            }
        }
    } // checkResponseAge
}
