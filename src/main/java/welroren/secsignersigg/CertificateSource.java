/*
 * Supplies attribute certificates for a given chain seed certificate and resolves URLs, as well as
 * providing HandshakeParams.
 */
package welroren.secsignersigg;

interface CertificateSource extends HandshakeParams {
	AttributeCertificate[] getCardInfos(Certificate chainSeed) throws CardErrorException;

	String resolveUrl(String url, boolean rel);
}
