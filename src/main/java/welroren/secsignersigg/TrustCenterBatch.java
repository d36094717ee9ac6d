/*
 * Reads a certificate stack from ZIP bytes. Each non-directory entry is read whole and
 * deserialized object by object through a class filter, and add sorts every object into the CA
 * list or the certificate list, unpacking arrays and collections. The lists are filled only in the
 * constructor, and the getters return them as typed arrays in read order.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The certificate stack (certStack.zip): each ZIP entry is a Java serialization stream of trusted
 * CA records and certificate records (single objects, arrays or collections of them). Only those
 * record classes and the plain values they hold are deserialized.
 */
class TrustCenterBatch {

    /**
     * Allows only the three record classes, java.lang types, Vector and Date, nested at most 20
     * deep; the final !* rejects every other class, so readObject throws an InvalidClassException.
     */
    private static final ObjectInputFilter RECORDS = ObjectInputFilter.Config.createFilter(
        "welroren.secsignersigg.TrustedCaRecord;welroren.secsignersigg.CertificateRecord;"
        + "welroren.secsignersigg.BaseEntity;java.lang.*;java.util.Vector;java.util.Date;maxdepth=20;!*");

    private final Vector cas = new Vector();

    private final Vector certificates = new Vector();

    public TrustCenterBatch(byte[] certStackZip) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(certStackZip));
        int entries = 0;
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            if (e.isDirectory())
                continue;
            entries++;
            // readAllBytes takes only the current entry's data, so each entry is its own stream,
            // and the filter is set before the first readObject.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(zip.readAllBytes()));
            in.setObjectInputFilter(RECORDS);
            try {
                while (true)
                    add(in.readObject());
            } catch (EOFException end) {
                // end of this entry
            } catch (ClassNotFoundException ex) {
                throw new IOException("certificate stack entry " + e.getName() + ": " + ex.getMessage());
            }
        }
        // A ZIP with only directory entries, or none at all, fails here instead of giving empty
        // lists.
        if (entries == 0)
            throw new IOException("certificate stack holds no entries");
    }

    /**
     * Recurses: an Object[] holding a Vector of two CertificateRecords and one TrustedCaRecord
     * adds two certificates and one CA. A null or any other type aborts the whole stack.
     */
    private void add(Object o) throws IOException {
        if (o instanceof TrustedCaRecord) {
            cas.addElement(o);
        } else if (o instanceof CertificateRecord) {
            certificates.addElement(o);
        } else if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            for (int i = 0; i < a.length; i++)
                add(a[i]);
        } else if (o instanceof Collection) {
            for (Iterator i = ((Collection) o).iterator(); i.hasNext();)
                add(i.next());
        } else {
            throw new IOException("unexpected object in certificate stack: " + (o == null ? null : o.getClass()));
        }
    }

    public TrustedCaRecord[] getCas() {
        return (TrustedCaRecord[]) cas.toArray(new TrustedCaRecord[cas.size()]);
    }

    public CertificateRecord[] getCertificates() {
        return (CertificateRecord[]) certificates.toArray(new CertificateRecord[certificates.size()]);
    }
}
