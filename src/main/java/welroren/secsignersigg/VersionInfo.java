package welroren.secsignersigg;

/**
 * Version of the component.
 */
final class VersionInfo {

    /** Version numbers: major, minor, patch. */
    static final byte[] VERSION = {1, 0, 0};

    private VersionInfo() {
    }

    /**
     * @return the version in dotted form, e.g. "1.0.0"
     */
    static String getVersion() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < VERSION.length; i++) {
            if (i > 0) {
                b.append('.');
            }
            // The mask prints each byte as 0 to 255, e.g. (byte) 200 as "200", not "-56".
            b.append(VERSION[i] & 0xFF);
        }
        return b.toString();
    }
}
