/*
 * Extends ProfileSource with a lookup by Long id and a profile getter.
 */
package welroren.secsignersigg;

interface TimestampService
    extends ProfileSource
{
  public ChainValidator findEntry(Long id);
  public OcspChecker getProfile();
}
