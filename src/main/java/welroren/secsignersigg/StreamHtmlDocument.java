package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.GapContent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * HTML document read from a stream with a given encoding. Uses HTMLEditorKit
 * for parsing.
 */
class StreamHtmlDocument extends HTMLDocument {
  private HTMLEditorKit htmlKit = new HTMLEditorKit();

  /**
   * Constructor
   */
  public StreamHtmlDocument() {
    this(new GapContent(BUFFER_SIZE_DEFAULT), new StyleSheet());
  }

  /**
   * constructor.
   * 
   * @param c
   * @param styles
   */
  public StreamHtmlDocument(AbstractDocument.Content c, StyleSheet styles) {
    super(c, styles);
    htmlKit = new HTMLEditorKit();
  }

  /**
   * Constructs an HTML document, reading default encoding "UTF-8".
   * 
   * @param stream
   * @throws IOException
   * @throws BadLocationException
   */
  public StreamHtmlDocument(InputStream stream) throws IOException,
      BadLocationException {
    // UTF-8 applies unless a charset is passed explicitly.
    this(stream, "UTF-8");
  }

  /**
   * constructor, reading the HTML stream with the given charset.
   * 
   * @param stream
   * @param charSet
   * @throws IOException
   * @throws BadLocationException
   */
  public StreamHtmlDocument(InputStream stream, String charSet)
      throws IOException, BadLocationException {
    // This constructor relies on HTMLDocument's own default content and style sheet.
    htmlKit = new HTMLEditorKit();
    if (stream != null)
      readHtml(stream, charSet);
  }

  /**
   * Function completely reads HTML document from stream. If the parser reports
   * a changed charset, reading is retried with the charset given in the
   * exception.
   * 
   * @param stream-
   *          stream to be parsed
   * @param charset-
   *          default charset encoding
   * @throws IOException
   * @throws BadLocationException
   */
  public void readHtml(InputStream stream, String charset) throws IOException,
      BadLocationException {
    InputStreamReader reader = null;

    // Charset, location and I/O errors are logged, not thrown, so callers can receive an empty or
    // partly filled document.
    try {
      reader = new InputStreamReader(stream, charset);
      // ignore the charset given within the HTML document
      putProperty("IgnoreCharsetDirective", Boolean.TRUE);
      htmlKit.read(reader, this, 0);
      reader.close();
      reader = null;
    } catch (ChangedCharSetException e) {
      Log.error(e.getMessage());
      try {
        // retry with the charset reported by the parser
        reader = new InputStreamReader(stream, e.getCharSetSpec());
        htmlKit.read(reader, this, 0);
        reader.close();
        reader = null;
      } catch (ChangedCharSetException ce) {
        // A second charset change is logged, and reading stops there.
        Log.error("Couldn't set correct encoding: " + ce.getCharSetSpec());
      }
    } catch (UnsupportedEncodingException e) {
      Log.exception(e);
    } catch (BadLocationException e) {
      Log.exception(e);
    } catch (IOException e) {
      Log.exception(e);
    }
  }
}
