package welroren.secsignersigg;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Model a validation message. A validation message consists of a integer
 * return code and an optional string value.
 */

class ValidationMessage {
    /**
     * Fixed strings keyed by message code. A leading '@' or '#' is kept as part of the stored
     * string. Several codes share the same string.
     */
    public static HashMap MESSAGES = new HashMap(); // maps message codes to their fixed message strings

    /**
     * -1 marks no code; every constructor sets it.
     */
    private int code = -1;
    /**
     * 0 means no alternative code; only positive values are looked up.
     */
    private int altCode;
    private String text;
    private String prefix;

    static {
        MESSAGES.put(new Integer(1), "certificate_not_valid_before");
        MESSAGES.put(new Integer(2), "certificate_not_valid_after");
        MESSAGES.put(new Integer(3), "time_of_certificate_check");
        MESSAGES.put(new Integer(6000), "<certificate_valid_at_check_time>false</certificate_valid_at_check_time>");
        MESSAGES.put(new Integer(5), "<certificate_valid_at_check_time>true</certificate_valid_at_check_time>");
        MESSAGES.put(new Integer(5000), "certificate_issued_to_pseudonym");
        MESSAGES.put(new Integer(7), "certificate_issuer");
        MESSAGES.put(new Integer(1000), "certificate_subject");
        MESSAGES.put(new Integer(1012), "certificate_subject_profession");
        MESSAGES.put(new Integer(6031), "@<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(6037), "@<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(12), "certificate_type");
        MESSAGES.put(new Integer(6001), "@<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(6002), "@<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(6003), "@<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(13), "certificate_serialnumber");
        MESSAGES.put(new Integer(6004), "@<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(6005), "@<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(6006), "@<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(6007), "@<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(6008), "@<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(20), "@<certificate_valid>true</certificate_valid>");
        MESSAGES.put(new Integer(6009), "<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(6010), "@<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(24), "<certificate_chain_valid>true</certificate_chain_valid>");
        MESSAGES.put(new Integer(6011), "@<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(27), "@<certificate_valid>true</certificate_valid>");
        MESSAGES.put(new Integer(1001), "signature_time");
        MESSAGES.put(new Integer(5002), "@<signature_time>unkown</signature_time>");
        MESSAGES.put(new Integer(30), "signature_format");
        MESSAGES.put(new Integer(31), "signature_format");
        MESSAGES.put(new Integer(32), "signature_format");
        MESSAGES.put(new Integer(34), "signature_format");
        MESSAGES.put(new Integer(35), "<document_match>true</document_match>");
        MESSAGES.put(new Integer(6021), "<document_match>false</document_match>");
        MESSAGES.put(new Integer(6027), "@<hash_algorithm_valid>false</hash_algorithm_valid>");
        MESSAGES.put(new Integer(6029), "@<encrypt_algorithm_valid>false</encrypt_algorithm_valid>");
        MESSAGES.put(new Integer(1002), "certificate_class");
        MESSAGES.put(new Integer(5003), "certificate_limitation");
        MESSAGES.put(new Integer(1003), "timestamp_time");
        MESSAGES.put(new Integer(33), "<timestamp_time_match>true</timestamp_time_match>");
        MESSAGES.put(new Integer(6012), "<timestamp_time_match>false</timestamp_time_match>");
        MESSAGES.put(new Integer(4000), "<ocsp_status>ok</ocsp_status>");
        MESSAGES.put(new Integer(5004), "ocsp_revocation_date");
        MESSAGES.put(new Integer(6013), "<ocsp_revocation_before_check_date>true</ocsp_revocation_before_check_date>");
        MESSAGES.put(new Integer(5005), "<ocsp_revocation_after_check_date>true</ocsp_revocation_after_check_date>");
        MESSAGES.put(new Integer(6014), "@<ocsp_check_valid>false</ocsp_check_valid>");
        MESSAGES.put(new Integer(6015), "<ocsp_status>unkown</ocsp_status>");
        MESSAGES.put(new Integer(6016), "@<ocsp_check_valid>false</ocsp_check_valid>");
        MESSAGES.put(new Integer(6024), "@<ocsp_check_valid>false</ocsp_check_valid>");
        MESSAGES.put(new Integer(6033), "@<ocsp_check_valid>false</ocsp_check_valid>");
        MESSAGES.put(new Integer(6034), "@<ocsp_check_valid>false</ocsp_check_valid>");
        MESSAGES.put(new Integer(6035), "@<ocsp_check_valid>false</ocsp_check_valid>");
        MESSAGES.put(new Integer(6036), "@<ocsp_check_valid>false</ocsp_check_valid>");
        MESSAGES.put(new Integer(5006), "@<ocsp_check_performed>false</ocsp_check_performed>");
        MESSAGES.put(new Integer(1004), "ocsp_check_time");

        MESSAGES.put(new Integer(4004), "<crl_status_valid>true</crl_status_valid>");
        MESSAGES.put(new Integer(6026), "@<crl_status_valid>false</crl_status_valid>");

        MESSAGES.put(new Integer(4005), "ers_first_timestamp_time");
        MESSAGES.put(new Integer(6028), "<ers_valid>false</ers_valid>");
        MESSAGES.put(new Integer(70), "hash_tree_hash");

        MESSAGES.put(new Integer(1013), "ers_timestamp_details");

        MESSAGES.put(new Integer(6017), "<signature_valid>false</signature_valid>");
        MESSAGES.put(new Integer(6030), "<sig_not_qual_error>true</sig_not_qual_error>");
        MESSAGES.put(new Integer(6032), "<sig_lacks_non_repudiation_error>true</sig_lacks_non_repudiation_error>");
        MESSAGES.put(new Integer(4001), "<signature_valid>true</signature_valid>");

        MESSAGES.put(new Integer(1005), "document_filename");
        MESSAGES.put(new Integer(1014), "document_filename_according_to_signer");
        MESSAGES.put(new Integer(1006), "signature_filename");
        MESSAGES.put(new Integer(1007), "signature_check_time");
        MESSAGES.put(new Integer(5007), "signers_pseudonym");
        MESSAGES.put(new Integer(51), "signature_hash_algorithm");
        MESSAGES.put(new Integer(52), "key_length");

        MESSAGES.put(new Integer(2000), "#signature_details");
        MESSAGES.put(new Integer(2001), "#timestamp_details");
        MESSAGES.put(new Integer(2002), "#signature_certificate_chain_details");
        MESSAGES.put(new Integer(2003), "#attribute_certificate_chain_details");
        MESSAGES.put(new Integer(2004), "#signer_details");
        MESSAGES.put(new Integer(2005), "#ocsp_details");
        MESSAGES.put(new Integer(2006), "#result");
        MESSAGES.put(new Integer(2007), "#crl_details");
        MESSAGES.put(new Integer(2008), "#ers_details");

        MESSAGES.put(new Integer(6018), "signature_validation_details");

        MESSAGES.put(new Integer(53), "signature_validation_details");
        MESSAGES.put(new Integer(6019), "signature_validation_details");

        MESSAGES.put(new Integer(1008), "document_filesize");
        MESSAGES.put(new Integer(1015), "document_hash_algorithm");
        MESSAGES.put(new Integer(1009), "component_version");

        MESSAGES.put(new Integer(4002), "<time_stamp_for_sig_valid>true</time_stamp_for_sig_valid>");
        MESSAGES.put(new Integer(6020), "<time_stamp_for_sig_valid>false</time_stamp_for_sig_valid>");

        MESSAGES.put(new Integer(4008), "<time_stamp_for_doc_valid>true</time_stamp_for_doc_valid>");
        MESSAGES.put(new Integer(6041), "<time_stamp_for_doc_valid>false</time_stamp_for_doc_valid>");

        MESSAGES.put(new Integer(1010), "certificate_note");

        MESSAGES.put(new Integer(4003), "<certificate_valid>true</certificate_valid>");
        MESSAGES.put(new Integer(6022), "<certificate_valid>false</certificate_valid>");
        MESSAGES.put(new Integer(6025), "<certificate_valid>false</certificate_valid>");

        MESSAGES.put(new Integer(4007), "<evidence_record_valid>true</evidence_record_valid>");
        MESSAGES.put(new Integer(6038), "<evidence_record_valid>false</evidence_record_valid>");

        MESSAGES.put(new Integer(5009), "<pdf_document_changed_after_signature>true</pdf_document_changed_after_signature>");
    }

    /**
     * Create a ValidationMessage containing a code (message id) and a special
     * string
     * 
     * @param code
     *            message id
     * @param s
     *            special string
     */
    public ValidationMessage(int code, String s) {
        this.code = code;
        this.text = s;
    }

    /**
     * Create a ValidationMessage containing a prefix and a code (message id)
     * 
     * @param prefix
     *            prefix put before the looked-up message
     * @param code
     *            message id
     */
    public ValidationMessage(String prefix, int code) {
        this.prefix = prefix;
        this.code = code;

    }

    /**
     * Create a ValidationMessage containing a code (message id) only
     * 
     * @param code
     *            message id
     */
    public ValidationMessage(int code) {
        this(code, (String) null);
    }

    /**
     * Create a ValidationMessage containing a code (message id) with alternative
     * value
     * 
     * @param code
     *            id
     * @param code2
     *            alternative id
     */
    public ValidationMessage(int code, int code2) {
        this.code = code;
        this.altCode = code2;
    }

    /**
     * Create a ValidationMessage containing a code (message id) and a time
     * 
     * @param code
     *            message id
     * @param t
     *            time
     */
    public ValidationMessage(int code, Date t) {
        this.code = code;
        // Uses the default locale and time zone; a null date would fail here.
        DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
        text = formatter.format(t);
    }

    /**
     * Get the locative message for a given message id
     * 
     * @param code
     *            message id
     * @return string containing the locative message, or "undefined"
     */
    private final String lookupMessage(int code) {
        String msg = VerificationMessages.getMessage(60000000 + code);
        if (null == msg)
            return "undefined";
        return null == prefix ? msg : prefix + msg;
    }

    /**
     * Get the descriptive message string of the current <code>ValidationMessage</code>
     * 
     * @returns the descriptive message string of the current
     *          <code>ValidationMessage</code>
     */
    public String getMessage() {
        return lookupMessage(code);
    }

    /**
     * Get the descriptive data string of the current <code>ValidationMessage</code>
     * 
     * @returns the descriptive data string of the current
     *          <code>ValidationMessage</code>
     */
    public String getDisplayText() {
        // An alternative code takes priority over the text; with neither set the result is null.
        return altCode > 0 ? lookupMessage(altCode) : text;
    }

    /**
     * Get the message code of the current <code>ValidationMessage</code>
     * 
     * @returns the message code of the current <code>ValidationMessage</code>
     */
    public int getCode() {
        return code;
    }

    /**
     * Is the current <code>ValidationMessage</code> a fail message?
     * 
     * @returns <code>true</code> if the stored message is a failed one,
     *          otherwise <code>false</code>
     */
    public boolean isFailed() {
        // Only code 14 counts as failed; the 6000 range codes do not.
        return (code == 14);
    }

    /**
     * Is the current <code>ValidationMessage</code> a detailed one?
     * 
     * @returns <code>true</code> if the stored message is a detailed one,
     *          otherwise <code>false</code>
     */
    public boolean isDetailLevel() {
        // Covers 2000 to 3999, so every check level code is also a detail level code.
        return (code >= 2000 && code < 4000);
    }

    /**
     * Is the current <code>ValidationMessage</code> a check result?
     * 
     * @returns <code>true</code> if the stored message is a check result,
     *          otherwise <code>false</code>
     */
    public boolean isCheckLevel() {
        return (code >= 3000 && code < 4000);
    }

    /**
     * Is the current <code>ValidationMessage</code> a warning?
     * 
     * @returns always <code>false</code>
     */
    public boolean isWarning() {
        return false;
    }

    /**
     * Get the background color for the current <code>ValidationMessage</code>
     * 
     * @returns the background color for the current <code>ValidationMessage</code>
     */
    public String getRowColor() {
        if (code < 1000)
            return "FFFFFF";
        if (code < 2000)
            return "eaefff";
        if (code < 3000)
            return "bec7ff";
        if (code < 4000)
            return "bec7ff";
        if (code < 5000)
            return "c8fdcd";
        if (code < 6000)
            return "dce455";
        if (code < 7000)
            return "ffafaf";
        return "FFFFFF";
    }

    /**
     * Get the cell color for the current <code>ValidationMessage</code>
     * 
     * @returns the cell color for the current <code>ValidationMessage</code>
     */
    public String getCellColor() {
        if (code < 5000)
            return "eaefff";
        if (code < 6000)
            return "dce455";
        if (code < 7000)
            return "ffafaf";
        return "FFFFFF";
    }

    /**
     * Get the fixed message for the current <code>ValidationMessage</code>
     * 
     * @returns the fixed message for the current <code>ValidationMessage</code>
     */
    public String getFixedMessage() {
        Integer icode = new Integer(code);

        if (MESSAGES.containsKey(icode))
            return (String) MESSAGES.get(icode);

        return null;
    }
}
