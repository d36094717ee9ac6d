package welroren.secsignersigg;

import java.io.Serializable;

/**
 * Owner of a {@link BaseEntity}.
 */
interface EntityOwner extends Serializable {
}
