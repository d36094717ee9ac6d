/*
 * Read-only contract exposing a certificate, validation data and trust information.
 */
package welroren.secsignersigg;

interface ValidationSource
{
  public ResourceJar getCertificate();

  public OcspSettings getValidationData();

  public ComponentFactory getTrustInfo();
}
