/*
 * Builds, parses and checks XML-DSig signatures that carry XAdES qualifying properties, working on
 * an in-memory element tree. One path builds a signature: the building constructor creates the
 * Signature skeleton, addReference and the add* methods fill it, and sign writes the signature
 * value and key info. The other path parses: the parsing constructors read SignedInfo,
 * SignatureValue, KeyInfo and QualifyingProperties, and verify then recomputes the SignedInfo
 * digest and every reference digest. An Id-to-element map and a reference list are built lazily on
 * first use and shared by both paths. computeDigest does all canonical serialisation and hashing.
 */
package welroren.secsignersigg;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * Holds one Signature element and the state derived from it. The prefix fields start with defaults
 * and are replaced by the prefixes found when parsing. The verification result is cached until
 * reset is called.
 */
class XmlSignature {

    /**
     * Root Signature element. Each lookup of SignatureValue, KeyInfo and Object starts here, and
     * its root is the tree indexed by getIdMap.
     */
    private Element signatureElement;
    /**
     * Optional shared evaluation context. When its namespace context is the indexed root, indexIds
     * reuses the descendant list it caches.
     */
    private VariableContext xmlContext;
    private Element signedInfo;
    /**
     * XAdES QualifyingProperties element: found inside an Object when parsing, built when signing.
     * It stays null for a parsed signature without one, and the XAdES accessors then return null
     * or empty results.
     */
    private Element qualifyingProperties;
    /**
     * Raw signature bytes: Base64-decoded when parsing, given directly to sign when building.
     */
    private byte[] signatureValue;
    /**
     * XmlDsigReference objects in SignedInfo order. The list is filled lazily by parseReferences
     * and appended to by addReference.
     */
    private ArrayList references;
    /**
     * Maps each Id value found in the document to its element. It is built once by indexIds and
     * read by reference resolution and RetrievalMethod lookup.
     */
    private HashMap idMap;
    private String dsigPrefix;
    private String xadesPrefix = "xades";
    private String ansiX962sigPrefix = "ecdsa";
    private String xpathPrefix = "dsig-xpath";
    /**
     * Concatenated canonical bytes of all references, as hashed during the last full verify run.
     */
    private byte[] canonicalData;
    /**
     * Charset used for every text conversion and for the canonical output that gets hashed.
     */
    private String encoding = "UTF-8";
    /**
     * Set only at the end of a complete verify run. While it is true, verify returns the cached
     * result of the two flags below.
     */
    private boolean verified;
    private boolean signatureValid;
    private boolean referencesValid;
    private Certificate signerCert;
    private Certificate issuerCert;
    /**
     * Cached digest engine resolved from SignatureMethod. The same instance is reset and reused by
     * every computeDigest call that receives it.
     */
    private DigestEngine signatureAlgorithm;
    /**
     * Space-separated messages about KeyValue contents that disagree with the signer certificate.
     * Once it is non-null, verify fails straight away without any cryptographic check.
     */
    private String errorMessage = null;

    private XmlSignature() {
    }

    /**
     * Parses the signature found by an XPath below the given element. No evaluation context is
     * stored, so Id indexing always walks the tree itself.
     */
    public XmlSignature(Element sig, String slctSignature) throws ParseException {
        this();
        signatureElement = XPathEvaluator.selectElement(sig, slctSignature);
        if (null == signatureElement) {
            throw new ParseException("The XPath \"" + slctSignature + "\" did not select any element node.", 0);
        }
        parseSignature(signatureElement);
    }

    /**
     * The context is stored before parseSignature runs, so the Id indexing done during parsing can
     * use the context's cached descendant list.
     */
    public XmlSignature(Element signature, VariableContext xmlContext) throws ParseException {
        this();
        signatureElement = signature;
        this.xmlContext = xmlContext;
        parseSignature(signature);
    }

    /**
     * Builds an unsigned skeleton. The namespace argument is used as the dsig prefix ("dsig" if
     * null). The id becomes the Signature Id and the Target of the qualifying properties; if it is
     * null, a time-based id is generated.
     */
    public XmlSignature(String namespace, String id, DigestEngine hash, String algo, Date claimedSigningTime) throws ParseException {
        this();
        if (namespace == null)
            dsigPrefix = "dsig";
        else {
            dsigPrefix = namespace;
        }
        signedInfo = new Element(dsigPrefix, "SignedInfo");

        Element canonicalizationMethod = new Element(dsigPrefix, "CanonicalizationMethod");
        // Canonicalization is always exclusive C14N; parseCanonicalization maps this URI to false,
        // and that value selects output mode 3 in computeDigest.
        canonicalizationMethod.setAttribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
        signedInfo.addChild(canonicalizationMethod);

        Element signatureMethod = new Element(dsigPrefix, "SignatureMethod");
        // Any algo other than "rsa", ignoring case, gets the ECDSA URI supplied by the digest
        // engine. For example, "RSA" with a SHA-1 engine gives the engine's RSA-SHA1 URI.
        signatureMethod.setAttribute("Algorithm",
                algo.equalsIgnoreCase("rsa") ? hash.getRsaSha1Uri() : hash.getEcdsaSha1Uri());
        signedInfo.addChild(signatureMethod);

        Element propElem = null;
        String sigID;
        if (id != null) {
            sigID = id;
        } else {
            sigID = generateId("XmlDSig");
        }

        // dsigPrefix must already be set at this point, because buildQualifyingProperties also
        // writes it onto QualifyingProperties.
        qualifyingProperties = buildQualifyingProperties(sigID, claimedSigningTime);
        signatureElement = new Element(dsigPrefix, "Signature");

        // Attaches each prefix used in this tree, paired with its namespace URI, to the Signature
        // element.
        signatureElement.setAttributeValue(dsigPrefix, "http://www.w3.org/2000/09/xmldsig#");
        signatureElement.setAttributeValue(ansiX962sigPrefix, "http://www.w3.org/2001/04/xmldsig-more#");
        signatureElement.setAttributeValue(xadesPrefix, "http://uri.etsi.org/01903/v1.3.2#");
        signatureElement.setAttributeValue(xpathPrefix, "http://www.w3.org/2002/06/xmldsig-filter2");

        signatureElement.setAttribute("Id", sigID);
        // Child order is SignedInfo, SignatureValue, KeyInfo, Object. SignatureValue and KeyInfo
        // stay empty until sign fills them by name, and references are appended to SignedInfo
        // later by addReference.
        signatureElement.addChild(signedInfo);
        Element sigValueParent = new Element(dsigPrefix, "SignatureValue");
        signatureElement.addChild(sigValueParent);
        Element keyInfoParent = new Element(dsigPrefix, "KeyInfo");
        signatureElement.addChild(keyInfoParent);

        Element qualifPropElem = new Element(dsigPrefix, "Object");
        qualifPropElem.addChild(qualifyingProperties);
        signatureElement.addChild(qualifPropElem);
    }

    /**
     * Rebuilds idMap from every element below the given node that yields a non-null
     * getNamespaceUri("Id") value. If two elements share an Id, the one later in the descendant
     * list wins, because HashMap.put replaces the earlier entry.
     */
    private final void indexIds(ElementBase signElement) {
        if (idMap == null)
            idMap = new HashMap();
        else
            idMap.clear();
        NodeSet depthFirstList = null;
        // The cached "DepthFirstList" is used, or created and stored, only when the context's
        // namespace context is this very element. Otherwise the descendants are collected again on
        // every call.
        if (xmlContext != null && xmlContext.getNamespaceContext() == signElement) {
            depthFirstList = xmlContext.getVariable("DepthFirstList");
            if (depthFirstList == null) {
                depthFirstList = signElement.getDescendants();
                xmlContext.bindVariable("DepthFirstList", depthFirstList);
            }
        }
        if (depthFirstList == null)
            depthFirstList = signElement.getDescendants();
        for (Iterator it = depthFirstList.iterator(); it.hasNext();) {
            Node node = (Node) it.next();
            if (node instanceof Element) {
                Element elem = (Element) node;
                String id = elem.getNamespaceUri("Id");
                if (null != id)
                    idMap.put(id, elem);
            }
        }
    }

    /**
     * Does nothing once references exists. It throws when SignedInfo has no Reference child, and
     * each XmlDsigReference gets the shared Id map to resolve its URI.
     */
    private final void parseReferences() throws ParseException {
        if (references == null) {
            // The list is assigned before the lookup can fail. A failed parse therefore leaves an
            // empty list in place rather than null, and getReferences returns that list.
            references = new ArrayList();
            Element[] referenceElems = signedInfo.findChildren(null, "Reference");
            if (null == referenceElems) {
                throw new ParseException("Reference not found in SignedInfo", 0);
            }
            for (int i = 0; i < referenceElems.length; i++) {
                Element referenceElem = referenceElems[i];
                XmlDsigReference ref = new XmlDsigReference(referenceElem, dsigPrefix, getIdMap());
                references.add(ref);
            }
        }
    }

    /**
     * Reads the parts of a Signature in a fixed order: SignedInfo, optional QualifyingProperties,
     * SignatureValue, KeyInfo and the signer certificate, then the cross-check of KeyValue against
     * that certificate. A missing required part throws a ParseException; KeyValue mismatches are
     * only collected through addError.
     */
    private final void parseSignature(Element sig) throws ParseException {
        signedInfo = sig.getChild(null, "SignedInfo");
        if (null == signedInfo) {
            throw new ParseException("SignedInfo not found in Signature", 0);
        }
        // The dsig prefix is taken from SignedInfo. resolveSignatureAlgorithm and
        // canonicalSignedInfo later look up children under this prefix.
        dsigPrefix = signedInfo.getPrefix();

        // With exactly one Object, its QualifyingProperties is taken (possibly null). With
        // several, the first Object that has such a child wins.
        Element[] objElems = sig.findChildren(null, "Object");
        if (objElems != null) {
            if (objElems.length == 1)
                qualifyingProperties = objElems[0].getChild(null, "QualifyingProperties");
            else {
                for (int i = 0; i < objElems.length; i++) {
                    if (objElems[i].hasChild("QualifyingProperties")) {
                        qualifyingProperties = objElems[i].getChild(null, "QualifyingProperties");
                        break;
                    }
                }
            }
        }
        if (qualifyingProperties != null) {
            xadesPrefix = qualifyingProperties.getPrefix();
        }

        Element sigValElem = sig.getChild(null, "SignatureValue");
        if (null == sigValElem) {
            throw new ParseException("SignatureValue not found in Signature", 0);
        }
        String signatureValue = sigValElem.getText();
        if (null == signatureValue) {
            throw new ParseException("SignatureValue has no content", 0);
        }
        // The decoded bytes are kept raw; verify interprets them as an RSA integer or as r and s
        // concatenated, depending on the certificate's key type.
        this.signatureValue = Base64Codec.decode(signatureValue);

        Element keyInfoElem = sig.getChild(null, "KeyInfo");
        if (null == keyInfoElem) {
            throw new ParseException("KeyInfo not found in Signature", 0);
        }

        // parseKeyInfo returns null only when KeyInfo has no X509Data at all; only then is a
        // RetrievalMethod followed.
        signerCert = parseKeyInfo(keyInfoElem);
        if (null == signerCert) {
            Element retrMthd = keyInfoElem.getChild(null, "RetrievalMethod");
            if (null == retrMthd) {
                throw new ParseException("Neither X509Data nor RetrievalMethod found in KeyInfo", 0);
            }
            String uri = retrMthd.getNamespaceUri("URI");
            if (null == uri) {
                throw new ParseException("No URI found in RetrievalMethod of KeyInfo", 0);
            }
            // A same-document reference such as "#KeyInfo-1" becomes "KeyInfo-1", which is the
            // form used as a key in the Id map.
            if (uri.startsWith("#")) {
                uri = uri.substring(1);
            }

            Element referencedKeyInf = (Element) getIdMap().get(uri);
            if (null == referencedKeyInf) {
                throw new ParseException("No element node found with ID given in RetrievalMethod of KeyInfo "
                        + uri, 0);
            }

            signerCert = parseKeyInfo(referencedKeyInf);

            if (null == signerCert) {
                throw new ParseException("No X509Data found in element node with ID " + uri
                        + " given in RetrievalMethod of KeyInfo.", 0);
            }
        }
        // The KeyValue cross-check below only compares values. Absent optional parts are logged at
        // debug level, while malformed or differing values go to addError and make verify fail.
        if (null != signerCert) {
            Element o = keyInfoElem.getChild(null, "KeyValue");
            if (null == o) {
                Log.debug("KeyValue" + getMessage(61010100) + "KeyInfo");
            } else {
                Element rsaKeyValueElem = o.getChild(null, "RSAKeyValue");
                if (null == rsaKeyValueElem) {
                    Element ecdsaKeyValueElem = o.getChild(null, "ECDSAKeyValue");
                    if (null == ecdsaKeyValueElem) {
                        Log.debug("ECDSAKeyValue/RSAKeyValue" + getMessage(61010100) + "KeyValue");
                    } else {
                        Element domainParameters = ecdsaKeyValueElem.getChild(null, "DomainParameters");
                        if (null == domainParameters) {
                            Log.debug("DomainParameters" + getMessage(61010100) + "ECDSAKeyValue");
                        } else {
                            Element namedCurve = domainParameters.getChild(null, "NamedCurve");
                            if (null == namedCurve) {
                                if (null == domainParameters.getChild(null, "ExplicitParams")) {
                                    Log.debug("NamedCurve/ExplicitParams"
                                            + getMessage(61010100)
                                            + "DomainParameters");
                                } else {
                                    Log.info("Explicit parameters for ECCDSA key will not be checked.");
                                }
                            } else {
                                Attribute attr = namedCurve.getAttribute("URN");
                                if (null == attr) {
                                    addError("URN" + getMessage(61010100) + "NamedCurve");
                                } else {
                                    String curveURN = attr.getValue(true);
                                    // The "urn:oid:" prefix is matched ignoring case, and the
                                    // dotted OID after it is compared exactly. For example,
                                    // "URN:OID:1.2.3" is compared as "1.2.3".
                                    if (curveURN == null ||
                                            !curveURN.toLowerCase().startsWith("urn:oid:")) {
                                        addError(getMessage(61010105, "URN") + curveURN);
                                    } else {
                                        byte[] signerOidByte = signerCert.getEcKey().getCurve()
                                                .getOidBytes();
                                        // A curve with no OID bytes yields an empty string, so any
                                        // URN that carries an OID is reported as a mismatch.
                                        String signerOid = signerOidByte == null ? "" :
                                                new ObjectId(signerOidByte).toDottedString();
                                        if (!signerOid.equals(curveURN.substring("urn:oid:".length()))) {
                                            addError("URN" + getMessage(61010101) + "NamedCurve" +
                                                    getMessage(61010104, "URN"));
                                        }
                                    }
                                }
                            }
                        }
                        Element publicKey = ecdsaKeyValueElem.getChild(null, "PublicKey");
                        if (null == publicKey) {
                            Log.debug("PublicKey" + getMessage(61010100) + "ECDSAKeyValue");
                        } else {
                            Element x = publicKey.getChild(null, "X");
                            if (null == x) {
                                Log.debug("X" + getMessage(61010100) + "PublicKey");
                            } else {
                                Attribute valueAttr = x.getAttribute("Value");
                                if (null == valueAttr) {
                                    addError("Value" + getMessage(61010100) + "X");
                                } else {
                                    String xBase64 = valueAttr.getValue(true);

                                    // The Value text is parsed as a base-10 integer, matching the
                                    // decimal form that sign writes. Null or unparsable text
                                    // leaves xBig null, and that is reported as a bad value.
                                    BigInteger xBig = null;
                                    try {
                                        if (xBase64 != null) {
                                            xBig = new BigInteger(xBase64);
                                        }
                                    } catch (Exception x0) {
                                    }
                                    if (xBig == null) {
                                        addError(getMessage(61010105, "Value") + xBase64);
                                    } else {
                                        // Only exact equality with the certificate's affine X
                                        // coordinate passes; Y below is checked the same way.
                                        int comp = xBig.compareTo(signerCert.getEcKey().getX());
                                        if (comp != 0) {
                                            addError("Value" + getMessage(61010101) + "X"
                                                    + getMessage(61010104, "Value"));
                                        }
                                    }
                                }
                            }

                            Element y = publicKey.getChild(null, "Y");
                            if (null == y) {
                                Log.debug("Y" + getMessage(61010100) + "PublicKey");
                            } else {
                                Attribute valueAttr = y.getAttribute("Value");
                                if (null == valueAttr) {
                                    addError("Value" + getMessage(61010100) + "Y");
                                } else {
                                    String yBase64 = valueAttr.getValue(true);

                                    BigInteger yBig = null;
                                    try {
                                        if (yBase64 != null) {
                                            yBig = new BigInteger(yBase64);
                                        }
                                    } catch (Exception x0) {
                                    }
                                    if (yBig == null) {
                                        addError(getMessage(61010105, "Value") + yBase64);
                                    } else {
                                        int comp = yBig.compareTo(signerCert.getEcKey().getY());
                                        if (comp != 0) {
                                            addError("Value" + getMessage(61010101) + "Y"
                                                    + getMessage(61010104, "Value"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The RSA branch compares the Base64 Modulus and Exponent with the
                    // certificate's values as unsigned byte strings.
                    Element modulusElem = rsaKeyValueElem.getChild(null, "Modulus");
                    if (null == modulusElem) {
                        Log.debug("Modulus" + getMessage(61010100) + "RSAKeyValue");
                    } else {
                        String modulus = modulusElem.getText();
                        if (null == modulus) {
                            Log.debug("Modulus" + getMessage(61010101) + "RSAKeyValue" +
                                    getMessage(61010102));
                        } else {
                            byte[] modulusCert = signerCert.getModulus();
                            if (null == modulusCert) {
                                addError("Modulus" + getMessage(61010103));
                            } else {
                                byte[] modulusRaw = Base64Codec.decode(modulus);
                                // Leading zero bytes are stripped on both sides before comparing.
                                // For example, a modulus encoded as 00 C3 … equals one encoded as
                                // C3 …, since a DER integer with a high first bit carries an extra
                                // zero byte.
                                boolean equal = ByteUtil.areEqual(
                                        ByteUtil.stripLeadingZeros(modulusRaw), ByteUtil.stripLeadingZeros(modulusCert));
                                if (!equal) {
                                    addError("Modulus" + getMessage(61010101) +
                                            "RSAKeyValue" + getMessage(61010104, "modulus"));
                                }
                            }
                        }
                    }

                    Element exponentElem = rsaKeyValueElem.getChild(null, "Exponent");
                    if (null == exponentElem) {
                        Log.debug("Exponent" + getMessage(61010100) + "RSAKeyValue");
                    } else {
                        String exponent = exponentElem.getText();
                        if (null == exponent) {
                            Log.debug("Exponent" + getMessage(61010101) + "RSAKeyValue" +
                                    getMessage(61010102));
                        } else {
                            byte[] exponentCert = signerCert.getPublicExponent();
                            if (null == exponentCert) {
                                addError("Exponent" + getMessage(61010103));
                            } else {
                                byte[] exponentRaw = Base64Codec.decode(exponent);
                                boolean equal = ByteUtil.areEqual(
                                        ByteUtil.stripLeadingZeros(exponentRaw), ByteUtil.stripLeadingZeros(exponentCert));
                                if (!equal) {
                                    addError("Exponent" + getMessage(61010101) +
                                            "RSAKeyValue" + getMessage(61010104, "exponent"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins messages with a single space. For example, adding "A" and then "B" gives "A B".
     */
    private final void addError(String s) {
        errorMessage = (null == errorMessage ? "" : errorMessage + " ") + s;
    }

    private final String getMessage(int code) {
        return VerificationMessages.getMessage(code);
    }

    private final String getMessage(int code, String p1) {
        return VerificationMessages.getMessage(code, p1);
    }

    /**
     * Builds QualifyingProperties > SignedProperties, which holds SignedSignatureProperties
     * (SigningTime, an empty SigningCertificate, an implied policy) and SignedDataObjectProperties
     * (a text/xml MimeType), plus an empty UnsignedProperties. addSigningCertificate and
     * addCertifiedRoles later fill the SignedSignatureProperties children.
     */
    private final Element buildQualifyingProperties(String sigId, Date claimedSigningTime) throws ParseException {
        Element signedPropElem = new Element(xadesPrefix, "SignedProperties");
        // SignedProperties gets its own generated Id. canonicalSignedInfo and
        // buildTransformedNodes read this Id to add a reference to it.
        signedPropElem.setAttribute("Id", generateId("SignedProps"));

        Element signedSigPropElem = new Element(xadesPrefix, "SignedSignatureProperties");
        Element signingTime = new Element(xadesPrefix, "SigningTime");
        String xmlDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(claimedSigningTime);
        // The Z pattern yields an offset such as "+0100". Cutting the last two characters and
        // adding ":00" turns "…:26+0100" into "…:26+01:00", a form that getSigningTime can parse
        // back.
        xmlDate = xmlDate.substring(0, xmlDate.length() - 2) + ":00";
        signingTime.addNode(new XmlTextNode(xmlDate));

        // Left empty here; addSigningCertificate appends a Cert child to it.
        Element signingCert = new Element(xadesPrefix, "SigningCertificate");

        Element sigPolicyElem = new Element(xadesPrefix, "SignaturePolicyIdentifier");

        Element implied = new Element(xadesPrefix, "SignaturePolicyImplied");
        sigPolicyElem.addChild(implied);

        Element dataObjFormatElem = new Element(xadesPrefix, "DataObjectFormat");
        Element mimeTypeElem = new Element(xadesPrefix, "MimeType");
        dataObjFormatElem.addChild(mimeTypeElem);
        mimeTypeElem.addNode(new XmlTextNode("text/xml"));
        dataObjFormatElem.setAttribute("ObjectReference", "");

        Element signedDataObjPropElem = new Element(xadesPrefix, "SignedDataObjectProperties");

        signedSigPropElem.addChild(signingTime);
        signedSigPropElem.addChild(signingCert);
        signedSigPropElem.addChild(sigPolicyElem);

        signedPropElem.addChild(signedSigPropElem);

        signedDataObjPropElem.addChild(dataObjFormatElem);
        signedPropElem.addChild(signedDataObjPropElem);

        Element qualifProps = new Element(xadesPrefix, "QualifyingProperties");
        qualifProps.addChild(signedPropElem);
        Element unsignedProps = new Element(xadesPrefix, "UnsignedProperties");
        qualifProps.addChild(unsignedProps);

        qualifProps.setAttributeValue(xadesPrefix, "http://uri.etsi.org/01903/v1.3.2#");
        qualifProps.setAttributeValue(dsigPrefix, "http://www.w3.org/2000/09/xmldsig#");
        qualifProps.setAttributeValue(ansiX962sigPrefix, "http://www.w3.org/2001/04/xmldsig-more#");

        // Points back to the Signature element through its Id, e.g. "#XmlDSig-…".
        qualifProps.setAttribute("Target", "#" + sigId);
        return qualifProps;
    }

    /**
     * Creates a reference and appends its element to SignedInfo. A non-empty uri is treated as an
     * Id and prefixed with "#"; an empty uri is kept as "", which refers to the whole document.
     */
    public void addReference(String uri, DigestEngine hash, boolean includeComments, XPathTransformFilter[] xpathTransformFilters) throws ParseException {
        if (uri.length() > 0) {
            uri = "#" + uri;
        }
        // The root of the tree holding SignedInfo is passed as the document to resolve against.
        // Callers attach the Signature element to its document before adding references so that
        // this root is the document root.
        XmlDsigReference ref = new XmlDsigReference(signedInfo.getRoot(), uri, dsigPrefix, hash, includeComments,
                xpathTransformFilters, false, getIdMap());
        // The list is appended before the element is added to SignedInfo. On the first call
        // getReferences parses SignedInfo, finds no Reference, keeps an empty list and logs;
        // adding the element first would make that parse pick it up and store it twice.
        getReferences().add(ref);
        signedInfo.addChild(ref.getReferenceElement());
    }

    /**
     * The index is built only on the first call, over the root of the Signature's tree. Elements
     * attached later are absent unless put explicitly, as canonicalSignedInfo and
     * buildTransformedNodes do for SignedProperties.
     */
    public HashMap getIdMap() {
        if (idMap == null)
            indexIds(signatureElement.getRoot());
        return idMap;
    }

    /**
     * May return an empty or partly filled list when SignedInfo cannot be parsed; the failure is
     * only logged.
     */
    public List getReferences() {
        if (references == null) {
            try {
                parseReferences();
            } catch (ParseException x) {
                Log.debug("cannot parse references of XmlSignature: " + x.getMessage());
            }
        }
        return references;
    }

    private final Iterator referenceIterator() {
        return getReferences().iterator();
    }

    /**
     * Returns the digest of the canonical SignedInfo under the signature algorithm, not the
     * canonical bytes themselves.
     */
    public byte[] getCanonicalSignedInfo(boolean withComments) throws ParseException {
        return canonicalSignedInfo(withComments, (DigestEngine) null);
    }

    /**
     * Hashes the canonical SignedInfo with the given engine, or with the one named by
     * SignatureMethod when hash is null. When withComments is true, it first adds a reference to
     * SignedProperties and computes and stores the digest of every reference.
     */
    private final byte[] canonicalSignedInfo(boolean withComments, DigestEngine hash) throws ParseException {
        if (withComments) {
            // This branch needs qualifyingProperties containing a SignedProperties element with an
            // Id, as the building constructor creates.
            Element signedProperties = qualifyingProperties.getChild(xadesPrefix, "SignedProperties");
            String signedPropURI = signedProperties.getNamespaceUri("Id");
            getIdMap().put(signedPropURI, signedProperties);
            // The SignedProperties reference is always digested with a new CertDecoder engine,
            // whatever engine is used elsewhere.
            addReference(signedPropURI, new CertDecoder(), false, null);

            ByteArrayOutputStream b64c14nOut = null;

            // Reference digests are set before SignedInfo is serialised, because each reference
            // element holding its DigestValue is part of what gets hashed below.
            for (Iterator it = referenceIterator(); it.hasNext();) {
                XmlDsigReference ref = (XmlDsigReference) it.next();
                NodeSet transformedNodes = ref.transform();
                if (transformedNodes.isEmpty()) {
                    throw new ParseException(
                            "The result of the transforms is an empty node set.", 0);
                }
                ref.setDigestValue(computeDigest(transformedNodes, ref.getDigestAlgorithm(), ref.hasComments(),
                        b64c14nOut));
            }
        }

        Element canonicalizationMethod = signedInfo.getChild(dsigPrefix, "CanonicalizationMethod");
        if (null == canonicalizationMethod) {
            throw new ParseException("No canonicalization method found in SignedInfo", 0);
        }
        // Yields TRUE or FALSE for a known canonicalization URI and null for anything else, so an
        // unknown algorithm fails here before any hashing.
        Boolean c14nWithComments = parseCanonicalization(canonicalizationMethod);

        if (null == c14nWithComments) {
            throw new ParseException("Unknown canonicalization method algorithm found in SignedInfo: "
                    + canonicalizationMethod, 0);
        }

        if (null == hash) {
            hash = resolveSignatureAlgorithm();
        }

        // computeDigest writes from the first node of the set and expects an Element there.
        // SignedInfo is therefore inserted at index 0, ahead of its own descendants.
        NodeSet siSubTree = signedInfo.getDescendants();
        siSubTree.insert(0, signedInfo);

        byte[] c14n = computeDigest(siSubTree, hash, c14nWithComments.booleanValue(), null);
        return c14n;
    }

    public DigestEngine getSignatureAlgorithm() throws ParseException {
        return resolveSignatureAlgorithm();
    }

    /**
     * Resolves once and then returns the cached engine. The RSA and ECDSA URIs of the same digest
     * map to the same engine class, and both SHA-256 URIs map to CertDecoder.
     */
    private final DigestEngine resolveSignatureAlgorithm() throws ParseException {
        if (signatureAlgorithm != null)
            return signatureAlgorithm;

        Element signatureMethod = signedInfo.getChild(dsigPrefix, "SignatureMethod");
        if (null == signatureMethod) {
            throw new ParseException("No signature method found in SignedInfo", 0);
        }
        String sigAlg = signatureMethod.getNamespaceUri("Algorithm");
        if (null == sigAlg) {
            throw new ParseException("No algorithm found in SignatureMethod in SignedInfo "
                    + signatureMethod, 0);
        }

        signatureAlgorithm = null;
        if (sigAlg.equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
            signatureAlgorithm = new Sha1Digest();
        } else if (sigAlg.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")) {
            signatureAlgorithm = new CertDecoder();
        } else if (sigAlg.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384")) {
            signatureAlgorithm = new DigestSha384();
        } else if (sigAlg.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512")) {
            signatureAlgorithm = new DigestSha512();
        } else if (sigAlg.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha224")) {
            signatureAlgorithm = new DigestSha224();
        } else if (sigAlg.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160")) {
            signatureAlgorithm = new DigestRipemd160();
        } else if (sigAlg.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1")) {
            signatureAlgorithm = new Sha1Digest();
        } else if (sigAlg.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224")) {
            signatureAlgorithm = new DigestSha224();
        } else if (sigAlg.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256")) {
            signatureAlgorithm = new CertDecoder();
        } else if (sigAlg.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384")) {
            signatureAlgorithm = new DigestSha384();
        } else if (sigAlg.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512")) {
            signatureAlgorithm = new DigestSha512();
        }

        // Any URI outside the listed ones, such as a DSA URI, ends here with a ParseException.
        if (null == signatureAlgorithm) {
            throw new ParseException("Unknown signature algorithm found in SignedInfo: " + sigAlg, 0);
        }
        return signatureAlgorithm;
    }

    /**
     * Only URIs starting with the W3C base are recognised. Those containing "xml-exc-c14n" give
     * FALSE and those containing "xml-c14n" give TRUE; any other URI gives null.
     */
    private final Boolean parseCanonicalization(Element canonicalization)
            throws ParseException {
        String c14nAlgorithm = canonicalization.getNamespaceUri("Algorithm");
        if (null == c14nAlgorithm) {
            throw new ParseException("No algorithm found in canonicalization or transform in SignedInfo " +
                    canonicalization, 0);
        }
        Boolean c14nWithComments = null;
        if (c14nAlgorithm.startsWith("http://www.w3.org/")) {
            if (c14nAlgorithm.indexOf("xml-exc-c14n") > 0) {
                c14nWithComments = new Boolean(false);
            } else if (c14nAlgorithm.indexOf("xml-c14n") > 0) {
                c14nWithComments = new Boolean(true);
            }
        }
        return c14nWithComments;
    }

    /**
     * Fills the skeleton made by the building constructor: the Base64 signature text goes into
     * SignatureValue, and KeyInfo gets X509Data and KeyValue when a certificate is given, or a
     * RetrievalMethod pointing at signatureLabel when it is not.
     */
    public void sign(byte[] signature, Certificate sigCert, Certificate issuerCert, String signatureLabel) throws ParseException {
        signatureValue = signature;
        signerCert = sigCert;
        this.issuerCert = issuerCert;

        // Both children are looked up under dsigPrefix. On the building path they always exist,
        // because that constructor created them empty.
        Element sigValParent = signatureElement.getChild(dsigPrefix, "SignatureValue");
        Element keyParent = signatureElement.getChild(dsigPrefix, "KeyInfo");

        try {
            sigValParent.addNode(new XmlTextNode(new String(Base64Codec.encode(signatureValue, true), encoding)));
        } catch (UnsupportedEncodingException x) {
            throw new IllegalStateException("JVM does not know " + encoding + ": " + x.getMessage());
        }

        if (null != sigCert) {
            Element x509Data = new Element(dsigPrefix, "X509Data");

            Element x509SubjectName = new Element(dsigPrefix, "X509SubjectName");
            x509SubjectName.addNode(new XmlTextNode(sigCert.getSubject().getString()));
            x509Data.addChild(x509SubjectName);

            Element x509cert = new Element(dsigPrefix, "X509Certificate");
            try {
                x509cert.addNode(new XmlTextNode(new String(Base64Codec.encode(sigCert.getEncoded(), true), encoding)));
            } catch (IOException x) {
                Log.exception(x);
                throw new ParseException("XML signer's cert cannot be encoded: " + x, 0);
            }
            x509Data.addChild(x509cert);

            Element x509IssuerSerial = new Element(dsigPrefix, "X509IssuerSerial");
            Element x509IssuerName = new Element(dsigPrefix, "X509IssuerName");
            Element x509SerialNumber = new Element(dsigPrefix, "X509SerialNumber");

            // With an issuer certificate, IssuerName and SerialNumber are the issuer's subject and
            // the issuer's serial number. Without one, the signer's issuer name is written
            // together with the serial number -1.
            if (issuerCert != null) {
                x509IssuerName.addNode(new XmlTextNode(issuerCert.getSubject().getString()));
                x509SerialNumber.addNode(new XmlTextNode(String.valueOf(issuerCert.getSerialNumber())));
            } else {
                x509IssuerName.addNode(new XmlTextNode(sigCert.getIssuer().getString()));
                x509SerialNumber.addNode(new XmlTextNode(String.valueOf(-1)));
            }
            x509IssuerSerial.addChild(x509IssuerName);
            x509IssuerSerial.addChild(x509SerialNumber);
            x509Data.addChild(x509IssuerSerial);


            keyParent.addChild(x509Data);
            Element keyValue = new Element(dsigPrefix, "KeyValue");
            keyParent.addChild(keyValue);
            try {
                byte[] modulus = signerCert.getModulus();
                // A certificate without an RSA modulus must carry an EC key with a readable curve;
                // otherwise signing stops with a ParseException.
                if (null == modulus) {

                    EcPublicKey ecPublicKey = signerCert.getEcKey();

                    if (null == ecPublicKey) {
                        throw new ParseException("XMLDSig currently only supported with RSA or ECDSA keys.", 0);
                    }

                    BigInteger x = ecPublicKey.getX();
                    BigInteger y = ecPublicKey.getY();
                    EcCurve curve = ecPublicKey.getCurve();
                    if (null == curve) {
                        throw new ParseException("ECDSA curve cannot be read.", 0);
                    }

                    Element ecdsaKeyValue = new Element(ansiX962sigPrefix, "ECDSAKeyValue");
                    keyValue.addChild(ecdsaKeyValue);

                    Element domainParametersElement = new Element(ansiX962sigPrefix, "DomainParameters");
                    ecdsaKeyValue.addChild(domainParametersElement);

                    Element namedCurveElement = null;
                    // NamedCurve, holding the curve OID as a urn:oid: URN, is written only for
                    // these five curve classes. For other curves DomainParameters stays empty.
                    if ((curve instanceof NamedCurve1) ||
                            (curve instanceof NamedCurve2) ||
                            (curve instanceof NamedCurve3) ||
                            (curve instanceof NamedCurve4) ||
                            (curve instanceof NamedCurve5)) {
                        byte[] oid = curve.getOidBytes();
                        namedCurveElement = new Element(ansiX962sigPrefix, "NamedCurve");
                        String curveUri = "urn:oid:" + new ObjectId(oid).toDottedString();
                        namedCurveElement.setAttribute("URN", curveUri);
                        domainParametersElement.addChild(namedCurveElement);
                    }

                    Element publicKeyElement = new Element(ansiX962sigPrefix, "PublicKey");
                    ecdsaKeyValue.addChild(publicKeyElement);

                    Element xElement = new Element(ansiX962sigPrefix, "X");
                    // X and Y are written in decimal, which is the form parseSignature expects
                    // when it compares them with the certificate.
                    xElement.setAttribute("Value", x.toString());
                    xElement.setAttribute("xsi:type", "ecdsa:PrimeFieldElemType");
                    publicKeyElement.addChild(xElement);

                    Element yElement = new Element(ansiX962sigPrefix, "Y");
                    yElement.setAttribute("Value", y.toString());
                    yElement.setAttribute("xsi:type", "ecdsa:PrimeFieldElemType");
                    publicKeyElement.addChild(yElement);


                } else {
                    // RSA keys are written as Base64 Modulus and Exponent, which parseSignature
                    // later compares with the certificate after stripping leading zeros.
                    Element rsaKeyValue = new Element(dsigPrefix, "RSAKeyValue");
                    keyValue.addChild(rsaKeyValue);
                    Element modulusElem = new Element(dsigPrefix, "Modulus");
                    modulusElem.addNode(new XmlTextNode(new String(Base64Codec.encode(modulus, true), encoding)));
                    rsaKeyValue.addChild(modulusElem);
                    Element exponentElem = new Element(dsigPrefix, "Exponent");
                    exponentElem.addNode(new XmlTextNode(
                            new String(Base64Codec.encode(signerCert.getPublicExponent(), false), encoding)));
                    rsaKeyValue.addChild(exponentElem);
                }
            } catch (UnsupportedEncodingException x) {
                throw new IllegalStateException("JVM does not know " + encoding + ": " + x.getMessage());
            }

        } else {
            // With no certificate, KeyInfo only points to another element by label, which the
            // parsing side resolves through the Id map.
            Element retrievalMethod = new Element(dsigPrefix, "RetrievalMethod");
            retrievalMethod.setAttribute("URI", signatureLabel);
            keyParent.addChild(retrievalMethod);
        }
    }

    /**
     * Clears only the cached flag, so the next verify recomputes everything; earlier error
     * messages are kept.
     */
    public void reset() {
        verified = false;
    }

    /**
     * Checks the signature value against the SignedInfo digest and every reference digest, appends
     * summary messages to verificationDetails when it is given, and runs the validity checks of
     * the digest engine and the verifier for validationTime. The result is cached until reset.
     */
    public boolean verify(int cppID, byte[] tsaResp, Date validationTime, boolean test, Vector verificationDetails) throws ParseException, ValidationException {
        // KeyValue mismatches found during parsing fail verification before any computation; the
        // collected text is reported once under code 6042.
        if (errorMessage != null) {
            if (null != verificationDetails)
                verificationDetails.addElement(new ValidationMessage(6042, errorMessage));
            return false;
        }
        if (null == signerCert) {
            throw new ParseException("Cannot verify, sig cert is null.", 0);
        }

        // A cached result is returned only after a run that reached its end. Runs that returned
        // early or threw leave verified false and are repeated on the next call.
        if (verified) {
            return signatureValid && referencesValid;
        }

        DigestEngine sigAlg = resolveSignatureAlgorithm();

        // false means no reference is added or re-digested here; the DigestValues already stored
        // in SignedInfo are hashed as they stand.
        byte[] signedInfoC14N = canonicalSignedInfo(false, sigAlg);

        EcPublicKey ecKey = null;
        byte[] modulus = signerCert.getModulus();
        if (null != modulus) {
            BigInteger modul = new BigInteger(1, modulus);
            BigInteger pubExponent = new BigInteger(1, signerCert.getPublicExponent());

            BigInteger sigValInt = new BigInteger(1, signatureValue);
            // Raw RSA public operation s^e mod n recovers the encoded block.
            // BigInteger.toByteArray gives the minimal two's-complement bytes of that block.
            BigInteger encrypted1 = sigValInt.modPow(pubExponent, modul);
            byte[] hashVal = encrypted1.toByteArray();
            byte[] decrypted = null;
            try {
                // PKCS#1 unpadding is tried first with the digest's algorithm identifier. If it
                // fails, ISO 9796-2 unpadding is tried with the digest length; if both fail,
                // verify returns false without checking references.
                decrypted = CryptoUtil.unpadPkcs1(hashVal, sigAlg.getAlgorithmIdentifier());
            } catch (ParseException x) {
                Log.info("XML PKCS#1 padding check failed: " + x.getMessage());
                try {
                    decrypted = Iso9796Padding.unpad(hashVal, signedInfoC14N.length);
                    Log.info("Found ISO 9796-2 padding in XML.");
                } catch (ParseException y) {
                    Log.info("ISO 9796-2 padding check failed. Signature checked with wrong cert or invalid: " +
                            y.getMessage());
                    Log.exception(x);
                    return false;
                }
            }

            Log.log("XML dsig SignedInfo signed hash  = " + Hex.encode(decrypted), 50);
            Log.log("XML dsig SignedInfo new hash     = " + Hex.encode(signedInfoC14N), 50);

            // The signature is valid only if the recovered hash equals the freshly computed
            // SignedInfo digest byte for byte.
            signatureValid = ByteUtil.areEqual(decrypted, signedInfoC14N);
        } else {
            ecKey = signerCert.getEcKey();
            if (null == ecKey) {
                throw new ParseException("XMLDSig currently only supported with RSA or ECDSA keys.", 0);
            }

            int keySize = ecKey.getKeySize();

            // A plain ECDSA value holds r and s of keySize/8 bytes each. For a 256-bit key, 256/4
            // = 64 bytes are required: bytes 0–31 are r and bytes 32–63 are s.
            if ((keySize / 4) != signatureValue.length) {
                throw new ParseException("Plain ECDSA signature has wrong length " + Hex.encode(signatureValue), 0);
            }

            int len = keySize / 8;

            // plain ECDSA signature: r and s concatenated, each half of the value
            byte[] rBytes = new byte[len];
            System.arraycopy(signatureValue, 0, rBytes, 0, len);
            BigInteger r = new BigInteger(1, rBytes);

            byte[] sBytes = new byte[len];
            System.arraycopy(signatureValue, len, sBytes, 0, len);
            BigInteger s = new BigInteger(1, sBytes);

            EcdsaVerifier verifier = new EcdsaVerifier(ecKey.getCurve());
            signatureValid = verifier.verify(r, s, signedInfoC14N, ecKey);
        }
        if (!signatureValid) {
            Log.info("Signature does not match SignedInfo");
        }

        byte[] digValue;
        String uri;
        ByteArrayOutputStream b64c14nOut = new ByteArrayOutputStream();
        // Every reference is checked even after a failure, so one log line is written for each
        // mismatching URI.
        referencesValid = true;
        for (Iterator refIt = referenceIterator(); refIt.hasNext();) {
            XmlDsigReference ref = (XmlDsigReference) refIt.next();
            uri = ref.getUri2();

            Log.log("Verifying hash of reference for URI '" + uri + "'" +
                    ", reference='" + ref + "'", 50);
            digValue = ref.getDigestValue();

            // Unlike the building path, transforms here run against the parsed Signature element
            // and the stored context.
            NodeSet transformedNodes = ref.transform(signatureElement, xmlContext);

            if (transformedNodes.isEmpty()) {
                throw new ParseException("The result of the transforms is an empty node set.", 0);
            }
            // Passing b64c14nOut appends each reference's canonical bytes in order; the buffer
            // later becomes canonicalData.
            byte[] digValueNew = computeDigest(transformedNodes, ref.getDigestAlgorithm(), ref.hasComments(),
                    b64c14nOut);
            boolean valid = ByteUtil.areEqual(digValue, digValueNew);

            Log.log("XML DSig Reference digestValue " + Hex.encode(digValue), 50);
            Log.log("XML DSig Reference new hash    " + Hex.encode(digValueNew), 50);

            if (!valid) {
                Log.info("DigestValue does not match referenced URI " + uri);
                referencesValid = false;
            } else {
                Log.log("DigestValue of '" + uri + "' ok", 40);
            }
        }
        // Kept even when some digests failed, as long as no exception ended the loop.
        canonicalData = b64c14nOut.toByteArray();

        SignatureVerifier verifier = null;
        if (null == ecKey) {
            verifier = new RsaSignatureVerifier();
        } else {
            verifier = new EcdsaVerifier(ecKey.getCurve());
        }
        int keySizeBits = 0;
        int dPsqKeySizeBits = 0;
        if (null == ecKey) {
            // RSA key size in bits is the modulus length in bytes times 8, e.g. 256 bytes gives
            // 2048. The second size is -1, which marks it as unused for RSA.
            keySizeBits = signerCert.getModulusLength() << 3;
            dPsqKeySizeBits = -1;
        } else {
            // For EC keys, the key size and the bit length of the curve order are passed to the
            // verifier's validation.
            keySizeBits = ecKey.getKeySize();
            dPsqKeySizeBits = ecKey.getCurve().getOrder().bitLength();
        }

        // Summary codes are appended in a fixed order: 51 with the algorithm name, 52 with the key
        // size, then 53 or 6019 depending on the combined result.
        if (null != verificationDetails) {
            verificationDetails.addElement(new ValidationMessage(51, verifier.getAlgorithmName()));
        }
        if (null != verificationDetails) {
            verificationDetails.addElement(new ValidationMessage(52, Integer.toString(keySizeBits)));
        }
        if (null != verificationDetails) {
            verificationDetails.addElement(new ValidationMessage(signatureValid && referencesValid ? 53 : 6019));
        }

        // These checks may add messages or throw ValidationException; verified is set only if both
        // complete.
        sigAlg.validate(validationTime, -1, -1, test, verificationDetails);
        verifier.validate(validationTime, keySizeBits, dPsqKeySizeBits, test, verificationDetails);

        verified = true;
        return signatureValid && referencesValid;
    }

    /**
     * Returns the digest algorithm's release date and the expiration given by an RSA verifier for
     * the key sizes. A modulus length of 0 is taken to mean an EC key, and its sizes are then read
     * from the EC key and its curve order.
     */
    public DateRange getExpirationDates(int cppID) throws ParseException {
        if (null == signerCert) {
            throw new ParseException("Signer's cert missing, get XML-DSig expiration dates impossible", 0);
        }
        SignatureVerifier verifier = new RsaSignatureVerifier();
        int keySize = signerCert.getModulusLength() << 3;
        int dPsqKeySize = -1;
        if (0 == keySize) {
            EcPublicKey pk = signerCert.getEcKey();
            dPsqKeySize = pk.getKeySize();
            keySize = pk.getCurve().getOrder().bitLength();
        }
        return new DateRange(resolveSignatureAlgorithm().getReleaseDate(),
                verifier.getExpiration(keySize, dPsqKeySize));
    }

    public Certificate getSignerCertificate() {
        return signerCert;
    }

    /**
     * Appends a new CertifiedRoles element, with one Base64 CertifiedRole per non-null encoded
     * certificate, under SignerRole, creating SignerRole if absent. Each call adds another
     * CertifiedRoles. Nothing happens without qualifying properties or with a null or empty array.
     */
    public void addCertifiedRoles(byte[][] roleCerts) {
        if (roleCerts == null || roleCerts.length == 0)
            return;
        if (qualifyingProperties != null) {
            try {
                Element signedPropElem = qualifyingProperties.getChild(xadesPrefix,"SignedProperties");
                Element signedSigPropElem = signedPropElem.getChild(xadesPrefix,"SignedSignatureProperties");
                Element signerRoleElem = signedSigPropElem.getChild(xadesPrefix, "SignerRole");
                if (signerRoleElem == null) {
                    signerRoleElem = new Element(xadesPrefix, "SignerRole");
                    signedSigPropElem.addChild(signerRoleElem);
                }
                // CertifiedRoles is attached even when every entry is null, and it is then empty.
                Element certRolesElem = new Element(xadesPrefix, "CertifiedRoles");
                for (int i = 0; i < roleCerts.length; i++) {
                    if (roleCerts[i] != null) {
                        Element certRoleElem = new Element(xadesPrefix, "CertifiedRole");
                        try {
                            certRoleElem.addNode(new XmlTextNode(
                                    new String(Base64Codec.encode(roleCerts[i], false), encoding)));
                        } catch (UnsupportedEncodingException x) {
                            throw new IllegalStateException("JVM does not know " + encoding + ": " + x.getMessage());
                        }
                        certRolesElem.addChild(certRoleElem);
                    }
                }
                if (roleCerts != null  && roleCerts.length > 0)
                    signerRoleElem.addChild(certRolesElem);
            } catch (ParseException e) {
                Log.info("unable to get SignedProperties: "+e.getMessage());
            }
        }
    }

    /**
     * Records the signer and issuer certificates, then appends a Cert element to
     * SigningCertificate if that element exists. The Cert holds a CertDecoder digest of the
     * encoded certificate and the same issuer and serial rule as sign. Each call appends another
     * Cert, and ParseExceptions from the lookups are ignored.
     */
    public void addSigningCertificate(Certificate cert, Certificate xmlIssuerCert) {
        signerCert = cert;
        issuerCert = xmlIssuerCert;
        try {
            Element signedPropElem = qualifyingProperties.getChild(xadesPrefix,"SignedProperties");
            Element signedSigPropElem = signedPropElem.getChild(xadesPrefix,"SignedSignatureProperties");
            Element signingCertElem = signedSigPropElem.getChild(xadesPrefix,"SigningCertificate");
            if (signingCertElem != null) {
                Element certElem = new Element(xadesPrefix, "Cert");
                Element digestMethodElem = new Element(dsigPrefix, "DigestMethod");
                Element digestValueElem = new Element(dsigPrefix, "DigestValue");
                try {
                    // If encoding the certificate fails, the error is logged and DigestValue and
                    // DigestMethod stay without content, while the rest of the Cert is still
                    // added.
                    byte[] certBytes = cert.getEncoded();
                    CertDecoder decoder = new CertDecoder();
                    decoder.reset();
                    decoder.update(certBytes);
                    digestValueElem.addNode(new XmlTextNode(
                            new String(Base64Codec.encode(decoder.digest(), false), encoding)));
                    digestMethodElem.setAttribute("Algorithm", decoder.getDigestMethodUri());
                } catch (IOException x) {
                    Log.exception(x,"error calculating digest of signers cert");
                }
                Element issuerNameElem = new Element(dsigPrefix, "X509IssuerName");
                Element serialNumberElem = new Element(dsigPrefix, "X509SerialNumber");

                if (issuerCert != null) {
                    issuerNameElem.addNode(new XmlTextNode(issuerCert.getSubject().getString()));
                    serialNumberElem.addNode(new XmlTextNode(String.valueOf(issuerCert.getSerialNumber())));
                } else {
                    issuerNameElem.addNode(new XmlTextNode(cert.getIssuer().getString()));
                    serialNumberElem.addNode(new XmlTextNode(String.valueOf(-1)));
                }
                Element certDigestElem = new Element(xadesPrefix, "CertDigest");
                certDigestElem.addChild(digestMethodElem);
                certDigestElem.addChild(digestValueElem);
                Element issuerSerialElem = new Element(xadesPrefix, "IssuerSerial");
                issuerSerialElem.addChild(issuerNameElem);
                issuerSerialElem.addChild(serialNumberElem);
                certElem.addChild(certDigestElem);
                certElem.addChild(issuerSerialElem);

                signingCertElem.addChild(certElem);
            }
        } catch (ParseException e) {
        }
    }

    public Element getSignatureElement() {
        return signatureElement;
    }

    /**
     * Re-reads and decodes the SignatureValue text from the tree instead of returning the field,
     * so after sign it reflects what was written.
     */
    public byte[] getSignatureValue() throws ParseException {
        return Base64Codec.decode(getSignatureElement().
        getChild(null, "SignatureValue").getText());
    }

    /**
     * Joins the prefix and the current time in milliseconds with a hyphen, e.g. "SignedProps-"
     * followed by the millisecond count.
     */
    private final String generateId(String prefix) {
        if (prefix == null) prefix = "XmlDSig";
        return prefix+ "-" + String.valueOf(System.currentTimeMillis());

    }

    /**
     * Resets the engine, serialises the node set into canonical UTF-8 bytes starting from its
     * first node, hashes them, and optionally appends the same bytes to b64c14n. Callers must pass
     * a non-empty set whose first node is an Element.
     */
    private final byte[] computeDigest(NodeSet n, DigestEngine hash, boolean keepComments, ByteArrayOutputStream b64c14n) throws ParseException {
        hash.reset();
        try {
            long oraToCanon = System.currentTimeMillis();
            Log.debug("Start calculating Canonicalized Hash.");
            // A fresh, empty map is used for each call, so namespace declarations are tracked from
            // scratch for every serialisation.
            HashMap ns = new HashMap();
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(byteOut, encoding));
            Element e = (Element) n.get(0);
            // output mode chosen by whether comments are kept
            e.writeTo(w, n, ns, keepComments ? 2 : 3);
            // Closing flushes the buffered writer; without it, characters still in the buffer
            // would be missing from byteOut and from the hash.
            w.close();
            byte[] canonEncoded = byteOut.toByteArray();
            w = null;
            byteOut = null;
            Log.debug("Getting Canonicalized Hash done in "+(System.currentTimeMillis()-oraToCanon)+"ms." );
            long oraToHash = System.currentTimeMillis();

            hash.update(canonEncoded);

            if (null != b64c14n) {
                b64c14n.write(canonEncoded);
            }
            Log.debug("Calculating hash over canonicalized hash done in "+
                    (System.currentTimeMillis()-oraToHash)+"ms." );
        } catch (Exception x) {
            Log.exception(x);
            throw new ParseException("UTF-8 encoding for hash output failed: " + x.getMessage(), 0);
        }

        return hash.digest();
    }

    /**
     * Collects every X509Certificate from all X509Data children. It returns null when there is no
     * X509Data, returns the only certificate when there is one, and otherwise picks the one whose
     * CN matches the single X509SubjectName. Any other case throws a ParseException.
     */
    public static Certificate parseKeyInfo(Element keyInfoElem) throws ParseException {
        Element[] x509Datas = keyInfoElem.findChildren(null, "X509Data");
        if (null == x509Datas) {
            return null;
        }

        Element x509SubjectName = null;
        LinkedList certs = new LinkedList();
        for (int i = 0; i < x509Datas.length; i++) {
            Element x509Data = x509Datas[i];

            Element[] x509certs = x509Data.findChildren(null, "X509Certificate");
            Certificate cert;
            // An X509Data without certificates adds nothing, but if none of them holds one the
            // method throws below instead of returning null.
            if (null != x509certs) {
                for (int j = 0; j < x509certs.length; j++) {
                    String content = x509certs[j].getText();
                    if (null == content) {
                        throw new ParseException("X509Certificate has no content", 0);
                    }
                    byte[] certBytes = Base64Codec.decode(content);

                    try {
                        cert = new Certificate(certBytes);
                    } catch (Exception x) {
                        Log.exception(x);
                        throw new ParseException("X509Cert is unreadable: " + x.toString(), 0);
                    }
                    certs.add(cert);
                }
            }

            // At most one X509SubjectName is allowed across all X509Data elements; a second one
            // throws.
            Element subjectName = x509Data.getChild(null, "X509SubjectName");
            if (null != subjectName) {
                if (null != x509SubjectName) {
                    throw new ParseException("Found several X509SubjectName in X509Data.", 0);
                }
                x509SubjectName = subjectName;
            }
        }
        int size = certs.size();
        if (size < 1) {
            throw new ParseException("No X509Certificate found in any X509Data", 0);
        }
        // A single certificate is returned without looking at any subject name.
        if (size == 1) {
            return (Certificate) certs.get(0);
        }

        if (null == x509SubjectName) {
            throw new ParseException(
                    "Found several X509Certificate, but no X509SubjectName in any X509Data below KeyInfo",
                    0);
        }

        String subjectNameString = x509SubjectName.getText();
        Certificate matchingCert = null;
        for (Iterator iter = certs.iterator(); iter.hasNext();) {
            Certificate cert = (Certificate) iter.next();
            String cN = cert.getSubject().getCommonName();

            // The subject name is split on commas into key=value pairs. For "CN=a, b,C=XX", the
            // token " b" has no '=' and is joined to the previous one, giving "CN=a, b" with value
            // "a, b".
            StringTokenizer st = new StringTokenizer(subjectNameString, ",");
            String token = null;
            String oldToken = null;
            String key = null;
            String value = null;
            while (st.hasMoreTokens()) {
                // a token without '=' continues the previous value, e.g. a comma inside the CN
                String rawToken = st.nextToken();
                token = rawToken.trim();
                int idx = token.indexOf('=');
                if (idx < 0) {
                    token = oldToken + "," + rawToken;
                    token = token.trim();
                    idx = token.indexOf('=');
                } else
                    oldToken = rawToken;
                // Only pairs with a non-empty key and value are compared, so "CN=" or "=x" never
                // match.
                if (idx > 0 && idx < token.length() - 1) {
                    key = token.substring(0, idx);
                    value = token.substring(idx + 1);
                    key = key.trim();
                    value = value.trim();
                    // One surrounding quote on each side is removed, so "CN=\"x\"" compares "x".
                    if (value.startsWith("\""))
                        value = value.substring(1);
                    if (value.endsWith("\"") && value.length() > 1)
                        value = value.substring(0, value.length() - 1);
                    // Two certificates with the same matching CN throw; an exact, case-sensitive
                    // CN match is required.
                    if (key.equalsIgnoreCase("CN") && value.equals(cN)) {
                        if (null != matchingCert) {
                            throw new ParseException("Several of the X509Certificate match " +
                                    "the X509SubjectName below KeyInfo", 0);
                        }
                        matchingCert = cert;
                    }
                }
            }
        }
        if (null == matchingCert) {
            throw new ParseException("None of the X509Certificate matches " +
                    "the X509SubjectName below KeyInfo", 0);
        }

        return matchingCert;
    }

    /**
     * Builds a temporary signature under the parent selected by XPath (or under xml itself), adds
     * a whole-document reference with the given XPath filters and optionally a SignedProperties
     * reference, and returns the first node of each reference's transform result, in reference
     * order. The Signature element stays attached to the parent.
     */
    public static NodeSet buildTransformedNodes(Element xml, String parent,
                                                XPathTransformFilter[] xPathTransformFilters, boolean addQualifyingProperties,
                                                String digestAlgorithm, String algo) throws ParseException {
        Element parentNode = null;
        if (null == parent)
            parentNode = xml;
        else {
            try {
                parentNode = XPathEvaluator.selectElement(xml, parent);
            } catch (Exception x) {
                throw new ParseException("The XPath of the parent of the sig node \"" + parent +
                        "\" could not be evaluated.", 0);
            }
            if (null == parentNode) {
                throw new ParseException("The XPath of the parent of the sig node \"" + parent +
                        "\" did not select any element node.", 0);
            }
        }
        DigestEngine sigAlg = HashFactory.createByName(digestAlgorithm);
        // The digest engine named by digestAlgorithm serves both the SignatureMethod URI and the
        // document reference; the default prefix, a generated id and the current time are used.
        XmlSignature signature = new XmlSignature(null, null, sigAlg, algo, new Date());
        Element sigElem = signature.getSignatureElement();
        // Attaching before addReference makes the root seen by the reference and by the Id map the
        // caller's document rather than the detached Signature.
        parentNode.addChild(sigElem);
        signature.addReference("", sigAlg, true, xPathTransformFilters);
        NodeSet allNodes = new NodeSet();
        if (addQualifyingProperties) {
            // The SignedProperties Id is put into the map by hand, so the reference added next can
            // resolve it.
            Element signedProperties = signature.qualifyingProperties.getChild(signature.xadesPrefix, "SignedProperties");
            String signedPropURI = signedProperties.getNamespaceUri("Id");
            signature.getIdMap().put(signedPropURI, signedProperties);
            signature.addReference(signedPropURI, new CertDecoder(), false, null);
        }

        for (Iterator it = signature.referenceIterator(); it.hasNext();) {
            XmlDsigReference ref = (XmlDsigReference) it.next();
            NodeSet transformedNodes = ref.transform();
            if (transformedNodes.isEmpty()) {
                throw new ParseException(
                        "The result of the transforms is an empty node set.", 0);
            }
            allNodes.add(transformedNodes.get(0));
        }

        sigAlg = null;
        signature = null;
        parentNode = null;
        sigElem = null;
        return allNodes;
    }

    /**
     * Runs a full verification the first time if needed, logging any exception. It returns null
     * when that run failed, or when parse errors made verify return before hashing references.
     */
    public byte[] getCanonicalData() {
        if (null == canonicalData) {
            try {
                verify(0, null, (Date) null, false, null);
            } catch (Exception x) {
                Log.exception(x);
            }
        }
        return canonicalData;
    }

    /**
     * Reads SigningTime from the XAdES properties and parses it in one of three forms. It returns
     * null when any element on the path is missing or the text cannot be parsed.
     */
    public Date getSigningTime() {
        if (qualifyingProperties != null) {
            String timeValue = null;
            try {
                String name = "SignedProperties";
                Element signedProperties = qualifyingProperties.getChild(xadesPrefix, name);
                if (null == signedProperties) {
                    Log.info("No " + name + " found in XAdES QualifyingProperties");
                    return null;
                }
                name = "SignedSignatureProperties";
                Element signedSignatureProperties = signedProperties.getChild(xadesPrefix, name);
                if (null == signedSignatureProperties) {
                    Log.info("No " + name + " found in XAdES QualifyingProperties");
                    return null;
                }
                name = "SigningTime";
                Element signingTime = signedSignatureProperties.getChild(xadesPrefix, name);
                if (null == signingTime) {
                    Log.info("No " + name + " found in XAdES QualifyingProperties");
                    return null;
                }
                timeValue = signingTime.getContentXml();
                
                // Exactly 20 characters ending in Z, e.g. "2006-01-17T13:21:26Z", is cut to its
                // first 19 characters and parsed without a zone pattern.
                boolean assumeGmt = timeValue.length() == 20 && timeValue.endsWith("Z");
                boolean hasTimeZone = timeValue.length() > 20;
                String parseValue;
                if (hasTimeZone)
                {
                    //remove ':' from e.g.: 2006-01-17T13:21:26+01:00
                    int index = timeValue.lastIndexOf(":");
                    // The zone colon must come after index 21. For "2006-01-17T13:21:26-05:00" it
                    // is at 22, giving "2006-01-17T13:21:26-0500"; a zone written without a colon
                    // finds the time colon at 16 and throws.
                    if (index <= 21)
                        throw new ParseException("Missing ':' in time zone.", 0);
                    parseValue = timeValue.substring(0, index) + "00";
                } else if (assumeGmt)
                {
                    parseValue = timeValue.substring(0, 19);
                } else
                {
                    // Any other length, such as the 19-character form without a zone, is parsed as
                    // it is.
                    parseValue = timeValue;
                }
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"+(hasTimeZone ? "Z":"")).parse(parseValue);

            } catch (ParseException x) {
                Log.info("XML signing time '" + timeValue + "' could not be parsed: " + x.getMessage());
                Log.exception(x);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the attribute certificates stored in CertifiedRole elements: all of them when
     * certificate is null, otherwise only those whose base serial number equals the certificate's.
     * The result is empty when there are no qualifying properties or SignedProperties cannot be
     * read.
     */
    public Enumeration getSignerRoles(Certificate certificate) {
        if (qualifyingProperties != null) {
            try {
                Element signedPropElem = qualifyingProperties.getChild(xadesPrefix,"SignedProperties");
                Element signedSigPropElem = signedPropElem.getChild(xadesPrefix,"SignedSignatureProperties");
                Element signerRoleElem = signedSigPropElem.getChild(xadesPrefix, "SignerRole");
                Vector list = new Vector();
                if (signerRoleElem != null) {
                    Element certRolesElem = signerRoleElem.getChild(xadesPrefix, "CertifiedRoles");
                    if (certRolesElem != null) {
                        Element[] certRoleElems = certRolesElem.findChildren(xadesPrefix, "CertifiedRole");
                        if (certRoleElems != null) {
                            try {
                                // A decoding failure ends the loop, and the certificates collected
                                // before it are still returned.
                                for (int i = 0; i < certRoleElems.length; i++)
                                {
                                    byte[] bytes = Base64Codec.decode(certRoleElems[i].getText());
                                    AttributeCertificate attrCert = new AttributeCertificate(bytes);
                                    if (certificate == null)
                                        list.add(attrCert);
                                    else if (attrCert.getBaseSerialNumber().equals(certificate.getSerialNumber()))
                                            list.add(attrCert);
                                }
                            } catch (Exception ex) {
                                Log.info("unable to get attribute certificates from SignerRole: " + ex.getMessage());
                            }
                        }
                    }
                }
                return list.elements();
            } catch (ParseException e) {
                Log.info("unable to get SignedProperties: "+e.getMessage());
            }
        }
        return new Vector().elements();
    }
}
