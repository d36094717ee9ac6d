package welroren.secsignersigg;

/**
 * One sign unit of a signing run with the records it signs; it reports the unit's progress to the
 * progress display of the run.
 */
class SignUnit implements SignProgress {

	private final CardInfo cardInfo;
	private final SignatureRecord[] records;
	private final String pin;
	private final SignProgress progress;

	/**
	 * @param cardInfo the sign unit
	 * @param records the records it signs
	 * @param pin the PIN, or null when it is asked for by a dialog or at the PIN pad
	 * @param progress the progress display of the run, or null
	 */
	public SignUnit(CardInfo cardInfo, SignatureRecord[] records, String pin, SignProgress progress) {
		this.cardInfo = cardInfo;
		// The array is kept, not copied, so changes to it show through getSignatureRecords.
		this.records = records;
		this.pin = pin;
		this.progress = progress;
	}

	public CardInfo getCardInfo() {
		return cardInfo;
	}

	public SignatureRecord[] getSignatureRecords() {
		return records;
	}

	/** @return the PIN for the unit's signatures, or null */
	public String getTimeStampOptions() {
		// Returns the PIN given to the constructor, null when it is asked for later.
		return pin;
	}

	/**
	 * Without a progress display these forwarding methods do nothing, so callers need no null
	 * check.
	 */
	public void attach(CardInfo unit) {
		if (null != progress) {
			progress.attach(unit);
		}
	}

	public void setProgress(int signedCount) {
		if (null != progress) {
			progress.setProgress(signedCount);
		}
	}

	public void setSigned(boolean signed) {
		if (null != progress) {
			progress.setSigned(signed);
		}
	}
}
