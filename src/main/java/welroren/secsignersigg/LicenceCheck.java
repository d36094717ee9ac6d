package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

/**
 * Checks the licence file of the registered engine before the engine starts: when the settings
 * name a licence file that can be read, it must be a valid {@link Licence} (authorised signer,
 * valid chain) and lie within its validity dates. A missing licence file is only logged.
 */
class LicenceCheck {

	private boolean interactive = true;
	private boolean silent = false;

	/** @param interactive false to show no dialogs */
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	/** @param silent true to log no messages for the user */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/**
	 * @throws ParseException if no engine is registered, or the licence is invalid or out of date
	 */
	public void run() throws ParseException {
		AppletEngine engine = EngineRegistry.getEngine();
		if (null == engine) {
			throw new ParseException("Licence check: no engine registered", 0);
		}
		String name = engine.getSettings().getLicenceFileName();
		// No configured licence is no error: run only reports it and returns.
		if (StringUtil.isEmpty(name)) {
			report("No licence file configured.");
			return;
		}
		byte[] data;
		try {
			// An applet reads the file through the engine; otherwise it is loaded by name.
			data = engine.isApplet() ? engine.openFile(name).getContent() : UrlContentLoader.load(name);
		} catch (Exception e) {
			// An unreadable file counts as missing and does not fail the check.
			report("Licence file '" + name + "' missing: " + e.getMessage());
			return;
		}
		try {
			Licence licence = new Licence(data);
			Date now = new Date();
			// Without a signing time in the file, validFrom is the moment of parsing, so this test
			// cannot fail.
			if (licence.getValidFrom().after(now)) {
				throw new ParseException("Licence invalid before " + licence.getValidFrom(), 0);
			}
			Date end = licence.getNotValidAfter();
			// The end date is midnight at the start of its day, so the licence is rejected during
			// that named day too.
			if (null != end && end.before(now)) {
				throw new ParseException("Licence is not valid after " + end, 0);
			}
		} catch (Exception e) {
			// Every failure, parse and I/O errors included, is reported, shown when interactive,
			// and thrown again as a ParseException carrying only the message.
			String msg = "Licence invalid: " + e.getMessage();
			report(msg);
			if (interactive) {
				engine.getDialogFactory().createMessageDialog(engine.getParentWindow(), msg).setVisible(true);
			}
			throw new ParseException(msg, 0);
		}
		report("Licence file '" + name + "' valid.");
	}

	private final void report(String msg) {
		// silent stops only the log lines; dialogs depend on interactive.
		if (!silent) {
			Log.info(msg);
		}
	}
}
