package welroren.secsignersigg;

/**
 * Runs the card reader driver check of a {@link SignUnitFactory} with its messages suppressed.
 */
class SilentCheckRunner extends SignUnitFactory {
	public SilentCheckRunner(OcspSettings config, ResourceJar jar,
	                CertificateSource source) throws CardErrorException {
		// No server connector is given; reportError drops the messages.
		super(config, source, (SecSignerServerConnector) null, false, null);
		loadJar(jar);
	}

	/**
	 * Runs the check.
	 * @throws CardErrorException card error
	 */
	public void runSilently() throws CardErrorException {
		// Runs every check; card errors still propagate.
		initReaderLibs(true);
	}

	/**
	 * Messages are ignored.
	 * @param message message to ignore
	 */
	@Override
	protected void reportError(String message) {
	}
}
