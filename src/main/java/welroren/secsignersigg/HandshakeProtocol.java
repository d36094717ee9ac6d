/*
 * Runs both the client and the server side of an RSA-key-exchange TLS/SSLv3 handshake as a state
 * machine driven by handshakeState. processMessages splits incoming handshake data into messages
 * and feeds each one into three parallel transcript digest sets. It then parses the message and
 * dispatches on the current state, either advancing it or sending the next flight. The send
 * methods build outgoing messages, hash them into the same digest sets, and write them through
 * RecordProtocol. computeMasterSecretAndKeys derives the master secret and key block through
 * tlsPrf/pHash and installs a pending cipher that activateWriteCipher later switches on. The
 * record layer must call onChangeCipherSpec between the key exchange and the peer's Finished, and
 * a non-null sessionStore marks this object as acting in the server role.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.text.ParseException;

/**
 * Only processMessages is synchronized; the send methods, onChangeCipherSpec and the setters touch
 * the same fields without locking.
 */
class HandshakeProtocol {
    // handshake state
    private static final int BEGIN_HANDSHAKE = 0;
    /**
     * States 1 to 7 belong to the client path and 8 to 15 to the server path. They are only ever
     * compared for equality, so the numeric values carry no ordering. SERVER_COMPLETED and
     * CLIENT_CHANGE_CIPHER_RCVD are the two states that isHandshakeComplete treats as finished.
     */
    private static final int CLIENT_HELLO_SENT = 1;
    private static final int SERVER_HELLO_RCVD = 2;
    private static final int SERVER_CERT_CHAIN_RCVD = 3;
    private static final int CERT_REQ_RCVD = 4;
    private static final int CLIENT_KEY_EXCHANGE_SENT = 5;
    private static final int CLIENT_COMPLETED = 6;
    private static final int SERVER_COMPLETED = 7;
    private static final int SERVER_HELLO_SENT = 8;
    private static final int CLIENT_HELLO_RCVD = 9;
    private static final int SERVER_HELLO_DONE_SENT = 10;
    private static final int CLIENT_CERT_CHAIN_RCVD = 11;
    private static final int CLIENT_KEY_EXCHANGE_RCVD = 12;
    private static final int SERVER_KEY_EXCHANGE_SENT = 13;
    private static final int SERVER_CHANGE_CIPHER_RCVD = 14;
    private static final int CLIENT_CHANGE_CIPHER_RCVD = 15;


    /**
     * Sender labels used only for the SSLv3 Finished hashes. The side with a sessionStore writes
     * its own Finished with serverLabel and expects clientLabel from the peer; the other side does
     * the reverse.
     */
    private static final byte[] serverLabel = {(byte) 'S', (byte) 'R', (byte) 'V', (byte) 'R'};
    private static final byte[] clientLabel = {(byte) 'C', (byte) 'L', (byte) 'N', (byte) 'T'};

    /**
     * Record layer used to write records (type 22 for handshake, 21 for alert). It also holds the
     * negotiated version, the pending and active ciphers, and the peer certificate chain.
     */
    private RecordProtocol context;
    /**
     * Supplies hello randoms, new session ids and substitute premaster secrets; it comes from the
     * session cache in the constructor.
     */
    private java.util.Random random;

    /**
     * Transcript of every message this side sends except its own Finished, plus every message it
     * receives, including the peer's Finished. sendClientFinished hashes this set.
     */
    private DigestMd5 handshakeMd5;
    private Sha1Digest handshakeSha1;
    private CertDecoder handshakeSha256;

    // all messages except Finished, used to check the peer's Finished:
    private DigestMd5 clientMd5;
    /**
     * Unlike the handshake set, this set also absorbs this side's own Finished after sending it.
     * That way, a peer Finished that arrives afterwards is checked over the transcript the peer
     * saw.
     */
    private Sha1Digest clientSha1;
    private CertDecoder clientSha256;

    // messages before the CertificateVerify, used for the CertificateVerify hash:
    private DigestMd5 serverMd5;
    /**
     * This set stops growing for received messages once cipherActive is set. It also never takes
     * CertificateVerify or Finished, so it holds exactly what a CertificateVerify signature
     * covers.
     */
    private Sha1Digest serverSha1;
    private CertDecoder serverSha256;

    private int handshakeState = BEGIN_HANDSHAKE;
    /**
     * First entry is the server's public key certificate; sendClientKeyExchange encrypts to it, so
     * it must be set by a Certificate message before ServerHelloDone.
     */
    private Certificate[] serverCertificates;
    /**
     * Filled from the client's Certificate message on the server side;
     * handleClientCertificateVerify and onChangeCipherSpec read its length.
     */
    private Certificate[] clientCertificates;
    private byte[] clientRandom;
    private byte[] serverRandom;
    /**
     * 48 bytes once set; it is the input secret for the "master secret" PRF call.
     */
    private byte[] preMasterSecret;
    /**
     * 48-byte PRF output, or the stored secret of a resumed session when
     * computeMasterSecretAndKeys is called with recompute false.
     */
    private byte[] masterSecret;
    private byte[] sessionId;
    /**
     * Set by sendClientHello only when a session id, a cipher and a certificate chain are all
     * supplied. A later ServerHello echoing this id turns on resumption.
     */
    private byte[] resumeSessionId;
    private Certificate[] resumeCertificates;
    /**
     * Recomputed by computeExpectedVerifyData on every verifyFinished call and then compared to
     * the peer's payload.
     */
    private byte[] expectedVerifyData;
    private boolean resumingSession = false;
    /**
     * Holds one of 61, 60, 53, 47 or 10 once chosen, and 0 after a reset;
     * computeMasterSecretAndKeys rejects any other value.
     */
    private int cipherSuite;
    private SessionCache sessionCache;
    /**
     * Non-null marks the server role. It picks Finished labels and the last flag passed to the
     * cipher's initialize, and it serves session lookup and signer selection in handleClientHello.
     */
    private SessionCache2 sessionStore;
    /**
     * Client credentials: it supplies the client certificate chain and signs the CertificateVerify
     * hash.
     */
    private SignatureSource signatureSource;
    /**
     * Chosen per requested server name in handleClientHello; its sign method is what turns the
     * client's encrypted premaster into plaintext.
     */
    private CertificateSigner certificateSigner;
    /**
     * Together with a non-null signatureSource, this decides whether the client sends certificates
     * and whether a renegotiation may reuse the session id.
     */
    private boolean clientCertRequested;
    /**
     * Set after a CertificateVerify is sent or its hash is computed. From then on, received
     * messages no longer go into the server digest set.
     */
    private boolean cipherActive;
    /**
     * Read by handleClientHello to decide whether a CertificateRequest follows the server
     * Certificate.
     */
    private boolean extendedMasterSecret;
    /**
     * Keyed-hash engines reused by pHash for the TLS 1.0/1.1 PRF halves: this one wraps SHA-1, the
     * next wraps DigestMd5. getMacLength gives the block size of each output.
     */
    private CbcCipher prfSha1Cipher = new CbcCipher(new Sha1Digest());
    private CbcCipher prfRipemdCipher = new CbcCipher(new DigestMd5());
    /**
     * Plain digests reused by the SSLv3 branch of tlsPrf; each one is reset before every block.
     */
    private DigestMd5 prfRipemdDigest = new DigestMd5();
    private Sha1Digest prfSha1Digest = new Sha1Digest();

    /**
     * Pulls the random source and the client credentials from the cache, then gives the object
     * fresh transcript digests through resetHandshakeState.
     */
    public HandshakeProtocol(RecordProtocol context, SessionCache sessionCache,
                      boolean clientCertRequested) {
        this.context = context;
        this.random = sessionCache.getRandom();
        this.signatureSource = sessionCache.getListener();
        this.clientCertRequested = clientCertRequested;
        this.sessionCache = sessionCache;

        resetHandshakeState();
    }

    /**
     * Replaces every digest with a new object rather than resetting it, and clears all
     * per-handshake values. handshakeState, clientCertRequested, certificateSigner, sessionCache
     * and extendedMasterSecret are left untouched, so callers must set the state themselves.
     */
    private final void resetHandshakeState() {
        handshakeMd5 = new DigestMd5();
        handshakeSha1 = new Sha1Digest();
        handshakeSha256 = new CertDecoder();

        clientMd5 = new DigestMd5();
        clientSha1 = new Sha1Digest();
        clientSha256 = new CertDecoder();

        serverMd5 = new DigestMd5();
        serverSha1 = new Sha1Digest();
        serverSha256 = new CertDecoder();

        resumingSession = false;
        serverCertificates = null;
        clientCertificates = null;
        clientRandom = null;
        serverRandom = null;
        preMasterSecret = null;
        masterSecret = null;
        sessionId = null;
        resumeSessionId = null;
        resumeCertificates = null;
        expectedVerifyData = null;
        cipherActive = false;
        cipherSuite = 0;
    }

    /**
     * Processes one or more plaintext records, depending on the handshakeState
     *
     * @param data is concatenated plaintexts of handshake protocol
     * @throws TlsException if a TLS error is detected
     */
    public synchronized void processMessages(byte[] data, boolean singleMsg, AlertListener alertListener)
            throws TlsException, IOException {
        // Without singleMsg, each message is a type byte plus a 3-byte big-endian body length, and
        // several messages may sit in one array. With singleMsg, the whole array is one message,
        // and all of its bytes go to both the hashes and the parser.
        int msgType;
        boolean messageAccepted;
        HandshakeMessage message;
        int offset = 0;

        while (offset < data.length) {
            messageAccepted = false;
            msgType = data[offset] & 0xff;
            int bodySize = 0;
            int messageSize = 0;

            // the whole record is one message
            if (singleMsg) {
                messageSize = data.length;
            } else {
                // A HelloRequest is handled before hashing, so its bytes never reach any
                // transcript. Any messages after it in the same array are dropped by the return.
                if (msgType == 0) {
                    // handle hello request msg type (zero)
                    if (handshakeState == SERVER_COMPLETED) {
                        Log.info("TLS server requested handshake restart");
                        handshakeState = BEGIN_HANDSHAKE;
                        byte[] prefSessionId = null;
                        // The old session id is offered again only when no client certificate is
                        // involved. When a client certificate may be sent, the renegotiation
                        // becomes a full handshake.
                        if (null == signatureSource || !clientCertRequested) {
                            prefSessionId = sessionId;
                        }
                        // The id is copied into prefSessionId before this call because the reset
                        // clears sessionId.
                        resetHandshakeState();
                        // The new sessionId is whatever startHandshake returns, and it is cached
                        // with the current read cipher and chain. cipherActive is passed as false
                        // because the reset just cleared it.
                        sessionId = context.startHandshake(prefSessionId,
                                context.getReadCipher(),
                                context.getCertificateChain(), null, null);
                        sessionCache.putSession(sessionId, context.getCallback(),
                                context.getReadCipher(), context.getCertificateChain(),
                                cipherActive);
                    } else
                        Log.warn("Ignored: TLS server requested handshake restart");
                    // exit immediately
                    return;
                }

                int remainingBytes = data.length - offset;

                // Builds the 24-bit body length; for example, header bytes 0b 00 01 2c give type
                // 11 and bodySize 0x012c = 300.
                bodySize = (data[offset + 1] & 0xff);
                bodySize <<= 8;
                bodySize |= data[offset + 2] & 0xff;
                bodySize <<= 8;
                bodySize |= data[offset + 3] & 0xff;

                // A message must lie wholly inside this array; for example, 300 bytes remaining
                // with bodySize 300 fails, because 304 bytes are needed.
                if (remainingBytes < bodySize + 4) {
                    throw new TlsException("TLS fragment too short " + remainingBytes + " < " + bodySize);
                }
                // add 4 bytes for type byte and length int field:
                messageSize = bodySize + 4;
            }

            // add raw bytes (inclusive length bytes) to transcript hash:
            handshakeMd5.updateRange(data, offset, messageSize);
            handshakeSha1.updateRange(data, offset, messageSize);
            handshakeSha256.updateRange(data, offset, messageSize);

            // 20 = Finished, 15 = CertificateVerify
            if (msgType != 20) {
                // The peer's Finished stays out of the client set, so that set still holds exactly
                // the transcript the peer's Finished covers.
                clientMd5.updateRange(data, offset, messageSize);
                clientSha1.updateRange(data, offset, messageSize);
                clientSha256.updateRange(data, offset, messageSize);
                // CertificateVerify is left out of the server set, and so is everything after
                // cipherActive; what remains is the transcript a CertificateVerify signs.
                if (msgType != 15 && !cipherActive) {
                    serverMd5.updateRange(data, offset, messageSize);
                    serverSha1.updateRange(data, offset, messageSize);
                    serverSha256.updateRange(data, offset, messageSize);
                }
            }

            byte[] messageData = null;

            // In single-message mode the parser receives the full array, including the 4 header
            // bytes; otherwise it receives a copy of just the body.
            if (singleMsg) {
                messageData = data;
            } else {
                messageData = new byte[bodySize];

                System.arraycopy(data, offset + 4, messageData, 0, bodySize);
            }

            try {
                // The TLS and TLS 1.2 flags come from the version currently in context. A
                // ServerHello is therefore parsed under the version in force before setVersion
                // runs below.
                message = HandshakeMessage.createMessage(msgType, messageData,
                        singleMsg, 0 < context.getVersion(),
                        2 < context.getVersion());
            } catch (TlsException ex) {
                // fatal unexpected_message alert
                this.context.writeRecord(TlsAlerts.encodeAlert(10, 2), 21);
                throw ex;
            }

            // The offset advances before dispatch; a handler that throws leaves the rest of the
            // array unprocessed.
            offset += messageSize;
            // Each state accepts only specific message types. Any other type, and any state
            // without a case such as BEGIN_HANDSHAKE or CLIENT_KEY_EXCHANGE_SENT, leaves
            // messageAccepted false and ends in the exception below.
            switch (handshakeState) {
                case CLIENT_HELLO_SENT:
                    // get server hello
                    if (msgType == 2) {
                        messageAccepted = true;

                        // The state moves before the hello is validated, so a rejected hello
                        // leaves the object in SERVER_HELLO_RCVD.
                        handshakeState = SERVER_HELLO_RCVD;

                        ServerHello serverHello = (ServerHello) message;

                        byte[] renegotiationInfo = serverHello.getRenegotiationInfo();
                        // A present but empty renegotiation_info means an initial handshake with
                        // secure renegotiation support. A non-empty one would be a renegotiation
                        // and is refused.
                        if (renegotiationInfo != null) {
                            if (renegotiationInfo.length > 0) {
                                // fatal handshake_failure alert
                                this.context.writeRecord(TlsAlerts.encodeAlert(40, 2), 21);
                                throw new TlsException("Server sent the secure TLS renegotiation extension with non " +
                                        "empty verify_data. But renegotiation is not supported by this client.");
                            }
                        }
                        if (renegotiationInfo != null) {
                            Log.debug("TLS server supports secure renegotiation.");
                        }

                        int serverVersion = serverHello.getProtocolVersion();
                        // The server's protocol version is stored through setCipherSuite; other
                        // code reads the same value back through getCipherSuite as a version
                        // number.
                        this.context.setCipherSuite(serverVersion);

                        int clientVersion = this.context.getRequestedVersion();
                        // The lower version wins; for example, a server at 3 and a client
                        // requesting 2 settle on 2, which disables the TLS 1.2 branches because
                        // they test version > 2.
                        int version = Math.min(serverVersion, clientVersion);
                        Log.debug("TLS server suggests " + RecordProtocol.versionName(serverVersion) +
                                ". This client supports " + RecordProtocol.versionName(clientVersion) +
                                ". Will use " + RecordProtocol.versionName(version) + ".");

                        context.setVersion(version);
                        serverRandom = serverHello.getServerRandom();
                        sessionId = serverHello.getSessionId();

                        this.cipherSuite = serverHello.getCipherSuite();
                        // Only the five suites the client offered are accepted; 255 is the
                        // signalling value and is not a real suite.
                        if (this.cipherSuite != 53 && this.cipherSuite != 47 && this.cipherSuite != 61
                                && this.cipherSuite != 60 && this.cipherSuite != 10) {
                            this.context.writeRecord(TlsAlerts.encodeAlert(40, 2), 21);
                            throw new TlsException("server chose illegal cipher suite " + this.cipherSuite);
                        }
                        // The master secret was already loaded in sendClientHello, so only the key
                        // block is derived here. The state stays SERVER_HELLO_RCVD until
                        // onChangeCipherSpec moves it to CLIENT_COMPLETED.
                        if (null != resumeSessionId && ByteUtil.areEqual(sessionId, resumeSessionId)) {
                            Log.info("Resuming old session");
                            resumingSession = true;
                            context.setCertificateChain(resumeCertificates);
                            computeMasterSecretAndKeys(false);
                        }
                    }
                    break;

                case SERVER_HELLO_RCVD:
                    // Type 11 is Certificate; its first entry is the key that
                    // sendClientKeyExchange encrypts to.
                    if (msgType == 11) {
                        messageAccepted = true;

                        handshakeState = SERVER_CERT_CHAIN_RCVD;
                        serverCertificates = ((TlsCertificateMessage) message).getCertificates();
                    }
                    break;

                case SERVER_CERT_CHAIN_RCVD:
                    // Type 13 is CertificateRequest. Type 14 is ServerHelloDone, which on its own
                    // means no client certificate is wanted, so the whole client flight is sent at
                    // once.
                    if (msgType == 13) {
                        messageAccepted = true;
                        handshakeState = CERT_REQ_RCVD;
                    } else if (msgType == 14) {
                        messageAccepted = true;
                        handshakeState = CLIENT_KEY_EXCHANGE_SENT;

                        sendClientKeyExchange();
                        // Keys must exist before Finished is sent, and the write cipher must be
                        // active so that Finished goes out under the new keys.
                        computeMasterSecretAndKeys(true);
                        context.activateWriteCipher();
                        // no client cert:
                        sendClientFinished();
                    }
                    break;

                case CERT_REQ_RCVD:
                    // After a CertificateRequest, the ServerHelloDone triggers
                    // sendClientCertificate, which sends the certificate, key exchange, optional
                    // CertificateVerify and Finished.
                    if (msgType == 14) {
                        messageAccepted = true;
                        handshakeState = CLIENT_KEY_EXCHANGE_SENT;

                        sendClientCertificate();
                    }
                    break;

                case CLIENT_COMPLETED:
                    // Type 20 is Finished; verifyFinished throws when the verify data does not
                    // match. In a resumed session the server's Finished comes first and the client
                    // answers; in a full handshake the client's Finished went out earlier.
                    if (msgType == 20) {
                        messageAccepted = true;

                        Finished newFinished = (Finished) message;

                        verifyFinished(newFinished);

                        if (resumingSession) {
                            context.activateWriteCipher();
                            sendClientFinished();
                        } else {
                            context.setCertificateChain(serverCertificates);
                        }
                        handshakeState = SERVER_COMPLETED;
                    }
                    break;

                case SERVER_HELLO_SENT:
                    // Type 1 is ClientHello. The requested server name is stored on the record
                    // layer, and alertListener receives it together with the whole incoming array
                    // rather than just this message.
                    if (msgType == 1) {
                        messageAccepted = true;

                        handshakeState = CLIENT_HELLO_RCVD;
                        ClientHello clientHello = (ClientHello) message;
                        String serverName = clientHello.getServerName();
                        this.context.setHostName(serverName);
                        if (serverName != null && alertListener != null) {
                            alertListener.onAlert(serverName, data);
                        }

                        context.setRemoteAddress(clientHello.getClientAddress());

                        int[] cipherSuites = clientHello.getCipherSuites();
                        clientRandom = clientHello.getClientRandom();
                        byte[] clientSessionId = clientHello.getSessionId();

                        int clientVersion = clientHello.getMinorVersion();
                        // The client's version goes through setCipherSuite. handleClientHello
                        // reads it back as clientSuggest, and decryptPreMasterSecret reads it as
                        // the expected premaster version.
                        this.context.setCipherSuite(clientVersion);

                        byte[] renegotiationInfo = clientHello.getRenegotiatedConnection();
                        // The current extendedMasterSecret field is passed along; inside
                        // handleClientHello it decides whether a CertificateRequest is sent.
                        handleClientHello(cipherSuites, extendedMasterSecret, clientSessionId,
                                serverName, renegotiationInfo);
                    }
                    break;

                case SERVER_HELLO_DONE_SENT:

                    // A client Certificate leads to CLIENT_CERT_CHAIN_RCVD. A ClientKeyExchange
                    // (type 16) without a certificate goes straight to CLIENT_KEY_EXCHANGE_RCVD,
                    // where onChangeCipherSpec is accepted.
                    if (msgType == 11) {
                        messageAccepted = true;
                        handshakeState = CLIENT_CERT_CHAIN_RCVD;

                        clientCertificates = ((TlsCertificateMessage) message).getCertificates();
                    } else if (msgType == 16) {
                        messageAccepted = true;
                        handshakeState = CLIENT_KEY_EXCHANGE_RCVD;

                        handleClientKeyExchange((ClientKeyExchange) message);
                    }

                    break;

                case CLIENT_CERT_CHAIN_RCVD:

                    if (msgType == 16) {
                        messageAccepted = true;
                        // On the server path, SERVER_KEY_EXCHANGE_SENT is the state that waits for
                        // the client's CertificateVerify after its key exchange.
                        handshakeState = SERVER_KEY_EXCHANGE_SENT;

                        handleClientKeyExchange((ClientKeyExchange) message);
                    }
                    break;

                case SERVER_KEY_EXCHANGE_SENT:

                    // Type 15 is CertificateVerify, parsed here as a TlsServerKeyExchange. The
                    // chain is stored only after the signature checks out.
                    if (msgType == 15) {
                        messageAccepted = true;
                        handshakeState = CLIENT_KEY_EXCHANGE_RCVD;

                        handleClientCertificateVerify((TlsServerKeyExchange) message);
                        // store client cert
                        context.setCertificateChain(clientCertificates);
                    }
                    break;

                case SERVER_CHANGE_CIPHER_RCVD:

                    // The client's Finished arrives after its ChangeCipherSpec. In a full
                    // handshake the server answers with its own Finished; in a resumed one the
                    // server's Finished was already sent in handleClientHello.
                    if (msgType == 20) {
                        messageAccepted = true;
                        handshakeState = CLIENT_CHANGE_CIPHER_RCVD;

                        Finished f = (Finished) message;
                        verifyFinished(f);

                        if (!resumingSession) {
                            context.activateWriteCipher();
                            sendClientFinished();
                        }
                    }
                    break;

                default:
                    break;
            }
            // Unexpected types raise the exception without sending an alert.
            if (!messageAccepted) {
                throw new TlsException("TLS wrong handshake msg type " + msgType +
                        " for this state (" + handshakeState + ")");
            }
        }
    }


    /**
     * Must be set before the ClientHello is processed, since handleClientHello reads the field at
     * that point.
     */
    public void setExtendedMasterSecret(boolean extendedMasterSecret) throws TlsException {
        this.extendedMasterSecret = extendedMasterSecret;
    }

    /**
     * Handles the server's reply to a ClientHello. It checks renegotiation info, tries resumption
     * from sessionStore, picks version and suite, and sends ServerHello. It then either finishes a
     * resumed session at once or sends Certificate, an optional CertificateRequest and
     * ServerHelloDone.
     */
    private final void handleClientHello(int[] cipherSuites, boolean extendedMasterSecret,
                                         byte[] clientSessionId,
                                         String serverName, byte[] renegotiationInfo)
            throws TlsException, IOException {

        boolean renegotiation = false;

        if (renegotiationInfo != null) {
            renegotiation = true;
            if (renegotiationInfo.length > 0) {
                // fatal handshake_failure alert
                this.context.writeRecord(TlsAlerts.encodeAlert(40, 2), 21);
                throw new TlsException("Client sent the secure TLS renegotiation extension with non empty verify_data. "
                        + "But renegotiation is not supported by this server.");
            }
        }

        // Entries from sessionStore are read as an Object array holding the cipher suite at index
        // 0 and the certificate chain at index 1. On a hit, the stored master secret and suite
        // replace negotiation.
        if (clientSessionId != null) {
            Log.debug("Client wants to resume session " + Hex.encode(clientSessionId));
            Object[] resumedSession = (Object[]) sessionStore.getSession(clientSessionId);
            if (null != resumedSession) {
                Certificate[] serverCertificates = (Certificate[]) resumedSession[1];
                Log.info("Resuming session " + Hex.encode(clientSessionId));
                resumingSession = true;
                sessionId = clientSessionId;
                BaseCipherSuite basicCipher = (BaseCipherSuite) resumedSession[0];
                context.setCertificateChain(serverCertificates);
                masterSecret = basicCipher.getMasterSecret();
                cipherSuite = basicCipher.getSuiteId();
            }
        }


        int clientSuggest = this.context.getCipherSuite();
        int supportedVersion = this.context.getRequestedVersion();
        // The client's version is capped at this server's maximum; for example, a client at 3 and
        // a server limited to 2 give 2.
        int serverVersion = Math.min(clientSuggest, supportedVersion);

        Log.debug("TLS client suggests " + RecordProtocol.versionName(clientSuggest) +
                ". This server supports " + RecordProtocol.versionName(supportedVersion) +
                ". Will use " + RecordProtocol.versionName(serverVersion) + ".");

        context.setVersion(serverVersion);
        // SHA-256 suites 61 and 60 count as offered only when the agreed version is above 2, even
        // if the client lists them.
        boolean tlsv12Support = serverVersion > 2;

        boolean hasAesPlainSha = false;
        boolean hasAesSha256 = false;
        boolean hasAes128Sha256 = false;
        boolean hasAesSha = false;
        boolean has3DesCbcSha1 = false;

        // Offer order is ignored; the flags gathered here feed the fixed server preference below.
        // Suite 255 only signals renegotiation support.
        for (int clientCipherSuite : cipherSuites) {
            if (clientCipherSuite == 53) {
                hasAesSha = true;
            } else if (clientCipherSuite == 47) {
                hasAesPlainSha = true;
            } else if (tlsv12Support && clientCipherSuite == 61) {
                hasAesSha256 = true;
            } else if (tlsv12Support && clientCipherSuite == 60) {
                hasAes128Sha256 = true;
            } else if (clientCipherSuite == 10) {
                has3DesCbcSha1 = true;
            } else if (clientCipherSuite == 255) {
                // empty renegotiation info signalling cipher suite
                renegotiation = true;
            }
        }

        // Preference is 61, 60, 53, 47, then 10. For example, a client offering only 61 at version
        // 2 sets no flag, so it gets insufficient_security (71).
        if (!resumingSession) {
            // decide cipher suite
            if (hasAesSha256) {
                this.cipherSuite = 61;
            } else if (hasAes128Sha256) {
                this.cipherSuite = 60;
            } else if (hasAesSha) {
                this.cipherSuite = 53;
            } else if (hasAesPlainSha) {
                this.cipherSuite = 47;
            } else {
                if (!has3DesCbcSha1) {
                    // fatal insufficient_security alert
                    this.context.writeRecord(TlsAlerts.encodeAlert(71, 2), 21);
                    throw new TlsException("Client chose unsupported cipher suite: " + Hex.intsToHex(cipherSuites));
                }
                this.cipherSuite = 10;
            }
        }

        // An empty renegotiation_info is echoed when the client used either the extension or the
        // signalling suite.
        if (renegotiation) {
            Log.debug("TLS client supports secure renegotiation.");

            if (null == renegotiationInfo)
                // return 0 length renegotiation info
                renegotiationInfo = new byte[0];
        }

        // Only 28 bytes are random; the full value used for keys is read back from the built
        // message with getServerRandom, because computeMasterSecretAndKeys copies 32 bytes from
        // it.
        byte[] serverRandom = new byte[28];
        try {
            random.nextBytes(serverRandom);
            if (!resumingSession) {
                // A resumed session keeps the client's id; otherwise a fresh 32-byte id is drawn.
                sessionId = new byte[32];
                random.nextBytes(sessionId);
            }
        } catch (Exception e) {
            throw new TlsException("Could not get random numbers for server hello: " + e);
        }

        ServerHello serverHello = new ServerHello(serverRandom, sessionId,
                this.cipherSuite, serverVersion, null, renegotiationInfo);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        serverHello.writeTo(bos);
        byte[] data = bos.toByteArray();

        // Every outgoing handshake message is hashed into all three sets before it is written,
        // keeping both transcripts in step with the peer's.
        handshakeMd5.update(data);
        handshakeSha1.update(data);
        handshakeSha256.update(data);

        clientMd5.update(data);
        clientSha1.update(data);
        clientSha256.update(data);

        serverMd5.update(data);
        serverSha1.update(data);
        serverSha256.update(data);

        this.serverRandom = serverHello.getServerRandom();

        context.writeRecord(data, 22);

        // Resumption sends the server's Finished right after ServerHello, using keys derived from
        // the stored master secret with no new exchange.
        if (resumingSession) {
            computeMasterSecretAndKeys(false);
            context.activateWriteCipher();
            sendClientFinished();
        } else {
            // The signer, and with it the certificate chain and decryption key, is chosen by the
            // requested server name.
            certificateSigner = sessionStore.getSessionSource(serverName);

            // send server certs
            TlsCertificateMessage cs = new TlsCertificateMessage(certificateSigner.getCertificates());

            bos = new ByteArrayOutputStream();

            cs.writeTo(bos);
            data = bos.toByteArray();

            handshakeMd5.update(data);
            handshakeSha1.update(data);
            handshakeSha256.update(data);

            clientMd5.update(data);
            clientSha1.update(data);
            clientSha256.update(data);

            serverMd5.update(data);
            serverSha1.update(data);
            serverSha256.update(data);

            context.writeRecord(data, 22);

            // client cert request if requested
            if (extendedMasterSecret)
                sendCertificateRequest(tlsv12Support);

            // This call moves the state to SERVER_HELLO_DONE_SENT.
            sendServerHelloDone();
        }
    }

    /**
     * Sends a CertificateRequest shaped for TLS 1.2 when tlsv12Support is set, and hashes it into
     * all three sets.
     */
    private final void sendCertificateRequest(boolean tlsv12Support)
            throws TlsException, IOException {
        TlsCertificateRequest request = new TlsCertificateRequest(tlsv12Support);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        request.writeTo(bos);
        byte[] data = bos.toByteArray();

        handshakeMd5.update(data);
        handshakeSha1.update(data);
        handshakeSha256.update(data);

        clientMd5.update(data);
        clientSha1.update(data);
        clientSha256.update(data);

        serverMd5.update(data);
        serverSha1.update(data);
        serverSha256.update(data);

        context.writeRecord(data, 22);
    }

    /**
     * Sends ServerHelloDone and only then sets the state that accepts the client's Certificate or
     * ClientKeyExchange.
     */
    private final void sendServerHelloDone() throws TlsException, IOException {
        ServerHelloDone shd = new ServerHelloDone();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        shd.writeTo(bos);
        byte[] data = bos.toByteArray();

        handshakeMd5.update(data);
        handshakeSha1.update(data);
        handshakeSha256.update(data);

        clientMd5.update(data);
        clientSha1.update(data);
        clientSha256.update(data);

        serverMd5.update(data);
        serverSha1.update(data);
        serverSha256.update(data);

        context.writeRecord(data, 22);

        handshakeState = SERVER_HELLO_DONE_SENT;
    }

    /**
     * Returns a 48-byte premaster. Failures are not reported to the peer here: a decryption error,
     * a wrong length or a wrong version all swap in 48 random bytes, so the handshake fails only
     * later at Finished verification.
     */
    private final byte[] decryptPreMasterSecret(byte[] encPreMasterSecret)
            throws TlsException, IOException {
        byte[] preMasterSecret = null;

        try {
            preMasterSecret = certificateSigner.sign(encPreMasterSecret);
        } catch (Exception e) {
            Log.warn("Decrypt or PKCS#1 check failed for premaster-secret from client." +
                    " Mismatch of my own key and certificate or possible Bleichenbacher attack. " + e);
            // PKCS#1: use random 48 byte premaster secret
            preMasterSecret = new byte[48];
            random.nextBytes(preMasterSecret);
        }

        // A decrypted secret of any length other than 48 is replaced by 48 random bytes.
        int preMasterSecretLength = preMasterSecret.length;
        if (preMasterSecretLength != 48) {
            Log.warn("Unpadded premaster-secret from client has wrong length (" +
                    preMasterSecretLength + "). Possible attack?");
            // RSA PKCS#1: use random 48 byte premaster secret
            preMasterSecret = new byte[48];
            random.nextBytes(preMasterSecret);
        }

        // check the version numbers in the premaster secret:
        int version = preMasterSecret[0] & 0xff;
        int minorversion = preMasterSecret[1] & 0xff;
        int majorVersion = 3;
        int clientMinorVersion = this.context.getCipherSuite();
        if (version != majorVersion ||
                minorversion != clientMinorVersion) {
            Log.error("Premaster-secret from client has wrong version (" +
                    version + "." + minorversion + "). Possible Klima-Pokorny-Rosa attack?");
            // use random bytes following Klima suggestion
            preMasterSecret = new byte[48];
            random.nextBytes(preMasterSecret);
        }

        // mitigate against Klima-Pokorny-Rosa attack:
        // even if the version number was acceptable, set it to the "official" version as a counter
        // measure
        preMasterSecret[0] = (byte) majorVersion;
        preMasterSecret[1] = (byte) clientMinorVersion;
        return preMasterSecret;
    }

    /**
     * Sends a TLS ClientHello message from the client to the server.
     * <p/>
     * cl -> serv  client hello (r1)
     * serv -> cl  server hello (r2)
     * serv -> cl  server certificate
     * serv -> cl  server hello done (no request)
     *
     * @param protocolVersion the protocol version offered to the server
     * @param sessionId       the session id for session resumption, or null
     * @param lastCipher      cipher of the session to resume
     * @param lastDocCert     certificates of the session to resume
     * @param pinnedServer    server name sent in the hello
     * @param hostAddress     address sent in the hello
     * @throws TlsException
     * @throws IOException
     */
    public void sendClientHello(int protocolVersion, byte[] sessionId,
                                BaseCipherSuite lastCipher, Certificate[] lastDocCert,
                                String pinnedServer, InetAddress hostAddress)
            throws TlsException, IOException {

        // Only valid from BEGIN_HANDSHAKE. Resumption is attempted only when the session id,
        // cipher and certificates are all non-null.
        if (handshakeState != BEGIN_HANDSHAKE)
            throw new TlsException("Cannot send client hello in this state (" +
                    handshakeState + ")");

        if (null != sessionId && null != lastCipher && null != lastDocCert) {
            resumeSessionId = sessionId;
            resumeCertificates = lastDocCert;
            masterSecret = lastCipher.getMasterSecret();
            Log.info("Trying to resume session " + Hex.encode(sessionId));
        }

        // AES256-SHA256, AES128-SHA256, AES256-SHA, AES128-SHA, 3DES-SHA, renegotiation SCSV
        int[] clientCipherSuites = {61, 60, 53, 47, 10, 255};

        // Only 28 bytes are drawn here; clientRandom is read back from the built message, because
        // key derivation copies 32 bytes from it.
        byte[] clientRandom = new byte[28];
        try {
            random.nextBytes(clientRandom);
        } catch (Exception e) {
            throw new TlsException("Could not get random numbers for client hello: " + e);
        }

        ClientHello clientHello =
                new ClientHello(protocolVersion, clientRandom, sessionId,
                        clientCipherSuites, pinnedServer, hostAddress, null);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        clientHello.writeTo(bos);
        byte[] data = bos.toByteArray();

        handshakeMd5.update(data);
        handshakeSha1.update(data);
        handshakeSha256.update(data);

        clientMd5.update(data);
        clientSha1.update(data);
        clientSha256.update(data);

        serverMd5.update(data);
        serverSha1.update(data);
        serverSha256.update(data);

        this.clientRandom = clientHello.getClientRandom();
        context.writeRecord(data, 22);

        // In CLIENT_HELLO_SENT, processMessages waits for the ServerHello.
        handshakeState = CLIENT_HELLO_SENT;
    }

    /**
     * Sends a Certificate message even when no certificates are available, as the answer to a
     * CertificateRequest. Keys must be computed before CertificateVerify, because the SSLv3 hash
     * in sendClientCertificateVerify mixes in the master secret.
     */
    protected void sendClientCertificate() throws TlsException, IOException {
        Certificate[] clientCertificates = null;

        // send client certs
        if (null != signatureSource && clientCertRequested) {
            clientCertificates = signatureSource.getCertificates();
        }

        TlsCertificateMessage certMsg = new TlsCertificateMessage(clientCertificates);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        certMsg.writeTo(bos);
        byte[] data = bos.toByteArray();

        handshakeMd5.update(data);
        handshakeSha1.update(data);
        handshakeSha256.update(data);

        clientMd5.update(data);
        clientSha1.update(data);
        clientSha256.update(data);

        serverMd5.update(data);
        serverSha1.update(data);
        serverSha256.update(data);

        context.writeRecord(data, 22);

        sendClientKeyExchange();
        computeMasterSecretAndKeys(true);
        if (null != clientCertificates) {
            sendClientCertificateVerify();
        }
        context.activateWriteCipher();
        sendClientFinished();
    }

    protected void sendClientKeyExchange()
            throws TlsException, IOException {
        boolean tlsEnabled = 0 < context.getVersion();

        // 46 random bytes; ClientKeyExchange adds the requested version and encrypts to the
        // server's first certificate. The full premaster is read back from the message.
        byte[] preMasterSecret = new byte[46];
        try {
            random.nextBytes(preMasterSecret);
        } catch (Exception e) {
            throw new TlsException("Could not get random numbers for client random: " + e);
        }

        ClientKeyExchange keyExchange = new ClientKeyExchange(preMasterSecret,
                serverCertificates[0], context.getRequestedVersion(), tlsEnabled);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        keyExchange.writeTo(bos);
        byte[] data = bos.toByteArray();

        handshakeMd5.update(data);
        handshakeSha1.update(data);
        handshakeSha256.update(data);

        clientMd5.update(data);
        clientSha1.update(data);
        clientSha256.update(data);

        serverMd5.update(data);
        serverSha1.update(data);
        serverSha256.update(data);

        this.preMasterSecret = keyExchange.getPremasterSecret();
        context.writeRecord(data, 22);
    }

    /**
     * Signs the server digest set, which is the transcript up to here. When
     * signatureSource.isReady is true, a SHA-1 digest is signed; otherwise it is a TLS 1.2 SHA-256
     * DigestInfo, or 36 bytes of MD5 followed by SHA-1 for older versions.
     */
    protected void sendClientCertificateVerify()
            throws TlsException, IOException {
        boolean tlsEnabled = 0 < context.getVersion();
        boolean tlsv12Support = 2 < context.getVersion();

        int certificateSize = signatureSource.getCertificates()[0].getModulusLength();
        byte[] handshakeHasher = null;

        if (signatureSource.isReady()) {
            handshakeHasher = serverSha1.digest();
        } else {
            if (tlsv12Support) {
                handshakeHasher = CryptoUtil.encodeDigestInfo(serverSha256.digest());
            } else {
                // SSLv3 folds the master secret and the BaseCipherSuite pad constants into both
                // digests as an inner and an outer round before the final digests are taken.
                if (!tlsEnabled) {
                    serverMd5.update(masterSecret);
                    serverMd5.update(BaseCipherSuite.innerPad48);
                    byte[] MD5 = serverMd5.digest();
                    serverMd5.reset();
                    serverMd5.update(masterSecret);
                    serverMd5.update(BaseCipherSuite.outerPad48);
                    serverMd5.update(MD5);

                    serverSha1.update(masterSecret);
                    serverSha1.update(BaseCipherSuite.innerPad40);
                    byte[] SHA = serverSha1.digest();

                    serverSha1.reset();
                    serverSha1.update(masterSecret);
                    serverSha1.update(BaseCipherSuite.outerPad40);
                    serverSha1.update(SHA);
                }
                byte[] md5Hash = serverMd5.digest();
                byte[] shaHash = serverSha1.digest();
                handshakeHasher = new byte[36];
                System.arraycopy(md5Hash, 0, handshakeHasher, 0, 16);
                System.arraycopy(shaHash, 0, handshakeHasher, 16, 20);
            }
        }

        byte[] signedData = signatureSource.sign(handshakeHasher, false);

        // drop the leading byte of an over-long signature
        if (!signatureSource.isReady() && signedData.length > certificateSize) {
            // For example, a 257-byte signature against a 256-byte modulus keeps bytes 1 to 256.
            byte[] tmp = new byte[certificateSize];
            System.arraycopy(signedData, 1, tmp, 0, certificateSize);
            signedData = tmp;
        }

        // hash and signature algorithm ids of the message
        int keyNumber = signatureSource.isReady() ? 2 : 4;
        int certNumber = signatureSource.isReady() ? 3 : 1;

        TlsServerKeyExchange ts = new TlsServerKeyExchange(signedData, tlsv12Support, keyNumber, certNumber);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();


        ts.writeTo(baos);
        byte[] data = baos.toByteArray();

        // CertificateVerify joins the handshake and client sets but not the server set, which it
        // signs.
        handshakeMd5.update(data);
        handshakeSha1.update(data);
        handshakeSha256.update(data);

        clientMd5.update(data);
        clientSha1.update(data);
        clientSha256.update(data);

        context.writeRecord(data, 22);

        // From here, received messages stop entering the server digest set.
        cipherActive = true;
    }

    /**
     * Sends the Finished message.
     */
    protected void sendClientFinished() throws TlsException, IOException {
        byte[] verifyData = null;

        // TLS computes 12 bytes of PRF over the transcript hash; SSLv3 computes 36 bytes of MD5
        // followed by SHA-1. Both use the handshake set, which includes the peer's Finished if it
        // already arrived, as in a resumed client.
        if (0 < context.getVersion()) {
            boolean tlsv12Support = 2 < context.getVersion();

            byte[] handshakeHash = null;

            if (tlsv12Support) {
                handshakeHash = handshakeSha256.digest();
            } else {
                byte[] md5Hash = handshakeMd5.digest();
                byte[] shaHash = handshakeSha1.digest();
                handshakeHash = new byte[36];
                System.arraycopy(md5Hash, 0, handshakeHash, 0, 16);
                System.arraycopy(shaHash, 0, handshakeHash, 16, 20);
            }

            // TLS 1.2 uses the PRF digest of the pending cipher suite:
            DigestEngine rng = tlsv12Support ? context.getPendingCipher().createPadding() : null;

            // A sessionStore means this object is the server, so its own Finished uses the server
            // label.
            String label = null == sessionStore ? "client finished" : "server finished";

            verifyData = tlsPrf(true, rng, masterSecret, label, handshakeHash, 12);
        } else {
            // SSLv3 hashes the sender label, master secret and inner pad, then runs an outer round
            // over the master secret, outer pad and inner digest. This is done for SHA-1 first and
            // MD5 second.
            if (null != sessionStore)
                handshakeSha1.update(serverLabel);
            else
                handshakeSha1.update(clientLabel);
            handshakeSha1.update(masterSecret);
            handshakeSha1.update(BaseCipherSuite.innerPad40);
            byte[] sha1digest = handshakeSha1.digest();
            handshakeSha1.reset();
            handshakeSha1.update(masterSecret);
            handshakeSha1.update(BaseCipherSuite.outerPad40);
            handshakeSha1.update(sha1digest);
            sha1digest = handshakeSha1.digest();

            if (null != sessionStore)
                handshakeMd5.update(serverLabel);
            else
                handshakeMd5.update(clientLabel);
            handshakeMd5.update(masterSecret);
            handshakeMd5.update(BaseCipherSuite.innerPad48);
            byte[] md5digest = handshakeMd5.digest();
            handshakeMd5.reset();
            handshakeMd5.update(masterSecret);
            handshakeMd5.update(BaseCipherSuite.outerPad48);
            handshakeMd5.update(md5digest);
            md5digest = handshakeMd5.digest();


            // The layout is MD5 in bytes 0 to 15 and SHA-1 in bytes 16 to 35.
            verifyData = new byte[36];

            System.arraycopy(md5digest, 0, verifyData, 0, 16);
            System.arraycopy(sha1digest, 0, verifyData, 16, 20);
        }

        Finished finished = new Finished(verifyData);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        finished.writeTo(baos);
        byte[] data = baos.toByteArray();

        // Only the client set takes this side's own Finished, so it can check a peer Finished that
        // follows; the handshake set never sees it.
        clientMd5.update(data);
        clientSha1.update(data);
        clientSha256.update(data);

        context.writeRecord(data, 22);
    }

    /**
     * Decrypts, or substitutes, the premaster and immediately derives the master secret and
     * pending keys.
     */
    private final void handleClientKeyExchange(ClientKeyExchange keyExchange)
            throws TlsException, IOException {
        byte[] data = keyExchange.getEncryptedPremaster();
        preMasterSecret = decryptPreMasterSecret(data);
        computeMasterSecretAndKeys(true);
    }

    /**
     * Compute the master secret key and MAC keys.
     */
    protected void computeMasterSecretAndKeys(boolean recompute) throws TlsException {
        byte[] secmat = null;

        boolean tlsEnabled = 0 < context.getVersion();
        boolean tlsv11Support = 1 < context.getVersion();
        boolean tlsv12Support = 2 < context.getVersion();

        secmat = new byte[2 * 32];
        // The master secret seed is client random followed by server random.
        System.arraycopy(clientRandom, 0, secmat, 0, 32);
        System.arraycopy(serverRandom, 0, secmat, 32, 32);

        BaseCipherSuite cipherSuite = null;

        switch (this.cipherSuite) {
            case 61:
                cipherSuite = new TlsRsaAes256CbcSha256();
                break;
            case 47:
                cipherSuite = new Aes128CipherSuite();
                break;
            case 10:
                cipherSuite = new TripleDesSha1CipherSuite();
                break;
            case 60:
                cipherSuite = new TlsRsaAes128CbcSha256Suite();
                break;
            case 53:
                cipherSuite = new TlsRsaAes256CbcSha();
                break;

            default:
                throw new TlsException("Unknown server chosen cipher suite " + this.cipherSuite);
        }

        Log.debug("TLS cipher = " + cipherSuite.toString());

        if (recompute) {
            // TLS 1.2 runs the PRF with the suite's own digest from createPadding; older TLS
            // passes null to select the MD5/SHA-1 split PRF.
            DigestEngine rng = tlsv12Support ? cipherSuite.createPadding() : null;

            masterSecret = tlsPrf(tlsEnabled, rng, preMasterSecret, "master secret", secmat, 48);
        }

        int ivSize = cipherSuite.getBlockSize();
        int hmacSize = cipherSuite.getMacSize();
        int cipherKeySize = cipherSuite.getKeySize();
        // From TLS 1.1 on, no IVs are taken from the key block.
        if (tlsv11Support)
            ivSize = 0;

        // Key expansion reverses the seed order, so the server random comes first.
        secmat = new byte[2 * 32];
        // reverse the order of server and client Random:
        System.arraycopy(serverRandom, 0, secmat, 0, 32);
        System.arraycopy(clientRandom, 0, secmat, 32, 32);

        DigestEngine rng = tlsv12Support ? cipherSuite.createPadding() : null;

        // Example: with MAC 20, key 16 and IV 16 bytes, TLS 1.0 needs 2*(16+16+20) = 104 bytes.
        // TLS 1.1 with IV 0 needs 72.
        byte[] keysMacBytes = tlsPrf(tlsEnabled, rng, masterSecret, "key expansion",
                secmat, 2 * (ivSize + cipherKeySize + hmacSize));

        // save client/server encryption/MAC keys:
        byte[] clientMACKey = new byte[hmacSize];
        byte[] serverMACKey = new byte[hmacSize];
        byte[] clientKey = new byte[cipherKeySize];
        byte[] serverKey = new byte[cipherKeySize];
        byte[] clientIV = null;
        byte[] serverIV = null;

        if (!tlsv11Support) {
            clientIV = new byte[ivSize];
            serverIV = new byte[ivSize];
        }

        // The key block is sliced in order: client MAC, server MAC, client key, server key, then
        // client IV and server IV when IVs are used.
        System.arraycopy(keysMacBytes, 0, clientMACKey, 0, hmacSize);
        int offset = hmacSize;
        System.arraycopy(keysMacBytes, offset, serverMACKey, 0, hmacSize);
        offset += hmacSize;
        System.arraycopy(keysMacBytes, offset, clientKey, 0, cipherKeySize);
        offset += cipherKeySize;
        System.arraycopy(keysMacBytes, offset, serverKey, 0, cipherKeySize);
        // no iv's in TLS 1.1
        if (tlsv11Support)
            offset += cipherKeySize;
        else {
            offset += cipherKeySize;
            System.arraycopy(keysMacBytes, offset, clientIV, 0, ivSize);
            offset += ivSize;
            System.arraycopy(keysMacBytes, offset, serverIV, 0, ivSize);
            offset += ivSize;
        }

        // The last argument is true in the server role, so the suite can pick which key set
        // encrypts and which decrypts.
        cipherSuite.initialize(clientMACKey, serverMACKey, clientKey, serverKey,
                clientIV, serverIV, masterSecret, null != sessionStore);

        // Keys are only staged here; activateWriteCipher switches the write side on later.
        context.setPendingCipher(cipherSuite);
    }

    /**
     * Used on the server to rebuild the hash a client CertificateVerify should have signed, from
     * the server digest set. In TLS 1.2 the client's hash id picks the digest: 2 is SHA-1 and 4 is
     * SHA-256; anything else gets decrypt_error. Before 1.2, ECDSA gets SHA-1 alone and RSA gets
     * MD5 followed by SHA-1.
     */
    protected byte[] computeCertificateVerifyHash(boolean sigHasAlgorithm, int hashAlgorithm)
            throws TlsException, IOException {
        byte[] handshakeHasher = null;
        boolean tlsEnabled = 0 < context.getVersion();
        boolean tlsv12Support = 2 < context.getVersion();

        // in TLS >= 1.2 the client names the hash algorithm

        if (tlsv12Support) {
            DigestEngine hashFunction = null;
            switch (hashAlgorithm) {
                case 2:
                    hashFunction = serverSha1;
                    break;
                case 4:
                    hashFunction = serverSha256;
                    break;
                default:
                    // fatal decrypt_error alert
                    this.context.writeRecord(TlsAlerts.encodeAlert(51, 2), 21);
                    throw new TlsException("Client cert verify: Client chose a hash alg not advertised in the CertificateRequest message " + hashAlgorithm);
            }
            handshakeHasher = hashFunction.digest();
        } else {
            if (!tlsEnabled) {
                serverMd5.update(masterSecret);
                serverMd5.update(BaseCipherSuite.innerPad48);
                byte[] MD5 = serverMd5.digest();

                serverMd5.reset();
                serverMd5.update(masterSecret);
                serverMd5.update(BaseCipherSuite.outerPad48);
                serverMd5.update(MD5);

                serverSha1.update(masterSecret);
                serverSha1.update(BaseCipherSuite.innerPad40);
                byte[] SHA = serverSha1.digest();

                serverSha1.reset();
                serverSha1.update(masterSecret);
                serverSha1.update(BaseCipherSuite.outerPad40);
                serverSha1.update(SHA);
            }
            byte[] shaHash = serverSha1.digest();

            if (sigHasAlgorithm) {
                handshakeHasher = shaHash;
            } else {
                byte[] md5Hash = serverMd5.digest();
                handshakeHasher = new byte[36];
                System.arraycopy(md5Hash, 0, handshakeHasher, 0, 16);
                System.arraycopy(shaHash, 0, handshakeHasher, 16, 20);
            }
        }

        // Marks the CertificateVerify point, so that nothing received later enters the server set.
        cipherActive = true;

        return handshakeHasher;
    }

    /**
     * Uses the client set, which excludes the peer's Finished but includes ours if sent. The
     * labels are the reverse of sendClientFinished, so the server expects "client finished" and
     * the client expects "server finished".
     */
    protected void computeExpectedVerifyData() {
        boolean tlsEnabled = 0 < context.getVersion();
        boolean tlsv12Support = 2 < context.getVersion();

        if (tlsEnabled) {
            byte[] handshakeHash = null;

            if (tlsv12Support) {
                handshakeHash = clientSha256.digest();
            } else {
                byte[] md5Hash = clientMd5.digest();
                byte[] shaHash = clientSha1.digest();

                handshakeHash = new byte[36];
                System.arraycopy(md5Hash, 0, handshakeHash, 0, 16);
                System.arraycopy(shaHash, 0, handshakeHash, 16, 20);
            }
            // TLS 1.2 uses the PRF digest of the pending cipher suite:
            DigestEngine rng = tlsv12Support ? context.getPendingCipher().createPadding() : null;
            String label = null != sessionStore ? "client finished" : "server finished";
            expectedVerifyData = tlsPrf(tlsEnabled, rng, masterSecret,
                    label, handshakeHash, 12);
        } else {
            // The SSLv3 variant mirrors sendClientFinished with the opposite sender label, giving
            // MD5 in bytes 0 to 15 and SHA-1 in bytes 16 to 35.
            if (null != sessionStore)
                clientMd5.update(clientLabel);
            else
                clientMd5.update(serverLabel);
            clientMd5.update(masterSecret);
            clientMd5.update(BaseCipherSuite.innerPad48);
            byte[] MD5 = clientMd5.digest();

            clientMd5.reset();
            clientMd5.update(masterSecret);
            clientMd5.update(BaseCipherSuite.outerPad48);
            clientMd5.update(MD5);

            byte[] md5Hash = clientMd5.digest();

            if (null != sessionStore)
                clientSha1.update(clientLabel);
            else
                clientSha1.update(serverLabel);
            clientSha1.update(masterSecret);
            clientSha1.update(BaseCipherSuite.innerPad40);
            byte[] SHA = clientSha1.digest();

            clientSha1.reset();
            clientSha1.update(masterSecret);
            clientSha1.update(BaseCipherSuite.outerPad40);
            clientSha1.update(SHA);
            byte[] shaHash = clientSha1.digest();

            expectedVerifyData = new byte[36];

            System.arraycopy(shaHash, 0, expectedVerifyData, 16, 20);

            System.arraycopy(md5Hash, 0, expectedVerifyData, 0, 16);
        }
    }

    protected void handleClientCertificateVerify(TlsServerKeyExchange message)
            throws TlsException, IOException {
        boolean tlsv12Support = 2 < context.getVersion();

        // clientCertificates must already be set by the client's Certificate message; an empty
        // chain draws decrypt_error.
        if (clientCertificates.length == 0) {
            // fatal decrypt_error alert
            this.context.writeRecord(TlsAlerts.encodeAlert(51, 2), 21);
            throw new TlsException("client cert verify: no cert");
        }

        Certificate pubCert = clientCertificates[0];
        EcPublicKey key = pubCert.getEcKey();

        // A certificate without an EC key is treated as RSA; otherwise the signature is checked
        // with ECDSA over the same hash.
        boolean rsaEnd = (key == null);

        byte[] handshakeHasher = computeCertificateVerifyHash(!rsaEnd, message.getKeyNumber());
        byte[] encryptedSignature = message.getKeyData();

        if (rsaEnd) {
            BigInteger exponent = new BigInteger(1,
                    pubCert.getPublicExponent());
            BigInteger modulus = new BigInteger(1,
                    pubCert.getModulus());
            // Raw RSA public operation on the unsigned signature. toByteArray drops leading zero
            // bytes, so the block handed to decodeSignatureBlock can be shorter than the modulus.
            byte[] decrypted = new BigInteger(1, encryptedSignature).modPow(exponent, modulus).toByteArray();
            byte[] hash = null;
            try {
                hash = CryptoUtil.decodeSignatureBlock(decrypted, tlsv12Support, null);
            } catch (ParseException e) {
                this.context.writeRecord(TlsAlerts.encodeAlert(51, 2), 21);
                throw new TlsException("Client RSA cert verify = " + Hex.encode(decrypted));
            }

            // The recovered hash must equal the locally rebuilt transcript hash byte for byte; a
            // mismatch draws decrypt_error.
            if (!ByteUtil.areEqual(handshakeHasher, hash)) {
                this.context.writeRecord(TlsAlerts.encodeAlert(51, 2), 21);
                throw new TlsException("Client RSA cert verify: wrong hash. hashAlg="
                        + message.getKeyNumber() + ", sigAlg=" + message.getKeyCounter());
            } else
                Log.debug("Peer's RSA cert verify msg is ok.");
        } else {
            boolean ok = false;
            try {
                // An ECDSA signature arrives as a DER sequence of r and s, which is parsed before
                // verification.
                Asn1Sequence signature = (Asn1Sequence) Asn1Parser.parse(encryptedSignature);
                ok = new EcdsaVerifier(pubCert.getEcKey().getCurve()).verify(signature, handshakeHasher, key);
            } catch (ParseException e) {
                this.context.writeRecord(TlsAlerts.encodeAlert(51, 2), 21);
                throw new TlsException("Client ECDSA cert verify could not be checked: " + e.getMessage());
            }

            if (ok) {
                Log.debug("Peer's ECDSA cert verify msg is ok.");
            } else {
                this.context.writeRecord(TlsAlerts.encodeAlert(51, 2), 21);
                throw new TlsException("Client ECDSA cert verify: wrong hash. hashAlg="
                        + message.getKeyNumber() + ", sigAlg=" + message.getKeyCounter());
            }
        }
    }

    protected void verifyFinished(Finished finished) throws TlsException, IOException {
        // The expected value is rebuilt on every call. A mismatch throws without writing an alert.
        computeExpectedVerifyData();
        byte[] hisData = finished.getPayload();

        if (ByteUtil.areEqual(expectedVerifyData, hisData))
            return;
        else
            throw new TlsException("Peer's finished msg contains wrong verify data.");
    }

    /**
     * Called by the record layer when ChangeCipherSpec arrives. A client accepts it after its key
     * exchange, or after ServerHello when resuming. A server accepts it after the key exchange,
     * after an empty client certificate chain, or after ClientHello when resuming.
     */
    public void onChangeCipherSpec() throws TlsException {
        if ((!resumingSession && handshakeState == CLIENT_KEY_EXCHANGE_SENT) ||
                (resumingSession && handshakeState == SERVER_HELLO_RCVD)) {
            handshakeState = CLIENT_COMPLETED;
        } else if ((!resumingSession && handshakeState == SERVER_KEY_EXCHANGE_SENT
                && (null == clientCertificates || clientCertificates.length == 0)) ||
                (!resumingSession && handshakeState == CLIENT_KEY_EXCHANGE_RCVD) ||
                (resumingSession && handshakeState == CLIENT_HELLO_RCVD)) {
            handshakeState = SERVER_CHANGE_CIPHER_RCVD;
        } else
            throw new TlsException("rcvd CHG CIPH in wrong state (" + handshakeState +
                    "), resume = " + resumingSession);
    }

    public boolean isHandshakeComplete() {
        // Client handshakes end in SERVER_COMPLETED and server handshakes in
        // CLIENT_CHANGE_CIPHER_RCVD.
        return handshakeState == SERVER_COMPLETED || handshakeState == CLIENT_CHANGE_CIPHER_RCVD;
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    public boolean isCipherActive() {
        return cipherActive;
    }

    /**
     * Data expansion function P_hash used by the TLS pseudo random function.
     */
    public byte[] pHash(byte[] secret, byte[] seed, int size, CbcCipher cbc) {
        // P_hash with A(0) = seed and A(i) = keyed hash of A(i-1); each output block is the keyed
        // hash of A(i) followed by the seed. tmp keeps the seed at its tail and receives each new
        // A(i) at its head.
        byte[] result = new byte[size];

        int tmpOffset = 0;
        int hashSize = cbc.getMacLength();
        int seedLen = seed.length;
        byte[] tmp;
        tmp = new byte[hashSize + seedLen];
        System.arraycopy(seed, 0, tmp, tmp.length - seedLen, seedLen);
        byte[] aArr = seed;
        for (int i = 1; tmpOffset < size; ++i) {
            aArr = cbc.compute(aArr, secret);
            System.arraycopy(aArr, 0, tmp, 0, hashSize);
            // compute A(i) + seed:
            byte[] aSeed = cbc.compute(tmp, secret);
            tmpOffset += hashSize;
            // Example for size 48 with 20-byte blocks: iterations copy 20 bytes at 0, 20 at 20,
            // then min(20, 48-60+20) = 8 at 40. Size 0 returns an empty array.
            System.arraycopy(aSeed, 0, result, tmpOffset - hashSize, Math.min(hashSize, size - tmpOffset + hashSize));
        }
        return result;
    }

    /**
     * Shares the single prfSha1Cipher engine, so concurrent calls on one object would interfere.
     */
    private final byte[] prfSha1(byte secret[], byte seed[], int size) {
        return pHash(secret, seed, size, prfSha1Cipher);
    }

    private final byte[] prfRipemd(byte secret[], byte seed[], int size) {
        return pHash(secret, seed, size, prfRipemdCipher);
    }

    /**
     * Builds a new keyed-hash engine around the given digest on every call.
     */
    private final byte[] prfWithAlgorithm(DigestEngine digestAlgorithm, byte secret[], byte seed[], int size) {
        return pHash(secret, seed, size, new CbcCipher(digestAlgorithm));
    }

    private final byte[] tlsPrf(boolean tlsEnabled, DigestEngine algorithm, byte secret[], String labelStr, byte seed[], int size) {
        byte[] result = null;
        if (tlsEnabled) {
            byte[] masterSecretPart1 = null;
            byte[] masterSecretPart2 = null;
            // TLS 1.0/1.1 split the secret into two halves of ceil(len/2) bytes. A 48-byte secret
            // gives 24 and 24 with no overlap; a 47-byte one gives 24 and 24 sharing byte 23.
            int sz = (secret.length + 1) / 2;
            masterSecretPart1 = new byte[sz];
            masterSecretPart2 = new byte[sz];
            System.arraycopy(secret, 0, masterSecretPart1, 0, sz);
            System.arraycopy(secret, secret.length - sz, masterSecretPart2, 0, sz);
            byte label[] = null;
            try {
                // UTF-8 is a charset every JVM must support, so this catch does not fire in
                // practice.
                label = labelStr.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
            }
            byte[] seedArr = new byte[label.length + seed.length];
            System.arraycopy(label, 0, seedArr, 0, label.length);
            System.arraycopy(seed, 0, seedArr, label.length, seed.length);
            // With no algorithm, the MD5 P_hash of the first half is XORed into the SHA-1 P_hash
            // of the second half. Otherwise TLS 1.2 runs one P_hash over the whole secret.
            if (null == algorithm) {
                byte[] hashMD5 = prfRipemd(masterSecretPart1, seedArr, size);
                byte[] hashSHA1 = prfSha1(masterSecretPart2, seedArr, size);
                for (int i = 0; i < size; i++) {
                    hashSHA1[i] ^= hashMD5[i];
                }
                result = hashSHA1;
            } else {
                result = prfWithAlgorithm(algorithm, secret, seedArr, size);
            }
        } else { // using SSLv3 PRF-Functions
            int loopIndex = 0;
            result = new byte[size];
            // SSLv3 builds 16-byte blocks as MD5(secret, SHA1(letters, secret, seed)), with
            // letters 'A', 'BB', 'CCC' and so on. For example, size 104 takes 7 blocks, the last
            // copying 8 bytes at offset 96.
            for (int innerIndex = size; innerIndex > 0; loopIndex++) {
                byte charArr[] = null;
                byte letter = (byte) (65 + loopIndex);

                prfRipemdDigest.reset();
                prfRipemdDigest.update(secret);

                charArr = new byte[loopIndex + 1];
                for (int i = 0; i < loopIndex + 1; i++) charArr[i] = letter;
                prfSha1Digest.reset();
                prfSha1Digest.update(charArr);
                prfSha1Digest.update(secret);
                prfSha1Digest.update(seed);
                byte sha1Res[] = prfSha1Digest.digest();

                prfRipemdDigest.update(sha1Res);
                byte md5Res[] = prfRipemdDigest.digest();

                int len = Math.min(16, innerIndex);
                // attach first len bytes from the digest to the result.
                System.arraycopy(md5Res, 0, result, loopIndex << 4, len);
                innerIndex -= 16;
            }

        }
        return result;
    }


    /**
     * @param size
     * @return random bytes from the handshake random source
     */
    protected byte[] generateRandomBytes(final int size) {
        // Draws size bytes from the same random source used for hellos and session ids.
        final byte[] ret = new byte[size];
        random.nextBytes(ret);
        return ret;
    }
}
