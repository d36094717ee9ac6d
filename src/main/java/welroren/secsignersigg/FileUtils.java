package welroren.secsignersigg;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;

/**
 * Class with static util methods to read and write files.
 */
class FileUtils {

	/**
	 * Constructor that does nothing.
	 */
	public FileUtils() {
	}

	/**
	 * Liest den Inhalt einer Datei zu einem Byte-Array.
	 *
	 * @param fileName
	 *            Name der Datei, die gelesen werden soll.
	 *
	 * @return Inhalt der gelesenen Datei
	 * @throws IOException
	 *             Falls der Dateiinhalt nicht gelesen werden konnte.
	 */
	public static final byte[] readFile(String fileName) throws IOException {
		if (null == fileName) {
			throw new IOException("Cannot read file: No file name provided.");
		}

		return readFile(new File(fileName));
	}

	
	/**
	 * Liest den Inhalt einer Datei zu einem Byte-Array.
	 *
	 * @param file
	 *            Datei, die gelesen werden soll.
	 *
	 * @return Inhalt der gelesenen Datei
	 * @throws IOException
	 *             Falls der Dateiinhalt nicht gelesen werden konnte.
	 */
	public static final byte[] readFile(File file) throws IOException {
		if (null == file) {
			throw new IOException("Cannot read file: No file provided.");
		}
		// Groesse der Datei bestimmen
		int fileSize = (int) file.length();

		FileInputStream fis = new FileInputStream(file);
		
		
		int readLen = -1;

		try {		

			ByteArrayBuffer buf = new ByteArrayBuffer(fileSize);
			byte[] bunk = new byte[16384];
			do {
				readLen = fis.read(bunk);
				
				if (0 > readLen) {
					break;
				}
				buf.write(bunk, 0, readLen);

			} while (true);
			
			// The false argument's effect depends on ByteArrayBuffer, not on this method.
			return buf.toByteArray(false);
			
		} finally {
			if(null!=fis){
				fis.close();
			}
		}
	}

	/**
	 * Wrapper for {@link #writeFile(File, byte[], Component)}. Here, no check for
	 * already existing file is performed.
	 */
	public static final String writeFile(String fileName, byte[] value) throws IOException {

		return writeFile(fileName, value, null /* parentUI */);
	}

	/**
	 * Wrapper for {@link #writeFile(File, byte[], Component)} taking a file name.
	 */
	public static final String writeFile(String fileName, byte[] value, Component ui) throws IOException {

		return writeFile(new File(fileName), value, ui);
	}

	/**
	 * Wrapper for {@link #writeFile(File, byte[], Component)}. Here, no check for
	 * already existing file is performed.
	 */
	public static final String writeFile(File file, byte[] value) throws IOException {

		return writeFile(file, value, null /* parentUI */);
	}

	/**
	 * Writes the given data to a file.
	 *
	 * @param file
	 *            file path, including directory 
	 * @param result
	 *            data to write.
	 * @param ui
	 *            UI calling this method. Used to determine, whether file check
	 *            should popup to overwrite a file or not.
	 * @return name of the written file
	 *
	 * @throws IOException
	 *             Falls ein Fehler beim Schreiben aufgetreten ist.
	 */
	public static final String writeFile(File file, byte[] result, Component ui) throws IOException {
		if (null == file) {
			throw new IOException("Could not write data to file: No file (name) provided.");
		}

		if (null == result) {
			throw new IOException("Could not write file '" + file.getAbsolutePath() + "': No content provided.");
		}

		File result2 = file;

		// Falls die Datei bereits existiert, frage den Benutzer, ob er die
		// Datei wirklich ueberschreiben will.
		if (null != ui && file.exists()) {
			JFileChooser questionEditor = new JFileChooser();
			questionEditor.setDialogTitle(VerificationMessages.getMessage(90000064,
					StringUtil.replaceAllOccurrences(result2.getName(), "\n", " ")));
			questionEditor.setDialogType(JFileChooser.SAVE_DIALOG);
			questionEditor.setFileSelectionMode(JFileChooser.FILES_ONLY);
			questionEditor.setSelectedFile(result2);

			if (questionEditor.showSaveDialog(ui) != JFileChooser.APPROVE_OPTION) {
				throw new IOException("Write to file " + file.getAbsolutePath() + " canceled by user.");
			}
			// The user may choose a different file; that name is returned, while the log line
			// still shows the original path.
			result2 = questionEditor.getSelectedFile();
		}

		// With no UI an existing file is overwritten without asking; the stream is not closed if
		// write throws.
		FileOutputStream fos = new FileOutputStream(result2);
		fos.write(result);
		fos.flush();
		fos.close();
		Log.debug("Wrote file '" + file.getAbsolutePath() + "' with " + result.length + " bytes.");
		return result2.getName();
	}

	/**
	 * Liest die Zeilen einer Datei name <code>file</code>.
	 *
	 * @return Array mit den Zeilen (Vorsicht, die Zeilenummerationen beginnt
	 *         bei 0, nicht bei 1 wie im gewohnten Editor!) oder
	 *         <code>null</code>, falls keine Zeile gelesen wurde.
	 */
	public static final String[] readLines(File file) {
		Vector lines = new Vector();
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);

			// Zeile lesen
			String str = StreamCopier.readLine(fis);
			while (null != str) {
				lines.add(str);
				// Zeile lesen
				str = StreamCopier.readLine(fis);
			}
		} catch (Exception e) {
			Log.error("Could not read lines from file " + file.getAbsolutePath() + " : " + e);
		}

		// Datei schlie\u00dfen
		try {
			if (null != fis) {
				fis.close();
			}
		} catch (Exception e) {
			Log.error("Could not close input stream for file " + file.getAbsolutePath() + " : " + e);
		}

		// An empty file gives null, not an empty array, and a read error returns the lines read so
		// far.
		if (lines.isEmpty()) {
			return null;
		}

		// Example: a file with three lines gives an array of length 3 indexed 0 to 2.
		String[] result = (String[]) lines.toArray(new String[0]);

		return result;
	}

	/**
	 * Writes given data to a file given in the filename argument. The byte arrays will be Base64
	 * encoded and written line-wise, line termination is \r\n.
	 * 
	 * @param fileName name of the file to write
	 * @param b lines to write, <code>null</code> entries become empty lines
	 * @return <code>false</code> if writing or closing the file failed
	 */
	public static boolean writeLines(String fileName, byte[][] b) {
		
		int bLen = null == b ? 0 : b.length;
	
		// Null or empty input counts as success and creates no file.
		if (bLen <= 0) {
			return true; // nothing to write
		}
		
		File binTemp = new File(fileName);
		
		FileOutputStream fos = null;
		
		try {
			
			fos = new FileOutputStream(binTemp.getAbsolutePath());
			
			for (int x = 0; x < bLen; x++) {
				if (null != b[x]) {
					fos.write(Base64Codec.encode(b[x], false));
				}
				
				// line termination
				fos.write("\r\n".getBytes("UTF-8"));
			}
			
			fos.flush();

		} catch(Exception e) {
			Log.error("Could not write to file '" + binTemp.getAbsolutePath() + "': " + e);
			
			// The stream is left open on this path.
			return false;
			
		}
		
		if (null != fos) {
			try {
				fos.close();
				return true;
			} catch (Exception e) {
				Log.error("Could close file '" + binTemp.getAbsolutePath() + "': " + e);
				return false;
			}
		}
		
		return false;
	}
	
	public static byte[][] readBinaryLines(String fileName) {
		return readBinaryLines(new File(fileName));
	}
	
	public static byte[][] readBinaryLines(File file) {
		
		byte[][] inx = null;
		String[] lines = readLines(file);
		
		int inxLen = null == lines ? 0 : lines.length;
		
		// A missing or empty file yields null.
		if (inxLen > 0) {
			inx = new byte[inxLen][];
			for (int x = 0; x < inxLen; x++) {
				
				inx[x] = Base64Codec.decode(lines[x]);
				// Empty lines, as written for null entries, decode to no bytes and come back as
				// null, so writeLines and readBinaryLines round-trip null entries.
				if (inx[x].length == 0) {
					// lines decoding to no bytes become null entries
					inx[x] = null;
				}
			}
		}
		
		return inx;
	}
	
	
	/**
	 * Sucht eine Ressource im Klassenpfad.
	 * 
	 * @param resourceName
	 *            Name der Ressource
	 * @return File reference to the dir where a resource is found
	 * @throws IOException
	 */
	public final File findClasspathFile(String resourceName) throws IOException {

		String cp = System.getProperty("java.class.path");
		
		String sep = System.getProperty("path.separator");
		if (null == sep) {
			sep = ";";
		}
		
		StringTokenizer cps = new StringTokenizer(cp, sep);
		
		while (cps.hasMoreTokens()) {
			String nu = cps.nextToken();
			// Matches by suffix of the entry, so "x.jar" also matches "/lib/other-x.jar"; the
			// entry's parent directory is returned.
			if (nu.endsWith(resourceName)) {
				File baseDir = new File(nu);
				return new File(baseDir.getAbsolutePath()).getParentFile();
			}
		}
		
		// search the OSGi class path as well
		try {
			Method m1 = null;
			Method m2 = null;
			ClassLoader cl = this.getClass().getClassLoader();
			
			// Reflection targets an OSGi class loader; any other loader throws, the exception is
			// logged, and the search ends with an IOException.
			Object cpm = cl.getClass().getMethod("getClasspathManager", (Class[])null).invoke(cl, (Object[])null);
			if (null == cpm) {
				throw new IOException("OSGI class path manager is null");
			}
					
			Object[] mehs = (Object[])cpm.getClass().getMethod("getHostClasspathEntries", (Class[])null).invoke(cpm, (Object[])null);
			if (null == mehs || mehs.length < 1) {
				throw new IOException("OSGI class path entries are null");
			}
			
			m1 = mehs[0].getClass().getMethod("getBundleFile", (Class[])null);
			m2 = m1.getReturnType().getMethod("getBaseFile", (Class[])null);
			
			for (int x = 0; x < mehs.length; x++) {
				Object mafe = m1.invoke(mehs[x], (Object[]) null);
				if (mafe == null) {
					throw new IOException("OSGI bundle file is null");
				}
				
				File file = (File) m2.invoke(mafe, (Object[]) null);
				String name = file.getName();
				
				// Unlike the class path search, the bundle file name must equal the resource name,
				// ignoring case.
				if (name.equalsIgnoreCase(resourceName)) {
					// fetch parent directory where resource file is found
					return file.getParentFile();
				}
			}
		} catch (Exception e) {
			Log.warn("Search for '" + resourceName + "' in possible OSGi class path failed: " + e.getMessage());
		}

		throw new IOException("Unable to find '" + resourceName + "' in classpath '" + cp);
	}

	/**
	 * Reads a resource file located in a directory found via the class path.
	 * @param resource name of a file from class path
	 * @return contents of classpath resource
	 * @throws IOException
	 */
	public final byte[] readClasspathResource(String resource) throws IOException {
		
		File fis = new File(findClasspathFile(resource), resource);
		
		// The input stream is closed after copying.
		FileInputStream bytes = new FileInputStream(fis);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			StreamCopier.copy(bytes, out);
		} finally {
			bytes.close();
		}
		
		return out.toByteArray();
	}
}
