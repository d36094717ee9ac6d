package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import welroren.secpki.api.SecPKIRequest;

/**
 * A helper class with static methods to convert AWS requests to SOAP messages
 * and SOAP responses to AWS response objects.<br>
 */
class SoapMessages
{
    /**
     * Used only when a class has no default attributes; names must match exactly, including case.
     */
    private static final String[] excludedGetters = {
        "getClass", "getChildCount",
        "getParent", "getAllowsChildren", "isLeaf", "isSelectable",
        "getTreeObjectName", "getPrimaryKeyValues", "getParentId",
        "getChildNr", "getIdName", "getAssocBoTree", "getAssocBoTrees",
        "getSortOrder","getMaxBoNr", "getMaxLobDataSize", "getOrPatterns",
        "getChildren", "getOffsetBoNr", "getBoLinksInclude",
        "getQbePattern", "getUpdateNullAttributes", "getReqPINAuthentication",
        "getAccessAssociationBo", "getChildAt", "getContact",
        "getSessionLockPin", "getRelationBoList", "getMergableDocumentCount",
        "isMergeable", "isObjectEqual" };

    /*********************************************************************
     *                                                                   *
     *   SOAP request conversion                                         *
     *                                                                   *
     *********************************************************************/

    public SoapMessages()
    {
    }

    /**
     * Serializes a request object and gzip compresses the resulting byte
     * stream.<br>
     * @param request the request object for serialization.
     * @return the corresponding compressed request stream.<br>
     * @throws IOException
     */
    public static byte[] gzipSerialize( java.io.Serializable request )
            throws IOException
    {
        // A null request gives null, not an empty array.
        byte[] responseStream = null;
        if ( null != request )
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The object stream writes through the gzip stream into memory; nothing goes to the
            // network here.
            ObjectOutputStream gos = new ObjectOutputStream(
                    new GZIPOutputStream(bos));
            gos.writeObject(request);
            gos.flush();
            // Closing finishes the gzip trailer; taking the bytes after flush() alone would leave
            // the archive incomplete.
            gos.close();
            // Read only after close so the buffer holds the complete compressed stream.
            responseStream = bos.toByteArray();
        }
        return responseStream;
    }


    /**
     * Build an SOAP HTTP POST request for a serialized AWS request.
     * @param req the PKI request.<br>
     * @param SoapServer SOAP service URL
     * @return the SOAP bytes to be put on the wire; they must be interpreted
     *         as UTF-8 characters.<br>
     * @throws SecPkiException if a conversion error occurs
     */
    public static byte[] buildSoapRequest(SecPKIRequest req,  String SoapServer)
            throws SecPkiException
    {
        // Rejecting null here means the later null check is always true.
        if ( null == req )
            throw new SecPkiException("No request object given for SOAP.");

        // Build SOAP blueprint
        Element root= new Element("soapenv", "Envelope");
        root.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
        root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

        Element body = new Element("soapenv", "Body");
        root.addChild( body );

        // The request element is named after getRequestName(), under the secpki prefix declared on
        // it.
        Element requestElement = new Element("secpki", req.getRequestName());
        body.addChild( requestElement );
        requestElement.setAttribute( "xmlns:secpki", "http://pki.example/ws/pki/") ;

        // Convert the request object to an XML element
        String account = null ;
        String pin = null ;
        String orgShortName = null;
        if ( null != req )
        {
            Class reqclass = req.getClass() ;

            // Account, PIN and organisation are read before the call with nulls below, since they
            // go into HTTP headers instead of the XML body.
            account = req.getAccount();
            pin = req.getPIN();
            orgShortName = req.getOrgShortName();

            // Runs before toXmlElement, so whatever it resets is not reflected in the serialized
            // body.
            req.setApplicationPINAuthentication( null, null, null ) ;
            // The serialized child is tagged with the full class name of the request.
            requestElement.addChild(
                    toXmlElement( req.getClass(), req, reqclass.getName() ) );
        }

        // The envelope has a line break between head and body.
        StringBuffer envelope=new StringBuffer();
        // The declaration states UTF-8, which is also how the bytes are encoded at the end.
        envelope.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        try
        {
            envelope.append(root.toXmlString());
        }
        catch(Exception e)
        {
            Log.exception(e);
            throw new SecPkiException("Could not encode SOAP envelope: "+e.getMessage());
        }
        String envString=envelope.toString();

        // Parse the URI string of the SOAP server.
        ParsedUrl urlobj = null ;
        try
        {
            // The path, host and port used for the request line and Host header all come from this
            // parse.
            urlobj = new ParsedUrl( SoapServer ) ;
        }
        catch ( MalformedURLException e )
        {
            Log.exception(e);
            throw new SecPkiException(
                    "Malformed SOAP server URL: " + e.getMessage()) ;
        }

        // Build the SOAP request
        StringBuffer request = new StringBuffer() ;
        // Only the path goes into the request line; the host travels in the Host header with the
        // port always included.
        request.append( "POST " + urlobj.getPath() + " HTTP/1.0\r\n" ) ;
        request.append("Content-Type: text/xml; charset=utf-8\r\n");
        request.append("Accept: application/soap+xml, text/*\r\n");
        request.append( "Host: " + urlobj.getHost() + ":"
                            + urlobj.getPort() + "\r\n");
        request.append("Pragma: no-cache\r\n");
        // The SOAPAction value is the request name in double quotes.
        request.append("SOAPAction: \""+ req.getRequestName() + "\"\r\n" );

        // Add the PIN authentication, if needed.
        try
        {
            // Basic authorization is added only when both account and PIN are present;
            // "account:pin" is encoded as UTF-8 and then Base64.
            if (account!=null && pin!=null)
            {
                Log.debug("Adding PIN auth to SOAP request.");
                byte[] auth = Base64Codec.encode( (account + ":" + pin).getBytes("UTF-8"),false) ;
                request.append( "Authorization: Basic "
                                    + new String( auth, "UTF-8" ) + "\r\n" ) ;
            }
            // The organisation name is sent Base64-encoded in its own header, independent of the
            // PIN header.
            if ( null != orgShortName )
            {
                byte[] auth = Base64Codec.encode(orgShortName.getBytes("UTF-8"),false);
                request.append( "X-AuthorizeOrg: " + new String( auth, "UTF-8" ) + "\r\n" ) ;
            }
        }
        catch ( java.io.UnsupportedEncodingException e )
        {
            throw new SecPkiException(
                    "SOAP PIN auth not possible, because UTF-8 is unknown: "
                    + e);
        }

        // Add the raw SOAP message.
        try
        {
            // The length must count UTF-8 bytes, not characters: "ü" is one character but two
            // bytes.
            request.append("Content-Length: " +
                           envString.getBytes("UTF-8").length + "\r\n");
        }
        catch ( java.io.UnsupportedEncodingException e )
        {
            Log.exception(e);
            throw new SecPkiException("SOAP request message UTF-8 encoding failed: " + e.getMessage());
        }
        // The empty line ends the header block; the envelope follows directly as the body.
        request.append("\r\n");
        request.append(envString) ;

        // Encode the raw result to UTF-8.
        String rStr = request.toString() ;
        try
        {
            // Headers and envelope are encoded together, so the byte count of the body part equals
            // the Content-Length sent.
            return rStr.getBytes( "UTF-8" ) ;
        }
        catch ( java.io.UnsupportedEncodingException e )
        {
            Log.exception(e);
            throw new SecPkiException("SOAP request UTF-8 encoding failed: "
                                      + e.getMessage());
        }
    }


    /**
     * Tests if one of the superclasses of the given class is
     * the AWS BusinessObject.<br>
     * @param cls the class to be tested if it represents a BO.<br>
     * @return true if cls inherits from BusinessObject.<br>
     */
    private static boolean extendsBusinessObject( Class cls )
    {
        // The given class itself is never tested, only its superclasses; the loop ends when
        // getSuperclass() returns null.
        for ( ; ; )
        {
            if ( null == (cls = cls.getSuperclass()) )
                return false;
            // Compared by name, so the class need not be loadable here.
            if ( cls.getName().equals("welroren.bo.BO") )
                return true;
        }
    }

    /**
     * Tries to get the standard attributes of inherited attribute
     * classes (comparable to AWS standard attributes).<br>
     * @param cls the class for which the default attributes should be
     *        retrieved.<br>
     * @return the default attributes of the given class, or <code>null</code>
     *         if they couldn't be retrieved.<br>
     */
    public static String[] getDefAttributes( Class cls )
    {
        String[] defAttributes = null ;
        String clsName = cls.getName() ;

        if ( extendsBusinessObject( cls ) )
        {
            try
            {
                // Requires a public no-argument constructor; any failure ends in the catch block
                // and yields null.
                Constructor cons = cls.getConstructor( null ) ;
                if ( null == cons )
                    Log.error( "SOAP class has defAttributes, but no "
                                           + "no-arguments contructor. "
                                           + clsName ) ;
                else
                {
                    // A throwaway instance supplies the property names; a class that is not a
                    // BaseEntity fails the cast and yields null.
                    BaseEntity obj = (BaseEntity) cons.newInstance( null ) ;
                    defAttributes = obj.getPropertyNames() ;

                    // Copied into a LinkedList because Arrays.asList returns a fixed-size list
                    // that rejects add().
                    List propertyList = new java.util.LinkedList( Arrays.asList( defAttributes ) );
                    // "id" is always added, so the id getter passes the filter.
                    propertyList.add("id");
                    if ( obj instanceof AttributeProvider )
                        propertyList.addAll( Arrays.asList(((AttributeProvider)obj).getStandardAttributes() ) ) ;

                    // Attach the standard attributes.
                    defAttributes = (String[]) propertyList.toArray( new String[0] ) ;
                }
            }
            catch ( Exception e )
            {
                Log.error( "Could not get defAttributes of " + clsName );
                Log.exception( e );
            }
        }
        // null means no list of allowed attributes; callers then fall back to excludedGetters.
        return defAttributes;
    }

    /**
     * Builds an XML element with all getter values of a given object.<br>
     * @param cls the interface class of the beaned (or, in other words, the
     *        type as which we see the object).<br>
     * @param obj the object to encoded.<br>
     * @param objName the tag name of the new object.<br>
     * @return the encoded object.<br>
     * @throws SecPkiException
     */
    public static Element toXmlElement( Class cls, Object obj, String objName )
            throws SecPkiException
    {
        // Getters are looked up on the declared class cls, not on the runtime class of obj.
        String clsName = cls.getName();
        Element element = new Element( (String) null, objName ) ;
        // A null value still yields an element with the tag name and no content.
        if ( null == obj )
            return element;

        // Handle some different cases of object class names.
        {
            // Primitive names occur when cls is a getter's return type; reflection has already
            // boxed the value, so toString() works.
            if (   clsName.startsWith("java.lang.")
                || clsName.startsWith("java.math.")
                || clsName.equals("int")
                || clsName.equals("boolean")
                || clsName.equals("byte")
                || clsName.equals("char")
                || clsName.equals("double")
                || clsName.equals("float")
                || clsName.equals("long")
                || clsName.equals("short") )
            {
                // Convert any basic object to String.
                String text = obj.toString() ;
                element.addNode( new XmlTextNode( text, true ) ) ;
                return element ;
            }

            if ( clsName.equals("java.util.Date") )
            {
                // Format the date/time according to the XML standard
                String jvmVers = System.getProperty("java.version");
                // Defaults to 4, so version strings not starting with "1." use the offset format.
                int jvmVersion = 4;
                if (jvmVers != null && jvmVers.startsWith("1."))
                {
                    try
                    {
                        // Only the single digit after "1." is read: "1.3.1" gives 3 and "1.8.0"
                        // gives 8; a parse failure keeps 4.
                        jvmVersion = Integer.parseInt(jvmVers.substring(2, 3));
                    }
                    catch (java.lang.Exception e)
                    {
                    }
                }

                SimpleDateFormat dateFormat = null ;
                // The Z pattern in SimpleDateFormat writes the offset as "+0100", which the step
                // below reshapes.
                if ( jvmVersion > 3)
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                else
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                String text = dateFormat.format((Date)obj);

                if ( jvmVersion < 4 )
                {
                    // Below JVM 1.4 a fixed timezone offset is appended.
                    text =  text.concat("+02:00");
                }
                else
                {
                    // Insert ":" into the timezone (e.g. "+0100" -> "+01:00").
                    text=text.substring(0,text.length()-2)+":"+text.substring(text.length()-2);
                }
                element.addNode(new XmlTextNode(text, true));
                return element;
            }

            if ( clsName.startsWith("[") )
            {
                if ( clsName.equals("[B") )         // array of byte's
                {
                    byte[] bytes = (byte[])obj ;
                    String encodedString;
                    try
                    {
                        // ISO-8859-1 maps every byte to one character, so the Base64 output
                        // converts unchanged.
                        encodedString = new String(Base64Codec.encode(bytes,false),"ISO-8859-1");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        throw new SecPkiException("Encoding ISO-1 is unknown");
                    }
                    element.addNode(new XmlTextNode( encodedString, true));
                    return element;
                }

                if ( clsName.equals("[I") )         // array of int's
                {
                    // Each int becomes a child tagged with objName plus "Elem", e.g. "ValuesElem"
                    // for "Values".
                    Class elemClass = Integer.class;
                    int[] elements = (int[])obj ;
                    for ( int i=0; i < elements.length; i++)
                    {
                        Element child = toXmlElement( elemClass,
                                                         new Integer(elements[i]),
                                                         objName + "Elem") ;
                        element.addChild(child);
                    }
                    return element;
                }

                String elemClsName;
                // "[[I" gives "[I" for the element class, and "[Ljava.lang.String;" gives
                // "java.lang.String".
                if (clsName.startsWith("[["))   // array of arrayes
                    elemClsName = clsName.substring(1);
                else
                    elemClsName = clsName.substring(2, clsName.length() - 1);
                Class elemClass;
                try
                {
                    // The element class is loaded by name, so it must be visible to this class's
                    // loader.
                    elemClass = Class.forName( elemClsName );
                }
                catch (java.lang.Exception e)
                {
                    throw new SecPkiException("Array class "+elemClsName+" not found for SOAP: "+e);
                }
                Object[] elements = (Object[])obj ;
                for (int i=0; i<elements.length; i++)
                {
                    Element child = toXmlElement( elemClass, elements[i],
                                                     objName + "Elem") ;
                    element.addChild(child);
                }
                return element;
            }
            // Vector and Hashtable are refused because their element types cannot be read from the
            // declared class.
            if ( clsName.equals("java.util.Vector"))
                throw new SecPkiException("Vector not supported in SOAP request, "
                                                + "because the type of the "
                                                + "elements is unknown. Use an "
                                                + "array instead.");
            if ( clsName.equals("java.util.Hashtable"))
                throw new SecPkiException("Hashtable not supported in SOAP request, "
                                                + "because the type of the "
                                                + "elements is unknown. Use an "
                                                + "array instead.");

            // Find the list related attributes of the super-classes.
            String [] defAttributes = getDefAttributes( cls ) ;

            // Get the object related methods to receive the getter values
            Method[] methods = cls.getMethods();
            // getMethods() includes inherited public methods, which is why excludedGetters also
            // lists getClass.
            for ( int i=0; i<methods.length; i++ )
            {
                String methodName=methods[i].getName();
                int prefixLen = 0;
                // The tag name is the rest after the prefix, so getAccount gives "Account" and
                // isLeaf gives "Leaf".
                if      ( methodName.startsWith("get") ) prefixLen=3;
                else if ( methodName.startsWith("is")  ) prefixLen=2;
                if ( prefixLen == 0 )
                    continue;

                // The name filter runs before the parameter check, so the filter lists may name
                // getters that take parameters.
                if ( !isAllowedMethod( methodName, defAttributes ) )
                    continue ;

                Class[] parmCls=methods[i].getParameterTypes() ;
                // Only getters without parameters are read.
                if( parmCls.length != 0 )
                    continue ;

                Object value = null ;
                try
                {
                    // A null argument array invokes the method with no arguments.
                    value = methods[i].invoke( obj, null ) ;
                }
                catch ( Exception e )
                {
                    Log.exception( e ) ;
                    throw new SecPkiException(
                            "Could not encode value of " + cls + "."
                            + methodName + " for SOAP: " + e) ;
                }

                // Null values produce no child, so on decoding the matching setter is not called.
                if ( null == value )
                    continue ;

                try
                {
                    // Recursion uses the declared return type, which picks the encoding branch
                    // above.
                    Element child = toXmlElement(
                            methods[i].getReturnType(), value,
                            methodName.substring(prefixLen) ) ;
                    element.addChild( child ) ;
                }
                catch ( SecPkiException e )
                {
                    Log.exception(e);
                    throw new SecPkiException(
                            "Could not encode value of " + cls + "."
                            + methodName + " for SOAP: " + e.getMessage()) ;
                }
            }
        }
        return element;
    }


    /**
     * The SOAP conversion routine uses Java reflection to retrieve values of
     * all getter methods of a given object in attach them as child XML
     * objects. Possibly, some methods must be restricted to be included as
     * child elements. This method performes the necessary test.
     * @param name the name of the getter method, conform to the Javabeans
     *     standard.
     * @param defAttributes an array of strings which represent the attributes
     *     the values of which should be transfered using the SOAP protocol.
     * @return <code>true</code> if the method should be released
     */
    public static boolean isAllowedMethod(String name, String[] defAttributes)
    {
        // A list match is case-insensitive for both prefixes: "account" allows getAccount and
        // isAccount; every other name, getClass included, is refused.
        if ( null != defAttributes )
        {
            for ( int i = 0; i < defAttributes.length; i++ )
            {
                if ( name.equalsIgnoreCase("get" + defAttributes[i] ) ||
                        name.equalsIgnoreCase("is"  + defAttributes[i] ) )
                    return true;
            }
            return false;
        }

        // Without a list, anything not excluded by exact name passes.
        int n = ( null == excludedGetters ? 0 : excludedGetters.length ) ;
        for (int i=0; i<n; i++)
        {
            if ( name.equals(excludedGetters[i]) )
                return false;
        }
        return true;
    }


    /*********************************************************************
     *                                                                   *
     *   SOAP response conversion                                        *
     *                                                                   *
     *********************************************************************/

    /**
     * Converts a SOAP response to an AWS response object.<br>
     * @param cls the response object class.<br>
     * @param element the body of the SOAP response.<br>
     * @return An new instance of an AWS response object.<br>
     * @throws SecPkiException
     */
    public static java.io.Serializable fromXmlElement( Class cls,
                                                       Element element)
        throws SecPkiException
    {
        String   clsName;
        Constructor cons;
        Object   obj;
        Element child;
        Method[] methods;
        Class[]  parCls;

        clsName = cls.getName();

        // The text is read once and serves every branch below.
        String txtValue = element.getText() ;

        // Handle some different cases of object class names.
        {
            // These types are built from their String constructor, e.g. Integer from "42".
            if (   clsName.startsWith("java.lang.")
                || clsName.startsWith("java.math.") )
            {
                Class[] cargCls = { String.class };
                try
                {
                    // The constructor is looked up before the null-text test, so a type without a
                    // String constructor fails even when there is no text.
                    cons = cls.getConstructor( cargCls );
                    if ( null == txtValue )
                        return null;
                    obj = (Serializable) cons.newInstance( new Object[] { txtValue } ) ;
                }
                catch (java.lang.Exception e)
                {
                    Log.exception(e);
                    throw new SecPkiException("Constructor of primitive "
                                                    + clsName + " failed: " + e);
                }
                if ( null == obj)
                    throw new SecPkiException("Null instance created of "
                                              + "request object of "+clsName);
                return (Serializable) obj ;
            }

            if ( clsName.startsWith("[") )
            {
                if ( clsName.equals("[B")) {      // array of byte's
                    // Without text the result is null, not an empty array.
                    byte[] bytes = null ;

                    if ( txtValue != null )
                        bytes = Base64Codec.decode( txtValue );
                    return  (java.io.Serializable)bytes;
                }

                if ( clsName.equals("[I")) {      // array of int's
                    Class elemClass = Integer.class;
                    Element[] children=element.findChildren(null,null) ;
                    // A null child array is treated as no children, giving an empty int array.
                    int[] elements = new int[(null == children ? 0 : children.length)];
                    for (int i=0; i<elements.length; i++)
                    {
                        java.io.Serializable newres=fromXmlElement(elemClass,children[i]);
                        // Each child needs text: without it the recursive call returns null and
                        // unboxing throws NullPointerException.
                        elements[i] = ((Integer)newres).intValue();
                    }
                    return (java.io.Serializable)elements;
                }

                String elemClsName;
                if (clsName.startsWith("[[")) // array of arrays
                    elemClsName = clsName.substring(1);
                else
                    elemClsName = clsName.substring(2, clsName.length() - 1);
                Class elemClass;
                try
                {
                    elemClass = Class.forName( elemClsName );
                }
                catch (java.lang.Exception e)
                {
                    throw new SecPkiException("Array class "+elemClsName+" not found for SOAP: "+e);
                }
                Element[] children=element.findChildren(null,null) ;
                // The array is created with the element class, e.g. String[], so it can be passed
                // to a setter expecting that type.
                Object[] elements = (Object[])java.lang.reflect.Array.newInstance
                    (elemClass,(null==children?0:children.length));
                for (int i=0; i<elements.length; i++)
                {
                    elements[i] = fromXmlElement(elemClass,children[i]) ;
                }
                return (java.io.Serializable)elements;
            }
            if ( clsName.equals("java.util.Vector"))
                throw new SecPkiException("Vector not supported in SOAP request, "
                                                + "because the type of the "
                                                + "elements is unknown. Use an "
                                                + "array instead.");

            if ( clsName.equals("java.util.Date") )
            {
                try
                {
                    obj = parseXmlDate( txtValue );
                }
                catch (java.text.ParseException e)
                {
                    throw new SecPkiException(e.getMessage());
                }
            }
            else
            {
                try
                {
                    // Bean types need a public no-argument constructor; the setters then fill in
                    // the instance.
                    cons=cls.getConstructor(null);
                    obj=(Serializable) cons.newInstance(null);
                }
                catch (java.lang.Exception e)
                {
                    Log.exception(e);
                    throw new SecPkiException("Constructor of "+
                                              clsName+" failed for SOAP: "+e);
                }

                // Enumerate all methods and translate set methods according to
                // the XML tree.
                methods =  cls.getMethods ();
                // Each setter looks for a child named without "set", e.g. setStatusCode reads
                // "StatusCode".
                for ( int i = 0; i < methods.length; i ++ )
                {
                    String methodName=methods[i].getName();
                    if (!methodName.startsWith("set"))
                        continue;
                    try
                    {
                        child=element.getChild( null, methodName.substring(3) );
                    }
                    catch (Exception e)
                    {
                        throw new SecPkiException("Could not get XML child of "
                                                + clsName);
                    }

                    // Fall back to the element names of old request objects.
                    if ( null == child )
                    {
                        // Only these two setters have fallback tag names.
                        if ( methodName.equalsIgnoreCase( "setStatusCode" ) )
                        {
                            try
                            {
                                child = element.getChild(null, "ErrorMessageStatus");
                                if ( null != child )
                                    Log.debug("Convert ErrorMessageStatus from old request object to StatusCode.");
                            }
                            catch (Exception e)
                            {
                                Log.error("No XML children 'StatusCode' or "
                                                   + "'ErrorMessageStatus' could "
                                                   + "be found for " + clsName);
                            }
                        }
                        else if ( methodName.equalsIgnoreCase( "setStatusMsg" ) )
                        {
                            try
                            {
                                child=element.getChild(null, "ErrorMessage");
                                if ( null != child )
                                    Log.debug("Convert ErrorMessage from old request object to StatusMsg.");
                            }
                            catch (Exception e)
                            {
                                Log.error("No XML children 'StatusMsg' or "
                                                   + "'ErrorMessage' could "
                                                   + "be found for " + clsName);
                            }
                        }
                    }
                    // Without a child the setter is skipped and the property keeps its constructor
                    // value.
                    if ( null==child)
                        continue;

                    parCls = methods[i].getParameterTypes() ;
                    // A setter with any other parameter count stops the whole conversion.
                    if ( parCls.length != 1 )
                        throw new SecPkiException(
                                "Set-method " + methodName + " of "
                                + clsName + " has " + parCls.length
                                + " parameters.") ;

                    // Map primitive parameter types to their wrapper classes.
                    Class setclass = parCls[0] ;
                    // Primitive names do not start with "java.lang.", so without this mapping they
                    // would take the bean path; only boolean, int and long are mapped.
                    if ( setclass.getName().equals( "boolean" ) )
                        setclass = Boolean.class ;
                    else if ( setclass.getName().equals( "int" ) )
                        setclass = Integer.class;
                    else if ( setclass.getName().equals( "long" ) )
                        setclass = Long.class;

                    java.io.Serializable argobj
                          = fromXmlElement( setclass, child ) ;
                    try
                    {
                        // Reflection unboxes wrapper arguments for primitive parameters.
                        methods[i].invoke(obj, new Object[] {argobj});
                    }
                    catch (java.lang.Exception e)
                    {
                        // A failing setter is logged and skipped; the object is still returned
                        // with that property unset.
                        Log.error("Could not decode value of "+ cls+ "."+methodName+" for SOAP: "+e+", "+argobj) ;
                        Log.exception(e) ;
                    }
                }
            }
        }

        return (java.io.Serializable) obj ;
    }


    /*********************************************************************
     *                                                                   *
     *    Helper functions                                               *
     *                                                                   *
     *********************************************************************/

    /**
     * Deserializes the unzipped input stream immediately.
     * @param body an input stream filled with gzipped content.<br>
     * @return the deserialized object, or <code>null</code> if body is
     *         <code>null</code>
     * @throws IOException if reading fails or the class of the object is
     *                     not found
     */
    public static Object gunzipDeserialize( InputStream body ) throws IOException
    {
        Object request = null ;
        if ( null != body )
        {
            // Both stream constructors read their headers at once, so an empty or non-gzip body
            // throws IOException here. The stream is not closed here.
            ObjectInputStream upload = new ObjectInputStream(new GZIPInputStream(body));
            try
            {
                request = upload.readObject();
            }
            catch ( java.lang.ClassNotFoundException e )
            {
                Log.error("" + e );
                // Rethrown as IOException to fit the method signature.
                throw new IOException(""+e);
            }
        }
        return request;
    }

    /**
     * Extracts an XML date representation to a Date object.<br>
     * @param text XML date in the notion of xs:datetime.<br>
     * @return the date object which represents the given time.<br>
     * @throws ParseException
     */
    public static Date parseXmlDate(String text) throws ParseException
    {
        // text must be non-null; a trailing "Z" becomes "+0000" for the pattern.
        if ( text.endsWith("Z") )
            text = text.substring(0, text.length() - 1) + "+0000";
        int tPos = text.indexOf('T');
        // The search starts at 'T' so the date's hyphens are not taken for a zone; without a 'T'
        // the whole text is searched and they are.
        boolean hasZone = text.indexOf('+', tPos) > 0 || text.indexOf('-', tPos) > 0;

        // Remove ":" in the timezone (e.g. "+01:00" -> "+0100").
        if ( hasZone && text.charAt(text.length() - 3) == ':')
        {
            text = text.substring(0, text.length() - 3) +
                    text.substring(text.length() - 2);
        }

        SimpleDateFormat dateFormat = null;
        // The zone pattern is added only when an offset was found.
        String zone = hasZone ? "ZZZZZ" : "";
        // Fraction digits are detected by a '.', and the pattern expects exactly three.
        if ( text.indexOf('.') > 0 )
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS" + zone);
        else
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss" + zone);

        try
        {
            return dateFormat.parse(text);
        }
        catch (java.text.ParseException e)
        {
            // The original message is dropped; the error offset is always 0.
            throw new ParseException("Invalid XML date: "+text, 0);
        }
    }

}
