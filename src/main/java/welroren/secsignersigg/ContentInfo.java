/*
 * Wraps an ASN.1 sequence that holds a content-type object id and an optional content element
 * tagged [0]. It either builds that sequence from given parts or reads it from a parsed sequence
 * or a stream. Every construction path ends in resolveContent, which turns the raw content into a
 * typed object chosen by the content type, so getTypedContent is ready once a constructor returns.
 * Encoding and length calls delegate to the held sequence, and format prints the type followed by
 * the typed content.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

class ContentInfo extends Asn1Object implements Asn1Printable {
    protected Asn1Sequence sequence;
    private ObjectId contentType;
    private Asn1Object content;
    private Asn1Object typedContent;
    /**
     * Chooses how the [0] content is tagged: true means it is read explicitly, false means it is
     * read implicitly as a SEQUENCE. The public constructors always pass true.
     */
    private boolean berEncoded;

    public ContentInfo(ObjectId contentType, Asn1Object content) 
	throws ParseException {
	this(contentType, content, true);
    }

    /**
     * The tagged object gets !berEncoded as its third argument, so with berEncoded true it gets
     * false, which pairs with the explicit reading in parse. A null content leaves a one-element
     * sequence.
     */
    private ContentInfo(ObjectId contentType, Asn1Object content,
			boolean berEncoded) throws ParseException {
	sequence = new Asn1Sequence(true);
	this.contentType = contentType;
	this.content = content;
	this.berEncoded = berEncoded;

	sequence.add(this.contentType);
	if (this.content != null) {
	    sequence.add
		(new TaggedObject(this.content, 0, !berEncoded));
	}
	resolveContent();
    }

    public ContentInfo(Asn1Sequence sequence) throws ParseException {
	init(sequence, true);
    }

    protected ContentInfo(Asn1Sequence sequence, boolean berEncoded) 
	throws ParseException {
	init(sequence, berEncoded);
    }

    public ContentInfo(InputStream in)
	throws ParseException, IOException {
	this(in, true);
    }  

    private ContentInfo(InputStream in, boolean berEncoded)
	throws ParseException, IOException {
	Asn1Object o = Asn1Parser.readObject(in);
	if (! (o instanceof Asn1Sequence)) {
	    throw new ParseException
		("Invalid ContInfo class: "+o.getClass().getName(),0);
	}
	init((Asn1Sequence)o, berEncoded);
    }  

    /**
     * The flag must be set before parse runs, because both parse and resolveContent read it.
     */
    private final void init(Asn1Sequence sequence, boolean berEncoded)
	throws ParseException {
	this.sequence = sequence;
	this.berEncoded = berEncoded;
	parse();
    }

    public boolean getBerEncoded() {
	return berEncoded;
    }  

    
    /**
     * Element 0 must be an ObjectId and element 1, if present, a TaggedObject; otherwise the casts
     * throw ClassCastException rather than ParseException. With only one element, content stays
     * null and so does typedContent.
     */
    public void parse() throws ParseException {
	contentType = (ObjectId)sequence.get(0);
	if (getCount() > 1) {
	    if (berEncoded) {
		content = ((TaggedObject)sequence.get(1)).getExplicit();
	    } else {
		// 16 = SEQUENCE tag
		content = ((TaggedObject)sequence.get(1))
		    .getImplicit(16);
	    }
	}
	resolveContent();
    }

    /**
     * Picks the typed wrapper by content type and reuses content when it already has the wanted
     * class. For example, signed-data content that is a plain Asn1Sequence becomes a new
     * SignedData whose fields are parsed at once. Any exception, including a failed cast, is
     * logged and typedContent falls back to the raw content, so a bad body never makes
     * construction fail.
     */
    private final void resolveContent() throws ParseException {
	if (content == null) return;
	try {
	    if (contentType.matches(ObjectId.SIGNED_DATA)) {
		if (content instanceof SignedData) { // falls schon da
		    typedContent = content;
		} else if (content instanceof SignedDataSet) {
		    typedContent = content;
		} else {
		    typedContent = 
			new SignedData((Asn1Sequence)content, berEncoded);
		    ((SignedData)typedContent).parseFields();
		}
	    } else if (contentType.matches(ObjectId.ENVELOPED_DATA)) {
		if (content instanceof KeyTransEnvelopedData) { // falls schon da
		    typedContent = content;
		} else {
		    typedContent = 
			new KeyTransEnvelopedData((Asn1Sequence)content);
		}
	    } else if (contentType.matches(ObjectId.ENCRYPTED_DATA)) {
		if (content instanceof EnvelopedContent) { // falls schon da
		    typedContent = content;
		} else {
		    typedContent = new EnvelopedContent((Asn1Sequence)content);
		}
	    } else if (contentType.matches(ObjectId.TST_INFO)) {
		typedContent = new TstInfo(content.getBodyBytes());
	    } else {
		typedContent = content;
	    }
	} catch (Exception ex) {
	    Log.exception(ex);
	    typedContent = content;
	}
    }


    public ObjectId getContentType() {
	return contentType;
    }


    public Asn1Object getContent2() {
	return content;
    }

    /**
     * Octet-string content yields just its octets, and any other content yields its full encoding.
     * The result is null when there is no content.
     */
    public byte[] getContentBytes()
	throws IOException {
	if (content == null) return null;
	byte[] rawb = null;
	if (content instanceof Asn1OctetString) {
	    rawb = ((Asn1OctetString)content).getOctets();
	} else {
	    rawb = content.getEncoded();
	}
	return rawb;
    }

    public Asn1Object getTypedContent() {
	return typedContent;
    }

    private final int getCount() 
	throws ParseException {
	return sequence.size();
    }


    @Override
    public byte[] getEncoded() throws IOException {
	return sequence.getEncoded();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
	sequence.encodeTo(out);
    }

    @Override
    public long getBodyLength() {
	return sequence.getBodyLength();
    }

    @Override
    public long getTotalLength() {
	return sequence.getTotalLength();
    }


    @Override
    public String format(String indent, boolean isFirst) 
	throws ParseException {
	return format(indent, isFirst, true);
    }
    
    /**
     * Octet-string content is indented one step deeper than other content. When content is null,
     * only the type line is printed; otherwise typedContent is non-null, because resolveContent
     * sets it on every path.
     */
    public String format(String indent, boolean isFirst, 
			       boolean detailed) 
	throws ParseException {
	String add = "    ";
	String inAdd = indent + add;
	String inAdd2 = inAdd + add;

	StringBuffer sb = new StringBuffer();
	if (isFirst) sb.append(indent);
	sb.append("{\n");
	sb.append(inAdd + "content type = " + getContentType().toString()
		  + '\n');

	if (getContent2() == null) {
	} else {
	    sb.append(inAdd + "content =\n");
	    if (getTypedContent() instanceof Asn1OctetString) {
		sb.append(((Asn1OctetString)getTypedContent())
			  .format(inAdd2, true, detailed) + '\n');
	    } else if (getTypedContent() instanceof SignedData) {
		sb.append(((SignedData)getTypedContent())
			  .format(inAdd, true, detailed) + '\n');
	    } else {
		sb.append(getTypedContent().format(inAdd, true) + '\n');
	    }
	}
	sb.append(indent);
	sb.append("}");
	return sb.toString();
    }
}
