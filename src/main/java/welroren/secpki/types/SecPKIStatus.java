package welroren.secpki.types;

/**
 * Enumeration of error codes for the PKI component.
 */

public interface SecPKIStatus {
    /**
     * Operation was successful
     */
    int OK = 0;

    /**
     * The given item was not found in the database
     */
    int ERR_NOTFOUND_IN_DB = 2;

    /**
     * Authentication error
     */
    int ERR_AUTHENTIFICATION = 9;

    /**
     * The server (and the called operation) is not licenced for this system
     */
    int ERR_NOTLICENCED = 15;

    /**
     * An unknown error occurred
     */
    int ERROR = -1;

    /*****************************
     * SecPKIApi
     ****************************/

    /**
     * The SecPKIApi is not initialized
     */
    int ERR_SECPKIAPI_NOTINIT = 101;

    /**
     * Communication error between application and SecPKIApi
     */
    int ERR_SECPKIAPI_COMMUNICATION = 102;

    /**
     * System error, i.e. no memory, file access error ..
     */
    int ERR_SECPKIAPI_SYSTEM = 103;

    /**
     * Access to Secpki denied (wrong access rights)
     */
    int ERR_SECPKIAPI_ACCESSDENIED = 104;

    /**
     * A required parameter object was not set
     */
    int ERR_SECPKIAPI_MISSINGREQOBJECT = 105;

    /**
     * A function was called with a parameter object of unknown type
     */
    int ERR_SECPKIAPI_UNKNOWN_TYPE = 106;

    /**
     * No URL for Secpki server configured
     */
    int ERR_SECPKISERVER_NOTDEFINED = 110;

    /**
     * No Port for Secpki server configured
     */
    int ERR_SECPKI_PORT_NOTDEFINED = 111;

    /**
     * missing value for a required field
     */
    int ERR_MISSINGREQFIELDVALUE = 112;

    /**
     * wrong value for a required field
     */
    int ERR_REQFIELDVALUE = 114;

    /**
     * One or more objects are inconsistent with database content
     */
    int ERR_DB_INCONSISTENT = 115;

    /**
     * Internal self check failed
     */
    int ERR_SELF_CHECK = 116;

    /**
     * Failed to send an email
     */
    int ERR_EMAIL_SENT_FAILED = 117;

    /*****************************
     * Certificate Errors in SecPKIApi
     ****************************/

    /**
     * The certificate has the wrong type
     */
    int ERR_CERTIFICATE_WRONG_TYPE = 201;

    /**
     * A file with a certificate was not found or not accessible
     */
    int ERR_CERTIFICATE_NOT_AVAILABLE = 202;

    /**
     * A file with an attribute certificate was not found or not accessible
     */
    int ERR_ATTRIBUTECERT_NOT_AVAILABLE = 203;

    /*****************************
     * Software errors in SecPKICA
     ****************************/

    /**
     * The certificate could not be parsed
     */
    int ERR_CERT_NOT_PARSABLE = 301;

    /**
     * The file with the certificate could not be opened
     */
    int ERR_CERT_FILE_NOT_READABLE = 302;

    /**
     * The signed data could not be parsed
     */
    int ERR_SIGNED_DATA_NOT_PARSABLE = 303;

    /**
     * The certificate chain could not be satisfactorily validated
     */
    int ERR_CERT_CHAIN_NOT_VALIDATED = 304;

    /**
     * an error occured while making the hash of the OCSP request
     */
    int ERR_OCSP_REQUEST_HASH = 305;

    /**
     * the private keyfile could not be read
     */
    int ERR_PRIV_KEY_NOT_READABLE = 306;

    /**
     * The signature over the OCSP response could not be verified successfully
     */
    int ERR_OCSP_RESPONSE_VERIFY_FAILED = 307;

    /**
     * the status of the OCSP response was not ok
     */
    int ERR_OCSP_RESPONSE_STATUS_NOT_OK = 308;

    /**
     * CertId value received in the OCSP response does not match the CertId
     */
    int ERR_OCSP_RESPONSE_CERTID_MISMATCH = 309;

    /**
     * The received OCSP response is too old
     */
    int ERR_OCSP_RESPONSE_TOO_OLD = 310;

    /**
     * the certificate chain of the OCSP response could not be validated
     */
    int ERR_OCSP_RESPONSE_CERT_CHAIN_NOT_VALIDATED = 311;

    /**
     * Error while sending or receiving the OCSP request
     */
    int ERR_OCSP_SERVER_CONNECT_ERROR = 313;

    /**
     * the ocsp response could not be parsed
     */
    int ERR_OCSP_RESPONSE_NOT_PARSABLE = 314;

    /**
     * the signature over the signed data could not be verified
     */
    int ERR_PKCS7_SIG_WRONG = 315;

    /**
     * for the CA which has signed the certificate no OCSP-server is known
     */
    int ERR_OCSP_SERVER_FOR_CA_NOT_KNOWN = 316;

    /**
     * certificate has been revoked according to the CRL
     */
    int ERR_CRL_CERT_REVOKED = 317;

    /**
     * the requested operation could not be carried out because no OCSP service is available
     */
    int ERR_OCSP_SERVICE_NOT_AVAILABLE = 318;

    /**
     * the status of the certificate could not be determined
     */
    int ERR_OCSP_RESPONSE_STATUS_UNKNOWN = 319;

    /**
     * The signed content was missing in the signature
     */
    int ERR_SIGNED_CONTENT_MISSING = 320;

    /**
     * The required non-repudation flag is not set in the KeyUsage
     */
    int ERR_MISSING_NON_REPUDIATION_FLAG = 323;

    /**
     * the OCSP-response is not valid for the archive-cutoff date
     */
    int ERR_OCSP_RESPONSE_ARCHIVE_CUT_OFF_TOO_LATE = 307;

    /**
     * Proxy returned EOF before HTTP response completed
     */
    int ERR_PROXY_EOF = 420;

    /**
     * password needed to authenticate with proxy
     */
    int ERR_PROXY_PASSWORD_REQUIRED = 421;

    /**
     * Proxy returned answer != 200 (OK)
     */
    int ERR_PROXY_RESPONSE_NOT_OK = 422;

    /**
     * Socket closed before HTTP request sent
     */
    int ERR_SOCKET_CLOSED_BEFORE_REQUEST = 423;

    /*****************************
     * Smartcard errors in SmartCardApi
     ****************************/

    /**
     * No smart card is inserted in the card reader
     */
    int ERR_SMARTCARD_NOTFOUND = 600;

    /**
     * PC/SC is not present on the PC
     */
    int ERR_SMARTCARD_PCSC_NOTFOUND = 601;

    /**
     * The signature for a smartcard was cancelled by the user
     */
    int ERR_SMARTCARD_SIGN_CANCELED = 602;

    /**
     * There is a wrong PIN
     */
    int ERR_SMARTCARD_WRONG_PIN = 603;

    /**
     * The card reader was not found
     */
    int ERR_SMARTCARD_READER_NOTFOUND = 605;

    /**
     * The inserted card is not known
     */
    int ERR_SMARTCARD_NOT_KNOWN = 606;

    /**
     * The checksum of the card driver is wrong
     */
    int ERR_SMARTCARD_DRIVER_CHECKSUM_WRONG = 608;

    /**
     * The firmware of the card reader is not supported
     */
    int ERR_SMARTCARD_READER_UNSUPPORTED_FIRMWARE = 609;

    /**
     * The smart card still has its initial PIN
     */
    int ERR_SMARTCARD_INITIAL_PIN = 611;

    /**
     * The smartcard was removed
     */
    int ERR_SMARTCARD_REMOVED = 613;

    /**
     * there was a command error
     */
    int ERR_SMARTCARD_COMMAND_ERROR = 614;

    /**
     * operation canceled by user
     */
    int ERR_ABORT = 615;

    /*****************************
     * Portal Login-Errors
     ****************************/

    /**
     * The application does not exist or the signature is invalid
     */
    int ERR_APPLICATION_AUTHENTICATION = 1000;

    /**
     * the account number is missing or invalid
     */
    int ERR_ACCOUNTNUMBER_MISSING = 1010;

    /**
     * an account with the specified account-number already exists
     */
    int ERR_ACCOUNT_ALREADYEXIST = 1011;

    /**
     * no account with the specified account number was found
     */
    int ERR_ACCOUNT_NOTFOUND = 1013;

    /**
     * the account has been locked
     */
    int ERR_ACCOUNT_LOCKED = 1014;

    /**
     * the pin validation failed
     */
    int ERR_ACCOUNT_PIN_VALIDATION = 1016;

    /**
     * the account is not in the active state
     */
    int ERR_ACCOUNT_NOTACTIVE = 1018;

    /**
     * Fehler beim Freigeben des Zugangs
     */
    int ERR_ACCOUNT_GRANT_ACCESS = 1019;

    /**
     * account is already in the requested state
     */
    int ERR_ACCOUNT_HAS_REQUESTED_STATE_ALREADY = 1020;

    /**
     * no PIN specified
     */
    int ERR_PIN_MISSING = 1032;

    /**
     * the specified pin is too short
     */
    int ERR_MINPINLENGTH = 1034;

    /**
     * the specified pin is too long
     */
    int ERR_MAXPINLENGTH = 1035;

    /**
     * the description is missing
     */
    int ERR_DESCRIPTION_MISSING = 1040;

    /**
     * the selection mode is missing or not supported
     */
    int ERR_SELECTIONMODE_MISSING = 1050;

    /**
     * the dateFrom is missing or invalid
     */
    int ERR_DATEFROM_MISSING = 1070;

    /**
     * the dateTo is missing or invalid
     */
    int ERR_DATETO_MISSING = 1071;

    /**
     * maxElements is missing or invalid
     */
    int ERR_MAXELEMENTS_MISSING = 1080;

    /**
     * The organisation id is missing
     */
    int ERR_ORGID_MISSING = 1200;

    /**
     * The organisation was not found
     */
    int ERR_ORG_NOT_FOUND = 1201;

    /*****************************
     * SecPKICA
     ****************************/

    /**
     * Der Benutzer hat keinen Zugriff auf das Objekt
     */
    int ERR_DATAITEM_ACCESS_DENIED = 2000;

    /**
     * UNKNOWN certificate
     */
    int ERR_CERTIFICATE_UNKNOWN = 2001;

    /**
     * Das Login oder die Signatur mit dem PIN war nicht gültig
     */
    int ERR_PINAUTH_INVALID = 2002;

    /**
     * Der Zugriff auf die Verarbeitung wurde verweigert
     */
    int ERR_DATAPROCESS_ACCESS_DENIED = 2003;

    /**
     * Die signierten Daten konnten nicht gelesen werden
     */
    int ERR_SIGNEDDATA_UNREADABLE = 2005;

    /**
     * Unbekannter Algorithmus
     */
    int ERR_ALGORITHM_UNKNOWN = 2006;

    /**
     * Die TLS-Session wurde nicht gefunden
     */
    int ERR_TLS_SESSION_NOTFOUND = 2008;

    /**
     * Die Daten konnten nicht gelesen werden
     */
    int ERR_DATA_UNREADABLE = 2009;

    /**
     * Eine uebergebene Zahl ist zu gross
     */
    int ERR_NUMBER_TOO_BIG = 2010;

    /**
     * Verschlüsseln fehlgeschlagen
     */
    int ERR_CIPHER_FAILED = 2011;

    /**
     * Verschlüsseln für diese Daten noch nicht erlaubt
     */
    int ERR_CIPHER_NOT_ALLOWED_YET = 2012;

    /**
     * Object already exists
     */
    int ERR_OBJECT_ALREADY_EXIST = 2013;

    /**
     * Certificate is not valid
     */
    int ERR_CERTIFICATE_NOT_VALID = 2015;

    /**
     * The timestamp could not be read
     */
    int ERR_TIMESTAMP_UNREADABLE = 2016;

    /**
     * Not enough memory
     */
    int ERR_NOT_ENOUGH_MEMORY = 2017;

    /*****************************
     * Portal
     ****************************/

    /**
     * organisation already exists
     */
    int ERR_ORG_ALREADYEXIST = 3000;

    /*****************************
     * Crl errors
     ****************************/

    /**
     * Certificate not allowed for function invoked
     */
    int ERR_CERT_NOT_ALLOWED = 4002;

    /**
     * Crl issuer unknown
     */
    int ERR_UNKNOWN_CRL_ISSUER = 4003;

    /**
     * Crl already exists
     */
    int ERR_CRL_EXISTS = 4004;

    /**
     * Administrative Data missing
     */
    int ERR_ADMIN_DATA_MISSING = 4005;

    /**
     * CRL-URL not defined
     */
    int ERR_CRL_URL_NOT_DEFINED = 4006;

    /**
     * The connection for fetching the CRL was refused
     */
    int ERR_CRL_CONNECTION_REFUSED = 4010;

    /**
     * The requested CRL was not found
     */
    int ERR_CRL_NOT_FOUND = 4012;

    /**
     * The CRL-URL is malformed
     */
    int ERR_CRL_MALFORMED_URL = 4013;

    /**
     * The CRL is malformed
     */
    int ERR_CRL_MALFORMED_CRL = 4014;

    /**
     * The signature on the CRL is not verifiable or invalid
     */
    int ERR_CRL_SIGNATURE_NOT_VALID = 4015;

    /**
     * The requested CRL does not exist
     */
    int ERR_CRL_NOT_EXIST = 4016;

    /**
     * The CRL is out of date
     */
    int ERR_CRL_OUT_OF_DATE = 4017;

    /*****************************
     * Error reporting for verifySignature
     ****************************/

    /**
     * The signature does not match the document
     */
    int ERR_VERIFY_SIGNATURE_NOT_MATCH_DOC = 4030;

    /**
     * The signature could not be verified
     */
    int ERR_VERIFY_SIGNATURE_INVALID = 4031;

    /**
     * The given document data (hash) does not match the signed document info
     */
    int ERR_VERIFY_HASH_NOT_MATCH_DOC = 4032;

    /**
     * The certificate specified does not match the one found in pkcs#7
     */
    int ERR_CERTIFICATE_MISMATCH = 4035;

    /**
     * object doesn't exist
     */
    int ERR_OBJECT_NOT_FOUND = 4037;

    /**
     * The timestamp is invalid
     */
    int ERR_VERIFY_TIMESTAMP_INVALID = 4039;

    /**
     * A hash collision was detected for the signature
     */
    int ERR_SIG_HASH_COLLISION = 4040;

    /**
     * The signature over the hash value failed
     */
    int ERR_SIG_OVER_HASH_FAILED = 4041;

    /**
     * the signature is too old
     */
    int ERR_SIG_TOO_OLD = 4042;

    /**
     * during signature verification a not qualified certificate was found
     */
    int ERR_CERT_NOT_QUALIFIED = 4043;

    /**
     * during signature verification one ore more signatures used an expired algorithm
     */
    int ERR_ALGORITHM_EXPIRED = 4044;

    /**
     * verify signature not allowed for signature format
     */
    int ERR_VERIFY_SIGNATURE_WRONG_TYPE = 4045;

    /**
     * Product not allowed to create this type of signature
     */
    int ERR_SIG_CREATOR_PRODUCT_NOT_LICENCED = 4046;

    /*****************************
     * MobileAuthenticationServer errors
     ****************************/

    /**
     * the user object doesn't exist
     */
    int ERR_MOBAUTH_USER_NOT_FOUND = 4200;

    /**
     * the requested auth session is not available / expired
     */
    int ERR_MOBAUTH_AUTHSESSION_NOT_FOUND = 4201;

    /**
     * invalid parameters (not enough or malformed)
     */
    int ERR_MOBAUTH_INVALID_PARAMETER = 4203;

    /**
     * operation not allowed
     */
    int ERR_MOBAUTH_OPERATION_NOT_ALLOWED = 4204;

    /**
     * an error occured in the SecPKIApi
     */
    int ERR_MOBAUTH_SECPKIAPI_ERROR = 4206;

    /**
     * the user is unavailable
     */
    int ERR_MOBAUTH_USER_UNAVAILABLE = 4207;

    /**
     * The user is currently locked
     */
    int ERR_MOBAUTH_USER_LOCKED = 4208;

    /**
     * The user is irrecoverably locked
     */
    int ERR_MOBAUTH_USER_IRRECOVERABLY_LOCKED = 4209;

    /**
     * The service can't be reached by the mobile authentication server
     */
    int ERR_MOBAUTH_SERIVCE_NOT_AVAILABLE = 4210;

    /**
     * The user account is currently frozen
     */
    int ERR_MOBAUTH_USER_FROZEN = 4211;

    /**
     * The session has already been fetched
     */
    int ERR_MOBAUTH_SESSION_ALREADY_FETCHED = 4212;

    /**
     * The product specified is unknown for the user
     */
    int ERR_MOBAUTH_PRODUCT_UNKNOWN = 4213;

    /*****************************
     * Replication errors
     ****************************/

    /**
     * The request ID could not be found
     */
    int ERR_REPLICATION_WRONG_REQUEST_ID = 4400;

    /*****************************
     * GeoIP errors
     ****************************/

    /**
     * The GeoIP DB file is not available
     */
    int ERR_GEOIPDATA_NOT_FOUND = 4401;

    /**
     * Failed to unzip the DB file
     */
    int ERR_GEOIPDATA_UNZIP_FAILED = 4402;

    /**
     * The country was not found in the GeoIP data
     */
    int ERR_COUNTRY_NOT_FOUND = 4403;

    /*****************************
     * Portal Errors
     ****************************/

    /**
     * A folder of the portal could not be determined or accessed
     */
    int ERR_PORTAL_FOLDER_UNKNOWN_OR_NOT_ACCESSIBLE = 4500;


}
