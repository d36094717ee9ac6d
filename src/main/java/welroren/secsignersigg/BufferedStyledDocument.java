/*
 * Collects text runs and paragraph breaks as Swing element specs in a pending list, then writes
 * them into the document in one locked insert. insertPending hands the list to the overridden
 * insert, which joins every spec's characters, replaces content through UndoableGapContent,
 * updates the element structure and fires insert and undoable-edit events. The pending list keeps
 * its specs until clearPending is called.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleContext;

/**
 * DefaultStyledDocument that collects element specs and inserts all of them
 * in one single operation
 */
class BufferedStyledDocument extends DefaultStyledDocument {
  private static final char[] NEWLINE = {'\n'};
  private ArrayList pendingSpecs = null;
  private AttributeSet firstAttributes;

  private ElementSpec startSpec, endSpec;

  public BufferedStyledDocument() {
    this(new UndoableGapContent(BUFFER_SIZE_DEFAULT), new StyleContext());
  }

  public BufferedStyledDocument(Content content, StyleContext styles) {
    super(content, styles);
    pendingSpecs = new ArrayList();

    // Explicit start and end tags
    firstAttributes = this.getParagraphElement(0).getAttributes();
    // Both tag specs are built once and reused by every paragraph break; the start tag carries the
    // attributes of the paragraph at offset 0.
    startSpec = new ElementSpec(firstAttributes, ElementSpec.StartTagType);
    endSpec = new ElementSpec(null, ElementSpec.EndTagType);
  }

  /**
   * In contrast to the super class this method appends rather than
   * inserting. If you want to insert data use insertString.
   * @param content
   * @param attr
   */
  public void appendText(String content, AttributeSet attr) {
    char[] ca = content.toCharArray();
    appendChars(ca, attr, 0, ca.length);
  }

  public void appendChars(char[] content, AttributeSet attr, int offset,
      int length) {
    // Add char array to the specs
    ElementSpec newCharSpec = new ElementSpec(attr, ElementSpec.ContentType,
        content, offset, length);
    pendingSpecs.add(newCharSpec);
  }

  /**
   * add paragraph break case new line is necessary.
   * @param attr
   */
  public void appendParagraphBreak(AttributeSet attr) {
    ElementSpec newCharSpec = new ElementSpec(attr, ElementSpec.ContentType,
        NEWLINE, 0, 1);
    pendingSpecs.add(newCharSpec);
    // Closing and reopening a paragraph right after the newline makes later content land in a new
    // paragraph element.
    pendingSpecs.add(endSpec);
    pendingSpecs.add(startSpec);
  }

  /**
   * A BadLocationException becomes a ParseException with the requested offset; the list is not
   * cleared here, so a second call inserts the same specs again.
   */
  public void insertPending(int offset) throws ParseException {
    ElementSpec[] tmpSpec = new ElementSpec[pendingSpecs.size()];
    pendingSpecs.toArray(tmpSpec);
    try {
      insert(offset, tmpSpec);
    } catch (BadLocationException e) {
      throw new ParseException(e.getMessage(), e.offsetRequested());
    }
  }

  @Override
  protected void insert(int offset, ElementSpec[] elemSpecs)
      throws BadLocationException {
    try {
      writeLock();

      CharBuffer buf = new CharBuffer();
      // Start and end tags have length zero and add no characters, so only content specs fill the
      // buffer.
      for (ElementSpec spec : elemSpecs) {
        if (spec.getLength() > 0)
          buf.append(spec.getArray(), spec.getOffset(), spec.getLength());
      }
      int insertLength = buf.getLength();
      // With no characters nothing is written and no event fires; the finally block still releases
      // the write lock.
      if (insertLength < 1)
        return;

      ((UndoableGapContent) this.getContent()).replaceWith(offset, buf);
      AbstractDocument.DefaultDocumentEvent dve = new AbstractDocument.DefaultDocumentEvent(
          offset, insertLength, DocumentEvent.EventType.INSERT);
      this.buffer.insert(offset, insertLength, elemSpecs, dve);
      dve.end();
      fireInsertUpdate(dve);
      fireUndoableEditUpdate(new UndoableEditEvent(this, dve));
    } finally {
      writeUnlock();
    }
  }

  /**
   * Discards all pending element specs
   */
  public void clearPending() {
    pendingSpecs.clear();
  }

  /**
   * Buffer to collect chars, that does not grow needlessly
   */
  class CharBuffer {
    public char[] chars;
    public int length;

    public CharBuffer() {
      chars = new char[16];
      length = 0;
    }

    public void append(char[] buf, int offset, int count) {
      final int newLength = length + count;

      if (newLength > chars.length) {
        int newSize = (chars.length << 1);
        final double minRequiredFillRatio = 1;
        // Growth reaches this line only when count is positive, so the ratio is below 1 and the
        // branch always runs: with 16 slots, length 10 and count 20 the ratio is 0.33, ceil gives
        // 1, the factor is 4 and the new size 64; with length 0 the factor is 2.
        double fillRatio = (double) length / newLength;
        if (fillRatio < minRequiredFillRatio) {
          double requiredIncreaseRatio = Math.pow(2,
              Math.ceil(fillRatio) + 1);
          newSize = chars.length * (int) requiredIncreaseRatio;
        }
        // The max covers big appends: length 0 and count 100 give 32, so 100 slots are allocated.
        chars = Arrays.copyOf(chars, Math.max(newSize, newLength));
      }

      System.arraycopy(buf, offset, chars, length, count);
      length = newLength;
    }

    public int getLength() {
      return length;
    }
  }
}
