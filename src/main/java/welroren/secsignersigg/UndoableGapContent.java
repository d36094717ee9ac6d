package welroren.secsignersigg;

import javax.swing.text.BadLocationException;
import javax.swing.text.GapContent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

/**
 * GapContent, which inserts the chars of a filled char buffer in one step
 */
class UndoableGapContent extends GapContent {

  public UndoableGapContent(int size) {
    // size is the initial capacity of the gap buffer.
    super(size);
  }

  /**
   * Inserts the chars of the given, already filled char buffer at the offset
   * @param offset
   * @param charArray
   * @return undoable edit object
   */
  public UndoableEdit replaceWith(int offset,
      BufferedStyledDocument.CharBuffer charArray) throws BadLocationException {
    // Inserts at offset without replacing anything. Only the filled part of the buffer is copied,
    // not its spare capacity.
    this.replace(offset, 0, charArray.chars, charArray.getLength());
    return new ReplaceEdit();
  }

  private class ReplaceEdit extends AbstractUndoableEdit {
  }
}
