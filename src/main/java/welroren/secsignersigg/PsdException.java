package welroren.secsignersigg;

/**
 * {@link PsdException} is the {@link CausedIOException} for
 * problems while interpreting a psd image file stream.
 */
class PsdException extends CausedIOException {
	/**
	 * Default constructor.
	 */
	public PsdException() {
		super();
	}

	/**
	 * Constructs a {@link PsdException} with an exception message. 
	 * @param message The exception message.
	 */
	public PsdException(String message) {
		// Thrown for a wrong signature, an invalid size, an unsupported mode or a negative row
		// length.
		super(message);
	}
}
