package welroren.secsignersigg;

import java.security.SecureRandom;

/**
 * The random number generator of the component (TLS randoms, nonces, session ids): a
 * SecureRandom, optionally seeded in addition with random bytes of a smart card.
 */
class RandomSource extends SecureRandom {

    private static final long serialVersionUID = 1L;

    /** bytes of the card mixed into the seed */
    private static final int SEED_LENGTH = 32;

    /**
     * All output comes from source. This object's own inherited generator state is never used.
     */
    private final SecureRandom source;

    /** @param source the generator the bytes come from */
    public RandomSource(SecureRandom source) {
        this.source = source;
    }

    /** A SecureRandom whose seed is supplemented with random bytes of the helper's card. */
    public RandomSource(ProfileSourceHelper helper) throws SecPkiException {
        this(new SecureRandom());
        // setSeed supplements the seed of a SecureRandom rather than replacing it, so the 32 card
        // bytes (four GET CHALLENGE rounds of 8) add to its own entropy.
        source.setSeed(helper.getRandomBytes(SEED_LENGTH));
    }

    @Override
    public void nextBytes(byte[] bytes) {
        source.nextBytes(bytes);
    }

    @Override
    public byte[] generateSeed(int numBytes) {
        return source.generateSeed(numBytes);
    }
}
