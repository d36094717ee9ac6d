package welroren.secsignersigg;

/**
 * Constants used by the SecSigner component
 */
public interface SecSignerConstants {
    /**
     * The public properties file
     */
    String PUB_PROP_FILE_NAME = "secsigner.properties";

    /**
     * The secure properties file
     */
    String SEC_PROP_FILE_NAME = "secure.properties";

    /**
     * The file name extension for PKCS#7 signatures
     */
    String FILENAME_EXTENSION_PKCS7 = ".pkcs7";

    /**
     * The application JAR file
     */
    String JAR_FILENAME = "SecSigner.jar";

    /**
     * The self check signature file for the JAR file
     */
    String JAR_QUAL_SIG_FILENAME = "SecSigner.selfchecksig";

    /**
     * Plain text
     */
    Integer SIGNDATATYPE_PLAINTEXT = new Integer(0);

    /**
     * HTML data
     */
    Integer SIGNDATATYPE_HTML = new Integer(1);

    /**
     * Binary data type
     */
    Integer SIGNDATATYPE_BINARY = new Integer(2);

    /**
     * Image data
     */
    Integer SIGNDATATYPE_IMAGE = new Integer(3);

    /**
     * PDF data
     */
    Integer SIGNDATATYPE_PDF = new Integer(4);

    /**
     * Data type for xml data
     */
    Integer SIGNDATATYPE_XML = new Integer(12);

    /**
     * data type for RTF documents
     */
    Integer SIGNDATATYPE_RTF = new Integer(13);

    /**
     * Data type for ZIP documents
     */
    Integer SIGNDATATYPE_ZIP = new Integer(14);

    /**
     * Data type for zks encrypted documents (file ending .zks)
     */
    Integer SIGNDATATYPE_ZKS = new Integer(15);

    /**
     * PKCS#7 signature
     */
    int SIGNATURE_FORMAT_PKCS7 = 0;

    /**
     * Raw signature with the signature key
     */
    int SIGNATURE_FORMAT_RAW_SIG_KEY = 1;

    /**
     * Same as SIGNATURE_FORMAT_RAW_SIG_KEY
     */
    int SIGNATURE_FORMAT_RAW_IDENTITY = 1;

    /**
     * Raw signature with the authentication key
     */
    int SIGNATURE_FORMAT_RAW_AUTH_KEY = 2;

    /**
     * Same as SIGNATURE_FORMAT_RAW_AUTH_KEY
     */
    int SIGNATURE_FORMAT_RAW_UTILITY = 2;


    /**
     * PDF signature
     */
    int SIGNATURE_FORMAT_PDF = 3;

    /**
     * XML-DSig signature
     */
    int SIGNATURE_FORMAT_XML_DSIG = 4;

    /**
     * Embedded PKCS#7 signature
     */
    int SIGNATURE_FORMAT_PKCS7_EMBEDDED = 5;

    /*****************************
     * States for verification of digital signatures
     ****************************/

    /**
     * The signature is valid
     */
    int SECSIGNER_VERIFY_SIGNATUREVALID = 1;

    /**
     * The signature is invalid
     */
    int SECSIGNER_VERIFY_SIGNATUREINVALID = 2;

    /**
     * The signature is valid, but the certificate is invalid
     */
    int SECSIGNER_VERIFY_SIGNATUREVALID_CERTINVALID = 3;

    /**
     * The certificate is valid
     */
    int SECSIGNER_VERIFY_CERTVALID = 4;

    /**
     * The certificate is invalid
     */
    int SECSIGNER_VERIFY_CERTINVALID = 5;

    /**
     * Unsigned data were decoded
     */
    int SECSIGNER_VERIFY_DECODED_UNSIGNED_DATA = 6;

    /**
     * The signature is valid, but the certificate is revoked
     */
    int SECSIGNER_VERIFY_SIGNATUREVALID_CERTREVOKED = 7;

    /**
     * PDF is PDF/A compliant
     */
    int SECSIGNER_VERIFY_PDFA_COMPLIANT = 8;

    /**
     * The signature is valid and was re-signed
     */
    int SECSIGNER_VERIFY_SIGNATUREVALID_RESIGNED = 9;

    /**
     * The signature used an expired algorithm
     */
    int SECSIGNER_VERIFY_ALGORITHM_EXPIRED = 10;

    /**
     * The hash value of the data was validated with help of an evidence record.
     */
    int SECSIGNER_VERIFY_HASH_VALIDATED_BY_EVIDENCE_RECORD = 11;

    /**
     * The hash value of the data could not be validated with help of an evidence record.
     */
    int SECSIGNER_VERIFY_HASH_NOT_VALIDATED_BY_EVIDENCE_RECORD = 12;

    /**
     * The timestamp has been validated correctly!
     */
    int SECSIGNER_VERIFY_TIMESTAMP_VALID = 13;

    /**
     * No timestamp has been specified or the timestamp has been invalid
     */
    int SECSIGNER_VERIFY_TIMESTAMP_INVALID = 14;

    /**
     * No verification was performed
     */
    int SECSIGNER_VERIFY_NOTINITED = -1;

    /**
     * An error occurred during verification
     */
    int SECSIGNER_VERIFY_ERROR = -2;

    /**
     * No data
     */
    int SECSIGNER_VERIFY_NO_DATA = -3;

    /**
     * The data do not match the signature
     */
    int SECSIGNER_VERIFY_DATA_MISMATCH = -4;

    /**
     * Decoding failed
     */
    int SECSIGNER_VERIFY_DECODE_FAILED = -6;

    /**
     * PDF not compatible with PDF/A
     */
    int SECSIGNER_VERIFY_PDFA_NOT_COMPLIANT = -7;

    /**
     * The algorithm found in the signature is not known
     */
    int SECSIGNER_VERIFY_ALGORITHM_UNKNOWN = -8;

    /**
     * Property name for vetoing the cancellation of SecSigner
     */
    String PROP_VETO_CANCEL_SECSIGNER = "prop-veto-cancel-SecSigner";
}
