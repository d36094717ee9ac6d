package welroren.secsignersigg;

import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * PngDecoder is a Decoder for PNG images.
 */
class PngDecoder implements InterlaceTables {
    /**
     * Bytes to specify that the input data is a PNG.
     */
    private final byte[] SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};

    /**
     * The {@link WritableRaster} which contains the image data.
     */
    private WritableRaster raster;

    /**
     * The {@link DataBuffer} of the {@link WritableRaster} to store
     * the bytes of the image.
     */
    private DataBuffer dataBuffer;

    /**
     * The {@link ColorModel} of the image. It is used to create a
     * correct model for the given palette of indexed color images as
     * well as for any other type of image.
     */
    private ColorModel colorModel;

    /**
     * The image width given by the IHDR chunk or the stream.
     */
    private int width;

    /**
     * The image height given by the IHDR chunk or the stream.
     */
    private int height;

    /**
     * The width of the Raster, where the image is stored.
     * It has to be the same as {@link #width}
     */
    private int rasterWidth = -1;

    /**
     * The height of the Raster, where the image is stored.
     * It has to be the same as {@link #height}
     */
    private int rasterHeight = -1;

    /**
     * The compression method given by the IHDR chunk.
     */
    private int compressionMethod = -1;

    /**
     * The bit depth given by the IHDR chunk. This member is
     * used to compute the bits per pixel or the palette
     * adressing.
     */
    private int bitDepth = -1;

    /**
     * The color type given by the IHDR chunk. The color
     * type is used to define the {@link ColorModel} and
     * additional information, like transparent color index.
     */
    private int colorType = -1;

    /**
     * The filter method given by the IHDR chunk.
     */
    private int filterMethod = -1;

    /**
     * The interlace method given by the IHDR chunk. Any value
     * other than 0 enables the interlaced decoding.
     */
    private int interlaceMethod;

    /**
     * Defines, if to use an interlace decoding pattern to fill
     * the raster array.
     */
    private boolean interlaced;

    /**
     * The PNG input data as an InputStream.
     */
    InputStream input;

    /**
     * The palette of an indexed color image as an byte array, which
     * can be transformed into an {@link IndexColorModel}.
     */
    private byte[] palette;

    /**
     * Indicates, if the PNG image has a transparent palette entry.
     */
    private boolean hasTransparency;

    /**
     * Used as an parameter for the decoding of an interlaced data
     * stream into an array for an image.
     */
    private int pass;

    /**
     * The length and type of the next chunk have to be read, if true.
     */
    boolean needHeader = true;

    /**
     * The length of the read chunk.
     */
    int chunkLength;
    /**
     * The type of the read chunk.
     */
    int chunkType;

    /**
     * A table with 256*8 bytes, which contains the determined
     * values for 1bit values of an byte.
     */
    private byte[] bitTable;

    /**
     * Default constructor.
     */
    public PngDecoder() {}

    /**
     * Decodes a given InputStream as PNG image. Reads
     * the chunks data in the stream until the chunk type
     * of a read chunk is IEND. Nothing is decoded if the
     * signature does not match.
     *
     * @param in    the InputStream which contains PNG data.
     * @throws IOException if reading the data fails.
     * @throws SignerException if the chunks of the image are malformed.
     */
    public void decode(PdfInput in) throws IOException, SignerException {
        byte[] imageSignature = new byte[SIGNATURE.length];
        in.read(imageSignature);

        //check the image signature
        this.input = in;
        // On a mismatch no chunk is read, and colorModel and raster stay null.
        if (ByteUtil.areEqual(imageSignature, SIGNATURE)) {
            boolean streamEnd = false;
            boolean IHDRFound = false;
            while (!streamEnd) {
                // needHeader is false when PngChunkEnumeration has already read the length and
                // type of the chunk after an IDAT run.
                if (needHeader) {
                    chunkLength = in.readInt();
                    chunkType = in.readInt();
                    needHeader = false;
                }

                // Each case constant is the chunk's four type letters read as one big-endian int.
                switch (chunkType) {
    
                    case 1229278788 : // IEND
                        streamEnd = true;
                        break;
    
                    case 1229209940 : // IDAT
                        // A later IDAT run, separated from the first by another chunk, arrives
                        // here with rasterWidth already set and is rejected.
                        if (! needHeader) {
                            //image data was not expected at this point
                            if (rasterWidth != -1 || rasterHeight != -1) {
                                throw new SignerException("wrong sequence of chunks: IDAT has to follow IHDR");
                            }
    
                            //take over the size of the image
                            rasterWidth = width;
                            rasterHeight = height;
        
                            if (interlaceMethod != 0)
                                interlaced = true;
        
                            // The color model is built at the first IDAT, not at IHDR, so that the
                            // PLTE and tRNS chunks in between have already been read.
                            createColorModel();
                            needHeader = true;
                        }
                        // decodeIdat reads every consecutive IDAT chunk, including their CRCs and
                        // the header of the following chunk. So the loop continues here and skips
                        // the CRC read at the bottom.
                        decodeIdat(in);
                        // PngChunkEnumeration has already read the CRC of the last IDAT chunk
                        // and the header of the next chunk
                        continue;
    
                    case 1229472850 : // IHDR
                        //image header was already found
                        //so another IHDR can not be right
                        if (IHDRFound) 
                            throw new SignerException("found a second IHDR chunk");
    
                        //the header has to be exactly 13 Bytes long
                        if (chunkLength != 13) 
                            throw new SignerException("IHDR has a wrong length len="+chunkLength);

                        IHDRFound = true;
                        width = in.readInt();
                        height = in.readInt();
                        if (width <= 0 || height <= 0)
                            throw new SignerException("IHDR has an invalid image size: width="+width+" height="+height);
                        // read() returns -1 at end of stream. A -1 colorType is then rejected by
                        // createColorModel.
                        bitDepth = in.read();
                        colorType = in.read();
                        compressionMethod = in.read();
                        filterMethod = in.read();
                        interlaceMethod = in.read();
                        break;
                    
                    case 1347179589: // PLTE
                        //the palette is only read for indexed color images
                        if (colorType == 3) {
                            // 3 bytes per entry and at most 256 entries, so at most 768 bytes.
                            if (chunkLength <= 0 || chunkLength % 3 != 0 || chunkLength > 768)
                                throw new SignerException("PLTE has a wrong length len="+chunkLength);
                            palette = new byte[chunkLength];
                            in.readFully(palette);
                        } else 
                            in.skipBytes(chunkLength);
                        break;

                    case 1951551059: // tRNS
                        switch (colorType) {
    
                            case 3 :
                                // if no palette was given, 
                                if (palette == null) 
                                    throw new SignerException("tRNS chunk encountered before pLTE. no palette object given");
    
                                //get length of the palette
                                int len = palette.length;
    
                                // There is one alpha byte per palette entry. For example, a
                                // 12-byte palette has 4 entries and becomes 16 bytes of R,G,B,A.
                                byte[] trns = new byte[len/3];
                                byte[] paletteAndTransparency = new byte[len+trns.length];
    
                                // tRNS may be shorter than the palette. The missing entries get
                                // alpha 0xff (stored as -1), which is opaque.
                                if (chunkLength < 0 || chunkLength > trns.length)
                                    throw new SignerException("tRNS has a wrong length len="+chunkLength);
                                in.readFully(trns, 0, chunkLength);
                                hasTransparency = true;
    
                                //if the transparency chunk is smaller, then the number of colors,
                                //the rest of the color have to have a full alpha
                                for (int i=chunkLength; i < trns.length; i++) 
                                trns[i] = -1;
    
                                int ii = trns.length;
    
                                //concatenate the palette with the transparency information
                                for (int i=paletteAndTransparency.length; i > 0;) {
                                paletteAndTransparency[--i] = trns[--ii];
                                paletteAndTransparency[--i] = palette[--len];
                                paletteAndTransparency[--i] = palette[--len];
                                paletteAndTransparency[--i] = palette[--len];
                                }
                                // With hasTransparency set, createColorModel counts 4 bytes per
                                // entry instead of 3.
                                palette = paletteAndTransparency;
                                break;

                            default :
                                // transparency of other color types is not used, so skip the chunk
                                in.skipBytes(chunkLength);
                                break;
                        }
                        break;

                    default :
                        in.skipBytes(chunkLength);
                        break;
                }

                // Every chunk handled by the switch ends here by consuming its 4-byte CRC, whose
                // value is not compared.
                in.readInt();
                needHeader = true;

            }

        }
    }

    /**
     * Decodes the compressed image data of the IDAT chunks into the raster.
     *
     * @param in    the input which contains the PNG data.
     * @throws IOException if reading the data fails.
     * @throws SignerException if a row uses an unknown filter type.
     */
    private final void decodeIdat(PdfInput in) throws IOException, SignerException {
        // This Inflater is passed in explicitly. InflaterInputStream.close does not end an
        // Inflater it was given, so end() is called at the end of the method.
        Inflater inflater = new Inflater();
        DataInputStream inflaterInput = 
            new DataInputStream(new InflaterInputStream(new SequenceInputStream(new PngChunkEnumeration(this)), inflater));

        //calculate the bits per pixel
        int bitsPerPixel=0;
        // Bits per pixel are the sample count times bitDepth. Invalid color types were already
        // rejected by createColorModel before this is reached.
        switch (colorType) {
            case 3 :
            case 0 :
              bitsPerPixel = bitDepth;;
              break;
            case 4 :
              //2 channels (grey+alpha)
              bitsPerPixel =  bitDepth << 1;
              break;
            case 2 :
              //3 channels (rgb)
              bitsPerPixel = bitDepth * 3;
              break;
            case 6 :
              //4 channels (rgb + alpha)
              bitsPerPixel =  bitDepth << 2;
              break;
        }

        //bytes per pixel
        int bpp = bitsPerPixel+7>>3;
        // Non-interlaced images use only table index 0 and leave after it. Interlaced images use
        // indexes 1 to 7.
        pass = interlaced ? 1 : 0;
        while(pass < 8) {
            //the steps between rows and columns of the current pass
            int rowStep = adam7StepRows[pass];
            int colStep = adam7StepCols[pass];
            //offset for columns
            int startCol = adam7StartCols[pass];
            //offset for rows
            int startRow = adam7StartRows[pass];
            //number of columns
            int columns = (this.width - startCol + colStep - 1) / colStep;

            // Counts whole bytes per pixel. For depths below 8 it equals the pixel count;
            // storePixels takes it as len.
            int bytesToRead = columns*bpp;
            //bytes of one rows
            int bytesPerRow = (columns * bitsPerPixel + 7) >> 3;
            // A pass with no rows or no columns has no data in the stream. It must be skipped
            // without reading, or the following rows would be misaligned.
            if (height > startRow && bytesPerRow != 0) {
                byte[] sl = new byte[bytesPerRow];
                int[] rawLine = new int[bytesPerRow];
                // null marks the first row of a pass. The filters then treat the row above as
                // zeros.
                int[] previousLine = null;
                int[] oldRawLine = new int[bytesPerRow];

                for(int i = startRow; i < height; i += rowStep) {
                    // Each row starts with one filter type byte. End of data gives -1, which is
                    // reported as an unknown filter.
                    int filterType = inflaterInput.read();
                    // Throws EOFException if the compressed data ends before the row is complete.
                    inflaterInput.readFully(sl);
                    if (filterType >= 0 && filterType <=4) 
                    unfilterRow(sl, rawLine, previousLine, filterType, bpp);
                    else throw new SignerException("Unknown filter type: "+filterType);

                    //fill image
                    storePixels(rawLine, bytesToRead, startCol, i);
                    // Swaps the buffers so the row just decoded becomes previousLine without
                    // copying. rawLine is fully overwritten by the next unfilterRow.
                    previousLine = rawLine;
                    rawLine = oldRawLine;
                    oldRawLine = previousLine;
                }
                //the other passes are skipped if method is not interlaced
                if (!interlaced) break;
            }
            pass++;
        }

        //it is necessary to read the input stream until the end
        while (inflaterInput.read() != -1){}
        inflaterInput.close();
        // end() releases the Inflater's native resources.
        inflater.end();
    }

    /**
     * Restores the original bytes of a compressed row.
     *
     * @param sl            the compressed bytes of the current row of an unfiltered image.
     * @param rawLine    the uncompressed bytes.
     * @param previousLine    the uncompressed bytes of the previous row, which is used for
     *                            some predictors.
     * @param filterType    the compressing function.
     * @param bpp            bytes per pixel.
     */
    private final void unfilterRow(byte[] sl, int[] rawLine, int[] previousLine, int filterType, int bpp) {
        // rawLine and previousLine hold values 0..255 and have the same length. The filter type
        // byte is not part of sl.
        int len = rawLine.length;
        switch (filterType) {
            case 0:
                //no filter was used to compress the row
                for (int i=0; i < len; i++) 
                    rawLine[i] = sl[i] & 0xff;

                break;

            // Sub: each byte adds the byte bpp positions to its left. The first pixel has no left
            // neighbour, so it counts as 0.
            case 1:
                int i=0;
                for (;i < bpp; i++) 
                    rawLine[i] = sl[i] & 0xff;

                for (;i < len; i++) 
                    rawLine[i] = ((sl[i] + rawLine[i - bpp]) & 0xff);

                break;

            // Up: each byte adds the byte above. On the first row of a pass the row above counts
            // as 0.
            case 2:
                if (previousLine != null) {
                    for (i=0; i < len; i++) 
                        rawLine[i] = ((previousLine[i] + sl[i]) & 0xff);
                } else {
                    for (i=0; i < len; i++) 
                        rawLine[i] = (sl[i] & 0xff);
                }
                break;

            // Average: each byte adds floor((left + above) / 2). A missing neighbour counts as 0.
            case 3:
                if (previousLine != null) {
                    for (i=0; i < bpp; i++) {
                        rawLine[i] = (((previousLine[i] >> 1) + sl[i]) & 0xff);
                    }

                    for (;i < len; i++) {
                        rawLine[i] = ((((previousLine[i] + rawLine[i - bpp]) >> 1)+ sl[i]) & 0xff);
                    }
                } else {
                    for (i=0; i < bpp; i++) {
                        rawLine[i] = sl[i] & 0xff;
                    }

                    for (;i < len; i++) {
                        rawLine[i] = ((rawLine[i - bpp] >> 1)+ sl[i]) & 0xff;
                    }
                }
                break;

            // Paeth picks whichever of left a, above b and upper-left c is nearest to a + b - c,
            // with ties resolved in the order a, b, c. For example, a=10, b=20, c=15 gives p=15,
            // pa=5, pb=5, pc=0, so c is chosen.
            case 4:
                if (previousLine != null) {
                    for (i=0; i < bpp; i++) {
                        rawLine[i] = ((previousLine[i]+ sl[i]) & 0xff);
                    }

                    for (; i < len; i++) {
                        int a = rawLine[i - bpp];
                        int b = previousLine[i];
                        int c = previousLine[i - bpp];
                        int p = a + b - c;

                        int pa = p - a;
                        if (pa < 0) {
                            pa = -pa;
                        }
                        int pb = p - b;
                        if (pb < 0) {
                            pb = -pb;
                        }
                        int pc = p - c;
                        if (pc < 0) {
                            pc = -pc;
                        }

                        int pr = 0;
                        if (pa <= pb && pa <= pc) {
                            pr = a;
                        } else if (pb <= pc) {
                            pr = b;
                        } else {
                            pr = c;
                        }
                        rawLine[i] = ((pr + sl[i]) & 0xff);
                    }
                } else {
                    for (i=0; i < bpp; i++) {
                        rawLine[i] = (sl[i] & 0xff);
                    }

                    for (; i < len; i++) {
                        rawLine[i] = ((rawLine[i - bpp] + sl[i]) & 255);
                    }
                }
                break;
        }
    }

    /**
     * Unpacks 2-bit or 4-bit samples into one byte per sample, most significant sample first. The
     * sample count is the length of byteCompressedRow; bytesCompressed is only passed on for 1-bit
     * data.
     */
    private final void expandLowBitDepth(
        int bitDepth,
        byte[] byteRow,
        byte[] byteCompressedRow,
        int bytesCompressed)
        throws SignerException {
        //1 bit values are expanded with a lookup table
        if (bitDepth == 1) {
            expandBits(byteRow, byteCompressedRow, bytesCompressed);
            return;
        }

        int bitMask;
        int bitIncrement;
        int maxColumns;
        int maxColumnBits = bitDepth;
        int highBit = bitDepth;

    switch (bitDepth) {
        case 1:
          maxColumns = 8;
          bitIncrement = 7;
          bitMask = 128;
          break;
    
        // For example, the 2-bit byte 11 01 00 10 yields 3, 1, 0, 2, with masks 192, 48, 12, 3 and
        // shifts 6, 4, 2, 0.
        case 2:
          maxColumns = 4;
          bitIncrement = 6;
          bitMask = 192;
          break;
    
        case 4:
          maxColumns = 2;
          bitIncrement = 4;
          bitMask = 240;
          break;
    
        default:
          throw new SignerException("only for bitsize 1,2,4 expanding is support");
      }

        int bi = 0;
        int c = 0;

        //each packed byte of byteRow is expanded into maxColumns bytes of byteCompressedRow
        while (c < byteCompressedRow.length) {
            int bm = bitMask;
            int bitsProcessed = bitIncrement;
            byte packed = byteRow[bi];
            // The c bound stops inside the last packed byte, so its padding bits are ignored. For
            // example, width 5 at 2 bits uses only the top sample of the second byte.
            for (int i=0; i < maxColumns && c < byteCompressedRow.length; i++,c++) {
            byteCompressedRow[c] = (byte) (((packed & bm) >>> bitsProcessed) & 255);
            // The mask moves right by one sample width on each step.
            bm = (byte) ((bm & 255) >>> maxColumnBits);
            bitsProcessed -= highBit;
            }
            bi++;
        }
    }

    /**
     * Expands the compressed bits of one row to an bytes, where each byte
     * is 1 or 0.
     *
     * @param oneRow    the compressed rows
     * @param bitRow    the expanded bytes of binary representation of the compressed bytes.
     * @param len       the number of bits, which ought to be read from oneRow.
     */
    private final void expandBits(byte[] oneRow, byte[] bitRow, int len) {
        //match for every byte the 8 possible bit values
        if (bitTable == null) {
            buildBitTable();
        }

        //get the bits, whitch must be maped one by one
        int numberOfModBits = len % 8;
        //get the rest bits, whitch must be maped byte per byte
        int numberOfBits = len / 8;

        //map every byte of oneRow to 8 byte of bitRow
        for (int i=0; i < numberOfBits; i++) {
            //get input row byte
            int oneRowPos = (oneRow[i] & 0xff) << 3;
            //because one byte is mapped to 8 bytes each bitRowPos is 8 times bigger then i
            int bitRowPos = i << 3;
            // The table entry for byte value v starts at v * 8.
            System.arraycopy(bitTable, oneRowPos, bitRow, bitRowPos, 8);
        }

        //get the last byte
        if (numberOfModBits != 0) 
            System.arraycopy(bitTable, ((oneRow[numberOfBits] & 0xff) << 3), bitRow, numberOfBits << 3, numberOfModBits);
    }

    /**
     * Stores the given bytes of a row to the image data {@link WritableRaster}.
     *
     * @param raw        the uncompressed row with bytes for one image row.
     * @param len        the number of bytes of the row to process for an interlaced pass.
     * @param startCol    the first column of the current pass.
     * @param currentRow    the current row.
     * @throws SignerException if the bit depth can not be expanded.
     * @see InterlaceTables#adam7StepCols
     */
    private final void storePixels(int[] raw, int len, int startCol, int currentRow) throws SignerException {
        // The whole-row path applies only when the pass covers every column, that is pass 0. It
        // uses rasterWidth and raw.length, and len is ignored.
        if (adam7StartCols[pass] == 0 && adam7StepCols[pass] == 1) 
            switch (colorType) {
            case 3 :
            case 0 :
            {
                byte[] byteArray = null;
                // 16-bit samples keep only the high byte, which is the first of each big-endian
                // pair at raw[2 * i].
                if (bitDepth == 16) {
                    byteArray = new byte[rasterWidth];
                    for (int i=0, k=-2; i < rasterWidth; i++) {
                        k += 2;
                        byteArray[i] = (byte) raw[k]; 
                    }
                } else { 
                    // For depths below 8, raw holds packed bytes. They are expanded to one byte
                    // per pixel before being copied.
                    byteArray = new byte[raw.length];
                    for (int i=0; i < raw.length; i++) {
                        byteArray[i] = (byte) raw[i];
                    }
                    if (bitDepth != 8) {
                        byte[] expandedByteArray = new byte[rasterWidth];
                        expandLowBitDepth(bitDepth, byteArray, expandedByteArray, expandedByteArray.length);
                        byteArray = expandedByteArray;
                    }
                }

                // The buffer is one element per pixel, and row r starts at r * rasterWidth.
                System.arraycopy(byteArray, 0, ((DataBufferByte) dataBuffer).getData(), currentRow * rasterWidth, byteArray.length);
            }

                break;

            case 2 :
            {
                // The row is read from the end. Each pixel's bytes R,G,B become red << 16 | green
                // << 8 | blue.
                int pos = raw.length;
                int[] data = new int[rasterWidth];
                int off=0;

                //the array is processed from the end to the start
                if (bitDepth == 8) {
                    for (int i=rasterWidth; --i >= off;) {
                        data[i] = (raw[--pos] | (raw[--pos] << 8) | (raw[--pos] << 16));
                    }
                } else {
                    // For 16 bits, pos -= 2 lands on the high byte of each sample, so every
                    // channel keeps only its high byte.
                    for (int i=rasterWidth; --i >= off;) {
                        data[i] = (raw[pos -= 2] | (raw[pos -= 2] << 8) | (raw[pos -= 2] << 16));
                    }
                }
                System.arraycopy(data, 0, ((DataBufferInt) dataBuffer).getData(), currentRow * rasterWidth, data.length);
            }
            break;

            case 4 :
            {
                int[] data = new int[rasterWidth];

                int pos =  raw.length;
                // Grey goes into the high byte and alpha into the low byte, matching the masks
                // built in createColorModel. 16-bit samples keep their high bytes.
                if (bitDepth == 16) {
                    for (int i=rasterWidth; --i >= 0;) {
                        data[i] = (raw[pos -= 2] | (raw[pos -= 2] << 8));
                    }
                } else {
                    for (int i=rasterWidth; --i >= 0;) {
                        data[i] = (raw[--pos] | (raw[--pos] << 8));
                    }
                }
                for (int i=0; i < data.length; i++)
                    dataBuffer.setElem(currentRow * rasterWidth + i, data[i]);
            }
            break;

            case 6 :
            {
                int pos =  raw.length;
                int[] data = new int[rasterWidth];

                if (bitDepth == 8) {
                    for (int i=rasterWidth - 1; i >= 0; i--) {
                        // Operands are evaluated left to right while pos moves backwards. So
                        // alpha, blue, green and red are read in that order and packed as ARGB.
                        data[i] = (( raw[--pos] << 24 ) | raw[--pos] | (raw[--pos] << 8) | ( raw[--pos] << 16));
                    }
                } else {
                    for (int i=rasterWidth - 1; i >= 0; i--) {
                        data[i] = (( raw[pos -= 2] << 24 ) | raw[pos -= 2] | (raw[pos -= 2] << 8) | ( raw[pos -= 2] << 16));
                    }
                }
                System.arraycopy(data, 0, ((DataBufferInt) dataBuffer).getData(), currentRow * rasterWidth, data.length);
            }
            break;
        }
        else 
            switch (colorType) {
            case 3 :
            case 0 :
            {
                // An interlaced pass writes every d1-th column, starting at startCol.
                int d1 = adam7StepCols[pass];
                int i = startCol;

                // For depths below 8, len is the pixel count. Otherwise each pixel takes bitDepth
                // / 8 bytes, and 16-bit samples keep the high byte.
                if (bitDepth < 8) {
                    byte[] byteArray = new byte[raw.length];
                    for (int j=0; j < raw.length; j++)
                        byteArray[j] = (byte) raw[j];
                    byte[] expandedByteArray = new byte[len];
                    expandLowBitDepth(bitDepth, byteArray, expandedByteArray, len);
                    for (int j=0; j < len; j++, i += d1)
                        dataBuffer.setElem(i + currentRow*rasterWidth, expandedByteArray[j]);
                }
                else for (int j=0; j < len; j += bitDepth >> 3, i += d1)
                    dataBuffer.setElem(i + currentRow*rasterWidth, raw[j]);
            }
                break;

            case 4 :
            {
                int d1 = adam7StepCols[pass];
                int i = startCol;
                int step = bitDepth == 16 ? 2 : 1;

                // For 16 bits, j advances 4 per pixel, with the grey high byte at j and the alpha
                // high byte at j + 2.
                for (int j=0; j < len; j += step << 1, i += d1)
                    dataBuffer.setElem(i + currentRow*rasterWidth, raw[j] << 8 | raw[j + step]);
            }
                break;

            case 2 :
            {
                int rgb=0;
                int d1 = adam7StepCols[pass];
                int i = startCol;

                if (bitDepth == 8) {
                    for(int j = 0; j < len;) {
                    // The three 8-bit samples are packed as R << 16 | G << 8 | B and converted
                    // through colorModel.getRGB.
                    rgb = raw[j++]<<16 | raw[j++]<<8 | raw[j++];
                    dataBuffer.setElem(i + currentRow*rasterWidth, colorModel.getRGB(rgb));
                    i += d1;
                    }
                }
                else for(int k=2,j=0;j<len;) {
                // With k = 2, j steps over the low byte of each 16-bit sample. After blue, j += k
                // moves to the next pixel.
                rgb = (raw[j    ]<<16 |
                   raw[j+= k]<<8 |
                   raw[j+= k]);
                j+=k;
                dataBuffer.setElem(i + currentRow*rasterWidth, colorModel.getRGB(rgb));
                i += d1;
                }
            }

                break;

            case 6: 
            {
                int rgb=0;
                int d1 = adam7StepCols[pass];
                int i = startCol;

                if(bitDepth==8) {
                    for(int j=0; j < len;) {
                    // Bytes R,G,B,A are packed as ARGB.
                    rgb = raw[j]<<16 | raw[j+1]<<8 | raw[j+2] | raw[j+3]<<24;
                    j+=4;
                    dataBuffer.setElem(i + currentRow*rasterWidth, colorModel.getRGB(rgb));
                    i += d1;
                    }
                }
                else for(int j=0;j < len;) {
                // For 16 bits only the high byte of each sample is used. j ends 8 bytes further
                // on, at the next pixel.
                rgb = (raw[j    ]<<16 |
                   raw[j+= 2]<<8 |
                   raw[j+= 2] |
                   raw[j+= 2]<<24);
                j+=2;
                dataBuffer.setElem(i + currentRow*rasterWidth, colorModel.getRGB(rgb));
                i += d1;
                }
            }
        
            break;
        }
    }

    /**
     * Creates the {@link ColorModel} object according to the
     * parameters of the IHDR chunk. This method needs to know
     * the bitDepth, which was already read.
     * @throws SignerException if the color type is invalid or no palette is given.
     */
    private final void createColorModel() throws SignerException {

        // Called once, at the first IDAT. It also allocates the raster of rasterWidth by
        // rasterHeight, so both sizes must already be set.
        switch (colorType) {
            case 0 :
            {
                int bitDepth = this.bitDepth;
                {
                    int bitDepth2 = 0;
                    // 16-bit grey is stored as its high byte, so the model uses 8 bits. For
                    // example, bitDepth 4 gives a 4-bit model with mask 15 for red, green and
                    // blue.
                    if (this.bitDepth == 16) {
                    bitDepth2 = 255;
                    bitDepth = 8;
                    }
                    else     
                    bitDepth2 = (1 << this.bitDepth )-1;
    
                    colorModel = new DirectColorModel(bitDepth, bitDepth2, bitDepth2, bitDepth2 );
                }
            }
            break;

            case 2 :
            //red, green and blue
            colorModel = new DirectColorModel(24, 0xff<<16, 0xff<<8, 0xff);
            break;

            case 3 :
            if (palette == null) 
                throw new SignerException("no palette is given");
            
                // Entries are 4 bytes with tRNS and 3 without. For example, a 16-entry palette is
                // 64 or 48 bytes.
                int bits = hasTransparency ? 4 : 3;
                colorModel = new IndexColorModel(8, palette.length/bits, palette, 0, hasTransparency);
            break;

            case 4 :
            {

                // Grey is in the high byte and alpha in the low byte. For example, bitDepth 8
                // gives masks 0xff00 for the colors and 0xff for alpha.
                int sBitDepth = (bitDepth == 16 ? 255 : ((1<<bitDepth)-1));
                colorModel = new DirectColorModel(16, sBitDepth <<8, sBitDepth <<8, sBitDepth <<8, sBitDepth);
            }
            break;

            case 6 :
            //ARGB
            colorModel = new DirectColorModel(32, 0xff << 16, 0xff << 8, 0xff, 0xff000000);
            break;

            default:
            throw new SignerException("color type is not a valid type for png image: "+
                      "type="+colorType);
        }

        raster = colorModel.createCompatibleWritableRaster(rasterWidth, rasterHeight);
        dataBuffer = raster.getDataBuffer();
    }

    /**
     * The table has 256 entries of 8 bytes. Entry v holds v's bits as 0 or 1, most significant
     * first; for example, 0xA0 gives 1,0,1,0,0,0,0,0.
     */
    private final void buildBitTable() {
        bitTable = new byte[2048];
        for (int index=0, entry=0; entry < 256; entry++) {
            bitTable[index++] = (entry & 0x80 ) == 0 ? (byte)0 : (byte)1;
            bitTable[index++] = (entry & 0x40 ) == 0 ? (byte)0 : (byte)1;
            bitTable[index++] = (entry & 0x20 ) == 0 ? (byte)0 : (byte)1;
            bitTable[index++] = (entry & 0x10 ) == 0 ? (byte)0 : (byte)1;
            bitTable[index++] = (entry & 0x8 ) == 0 ? (byte)0 : (byte)1;
            bitTable[index++] = (entry & 0x4 ) == 0 ? (byte)0 : (byte)1;
            bitTable[index++] = (entry & 0x2 ) == 0 ? (byte)0 : (byte)1;
            bitTable[index++] = (entry & 0x1 ) == 0 ? (byte)0 : (byte)1;
        }
    }

    /**
     * @return  The raster of this Decoder packed into an 
     *            {@link PngImage}.
     */
    public MultiPageDocument createImage() {
        // raster stays null until decode reaches an IDAT chunk, and PngImage reads its size from
        // the raster.
        return new PngImage(colorModel, raster);
    }

}
