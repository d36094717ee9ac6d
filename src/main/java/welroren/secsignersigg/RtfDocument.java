package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * RTF document, which applies a default font size to its paragraphs.
 */
class RtfDocument extends DefaultStyledDocument implements Cloneable {
  private RTFEditorKit rtfKit = new RTFEditorKit();
  private MutableAttributeSet paragraphAttributes = new SimpleAttributeSet();


  /**
   * Constructs an RTF document.
   */
  public RtfDocument() {
    super();
    // set default font-size
    paragraphAttributes.addAttribute(StyleConstants.FontSize, Integer.valueOf(12));
    // The document is still empty here, so this sets only the single initial paragraph.
    setParagraphAttributes(0, getLength(), paragraphAttributes, false);
  }

  /**
   * constructor, reading from stream.
   * @param stream
   * @throws IOException
   * @throws BadLocationException
   */
  public RtfDocument(InputStream stream) throws IOException,
      BadLocationException {
    this();
    if (stream != null)
      readRtf(stream);

  }

  /**
   * Function completely reads rtf document from stream.
   * @param stream
   * @throws IOException
   * @throws BadLocationException
   */
  public void readRtf(InputStream stream) throws IOException,
      BadLocationException {
    // RTF content brings its own paragraph attributes, so the 12-point size is merged over the
    // whole length afterwards. false keeps every other attribute.
    rtfKit.read(stream, this, 0);
    // apply attributes to loaded document
    setParagraphAttributes(0, getLength(), paragraphAttributes, false);
  }
}
