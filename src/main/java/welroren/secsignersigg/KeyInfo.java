package welroren.secsignersigg;

/**
 * A private key as read from a PKCS #8 structure: encrypted (EncryptedKeyInfo) or plain (RawKeyInfo).
 */
abstract class KeyInfo {
}
