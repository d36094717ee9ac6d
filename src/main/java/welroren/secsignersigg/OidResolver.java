package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Resolver for OIDs, depends on language
 *
 */
class OidResolver {
    /** resource loader for the properties file */
    private ResourceJar resourceLoader;

    /** the OID bundle */
    private static ResourceProperties oidBundle;

    /**
     * Instantiates a resolver from OID (list of codes)
     * to language-dependent strings.
     * 
     * @param loader resource loader
     * @param language code
     * @param country code
     * @exception SecPkiException if all bundles are missing
     */
    public OidResolver(ResourceJar loader, String language, String country) throws SecPkiException {
        // The bundle is static and shared by all instances. Only the first successful constructor
        // call picks the language, and later calls reuse its bundle whatever language and country
        // they pass.
        this.resourceLoader = loader;

        if (null == oidBundle) {
            oidBundle = findOidBundle(language, country);
        }

        if (null == oidBundle) {
            // The constructor fails only when no bundle is cached and all three file names fail to
            // load.
            throw new SecPkiException(2, "No OID resource bundle found for " + language + "_" + country);
        }

    }

    /**
     * Finds matching oid resource bundle.
     * 
     * <pre>
     *  oid_[language code]_[country code].properties
     *  or
     *  oid_[language code].properties
     *  or
     *  oid.properties
     * </pre>
     * 
     * @param language
     * @param country
     * @return bundle or <code>null</code>
     */
    private final ResourceProperties findOidBundle(String language, String country) {
        ResourceProperties bundle = null;
        StringBuffer b = new StringBuffer();

        String oidPrefix = "welroren/pkcs/oid/oid";

        // try oid_[language]_[country].properties
        b.append(oidPrefix);
        b.append("_");
        b.append(language);
        b.append("_");
        b.append(country);
        b.append(".properties");

        bundle = loadOidBundle(b.toString());

        if (null == bundle) {
            // try oid_[language].properties
            b.setLength(0);
            b.append(oidPrefix);
            b.append("_");
            b.append(language);
            b.append(".properties");

            bundle = loadOidBundle(b.toString());

            if (null == bundle) {
                // try oid.properties
                b.setLength(0);
                b.append(oidPrefix);
                b.append(".properties");

                bundle = loadOidBundle(b.toString());

                if (null == bundle) {
                    Log.info("oid property filename not found");
                }
            }
        }

        return bundle;

    } // findOidBundle

    /**
     * Loads a bundle from the resource loader or else by its file name.
     * 
     * @param filename
     * @return bundle or <code>null</code> if loading failed
     */
    private final ResourceProperties loadOidBundle(String filename) {
        ResourceProperties b = null;

        try {
            // The resource loader is tried first. If it has no data for the name, the file name
            // itself is loaded.
            if (null != this.resourceLoader) {
                byte[] data = this.resourceLoader.getResource(filename);

                if (null != data) {
                    b = new ResourceProperties(new ByteArrayInputStream(data));
                    Log.info("load " + filename + " from resource OK");
                }
            }

            if (null == b) {
                b = new ResourceProperties(filename);
            }

        } catch (IOException e) {
            Log.exception(e);
            // ignore
        }

        return b;
    } // loadOidBundle

    /**
     * Checks whether the OID bundle is loaded.
     * 
     * @return <code>true</code> if loaded.
     */
    public static boolean isOidBundleLoaded() {
        return (null != oidBundle);
    }
    
    /**
     * Lookup an OID in the oid properties bundle and returns
     * either the bundle name or the OID itself if no name found  
     *
     * @param oid Oid string to lookup
     * @return properties string or the OID if no property found
     */
    public static String lookupOid(String oid) {
        String name = null;

        if (null != oidBundle)
            name = oidBundle.getProperty(oid);
        // An unknown OID, or no loaded bundle, returns the OID string itself. The result is
        // therefore never null for a non-null oid.
        if (null == name) // or in case where oidBundle is null:
            name = oid;

        return name;
    }

    /**
     * Lookup an OID in the oid properties bundle and return the property
     * associated with that OID.
     *
     * @param oid Oid string to lookup
     * @return properties string or the value specified by <code>defaultValue</code>
     *      if the OID is not present in the properties bundle.
     */
    public static String lookupOidOrDefault(String oid, String defaultValue) {
        String name = null;

        if (null != oidBundle)
            name = oidBundle.getProperty(oid, defaultValue);

        return name;
    }

    
}
