package welroren.secsignersigg;

import java.text.ParseException;

/**
 * An ASN.1 structure that can describe itself as text.
 */
interface Asn1Printable {

    /**
     * @param indentBy the white space each line is indented by
     * @param firstLine whether the first line is indented as well
     * @return the description
     */
    String format(String indentBy, boolean firstLine) throws ParseException;
}
