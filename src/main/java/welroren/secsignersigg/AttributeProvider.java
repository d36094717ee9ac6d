package welroren.secsignersigg;

/**
 * An object that names standard attributes of its own, which SOAP marshalling transfers
 * besides its property names.
 */
interface AttributeProvider {

    /**
     * Names of attributes transferred in addition to the property names.
     */
    String[] getStandardAttributes();
}
