package welroren.secsignersigg;

interface DigestFactory {

  public abstract Digest createDigest( byte[] bytes );

}
