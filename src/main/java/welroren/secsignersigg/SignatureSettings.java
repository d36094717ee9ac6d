package welroren.secsignersigg;

/**
 * The settings of one document to sign or to verify, as the caller gives them
 * ({@link SignatureRecord}).
 */
public interface SignatureSettings extends OcspFeedback {
}
