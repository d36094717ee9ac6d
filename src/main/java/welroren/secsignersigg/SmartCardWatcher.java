/*
 * Watches one card reader from a daemon search thread and turns what it finds into a card object
 * that callers can wait for. When no reader is held, the thread opens a CardReader; then, every
 * 500 ms, it calls pollCards under the watcher's monitor. pollCards identifies a newly present
 * card from its ATR or through PKCS#11, informs the registered SignerCardListeners and signals
 * with notifyAll. Callers start the thread with startSearch or restartSearch and then block in
 * waitForCard, which reads the flags the thread writes. An optional CardEventListener receives
 * progress, start, finish, cancel and error events, while cancelSearch, closeReader and shutdown
 * act on the reader from other threads.
 */
package welroren.secsignersigg;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Enumeration;
import java.util.Vector;

import welroren.windows.WinTools;

/**
 * SmartCardWatcher monitors a smart card reader and triggers a notification when a card is inserted or removed.
 * When a card is detected it is recognized and a card object is created.
 * All listeners that have registered themselves are informed.
 */

final class SmartCardWatcher implements CardEvent {

	/**
	 * Null means no reader is open; the search thread reopens whenever it sees null, so closing it
	 * leads to a fresh open on the next turn.
	 */
	private CardReader reader;
	private AbstractCard card;
	private SmartCardSession context;
	private boolean usePin;
	private String pin;
	private StatusSink callback;

	/**
	 * Volatile because the search thread reads it outside the monitor; it is checked once per loop
	 * turn, so the thread ends after at most one 500 ms sleep or 2 s retry pause.
	 */
	private volatile boolean stopRequested;
	/**
	 * True once identification has run for the current insertion, even if no card object came out
	 * of it; only handleCardRemoved resets it.
	 */
	private boolean cardInitialized;
	private boolean cardInserted;
	/**
	 * Set at the end of every poll; restartSearch clears it before starting a thread so it can
	 * wait for that thread's first poll.
	 */
	private boolean initDone;
	/**
	 * SignerCardListeners, informed in insertion order, as distinct from the single progress
	 * listener in the field below.
	 */
	private Vector listeners;
	private CardEventListener listener;
	private String readerName;
	private ReaderProviders settings;
	/**
	 * Set only when opening fails and retryReader is false; nothing after the constructor clears
	 * it.
	 */
	private boolean noReader = false;
	/**
	 * Holds the first veto from a SignerCardListener; it is never cleared, so every later
	 * waitForCard throws again.
	 */
	private PropertyVetoException vetoException = null;
	private boolean canceled = false;
	/**
	 * Taken from hideMessages: when true, a missing reader is retried every 2 s instead of giving
	 * up.
	 */
	private boolean retryReader = false;
	private OcspSettings config;
	/**
	 * Identification failure kept for waitForCard, which throws it once and clears it.
	 */
	private SecPkiException pendingError = null;
	private WinTools winTools;

	private SearchThread searchThread;

	public AbstractCard getCard() {
		return card;
	}

	/**
	 * Runs under the monitor, and wait() releases it so the search thread can enter pollCards.
	 * Phase one ends once a reader exists or the search has ended. Phase two, run only when
	 * waitForInit is true, waits for a poll that has run identification. Interrupts are swallowed
	 * and the condition is simply rechecked.
	 */
	public synchronized void waitForCard(boolean waitForInit)
			throws SecPkiException {
		// wait until a reader is found, no reader is found, the search is canceled or vetoed
		while (reader == null && !noReader && !canceled && vetoException == null)
			try {
				wait();
			} catch (InterruptedException e) {
			}
		// Priority is no reader (605), then cancel (602), then veto, which gives 615 when the veto
		// event carries the named property and 602 otherwise.
		if (noReader)
			throw new SecPkiException(605,
					"No reader found");
		if (canceled)
			throw new SecPkiException(602,
					"Smart card search canceled");
		if (vetoException != null) {
			int errCode = 602;
			PropertyChangeEvent pce = vetoException.getPropertyChangeEvent();
			if (null != pce) {
				if ("prop-veto-cancel-SecSigner".equals(pce.getPropertyName())) {
					Log.warn("A smart card insertion listener has rejected the inserted card and requests SecSigner to cancel.");
					errCode = 615;
				}
			}
			throw new SecPkiException(
					errCode,
					vetoException.getMessage());
		}
		// return immediately if optimistic card init is enough
		if (!waitForInit)
			return;
		// wait for the card initialization
		while (!canceled && (!initDone || !cardInitialized))
			try {
				// initDone alone is also set by polls that found no card, so waiting continues
				// until cardInitialized shows identification has run.
				wait();
			} catch (InterruptedException e) {
				Log.debug("interrupted during waitForSmartCardInit: "
						+ e.getMessage());
			}
		if (canceled)
			throw new SecPkiException(602,
					"Canceled during smart card search");
		// A veto first seen in this phase is always reported as 602; the 615 mapping applies only
		// in phase one.
		if (vetoException != null)
			throw new SecPkiException(
					602,
					vetoException.getMessage());
		// raise only then an exception when no card is really inserted
		if (null != pendingError) {
			// Clearing before the throw makes the error surface once: a second call with no new
			// poll finds card null and gets 606 instead.
			SecPkiException ex = pendingError;
			pendingError = null;
			throw ex;
		} else if (null == card)
			throw new SecPkiException(606,
					"No card found.");
	}

	// SmartCardWatcher constructor
	public SmartCardWatcher(SmartCardSession c, String reader,
			boolean hideMessages, ReaderProviders rds, WinTools winTools,
			OcspSettings config, boolean usePin, String pin, StatusSink callback) {
		// No thread is started here; startSearch or restartSearch must follow before waitForCard
		// can succeed.
		context = c;
		stopRequested = false;
		cardInitialized = false;
		cardInserted = false;
		settings = rds;
		this.winTools = winTools;
		this.config = config;
		retryReader = hideMessages;
		this.usePin = usePin;
		this.pin = pin;
		this.callback = callback;
		initDone = false;
		listeners = new Vector();
		// An empty name is passed on to CardReader.open when no reader name was given.
		readerName = (reader != null) ? reader : new String();
		noReader = false;
		vetoException = null;
		canceled = false;
	}

	/**
	 * Asks the session for a numeric card type derived from the ATR, maps it to a display name for
	 * the log and the progress listener, then builds the matching card class. Type 0 throws 606
	 * before any card is built. A nonzero type with no branch leaves card null, and so does a
	 * CardStatusException; both end in progress code 2. Any other SecPkiException leaves the
	 * method, and pollCards keeps it in pendingError.
	 */
	private final void identifyCard(byte[] atr) throws SecPkiException {
		String cardName;
		long cardID = 0;
		Log.debug("Identifying inserted smart card");
		// Cleared first so that a failing or unmatched branch leaves null, not a previous card.
		card = null;
		cardID = context.detectCardType(atr);
		cardName = "unknown";
		if (cardID == 256L)
			cardName = "SECCOS Bankensignaturkarte";
		if (cardID == 67108864L)
			cardName = "medisignCard TCOS 2.0";
		if (cardID == 32L)
			cardName = "A-Trust";
		if (cardID == 2097152L)
			cardName = "A-Trust ECC";
		if (cardID == 512L)
			cardName = "S-TRUST Signaturkarte R3";
		if (cardID == 8L)
			cardName = "Deutsche Telekom TeleSec";
		if (cardID == 524288L)
			cardName = "Deutsche Telekom TeleSec ECC";
		if (cardID == 32768L)
			cardName = "Deutsche Telekom TeleSec-CVC";
		if (cardID == 1L) {
			cardName = "SignTrust Card 3.2";
		}
		if (cardID == 262144L)
			cardName = "DATEV";
		if (cardID == 1048576L)
			cardName = "Volkswagen Card";
		if (cardID == 1024L)
			cardName = "Siemens Mitarbeiterkarte";
		if (cardID == 8388608L)
			cardName = "Siemens Mitarbeiterkarte (alt)";
		if (cardID == 33554432L)
			cardName = "Deutsche Rentenversicherung";
		if (cardID == 134217728L)
			cardName = "Kobil CardOS";
		if (cardID == 268435456L)
			cardName = "Suva CardOS 4.4";
		if (cardID == 536870912L)
			cardName = "D-Trust card 2048";
		if (cardID == 131072L)
			cardName = "D-Trust card V3.0";
		if (cardID == 1073741824L)
			cardName = "Swisscom";
		if (cardID == 4096L)
			cardName = "Swiss-Sign";
		if (cardID == 8192L)
			cardName = "Quo Vadis Signaturkarte";
		if (cardID == 16384L)
			cardName = "Quo Vadis Advanced Signaturkarte";
		if (cardID == 4L)
			cardName = "elektronische Gesundheitskarte";
		if (cardID == 2147483648L)
			cardName = "TC QSign 2.0";
		if (cardID == 16L)
			cardName = "e-card B\u00fcrgerkarte";
		if (cardID == 128L)
			cardName = "Personalausweis";
		if (cardID == 64L)
			cardName = "Svenska nationellt ID-kort";
		if (cardID == 2048L)
			cardName = "DATEV SmartCard classic 2009";
		if (cardID == 34359738368L)
			cardName = "eA light CardOS 5.0";

		// The type is logged in hexadecimal; for example, 256 prints as 100.
		Log.debug("Most likely card type=" + Long.toHexString(cardID) + " ("
				+ cardName + ")");
		if (null != listener)
			listener.onProgress(1, cardName);

		if (cardID == 0L) {
			throw new SecPkiException(606,
					"Inserted card type is unknown.");
		}

		try {
			if (cardID == 256L)
				card = SeccosSignatureCard.open(context);

			else if (cardID == 67108864L)
				card = MediSignCard.detect(context);

			else if (cardID == 32L)
				card = new ATrustCard(context);

			else if (cardID == 2097152L)
				card = new ATrustEccCard(context);

			else if (cardID == 512L)
				card = new STrustCard(context);

			else if (cardID == 8L) {
				// The configured choice is the default. With a progress listener and the
				// certificate check enabled, the card is opened once to read its certificate. If
				// the issuer common name matches the fixed string the choice becomes true;
				// otherwise, or when the certificate is missing or unparsable, the listener's
				// cancel state decides. The card is then opened again with the final choice.
				boolean useEc = getConfig().useTeleSecAdvancedCertificate();
				if (null != listener && getConfig().isTeleSecCertificateCheckEnabled()) {
					card = TeleSecCard.open(context, useEc);
					// This read is outside the inner try, so an exception from it leaves the
					// branch rather than falling back to the cancel state.
					byte[] header = card.readCertificate();
					try {
						if (null == header) {
							throw new Exception(
									"SmartCard lacks signature certificate.");
						}
						Certificate cert = new Certificate(
								header);
						useEc = cert.getIssuer().getCommonName().equalsIgnoreCase(
								"TKS CA 2:PN");
						if (useEc) {
							Log.info("TeleSec card lacks qualified certificate.");
						} else {
							useEc = listener.isCancelled();
						}
					} catch (Exception e) {
						Log.error("TeleSec card: " + e.getMessage());
						useEc = listener.isCancelled();
					}
				}
				card = TeleSecCard.open(context, useEc);

			} else if (cardID == 524288L)
				card = TeleSecEccCard.create(context);

			else if (cardID == 32768L)
				throw new SecPkiException(606,
						"Telesec CVC card not supported per default.");
			else if (cardID == 1L)
				card = SignTrustCard.detectStarcosCard(context);

			else if (cardID == 262144L)
				card = new DatevCard(context);

			else if (cardID == 2048L)
				card = new DatevClassicCard(context);

			else if (cardID == 1048576L)
				card = new KidSigningSession(context);

			else if (cardID == 1024L)
				card = new EmployeeCard(context);

			else if (cardID == 8388608L)
				card = new LegacyEmployeeCard(context);

			else if (cardID == 33554432L)
				card = PinSession.forCard(context);

			else if (cardID == 134217728L)
				card = new KobilCardOsCard(context);

			else if (cardID == 268435456L)
				card = new SuvaCard(context);

			else if (cardID == 536870912L)
				card = DTrustCard2048.create(context);

			else if (cardID == 131072L)
				card = DTrustCardV3.create(context);

			else if (cardID == 1073741824L)
				card = new SwisscomCard(context);

			else if (cardID == 4096L)
				card = new SwissSignCard(context);

			else if (cardID == 8192L)
				card = new QuoVadisCard(context);

			else if (cardID == 16384L)
				card = new QuoVadisAdvancedCard(context);

			else if (cardID == 4L)
				card = HealthInsuranceCard.create(context);

			else if (cardID == 2147483648L)
				card = QSignCard.openCard(context);

			else if (cardID == 16L)
				card = new EcardInfoboxCard(context);

			else if (cardID == 128L)
				card = new GermanIdCard(context, usePin, pin, callback);

			else if (cardID == 64L)
				card = new SwedishIdCard(context);

			else if (cardID == 34359738368L)
				card = new CardOs5LightCard(context);
		} catch (CardStatusException e) {
			// The card stays null, so the listener gets progress code 2 instead of an error.
			Log.debug(cardName + " smart card not available: " + e.getMessage());
			Log.exception(e);
		}
		if (null != card) {
			Log.debug("Smart card found: " + card.getCardName());
			Log.debug("Smart card reader firmware: " + card.getCardOwner());
			if (null != listener)
				listener.onProgress(1,
						card.getCardName());
		} else if (null != listener)
			listener.onProgress(2,
					"Unbekannter Typ");
	}

	/**
	 * pollCards calls this only while card is null, so a CardStatusException, reported only on
	 * standard output, leaves card null and ends in progress code 2.
	 */
	private final void identifyPkcs11Card(Pkcs11Reader reader)
			throws SecPkiException {
		try {
			if (null != listener)
				listener.onProgress(1,
						Pkcs11Card.cardName);
			card = Pkcs11Card.create(reader, context);
		} catch (CardStatusException e) {
			// ignore this card
			System.out.println("PKCS#11 smart card not available. "
					+ e.getMessage());
		}
		if (null != card) {
			Log.debug("PKCS#11 SmartCard found: " + card.getCardName());
			Log.debug("PKCS#11 Smartcard reader firmware: " + card.getCardOwner());
		} else if (null != listener)
			listener.onProgress(2,
					"Unbekannter Typ");
	}

	/**
	 * Only sets the flag; it neither closes the reader nor wakes waiters, which cancelSearch does
	 * as well.
	 */
	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * Blocks until run returns; searchThread exists only after startSearch has run.
	 */
	public void joinSearchThread() throws InterruptedException {
		searchThread.join();
	}

	/**
	 * A null state makes the thread build a fresh CardSearchState from config; passing a state
	 * keeps the types already marked in it.
	 */
	protected void startSearch(CardSearchState state) {
		searchThread = new SearchThread(this, state);
		searchThread.setName("Card-"
				+ ButtonFactory.threadLabel(searchThread) + ">" + ButtonFactory.currentThreadLabel());
		Log.debug("New SmartCard search thread created, designation is " + searchThread.getName());
		searchThread.start();
	}

	/**
	 * If the search thread is not running, this method starts a new one.
	 * It blocks until either the first card poll is done or no reader has been found.
	 */
	public void restartSearch() {
		// If a thread is alive this returns at once without waiting. With retryReader true,
		// noReader is never set, so the wait lasts until a reader is found and polled once.
		boolean isRunning = false;
		if (searchThread != null)
			isRunning = searchThread.isAlive();
		if (!isRunning) {
			// Cleared before the start so that an initDone left by an earlier thread does not end
			// the wait early.
			initDone = false;
			startSearch(null);
			while (!initDone && !noReader) {
				// The flags are read again under the lock before each wait, so a signal sent
				// between the loop test and the wait is not lost.
				synchronized (this) {
					try {
						if (!initDone && !noReader)
							wait();
					} catch (InterruptedException e) {
					}
				}
			}
			// Test if the card needs a reset before it can be used.
			// If the select fails, the card is treated as removed.
			if (null != card) {
				try {
					card.selectMasterFile();
				} catch (Exception e) {
					Log.warn("The newly created search thread tried a select on the inserted card which did not succeed. The card needs a reset: "
							+ e.getLocalizedMessage());
					// This clears card and cardInitialized, so the next poll identifies a
					// still-present card from scratch.
					handleCardRemoved();
				}
			}
		}
	}

	public CardReader getReader() {
		return reader;
	}

	public OcspSettings getConfig() {
		return config;
	}

	/**
	 * The search thread enters this inside synchronized(owner) as well; the lock is reentrant.
	 * This is the only place that sets initDone to true, and its notifyAll wakes waitForCard and
	 * restartSearch.
	 */
	private final synchronized void pollCards() throws SecPkiException {
		boolean foundCard = false;
		// test card reader presence
		if (reader != null && reader.isCardPresent())
			foundCard = true;

		if (foundCard) {
			// if reader is present, find out which card is inside.
			cardInserted = true;
			// Identification runs once per insertion: a removal resets cardInitialized, so a
			// reinserted card is identified again.
			if (card == null && !cardInitialized) {
				if (null != listener)
					listener.onStart();
				byte[] atr = reader.getAtr();
				try {
					// The PKCS#11 path is taken only for a Pkcs11Reader, and only when the config
					// is null or enables PKCS#11; every other case identifies by ATR.
					if (config == null || config.isPkcs11Enabled()) {
						if (reader instanceof Pkcs11Reader) {
							identifyPkcs11Card((Pkcs11Reader)reader);
						} else {
							identifyCard(atr);
						}
					} else {
						identifyCard(atr);
					}
				} catch (SecPkiException e) {
					// Stored rather than thrown, so this poll still marks the card initialized and
					// signals the waiters, and waitForCard rethrows it.
					pendingError = e;
				}
				if (null != card) {
					Enumeration e = listeners.elements();
					while (e.hasMoreElements()) {
						// This local shadows the progress-listener field; this.listener is what
						// gets passed along.
						SignerCardListener listener = (SignerCardListener) e
								.nextElement();

						try {
							listener.onCardEvent(card, this.listener);
						} catch (PropertyVetoException ex) {
							Log.exception(ex);
							// cancel the operation
							vetoException = ex;
							// Later listeners are not told about the card, and waitForCard throws
							// the veto.
							break;
						}
					}
				}
				// Set even after a failure or veto, so the same insertion is not identified again
				// on every 500 ms poll.
				cardInitialized = true;
				if (null != listener)
					listener.onFinish();

			}
		} else { // card is not present, so it must have been removed
			handleCardRemoved();
		}
		// Also reached on polls that find no card, which is how restartSearch's wait ends with an
		// empty reader.
		initDone = true;
		notifyAll();
	}

	/**
	 * Runs on every poll without a card. The progress listener gets onCancel each time while a
	 * reader is open, but cardInserted limits smartCardRemoved to once per insertion.
	 */
	private final void handleCardRemoved() {
		if (null != listener) {
			if (null != reader)
				listener.onCancel();
		}
		if (cardInserted) {
			cardInserted = false;
			card = null;
			// allow reset of card initialization done so far
			cardInitialized = false;
			// inform listeners about the disappearance of the smart card
			Enumeration e = listeners.elements();
			while (e.hasMoreElements()) {
				SignerCardListener l = (SignerCardListener) e.nextElement();
				l.smartCardRemoved();
			}
		}

	}

	/**
	 * A listener added after a card was identified hears nothing until the next insertion.
	 */
	public void addListener(SignerCardListener listener) {
		listeners.addElement(listener);
	}

	/**
	 * A null listener is ignored and the previous one is kept; onResult hands the watcher over
	 * before any event arrives.
	 */
	public void setListener(CardEventListener listener) {
		if (null != listener) {
			this.listener = listener;
			listener.onResult(this);
		}
	}

	//
	// code for thread that monitors the smart card
	//
	class SearchThread extends Thread {
		private SmartCardWatcher owner;
		private CardSearchState state;

		public SearchThread(SmartCardWatcher owner, CardSearchState state) {
			// As a daemon, a running search does not keep the JVM alive.
			this.setDaemon(true);
			this.owner = owner;
			this.state = (state == null) ? new CardSearchState(config) : state;
		}

		@Override
		public void run() {
			// Each turn replaces a completed search state, opens a reader if none is held, polls
			// once under the owner's monitor and sleeps 500 ms. When no reader is found and
			// retryReader is false, the return below skips the onFinish and close that follow the
			// loop.
			while (!stopRequested) {
				if (state.isComplete()) {
					Log.debug("Restarting card reader search");
					// The fresh state is marked stopped at once, as after every open attempt
					// below.
					state = new CardSearchState(config);
					state.stop();
				}
				// If there is no reader, the reader is opened again
				// to detect future insertions of the smartcard.
				if (null == reader) {
					try {
						reader = CardReader.
								open(owner, readerName, state,
										listener, settings, winTools, config);
					} catch (Exception e) {
						Log.exception(e);
						Log.debug("Exception while searching card reader: " + e);
					}
					state.stop();
					if (null == reader) {
						// try again and again
						if (retryReader) {
							Log.log(
									"Restarting card reader search, because the reader could not be found. Maybe it is not connected.",
									20);
							// throw away an
							// partial detection state
							state = new CardSearchState(config);
						} else {
							Log.debug("No card reader found. Giving up.");
							// This makes waitForCard throw 605 and ends the wait in restartSearch.
							noReader = true;
							if (null != listener) {
								listener
										.onError(
												2,
												"nicht gefunden");
							}
						}
					} else {
						Log.debug("Card reader found: "
								+ reader.getDescription());
					}
					// notifyAll needs the owner's monitor; woken waiters then recheck reader and
					// noReader.
					synchronized (owner) {
						// after setting the flag inform wake up thread waiting
						// for the initDone or noReader signal.
						owner.notifyAll();
					}
					if (null == reader) {
						if (retryReader) {
							try {
								sleep(2000);
							} catch (Exception e2) {
								Log.debug(
												"sleep before reopening lost reader interrupted");
							}
							continue; // start loop again
						} else
							return; // terminate search thread
					}
				}
				try {
					synchronized (owner) {
						// detect if card is there
						pollCards();
					}
					// card detected and initialized
				} catch (Exception e) {
					// On any failure during a poll, the reader is closed and dropped, the card is
					// treated as removed and the search state is reset; the next turn opens a
					// reader again.
					Log.exception(e);
					Log.debug("Exception while searching for smart cards: " + e
							+ " Reseting card reader");
					try {
						if (null != reader)
							reader.close();
					} catch (Exception r) {
						Log.debug(
								"Error when closing card reader : "
										+ r.getMessage());
					} finally {
						reader = null;
					}
					handleCardRemoved();
					state = new CardSearchState(config);
				}
				try {
					// Sets the 500 ms poll interval; an interrupt is logged and the loop goes on.
					sleep(500);
				} catch (InterruptedException e) {
					Log.exception(e);
				}
			}
			// finished, finish the listener
			if (null != listener)
				listener.onFinish();
			// just to be sure, terminate connection to card reader service
			if (stopRequested && reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					Log.debug("Error when closing card reader : "
							+ e.getMessage());
				} finally {
					reader = null;
				}
			}
		}
	}

	
	/**
	 * Closes under the watcher's monitor, so it cannot run in the middle of pollCards. reader is
	 * null afterwards even if close throws, and a running search thread opens a reader again on
	 * its next turn. The log lines use searchThread's name, so startSearch must have run.
	 */
	public void closeReader() {
		Log.debug(searchThread.getName()+" closing reader");
		synchronized (this) {
			Log.debug(searchThread.getName()+" close");
			if (null != reader)
				try {
					reader.close();
				} catch (Exception r) {
					Log.debug("Error when closing card reader : "
							+ r.getMessage());
				} finally {
					reader = null;
				}
		}
	}
	
	/**
	 * Wakes up the threads waiting in waitForCard or restartSearch.
	 */
	public synchronized void notifyListener() {
		// Waiters only recheck their conditions; nothing is changed here.
		notifyAll();
	}

	/**
	 * Closes the reader; the search thread then opens the next reader of its search state.
	 */
	public void onTryOtherReader() {
		closeReader();
	}

	public void cancelSearch() {
		// Set first, so a waitForCard woken by the notifyAll below throws 602.
		canceled = true;
		requestStop();
		closeReader();
		CardReader.setWaitState(2);
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Does not set stopRequested, so a running search thread opens a reader again on its next
	 * turn.
	 */
	public void shutdown() {
		closeReader();
		CardReader.setWaitState(1);
	}
}
