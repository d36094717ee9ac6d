package welroren.secsignersigg;

/**
 * Options for decoding a DigestInfo (CryptoUtil.decodeDigest); none yet.
 */
class DigestInfoParameters
{
}
