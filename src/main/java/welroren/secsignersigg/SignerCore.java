package welroren.secsignersigg;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import welroren.cryptolib.SoftKey;
import welroren.smartcard.SmartCardRemovalListener;

/**
 * The signing core of the engine: finds the sign units (smart cards in the card readers, or a
 * software key) through a {@link SignUnitFactory}, holds them and runs the card operations of the
 * engine on the current one. It is the sign units' connector to the engine (attribute
 * certificates, network parameters) and passes card removals and insertions on to the listeners
 * of the API.
 */
class SignerCore implements CertificateSource, StatusListener, SmartCardInsertionCertListener {

	private final SecSignerApplet engine;
	private Units factory;
	private CardInfo[] cardInfos;
	/**
	 * Index into cardInfos of the current sign unit. Each search resets it to 0, and setSlot does
	 * not check it, so getCurrent reports an index that points at no unit.
	 */
	private int slot = 0;
	/**
	 * Attribute certificates added by importKey. getCardInfos(Certificate) matches them to
	 * certificates by serial number.
	 */
	private final Vector attributeCerts = new Vector();
	private final Vector removalListeners = new Vector();
	private final Vector insertionListeners = new Vector();
	/**
	 * The random source used when the current unit's card gives none.
	 */
	private final Random softRandom = new java.security.SecureRandom();
	/** the wizard page told of the sign units' cards, or null */
	private SignUnitCallback callback;

	public SignerCore(SecSignerApplet engine) {
		this.engine = engine;
	}

	/**
	 * The sign unit factory of the engine; errors of the reader search go to the log. The engine
	 * gives it no server JAR, the only source it restores and checks card reader drivers from, so
	 * it checks none.
	 */
	private static class Units extends SignUnitFactory {
		Units(OcspSettings settings, CertificateSource connector) throws CardErrorException {
			super(settings, connector, (SecSignerServerConnector) null, false, null);
		}

		@Override
		protected void reportError(String message) {
			Log.error(message);
		}
	}

	/**
	 * Created on first use and kept until dispose. If setting up the reader layer fails, factory
	 * stays null and the next call tries again.
	 */
	private final synchronized Units getFactory() throws EngineException {
		if (null == factory) {
			try {
				factory = new Units(engine.getConfig(), this);
			} catch (CardErrorException e) {
				throw new EngineException(e.getStatus(), e.getMessage());
			}
		}
		return factory;
	}

	/**
	 * Searches the card readers for sign units.
	 */
	public void signDocument(CardSearchState state, boolean autoSign, boolean ocsp, boolean crl,
			boolean noPrompts, boolean verifyDrivers, StatusSink sink, CardListener listener,
			ProfileSource profileSource) throws EngineException, IOException {
		// Cancels any running search and closes the old units before the new search replaces
		// cardInfos.
		close();
		int timeout = engine.getTimeout();
		// Only a listener that is also a SignUnitCallback is told of cards. Any other listener, or
		// null, leaves callback null.
		callback = (listener instanceof SignUnitCallback) ? (SignUnitCallback) listener : null;
		try {
			cardInfos = getFactory().getSignUnits(engine.getConfig(), state, null, true, ocsp, timeout, timeout,
					autoSign, crl, noPrompts, false, false, false, verifyDrivers, null, sink, callback, this, this,
					profileSource);
		} catch (CardErrorException e) {
			throw new EngineException(e.getStatus(), e.getMessage());
		}
		// Every search starts with the first unit as the current one.
		slot = 0;
	}

	/**
	 * Opens the software key as the only sign unit.
	 */
	public void signWithKey(SoftKey key, String password, CardListener listener, ProfileSource profileSource)
			throws EngineException, IOException {
		close();
		callback = (listener instanceof SignUnitCallback) ? (SignUnitCallback) listener : null;
		try {
			cardInfos = getFactory().getSoftKeyUnits(key, password, callback, this, this, profileSource);
		} catch (CardErrorException e) {
			throw new EngineException(e.getStatus(), e.getMessage());
		}
		slot = 0;
		if (null != callback) {
			// the password that unlocked the key is the unit's PIN for its sign requests
			callback.setPin(0, password);
		}
	}

	/**
	 * Searches the card readers unless sign units are open already.
	 *
	 * @param checkResult true to fail when no sign unit holds certificates
	 */
	public void signAll(boolean checkResult, boolean verifyDrivers, StatusSink sink, ProfileSource profileSource)
			throws EngineException, IOException {
		// A search runs only when no unit is open. Units already open are kept, even when they
		// hold no certificates.
		if (null == cardInfos || 0 == cardInfos.length) {
			// Prompts are off here, and the configuration decides OCSP and CRL checking.
			signDocument(new CardSearchState(engine.getConfig()), false, engine.getConfig().isOcspEnabled(),
					engine.getConfig().isCrlEnabled(), true, verifyDrivers, sink, null, profileSource);
			// each unit reads its card in its own thread: wait for one, as long as a connection may take
			for (long end = System.currentTimeMillis() + engine.getTimeout(); checkResult && !canSign()
					&& System.currentTimeMillis() < end;) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, and the check below then decides.
					break;
				}
			}
		}
		// Without checkResult, a search that finds nothing is not an error.
		if (checkResult && !canSign()) {
			throw new EngineException(606, "No sign unit found.");
		}
	}

	/** @return true if a sign unit holds certificates */
	public boolean canSign() {
		for (int i = 0; null != cardInfos && i < cardInfos.length; i++) {
			if (null != cardInfos[i] && cardInfos[i].hasCertificates()) {
				return true;
			}
		}
		return false;
	}

	/** @return true if a sign unit is a smart card */
	public boolean hasSmartCard() {
		for (int i = 0; null != cardInfos && i < cardInfos.length; i++) {
			if (null != cardInfos[i] && !cardInfos[i].isSoftwareCard()) {
				return true;
			}
		}
		return false;
	}

	/** @return true once the card reader layer is set up */
	public boolean isReady() {
		return null != factory;
	}

	public CardInfo[] getCardInfos() {
		return cardInfos;
	}

	/** @return the sign unit at the index, or null */
	public CardInfo getCardInfo(int index) {
		// A negative or out-of-range index, or no search yet, gives null and never an exception.
		return (null == cardInfos || index < 0 || index >= cardInfos.length) ? null : cardInfos[index];
	}

	/**
	 * Throws status 606 when slot points at no unit, such as after close or after an out-of-range
	 * setSlot.
	 */
	private final CardInfo getCurrent() throws EngineException {
		CardInfo unit = getCardInfo(slot);
		if (null == unit) {
			throw new EngineException(606, "No sign unit " + slot + ".");
		}
		return unit;
	}

	/** @return the card of the current sign unit */
	public AbstractCard getProfile() throws EngineException {
		return getCurrent().getCard();
	}

	/** @return the signature certificate of the current sign unit */
	public Certificate getSignerCertificate() throws CardStatusException, EngineException {
		try {
			return getCurrent().getSignCert();
		} catch (CardErrorException e) {
			throw new EngineException(e.getStatus(), e.getMessage());
		}
	}

	/** @return the authentication certificate of the current sign unit */
	public Certificate getEncryptCertificate() throws CardStatusException, EngineException {
		try {
			return getCurrent().getAuthCert();
		} catch (CardErrorException e) {
			throw new EngineException(e.getStatus(), e.getMessage());
		}
	}

	/** @return the decryption certificate of the current sign unit */
	public Certificate getTimestampCertificate() throws CardStatusException, EngineException {
		try {
			return getCurrent().getDecryptCert();
		} catch (CardErrorException e) {
			throw new EngineException(e.getStatus(), e.getMessage());
		}
	}

	/** @return the first attribute certificate of the current sign unit */
	public AttributeCertificate getAttributeCertificate() throws EngineException {
		return getAttributeCertificate(0);
	}

	/** @return the attribute certificate of the current sign unit at the index */
	public AttributeCertificate getAttributeCertificate(int index) throws EngineException {
		CardInfo unit = getCurrent();
		AttributeCertificate[] acs;
		try {
			// Attribute certificates are looked up for the unit's signature certificate.
			acs = unit.getAttributeCerts(unit.getSignCert());
		} catch (CardErrorException e) {
			throw new EngineException(e.getStatus(), e.getMessage());
		}
		if (null == acs || index < 0 || index >= acs.length) {
			// This error carries no card status, unlike the card errors passed on above.
			throw new EngineException("No attribute certificate " + index + ".");
		}
		return acs[index];
	}

	/** Adds an attribute certificate for the sign units' signature certificates. */
	public void importKey(byte[] data) throws EngineException {
		try {
			attributeCerts.add(new AttributeCertificate(data));
		} catch (Exception e) {
			throw new EngineException("No attribute certificate: " + e.getMessage());
		}
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	/** @return the sign units ({@link CardInfo}) */
	public Vector getSlotInfo() {
		// A new Vector on every call, so changing it does not change the units.
		return null == cardInfos ? new Vector() : new Vector(Arrays.asList(cardInfos));
	}

	/** @return the encodings (byte[]) of the attribute certificates of the current sign unit */
	public Vector getSlotList() {
		// Failures are logged and give an empty or partial list, so getSlotCount returns 0 rather
		// than throwing.
		Vector v = new Vector();
		try {
			CardInfo unit = getCurrent();
			AttributeCertificate[] acs = unit.getAttributeCerts(unit.getSignCert());
			for (int i = 0; null != acs && i < acs.length; i++) {
				v.add(acs[i].getEncoded());
			}
		} catch (SecPkiException e) {
			Log.debug("No attribute certificates: " + e.getMessage());
		}
		return v;
	}

	/** @return the number of attribute certificates of the current sign unit */
	public int getSlotCount() {
		return getSlotList().size();
	}

	/**
	 * Transforms data with the authentication key of the current sign unit (a raw signature).
	 */
	public byte[] encrypt(byte[] data, boolean autoLogin) throws EngineException {
		try {
			return getCurrent().signAuth(data, engine.getDialogFactory(), autoLogin);
		} catch (CardErrorException e) {
			throw new EngineException(e.getStatus(), e.getMessage());
		}
	}

	/**
	 * The engine's decryptData (the API's signWithAuthKey): the private-key operation of the
	 * authentication key of the current sign unit, as {@link #encrypt}.
	 */
	public byte[] decrypt(byte[] data, boolean autoLogin) throws EngineException {
		return encrypt(data, autoLogin);
	}

	/**
	 * Decrypts a key with the decryption key of the current sign unit.
	 */
	public byte[] decipherKey(byte[] data) throws EngineException {
		try {
			// Automatic login is always off here, unlike encrypt, where the caller chooses.
			return getCurrent().decryptData(data, engine.getDialogFactory(), false);
		} catch (CardErrorException e) {
			throw new EngineException(e.getStatus(), e.getMessage());
		}
	}

	/** @return the random source of the current sign unit's card, else a software one */
	public Random getRandom() {
		CardInfo unit = getCardInfo(slot);
		Random r = null == unit ? null : unit.getRandom();
		// softRandom is one SecureRandom shared by all calls.
		return null == r ? softRandom : r;
	}

	/** @return the certificates of the current sign unit (signature, authentication, decryption) */
	public Certificate[] readCertificates() throws EngineException, CardStatusException {
		Vector v = new Vector();
		Certificate c;
		// Missing certificates are skipped, so the array may hold fewer than three, and a position
		// does not tell which kind a certificate is.
		if (null != (c = getSignerCertificate())) v.add(c);
		if (null != (c = getEncryptCertificate())) v.add(c);
		if (null != (c = getTimestampCertificate())) v.add(c);
		return (Certificate[]) v.toArray(new Certificate[v.size()]);
	}

	/**
	 * Signs data with the authentication key of the current sign unit.
	 *
	 * @param binary true for a hash to be signed, false for data to be hashed first
	 */
	public byte[] signData(byte[] data, boolean binary) throws SecPkiException {
		// Data that is not binary is first hashed with CertDecoder's digest. A binary value goes
		// to the card unchanged as the hash.
		if (!binary) {
			CertDecoder d = new CertDecoder();
			d.update(data);
			data = d.digest();
		}
		// Automatic login is off for this path.
		return encrypt(data, false);
	}

	public void addRemovalListener(SmartCardRemovalListener l) {
		removalListeners.add(l);
	}

	public void removeRemovalListener(SmartCardRemovalListener l) {
		removalListeners.remove(l);
	}

	public void addInsertionCertListener(SmartCardInsertionCertListener l) {
		insertionListeners.add(l);
	}

	/** Stops the reader search and closes the sign units. */
	public void close() {
		// A running search is cancelled before the units it already found are closed.
		if (null != factory) {
			factory.cancelSearch();
		}
		for (int i = 0; null != cardInfos && i < cardInfos.length; i++) {
			try {
				if (null != cardInfos[i]) {
					cardInfos[i].close();
				}
			} catch (CardErrorException e) {
				Log.warn("Cannot close sign unit " + i + ": " + e.getMessage());
			}
		}
		cardInfos = null;
	}

	/** Closes the sign units and drops the listeners. */
	public void dispose() {
		close();
		removalListeners.clear();
		insertionListeners.clear();
		// The next search creates a new factory.
		factory = null;
	}

	// ------------------------------------------------------------ listeners of the sign units

	public void smartCardRemoved() {
		// Iterates over a copy, so a listener may add or remove listeners while being notified.
		Object[] l = removalListeners.toArray();
		for (int i = 0; i < l.length; i++) {
			((SmartCardRemovalListener) l[i]).smartCardRemoved();
		}
		// the units whose card is gone
		for (int i = 0; null != callback && null != cardInfos && i < cardInfos.length; i++) {
			if (null != cardInfos[i] && !cardInfos[i].isCardPresent()) {
				callback.onCardRemoved(cardInfos[i].getUnitNumber());
			}
		}
	}

	/** A card came into a sign unit (or a software key was opened): the wizard page shows the unit. */
	public void onSignRequest(CardInfo signUnit, AbstractCard card, CardEventListener pinProvider)
			throws PropertyVetoException {
		if (null != callback) {
			callback.onCardInserted(signUnit.getUnitNumber());
		}
	}

	public void smartCardInsertedCert(byte[] signCert, byte[] authCert, byte[] decryptCert) {
		Object[] l = insertionListeners.toArray();
		for (int i = 0; i < l.length; i++) {
			((SmartCardInsertionCertListener) l[i]).smartCardInsertedCert(signCert, authCert, decryptCert);
		}
	}

	// ------------------------------------------------------------ CertificateSource

	/** @return the imported attribute certificates of the certificate */
	public AttributeCertificate[] getCardInfos(Certificate cert) throws CardErrorException {
		Vector v = new Vector();
		// Matches on the base certificate's serial number alone, not the issuer. cert must not be
		// null.
		BigInteger serial = cert.getSerialNumber();
		for (int i = 0; i < attributeCerts.size(); i++) {
			AttributeCertificate ac = (AttributeCertificate) attributeCerts.get(i);
			if (serial.equals(ac.getBaseSerialNumber())) {
				v.add(ac);
			}
		}
		return (AttributeCertificate[]) v.toArray(new AttributeCertificate[v.size()]);
	}

	/** @return the driver path as an absolute file path, or null for none */
	public String resolveUrl(String url, boolean windows) {
		// A relative path resolves against the process's working directory.
		return null == url ? null : new File(url).getAbsolutePath();
	}

	public SessionCache getSessionCache() {
		return engine.getSessionCache();
	}

	public int getMaxFragmentLength() {
		return engine.getMaxFragmentLength();
	}

	public int getTimeout() {
		return engine.getTimeout();
	}
}
