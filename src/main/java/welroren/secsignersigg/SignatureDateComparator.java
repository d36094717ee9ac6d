/*
 * Orders PdfSignature objects by signing date, earliest first; any other pair compares as -1, and
 * equals reports false for every object.
 */
package welroren.secsignersigg;

import java.util.Comparator;

class SignatureDateComparator implements Comparator {
	public SignatureDateComparator() {
	}
	public int compare(Object p1, Object p2) {
		if (p1 instanceof PdfSignature && p2 instanceof PdfSignature) {
			PdfSignature s1 = (PdfSignature) p1;
			PdfSignature s2 = (PdfSignature) p2;
			return s1.getSigningDate().compareTo(s2.getSigningDate());
		} else {
			return -1;
		}
	}
	@Override
	public boolean equals(Object p) {
		return false;
	}
}
