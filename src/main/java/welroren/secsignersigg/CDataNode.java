package welroren.secsignersigg;

/**
 * Subclass of XML text node. According to the XPath specs, a CDATA section
 * which can be most definitely be part of an XML document between the
 * document's root tags is internally represented as a text node.
 * 
 */
class CDataNode extends XmlTextNode {
	public CDataNode(String data) {
		super(data);
	}

	/**
	 * Returns the CDATA section. In encode mode 1 the content is wrapped in a
	 * CDATA marker, otherwise the plain content is returned.
     * @see welroren.secsignersigg.XmlTextNode#getTextAt(int)
     */
    @Override
    public String getTextAt(int encodeMode) {
    	if (encodeMode == 1)
    		return "<![CDATA[" + this.getPrefix() + "]]>";
    	else 
    		return this.getPrefix(); // Trick: The result should be interpretable as plain text content.
    }

	public Object clone() {
    	return new CDataNode(this.getPrefix());
    }
}
