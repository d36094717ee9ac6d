package welroren.secsignersigg;

/**
 * Hash algorithm slots.
 * 
 */
class
HashFactory {
  
  
  /** Constructor. */
  public HashFactory() {}
  
  
  /**
   * Create a hash engine according to algorithm name.
   * @param  algorithmName  Designation of the hash algorithm.  If the name
   * contains dashes ("-"), they are automatically removed.  That way, "SHA1" is
   * fully equivalent to "SHA-1".
   * @return A hash engine.
   * @throws UnknownAlgorithmException Unregistered algorithm name.
   */
  public static DigestEngine
  createByName(final String algorithmName)
    throws UnknownAlgorithmException {
    // A null name becomes "(null)", which matches nothing and ends in UnknownAlgorithmException;
    // e.g. "sha-256" becomes "SHA256".
    final String normalizedName = (null == algorithmName ? "(null)" :
        StringUtil.replace(algorithmName, "-", "").toUpperCase());
    if ("SHA256".equals(normalizedName)) {
      return new CertDecoder();
    } else if ("SHA384".equals(normalizedName)) {
      return new DigestSha384();
    } else if ("SHA512".equals(normalizedName)) {
      return new DigestSha512();
    } else if ("SHA224".equals(normalizedName)) {
      return new DigestSha224();
    } else if ("RIPEMD160".equals(normalizedName)) {
      return new DigestRipemd160();
    } else if ("SHA1".equals(normalizedName)) {
      return new Sha1Digest();
    } else {
      // The original, not the normalized, name is reported.
      throw new UnknownAlgorithmException("Unknown hash algorithm name: " +
        algorithmName, algorithmName);
    }
  }
  
  
  /**
   * Create a hash engine according to algorithm id.
   * @param  algorithmId  OID of the algorithm.
   * @return A hash engine.
   * @throws UnknownAlgorithmException Unregistered algorithm id.
   */
  public static DigestEngine
  createByOid(final ObjectId algorithmId)
    throws UnknownAlgorithmException {
    // Both identifiers listed on a branch lead to the same engine.
    if (algorithmId.matches(ObjectId.SHA1) ||
      algorithmId.matches(ObjectId.SHA1_ALT)) {
      return new Sha1Digest();
    } else if (algorithmId.matches(ObjectId.SHA256)) {
      return new CertDecoder();
    } else if (algorithmId.matches(ObjectId.SHA384)) {
      return new DigestSha384();
    } else if (algorithmId.matches(ObjectId.SHA512)) {
      return new DigestSha512();
    } else if (algorithmId.matches(ObjectId.SHA224)) {
      return new DigestSha224();
    } else if (algorithmId.matches(ObjectId.RIPEMD160)) {
      return new DigestRipemd160();
    } else if (algorithmId.matches(ObjectId.MD5) ||
      algorithmId.matches(ObjectId.MD5_ALT)) {
      return new DigestMd5();
    } else {
      // The unsupported OID's string form is passed along for callers.
      String oid = algorithmId.toString();
      throw new UnknownAlgorithmException("Unsupported hash alg: " + oid, oid);
    }
  }
  
  
}
