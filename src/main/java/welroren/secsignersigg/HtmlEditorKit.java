package welroren.secsignersigg;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

/**
 * HTML editor kit for showing documents. Unless external content is allowed, it loads no images
 * or style sheets from outside the document. While reading it can record whether the document
 * has active content (scripts, applets, objects, event handlers) or external references, and
 * whether Swing can render it (no frames, no parse error).
 */
class HtmlEditorKit extends HTMLEditorKit {

  private final boolean allowExternal;
  private final boolean scan;
  private boolean activeContent;
  private boolean externalReferences;
  private boolean renderable = true;

  public HtmlEditorKit(boolean allowExternal) {
    this(allowExternal, false);
  }

  /**
   * @param allowExternal load images and style sheets from outside the document
   * @param scan record active content and external references while reading
   */
  public HtmlEditorKit(boolean allowExternal, boolean scan) {
    this.allowExternal = allowExternal;
    this.scan = scan;
  }

  public boolean containsActiveContent() {
    return activeContent;
  }

  public boolean containsExternalReferences() {
    return externalReferences;
  }

  public boolean isRenderable() {
    return renderable;
  }

  public Document createDefaultDocument() {
    HTMLDocument doc = new CheckedDocument(getStyleSheet());
    doc.setParser(getParser());
    // A priority of 0 or more lets Swing load the document on another thread.
    doc.setAsynchronousLoadPriority(4);
    doc.setTokenThreshold(100);
    return doc;
  }

  public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
    // The flags start fresh on each read, so a reused kit reports only the last document.
    activeContent = false;
    externalReferences = false;
    renderable = true;
    try {
      super.read(in, doc, pos);
    } catch (IOException e) {
      // A failed parse marks the document as not renderable; the exception still goes to the
      // caller.
      renderable = false;
      throw e;
    } catch (RuntimeException e) {
      renderable = false;
      throw e;
    }
  }

  public ViewFactory getViewFactory() {
    return new HTMLFactory() {
      public View create(Element elem) {
        // Images are checked only when external content is barred. An external URL becomes null,
        // so no image is fetched.
        if (!allowExternal && HTML.Tag.IMG == elem.getAttributes().getAttribute(AttributeSet.NameAttribute)) {
          return new ImageView(elem) {
            public URL getImageURL() {
              URL url = super.getImageURL();
              return null != url && isExternal(url.toString()) ? null : url;
            }
          };
        }
        return super.create(elem);
      }
    };
  }

  private static boolean isExternal(String ref) {
    // Relative references and data: URLs are not external; "//" catches scheme-relative URLs.
    String r = ref.trim().toLowerCase();
    return r.startsWith("http:") || r.startsWith("https:") || r.startsWith("ftp:") || r.startsWith("file:")
      || r.startsWith("jar:") || r.startsWith("//");
  }

  /** Records what a tag brings in (when scanning); true if the tag refers to external content. */
  private boolean check(HTML.Tag t, MutableAttributeSet a) {
    // Swing does not lay out framesets.
    if (HTML.Tag.FRAMESET == t || HTML.Tag.FRAME == t) {
      renderable = false;
    }
    boolean active = HTML.Tag.SCRIPT == t || HTML.Tag.APPLET == t || HTML.Tag.OBJECT == t
        || "embed".equalsIgnoreCase(t.toString()) || "iframe".equalsIgnoreCase(t.toString());
    boolean external = false;
    for (Enumeration e = a.getAttributeNames(); e.hasMoreElements();) {
      Object name = e.nextElement();
      Object value = a.getAttribute(name);
      String v = null == value ? "" : value.toString();
      // Any attribute starting with "on" counts as an event handler, as does a javascript: value
      // in any attribute.
      if (name.toString().toLowerCase().startsWith("on") || v.trim().toLowerCase().startsWith("javascript:")) {
        active = true;
      }
      // href on A is left out because a link loads nothing until followed; href on LINK and other
      // tags counts.
      if ((HTML.Attribute.SRC == name || (HTML.Attribute.HREF == name && HTML.Tag.A != t) || HTML.Attribute.BACKGROUND == name
          || HTML.Attribute.DATA == name || HTML.Attribute.CODEBASE == name) && isExternal(v)) {
        external = true;
      }
    }
    // Recording depends on scan, but the return value does not, since handleSimpleTag needs it
    // either way.
    if (scan) {
      activeContent |= active;
      externalReferences |= external;
    }
    return external;
  }

  /** Document whose reader reports each tag to {@link #check} and drops external style sheets. */
  private class CheckedDocument extends HTMLDocument {

    CheckedDocument(javax.swing.text.html.StyleSheet styles) {
      super(styles);
    }

    public HTMLEditorKit.ParserCallback getReader(int pos) {
      return new HTMLReader(pos) {
        public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int p) {
          // Start tags are only recorded, never dropped.
          check(t, a);
          super.handleStartTag(t, a, p);
        }

        public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int p) {
          // check runs first, so every simple tag is recorded. Only an external LINK, such as a
          // style sheet, is dropped, and only when external content is barred.
          if (check(t, a) && HTML.Tag.LINK == t && !allowExternal) {
            return;
          }
          super.handleSimpleTag(t, a, p);
        }
      };
    }
  }
}
