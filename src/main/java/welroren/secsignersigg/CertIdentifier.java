package welroren.secsignersigg;

import java.util.Arrays;

/**
 * Key of the trust store and OCSP tables: a name with an optional key identifier or serial number
 * (issuer and serial, subject and subject key identifier, or the name alone).
 */
final class CertIdentifier {

    private final X500Name name;

    private final byte[] id;

    /** @param id the key identifier or the serial number's octets; null for the name alone */
    public CertIdentifier(X500Name name, byte[] id) {
        this.name = name;
        // The id is kept without a copy. Changing it after the key is stored breaks lookups.
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CertIdentifier))
            return false;
        CertIdentifier other = (CertIdentifier) o;
        // A null name equals only a null name. Ids compare by content, and a null id equals only a
        // null id.
        return (name == null ? other.name == null : name.equals(other.name)) && Arrays.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        // This hash is consistent with equals: the id is hashed by content, and a null name or id
        // contributes 0.
        return (name == null ? 0 : name.hashCode()) * 31 + Arrays.hashCode(id);
    }
}
