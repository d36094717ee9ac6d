package welroren.secsignersigg;

import java.io.File;
import java.io.FileInputStream;

/**
 * Klasse zum Finden eines Attributzertifikates.
 */
class AttributeCertFinder {

	public AttributeCertFinder() {
		// nothing to construct
	}

	/**
	 * Liefert das Attributzertifikat (Dateien mit Endung ".atz") aus dem
	 * angegebenen Verzeichnis, das zur Seriennummer des gegebenen
	 * Zertifikats passt. Gibt es kein passendes, wird <code>null</code>
	 * geliefert.
	 *
	 * @param attrCertDir
	 *          Verzeichnis, in dem gesucht wird
	 * @param baseCert
	 *          Public Key Zertifikat, zu dem das Attributzertifikat gesucht wird
	 */
	public static final AttributeCertificate findAttributeCert(File attrCertDir, Certificate baseCert) throws SecPkiException {

		// A null directory throws NullPointerException here rather than SecPkiException.
		if (!attrCertDir.isDirectory()) {
			throw new SecPkiException(attrCertDir.getAbsolutePath() + " is no directory.");
		}

		AttributeCertificate result = null;
		// listFiles returns null on an I/O error, which fails in the loop below.
		File[] files = attrCertDir.listFiles();
		
		for (int x = 0; x < files.length; x++) {
			
			File f = files[x];
			if (f.getName().endsWith(".atz")) {
				
				FileInputStream fis = null;
				
				try {
					fis = new FileInputStream(f);
					AttributeCertificate nu = new AttributeCertificate(fis);
					fis.close();
					
					// If several files match, the one listed last wins; listFiles order is
					// unspecified.
					if (nu.getBaseSerialNumber().equals(baseCert.getSerialNumber())) {
						result = nu;
					}
				} catch (Exception error) {
					Log.exception(error);
					// One unreadable ".atz" file aborts the whole search, even if another file
					// would match.
					throw new SecPkiException("\"" + f.getAbsolutePath() + "\" enhält kein Attributzertifikat.");
				}finally{
					if(null!=fis){
						try{
							fis.close();
						}catch(Exception e){
							Log.exception(e);
						}
					}
				}
			}
		}

		return result;
	}
}
