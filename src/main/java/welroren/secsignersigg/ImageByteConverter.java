/*
 * Turns raw image samples into packed byte arrays. It converts four-byte CMYK-style pixels into
 * three-byte RGB, packed ints into bytes, colour into one-byte luma, gray into black and white by
 * thresholding or error diffusion, and palette indices into colour bytes. Raster inputs are first
 * flattened by getRasterBytes or rasterToBytes, which either copy the samples or hand back the
 * raster's own backing array. ditherColor reduces colour to gray with toGrayscale before calling
 * ditherGray. The diffusion methods of ditherGray work in a padded float grid, which
 * packDitherResult turns back into bytes.
 */
package welroren.secsignersigg;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

/**
 * All methods are static and most allocate a new output array. applyPalette with a null palette
 * returns source itself, and the byte-raster paths can return a raster's backing array, so writes
 * to those results reach the caller's data.
 */
final class ImageByteConverter {
    /**
     * These are the red, green and blue weights, and they sum to 1.0. A gray pixel (100, 100, 100)
     * gives 30 + 59 + 11 = 100, so equal channels keep their level after rounding.
     */
    private static final double[] LUMA_WEIGHTS = new double[] { 0.3D, 0.59D, 0.11D };
    /**
     * Floyd–Steinberg shares of 7/16, 3/16, 5/16 and 1/16, which ditherGray applies to the right,
     * below-left, below and below-right neighbours. They sum to 1, so the whole quantisation error
     * is passed on.
     */
    private static final double[] FLOYD_STEINBERG_WEIGHTS = new double[] { 0.4375D, 0.1875D, 0.3125D, 0.0625D };
    /**
     * ditherGray reads entries 0 to 4 and 7, each 0.125. Six neighbours each receive one eighth,
     * so three quarters of a pixel's error is passed on in total.
     */
    private static final double[] STUCKI_WEIGHTS = new double[] { 0.125D, 0.125D, 0.125D, 0.125D, 0.125D, 0.0D, 0.0D, 0.125D, 0.0D, 0.0D };
    private static final int[] BAND_SIZES = new int[] { 4, 1, 2, 1 };
    private static double spareA = 0.0D;
    private static double spareB = 0.0D;

    /**
     * Takes the non-switched path, with the fourth byte folded into each channel. A raster whose
     * bytes getRasterBytes cannot extract yields null, and so a null result.
     */
    public static byte[] cmykToRgb(Raster raster) {
        return cmykToRgb(raster, false, false);
    }

    /**
     * Keeps the fourth byte in play (ignoreAlpha is false); switchChannels picks the float path
     * over the bitwise one.
     */
    public static byte[] cmykToRgb(Raster raster, boolean switchChannels) {
        return cmykToRgb(getRasterBytes(raster), switchChannels);
    }

    public static byte[] cmykToRgb(Raster raster, boolean switchChannels, boolean ignoreAlpha) {
        return cmykToRgb(getRasterBytes(raster), switchChannels, ignoreAlpha);
    }

    public static byte[] cmykToRgb(byte[] in, boolean switchChannels) {
        return cmykToRgb(in, switchChannels, false);
    }

    /**
     * Reads each pixel as four bytes and writes three, so the result holds in.length / 4 * 3 bytes
     * and in.length is expected to be a multiple of four. switchChannels selects a float
     * computation on normalised values; otherwise the bytes are inverted whole. ignoreAlpha
     * decides whether the fourth byte darkens the first three. A single cvt buffer is reused and
     * copied into rgbBuf at inPos, which advances by three per pixel.
     */
    public static byte[] cmykToRgb(byte[] in, boolean switchChannels, boolean ignoreAlpha) {
        if(in == null) {
            return null;
        } else {
            int pixelCount = in.length / 4;
            int inPos = 0;
            byte[] rgbBuf = new byte[pixelCount * 3];
            byte[] cvt = new byte[3];
            int i;
            if(switchChannels) {
                if(ignoreAlpha) {
                    for(i = 0; i < in.length; i += 4) {
                        float m = ((float)(in[i] & 255)) / 255.0F;
                        float key = ((float)(in[i + 1] & 255)) / 255.0F;
                        float col4 = ((float)(in[i + 2] & 255)) / 255.0F;
                        float[] dR = new float[]{m, key, col4};

                        for(int lower = 0; lower < 3; ++lower) {
                            float elem = dR[lower];
                            // Negative values are lifted to zero before the linear-segment test;
                            // the upper clamp happens only in the power branch.
                            if(elem < 0.0F) {
                                elem = 0.0F;
                            }

                            // sRGB gamma encoding
                            if(elem < 0.0031308F) {
                                dR[lower] = 12.92F * elem;
                            } else {
                                if(elem > 1.0F) {
                                    elem = 1.0F;
                                }

                                // 0.41666... is 1/2.4, the exponent of the sRGB curve. An input of
                                // 1.0 therefore maps to 1.055 - 0.055 = 1.0, and the curve meets
                                // the linear segment near 0.0031308.
                                dR[lower] = (float)(1.055D * Math.pow((double)elem, 0.4166666666666667D) - 0.055D);
                            }

                            // Each output byte is (1 - c) * 255 truncated to an int, where c is
                            // the input byte over 255. So 0 becomes 255 and 255 becomes 0, and the
                            // fourth byte is never read.
                            cvt[0] = (byte)((int)((1.0F - m) * 255.0F));
                            cvt[1] = (byte)((int)((1.0F - key) * 255.0F));
                            cvt[2] = (byte)((int)((1.0F - col4) * 255.0F));
                        }

                        System.arraycopy(cvt, 0, rgbBuf, inPos, 3);
                        inPos += 3;
                    }
                } else {
                    for(i = 0; i < in.length; i += 4) {
                        float m = ((float)(in[i] & 255)) / 255.0F;
                        float key = ((float)(in[i + 1] & 255)) / 255.0F;
                        float col4 = ((float)(in[i + 2] & 255)) / 255.0F;
                        float b = ((float)(in[i + 3] & 255)) / 255.0F;
                        // Here the fourth byte b scales the other three, so a zero fourth byte
                        // makes every product zero.
                        float[] dR = new float[]{b * m, b * key, b * col4};

                        for(int lower = 0; lower < 3; ++lower) {
                            float elem = dR[lower];
                            if(elem < 0.0F) {
                                elem = 0.0F;
                            }

                            // sRGB gamma encoding
                            if(elem < 0.0031308F) {
                                dR[lower] = 12.92F * elem;
                            } else {
                                if(elem > 1.0F) {
                                    elem = 1.0F;
                                }

                                dR[lower] = (float)(1.055D * Math.pow((double)elem, 0.4166666666666667D) - 0.055D);
                            }

                            // Each channel is added to the fourth byte, the sum is subtracted from
                            // one, and the result is floored at zero before scaling. For example,
                            // c = 0.2 with b = 0.3 gives 0.5 * 255 = 127.5, truncated to 127, and
                            // any pair summing to 1 or more gives 0.
                            cvt[0] = (byte)((int)(Math.max(0.0F, 1.0F - (m + b)) * 255.0F));
                            cvt[1] = (byte)((int)(Math.max(0.0F, 1.0F - (key + b)) * 255.0F));
                            cvt[2] = (byte)((int)(Math.max(0.0F, 1.0F - (col4 + b)) * 255.0F));
                        }

                        System.arraycopy(cvt, 0, rgbBuf, inPos, 3);
                        inPos += 3;
                    }
                }
            } else if(ignoreAlpha) {
                for(i = 0; i < in.length; i += 4) {
                    // Bitwise NOT of a byte equals 255 minus its unsigned value, so 32 becomes
                    // 223. The fourth byte of each group is skipped.
                    cvt[0] = (byte)(~in[i]);
                    cvt[1] = (byte)(~in[i + 1]);
                    cvt[2] = (byte)(~in[i + 2]);
                    System.arraycopy(cvt, 0, rgbBuf, inPos, 3);
                    inPos += 3;
                }
            } else {
                for(i = 0; i < in.length; i += 4) {
                    // The fourth byte is added to each channel, the sum is capped at 255, and the
                    // result is inverted. So 100 with 100 gives 200 and then 55, while 200 with
                    // 100 caps at 255 and gives 0.
                    int black = in[i + 3] & 255;
                    cvt[0] = (byte)~Math.min(255, (in[i] & 255) + black);
                    cvt[1] = (byte)~Math.min(255, (in[i + 1] & 255) + black);
                    cvt[2] = (byte)~Math.min(255, (in[i + 2] & 255) + black);
                    System.arraycopy(cvt, 0, rgbBuf, inPos, 3);
                    inPos += 3;
                }
            }

            return rgbBuf;
        }
    }

    /**
     * Builds a destination raster over a fresh byte buffer, with three interleaved bytes per pixel
     * and a row stride of width * 3. Only a three-band source goes through the ColorConvertOp from
     * iccCs to the platform sRGB space (ColorSpace constant 1000). Any other band count is treated
     * as four-byte CMYK-style data with the fourth byte ignored.
     */
    public static final Raster convertIccRaster(int width, int height, Raster data, ICC_ColorSpace iccCs, RenderingHints renderingHints) {
        ColorConvertOp colorConvertOp = new ColorConvertOp(iccCs, ColorSpace.getInstance(1000), renderingHints);
        DataBufferByte rgb = new DataBufferByte(width * height * 3);
        WritableRaster dest = Raster.createInterleavedRaster(rgb, width, height, width * 3, 3, new int[]{0, 1, 2}, null);
        byte[] image;
        if(data.getNumBands() == 3) {
            colorConvertOp.filter(data, dest);
        } else {
            image = cmykToRgb(data, false, true);
            byte[] image1 = rgb.getData();
            // rgb backs dest, so filling its array fills the returned raster. The copy is capped
            // at the shorter length, so a source with fewer or more pixels than width * height
            // never writes past the buffer.
            System.arraycopy(image, 0, image1, 0, Math.min(image1.length, image.length));
        }

        return dest;
    }

    /**
     * A null raster gives an empty array. For a ComponentSampleModel whose first and third band
     * offsets are 0 and 2, getDataElements copies the full region into a new array, and the
     * negated translate moves the raster's origin into sample-model coordinates. Other
     * ComponentSampleModels give null. Any other model returns the DataBufferByte's own array, so
     * later writes change the raster. A non-byte buffer fails the cast with a ClassCastException.
     */
    private static final byte[] getRasterBytes(Raster rasterData) {
        byte[] data = null;
        if(rasterData == null) {
            return new byte[0];
        } else {
            SampleModel sampleModel = rasterData.getSampleModel();
            if(sampleModel instanceof ComponentSampleModel) {
                int[] bandOffsets = ((ComponentSampleModel)sampleModel).getBandOffsets();
                if(bandOffsets != null && bandOffsets.length >= 3 && bandOffsets[0] == 0 && bandOffsets[2] == 2) {
                    data = (byte[])sampleModel.getDataElements(0 - rasterData.getSampleModelTranslateX(), 0 - rasterData.getSampleModelTranslateY(), rasterData.getWidth(), rasterData.getHeight(), (Object)null, rasterData.getDataBuffer());
                }
            } else {
                data = ((DataBufferByte)rasterData.getDataBuffer()).getData();
            }

            return data;
        }
    }

    /**
     * Gives the same result as cmykToRgb's non-switched ignoreAlpha path: four input bytes per
     * pixel become three inverted output bytes. A null raster gives an empty array.
     */
    public static byte[] invertToRgb(Raster raster) {
        byte[] in = getRasterBytes(raster);
        int pixelCount = in.length / 4;
        int inPos = 0;
        byte[] rgbBuf = new byte[pixelCount * 3];
        byte[] cvt = null;

        for(int i = 0; i < in.length; i += 4) {
            cvt = new byte[3];
            cvt[0] = (byte)(~in[i + 0]);
            cvt[1] = (byte)(~in[i + 1]);
            cvt[2] = (byte)(~in[i + 2]);
            System.arraycopy(cvt, 0, rgbBuf, inPos, 3);
            inPos += 3;
        }

        return rgbBuf;
    }

    /**
     * Reverses the order within each three-byte group, so R,G,B becomes B,G,R, and applying it
     * twice restores the input. The length is expected to be a multiple of three.
     */
    public static byte[] swapChannels(byte[] in) {
        if(in == null) {
            return null;
        } else {
            byte[] dataOut = new byte[in.length];

            for(int i = 0; i < in.length; i += 3) {
                dataOut[i] = in[i + 2];
                dataOut[i + 1] = in[i + 1];
                dataOut[i + 2] = in[i];
            }

            return dataOut;
        }
    }

    /**
     * Hands the raster's backing byte array to ditherGray as width * height one-byte gray samples
     * in row order. A non-byte buffer fails the cast with a ClassCastException.
     */
    public static byte[] ditherRaster(Raster raster, byte[] palette, int method, int threshold) {
        return ditherGray(((DataBufferByte)raster.getDataBuffer()).getData(), raster.getWidth(), raster.getHeight(), palette, method, threshold);
    }

    /**
     * Method 301 thresholds each byte, 302 applies Floyd–Steinberg diffusion, 303 applies the
     * Stucki-weighted kernel, and any other value throws. The output holds one byte per pixel,
     * either 0xFF or 0x00. Only palette bytes 0 and 1 are read, and a null palette falls back to
     * PaletteDefaults.DEFAULT_PALETTE.
     */
    public static byte[] ditherGray(byte[] gray, int width, int height, byte[] palette, int method, int threshold) {
        if(palette == null) {
            palette = PaletteDefaults.DEFAULT_PALETTE;
        }

        // A palette starting with 0 then 255 swaps the byte codes, so pixels at or above the
        // threshold become 0 and darker ones 0xFF.
        boolean paletteFlag = palette[0] == 0 && (palette[1] & 255) == 255;
        // Out-of-range thresholds are clamped, so -5 becomes 0 and 300 becomes 255.
        threshold = Math.min(255, Math.max(0, threshold));
        // The diffusion paths compare against threshold / 256 on the 0..1 scale; for example, 128
        // gives 0.5.
        float thresholdValue = (float)threshold / 256.0F;
        int highValue = -1;
        int lowValue = 0;
        // Pixels below the float threshold snap to high, which is 0.0, and the rest snap to low,
        // which is 1.0. The difference between the old and new value is the error spread to
        // neighbours.
        float low = 1.0F;
        float high = 0.0F;
        if(paletteFlag) {
            highValue = 0;
            lowValue = -1;
        }

        float[][] grayFloat;
        int i;
        int x;
        int y;
        switch(method) {
            case 301:
                byte[] dataOut = new byte[gray.length];
                for(i = 0; i < gray.length; ++i) {
                    int pixel = gray[i] & 255;
                    // This is a plain cut with no error carried. With threshold 128, a pixel of
                    // 128 takes highValue and 127 takes lowValue.
                    dataOut[i] = pixel >= threshold?(byte)highValue:(byte)lowValue;
                }

                return dataOut;
            case 302:
                // A spare column at index 0 lets the below-left neighbour of the first pixel be
                // written without a bounds check, so source column x lives at grid column x + 1.
                grayFloat = new float[height][width + 1];

                for(y = 0; y < height; ++y) {
                    x = 0;

                    for(i = 1; x < width; ++i) {
                        grayFloat[y][i] = (float)(gray[y * width + x] & 255) / 255.0F;
                        ++x;
                    }
                }

                float level = 0.0F;
                double error = 0.0D;

                // Rows 0 to height - 2 and grid columns 1 to width - 1 are quantised, so the last
                // source row and column are left for packDitherResult to threshold from the
                // original bytes. x + 1 reaches at most grid column width, the last one allocated.
                for(i = 0; i < height - 1; ++i) {
                    for(x = 1; x < width; ++x) {
                        float oldPixel = grayFloat[i][x];
                        // A trace with thresholdValue 0.5: a pixel of 0.6 becomes 1.0 with an
                        // error of -0.4. Its right neighbour then loses 0.4375 * 0.4 = 0.175 and
                        // the one below loses 0.125.
                        if(oldPixel < thresholdValue) {
                            error = (double)(oldPixel - high);
                            grayFloat[i][x] = high;
                        } else {
                            error = (double)(oldPixel - low);
                            grayFloat[i][x] = low;
                        }

                        // Each neighbour is clamped to 0..1 after adding its share, so error
                        // beyond that range is dropped rather than carried further.
                        grayFloat[i][x + 1] = addClamped(grayFloat[i][x + 1], FLOYD_STEINBERG_WEIGHTS[0] * error);
                        grayFloat[i + 1][x - 1] = addClamped(grayFloat[i + 1][x - 1], FLOYD_STEINBERG_WEIGHTS[1] * error);
                        grayFloat[i + 1][x] = addClamped(grayFloat[i + 1][x], FLOYD_STEINBERG_WEIGHTS[2] * error);
                        grayFloat[i + 1][x + 1] = addClamped(grayFloat[i + 1][x + 1], FLOYD_STEINBERG_WEIGHTS[3] * error);
                    }
                }

                return packDitherResult(grayFloat, gray, width, height, threshold, paletteFlag);
            case 303:
                // Uses the same padded grid as the Floyd–Steinberg case, with source column x at
                // grid column x + 1.
                grayFloat = new float[height][width + 1];

                for(y = 0; y < height; ++y) {
                    x = 0;

                    for(i = 1; x < width; ++i) {
                        grayFloat[y][i] = (float)(gray[y * width + x] & 255) / 255.0F;
                        ++x;
                    }
                }

                float stuckiLevel = 0.0F;
                double stuckiError = 0.0D;

                // The kernel reaches two rows down and two columns right. Quantisation therefore
                // stops at row height - 3 and grid column width - 2, which keeps x + 2 and i + 2
                // inside the grid.
                for(i = 0; i < height - 2; ++i) {
                    for(x = 1; x < width - 1; ++x) {
                        float pixel = grayFloat[i][x];
                        if(pixel < thresholdValue) {
                            stuckiError = (double)(pixel - high);
                            grayFloat[i][x] = high;
                        } else {
                            stuckiError = (double)(pixel - low);
                            grayFloat[i][x] = low;
                        }

                        // Each of the six neighbours reached gets an eighth, so an error of -0.4
                        // lowers each by 0.05.
                        grayFloat[i][x + 1] = addClamped(grayFloat[i][x + 1], STUCKI_WEIGHTS[0] * stuckiError);
                        grayFloat[i][x + 2] = addClamped(grayFloat[i][x + 2], STUCKI_WEIGHTS[1] * stuckiError);
                        grayFloat[i + 1][x - 1] = addClamped(grayFloat[i + 1][x - 1], STUCKI_WEIGHTS[2] * stuckiError);
                        grayFloat[i + 1][x] = addClamped(grayFloat[i + 1][x], STUCKI_WEIGHTS[3] * stuckiError);
                        grayFloat[i + 1][x + 1] = addClamped(grayFloat[i + 1][x + 1], STUCKI_WEIGHTS[4] * stuckiError);
                        grayFloat[i + 2][x] = addClamped(grayFloat[i + 2][x], STUCKI_WEIGHTS[7] * stuckiError);
                    }
                }

                return packDitherResult(grayFloat, gray, width, height, threshold, paletteFlag);
            default:
                throw new UnsupportedOperationException("unsupported convertion " + method + " of gray data");
        }
    }

    /**
     * Reads grid column y for source column x, with y starting at 1 to skip the padding column.
     * Each value is scaled by 255 and truncated, so 1.0 becomes 0xFF and 0.0 becomes 0x00. When
     * switched is set the bytes are inverted, matching the swapped codes ditherGray uses for its
     * palette flag. The last column and row are then overwritten by a plain integer threshold on
     * origData.
     */
    private static byte[] packDitherResult(float[][] tempData, byte[] origData, int width, int height, int threshold, boolean switched) {
        byte[] dataNew = new byte[origData.length];
        int y = 1;
        int x;
        int yx;
        if(switched) {
            for(x = 0; x < width; ++x) {
                for(yx = 0; yx < height; ++yx) {
                    dataNew[x + yx * width] = (byte)(~((byte)((int)(tempData[yx][y] * 255.0F))));
                }

                ++y;
            }
        } else {
            for(x = 0; x < width; ++x) {
                for(yx = 0; yx < height; ++yx) {
                    dataNew[x + yx * width] = (byte)((int)(tempData[yx][y] * 255.0F));
                }

                ++y;
            }
        }

        // the last column and the last row are thresholded directly from the original data
        int value;
        // The loop body runs once, for column width - 1 only.
        for(x = width - 1; x < width; ++x) {
            for(y = 0; y < height; ++y) {
                yx = x + y * width;
                value = origData[yx] & 255;
                // This compares the integer threshold (0..255) against the raw byte, not the
                // threshold / 256 used during diffusion. So 127 below a threshold of 128 gives 0,
                // and 128 gives 0xFF.
                value = value < threshold?0:-1;
                dataNew[yx] = switched?(byte)(~value):(byte)value;
            }
        }

        for(y = height - 1; y < height; ++y) {
            for(x = 0; x < width; ++x) {
                yx = x + y * width;
                value = origData[yx] & 255;
                value = value < threshold?0:-1;
                dataNew[yx] = switched?(byte)(~value):(byte)value;
            }
        }

        return dataNew;
    }

    /**
     * Adds in double precision, narrows to float and clamps to 0..1. So 0.9 plus 0.175 gives 1.0,
     * and 0.1 minus 0.175 gives 0.0.
     */
    private static float addClamped(float f, double value) {
        float v = (float)((double)f + value);
        return (double)v > 1.0D?1.0F:((double)v < 0.0D?0.0F:v);
    }

    /**
     * Reduces each pixel to one byte, so the result holds in.length / components bytes. With three
     * components reading starts at byte 0. With any other count the first byte of each pixel is
     * skipped and the next three are read; four components, for example, read bytes 1 to 3.
     */
    public static byte[] toGrayscale(byte[] in, int components) {
        boolean useRed = false;
        boolean useAvg = false;
        boolean invertAvg = false;
        int pos = components == 3?0:1;
        byte[] dataOut = new byte[in.length / components];
        if(useRed) {
            for(int i = 0; i < dataOut.length; pos += components) {
                dataOut[i] = (byte)(in[pos] & 255);
                ++i;
            }
        } else if(useAvg) {
            for(int i = 0; i < dataOut.length; pos += components) {
                dataOut[i] = (byte)((in[pos] + in[pos + 1] + in[pos + 2]) / 3);
                ++i;
            }
        } else if(invertAvg) {
            for(int i = 0; i < dataOut.length; pos += components) {
                dataOut[i] = (byte)(((in[pos] & 255) + (in[pos + 1] & 255) + (in[pos + 2] & 255)) / 3);
                ++i;
            }
        } else {
            // With all three flags false, this weighted loop is the one that runs. For example,
            // (200, 0, 0) gives round(60) = 60.
            for(int i = 0; i < dataOut.length; pos += components) {
                // The & 255 reads each byte as 0..255. The rounded sum stays within 0..255 because
                // the weights add up to 1.
                dataOut[i] = (byte)((int)Math.round((double)(in[pos] & 255) * LUMA_WEIGHTS[0] + (double)(in[pos + 1] & 255) * LUMA_WEIGHTS[1] + (double)(in[pos + 2] & 255) * LUMA_WEIGHTS[2]));
                ++i;
            }
        }

        return dataOut;
    }

    /**
     * Method 301 thresholds the luma directly in one pass. Methods 302 and 303 first convert to
     * one-byte luma with toGrayscale and then dither it in ditherGray, where width * height should
     * equal the pixel count. Other methods throw UnsupportedOperationException.
     */
    public static byte[] ditherColor(byte[] input, int components, int width, int height, byte[] palette, int method, int threshold) {
        switch(method) {
            case 301:
                byte[] dataOut = new byte[input.length / components];
                byte lowValue = 0;
                if(palette == null) {
                    palette = PaletteDefaults.DEFAULT_PALETTE;
                }

                // ditherGray clamps an out-of-range threshold, but here it falls back to 128, so
                // 300 acts as 128 rather than 255.
                if(threshold < 0 || threshold > 255) {
                    threshold = 128;
                }

                int pos = components == 3?0:1;
                // Uses the same rule as ditherGray: a palette starting with 0 then 255 makes
                // bright pixels 0 and dark ones 0xFF.
                boolean paletteFlag = palette[0] == 0 && (palette[1] & 255) == 255;
                byte highValue = -1;
                byte lowValue1 = 0;
                if(paletteFlag) {
                    highValue = 0;
                    lowValue1 = -1;
                }

                for(int i = 0; i < dataOut.length; pos += components) {
                    // Uses the same luma weighting as toGrayscale, including the skipped first
                    // byte when components is not three.
                    int grayTemp = (int)Math.round((double)(input[pos] & 255) * LUMA_WEIGHTS[0] + (double)(input[pos + 1] & 255) * LUMA_WEIGHTS[1] + (double)(input[pos + 2] & 255) * LUMA_WEIGHTS[2]);
                    dataOut[i] = grayTemp >= threshold?highValue:lowValue1;
                    ++i;
                }

                return dataOut;
            case 302:
            case 303:
                // The threshold passes through unchanged, so ditherGray's clamping applies on this
                // path.
                return ditherGray(toGrayscale(input, components), width, height, palette, method, threshold);
            default:
                throw new UnsupportedOperationException("unsupported convertion " + method + " of color data");
        }
    }

    /**
     * Uses the default bit offsets 16, 8 and 0 and keeps numBands as given.
     */
    public static byte[] intsToBytes(int[] intData, int numBands) {
        return intsToBytes(intData, numBands, (int[])null, false);
    }

    /**
     * Pulls three bytes out of each packed int, in the order the bit offsets list them. With the
     * defaults, an int 0x00FF8040 yields 0xFF, 0x80, 0x40. The output array is sized at numBands
     * bytes per int, and ignoreAlpha turns a band count of four into three.
     */
    public static byte[] intsToBytes(int[] intData, int numBands, int[] bitOffsets, boolean ignoreAlpha) {
        if(ignoreAlpha && numBands == 4) {
            --numBands;
        }

        // Only an array of exactly three offsets is used; null or any other length falls back to
        // 16, 8, 0.
        if(bitOffsets == null || bitOffsets.length != 3) {
            bitOffsets = new int[]{16, 8, 0};
        }

        byte[] byteData = new byte[intData.length * numBands];
        int b = 0;

        for(int i = 0; i < intData.length; ++i) {
            // The shift moves the wanted byte to the bottom, and & 255 discards everything above
            // it.
            byteData[b++] = (byte)(intData[i] >>> bitOffsets[0] & 255);
            byteData[b++] = (byte)(intData[i] >>> bitOffsets[1] & 255);
            byteData[b++] = (byte)(intData[i] >>> bitOffsets[2] & 255);
        }

        return byteData;
    }

    /**
     * Behaves like the three-argument form with ignoreAlpha false.
     */
    public static byte[] rasterToBytes(Raster data, SampleModel sampleModel) throws CausedIOException {
        return rasterToBytes(data, sampleModel, false);
    }

    /**
     * A null raster or sample model gives null. Byte data (DataBuffer type 0) is copied through
     * getDataElements when the band offsets start at 0 and the third is 2; otherwise the backing
     * array itself is returned. Int data (type 3) is unpacked by intsToBytes, and any other type
     * throws CausedIOException naming the type. The passed sampleModel, not the raster's own,
     * decides the layout.
     */
    public static byte[] rasterToBytes(Raster data, SampleModel sampleModel, boolean ignoreAlpha) throws CausedIOException {
        if(sampleModel != null && data != null) {
            if(sampleModel.getDataType() == 0) {
                if(sampleModel instanceof ComponentSampleModel) {
                    ComponentSampleModel rasterData = (ComponentSampleModel)sampleModel;
                    int[] dataAsArray = rasterData.getBandOffsets();
                    if(dataAsArray != null && dataAsArray.length >= 3 && dataAsArray[0] == 0 && dataAsArray[2] == 2) {
                        return (byte[])sampleModel.getDataElements(0 - data.getSampleModelTranslateX(), 0 - data.getSampleModelTranslateY(), data.getWidth(), data.getHeight(), (Object)null, data.getDataBuffer());
                    }
                }

                return ((DataBufferByte)data.getDataBuffer()).getData();
            } else if(sampleModel.getDataType() != 3) {
                throw new CausedIOException("unknown type of imagedata: " + sampleModel.getDataType());
            } else {
                int[] dataAsArray1 = ((DataBufferInt)data.getDataBuffer()).getData();
                int[] bitOffs = null;
                if(sampleModel instanceof SinglePixelPackedSampleModel) {
                    // Bit offsets come only from a SinglePixelPackedSampleModel. A four-band model
                    // returns four offsets, which intsToBytes replaces with 16, 8, 0 just as it
                    // does for other int models.
                    bitOffs = ((SinglePixelPackedSampleModel)sampleModel).getBitOffsets();
                }

                return intsToBytes(dataAsArray1, sampleModel.getNumBands(), bitOffs, ignoreAlpha);
            }
        } else {
            return null;
        }
    }

    /**
     * Expands palette indices into three colour bytes per pixel, looked up at index * 3, with an
     * extra fourth byte per pixel when reverse is set. bpc selects how indices are packed: whole
     * bytes, two per byte high nibble first, eight per byte high bit first, or two-bit fields.
     * Filling stops once pos reaches width * height * components. A null palette returns source
     * itself, and any other bpc returns an all-zero array.
     */
    public static final byte[] applyPalette(int width, int height, int bpc, int components, byte[] palette, byte[] source, boolean reverse) {
        if(palette == null) {
            return source;
        } else {
            int value = 0;
            int pos = 0;
            int len = width * height * components;
            byte[] lastValue = palette;
            byte[] newData = new byte[len];
            if(bpc == 8) {
                for(int i = 0; i < source.length - 1; ++i) {
                    value = (source[i] & 255) * 3;
                    if(pos >= len) {
                        return newData;
                    }

                    // Index 2, for example, reads palette bytes 6, 7 and 8.
                    newData[pos++] = lastValue[value];
                    newData[pos++] = lastValue[value + 1];
                    newData[pos++] = lastValue[value + 2];
                    if(reverse) {
                        // With reverse, palette index 0 gets a fourth byte of 0xFF and every other
                        // index gets 0.
                        if(value == 0) {
                            newData[pos++] = -1;
                        } else {
                            newData[pos++] = 0;
                        }
                    }
                }

                return newData;
            } else {
                int i;
                if(bpc == 4) {
                    // The high nibble comes first, so a source byte 0x3A yields indices 3 and 10,
                    // read at palette offsets 9 and 30.
                    int[] shifts = new int[]{4, 0};
                    i = 0;

                    for(int k = 0; k < source.length; ++k) {
                        for(int j = 0; j < 2; ++j) {
                            value = (source[k] >> shifts[j] & 15) * 3;
                            if(pos >= len) {
                                break;
                            }

                            newData[pos++] = lastValue[value];
                            newData[pos++] = lastValue[value + 1];
                            newData[pos++] = lastValue[value + 2];
                            if(reverse) {
                                if(value == 0) {
                                    newData[pos++] = 0;
                                } else {
                                    newData[pos++] = 0;
                                }
                            }

                            ++i;
                            // i counts pixels in the current row. With width 3, byte 0 gives
                            // pixels 0 and 1, byte 1's high nibble gives pixel 2 and its low
                            // nibble is dropped, so each row starts on a new byte.
                            if(i == width) {
                                // end of row: skip the remaining bits of this byte
                                i = 0;
                                j = 8;
                            }
                        }
                    }
                } else if(bpc == 1) {
                    i = 0;

                    for(int k = 0; k < source.length - 1; ++k) {
                        for(int j = 0; j < 8; ++j) {
                            // Bit 7 comes first, so 0x80 gives index 1 followed by seven zeros.
                            // Indices are 0 or 1, reading palette offsets 0 or 3.
                            value = (source[k] >> 7 - j & 1) * 3;
                            // Once the output is full, break leaves only the inner loop, so each
                            // remaining source byte breaks again at its first pixel.
                            if(pos >= len) {
                                break;
                            }

                            newData[pos++] = lastValue[value];
                            newData[pos++] = lastValue[value + 1];
                            newData[pos++] = lastValue[value + 2];
                            if(reverse) {
                                if(value == 0) {
                                    newData[pos++] = -1;
                                } else {
                                    newData[pos++] = 0;
                                }
                            }

                            ++i;
                            // With width 10, one row uses all eight bits of one byte and the top
                            // two bits of the next, dropping that byte's remaining six.
                            if(i == width) {
                                // end of row: skip the remaining bits of this byte
                                i = 0;
                                j = 8;
                            }
                        }
                    }
                } else if(bpc == 2) {
                    // Makes four two-bit passes per source byte, with shifts of 0, 2, 4 and 6.
                    // This branch keeps no row counter, so it does not realign at row ends.
                    for(i = 0; i < source.length - 1; ++i) {
                        for(int shift = 0; shift < 8; shift += 2) {
                            value = (source[i] & 3 << shift >> shift) * 3;
                            if(reverse) {
                                if(value == 0) {
                                    newData[pos++] = -1;
                                } else {
                                    newData[pos++] = 0;
                                }
                            }

                            if(pos >= len) {
                                break;
                            }

                            newData[pos++] = lastValue[value];
                            newData[pos++] = lastValue[value + 1];
                            newData[pos++] = lastValue[value + 2];
                        }
                    }
                }

                return newData;
            }
        }
    }

    /**
     * Draws image into a new BufferedImage of the same size and the requested type. The
     * ColorConvertOp is built only from hints, so it converts between the two images' own colour
     * spaces, and a null image gives null. Failures go to Log.exception and are not rethrown. If
     * the new image cannot be created the source is returned; if filtering fails, the new, partly
     * or wholly unfilled image is returned.
     */
    public static BufferedImage convertImageType(BufferedImage image, int imageType, RenderingHints renderingHints) {
        if(image != null) {
            try {
                BufferedImage source = image;
                // source keeps hold of the input so that image can already refer to the target
                // when filter writes into it.
                image = new BufferedImage(source.getWidth(), source.getHeight(), imageType);
                (new ColorConvertOp(renderingHints)).filter(source, image);
            } catch (Exception ex) {
                Log.exception(ex);
            }
        }

        return image;
    }
}
