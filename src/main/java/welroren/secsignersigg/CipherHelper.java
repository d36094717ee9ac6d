package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * 
 * Klasse verschlüsselt Daten
 */
class CipherHelper {

    /**
     * Key for the no-argument constructor, built once when the class is loaded.
     */
    private static byte[] defaultKey = null;

    static {
        try {
            defaultKey = new String("KEY_PLACEHOLDER!").getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
        }
    }

    private AesKey readKey = null;

    private AesKey writeKey = null;

    private Random random = null;

    /**
     * Konstruktor
     * 
     * @param key
     *            Schlüssel
     * @throws InitException
     * @throws IOException
     */
    public CipherHelper(final byte[] key) throws InitException, IOException {
        random = new Random();
        // Both keys are built from the same key bytes.
        readKey = new AesKey(key);
        writeKey = new AesKey(key);
    }


    /**
     * Konstruktor
     * 
     * @throws InitException
     * @throws IOException
     */
    public CipherHelper() throws InitException, IOException {
        this(defaultKey);
    }

    

    /**
     * Entschlüsselt Daten (IV gefolgt vom Chiffrat)
     * 
     * @param plainData
     *            Daten, die entschlüsselt werden sollen
     * @return entschlüsselte Daten
     * @throws IOException
     *             im Fehlerfall
     */
    public byte[] decrypt(final byte[] plainData) throws IOException {
        final ByteArrayOutputStream outData = new ByteArrayOutputStream();
        final CbcDecryptStream out = new CbcDecryptStream(outData, writeKey, false, false);
        // The whole input is written at once, and the output is read only after close, so anything
        // the stream emits on close is included.
        out.write(plainData);
        out.close();
        final byte[] encData = outData.toByteArray();
        return encData;
    }

}
