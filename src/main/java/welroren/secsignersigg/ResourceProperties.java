package welroren.secsignersigg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Properties loaded from a stream, a file or class path resource, or a URL.
 */
class ResourceProperties extends Properties {

  private static final long serialVersionUID = 1L;

  public ResourceProperties() {
  }

  /**
   * Copies the given properties (their defaults are not copied).
   */
  public ResourceProperties(Properties props) {
    if (null != props) {
      putAll(props);
    }
  }

  /**
   * Loads the properties from the stream; the stream is not closed.
   */
  public ResourceProperties(InputStream in) throws IOException {
    load(in);
  }

  /**
   * Loads the properties from a file or, if there is no such file, from a class path resource.
   *
   * @throws FileNotFoundException if neither exists
   */
  public ResourceProperties(String name) throws IOException {
    // A regular file of this name is used before any class path resource of the same name; a
    // directory of that name falls through to the class path lookup.
    File file = new File(name);
    InputStream in = file.isFile() ? new FileInputStream(file)
        : ResourceProperties.class.getClassLoader().getResourceAsStream(name);
    // getResourceAsStream gives null for a missing resource, so this check turns the absence of
    // both into FileNotFoundException.
    if (null == in) {
      throw new FileNotFoundException("Property file " + name + " not found.");
    }
    try {
      load(in);
    } finally {
      in.close();
    }
  }

  /**
   * Loads the properties from the URL of name relative to base.
   */
  public ResourceProperties(URL base, String name) throws IOException {
    // name is resolved as a relative URL against base, so an absolute URL in name ignores base.
    InputStream in = new URL(base, name).openStream();
    try {
      load(in);
    } finally {
      in.close();
    }
  }
}
