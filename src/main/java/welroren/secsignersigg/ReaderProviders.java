package welroren.secsignersigg;

/**
 * The paths of the native bridge libraries through which card readers are reached.
 */
class ReaderProviders {

    private final String pkcs11Library;
    private final String ctApiLibrary;
    private final String pcscLibrary;

    /**
     * @param pkcs11Library the PKCS#11 bridge, null where there is none
     * @param ctApiLibrary the CT-API bridge
     * @param pcscLibrary the PC/SC bridge
     */
    ReaderProviders(String pkcs11Library, String ctApiLibrary, String pcscLibrary) {
        // The paths are stored as given, null included. Nothing is loaded here.
        this.pkcs11Library = pkcs11Library;
        this.ctApiLibrary = ctApiLibrary;
        this.pcscLibrary = pcscLibrary;
    }

    String getPkcs11Library() {
        // Null when there is no PKCS#11 bridge.
        return pkcs11Library;
    }

    String getCtApiLibrary() {
        return ctApiLibrary;
    }

    String getPcscLibrary() {
        return pcscLibrary;
    }
}
