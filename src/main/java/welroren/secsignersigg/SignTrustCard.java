package welroren.secsignersigg;

/**
 * Class for SignTrust Starcos cards.
 */
class SignTrustCard extends AbstractSignatureCard {
	/** ImageID for version 3.2 single card */
	private static final byte[] IMAGE_ID_32_SINGLE = { 0x01, 0x00, 0x03, 0x03 };
	/** ImageID for version 3.2 100 card */
	private static final byte[] IMAGE_ID_32_100 = { 0x01, 0x00, 0x03, 0x05 };
	/** ImageID for version 3.2 unlimited card */
	private static final byte[] IMAGE_ID_32_UNLIMITED = { 0x01, 0x00, 0x03, 0x04 };
	/** ImageID for version 3.5 single card */
	private static final byte[] IMAGE_ID_35_SINGLE = { 0x02, 0x00, 0x00, 0x04 };
	/** ImageID for version 3.5 100 card */
	private static final byte[] IMAGE_ID_35_100 = { 0x02, 0x00, 0x00, 0x06 };
	/** ImageID for version 3.5 unlimited card */
	private static final byte[] IMAGE_ID_35_UNLIMITED = { 0x02, 0x00, 0x00, 0x05 };

	
	/**
	 * Get the right card provider from the card session.
	 * This method inspects the imageIDs of 3.2 and 3.5 Starcos cards.
	 * @param scs the card session
	 * @return the SignTrust card provider
	 * @throws CardStatusException
	 * @throws SecPkiException
	 */
	public static SignTrustCard detectStarcosCard(SmartCardSession scs) throws CardStatusException, SecPkiException {
		byte[] starcosImageID = null;
		// try to get 3.5 image ID:
		try {
			starcosImageID = scs.readStarcosData();
		} catch (Exception e) {
			Log.debug("Could not get Starcos 3.5 image ID: "+e.getMessage());
		}
		// A readable 3.5 image ID decides the card type; an unknown ID throws here instead of
		// falling back to the 3.2 check.
		if (null != starcosImageID) {
			SignTrustCard varSTC;
			String varSTCTxt;
			if (ByteUtil.areEqual(starcosImageID, IMAGE_ID_35_SINGLE)) {
				varSTCTxt = "3.5 single";
				varSTC = new SignTrustCard(scs, 3);
			} else if (ByteUtil.areEqual(starcosImageID, IMAGE_ID_35_100)) {
				varSTCTxt = "3.5 100";
				varSTC = new BundesnotarkammerCard(scs, 3);
			} else if (ByteUtil.areEqual(starcosImageID, IMAGE_ID_35_UNLIMITED)) {
				varSTCTxt = "3.5 unlimited";
				varSTC = new SignTrustMCard(scs, 3);
			} else {
				throw new SecPkiException("Starcos 3.5 card with unknown imageID: "+Hex.encode(starcosImageID));
			}
			Log.info("Detected Starcos 3.5 card "+varSTCTxt);
			return varSTC;
		}
		// no 3.5 detected -> try 3.2 image ID:
		starcosImageID = null;
		try {
			starcosImageID = scs.getImageIdMac(0);
		} catch (CardStatusException e) {
			String errMsg = "Get-data from Starcos failed with standard LE: "+e.getMessage();
			Log.debug("Get-data from Starcos failed with standard LE: "+e.getMessage());

			// if LE was too long try command again with length from exception
			if ((e.getStatusWord() & 0xFF00) == 0x6C00) {
				int le = e.getStatusWord() & 0xFF;
				try {
					starcosImageID = scs.getImageIdMac(le);
				} catch (CardStatusException e2) {
					throw new CardStatusException(e2.getStatusWord(), "Get-data from Starcos failed with LE "+le+": "+e2.getMessage());
				} 
			} else if (e.getStatusWord() == 0x6982) {
				// detected an old STARCOS card (3.5 single)
				Log.info("Probably detected a Starcos card 3.5 single");
				return new SignTrustCard(scs, 3);
			} else {
				throw new CardStatusException(e.getStatusWord(), errMsg+e.getMessage());
			}
		}
		final byte[] SIGSTORE_IMAGE_ID = new byte[4];
		// Bytes 4 to 7 and 8 to 11 of the response hold the two image IDs; the high bit of byte 1
		// is cleared before comparing.
		System.arraycopy(starcosImageID, 4, SIGSTORE_IMAGE_ID, 0, 4);
		SIGSTORE_IMAGE_ID[1] &= 0x7F;
		final byte[] USER_IMAGE_ID = new byte[4];
		System.arraycopy(starcosImageID, 8, USER_IMAGE_ID, 0, 4);
		USER_IMAGE_ID[1] &= 0x7F;
		SignTrustCard varSTC;
		String varSTCTxt;
		// Only USER_IMAGE_ID decides the variant; SIGSTORE_IMAGE_ID is extracted but not compared.
		if (ByteUtil.areEqual(USER_IMAGE_ID, IMAGE_ID_32_SINGLE)) {
			varSTCTxt = "3.2 single";
			varSTC = new SignTrustCard(scs, 2);
		} else if (ByteUtil.areEqual(USER_IMAGE_ID, IMAGE_ID_32_100)) {
			varSTCTxt = "3.2 100";
			varSTC = new BundesnotarkammerCard(scs, 2);
		} else if (ByteUtil.areEqual(USER_IMAGE_ID, IMAGE_ID_32_UNLIMITED)) {
			varSTCTxt = "3.2 unlimited";
			varSTC = new SignTrustMCard(scs, 2);
		} else {
			throw new SecPkiException("Starcos card with unknown imageID: "+Hex.encode(starcosImageID));
		}
		Log.info("Detected Starcos card "+varSTCTxt);
		return varSTC;
	}
	

	
	
	/**
	 * Create CardProvider from card session.
	 * @param session the card session.
	 * @param starcosVersion 2 for Starcos 3.2 or 3 for Starcos 3.5.
	 * 
     * @throws CardStatusException upon error response from card
     * @throws SecPkiException on PIN errors or communication problems
	 */
	protected SignTrustCard(SmartCardSession session, int starcosVersion) throws CardStatusException, SecPkiException {
		super(session, starcosVersion);
	}


	
	/**
	 * Get name of the card type.
	 * @return the name of the card
	 */
	@Override
	public String getCardName() {
		return "SignTrust Card 3.2";
	}


}
