/*
 * Pairs a digest byte array with the ObjectId of its algorithm; the constructor stores both
 * references as passed, and the two getters hand back those same references.
 */
package welroren.secsignersigg;

/**
 * Digest with algorithm designation class.
 * 
 */
class
AlgorithmDigest {
  
  
  //----------------------------------------------- Variables
  
  
  private ObjectId                      algorithm;
  private byte[]                        digest;
  
  
  //----------------------------------------------- Methods
  
  
  public
  AlgorithmDigest(final byte[] digest, final ObjectId algorithm) {
    this.algorithm = algorithm;
    this.digest = digest;
  }
  
  
  public ObjectId
  getAlgorithm() {
    return algorithm;
  }
  
  
  public byte[]
  getDigest() {
    return digest;
  }
  
  
}
