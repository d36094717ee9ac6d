package welroren.secsignersigg;

/**
 * Exclusion filter for document file names, configured by
 * <code>welroren.filenamefilter.exclude</code>: wildcard patterns ("*") separated by ';' or ','.
 */
class FilenameFilter {

  private final String[] patterns;

  public FilenameFilter(String pattern) {
    // Both ';' and ',' separate patterns, so "*.tmp;*.bak" and "*.tmp,*.bak" are read the same
    // way.
    patterns = StringUtil.splitOnAny(pattern, new char[] { ';', ',' });
  }

  /**
   * @param name a file name, path or URL; only its file name part is matched (ignoring case)
   * @return true if one of the patterns matches
   */
  public boolean isExcluded(String name) {
    // Only the file name part is matched, so a directory name in a path or URL never excludes a
    // file.
    String fileName = ParsedUrl.getFileName(name);
    for (int i = 0; i < patterns.length; i++) {
      // Trimming lets "*.tmp; *.bak" match as well, since spaces around the separators are
      // dropped.
      String p = patterns[i].trim();
      // an empty pattern would match every name
      if (p.length() > 0 && StringUtil.matchesWildcard(fileName, p, true)) {
        return true;
      }
    }
    return false;
  }
}
