package welroren.secsignersigg;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Models the storage for trusted certificates.
 */

class CertStore {
	// maps certificate identifiers to certificate infos
	private Hashtable infos = new Hashtable();

	// maps certificate identifiers to certificate class information
	private Hashtable classes = new Hashtable();

	private ResourceJar resourceJar;

	/**
	 * creates an empty cert store.
	 *
	 */
	public CertStore(ResourceJar resourceJar) {
		this.resourceJar = resourceJar;
	}

	/**
	 * get certificate infos.
	 * @return maps certificate identifiers to certificate infos
	 */
	public Hashtable getInfos() {
		return infos;
	}

	/**
	 * get certificate class information.
	 * @return maps certificate identifiers to certificate class information
	 */
	public Hashtable getClasses() {
		return classes;
	}

	/**
	 * 	Load the certificate stack from the resource jar.
	 */
	public CertificateStore loadCertStack() {
		byte[] certStackBytes = resourceJar.getResource("certStack.zip");
		return parseCertStack(certStackBytes, "in repository");
	}

	/**
	 * 	parses certificates stack from a byte array.
	 * 
	 * @param source	info text added to log output
	 */
	public CertificateStore parseCertStack(byte[] certStackBytes, String source) {
		// Both tables start empty and are handed to the returned store even on failure, so callers
		// always get a CertificateStore and never null.
		Hashtable certs = new Hashtable();
		Hashtable certTypes = new Hashtable();

		// A missing resource is logged and yields an empty store rather than an exception.
		if (null == certStackBytes) {
			Log.info("certStack.zip not found in resource JAR.");
			return new CertificateStore(certs, certTypes);
		}

		TrustedCaRecord[] cas = null;
		CertificateRecord[] caCerts = null;
		{
			try {
				// Any parse failure of the batch aborts the whole load; no certificate from a
				// partly readable stack is trusted.
				TrustCenterBatch trustcenters = new TrustCenterBatch(
						certStackBytes);
				cas = trustcenters.getCas();
				caCerts = trustcenters.getCertificates();
			} catch (Exception e) {
				Log.exception(e);
				Log.info("Error: Cannot read cert stack: " + e);
				return new CertificateStore(certs, certTypes);
			}
		}

		// Index of trusted CAs by CA id; a repeated id keeps only the last record.
		HashMap caIds2cas = new HashMap();
		{
			int nCas = null == cas ? 0 : cas.length;
			Log.info("Found " + nCas + " trustcenters " + source + ".");
			for (int i = 0; i < nCas; i++)
				caIds2cas.put(cas[i].getTrustedCaId(), cas[i]);
		}

		{
			int nCaCert = null == caCerts ? 0 : caCerts.length;
			Log.info("Found " + nCaCert + " trusted certificates " + source + ".");
			// Errors are caught per certificate, so one bad entry is logged and skipped while the
			// rest still load.
			for (int i = 0; i < nCaCert; i++)
				try {
					byte[] b = caCerts[i].getCertificate();
					Certificate caCert = new Certificate(b);
					TrustedCaRecord ca = (TrustedCaRecord) caIds2cas
							.get(caCerts[i].getCaId());

					// if no trusted ca is found, don't trust certificate!
					if (null == ca) {
						Log.info("No TrustedCA found for for certificate issuer '"
								+ caCert.getSubject().getNameString()
								+ "'. Will not trust certificate.");
						continue;
					}

					// if certificate class is missing, don't trust certificate!
					Long clazzId = ca.getCertClass();
					if (null == clazzId) {
						Log
								.info("No certificate class submitted for certificate issuer '"
										+ caCert.getSubject().getNameString()
										+ "'. CA-ID= "
										+ ca.getTrustedCaId()
										+ ". Will not trust certificate.");
						continue;
					}

					// The class is narrowed from long to int, so values outside the int range
					// wrap.
					Integer clazz = new Integer(clazzId.intValue());

					// Stored without class, trigger time or extension class; the class is recorded
					// separately in certTypes under the subject-only identifier.
					addTrustedCertificate(certs, b, null, null, null);
					CertIdentifier certId = new CertIdentifier(caCert.getSubject(), null);
					certTypes.put(certId, clazz);

					String certInfo = ca.getOcspUrl();
					if (null != certInfo) {
						SerialEntry serialEntry = new SerialEntry();
						serialEntry.setName(certInfo);
						// Unlike certs and certTypes, infos is an instance field, so entries from
						// earlier parses stay and a reparse overwrites by identifier.
						infos.put(certId, serialEntry);
					}

				} catch (Exception e) {
					Log.info("Error with trusted certificate " + i + ": "
							+ e.getMessage());
					Log.exception(e);
				}

		}
		return new CertificateStore(certs, certTypes);

	}

	/**
	 * 	Add a trusted certificate to the table of known certificates.
	 * 
	 * @param part 	trusted certificate, as byte array
	 * @param clazz	 the certificate class
	 * @param triggerTime the trigger time
	 * @param trustExtClass the trust extension class
	 * @throws SecPkiException
	 */
	public static void addTrustedCertificate(Hashtable certs, byte[] part,
			Integer clazz, Date triggerTime, Integer trustExtClass)
			throws SecPkiException {
		Certificate causedByCert = null;

		try {
			causedByCert = new Certificate(part);
		} catch (Exception e) {
			throw new SecPkiException("Trusted certificate not parsable.");
		}

		causedByCert.setCertClass(clazz);
		causedByCert.setTriggerTime(triggerTime);
		causedByCert.setTrustExtClass(trustExtClass);

		Extension[] subjectKey = causedByCert
				.getAttributesByOid(new ObjectId(ObjectId.SUBJECT_KEY_IDENTIFIER));
		// More than one subject key identifier extension is rejected; null means none was present.
		if (null != subjectKey && subjectKey.length != 1)
			throw new SecPkiException(
					"Trusted cert contains several subjectKeyID extensions.");

		try {
			// Certificate identifier with subject and subject key id
			addCertificate(certs, new CertIdentifier(causedByCert.getSubject(),
					null != subjectKey ? ((ExtensionValue) subjectKey[0]).getValue() : null), causedByCert);
			// Certificate identifier with issuer and serial number
			addCertificate(certs, new CertIdentifier(causedByCert.getIssuer(),
					causedByCert.getSerialNumber().toByteArray()), causedByCert);
			// additionally add identifier with the subject alone
			if (null != subjectKey)
				addCertificate(certs, new CertIdentifier(causedByCert.getSubject(), null),
						causedByCert);
		} catch (Exception e) {
			Log.exception(e);
			throw new SecPkiException("Cannot put trusted certificate into list: "
					+ e.toString());
		}
	}

	/**
	 * 	 Prepend a certificate to the certificates stored under the identifier.
	 */
	private static void addCertificate(Hashtable certs,
			CertIdentifier identifier, Certificate causedByCert) {
		Certificate[] dones = (Certificate[]) certs.get(identifier);
		int size = null != dones ? dones.length + 1 : 1;
		Certificate[] c = new Certificate[size];
		if (null != dones)
			System.arraycopy(dones, 0, c, 1, size - 1);
		c[0] = causedByCert;
		certs.put(identifier, c);
	}
}
