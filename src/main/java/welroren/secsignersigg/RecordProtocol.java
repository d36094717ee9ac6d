package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Vector;

/**
 * Implements the TLS Record Protocol.
 */
class RecordProtocol {

	/**
	 * @semantics The raw input stream with the data from the client.
	 */
	private InputStream input;

	/**
	 * @semantics The raw output stream for the client.
	 */
	private OutputStream output;

	/**
	 * @semantics The Handshake Protocol of this TLS connection.
	 */
	private HandshakeProtocol handshake;

	/**
	 * @semantics True if the initial handshake of the connection has been
	 * finished.
	 */
	private boolean handshakeDone;

	/**
	 * @semantics The cipher suite used for outgoing records or null
	 * if none has been activated yet.
	 */
	private BaseCipherSuite readCipher;

	/**
	 * @semantics The new cipher suite which becomes the cipher suite for
	 * outgoing records when it is activated.
	 */
	private BaseCipherSuite pendingCipher;

	/**
	 * @semantics To lock while writing a record and when changing the
	 * cipher suite for outgoing records.
	 */
	private Boolean cipherLock = new Boolean(false);

	/**
	 * @semantics The active cipher suite for decrypting incoming records.
	 */
	private BaseCipherSuite activeCipher;

	/**
	 * @semantics The cipher suite which will be activated for incoming records
	 * after reading a ChangeCipherSpec.
	 */
	private BaseCipherSuite nextCipher;

	/**
	 * @semantics The current write (Tx) sequence number.
	 */
	private long writeSequence = 0;

	/**
	 * @semantics The current read (Rx) sequence number.
	 */
	private long readSequence = 0;

	/**
	 * @semantics True if reading on the connection is finished because
	 * a close alert has been received.
	 */
	private boolean inputClosed = false;

	/**
	 * @semantics True if writing is not possible any more because the output
	 * connection has been shut down.
	 */
	private boolean outputClosed = false;

	/**
	 * @semantics The certificate chain set during the handshake.
	 */
	private Certificate[] certificateChain;

	/**
	 * @semantics True if the send and receive MAC computations of the
	 * cipher suites are swapped.
	 */
	private boolean explicitIv = false;

	/**
	 * @semantics True until the first record has been read. It is passed
	 * as allowSSL2 when reading records.
	 */
	private boolean firstRead = true;

	/**
	 * @semantics The maximum version allowed by configuration.
	 */
	private int maxVersion;

	/**
	 * @semantics The cipher suite of this connection. -1 if not known before
	 * the handshake.
	 */
	private int cipherSuite = -1;

	/**
	 * @semantics The TLS version to use. 0=SSLv3.0, 1=TLS 1.0, 2=TLS 1.1, 3=TLS1.2.
	 * This is the version used for the whole connection.
	 * -1 if not known.
	 */
	private int version = -1;

	/**
	 * @semantics The endpoint that listens for alerts.
	 */
	private AlertListener alertListener;

	/**
	 * @semantic A vector of byte arrays that have been queued for returning
	 * to the caller after they have been parsed by the input read method.
	 */
	private Vector pendingAppData = new Vector();

	/**
	 * @semantics The callback that should be used for various session and
	 * connection related callbacks.
	 */
	private ServerConfig sessionCallback;

	/**
	 * @semantics The host name received through the SNI extension.
	 */
	private String hostName = null;
	
	/**
	 * @semantics The address of the client.
	 */
	private InetAddress remoteAddress;

	/**
	 * @semantics Creates a new TLS Record Protocol handler. There is one
	 * instance of this class per channel.
	 * @param input The raw input stream with the data from the client.
	 * @param output The raw output stream for the client.
	 * @param sessionCache The session cache to use for this connection.
	 * @param version The maximum TLS version allowed for this connection.
	 * 0="SSL 3.0", 1="TLS 1.0", 2="TLS 1.1", 3="TLS 1.2"
     * @msgen Initialize a new tls record handler.
	 */
	public RecordProtocol(InputStream input, OutputStream output,
			SessionCache sessionCache, int version, boolean useSni) throws TlsException, IOException {

		this.input = input;
		this.output = output;
		// Clamps the configured version to the range 0 to 3; for example 5 becomes 3 and -2
		// becomes 0.
		maxVersion = Math.max(0, Math.min(3, version));
		handshake = new HandshakeProtocol(this, sessionCache, useSni);
		handshakeDone = false;
	}

	/**
	 * @semantics Starts a handshake and reads records until it is complete.
	 * @param sessionId The session id of the new connection to establish.
	 * @param suite The cipher suite to use.
	 * @param certificates The certificates for this connection.
	 * @param host The host name of the peer.
	 * @param addr The address of the peer.
	 * @return The session id for the TLS connection.
     * @msgen Start a new handshake on this handler.
	 */
	public byte[] startHandshake(byte[] sessionId, BaseCipherSuite suite, Certificate[] certificates, String host, InetAddress addr) throws TlsException, IOException {
		// set version before we write anything to the client
		version = getRequestedVersion();
		handshake.sendClientHello(version, sessionId, suite, certificates, host, addr);
		// Read records until the handshake is complete.
		while (!(handshake.isHandshakeComplete())) {
			// The flag is cleared before the first read, so on this path readRecord is always
			// called with allowSSL2 false.
			firstRead = false;
			byte[] hsMessages = readRecord(firstRead, false);
			// Null means end of stream; an empty array only means a non-application record was
			// processed, so the loop continues.
			if (null == hsMessages) {
				throw new TlsException("EOF while handshake");
			}
		}
		byte[] newSessionId = handshake.getSessionId();
		handshakeDone = true;
		return newSessionId;
	}

	/**
	 * @semantics Reads records from the client until the handshake is complete.
	 * @return The session id of the handshake.
     * @msgen Read a handshake record.
	 */
	public synchronized byte[] readHandshake(boolean extendedMasterSecret) throws TlsException, IOException {
		handshake.setExtendedMasterSecret(extendedMasterSecret);
		// Read records until the handshake is complete.
		boolean clientSentHello = false;
		while (!(handshake.isHandshakeComplete())) {
			// Only the very first record of the connection is read with allowSSL2 true, because
			// firstRead is cleared after any record has been read.
			byte[] hsMessages = readRecord(firstRead, false);
			if (null == hsMessages) {
				// A close before any byte arrived gives an EOFException, while a close part way
				// through the handshake gives a TlsException.
				if (clientSentHello) {
					throw new TlsException("Client closed the TCP connection during the TLS handshake.");
				} else {
					throw new EOFException("Client closed the TCP connection before sending any byte.");
				}
			}
			clientSentHello = true;
			firstRead = false;
		}
		byte[] newSessionId = handshake.getSessionId();
		handshakeDone = true;
		return newSessionId;
	}

	/**
	 * @semantics Returns true when the current connection is a new connection which reuses
	 * a previous connection.
	 */
	public boolean isResumed() {
		return handshake.isCipherActive();
	}

	/**
	 * @semantics Provides access to the current cipher.
	 * @throws TlsException If the cipher suites for reading and writing differ.
	 */
	public BaseCipherSuite getReadCipher() throws TlsException {
		// Compares references, so both fields must hold the same suite object, not merely equal
		// ones.
		if(readCipher != activeCipher)
			throw new TlsException("cipher suites not equal");
		return readCipher;
	}

	/**
	 * @semantics A new pending suite has been negotiated and should be used.
	 * @param pendingSuite The new cipher suite.
	 */
	public void setPendingCipher(BaseCipherSuite pendingSuite) {
		// Both directions take the same suite: outgoing records switch in activateReadCipher, and
		// incoming records switch when a ChangeCipherSpec is read.
		pendingCipher = pendingSuite;
		nextCipher = pendingSuite;
	}

	/**
	 * @semantics Provides access to the configured pending suite.
	 */
	protected BaseCipherSuite getPendingCipher() {
		return pendingCipher;
	}

	/**
	 * @semantics Makes the pending cipher suite the cipher suite for outgoing
	 * records and resets the write sequence number.
	 */
	public void activateReadCipher() {
		// The new suite's MAC sequence starts at zero, so the counter is reset together with the
		// switch.
		readCipher = pendingCipher;
		writeSequence = 0;
	}

	/**
	 * @semantics Writes a Change Cipher Spec message and activates the pending
	 * cipher suite for outgoing records.
	 */
	public void activateWriteCipher() 
			throws TlsException, IOException {
		// The ChangeCipherSpec must be written under the old suite before the switch; switching
		// first would encrypt it with the new suite. writeRecord locks the same object again,
		// which Java monitors allow.
		synchronized(cipherLock) {
			// send change cipher suite message
			byte[] ccs = new byte[] { 0x01 };
			// Content type 20 with the single body byte 1.
			writeRecord(ccs, 20);
			activateReadCipher();
		}
	}

	/**
	 * @semantics Encapsulates data in a TLS record and writes them to the
	 * output stream.
	 * @param content The application data or the close message.
	 * @param type The type of the record, either application data or Close.
	 */
	public void writeRecord(byte[] content, int type) 
			throws TlsException, IOException {
		// After closeOutput every write fails, including alerts.
		if (outputClosed) {
			throw new TlsException("output already shut down");
		}

		byte[] nextout = content;
		boolean useMac = 0 < version;  // bigger than SSL 3.0 => version > 0
		boolean explicitIV = 1 < version;  // bigger than TLS 1.0 => version > 1

		// We don't want the switch from the old cipher to the new one
		// to happen while we are writing a record.
		synchronized(cipherLock) {
			// plain records are very different to encrypted records so we check here.
			// create encrypted record in "nextout"
			if(null != readCipher) {
				// Encrypted plaintext layout is content, MAC, padding, then one pad length byte.
				// Only encrypted records advance writeSequence.
				int realMsgLen = content.length;
				int macSize = readCipher.getMacSize();
				int msgLen = realMsgLen + macSize;
				int recordLen = msgLen;

				// calculate following block size plus padding
				int blockSize = readCipher.getBlockSize();
				if (blockSize > 0) {
					msgLen++;  // one byte padding info
					// Rounds up to whole blocks. Example: 20 content bytes and a 20-byte MAC give
					// msgLen 41 with the pad byte; block size 16 gives recordLen 48 and pad_len 7.
					recordLen = ((msgLen - 1) / blockSize  + 1) * blockSize;
				}

				// The record length must stay below 32768.
				if((recordLen >> (8 * 2 - 1)) != 0) {
					throw new TlsException("Record too long: " + recordLen);
				}

				byte[] plain = new byte[recordLen];
				int pad_len = recordLen - msgLen;
				System.arraycopy(content, 0, plain, 0, realMsgLen);

				// compute plain text hmac.
				byte[] hmac_content = null;
				if(useMac) {
					// MAC input is an 8-byte sequence number, 1 type byte, 2 version bytes only
					// when useMac is true, a 2-byte length and the content: 13 or 11 header bytes.
					hmac_content = new byte[realMsgLen + 13];
				}
				else {
					hmac_content = new byte[realMsgLen + 11];
				}

				int i;
				// The sequence number is written big-endian.
				hmac_content[0] = (byte) ((writeSequence >> 56) & 0xFF);
				hmac_content[1] = (byte) ((writeSequence >> 48) & 0xFF);
				hmac_content[2] = (byte) ((writeSequence >> 40) & 0xFF);
				hmac_content[3] = (byte) ((writeSequence >> 32) & 0xFF);
				hmac_content[4] = (byte) ((writeSequence >> 24) & 0xFF);
				hmac_content[5] = (byte) ((writeSequence >> 16) & 0xFF);
				hmac_content[6] = (byte) ((writeSequence >>  8) & 0xFF);
				hmac_content[7] = (byte) ((writeSequence >>  0) & 0xFF);
				hmac_content[8] = (byte)type;
				i = 9;
				if(useMac) {
					hmac_content[i] = 3;
					i++;
					hmac_content[i] = (byte)version;
					i++;
				}
				hmac_content[i] = (byte)((realMsgLen >> 8) & 0xFF);
				i++;
				hmac_content[i] = (byte)realMsgLen;
				i++;

				System.arraycopy(content, 0, hmac_content, i, realMsgLen);
				byte[] hmac;
				if(explicitIv) {
					if(useMac) {
						hmac = readCipher.encryptRecv(hmac_content);
					}
					else {
						hmac = readCipher.computeHmacRecv(hmac_content);
					}
				}
				else {
					if(useMac) {
						hmac = readCipher.encryptSend(hmac_content);
					}
					else {
						hmac = readCipher.computeHmacSend(hmac_content);
					}
				}
				// Only the first macSize bytes of the MAC result go into the record.
				System.arraycopy(hmac, 0, plain, realMsgLen, macSize);

				if (blockSize > 0) {
					// fill the padding with the pad count value
					for (int j = recordLen - pad_len - 1; j < recordLen; j++) {
						plain[j] = (byte) pad_len;
					}
				}

				// TLS 1.1 and later send an explicit initialisation vector with each record
				byte[] iv = null;
				if(explicitIV) {
					// The IV is one block of fresh random bytes and is sent unencrypted in front
					// of the ciphertext.
					iv = handshake.generateRandomBytes(readCipher.getBlockSize());
				}

				// encrypt the plaintext
				byte[] encrypted = readCipher.transform(plain, iv);

				// increase sequence number for the *whole session* based on the bulk cipher
				writeSequence++;

				// Here iv is non-null because it was generated under the same condition; the wire
				// form is IV followed by ciphertext.
				if(explicitIV == true) {
					// the data which will go over the network contains the iv and the encrypted data
					byte[] encryptedcontent = new byte[iv.length + encrypted.length];
					System.arraycopy(iv, 0, encryptedcontent, 0, iv.length);
					System.arraycopy(encrypted, 0, encryptedcontent, iv.length, encrypted.length);
					nextout = encryptedcontent;
				}
				else {
					nextout = encrypted;
				}
			}

			// writeRawRecord prepends the record header and writes the record to the output stream.
			writeRawRecord(nextout, type);
		}
	}

	/**
	 * @semantics Adds a TLS record header to some data and sends it.
	 * @throws IOException Thrown when the underlying socket or stream failed.
	 */
	private final void writeRawRecord(byte[] content, int type) 
			throws TlsException, IOException {
		byte[] header = new byte[5];
		header[0] = (byte) type;
		header[1] = 3; // major version => 3 for versions 3.1 (tls1.0) 3.2 (tls 1.1) 3.3 (tls 1.2)

		header[2] = (byte) version;
		int len = content.length;
		header[3] = (byte) ((len >> 8) & 0xFF); 
		header[4] = (byte) (len & 0xFF);

		// build the packet which we shall send
		byte[] packet = new byte[header.length + content.length];
		// Header and body are joined so that the record goes out in a single write call.
		System.arraycopy(header, 0, packet, 0, header.length);
		System.arraycopy(content, 0, packet, header.length, content.length);
		output.write(packet);
	}

	/**
	 * @semantics Returns the content of next TLS record. The result
	 * has already been checked for integrity and other errors.
	 * @param allowSSL2 Whether SSL 2.0 clients are allowed or not.
	 * @param returnAppData True if the app data message is directly returned
	 *  to the caller.
	 * @return A byte array with the content of an application data record.
	 * Handshake messages are handled by this class and are not returned;
	 * an empty array is returned for them.
	 * Returns null in case of End-Of-Stream.
     * @msgen Read a full record.
	 */
	public synchronized byte[] readRecord(boolean allowSSL2, boolean returnAppData)
			throws TlsException, IOException {
		byte[] content = null;

		// if there are any queued app data messages then return them.
		if (returnAppData && (pendingAppData.size() > 0)) {
			// Queued application data is returned first in arrival order, and only to callers that
			// ask for application data.
			content = (byte[]) pendingAppData.elementAt(0);
			pendingAppData.removeElementAt(0);
			return content;
		}

		// Return null if connection is closed. This prevents repeated reading
		// after a close alert has been received.
		if (inputClosed) return null;

		int type = input.read();
		// End of stream before the first header byte yields null; end of stream later in the
		// record throws.
		if (type < 0) return null;
		boolean ssl2 = false;
		int major = 0;
		int minor = 0;
		int len = 0;

		// A first byte with the high bit set marks an SSL 2 header. Its 15-bit length spans two
		// bytes, for example 0x80 0x2E gives 46, and the type is forced to handshake.
		if (allowSSL2 && ((type & 0x80) > 0)) {
			// The SSL2 record length is encoded in two bytes, the first of
			// which has been read already as the type.
			Log.debug("Received SSL version 2 fragment.");
			major = 2;
			int sslLen = input.read();
			if (sslLen < 0) throw new TlsException("EOF SSL2 len");
			len = ((type & 0x7F) << 8) | sslLen;
			ssl2 = true;
			type = 22;
		} else {
			major = input.read();
			minor = input.read();
			// Once the stream ends, read keeps returning -1, so checking the last byte read also
			// covers the byte before it.
			if (minor < 0) throw new TlsException("EOF TLS len.");
			if (major != 3) {
				throw new TlsException("TLS rf version " + major + "." + minor + " not supported.");
			}
			int len1 = input.read();
			int len2 = input.read();
			if (len2 < 0) throw new TlsException("EOF when reading length of fragment.");
			// 16-bit big-endian fragment length, for example 0x01 0x00 gives 256.
			len = (len1 << 8) | len2;
		}

		// Read the complete fragment. Its length has been read
		// already from the record header.
		ByteArrayOutputStream fragmentStream = new ByteArrayOutputStream();
		// Reads exactly len bytes of the fragment.
		StreamCopier.copy(input, fragmentStream, len);
		byte[] fragment = fragmentStream.toByteArray();
		byte[] plainArray = fragment;

		// before decryption eliminate the initialisation vector - TLS 1.1+
		byte[] iv = null;
		boolean explicitIV = 1 < version;  // bigger than TLS 1.0 => version > 1

		if(null != activeCipher) {
			byte[] fragmentLEN = fragment;
			// With an explicit IV the first block of the fragment is the IV and the rest is the
			// ciphertext.
			if (explicitIV) {
				// the iv is blockSize long
				iv = new byte[activeCipher.getBlockSize()];
				// the length of the real record minus the leading iv
				byte[] tmpArray = new byte[fragment.length-iv.length];
				System.arraycopy(fragmentLEN, 0, iv, 0, iv.length);
				System.arraycopy(fragmentLEN, iv.length, tmpArray, 0, tmpArray.length);
				fragmentLEN = tmpArray;
			}
			// use activeCipher here instead of readCipher!
			plainArray = decryptRecord(activeCipher.macRecord(fragmentLEN, iv), (byte) type, (byte) major, (byte) version);
		}

		switch (type) {
		case 20: // TLS ChangeCipherSpec
			// The new incoming suite applies from the next record on, and the read sequence
			// restarts at zero with it.
			handshake.onChangeCipherSpec();
			// Switch the cipher suite for incoming records.
			activeCipher = nextCipher;
			readSequence = 0;
			break;
		case 21: // TLS Alert
			// the parseAlert methode returns 0 if the alert was a CLOSE-NOTIFY alert
			if (0 == TlsAlerts.parseAlert(plainArray)) inputClosed = true;
			break;
		case 22: // TLS Handshake (may be more than one message)
			try {
				handshake.processMessages(plainArray, ssl2, alertListener);
			} catch (TlsConnectionException exception) {
				// The streams are attached so that whoever catches the exception can still reach
				// the connection.
				exception.setInput(input);
				exception.setOutput(output);
				throw exception;
			}
			break;
		case 23: // TLS Application data
			// Application data is rejected until the handshake has completed.
			if (!handshakeDone) {
				throw new TlsException("App data before handshake end.");
			}
			if (returnAppData) {
				return plainArray;
			} else {
				// When the caller does not want application data, it is queued for a later call
				// and an empty array is returned, as for other record types.
				pendingAppData.addElement(plainArray);
				return new byte[0];
			}
		default:
			throw new TlsException("TLS unknown content type: " + type);
		}
		return new byte[0];
	}

	/**
	 * @semantics Checks the MAC and the padding of a decrypted record and
	 * returns its content.
	 */
	private final byte[] decryptRecord(byte[] recordWithIV, byte type, byte major, byte minor) 
			throws TlsException, IOException {
		int recordWithIVLength = recordWithIV.length;
		int pad_len = 0;
		// Here explicitIV is true for minor above 0, TLS 1.0 and later. It decides whether version
		// bytes go into the MAC input and whether the padding contents are checked.
		boolean explicitIV = 0 < minor;
		boolean badPadding = false;
		// Look for padding bytes. Remove them and validate the fill.
		int macLength = activeCipher.getMacSize();
		int dataLength = recordWithIVLength - macLength;
		int blockSize = activeCipher.getBlockSize();
		if (blockSize > 0) {
			// The last byte is the pad count. Example: a 64-byte record with a 20-byte MAC and pad
			// count 7 leaves 64 - 20 - 8 = 36 data bytes.
			pad_len = (recordWithIV[recordWithIVLength - 1] & 0x00FF);
			dataLength = dataLength - (1 + pad_len);
			// SSL 3.0 requires the padding to be shorter than one block
			if (!explicitIV && pad_len >= blockSize) {
				badPadding = true;
			}
		}
		// should not happen but we check for other errors and throw exceptions below.
		if (dataLength < 0) {
			Log.warn("Received a TLS fragment with an obviously wrong pad count.");
			// A negative length is clamped to zero so that the copies below get a valid length,
			// and the record is still rejected through badPadding.
			dataLength = 0;
			badPadding = true;
		}
		byte[] mac = new byte[macLength];
		// The MAC sits directly after the data and before the padding.
		System.arraycopy(recordWithIV, dataLength, mac, 0, macLength);
		byte[] dataWithoutIV = new byte[dataLength];
		System.arraycopy(recordWithIV, 0, dataWithoutIV, 0, dataLength);

		// compute the hmac
		byte[] hmac_content = null;
		if(explicitIV) {
			hmac_content = new byte[dataLength + 13];
		}
		else {
			hmac_content = new byte[dataLength + 11];
		}		
		int i;
		hmac_content[0] = (byte) ((readSequence >> 56) & 0xFF);
		hmac_content[1] = (byte) ((readSequence >> 48) & 0xFF);
		hmac_content[2] = (byte) ((readSequence >> 40) & 0xFF);
		hmac_content[3] = (byte) ((readSequence >> 32) & 0xFF);
		hmac_content[4] = (byte) ((readSequence >> 24) & 0xFF);
		hmac_content[5] = (byte) ((readSequence >> 16) & 0xFF);
		hmac_content[6] = (byte) ((readSequence >>  8) & 0xFF);
		hmac_content[7] = (byte) ((readSequence >>  0) & 0xFF);
		hmac_content[8] = (byte)type;
		i = 9;
		if(explicitIV) {
			hmac_content[i] = (byte)major;
			i++;
			hmac_content[i] = (byte)minor;
			i++;
		}
		hmac_content[i] = (byte)((dataLength >> 8) & 0xFF);
		i++;
		hmac_content[i] = (byte)dataLength;
		i++;			

		System.arraycopy(dataWithoutIV, 0, hmac_content, i, dataLength);
		byte[] hmac_compare = null;

		if(this.explicitIv) {
			if(explicitIV) {
				hmac_compare = activeCipher.encryptSend(hmac_content);
			}
			else {
				hmac_compare = activeCipher.computeHmacSend(hmac_content);
			}
		}
		else {
			if(explicitIV) {
				hmac_compare = activeCipher.encryptRecv(hmac_content);
			}
			else {
				hmac_compare = activeCipher.computeHmacRecv(hmac_content);
			}
		}
		// increase session specific counter
		readSequence++;

		// check if correct padding is used
		int padMismatch = 0;
		// Every padding byte is checked and all mismatches are ORed together; i = 1 is the byte
		// just before the pad length byte.
		if(explicitIV && !badPadding) {
			for (i = 1; i <= pad_len; i++) 
			{
				// every padding byte must hold the pad count
				padMismatch |= (recordWithIV[recordWithIVLength - i - 1] & 0x00FF) ^ pad_len;
			}
		}

		boolean macMatches = MessageDigest.isEqual(mac, hmac_compare);
		// Non-short-circuit ORs evaluate all three conditions, and bad MAC and bad padding lead to
		// the same alert and exception.
		if (!macMatches | badPadding | (padMismatch != 0)) {
			// send fatal bad record mac alert for bad mac and bad padding alike and close the connection
			writeRecord(TlsAlerts.encodeAlert(20, 2), 21);
			throw new TlsException("found bad record mac");
		}
		return dataWithoutIV;
	}

	/**
	 * @semantics Sets the certificate chain of this connection.
	 */
	public void setCertificateChain(Certificate[] certs) {
		certificateChain = certs;
	}

	/**
	 * @semantics Gives access to the certificate chain of this connection.
     * @msgen Returns the certificate chain.
	 */
	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	/**
	 * @semantics After negotiation of versions with the client these
	 * are set and the record protocol can be informed with this setter.
	 * @param version 0="SSL 3.0" ; 1="TLS 1.0"; 2="TLS 1.1"
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @semantics Gives access to the TLS version used on this connection.
	 * SSL 3.0 is version 0.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * @semantics After negotiation of a cipher suite with the client its
	 * number is given to the record protocol and can be retrieved from
	 * here.
	 * @param cipherSuite The cipher suite number according to TLS spec or
	 * -1 if the cipher couldn't be negotiated.
	 */
	public void setCipherSuite(int cipherSuite) {
		this.cipherSuite = cipherSuite;
	}

	/**
	 * @semantics Returns the cipher suite negotiated with the client.
	 * @return Returns the  cipher suite of -1 if no suite was negotiated.
	 */
	public int getCipherSuite() {
		return cipherSuite;
	}

	/**
	 * @semantics The maximum version allowed by configuration.
	 */
	public int getRequestedVersion() {
		return maxVersion;
	}

	/**
	 * @semantics Tells this record protocol handler from where to get
	 * callbacks during the TLS handshake.
	 * @param callback The new callback to use.
	 */
	public void setCallback(ServerConfig callback) {
		sessionCallback = callback;
	}

	/**
	 * @semantics Returns the callback of this record protocol handler.
	 * @return The callback this protocol handler reports to.
	 */
	public ServerConfig getCallback() {
		return sessionCallback;
	}

	/**
	 * @semantics Sets the host name received in a Server Name Indication extension.
	 * @param host The host name indicated by the client in a Server Name Indication extension.
	 */
	public void setHostName(String host) {
		hostName = host;
	}
	
	/**
	 * @semantics Remember where the client comes from.
	 */
	public void setRemoteAddress(InetAddress addr) {
		remoteAddress = addr;
	}

	/**
	 * @semantics Sends a close alert to the client and marks the output
	 * as shut down.
     * @msgen Shut down the channel.
	 */
	public void closeOutput() throws TlsException, IOException {
		// The close alert is sent only once. The flag is set after the write, so if the write
		// throws, outputClosed stays false.
		if(!outputClosed) {
			byte[] alert_closed = TlsAlerts.encodeAlert(0, 1);
			writeRecord(alert_closed, 21);
		}
		outputClosed = true;;
	}

	/**
	 * @semantics Returns true if the connection has been fully closed. This is
	 * when the peer sent a close alert and we sent a close alert
	 * ourselves.
	 */
	public boolean isClosed() {
		// True only when both directions are closed.
		return inputClosed && outputClosed;
	}

	/**
	 * @semantics Returns the name of a TLS version given as an int as defined
	 * in this class.
	 */
	public static String versionName(int version) {
		// Maps 0 to "SSL 3.0" and n to "TLS 1.(n-1)", for example 3 to "TLS 1.2".
		return (version == 0)? "SSL 3.0" : "TLS 1." + (version - 1);
	}
}
