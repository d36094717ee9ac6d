/*
 * Parses one fixed namespaced document with XmlParser into an Element tree and tests what can be
 * done with it. The tests cover serialization back to text, canonical encoding, XPath selection
 * through XPathEvaluator.selectElement, which returns the first match or null, union order, parse
 * errors and cloning. Each test calls parse() for a fresh tree, so no test sees changes made by
 * another.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class XmlXPathTest {

  private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

  /**
   * The document holds escaped entities in text and attributes, CR LF and a lone CR, two adjacent
   * CDATA sections, and a prefix declared only on a nested element. The default, x and xsi
   * namespaces are declared on the root.
   */
  private static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<r xmlns=\"urn:d\" xmlns:x=\"urn:x\" xmlns:xsi=\"" + XSI + "\">\n"
      + "<b id=\"1\" xsi:type=\"x:T\">one &amp; two &lt; three</b>"
      + "<b id=\"2\" note=\"a &quot;q&quot; &amp; b\">two</b>"
      + "<x:e>\r\n<![CDATA[p<q]]><![CDATA[1 > 0]]>x\ry</x:e>"
      + "<c><ds:Sig xmlns:ds=\"urn:ds\"><d/></ds:Sig></c></r>";

  private static Element parse() throws ParseException {
    return XmlParser.parse(DOC.getBytes(StandardCharsets.UTF_8));
  }

  /** The parsed document is written back well-formed: a standard parser reads the same names and values. */
  @Test
  void documentIsWrittenBackWellFormed() throws Exception {
    Element root = parse();
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    // The text from toXmlString is read back with the JDK's namespace-aware parser, so any
    // escaping or namespace error would surface here.
    org.w3c.dom.Element dom = f.newDocumentBuilder().parse(new InputSource(new StringReader(root.toXmlString()))).getDocumentElement();
    // Both b elements inherit the root's default namespace.
    org.w3c.dom.Element b1 = (org.w3c.dom.Element) dom.getElementsByTagNameNS("urn:d", "b").item(0);
    org.w3c.dom.Element b2 = (org.w3c.dom.Element) dom.getElementsByTagNameNS("urn:d", "b").item(1);
    assertEquals("one & two < three", b1.getTextContent());
    assertEquals("x:T", b1.getAttributeNS(XSI, "type"));
    assertEquals("a \"q\" & b", b2.getAttribute("note"));
    assertEquals(1, dom.getElementsByTagNameNS("urn:ds", "Sig").getLength());
    // CR LF and a lone CR become LF; CDATA sections keep their content, also with '>' in it
    assertEquals("<x:e>\n<![CDATA[p<q]]><![CDATA[1 > 0]]>x\ny</x:e>", root.getChild("x", "e").toXmlString());
    // A null namespace with local name "b" finds both b elements, and the attribute is looked up
    // by its prefixed name.
    assertEquals("x:T", root.findChildren(null, "b")[0].getAttribute("xsi:type").getValue(false));
  }

  /** The canonical form (c14n) keeps the entities of text and attribute values. */
  @Test
  void canonicalFormEscapesTextAndAttributes() throws Exception {
    Element[] b = parse().findChildren(null, "b");
    // The canonical form repeats the namespaces in scope on the encoded element: the default
    // namespace first, then x and xsi, and then the ordinary attributes.
    String ns = "xmlns=\"urn:d\" xmlns:x=\"urn:x\" xmlns:xsi=\"" + XSI + "\"";
    assertEquals("<b " + ns + " id=\"1\" xsi:type=\"x:T\">one &amp; two &lt; three</b>", b[0].encode(null, new HashMap(), 2));
    assertEquals("<b " + ns + " id=\"2\" note=\"a &quot;q&quot; &amp; b\">two</b>", b[1].encode(null, new HashMap(), 2));
  }

  /**
   * Reads the id attribute of a selected element, to tell the two b elements apart.
   */
  private static String id(Element e) {
    return e.getAttribute("id").getValue(false);
  }

  @Test
  void pathsAndPredicatesSelectTheExpectedElements() throws Exception {
    Element root = parse();
    assertEquals("d", XPathEvaluator.selectElement(root, "//d").getLocalName());
    assertEquals("2", id(XPathEvaluator.selectElement(root, "/r/b[@id='2']")));
    assertEquals("2", id(XPathEvaluator.selectElement(root, "/r/b[2]")));
    // Both b elements contain "two", so position 2 picks the second.
    assertEquals("2", id(XPathEvaluator.selectElement(root, "//b[contains(., 'two')][2]")));
    // Inside the predicate, /r is a non-empty node-set and so is true, leaving @id = '2' to
    // choose.
    assertEquals("2", id(XPathEvaluator.selectElement(root, "*/b[/r and @id = '2']")));
    // 2 * .5 + 1 gives 2. Both ids have string length 1, so only the numeric comparison picks b 2.
    assertEquals("2", id(XPathEvaluator.selectElement(root, "//b[string-length(@id) = 1 and @id = 2 * .5 + 1]")));
    // Unary minus turns the id "2" into -2, which only b 2 matches.
    assertEquals("2", id(XPathEvaluator.selectElement(root, "//b[-@id = -2]")));
    assertSame(root, XPathEvaluator.selectElement(root, "/r[count(b) = 2]"));
    // The document has only two b elements, so a count of 3 matches nothing and gives null.
    assertNull(XPathEvaluator.selectElement(root, "/r[count(//b) = 3]"));
    // "..", and reverse axes count positions from the context node
    assertEquals("Sig", XPathEvaluator.selectElement(root, "//d/..").getLocalName());
    // On ancestor-or-self, position 1 is d itself and position 2 is its parent Sig.
    assertEquals("d", XPathEvaluator.selectElement(root, "//d/ancestor-or-self::*[1]").getLocalName());
    assertEquals("Sig", XPathEvaluator.selectElement(root, "//d/ancestor-or-self::*[2]").getLocalName());
    // prefixes resolve at the root, or else match literally
    assertEquals("e", XPathEvaluator.selectElement(root, "//x:e").getLocalName());
    assertEquals("Sig", XPathEvaluator.selectElement(root, "/r/c/ds:Sig").getLocalName());
    // No y prefix is declared and no element is literally named y:e, so nothing matches.
    assertNull(XPathEvaluator.selectElement(root, "//y:e"));
  }

  @Test
  void unionKeepsDocumentOrderWithoutDuplicates() throws Exception {
    Element root = parse();
    // The union of c and both b elements is returned in document order, so b 1 comes before c.
    assertEquals("1", id(XPathEvaluator.selectElement(root, "/r/c | //b")));
    // //b and /r/b select the same two elements, and the count of 2 shows that duplicates are
    // dropped.
    assertSame(root, XPathEvaluator.selectElement(root, "/r[count(//b | /r/b) = 2]"));
  }

  @Test
  void malformedExpressionsGiveTheirError() throws Exception {
    Element root = parse();
    // An unclosed predicate, a stray '$', a non-ASCII character and an unknown function each give
    // their own message.
    assertTrue(assertThrows(ParseException.class, () -> XPathEvaluator.selectElement(root, "/r/b[")).getMessage().contains("node test expected"));
    assertTrue(assertThrows(ParseException.class, () -> XPathEvaluator.selectElement(root, "/r/$")).getMessage().contains("could not be parsed"));
    assertTrue(assertThrows(ParseException.class, () -> XPathEvaluator.selectElement(root, "/r/b\u2192c")).getMessage().contains("could not be parsed"));
    assertTrue(assertThrows(ParseException.class, () -> XPathEvaluator.selectElement(root, "foo(1)")).getMessage().contains("Unresolved function foo"));
  }

  /** A clone owns copies of the children and leaves the original tree as it was. */
  @Test
  void cloneCopiesTheChildren() throws Exception {
    // The c element holds exactly one child, the Sig element.
    Element c = parse().getChild(null, "c");
    Element sig = (Element) c.getChildren().get(0);
    Element copy = (Element) c.clone();
    assertNotSame(sig, copy.getChildren().get(0));
    // The original child still points to c as its parent after the clone.
    assertSame(c, sig.getParent());
  }
}
