package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import welroren.xml.XmlNameSpaceDef;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * This class represents an XML digital signature reference.
 */
class XmlDsigReference {

  private ElementBase referenceTarget;
  private Element referenceElement;
  private String uri;
  private DsigTransform[] transforms;
  private boolean withComments;
  private DigestEngine digestAlgorithm;
  private byte[] digestValue;



  /**
   * Verification constructor: reads an existing Reference element. A failing step is rethrown as a
   * ParseException with context prepended and error offset 0.
   */
  public XmlDsigReference (Element ds_Reference, String prefix, Map uriMap) throws ParseException  {
    referenceElement = ds_Reference;

    uri = ds_Reference.getNamespaceUri("URI");
    // This fails if the URI is missing or cannot be resolved, so a constructed reference never has
    // a null uri.
    referenceTarget = resolveUri (uri, uriMap, ds_Reference.getRoot());


    // GET TRANSFORM METHODS AND LOOK FOR COMMENTS FLAG
    Boolean _withComments = null;

    try  {
      Element[] ds_Transforms = null;
      // Transforms is optional. Without it, transforms stays null and transform() returns the
      // target's node list unchanged.
      Element ds_Transform = ds_Reference.getChild(prefix, "Transforms");
      if (ds_Transform != null)  {
        ds_Transforms = ds_Transform.findChildren(prefix, "Transform");
        if (null == ds_Transforms)  throw new ParseException ("No transform children found in transforms " + ds_Transform, 0);
        transforms = new DsigTransform [ds_Transforms.length];

        for (int i_trans = 0; i_trans < ds_Transforms.length; i_trans++)  {
          transforms [i_trans] = DsigTransform.create (ds_Transforms [i_trans], prefix);
          if (transforms [i_trans] instanceof CanonicalizationTransform)  {
            // At most one canonicalization transform is accepted, and its comments flag decides
            // withComments.
            if (null != _withComments)  throw new ParseException ("Duplicate canonicalization method.", 0);
            CanonicalizationTransform cnTrans = (CanonicalizationTransform) transforms [i_trans];
            _withComments = new Boolean (cnTrans.isWithComments());
          }
        }
      }
    }  catch (ParseException ex)  {
      Log.exception(ex);
      throw new ParseException ("Could not get Transforms from DSig Reference: " + ex.getMessage(), 0);
    }

    // IF NO TRANSFORM HAS BEEN FOUND WITH INFO ABOUT COMMENTS, USE DEFAULT VALUE (WITH COMMENTS)
    if (null == _withComments)  _withComments = new Boolean(true);
    // Without a canonicalization transform, comments are kept (true).
    withComments = _withComments.booleanValue();



    // GET DIGEST ALGORITHM / PROVIDER
    try  {
      Element ds_DigestMethod = ds_Reference.getChild(prefix, "DigestMethod");
      if (null == ds_DigestMethod)  throw new ParseException ("No digest method found in reference node " + ds_Reference, 0);
      String alg = ds_DigestMethod.getNamespaceUri("Algorithm");
      if (alg == null)  throw new ParseException ("Algorithm attribute missing in digest method node " + ds_DigestMethod, 0);
      // Digest URIs must match exactly and are case-sensitive; any other URI is rejected.
      if (alg.equals ("http://www.w3.org/2000/09/xmldsig#sha1"))  {
        digestAlgorithm = new Sha1Digest();
      }  else if (alg.equals ("http://www.w3.org/2001/04/xmlenc#sha256"))  {
        digestAlgorithm = new CertDecoder();
      }  else if (alg.equals ("http://www.w3.org/2001/04/xmldsig-more#sha384"))  {
        digestAlgorithm = new DigestSha384();
      }  else if (alg.equals ("http://www.w3.org/2001/04/xmlenc#sha512"))  {
        digestAlgorithm = new DigestSha512();
      }  else if (alg.equals ("http://www.w3.org/2001/04/xmldsig-more#sha224"))  {
        digestAlgorithm = new DigestSha224();
      }  else if (alg.equals ("http://www.w3.org/2001/04/xmlenc#ripemd160"))  {
        digestAlgorithm = new DigestRipemd160();
      }  else  {
        throw new ParseException ("Unknown digest algorithm " + alg, 0);
      }

    }  catch (ParseException ex)  {
      Log.exception(ex);
      throw new ParseException ("Could not get digest method from DSig Reference: " + ex.getMessage(), 0);
    }



    // GET DIGEST VALUE
    try {
      Element ds_DigestValue = ds_Reference.getChild(prefix, "DigestValue");
      if (null == ds_DigestValue)  throw new ParseException ("No digest value found in reference node " + ds_Reference, 0);
      XmlTextNode digestValueNode = ds_DigestValue.getTextNode();
      if (digestValueNode == null)  throw new ParseException ("Text node missing in digest value node " + ds_DigestValue, 0);
      // The text is trimmed and XML-unescaped before Base64 decoding, so whitespace around the
      // value in DigestValue is tolerated.
      digestValue = Base64Codec.decode(digestValueNode.getCanonicalText());
    }  catch (ParseException ex)  {
      Log.exception(ex);
      throw new ParseException ("Could not get digest value from DSig Reference: " + ex.getMessage(), 0);
    }

  }




  // CONSTUCTOR FOR SIGNATURE (NOT FOR VERIFICATION ONLY)


  /**
   * Create a new XMLDsig reference.
   * @param document The document to set the signature to.
   * @param uri The URI to the same document or another document. An empty
   *   string will reference the current document, a # URI will reference
   *   a part of the same document.
   * @param prefix The XMLDsig name space prefix to use for all signature
   *   elements, e.g. "ds" for "ds:Signature
   * @param digestEngine The digest algorithm to use.
   * @param useXPath Specifies whether to use XPath transforms in the
   *   reference.
   * @param xPathFilters xml:dsig XPath filters to include into the
   *   reference only (without including any optional values!)
   * @param withComments Specifies whether canonicalization should include
   *   comments.
   * @param namespaces A map which contains the URIs and the referenced elements.
   * @throws ParseException Thrown when the reference element cannot initialized.
   */
  public XmlDsigReference (DocumentRootContext document, String uri, String prefix, DigestEngine digestEngine,
    boolean useXPath, XPathTransformFilter[] xPathFilters,
    boolean withComments, Map namespaces) throws ParseException  {

    // Signing constructor: builds a new Reference element. Its DigestValue is added later by
    // setDigestValue.
    this.digestAlgorithm = digestEngine;
    this.uri = uri;
    this.withComments = withComments;

    referenceTarget = resolveUri (uri, namespaces, document);

    referenceElement = new Element (prefix, "Reference");
    referenceElement.setAttribute("URI", uri);

    LinkedList transforms = new LinkedList();
    if (useXPath)  {
      transforms.add (new XPathTransform(prefix));
    }
    // Each filter's namespace definitions become a prefix-to-URI map. A filter without definitions
    // gets a null map, not an empty one.
    if (null != xPathFilters)  {
      XPathFilter[] xPathFilters2 = new XPathFilter [xPathFilters.length];
      for (int i = 0; i < xPathFilters.length; i++)  {
        XmlNameSpaceDef[] nsPrefixDefs = xPathFilters[i].getNameSpacePrefixDefs();
        int nsPrefixDefsLength = null == nsPrefixDefs ? 0 : nsPrefixDefs.length;
        HashMap nsPrefixMap = nsPrefixDefsLength > 0 ? new HashMap() : null;
        for (int j = 0; j < nsPrefixDefsLength; j++)  {
          nsPrefixMap.put(nsPrefixDefs[j].getPrefix(), nsPrefixDefs[j].getUri());
        }

        xPathFilters2[i] = new XPathFilter (xPathFilters[i].getTransformMethodString(),
          xPathFilters[i].getXPathExpression(), nsPrefixMap);
      }
      transforms.add (new XPathFilterTransform(xPathFilters2, prefix));
    }
    // transform() applies the transforms in list order: optional XPath, optional XPath filters,
    // then canonicalization, which is always last.
    transforms.add (new CanonicalizationTransform(withComments, prefix));
    this.transforms = (DsigTransform[]) transforms.toArray(new DsigTransform[transforms.size()]);

    // Transforms is added before DigestMethod, and setDigestValue appends DigestValue afterwards.
    // The element order is therefore Transforms, DigestMethod, DigestValue.
    Element ds_Transforms = new Element (prefix, "Transforms");
    for (int i = 0; i < this.transforms.length; i++)  {
      ds_Transforms.addChild (this.transforms [i].toElement());
    }
    referenceElement.addChild(ds_Transforms);

    Element ds_DigestMethod = new Element (prefix, "DigestMethod");
    ds_DigestMethod.setAttribute("Algorithm", digestEngine.getDigestMethodUri());
    referenceElement.addChild(ds_DigestMethod);
  }




  // RESOLVE URI string


  private final ElementBase resolveUri (String uri, Map namespaces, DocumentRootContext rootNode) throws ParseException  {
    if (null == uri)  throw new ParseException ("Reference URI not found in SignedInfo", 0);
    ElementBase target;
    if ("".equals(uri))  {
      target = rootNode;
    }  else if (uri.startsWith("#"))  {
      uri = uri.substring(1);
      if (uri.startsWith("xpointer"))  {
        uri = uri.substring(8).trim();
        // Only text longer than 10 characters after "xpointer" is unwrapped; shorter text is used
        // as the key unchanged.
        if (uri.length() > 10)  {
          String args = uri.substring(1, uri.length() - 1).trim();
          if (args.startsWith("id"))  {
            args = args.substring(2).trim();
            args = args.substring(1, args.length() - 1).trim();
          }
          uri = args.substring(1, args.length() - 1).trim();
        }
      }
      // Map values must be Element instances. A missing key gives null, which leads to the
      // exception below.
      target = (Element) namespaces.get(uri);
    }  else  {
      throw new ParseException ("Reference URI does not start with # " + uri, 0);
    }
    if (null == target)  throw new ParseException ("Referenced URI cannot be found: \"" + uri + "\"", 0);
    return target;
  }




  /** Compares this XmlDsigReference and another one. If they use the same URI,
    * they are considered equal.
    * @param o The object to compare to.
    * @return <code>true</code> if both objects are an instance of XmlDsigReference
    * and use the same catual URI (the same <code>Reference URI</code> attribute
    * values).
    */
  @Override
  public boolean equals (Object o)  {
    // Equality depends on the URI only, and uri is never null once constructed.
    if (o == null)  return false;
    if (o instanceof XmlDsigReference)  {
      XmlDsigReference b = (XmlDsigReference) o;
      return this.getUri2().equals(b.getUri2());
    }  else  {
      return false;
    }
  }



  public Element getReferenceElement() {
    return referenceElement;
  }




  public String getUri2()  {
    return uri;
  }


  /**
   * Gets whether this reference contains the WithComments flag.
   * @return <code>true</code> if comments must be included, <code>false</code>
   * if not.
   */
  public boolean hasComments() throws ParseException  {
    return withComments;
  }


  /**
   * Gets the digest algorithm engine of this reference.
   */
  public DigestEngine getDigestAlgorithm()  {
    return digestAlgorithm;
  }



  /**
   * Gets the digest value of this reference.
   */
  public byte [] getDigestValue()  {
    return digestValue;
  }



  /**
   * Sets the digest value of this reference.
   */
  public void setDigestValue(byte [] digestBytes) throws ParseException  {
    // The digest can be set only once. A reference read by the verification constructor already
    // has one, so this call throws for it.
    if (null != digestValue)  throw new ParseException ("A digest was set already in this XML-DSig reference.", 0);
    digestValue = digestBytes;
    Element ds_DigestValue = new Element (referenceElement.getPrefix(), "DigestValue");
    try  {
      ds_DigestValue.addNode (new XmlTextNode (new String (Base64Codec.encode(digestBytes, false), "UTF-8")));
    }  catch (UnsupportedEncodingException ex)  {
      // Every JVM must support UTF-8, so this branch is not expected to run.
      throw new IllegalStateException ("JVM does not know UTF-8: " + ex.getMessage());
    }
    referenceElement.addChild (ds_DigestValue);
  }



  /**
   * With no signature node and no context, no depth-first list is cached or reused.
   */
  public NodeSet transform() throws ParseException  {
    return transform (null, null);
  }



  /**
   * Transform an XML-Dsig reference by over all transform methods to this
   * reference.
   * @param signatureNode The Element object of a signature to use for
   * signature binding.
   * @param context The context that caches the depth first list of the
   *   document, can be <code>null</code>.
   * @return The result of all transforms or the node list of the reference
   *   target if no transform methods were specified.
   * @exception ParseException Thrown if the method or an involved transformation
   *   method is not supported.
   */
  public NodeSet transform (Element signatureNode, VariableContext context) throws ParseException  {
    DocumentRootContext rootNode = referenceTarget.getRoot();
    if (null == rootNode)  throw new ParseException ("Cannot transform, because rootNode is null.", 0);
    NodeSet list = null;

    // THE REFERENCE TARGET IS PUT FIRST INTO THE NODE LIST


    if (referenceTarget == rootNode && context != null)  {
      // USE PREVIOUS LIST IF AVAILABLE (PRE-CALCULATED BY PREVIOUS REFERENCE!)
      list = context.getVariable("DepthFirstList");
    }
    // Also reached when the context has no cached list yet.
    if (list == null)  {
      list = referenceTarget.getDescendants();
    }
    // An element target is put at the front of its list; the root context itself is never
    // inserted. Only a root target's list is cached, under "DepthFirstList", so later references
    // to the whole document can reuse it.
    if (referenceTarget != rootNode)  {
      list.insert (0, referenceTarget);
    }  else if (context != null)  {
      context.bindVariable("DepthFirstList", list);
      context.setNamespaceContext(rootNode);
    }


    if (transforms != null)  {
      for (int i = 0; i < transforms.length; i++) {

        // Null transform slots are skipped.
        if (transforms[i] == null)  continue;
        long startTime = System.currentTimeMillis();
        Log.log("Executing transform " + transforms [i].getName(), 50);

        // TYPE 0 IS THE XPATH TRANSFORM, WHICH ALSO NEEDS THE SIGNATURE NODE
        if (transforms [i].getType() == 0)  {

          // A type 0 transform is cast to XPathTransform and also receives the signature node.
          list = ((XPathTransform) transforms[i]).transformWithSignature (rootNode, signatureNode, list, context);

        }  else  {

          list = transforms [i].transform(rootNode, list, context);

        }
        Log.log("Done in " + (System.currentTimeMillis() - startTime) + "ms.", 50);

      }
    }

    return list;
  }



  /**
    * Gets a debug output of this Dsig reference.
    */
  @Override
  public String toString() {
    return referenceElement.toString();
  }




}
