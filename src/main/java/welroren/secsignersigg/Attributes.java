package welroren.secsignersigg;

import java.io.Serializable;

/**
 * Marks a set of signature attributes.
 */
interface Attributes extends Serializable {
}
