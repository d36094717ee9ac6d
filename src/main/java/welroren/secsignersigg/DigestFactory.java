/*
 * Declares the single operation of building an AlgorithmDigest from a byte array.
 */
package welroren.secsignersigg;

interface DigestFactory {

  public abstract AlgorithmDigest createDigest( byte[] bytes );

}
