/*
 * Shows XML bytes in a read-only text pane in one of three forms: 0 for the source coloured by
 * markup, 1 for the source re-indented by a DOM parse and a JAXP transformer, and 2 for the
 * trimmed text nodes only. Each set method builds a fresh styled document through append and
 * passes it to show. show attaches that document and records the bytes and the form. The update
 * methods compare against that record, and scrollToLine relies on append making one paragraph per
 * line.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Arrays;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Read-only view of an XML document in one of three forms: the source with its markup in colour
 * (primary), the source indented (formatted), or the text of the document without markup, one
 * line per text node (secondary).
 */
class XmlView extends JTextPane {

    private static final Color TAG = new Color(0, 0, 160);
    private static final Color ATTRIBUTE = new Color(128, 0, 64);
    private static final Color VALUE = new Color(0, 112, 0);
    private static final Color COMMENT = Color.gray;

    private final Color textColor;
    /**
     * -1 matches none of the forms 0 to 2, so the first update call always builds content.
     */
    private byte[] shown;
    private int shownForm = -1;

    public XmlView(OcspSettings settings) {
        setEditable(false);
        setDocument(new BufferedStyledDocument());
        textColor = settings != null ? settings.getTextColor() : Color.black;
    }

    /**
     * @param primary true for the coloured source, false for the text without markup
     */
    public void setContent(byte[] xml, String charset, boolean primary) throws ParseException, BadLocationException {
        String text = StringUtil.decodeBytes(xml, charset);
        // The text-only form parses the raw bytes; the decoded string is only its fallback when
        // parsing fails.
        show(xml, primary ? 0 : 2, primary ? source(text) : textOnly(xml, text));
    }

    /** Shows the source indented by element depth. */
    public void setFormattedContent(byte[] xml, String charset) throws ParseException, BadLocationException {
        show(xml, 1, plain(indent(xml, StringUtil.decodeBytes(xml, charset))));
    }

    /** As setContent, but keeps the view as it is if the same content is shown in the same form. */
    public void updateContent(byte[] xml, String charset, boolean primary) throws ParseException, BadLocationException {
        // Arrays.equals compares contents, so an equal copy of the shown bytes in the same form
        // keeps the current document and scroll position.
        if (shownForm != (primary ? 0 : 2) || !Arrays.equals(xml, shown)) setContent(xml, charset, primary);
    }

    public void updateFormattedContent(byte[] xml, String charset) throws ParseException, BadLocationException {
        if (shownForm != 1 || !Arrays.equals(xml, shown)) setFormattedContent(xml, charset);
    }

    /** Scrolls the line (0-based) to the top of the view. */
    public void scrollToLine(int line) {
        Element root = getDocument().getDefaultRootElement();
        int offset = root.getElement(Math.max(0, Math.min(line, root.getElementCount() - 1))).getStartOffset();
        setCaretPosition(offset);
        try {
            Rectangle r = modelToView(offset);
            if (r != null) {
                // A rectangle as tall as the view makes scrollRectToVisible put the line at the
                // top, not just at the bottom edge.
                r.height = getVisibleRect().height;
                scrollRectToVisible(r);
            }
        } catch (BadLocationException e) {
            Log.warn("XML view: " + e.getMessage());
        }
    }

    public void setFontSize(float size) {
        setFont(getFont().deriveFont(size));
    }

    private void show(byte[] xml, int form, BufferedStyledDocument doc) throws ParseException {
        // shown and shownForm change only after insertPending and setDocument succeed, so on a
        // ParseException they still describe the old content and the next update rebuilds.
        doc.insertPending(0);
        setDocument(doc);
        shown = xml;
        shownForm = form;
    }

    /** @return the text coloured by markup: tags, attribute names and values, comments */
    private BufferedStyledDocument source(String text) {
        BufferedStyledDocument doc = new BufferedStyledDocument();
        int i = 0, n = text.length();
        while (i < n) {
            int lt = text.indexOf('<', i);
            if (lt < 0) lt = n;
            append(doc, text.substring(i, lt), textColor);
            if (lt == n) break;
            if (text.startsWith("<!--", lt) || text.startsWith("<![CDATA[", lt) || text.startsWith("<?", lt)) {
                // Comments end at -->, processing instructions at ?> and CDATA at ]]>. One missing
                // its end runs to the end of the text. CDATA keeps the text colour while the other
                // two are grey.
                String end = text.startsWith("<!--", lt) ? "-->" : text.startsWith("<?", lt) ? "?>" : "]]>";
                int e = text.indexOf(end, lt);
                e = e < 0 ? n : e + end.length();
                append(doc, text.substring(lt, e), text.startsWith("<![CDATA[", lt) ? textColor : COMMENT);
                i = e;
                continue;
            }
            int gt = text.indexOf('>', lt);
            gt = gt < 0 ? n : gt + 1;
            tag(doc, text.substring(lt, gt));
            i = gt;
        }
        return doc;
    }

    /** Appends a tag: its name in the tag colour, attribute names and quoted values in their own. */
    private void tag(BufferedStyledDocument doc, String tag) {
        // The name stops at whitespace, '>' or a '/' past index 1, so an end tag keeps its slash
        // and an empty element does not: </b> gives </b, and <br/> gives <br, then / and >.
        int i = 0, n = tag.length();
        while (i < n && !Character.isWhitespace(tag.charAt(i)) && tag.charAt(i) != '>' && !(tag.charAt(i) == '/' && i > 1)) i++;
        append(doc, tag.substring(0, i), TAG);
        while (i < n) {
            char c = tag.charAt(i);
            // A value runs to the next quote of the same kind, or to the end of the tag if there
            // is none.
            if (c == '"' || c == '\'') {
                int e = tag.indexOf(c, i + 1);
                e = e < 0 ? n : e + 1;
                append(doc, tag.substring(i, e), VALUE);
                i = e;
            } else if (c == '>' || c == '/' || c == '=' || Character.isWhitespace(c)) {
                append(doc, String.valueOf(c), TAG);
                i++;
            } else {
                int s = i;
                while (i < n && "=>/ \t\r\n".indexOf(tag.charAt(i)) < 0) i++;
                append(doc, tag.substring(s, i), ATTRIBUTE);
            }
        }
    }

    /** Appends text, turning its line breaks into paragraph breaks. */
    private static void append(BufferedStyledDocument doc, String text, Color color) {
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setForeground(a, color);
        // All three line-break styles become \n, and the limit -1 keeps trailing empty pieces. For
        // example, a\nb\n splits into a, b and an empty string, giving a, break, b, break, so a
        // final newline is kept.
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        for (int k = 0; k < lines.length; k++) {
            if (k > 0) doc.appendParagraphBreak(a);
            if (lines[k].length() > 0) doc.appendText(lines[k], a);
        }
    }

    private BufferedStyledDocument plain(String text) {
        BufferedStyledDocument doc = new BufferedStyledDocument();
        append(doc, text, textColor);
        return doc;
    }

    /** @return the document indented by a parser, or the text itself if it does not parse */
    private static String indent(byte[] xml, String text) {
        try {
            org.w3c.dom.Document dom = parse(xml);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // Two spaces per depth level, set through the transformer's own property key because
            // OutputKeys has none for the amount.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(dom), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            Log.warn("XML view: cannot format the document: " + e.getMessage());
            return text;
        }
    }

    private BufferedStyledDocument textOnly(byte[] xml, String text) {
        try {
            StringBuilder b = new StringBuilder();
            collectText(parse(xml).getDocumentElement(), b);
            return plain(b.toString());
        } catch (Exception e) {
            Log.warn("XML view: cannot parse the document: " + e.getMessage());
            return plain(text);
        }
    }

    private static void collectText(Node node, StringBuilder b) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text and CDATA nodes are trimmed and blank ones are skipped, so <a> x <b>y</b>
                // </a> yields x and y on lines of their own. Comments and processing instructions
                // are not visited.
                String s = c.getNodeValue().trim();
                if (s.length() > 0) b.append(s).append('\n');
            } else if (c.getNodeType() == Node.ELEMENT_NODE) {
                collectText(c, b);
            }
        }
    }

    private static org.w3c.dom.Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // A document with a DOCTYPE declaration fails to parse here, and indent and textOnly then
        // show the raw text.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }
}
