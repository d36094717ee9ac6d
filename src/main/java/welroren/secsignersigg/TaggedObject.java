package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;

/**
 * Object for an ASN.1 tagged object ([n], implicitly or explicitly tagged).
 */
class TaggedObject extends Asn1Object implements Serializable {

    private Asn1Object      content;
    private byte[]          encoded;
    private long            length;
    private int             tagNo;
    private int             implicitTag;
    private boolean         implicit;
    private boolean         definiteLength, bitFlag, constructed;
    private boolean         parsed = false;

    /**
     * Parse the raw value into the content object, either as implicitly tagged value or as a complete encoding.
     */
    private final void parseContent() throws ParseException {
        // Content can only be parsed once a getter or setter has marked the object as parsed; a
        // freshly decoded object still holds only raw octets.
        if (!parsed)
            throw new ParseException("tagTypeUnknown", 0);
        // Parse the content of the tagged object.
        InputStream in1;
        if (null == valueStream || null != value) {
            in1 = new ByteArrayInputStream(value);
        } else {
            in1 = valueStream;
        }
        // Explicit mode decodes a full encoding from the stream or array, while implicit mode
        // rebuilds the content from the bare octets under implicitTag.
        try {
            if (implicit) {
                content = Asn1Parser.decodeImplicit(implicitTag, value, constructed);
            } else {
                content = Asn1Parser.readObject(in1);
            }
        } catch(IOException ioe){
            // An IOException is logged and reported as a ParseException, so the raw value is kept.
            Log.error("IOException occured when parsing ASNTaggedObject");
            throw new ParseException("IOException occured when parsing ASNTaggedObject: " + ioe.getMessage(), 0);
        } catch(ParseException ploe) {
            Log.error("DER decoder cannot parse ASN tagged object. Implicitly tagged = " + implicit);
            throw new ParseException("DER decoder cannot parse ASN tagged object. Implicitly tagged = " + implicit, 0);
        }
        // Remove the byte array to save space
        value = null;
    }

    /**
     * Check whether the requested tagging mode differs from the current one. If so, the raw value is restored so that it can be parsed again.
     */
    private final boolean needsReencode(boolean ib) throws ParseException {
        // Raw-only objects that have not been parsed never need a recode.
        if (!parsed)
            return false;
        // Content that is not yet decoded always has to be parsed from the raw octets.
        if (content == null)
            return true;
        // A recode is needed only when the requested tagging mode differs from the current one;
        // the raw octets are then rebuilt so parseContent can read them again.
        boolean doBinaryRecode = (ib != implicit);
        if (doBinaryRecode)
                try {
                    // Restore the raw representation first
                    if (encoded != null) {
                        // The original octets are cloned so that parseContent clearing value
                        // cannot affect them, and a later mode change can start from the same
                        // bytes.
                        value = encoded.clone();
                    } else {
                        value = getBodyBytes();
                    }
                } catch(IOException e) {
                    throw new ParseException("Cannot change implicit tag: " + e.getMessage(), 0);
                }
        return doBinaryRecode;
    }

    /**
     * Create a tagged object from its encoded representation
     *
     * @param tagNo the tag number
     * @param definiteLength boolean stating if the encoded representation is definite length or indefinite length
     * @param constructed boolean stating if the encoded representation is constructed or primitive
     * @param contentOctets the encoded representation that we take over as tag representation
     */
    public TaggedObject(int tagNo, boolean definiteLength, boolean bitFlag, boolean constructed, byte[] contentOctets) {
        // The object starts out unparsed; content stays null until getImplicit, getExplicit or
        // setContent chooses a tagging mode.
        setValue(contentOctets);
        encoded = contentOctets.clone();
        this.tagNo = tagNo;
        this.definiteLength = definiteLength;
        this.bitFlag = bitFlag;
        this.constructed = constructed;
    }

    /**
     * Create a tagged object from its encoded representation
     *
     * @param tagNo the tag number
     * @param definiteLength boolean stating if the encoded representation is definite length or indefinite length
     * @param constructed boolean stating if the encoded representation is constructed or primitive
     * @param in input stream to read the contents from
     * @param length the length of the contents
     */
    protected TaggedObject(int tagNo, boolean definiteLength, boolean bitFlag, boolean constructed, InputStream in, long length) {
        // Only the stream and its length are kept; getBodyLength reports this length until the
        // content is parsed.
        setValueStream(in);
        this.length = length;
        this.tagNo = tagNo;
        this.definiteLength = definiteLength;
        this.bitFlag = bitFlag;
        this.constructed = constructed;
    }

    /**
     * @param content object of untagged ASN1 content
     * @param tagNo an identification for the object class
     * @param implicit whether or not it is implicitly tagged
     */
    public TaggedObject(Asn1Object content, int tagNo, boolean implicit) {
        this(content, tagNo, false, true, implicit);
    }

    /**
     * @param content object of untagged ASN1 content
     * @param tagNo an identification for the object class
     * @param definiteLength whether or not the definite length short form or indefinite length long form is used
     * @param implicit whether or not it is implicitly tagged
     */
    public TaggedObject(Asn1Object content, int tagNo, boolean definiteLength, boolean bitFlag, boolean implicit) {
        super();
        this.value = null;
        this.tagNo = tagNo;
        this.definiteLength = definiteLength;
        this.bitFlag = bitFlag;
        this.content = content;
        this.implicit = implicit;
        // An object built from content is already decoded, so the raw value is never needed for
        // it.
        parsed = true; // Can be regarded as representing a tagged object, so it makes sense to state parse
        // Explicit tagging always wraps a full encoding and is therefore constructed; implicit
        // tagging is constructed only for Asn1Printable content.
        constructed = (implicit) ? ((content instanceof Asn1Printable)) : true;
    }

    /**
     * @param assertedTag the tag that is expected to be the tag of the implicitly tagged object
     * @return the asn.1 encoded object
     */
    public synchronized Asn1Object getImplicit(int assertedTag) throws ParseException
    {
        // This must be set before needsReencode, otherwise a raw-only object would never be
        // parsed.
        parsed = true;
        if (needsReencode(true)) {
            implicit = true;
            // The asserted tag is only used when a recode actually takes place; it is ignored once
            // the object is already implicit.
            implicitTag = assertedTag;
            parseContent();
        }
        return content;
    }

    public synchronized Asn1Object getExplicit() throws ParseException {
        parsed = true;
        if (needsReencode(false)) {
            implicit = false;
            parseContent();
        }
        return content;
    }

    /**
     * Update an optional content field.
     *
     * @param content the new content for the optional field. Set this to null to clear.
     */
    public synchronized void setContent(Asn1Object content) throws ParseException {
        parsed = true;
        // Pending raw octets are parsed first, so the switch to implicit mode takes effect before
        // the new content replaces them.
        if (needsReencode(true)) {
            implicit = true;
            parseContent();
        }
        this.content = content;
        // A null content is not Asn1Printable, so clearing the field also makes the object
        // primitive.
        constructed = (content instanceof Asn1Printable);
    }

    /**
     * @return the tag number of the tagged object
     */
    public int getTagNo() {
        return tagNo;
    }

    /**
     * @return the length of the complete encoding including the tag header
     */
    @Override
    public synchronized long getTotalLength() {
        long contentLength = getBodyLength();
        try {
            // The header is written to a throwaway buffer only to count its octets; tagNo with a
            // content length of 200 gives a 3-octet header, 203 in total.
            return contentLength + Asn1Parser.writeHeader(new ByteArrayOutputStream(), tagNo, false, false, contentLength);
        } catch(IOException ioex) {
            throw new Error("IOException in ByteArrayOutputStream: " + ioex.getMessage());
        }
    }

    /**
     * @return the length of encoded content in octets.
     */
    @Override
    public synchronized long getBodyLength() {
        long length;
        // Until the content is parsed, the raw size is used: the encoded copy if there is one,
        // otherwise the declared stream length.
        if ((!parsed) || (content == null)) {
            if (encoded != null)
                length = encoded.length;
            else
                length = this.length;
        } else {
            // Implicit content contributes only its content octets (a nested tagged object keeps
            // its whole encoding), while explicit content contributes its whole encoding
            // including its own header.
            if (implicit && !(content instanceof TaggedObject))
                length = content.getBodyLength();
            else
                length = content.getTotalLength();
        }
        return length;
    }

    /**
     * @return the encoded form of this objects value
     */
    @Override
    public synchronized byte[] getBodyBytes() throws IOException {
        try {
            if (needsReencode(implicit)) {
                parseContent();
            }
        } catch(Exception e) {
            throw new IOException("taggedGetValParse " + e.toString());
        }
        if (!parsed && value == null && valueStream != null) {
            value = new byte[(int) length];
            new DataInputStream(valueStream).readFully(value);
            encoded = value.clone();
        }
        if (parsed) {
            if (implicit) {
                // A nested tagged object keeps its full DER encoding even under implicit tagging.
                if (content instanceof TaggedObject)
                    value = content.getEncoded();
                else
                    value = content.getBodyBytes();
            } else
                value = content.getEncoded();
        }
        return value;
    }

    /**
     * Encode this ASN tagged object to the specified ASN.1 output stream
     */
    @Override
    public synchronized void encodeTo(OutputStream out) throws IOException {
        // Encode the object body
        value = getBodyBytes();

        // Encode the ASN header
        Asn1Parser.writeTagHeader(out, tagNo, bitFlag, definiteLength, constructed, getBodyLength());

        // Write the encoded object
        out.write(value);

    }

    /**
     * Return the content of this object in human readable form, given a certain indentation.
     * @param  indent  the indentation prefix
     * @param  printTag  whether the first line is prefixed with the indentation
     * @return a <code>String</code> containing the string representation of the object.
     */
    @Override
    public String format(String indent, boolean printTag) throws ParseException {
        StringBuffer display;
        String subIndent = indent + "    ";

        display = new StringBuffer();
        if (printTag) {
            display.append(indent);
        }

        // Starting string of the tagged object
        display.append("[" + tagNo + "] {\n");
        // Content string 
        if (null != content) {
            display.append(content.format(subIndent, true));
        } else {
            formatValue( value, display, subIndent, true );
        }
        display.append('\n');
        display.append(indent);
        // Ending string of the tagged object
        display.append("}");
        return display.toString();
    }
}
