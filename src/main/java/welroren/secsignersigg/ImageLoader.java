/*
 * Reads an InputStream into a BufferedImage, first through ImageIO looked up by reflection and, if
 * that yields nothing, through the AWT Toolkit with a static MediaTracker shared across calls. The
 * result is optionally passed to ImageByteConverter before returning; null is returned when
 * neither path produces an image.
 */
package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

class ImageLoader {

    private static final Component placeholderComponent = new Component() {
    };
    private static final MediaTracker tracker = new MediaTracker(placeholderComponent);
    private static int trackerIdCounter;
    private static int imageType = BufferedImage.TYPE_INT_RGB;

    public static BufferedImage readImage(InputStream input) throws IOException {
        return readImage(input, true);
    }

    public static BufferedImage readImage(InputStream inInput, boolean inConvertType)
            throws IOException {
        BufferedImage outImage = null;

        try {
            // Any failure here except ThreadDeath is swallowed so the Toolkit path can run.
            outImage = (BufferedImage) Class.forName("javax.imageio.ImageIO")
                    .getMethod("read", new Class[] { InputStream.class }).invoke(null,
                            new Object[] { inInput });
        } catch (Throwable thr) {
            if (thr instanceof ThreadDeath) {
                throw (ThreadDeath) thr;
            }

            int imageID = 0;
        }

        if (outImage == null) {
            ByteArrayBuffer buf = new ByteArrayBuffer();

            try {
                // The whole remaining stream is buffered because Toolkit.createImage takes a byte
                // array.
                StreamCopier.copy(inInput, buf);

                Image image = Toolkit.getDefaultToolkit().createImage(buf.getData(), 0,
                        (int) buf.getLength());
                // Each load gets a fresh tracker ID so waitForID waits on this image only.
                int imageID = ++trackerIdCounter;

                tracker.addImage(image, imageID);
                try {
                    // A timeout of 0 waits with no time limit; an interrupt just ends the wait.
                    tracker.waitForID(imageID, 0L);
                } catch (InterruptedException ie) {
                }
                tracker.statusID(imageID, false);
                tracker.removeImage(image, imageID);

                int width = image.getWidth(null);
                int height = image.getHeight(null);

                // Negative dimensions mean the Toolkit could not decode the image, so null is
                // returned.
                if ((width < 0) || (height < 0)) {
                    BufferedImage noImage = null;

                    buf = null;

                    return noImage;
                }

                outImage = new BufferedImage(width, height, imageType);

                Graphics2D g = outImage.createGraphics();

                g.drawImage(image, null, null);
                g.dispose();

                // The counter is reset before it reaches Integer.MAX_VALUE, so the pre-increment
                // never overflows.
                if (trackerIdCounter == 2147483646) {
                    trackerIdCounter = 0;
                }

            } catch (Exception e) {
                // Failures are only logged, leaving outImage null.
                Log.error("cannot load image using toolkit: " + e);
            } finally {
                buf = null;
            }
        }

        if ((inConvertType) && (outImage != null)) {
            outImage = ImageByteConverter.convertImageType(outImage, 1, null);
        }

        return outImage;
    }
}
