package welroren.secsignersigg;

import java.io.File;

/**
 * A file the user chose: its directory (ending with a separator) and its name.
 */
class FileSelection {

  private final String directory;
  private final String fileName;

  public FileSelection(File file) {
    String dir = file.getAbsoluteFile().getParent();
    // A file with no parent directory gets an empty directory. A parent that already ends with the
    // separator, such as a root, is kept as it is.
    directory = null == dir ? "" : dir.endsWith(File.separator) ? dir : dir + File.separator;
    fileName = file.getName();
  }

  /**
   * @return the directory, ending with a separator
   */
  public String getDirectory() {
    return directory;
  }

  public String getFileName() {
    return fileName;
  }
}
