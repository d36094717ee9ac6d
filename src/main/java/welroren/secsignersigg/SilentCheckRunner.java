package welroren.secsignersigg;

/**
 * Runs a {@link CertificateChecker} check with its messages suppressed.
 */
class SilentCheckRunner extends CertificateChecker {
	public SilentCheckRunner(OcspSettings config, ResourceJar jar,
	                CertificateSource source) throws CardErrorException {
		// No check listener is given; ignoreMessage drops the messages.
		super(config, source, (CheckListener) null, false, null);
		setResourceJar(jar);
	}

	/**
	 * Runs the check.
	 * @throws CardErrorException card error
	 */
	public void runSilently() throws CardErrorException {
		// Runs every check; card errors still propagate.
		checkAll(true);
	}

	/**
	 * Messages are ignored.
	 * @param message message to ignore
	 */
	@Override
	protected void ignoreMessage(String message) {
	}
}
