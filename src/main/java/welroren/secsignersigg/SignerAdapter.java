/*
 * Forwards certificate reads and signing to the wrapped backend and turns its failures into
 * TlsException; isReady is derived from the first certificate's public key.
 */
package welroren.secsignersigg;

/**
 * This class provides the <code>SignatureSource</code> interface
 * on top of a general signer implementation.
 */
class SignerAdapter
    implements SignatureSource
{
  private SignerCore backend;

  public SignerAdapter(SignerCore backend)
  {
    this.backend = backend;
  }

  public Certificate[] getCertificates()
      throws TlsException
  {
    // Any backend exception is logged and rewrapped with its message only, dropping the original
    // type.
    try
    {
      return this.backend.readCertificates();
    }
    catch(Exception e)
    {
      Log.exception(e);
      throw new TlsException(e.getMessage());
    }
  }

  public byte[] sign(byte[] data, boolean dataAreBinary)
      throws TlsException
  {
    byte[] result = null;
    try
    {
      result = this.backend.signData(data, dataAreBinary);
    }
    catch(SecPkiException e)
    {
      throw new TlsException(e.getStatus(), e.toString());
    }
    return result;
  }

  public boolean isReady()
      throws TlsException
  {
    // An empty certificate array from the backend makes this throw ArrayIndexOutOfBoundsException.
    return null != getCertificates()[0].getPublicKeyBytes();
  }
}
