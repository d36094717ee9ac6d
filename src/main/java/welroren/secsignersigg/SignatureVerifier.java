package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Base of the public-key signature verifiers: checks that a signature algorithm with a given key
 * size is still suitable at a date.
 */
abstract class SignatureVerifier {

    /** @return the name of the signature algorithm, e.g. "RSA" */
    public abstract String getAlgorithmName();

    /**
     * The suitability table: {minimum key bits, year from which smaller keys are not suitable}, in
     * ascending order of years. The values are to be confirmed by the product owner.
     */
    protected abstract int[][] getKeySizeLimits();

    /**
     * @param keyBits the key size in bits (RSA modulus, EC group order)
     * @param fieldBits the field size in bits of an EC key, -1 for RSA (not used)
     * @return the first day on which the key size is not suitable, or null if there is none
     */
    public Date getExpiration(int keyBits, int fieldBits) {
        int[][] limits = getKeySizeLimits();
        for (int i = 0; i < limits.length; i++)
            if (keyBits < limits[i][0])
                return new GregorianCalendar(limits[i][1], 0, 1).getTime();
        return null;
    }

    /**
     * Checks that the algorithm with that key size is suitable at a date.
     *
     * @param at the date to check; null for now
     * @param detailed not used
     * @param messages receives ValidationMessage 6029 when the key is not suitable; may be null
     * @throws ValidationException if the key is not suitable at that date
     */
    public void validate(Date at, int keyBits, int fieldBits, boolean detailed, Vector messages)
            throws ValidationException {
        Date end = getExpiration(keyBits, fieldBits);
        Date date = null == at ? new Date() : at;
        if (null != end && !date.before(end)) {
            if (null != messages)
                messages.addElement(new ValidationMessage(6029, getAlgorithmName()));
            throw new ValidationException(getAlgorithmName() + " with " + keyBits
                + " bit keys is not suitable from " + end);
        }
    }
}
