/*
 * Classifies image bytes by comparing their first 9 bytes against a fixed series of signatures and
 * returning a small integer code. Checks run in a fixed order and the first match wins, so
 * reordering them can change results.
 */
package welroren.secsignersigg;

class ImageFormatDetector {

    public ImageFormatDetector() {
    }

    public static int detectFormat(byte[] imgData) {
        // Input that is null or shorter than 9 bytes returns -2, the same code used for an
        // internal failure; -1 means no signature matched.
        if ((imgData == null) || (imgData.length < 9)) {
            return -2;
        }

        try {
            byte[] buf = new byte[9];

            System.arraycopy(imgData, 0, buf, 0, buf.length);

            if ((ByteUtil.startsWith(buf, PaletteDefaults.SIGNATURE_A))
                    || (ByteUtil.startsWith(buf, PaletteDefaults.SIGNATURE_B))) {
                return 0;
            }

            if (ByteUtil.startsWith(buf, PaletteDefaults.SIGNATURE_C)) {
                return 1;
            }

            if (ByteUtil.startsWith(buf, PaletteDefaults.SIGNATURE_D)) {
                return 3;
            }

            if ((ByteUtil.startsWith(buf, PaletteDefaults.SIGNATURE_E))
                    || (ByteUtil.startsWith(buf, PaletteDefaults.SIGNATURE_F))) {
                return 2;
            }

            if (ByteUtil.startsWith(buf, PaletteDefaults.SIGNATURE_G)) {
                return 4;
            }

            if (ByteUtil.startsWith(buf, PaletteDefaults.SIGNATURE_H)) {
                return 6;
            }

            if (ByteUtil.startsWith(buf, PaletteDefaults.SIGNATURE_I)) {
                return 5;
            }

            return -1;
        } catch (Exception e) {
            Log.exception(e);
        }

        return -2;
    }
}
