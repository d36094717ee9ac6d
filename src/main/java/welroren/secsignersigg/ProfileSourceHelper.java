package welroren.secsignersigg;

/**
 * Gets random bytes from the random number generator of a smart card (GET CHALLENGE), reporting
 * the progress to a listener.
 */
class ProfileSourceHelper {

    /** bytes the card is asked for at a time */
    private static final int CHUNK = 8;

    private final byte[] seed;

    private final AbstractCard card;

    private final CardListener listener;

    /**
     * @param seed bytes put in front of the card's, or null
     * @param card the card
     * @param listener receives the progress in percent, or null
     */
    public ProfileSourceHelper(byte[] seed, AbstractCard card, CardListener listener) {
        this.seed = seed;
        this.card = card;
        this.listener = listener;
    }

    /** @return the seed followed by n random bytes of the card */
    public byte[] getRandomBytes(int n) throws SecPkiException {
        // With a null seed, the result holds only the n bytes from the card.
        int offset = null == seed ? 0 : seed.length;
        byte[] result = new byte[offset + n];
        if (null != seed)
            System.arraycopy(seed, 0, result, 0, offset);
        for (int done = 0; done < n;) {
            byte[] chunk;
            try {
                // Each call asks for at most CHUNK = 8 bytes. For n = 20 the requests are 8, 8 and
                // 4.
                chunk = card.readFile(Math.min(CHUNK, n - done));
            } catch (CardStatusException e) {
                throw new SecPkiException("The card gives no random bytes: " + e.getMessage());
            }
            // A reply longer than asked for is cut off at n. A shorter one simply leads to another
            // round.
            System.arraycopy(chunk, 0, result, offset + done, Math.min(chunk.length, n - done));
            done += chunk.length;
            if (null != listener)
                listener.onProgress(Math.min(100, done * 100 / n));
        }
        return result;
    }
}
