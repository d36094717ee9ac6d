/*
 * Lets a Hashtable hold null values by storing a private marker object in their place on put and
 * turning that marker back into null on get.
 */
package welroren.secsignersigg;

import java.util.Hashtable;

class NullMarkerHashtable extends Hashtable {
    private static final Object NULL_MARKER = new Object();

    public NullMarkerHashtable() {
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        return super.put(key, value != null ? value : NULL_MARKER);
    }

    @Override
    public synchronized Object get(Object key) {
        Object ret = super.get(key);
        return ret == NULL_MARKER ? null : ret;
    }
}
