package welroren.secsignersigg;

import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser dialog and its outcome.
 */
class DialogResult {

  private final Window parent;
  private final JFileChooser chooser = new JFileChooser();
  private final int mode;
  /**
   * Starts as cancelled, so getSelectedFile returns null when the dialog was never shown.
   */
  private int result = JFileChooser.CANCEL_OPTION;

  /**
   * @param parent the parent window, or null
   * @param title the title of the dialog
   * @param mode FileDialog.SAVE or FileDialog.LOAD
   * @param filter the file names shown: wildcard patterns ending with ';', e.g. "*.pdf;"; null for all
   */
  public DialogResult(Window parent, String title, int mode, String filter) {
    this.parent = parent;
    this.mode = mode;
    chooser.setDialogTitle(title);
    if (null != filter) {
      // An empty pattern, such as the one after a trailing ';', matches no file and is skipped
      // below.
      final String[] patterns = StringUtil.splitOnAny(filter, new char[] { ';' });
      chooser.setFileFilter(new FileFilter() {
        public boolean accept(File f) {
          for (int i = 0; i < patterns.length; i++) {
            String p = patterns[i].trim();
            // Directories always pass so the user can still move between folders while the filter
            // is on.
            if (f.isDirectory() || (p.length() > 0 && StringUtil.matchesWildcard(f.getName(), p, true))) {
              return true;
            }
          }
          return false;
        }

        public String getDescription() {
          // The raw filter string, e.g. "*.pdf;", is what the chooser lists as the filter's name.
          return filter;
        }
      });
    }
  }

  /**
   * Proposes a file name.
   */
  public void setFileName(String name) {
    if (null != name) {
      chooser.setSelectedFile(new File(name));
    }
  }

  /**
   * Shows the dialog and waits until the user closes it.
   */
  public void showDialog() {
    // Any mode other than FileDialog.SAVE opens a load dialog.
    result = FileDialog.SAVE == mode ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
  }

  /**
   * @return 0 if the user chose a file, else another value
   */
  public int getResult() {
    // 0 is JFileChooser.APPROVE_OPTION; cancel and error give other values.
    return result;
  }

  /**
   * @return the chosen file, or null
   */
  public File getSelectedFile() {
    // A name proposed by setFileName is not returned unless the user approved the dialog.
    return JFileChooser.APPROVE_OPTION == result ? chooser.getSelectedFile() : null;
  }
}
