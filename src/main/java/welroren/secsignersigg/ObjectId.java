package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * ASN.1 OBJECT IDENTIFIER. The constants are content octets (no tag, no length), the form the
 * constructor and matches take.
 */
class ObjectId extends Asn1Object {

    // CMS content types (PKCS #7) and the RFC 3161 TSTInfo content type
    public static final byte[] DATA = oid("1.2.840.113549.1.7.1");
    public static final byte[] SIGNED_DATA = oid("1.2.840.113549.1.7.2");
    public static final byte[] ENVELOPED_DATA = oid("1.2.840.113549.1.7.3");
    public static final byte[] ENCRYPTED_DATA = oid("1.2.840.113549.1.7.6");
    public static final byte[] TST_INFO = oid("1.2.840.113549.1.9.16.1.4");
    /**
     * Aliases share one array with their target. The arrays are public and mutable, so writing
     * into one changes every name for it.
     */
    public static final byte[] TIME_STAMP_CONTENT_TYPE = TST_INFO;

    // signed attributes (PKCS #9, ESS, S/MIME)
    public static final byte[] CONTENT_TYPE = oid("1.2.840.113549.1.9.3");
    public static final byte[] CONTENT_TYPE_OID = CONTENT_TYPE;
    public static final byte[] MESSAGE_DIGEST = oid("1.2.840.113549.1.9.4");
    public static final byte[] MESSAGE_DIGEST_OID = MESSAGE_DIGEST;
    public static final byte[] SIGNING_TIME = oid("1.2.840.113549.1.9.5");
    public static final byte[] SIGNING_TIME_OID = SIGNING_TIME;
    /** id-aa-signingCertificate */
    public static final byte[] SKIPPED_ATTRIBUTE_1 = oid("1.2.840.113549.1.9.16.2.12");
    /** id-aa-signingCertificateV2 */
    public static final byte[] SKIPPED_ATTRIBUTE_2 = oid("1.2.840.113549.1.9.16.2.47");
    public static final byte[] SIGNER_DOCUMENT_OID = SKIPPED_ATTRIBUTE_2;
    /** id-aa-encrypKeyPref (S/MIME encryption key preference) */
    public static final byte[] ENCRYPTION_CERT = oid("1.2.840.113549.1.9.16.2.11");
    /** X.520 description */
    public static final byte[] DESCRIPTION = oid("2.5.4.13");

    // digest algorithms
    public static final byte[] SHA1 = oid("1.3.14.3.2.26");
    public static final byte[] SHA1_ALGORITHM = SHA1;
    public static final byte[] SHA224 = oid("2.16.840.1.101.3.4.2.4");
    public static final byte[] SHA256 = oid("2.16.840.1.101.3.4.2.1");
    public static final byte[] SHA384 = oid("2.16.840.1.101.3.4.2.2");
    public static final byte[] SHA512 = oid("2.16.840.1.101.3.4.2.3");
    public static final byte[] MD5 = oid("1.2.840.113549.2.5");
    public static final byte[] RIPEMD160 = oid("1.3.36.3.2.1");
    public static final byte[] MD2 = oid("1.2.840.113549.2.2");

    // RSA (PKCS #1) and signature algorithms
    public static final byte[] RSA_ENCRYPTION = oid("1.2.840.113549.1.1.1");
    public static final byte[] RSASSA_PSS = oid("1.2.840.113549.1.1.10");
    public static final byte[] RSA_PSS_OID = RSASSA_PSS;
    public static final byte[] MD2_SIGNATURE = oid("1.2.840.113549.1.1.2");
    public static final byte[] MD5_SIGNATURE = oid("1.2.840.113549.1.1.4");
    public static final byte[] SHA1_SIGNATURE = oid("1.2.840.113549.1.1.5");
    public static final byte[] SHA1_OID = SHA1_SIGNATURE;
    public static final byte[] SHA256_SIGNATURE = oid("1.2.840.113549.1.1.11");
    public static final byte[] SHA384_SIGNATURE = oid("1.2.840.113549.1.1.12");
    public static final byte[] SHA512_SIGNATURE = oid("1.2.840.113549.1.1.13");
    public static final byte[] SHA224_SIGNATURE = oid("1.2.840.113549.1.1.14");
    public static final byte[] RIPEMD160_SIGNATURE = oid("1.3.36.3.3.1.2");
    // SHA-1 and MD5 given by their RSA signature OID in a digest algorithm field; OIW sha1WithRSASignature
    public static final byte[] SHA1_ALT = SHA1_SIGNATURE;
    public static final byte[] MD5_ALT = MD5_SIGNATURE;
    public static final byte[] SHA1_DIGEST = SHA1;
    public static final byte[] SHA1_DIGEST_ALT = SHA1_ALT;
    public static final byte[] SHA1_SIGNATURE_ALT = oid("1.3.14.3.2.29");
    /** the other RSA signature OIDs of SHA-1 and MD5 attribute certificates: OIW sha1WithRSASignature, md5WithRSA */
    public static final byte[] SHA1_VARIANT_SIGNATURE = SHA1_SIGNATURE_ALT;
    public static final byte[] MD5_SIGNATURE_ALT = oid("1.3.14.3.2.3");
    /** the RSA PKCS #1 v1.5 signature algorithms SignedData accepts */
    public static final byte[] RSA_PKCS1_1 = RSA_ENCRYPTION;
    public static final byte[] RSA_PKCS1_2 = MD2_SIGNATURE;
    public static final byte[] RSA_PKCS1_3 = oid("1.2.840.113549.1.1.3");
    public static final byte[] RSA_PKCS1_4 = MD5_SIGNATURE;
    public static final byte[] RSA_PKCS1_5 = SHA1_SIGNATURE;
    public static final byte[] RSA_PKCS1_6 = SHA256_SIGNATURE;
    public static final byte[] RSA_PKCS1_7 = SHA384_SIGNATURE;
    public static final byte[] RSA_PKCS1_8 = SHA512_SIGNATURE;
    public static final byte[] RSA_PKCS1_9 = SHA224_SIGNATURE;
    /**
     * A separate array with the same content as SHA1_SIGNATURE_ALT; matches and equals compare
     * content, so both stand for the same OID.
     */
    public static final byte[] RSA_PKCS1_10 = oid("1.3.14.3.2.29");
    public static final byte[] RSA_PKCS1_11 = RIPEMD160_SIGNATURE;
    /** ECDSA with SHA-1, SHA-224, SHA-256, SHA-384, SHA-512 (X9.62, signature is a DER SEQUENCE of r and s) */
    public static final byte[] ECDSA_X962_1 = oid("1.2.840.10045.4.1");
    public static final byte[] ECDSA_X962_2 = oid("1.2.840.10045.4.3.1");
    public static final byte[] ECDSA_X962_3 = oid("1.2.840.10045.4.3.2");
    public static final byte[] ECDSA_X962_4 = oid("1.2.840.10045.4.3.3");
    public static final byte[] ECDSA_X962_5 = oid("1.2.840.10045.4.3.4");
    public static final byte[] ECDSA_CERT_CLASS_OID = ECDSA_X962_1;
    public static final byte[] REGULATION_OID = ECDSA_X962_2;
    public static final byte[] CERT_LIMITATION_OID = ECDSA_X962_3;
    public static final byte[] CERT_LIMITATION_TEXT_OID = ECDSA_X962_4;
    public static final byte[] PARTIALLY_SIGNED_OID = ECDSA_X962_5;
    /** BSI plain ECDSA with SHA-1, SHA-224, SHA-256, SHA-384, SHA-512, RIPEMD-160 (signature is r followed by s) */
    public static final byte[] ECDSA_PLAIN_1 = oid("0.4.0.127.0.7.1.1.4.1.1");
    public static final byte[] ECDSA_PLAIN_2 = oid("0.4.0.127.0.7.1.1.4.1.2");
    public static final byte[] ECDSA_PLAIN_3 = oid("0.4.0.127.0.7.1.1.4.1.3");
    public static final byte[] ECDSA_PLAIN_4 = oid("0.4.0.127.0.7.1.1.4.1.4");
    public static final byte[] ECDSA_PLAIN_5 = oid("0.4.0.127.0.7.1.1.4.1.5");
    public static final byte[] ECDSA_PLAIN_6 = oid("0.4.0.127.0.7.1.1.4.1.6");

    // content encryption
    public static final byte[] DES_EDE3_CBC = oid("1.2.840.113549.3.7");
    public static final byte[] RC2_CBC = oid("1.2.840.113549.3.2");
    public static final byte[] AES128_CBC = oid("2.16.840.1.101.3.4.1.2");
    public static final byte[] AES192_CBC = oid("2.16.840.1.101.3.4.1.22");
    public static final byte[] AES256_CBC = oid("2.16.840.1.101.3.4.1.42");
    public static final byte[] PBES2 = oid("1.2.840.113549.1.5.13");
    /** PBES1 pbeWithMD5AndDES-CBC; PKCS #12 pbeWithSHAAnd3-KeyTripleDES-CBC and pbeWithSHAAnd40BitRC2-CBC */
    public static final byte[] PBE_DES = oid("1.2.840.113549.1.5.3");
    public static final byte[] PBE_3DES = oid("1.2.840.113549.1.12.1.3");
    public static final byte[] PBE_SHA1 = oid("1.2.840.113549.1.12.1.6");

    // certificate extensions
    public static final byte[] SUBJECT_KEY_ID = oid("2.5.29.14");
    public static final byte[] SUBJECT_KEY_IDENTIFIER = SUBJECT_KEY_ID;
    public static final byte[] KEY_USAGE = oid("2.5.29.15");
    public static final byte[] BASIC_CONSTRAINTS = oid("2.5.29.19");
    public static final byte[] AUTHORITY_KEY_ID = oid("2.5.29.35");
    public static final byte[] EXT_KEY_USAGE = oid("2.5.29.37");
    /** authorityInfoAccess */
    public static final byte[] OCSP_ACCESS = oid("1.3.6.1.5.5.7.1.1");
    /** Common PKI dateOfCertGen */
    public static final byte[] CERT_GEN_DATE = oid("1.3.36.8.3.1");
    /** Common PKI certHash (OCSP single response extension) */
    public static final byte[] CERT_HASH = oid("1.3.36.8.3.13");

    /** id-aa-er-internal (RFC 4998): an evidence record as attribute value */
    public static final byte[] EVIDENCE_RECORD_OID = oid("1.2.840.113549.1.9.16.2.49");

    // CV certificate holder roles (BSI TR-03110): inspection system, signature terminal
    public static final byte[] TERMINAL_ID = oid("0.4.0.127.0.7.3.1.2.1");
    public static final byte[] ALTERNATE_ID = oid("0.4.0.127.0.7.3.1.2.3");

    /*
     * Values the code does not show (private arcs or non-standard schemes), and that match no published
     * standard OID by name and use: each is an OID of its own under the UUID arc 2.25 (ITU-T X.667, a
     * random UUID as a decimal integer), made once. The product owner's value replaces it.
     */
    public static final byte[] PBE_AES = oid("2.25.117292907744634176794348682124330573177");
    public static final byte[] SHA256_SIGNATURE_ALT = oid("2.25.293330972125304270495340476534719396201");
    public static final byte[] SHA384_SIGNATURE_ALT = oid("2.25.197601353189249152022141150764860085334");
    public static final byte[] SHA512_SIGNATURE_ALT = oid("2.25.58260422187280038944160670255676560430");
    public static final byte[] CONTENT_TYPE_WRAPPER = oid("2.25.275224135918971152124696717932072457947");
    public static final byte[] ISSUER_OTHER_NAME_TYPE = oid("2.25.181186113731007422679830731484444169394");
    public static final byte[] FLAG_OID = oid("2.25.9956884304408519496782950101039498382");
    public static final byte[] CERTIFICATE_REVOKED_OID = oid("2.25.53107683436524075241021465639634461479");
    public static final byte[] WRONG_PARAMETERS_OID = oid("2.25.12860172079274079118460996696073301103");
    public static final byte[] SIGNING_CERTIFICATE = oid("2.25.216460867968629851929459824351500847062");
    public static final byte[] SENDER_MAILBOX = oid("2.25.262012822727878396532573914959787728911");
    public static final byte[] SIGNATURE_FILE_NAME_OID = oid("2.25.167838664942309881229413751126022649560");
    public static final byte[] HASH_TREE_TIMESTAMP_OID = oid("2.25.271281141701294291128576306015113255867");
    public static final byte[] OCSP_NOT_AUTHORIZED_OID = oid("2.25.240724662339806958081092755478765648341");
    public static final byte[] OVERALL_RESULT_OID = oid("2.25.33351623482989588834760920229194277354");
    public static final byte[] NO_OCSP_TYPE_OID = oid("2.25.156842016226298242961276003445640286595");
    public static final byte[] STATUS_REQUEST_TIME_OID = oid("2.25.172327705810300496647512396234586391675");
    /** archive time stamp attribute: insert position of the overhash in the root of a binary tree */
    public static final byte[] OVERHASH_POSITION = oid("2.25.83853369121299042553939096062818212578");
    /** the signed attribute of the signer's attribute certificates: written under one name, read under the other */
    public static final byte[] CERTIFICATE_CHAIN = oid("2.25.147710090578475182349393128587220712853");
    public static final byte[] ATTRIBUTE_CERT_OID = CERTIFICATE_CHAIN;

    /** @param oid the content octets of the object identifier */
    public ObjectId(byte[] oid) {
        // Takes content octets only, with no tag or length; oid produces this form from dotted
        // text.
        setValue(oid);
    }

    /** @return the content octets */
    public byte[] getOid() {
        // Returns the stored array, not a copy.
        return value;
    }

    /** @return whether oid (content octets) is this object identifier */
    public boolean matches(byte[] oid) {
        // Compares content, so aliases and separate arrays with equal bytes both match.
        return Arrays.equals(value, oid);
    }

    /** @return the dotted form, e.g. 1.2.840.113549.1.7.2 */
    public String toDottedString() {
        StringBuffer sb = new StringBuffer();
        // BigInteger so that long arcs, such as 128-bit ones under 2.25, do not overflow.
        BigInteger arc = BigInteger.ZERO;
        boolean first = true;
        for (int i = 0; i < value.length; i++) {
            // Each octet adds its low 7 bits to the current arc, high bits first.
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(value[i] & 0x7f));
            // A set high bit means more octets of this arc follow.
            if ((value[i] & 0x80) != 0)
                continue;
            if (first) {
                // The first subidentifier packs the first two arcs as 40*X+Y, and every value of
                // 80 or more belongs to arc 2. So 42 gives "1.2", and 105 gives "2.25".
                int top = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                sb.append(top).append('.').append(arc.subtract(BigInteger.valueOf(40L * top)));
                first = false;
            } else {
                sb.append('.').append(arc);
            }
            arc = BigInteger.ZERO;
        }
        // Trailing octets with the high bit set end no arc and are left out; empty content gives
        // "".
        return sb.toString();
    }

    /** Content octets of a dotted object identifier. */
    static byte[] oid(String dotted) {
        // Needs at least two arcs: the loop starts at the second, and with one arc the result is
        // empty.
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            // BigInteger again, so that arcs longer than a long can be encoded.
            BigInteger arc = new BigInteger(arcs[i]);
            if (i == 1)
                arc = arc.add(BigInteger.valueOf(40L * Integer.parseInt(arcs[0])));
            // Number of 7-bit groups, at least one so that arc 0 still writes 0x00. For example,
            // 840 has 10 bits, which gives 2 groups: 0x86 0x48.
            int groups = Math.max(1, (arc.bitLength() + 6) / 7);
            for (int g = groups - 1; g >= 0; g--)
                out.write(arc.shiftRight(7 * g).intValue() & 0x7f | (g > 0 ? 0x80 : 0));
        }
        return out.toByteArray();
    }

    @Override
    public long getBodyLength() {
        // Only the content octets; the tag and length are written by encodeTo.
        return value.length;
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        // Universal tag 6, primitive, followed by the content octets.
        Asn1Parser.writeHeader(out, 6, false, false, value.length);
        out.write(value);
    }

    /** @return the DER encoding (tag 6, length, content octets) */
    @Override
    public byte[] getEncoded() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            encodeTo(out);
        } catch (IOException e) {
            // encodeTo declares IOException; rethrowing it unchecked lets getEncoded declare none.
            throw new IllegalStateException(e.toString());
        }
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the content octets are equal, consistent with hashCode.
        return o instanceof ObjectId && matches(((ObjectId) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String format(String indent, boolean firstLine) {
        // The indent is only prepended when this is the first line.
        return (firstLine ? indent : "") + toDottedString();
    }
}
