/*
 * Encodes a RenderedImage, or every page of a TiffDocument, into a complete TIFF file held in a
 * byte array. writeImage writes the byte order mark and the first directory pointer, then calls
 * writeDirectory once per page and links each directory to the next. writeDirectory asks
 * buildFields for a tag-to-field map, sorts it by tag and writes the 12-byte entries, with data
 * larger than 4 bytes and the strip data placed after the entry table. Strip bytes come from
 * writeRasterStrips, which packs raster samples and calls compress, or from writeEncodedStrips,
 * which copies a page's existing strips. The instance fields stripByteCounts, invertBilevel and
 * photometric carry per-page state between these steps, so encode is synchronized and
 * writeDirectory resets that state before each page.
 */
package welroren.secsignersigg;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Single-use encoder state lives in instance fields, so one instance must not encode two images at
 * the same time.
 */
class TiffWriter2 {

    /**
     * Options that control byte order, compression, padding, raw reuse and extra fields; the
     * constructor ensures this is never null.
     */
    private TiffOptions encoder;
    /**
     * Byte count of each strip of the page being written; buildFields allocates it with estimates,
     * the strip writers fill in real sizes, and writeDirectory reads it to write tag 279 or 325.
     */
    private long[] stripByteCounts;
    /**
     * Set by buildFields when a bilevel palette has entry 0 black and entry 1 white; compress then
     * inverts the bits before CCITT G4 encoding.
     */
    private boolean invertBilevel = false;
    /**
     * Internal colour classification chosen in buildFields; it keeps its last value across pages
     * and is later read to decide whether CCITT fields are added.
     */
    private int photometric = -1;


    /**
     * Uses a default TiffOptions through the null branch of the other constructor.
     */
    public TiffWriter2()
    {
        this(null);
    }


    /**
     * A null argument is replaced by a fresh TiffOptions, so later code can call encoder methods
     * without null checks.
     */
    public TiffWriter2(TiffOptions opts)
    {
        if( opts != null )
            this.encoder = opts;
        else
            this.encoder = new TiffOptions();
    }


    /**
     * Writes the image (all pages of a TiffDocument) as a TIFF file to out.
     */
    public static void write( OutputStream out, RenderedImage image, TiffOptions opts ) throws IOException, CausedException
    {
        // The whole file is built in memory first and then handed to out in a single write; out is
        // neither flushed nor closed here.
        out.write( new TiffWriter2( opts ).encode( image ) );
    }


    /**
     * Synchronized because writeImage and its helpers store per-page state in instance fields. Any
     * failure during encoding surfaces as an IllegalStateException from writeImage.
     */
    public synchronized byte[] encode( RenderedImage image )
    {
        ByteArrayBuffer result = new ByteArrayBuffer();

        writeImage( image, result );

        byte[] buf = result.toByteArray(false);
        result = null;

        return buf;
    }


    /**
     * Writes the 8-byte TIFF header and then one directory per page into result. The directory
     * pointer in the header is always written as the offset right after itself, so the first
     * directory follows the header directly.
     */
    private final void writeImage( RenderedImage image, ByteArrayBuffer result )
    {
        // The progress setter may be null; it is only called while writing the pages of a
        // TiffDocument.
        PixelSetter setter = this.encoder.getProgressSetter();

        try
        {
            PositionalDataOutput out = null;
            // This constant ("MM", 42) produces a big-endian file; any other byte order option
            // produces a little-endian file.
            if( this.encoder.getByteOrder() == 1296891946 )
            {
                out = new BigEndianStream( result );
                out.write( ByteOrderMarks.bigEndian );
            }
            else
            {
                out = new LittleEndianStream( result );
                out.write( ByteOrderMarks.littleEndian );
            }

            // The first directory starts 4 bytes past the current position, immediately after the
            // pointer that is written next.
            long offset = 4 + out.position();

            if( image != null )
            {
                // write pointer to the first image directory
                out.writeInt( (int) offset );
                // After writeInt the stream already sits at offset; the seek pins that position
                // before the first directory is written.
                out.seek( offset );

                if( image instanceof TiffDocument )
                {
                    TiffDocument doc = (TiffDocument) image;

                    int imgCount = 0;
                    // The page count is the denominator of the progress fraction. With 4 pages the
                    // reported values are 0, 0.25, 0.5 and 0.75, because imgCount is raised only
                    // after the call.
                    int numImages = doc.getPageCount();

                    Iterator it = doc.pageIterator();
                    while( it.hasNext() )
                    {
                        TiffImage img = (TiffImage)it.next();
                        // writeDirectory returns the first free offset after everything it wrote,
                        // which is where the next directory will begin.
                        long newOff = writeDirectory( img, out );
                        if( setter != null )
                            setter.setSample( numImages, imgCount, (float) imgCount / (float) numImages );

                        // write pointer of next directory
                        // the pointer is written and then immediately the stream is
                        // seeked to that position
                        if( it.hasNext() ) {
                            // writeDirectory ends by writing a zero next-directory pointer and
                            // leaves the stream just after it, so stepping back 4 bytes lands on
                            // that zero and replaces it with the next directory's offset. The last
                            // page keeps its zero pointer.
                            out.seek( out.position() - 4 );
                            out.writeInt( (int)newOff );
                            out.seek( newOff );
                        }
                        imgCount++;
                    }
                }
                else if( image instanceof TiffImage )
                {
                    writeDirectory( (TiffImage)image, out );
                }
                else
                {
                    // Any other RenderedImage is wrapped in a new TiffDocument so that its first
                    // page can be handled as a TiffImage.
                    TiffDocument doc = new TiffDocument();
                    doc.addImage( image );
                    TiffImage page = (TiffImage)doc.getPage( 0 );
                    writeDirectory( page, out );
                }
            }
            else {
                // write 0 image file directory pointer (no images)
                out.writeInt( 0 );
            }

            // Closing flushes the positional writer into result before encode copies the bytes
            // out.
            out.close();
        }
        catch( Exception ex ) {
            // Any failure is logged and then rethrown, so encode never returns a truncated file.
            Log.exception(ex);
            throw new IllegalStateException( ex );
        }
    }


    /**
     * Writes one image file directory starting at the current stream position: the entry count,
     * the sorted 12-byte entries, out-of-line values and the strip data. Returns the offset after
     * the last byte written, which the caller uses as the next directory offset.
     */
    private final long writeDirectory(TiffImage page, PositionalDataOutput out) throws TiffTagException, TiffWriteException, IOException
    {
        // The original directory supplies the colour type, the photometric value and the XMP or
        // IPTC data that decide whether raw strips are reused.
        ImageFileDirectory imgDir = page.getDirectory();

        int compression = encoder.getCompression();

        int imageType = imgDir.getColorType();

        boolean encodeToBilevel = encoder.isConvertToBilevel();

        boolean preserveRaw = encoder.isPreserveRaw();
        // Raw strip data is reused when asked for and the directory carries XMP or IPTC data, or
        // when preserveRaw is set and the color type is 2, 3 or 4. In that case nothing is re-encoded.
        boolean useRawData = ( encoder.isUseRawData() && ( imgDir.getXmpData().length > 0 || imgDir.getIptcData().length > 0 ) ) ||
                             ( preserveRaw && (imageType == 4 ||
                                               imageType == 2 ||
                                               imageType == 3) );

        // compressions 2, 3 and 4 (CCITT) need bilevel data
        if( !useRawData && encodeToBilevel && ( compression == 4 || compression == 3 || compression == 2 ) )
        {
            // Only pages that are not already bilevel are converted. The converted image is
            // wrapped in a new TiffDocument so that page becomes a TiffImage; if the conversion
            // throws, the error is logged and the original page is encoded.
            if( !ImageConverter.isBilevel( page ) )
            {
                TiffDocument doc = new TiffDocument();

                try
                {
                    doc.addImage( ImageConverter.toDefaultSize(page) );
                    page = (TiffImage)doc.getPage(0);
                }
                catch( Exception ex ) {
                    Log.exception(ex);
                }
            }
        }

        // reset cached stripByteCount
        stripByteCounts = null;
        // Cleared so that a previous page's palette does not cause this page to be inverted;
        // buildFields may set it again.
        invertBilevel = false;


        // buildFields also allocates stripByteCounts and may set invertBilevel and photometric, so
        // it must run after the resets above and before any entry is written.
        HashMap fieldMap = buildFields(page);

        // always write byte counts as LONG (325: tile byte counts, 279: strip byte counts)
        TiffField bcField = (TiffField) fieldMap.get( new Integer(325) );
        if (bcField != null) {
            // Type 4 is LONG, so every byte count takes 4 bytes even when the source field used
            // SHORT.
            bcField.setType(4);
            fieldMap.put(new Integer(325), bcField);
        }
        bcField = (TiffField) fieldMap.get( new Integer(279) );
        if (bcField != null) {
            bcField.setType(4);
            fieldMap.put(new Integer(279), bcField);
        }

        // 262: photometric interpretation
        TiffField tempField = (TiffField)fieldMap.get( new Integer(262) );
        if( tempField != null && (int)tempField.getValue() != imgDir.getPhotometric() )
        {
        }

        boolean invertField = false;

        // When raw strips are reused, the photometric value must match those strips, so the
        // original directory's value is written as a single SHORT.
        if( useRawData )
        {
            fieldMap.put( new Integer(262),
                new TiffField(262, 3, 1, imgDir.getPhotometric()) );
        }
        else
        {
            if( tempField != null )
            {
                invertField = (tempField.getValue() == 1);
            }
            else {
                fieldMap.put( new Integer(262), new TiffField(262, 3, 1, 0) );
            }
        }

        // Only compress() for G4 inverts the bits of such a page, so only then is it WhiteIsZero.
        if( this.invertBilevel && !useRawData && compression == 4 )
        {
            TiffField pmField = (TiffField)fieldMap.get( new Integer(262) );
            // Applied only for G4 output, because compress inverts the data only in that case.
            pmField.setOffset(0);
        }

        // Entries are written in ascending tag order. This also places strip or tile offsets (273,
        // 324) before byte counts (279, 325), so the strip writers have filled stripByteCounts
        // before the byte count entry is reached.
        Collection fields = sortFields(fieldMap);

        // write number of fields
        out.writeShort( fields.size() );

        // write directory, each entry is 12byte
        long currFilePos = out.position();
        // Out-of-line data starts after the entry table and the 4-byte next-directory pointer. For
        // example, a directory at 8 has its entries from 10, and with 12 fields the data starts at
        // 10 + 4 + 144 = 158.
        long currDataPos = currFilePos + 4 + (12 * fields.size());

        // bytePadOffset and bytePadField record the single strip offset entry to patch after
        // padding; byteCountPadOffset records where the inline byte count value was written.
        long bytePadOffset = 0;
        TiffField bytePadField = null;
        long byteCountPadOffset = 0;

        Iterator fi = fields.iterator();
        while( fi.hasNext() )
        {
            // Writing out-of-line data moves the stream elsewhere, so each entry is written by
            // first seeking back to its slot in the table.
            out.seek( currFilePos );

            TiffField field = (TiffField)fi.next();

            // write tag
            out.writeShort( field.getTag() );

            // write type
            out.writeShort( field.getType() );

            // write count
            out.writeInt( field.getCount() );

            // now write data for each field
            // each field has 4 bytes, so fill them directly, if data is bigger than 4 bytes, write
            // offset and continue write the field data at this point
            if( field.getValueSize() <= 4 )
            {
                // 273: strip offsets, 324: tile offsets
                if( (field.getTag() == 273 || field.getTag() == 324) )
                {
                    // An inline strip or tile offset can hold only one 4-byte offset; any other
                    // count is rejected.
                    if( field.getCount() != 1 ) {
                        throw new TiffTagException( "wrong number of values for tag " + TiffField.getTagName(field.getTag()) );
                    }

                    // Without padding, the single strip is written at currDataPos straight away,
                    // so this inline value already points at it.
                    out.writeInt( (int)currDataPos );
                    field.setOffset( currDataPos );

                    // With padding, the real strip position is only known after the filler bytes
                    // are written, so the slot is remembered and patched at the end.
                    if( encoder.isPadDirectory() )
                    {
                        // we need to write this field offset later on, because we
                        // dont know the offset of our data block for now
                        bytePadOffset = out.position() - 4;
                        bytePadField = field;
                    }
                    else
                    {
                        // write the image strips
                        int[] stripOffsets = new int[1];
                        // The offsets array receives the position of the single strip, but the
                        // inline value has already been written; only the advanced currDataPos is
                        // kept.
                        if( useRawData )
                            currDataPos = writeEncodedStrips( currDataPos, out, stripOffsets, fieldMap, page );
                        else
                            currDataPos = writeRasterStrips( currDataPos, out, stripOffsets, fieldMap, page );
                    }
                }
                // 279: strip byte counts, 325: tile byte counts
                else if( (field.getTag() == 279 || field.getTag() == 325) )
                {
                    // Saved so that, with padding, the byte count can be patched once the strip
                    // has actually been written.
                    byteCountPadOffset = out.position();
                    // stripByteCounts is null only when buildFields took the raw XMP/IPTC path and
                    // no strip has been written yet; the field's own value is used instead.
                    if( stripByteCounts == null ) {
                        out.writeInt( (int)field.getValue() );
                    }
                    else
                    {
                        // A SHORT count below Short.MAX_VALUE is stored in the first two bytes of
                        // the slot and zero-filled; otherwise all 4 bytes are used.
                        if( field.getType() == 3 && Short.MAX_VALUE > stripByteCounts[0] )
                        {
                            out.writeShort( (short)stripByteCounts[0] );
                            out.writeShort(0);
                        }
                        else {
                            out.writeInt( (int)stripByteCounts[0] );
                        }
                    }
                }
                // 259: compression
                else if( field.getTag() == 259 )
                {
                    // Compression is a SHORT, so its value goes in the first two bytes of the
                    // 4-byte value slot, followed by two zero bytes.
                    out.writeShort( (int)field.getValue() );
                    out.writeShort(0);
                }
                // 3: SHORT, 8: SSHORT
                else if( field.getType() == 3 || field.getType() == 8 ) {
                    // TIFF left-justifies values shorter than 4 bytes in the slot, so a SHORT is
                    // followed by two zero bytes.
                    out.writeShort( (int)field.getValue() );
                    out.writeShort(0);
                }
                else {
                    out.writeInt( (int)field.getValue() );
                }
                // Moves to the next 12-byte entry slot.
                currFilePos += 12;
            }
            else // data would take more than 4bytes, so write offset here
            {
                if( field.getTag() == 273 || field.getTag() == 324 )
                {
                    // This is the position of this entry's value slot, which must later receive
                    // the pointer to the offsets array.
                    long lastFilePos = out.position();
                    // remember offsets of strips
                    int[] stripOffsets = new int[ field.getCount() ];

                    // Strip data is written first, starting at currDataPos, and fills stripOffsets
                    // with one offset per strip. The returned offset is where the offsets array
                    // will go.
                    if( useRawData )
                        currDataPos = writeEncodedStrips( currDataPos, out, stripOffsets, fieldMap, page );
                    else
                        currDataPos = writeRasterStrips( currDataPos, out, stripOffsets, fieldMap, page );

                    // update offset field
                    field.setOffset( currDataPos );
                    // go on write followed data at the end of the file
                    // but before move to the data offset position and update pointer
                    out.seek( lastFilePos );

                    // now write offsets of image strips
                    out.writeInt( (int) currDataPos );

                    // currPos is the start of the next entry and is restored after the offsets
                    // array has been written.
                    long currPos = out.position();
                    out.seek( currDataPos );

                    // now write offset fields of strips
                    for( int offsetNo=0; offsetNo<stripOffsets.length; offsetNo++ ) {
                        out.writeInt( stripOffsets[offsetNo] );
                        currDataPos += 4;
                    }
                    // Kept in step with the next entry slot, because the loop seeks to currFilePos
                    // before each entry.
                    currFilePos += 12;
                    out.seek( currPos );

                    // Skips the generic out-of-line handling below, since this entry is complete.
                    continue;
                }
                else if( field.getTag() == 279 || field.getTag() == 325 )
                {
                    // The byte counts array is placed at currDataPos, which, thanks to the sorted
                    // order, lies after the strips and their offsets array.
                    out.writeInt( (int) currDataPos );
                    field.setOffset( currDataPos );

                    // Position after the value slot, i.e. the start of the next entry.
                    currFilePos = out.position();
                    out.seek( currDataPos );

                    // Each count takes 2 bytes when the field is SHORT and the value is below
                    // Short.MAX_VALUE, and 4 bytes otherwise; currDataPos advances by the same
                    // amount.
                    for( int sbcNo=0; sbcNo<stripByteCounts.length; sbcNo++ )
                    {
                        if( field.getType() == 3 && Short.MAX_VALUE > stripByteCounts[sbcNo] )
                        {
                            out.writeShort( (short)stripByteCounts[sbcNo] );
                            currDataPos += 2;
                        }
                        else {
                            out.writeInt( (int)stripByteCounts[sbcNo] );
                            currDataPos += 4;
                        }
                    }
                    continue;
                }
                else
                {
                    // write offset
                    out.writeInt( (int)currDataPos );

                    // remember offset position
                    field.setOffset( currDataPos );

                    // remember current file position
                    currFilePos = out.position();
                    // advance to data offset position
                    out.seek( currDataPos );

                    // Writes the values at currDataPos in the TIFF layout for each field type and
                    // advances currDataPos by the number of bytes written.
                    switch( field.getType() )
                    {
                        // BYTE, ASCII, SBYTE
                        case 1:
                        case 2:
                        case 6:
                            // The bytes come from the field's string value; for the date tag that
                            // string already ends with the NUL that buildFields appended.
                            byte[] buf = field.getStringValue().getBytes("UTF-8");
                            out.write( buf );
                            currDataPos += buf.length;
                            break;

                        // LONG, SLONG
                        case 4:
                        case 9:
                            for( int v=0; v<field.getCount(); v++ ) {
                                out.writeInt( field.getIntAt(v) );
                                currDataPos += 4;
                            }
                            break;

                        // SSHORT, SHORT
                        case 8:
                        case 3:
                            for( int v=0; v<field.getCount(); v++ ) {
                                out.writeShort( field.getIntAt(v) );
                                currDataPos += 2;
                            }
                            break;

                        // RATIONAL
                        case 5:
                            // The first Rational of the field is written as two 4-byte integers,
                            // numerator then denominator.
                            Rational rational = (Rational)field.getObject(0);
                            out.writeInt( rational.getNumerator() );
                            out.writeInt( rational.getDenominator() );
                            currDataPos += 8;
                            break;

                        // FLOAT
                        case 11:
                            for( int v=0; v<field.getCount(); v++ ) {
                                out.writeFloat( field.getFloatAt(v) );
                                currDataPos += 4;
                            }
                            break;

                        // UNDEFINED
                        case 7:
                            // UNDEFINED data is copied byte for byte from the field.
                            byte[] data = field.getByteArray();
                            out.write( data );
                            currDataPos += data.length;
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // write padded bytes if defined
        if( encoder.isPadDirectory() )
        {
            // 255 zero bytes are placed between the directory data and the strip, so the strip
            // starts 255 bytes after the last directory value.
            byte[] fillBytes = new byte[255];
            out.seek( currDataPos );
            out.write( fillBytes );
            currDataPos += fillBytes.length;
        }

        if( encoder.isPadDirectory() )
        {
            // Patches the inline strip offset remembered earlier with the position just after the
            // padding, then writes the strip there.
            out.seek( bytePadOffset );
            out.writeInt( (int)currDataPos );
            bytePadField.setOffset(currDataPos);

            int[] stripOffsets = new int[1];
            if( useRawData )
                currDataPos = writeEncodedStrips( currDataPos, out, stripOffsets, fieldMap, page );
            else
                currDataPos = writeRasterStrips( currDataPos, out, stripOffsets, fieldMap, page );

            // the byte count entry was written before the strips, so it gets the real count now
            out.seek( byteCountPadOffset );
            // Only the first count is written, which matches the single inline byte count entry.
            out.writeInt( (int)stripByteCounts[0] );
        }

        // write zero offset for nextdirectory
        out.seek(currFilePos);
        // currFilePos points at the 4 bytes after the last entry; writeImage later overwrites this
        // zero when another page follows.
        out.writeInt( 0 );

        // Everything this directory produced lies before this offset, so the next directory can
        // start here.
        return currDataPos;
    }


    /**
     * Builds the tag-to-field map for one page. Width, height and the optional date are always
     * added first. In the two raw paths the original directory's fields and the extra option
     * fields are added only when their tag is not yet present. In the normal path the fields are
     * derived from the sample and colour models, some original tags are copied over, and
     * stripByteCounts is allocated with estimated sizes.
     */
    private final HashMap buildFields( TiffImage page ) throws TiffWriteException
    {
        ImageFileDirectory imgDir = page.getDirectory();
        // Keys are Integer tag numbers and values are TiffField objects; sortFields relies on the
        // keys being comparable Integers.
        HashMap fieldMap = new HashMap(15);

        // write important and mandatory fields

        // 256: image width
        TiffField widthField = new TiffField( 256, 4, 1, page.getWidth() );
        // 257: image height
        TiffField heightField = new TiffField( 257, 4, 1, page.getHeight() );

        fieldMap.put( new Integer(256), widthField );
        fieldMap.put( new Integer(257), heightField );

        // 306: current date
        if( encoder.isAddDateTime() )
        {
            // This is the TIFF DateTime layout "YYYY:MM:DD HH:MM:SS", 19 characters long.
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy:MM:dd HH:mm:ss" );
            String date = sdf.format(new Date());
            // TIFF ASCII values end with a NUL byte, so the field count becomes 20.
            date += new String(new char[] { 0x00 });
            TiffField dateField = new TiffField( 306, 2, date.length(), date );
            fieldMap.put( new Integer(306), dateField );
        }

        // if user wants binary data to be written raw, we handle this here
        boolean isPreserveRaw = encoder.isPreserveRaw();
        // The same condition is tested in writeDirectory, so both methods agree on whether strips
        // are copied unchanged.
        boolean isUseRaw = encoder.isUseRawData() && ( imgDir.getXmpData().length > 0 || imgDir.getIptcData().length > 0 );
        int imageType = imgDir.getColorType();
        if( isUseRaw )
        {
            Iterator iter = imgDir.getFields().iterator();
            while( iter.hasNext() )
            {
                TiffField field = (TiffField)iter.next();

                // The fields added above win, so the original width, height and date do not
                // replace the new ones.
                if( fieldMap.get( new Integer(field.getTag()) ) == null )
                    fieldMap.put( new Integer(field.getTag()), field );
            }

            // Extra fields from the options fill only the tags that are still free.
            iter = encoder.getExtraFields().iterator();
            while( iter.hasNext() )
            {
                TiffField field = (TiffField)iter.next();

                if( fieldMap.get( new Integer(field.getTag()) ) == null )
                    fieldMap.put( new Integer(field.getTag()), field );
            }

            return fieldMap;
        }
        else if( isPreserveRaw && ( imageType == 4 || imageType == 2 || imageType == 3 ) )
        {
            // Same merge as the XMP/IPTC path: original fields first, then extras, with no tag
            // overwritten.
            Iterator iter = imgDir.getFields().iterator();
            while( iter.hasNext() )
            {
                TiffField field = (TiffField)iter.next();

                if( fieldMap.get( new Integer(field.getTag()) ) == null )
                    fieldMap.put( new Integer(field.getTag()), field );
            }

            iter = encoder.getExtraFields().iterator();
            while( iter.hasNext() )
            {
                TiffField field = (TiffField)iter.next();

                if( fieldMap.get( new Integer(field.getTag()) ) == null )
                    fieldMap.put( new Integer(field.getTag()), field );
            }

            // placeholder byte counts, replaced when the raw strips are written
            stripByteCounts = new long[1];

            return fieldMap;
        }

        if( encoder.getPlanarConfiguration() == 0 ) {
        }

        // isTiled is fixed to false here, so the strip layout (tags 273, 278, 279) is what gets
        // built below.
        boolean isTiled = false;
        // The page size is stored in the shared options object as well as being used locally.
        encoder.setWidth( page.getWidth() );
        encoder.setHeight( page.getHeight() );

        int imageWidth = page.getWidth();
        int imageHeight = page.getHeight();
        int tileWidth = -1;
        int tileHeight = -1;

        // handle image data and write image stripdata at the end of the directory
        SampleModel sampleModel = page.getSampleModel();
        ColorModel colorModel = page.getColorModel();

        // Both models are needed to derive the layout; without them the method reaches the
        // exception at its end.
        if( colorModel != null && sampleModel != null )
        {
            int numBands = sampleModel.getNumBands();
            int[] sampleBits = sampleModel.getSampleSize();
            short[] bitsPerSample = new short[sampleBits.length];

            // check sample bits
            for( int i=0; i<sampleBits.length; i++ )
            {
                // Every band must share one bit depth; for example, a 5-6-5 RGB layout is rejected
                // because band 1 has 6 bits and band 0 has 5.
                if( sampleBits[i] != sampleBits[0] ) {
                    throw new TiffWriteException( "sample bits have different values, all samples must have same bitdepth" );
                }
                bitsPerSample[i] = (short)sampleBits[i];
            }

            int dataType = sampleModel.getDataType();
            int firstBit = bitsPerSample[0];

            // Accepted combinations are byte data with 1, 4 or 8 bits, SHORT or USHORT with 16
            // bits, and INT or FLOAT with 32 bits; anything else throws.
            if( dataType == DataBuffer.TYPE_BYTE && !(firstBit == 1 || firstBit == 4 || firstBit == 8) ) {
                throw new TiffWriteException( "byte databuffer requires 1 4 or 8-bit data (firstBit="+firstBit+")" );
            }
            else if( (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT) && firstBit != 16 ) {
                throw new TiffWriteException( "short or ushort databuffer requires 16-bit data (firstBit="+firstBit+")" );
            }
            else if( (dataType == DataBuffer.TYPE_INT || dataType == DataBuffer.TYPE_FLOAT) && firstBit != 32 ) {
                throw new TiffWriteException( "short or ushort databuffer requires 32-bit data (firstBit="+firstBit+")" );
            }
            else if( !(dataType == DataBuffer.TYPE_BYTE || dataType == DataBuffer.TYPE_SHORT || dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_INT || dataType == DataBuffer.TYPE_FLOAT) ) {
                throw new TiffWriteException( "unsupported datatype of image" );
            }

            // Palette images are accepted only with byte data.
            if( colorModel instanceof IndexColorModel && dataType != DataBuffer.TYPE_BYTE ) {
                throw new TiffWriteException( "short pallette color image arent supported" );
            }

            // check color models
            boolean doCheck = encoder.isConvertToBilevel();
            int compression = encoder.getCompression();
            switch( compression )
            {
                // CCITT compressions need bilevel data unless it is converted
                case 2:
                case 3:
                case 4:
                    // CCITT needs one band of 1-bit samples; other data is accepted only when the
                    // convert-to-bilevel option is set, because writeDirectory then converts the
                    // page.
                    if( colorModel.getPixelSize() != 1 || numBands != 1 )
                    {
                        if( !doCheck ) {
                            throw new TiffWriteException( "compression "+TiffImage.getCompressionName(compression)+" requires bilevel image data" );
                        }
                    }
                    break;

                default:
                    break;
            }

            // determine photometric
            int photometricTagValue = 0;
            int alphaExtraSamples = 0;
            // extraSampleType follows the TIFF ExtraSamples codes: 0 unspecified, 1 associated
            // (premultiplied) alpha, 2 unassociated alpha.
            int extraSampleType = 0;
            short[] colorMap = null;
            if( colorModel != null && colorModel instanceof IndexColorModel )
            {
                IndexColorModel indexedCM = (IndexColorModel)colorModel;

                int mapSize = indexedCM.getMapSize();

                if( bitsPerSample[0] == 1 && numBands == 1 )
                {
                    // A 1-bit palette must have exactly two entries; both comparisons below read
                    // entries 0 and 1.
                    if( mapSize != 2 ) {
                        throw new TiffWriteException( "bilevel images have to have a 2-byte indexmap" );
                    }

                    byte[] reds = new byte[mapSize];
                    byte[] greens = new byte[mapSize];
                    byte[] blues = new byte[mapSize];

                    indexedCM.getReds(reds);
                    indexedCM.getGreens(greens);
                    indexedCM.getBlues(blues);

                    // Entry 0 black and entry 1 white means sample 0 is black, i.e. BlackIsZero;
                    // invertBilevel makes the G4 path flip the bits.
                    if( (reds[0] & 0xFF) == 0x00 && (reds[1] & 0xFF) == 0xFF && (greens[0] & 0xFF) == 0x00 && (greens[1] & 0xFF) == 0xFF && (blues[0] & 0xFF) == 0x00 && (blues[1] & 0xFF) == 0xFF )
                    {
                        photometric = 0;
                        photometricTagValue = 1;
                        invertBilevel = true;
                    }
                    else if( (reds[0] & 0xFF) == 0xFF && (reds[1] & 0xFF) == 0x00 && (greens[0] & 0xFF) == 0xFF && (greens[1] & 0xFF) == 0x00 && (blues[0] & 0xFF) == 0xFF && (blues[1] & 0xFF) == 0x00 )
                    {
                        photometric = 0;
                        photometricTagValue = 0;
                        invertBilevel = false;
                    }
                    else
                    {
                        // Any other two-colour palette is written as a palette image with a
                        // ColorMap.
                        photometric = 0;
                        photometricTagValue = 3;
                    }
                }
                else if( numBands == 1 )
                {
                    // A single-band palette with more than one bit per sample is written as a
                    // Palette image.
                    photometric = 5;
                    photometricTagValue = 3;
                }

                // now write colormap
                if( photometricTagValue == 3 )
                {
                    int mapsize = indexedCM.getMapSize();
                    // TIFF 6: a ColorMap holds 3 * 2**BitsPerSample values
                    int tableSize = 1 << bitsPerSample[0];

                    byte[] reds = new byte[mapsize];
                    byte[] greens = new byte[mapsize];
                    byte[] blues = new byte[mapsize];

                    indexedCM.getReds(reds);
                    indexedCM.getGreens(greens);
                    indexedCM.getBlues(blues);

                    int redIdx = 0;
                    // The ColorMap stores all reds, then all greens, then all blues; with 8-bit
                    // samples the green block starts at 256 and the blue block at 512.
                    int greenIdx = tableSize;
                    int blueIdx = tableSize * 2;

                    // use the original color map (320) if present
                    TiffField cmField = imgDir.getField(320);
                    // An existing ColorMap (tag 320) in the original directory is reused unchanged
                    // instead of being rebuilt.
                    if( cmField != null )
                    {
                        colorMap = cmField.getShortArray();
                    }
                    else
                    {
                        colorMap = new short[tableSize * 3];
                        // Palette entries beyond the table size are ignored, and table slots
                        // beyond the palette size stay 0.
                        for( int i=0; i<mapsize && i<tableSize; i++ )
                        {
                            // TIFF ColorMap values are 16-bit, so each 8-bit component moves to
                            // the high byte; for example, byte 0xFF becomes 0xFF00. The mask
                            // removes the sign extension of the negative byte.
                            colorMap[redIdx++] = (short)( (reds[i] << 8) & 0xFFFF );
                            colorMap[greenIdx++] = (short)( (greens[i] << 8) & 0xFFFF );
                            colorMap[blueIdx++] = (short)( (blues[i] << 8) & 0xFFFF );
                        }
                    }
                }
            }
            else if( colorModel == null )
            {
                if( bitsPerSample[0] == 1 && numBands == 1 )
                {
                    photometric = 0;
                    photometricTagValue = 1;
                }
                else
                {
                    photometric = 6;
                    photometricTagValue = 2;
                    if( numBands > 1 ) {
                        alphaExtraSamples = numBands - 1;
                    }
                }
            }
            else
            {
                // For non-palette models, the colour space type alone chooses the photometric
                // value; any type other than RGB, gray or CMYK throws.
                ColorSpace colorSpace = colorModel.getColorSpace();

                switch( colorSpace.getType() )
                {
                    case ColorSpace.TYPE_RGB:
                        photometric = 6;
                        photometricTagValue = 2;
                        break;

                    case ColorSpace.TYPE_GRAY:
                        photometric = 2;
                        photometricTagValue = 1;
                        break;

                    case ColorSpace.TYPE_CMYK:
                        photometric = 9;
                        photometricTagValue = 5;
                        break;

                    default:
                        throw new TiffWriteException( "unsupported colorspace type "+colorSpace.getType() );
                }

                if( numBands > 1 ) {
                    // Bands beyond the colour components count as extra samples; for example, RGBA
                    // gives 4 - 3 = 1.
                    alphaExtraSamples = numBands - colorSpace.getNumComponents();
                }

                // The alpha kind is recorded only for exactly one extra band that really is alpha;
                // otherwise the extra samples stay unspecified (0).
                if( alphaExtraSamples == 1 && colorModel.hasAlpha() ) {
                    extraSampleType = colorModel.isAlphaPremultiplied() ? 1 : 2;
                }
            }

            if( isTiled )
            {
                tileWidth = (encoder.getTileWidth() > 0) ? encoder.getTileWidth() : page.getTileWidth();
                tileHeight = (encoder.getRowsPerStrip() > 0) ? encoder.getRowsPerStrip() : page.getTileHeight();
            }
            else // no tiling
            {
                tileWidth = page.getWidth();
                // A strip spans the full image width, and rows per strip comes from the options,
                // defaulting to 8.
                tileHeight = (encoder.getRowsPerStrip() > 0) ? encoder.getRowsPerStrip() : 8;
            }

            int numRows = 0;

            if( isTiled )
            {
                int chunksX = (imageWidth + tileWidth - 1) / tileWidth;
                int chunksY = (imageHeight + tileHeight - 1) / tileHeight;

                numRows = chunksX * chunksY;
            }
            else {
                // Strips needed to cover the height; for example, 100 rows at 8 rows per strip
                // gives 13 strips.
                numRows = (int)Math.ceil( (double)imageHeight / (double)tileHeight );
            }

            stripByteCounts = new long[numRows];
            long[] stripOffsets = new long[numRows];

            // calculate size of strips
            long bytesPerRow = (long)Math.ceil( (double)bitsPerSample[0] / 8.0 * (double)tileWidth * (double)numBands );
            long bytesPerStrip = (bytesPerRow * (long)tileHeight);

            long totalBytes = (numRows-1) * bytesPerStrip + stripByteCounts[numRows - 1];

            for( long i=0; i<numRows; i++ ) {
                stripByteCounts[(int)i] = bytesPerStrip;
            }

            // the last strip only holds the remaining rows
            if( !isTiled ) {
                // With 100 rows, 8 rows per strip and 300 bytes per row, the last of 13 strips
                // holds 100 - 96 = 4 rows, i.e. 1200 bytes.
                stripByteCounts[numRows - 1] = (long)(imageHeight - tileHeight*(numRows-1)) * (long)bytesPerRow;
            }

            // write fields
            // 277: number of samples (bands)
            fieldMap.put( new Integer(277), new TiffField(277, 3, 1, numBands) );

            // 284: planar configuration
            if( numBands != 1 )
                fieldMap.put( new Integer(284), new TiffField(284, 3, 1, 1) );

            // 258: bits per sample
            fieldMap.put( new Integer(258), new TiffField(258, 3, numBands, bitsPerSample) );

            // 259: compression
            fieldMap.put( new Integer(259), new TiffField(259, 3, 1, compression) );

            // 262: photometric
            fieldMap.put( new Integer(262), new TiffField(262, 3, 1, photometricTagValue) );

            // 273: strip offsets, or
            // 324: tile offsets
            // if tiled write 322 and 323 else 278
            if( isTiled )
            {
                fieldMap.put( new Integer(322), new TiffField(322, 4, 1, tileWidth) );
                fieldMap.put( new Integer(323), new TiffField(323, 4, 1, tileHeight) );
                fieldMap.put( new Integer(324), new TiffField(324, 4, numRows, stripOffsets) );
                fieldMap.put( new Integer(325), new TiffField(325, 4, numRows, stripByteCounts) );
            }
            else
            {
                // The offsets are zero placeholders; writeDirectory writes the real strip
                // positions when it writes this entry.
                fieldMap.put( new Integer(273), new TiffField(273, 4, numRows, stripOffsets) );
                fieldMap.put( new Integer(278), new TiffField(278, 4, 1, tileHeight) );
                fieldMap.put( new Integer(279), new TiffField(279, 4, numRows, stripByteCounts) );
            }

            // 320: colormap
            if( colorMap != null )
                fieldMap.put( new Integer(320), new TiffField(320, 3, colorMap.length, colorMap) );

            // 338: extra samples
            if( alphaExtraSamples > 0 )
            {
                // Every extra sample gets the same type code.
                short[] extraSamples = new short[alphaExtraSamples];
                for( int i=0; i<alphaExtraSamples; i++ ) {
                    extraSamples[i] = (short)extraSampleType;
                }
                fieldMap.put( new Integer(338), new TiffField(338, 3, extraSamples.length, extraSamples) );
            }

            // 339: sample format (1 = unsigned, 2 = signed, 3 = float)
            if( dataType != DataBuffer.TYPE_BYTE )
            {
                // Byte data omits the tag, which leaves TIFF's default of unsigned. TYPE_SHORT and
                // TYPE_INT are marked signed (2), TYPE_USHORT unsigned (1) and TYPE_FLOAT floating
                // point (3), with the same value repeated for every band.
                short[] sampleFormats = new short[numBands];
                sampleFormats[0] = 2;

                if( dataType == DataBuffer.TYPE_FLOAT ) {
                    sampleFormats[0] = 3;
                }
                else if( dataType == DataBuffer.TYPE_USHORT ) {
                    sampleFormats[0] = 1;
                }

                for( int i=1; i<numBands; i++ ) {
                    sampleFormats[i] = sampleFormats[0];
                }

                fieldMap.put( new Integer(339), new TiffField(339, 3, sampleFormats.length, sampleFormats) );
            }


            // now write group3/4 fields
            if( photometric == 0 && ( (photometricTagValue == 1 || photometricTagValue == 0) && (compression == 2 || compression == 3 || compression == 4) ) )
            {
                boolean reverseFillOrder = false;

                // 266: fill order, 1 = normal, 2 = reversed
                fieldMap.put( new Integer(266), new TiffField(266, 3, 1, reverseFillOrder ? 2 : 1) );

                if( compression == 3 )
                {
                    boolean twoD = true;
                    boolean fillBits = false;

                    // Bit 0 selects 2D coding and bit 2 selects fill bits; with the fixed flags
                    // the value is 1, and it would be 5 if both were set.
                    int g3Options = 0;
                    if( twoD ) {
                        g3Options |= 0x00001;
                    }
                    if( fillBits ) {
                        g3Options |= 0x00004;
                    }

                    // 292: g3 options
                    fieldMap.put( new Integer(292), new TiffField(292, 4, 1, g3Options) );
                }
                else if( compression == 4 )
                {
                    // 293: g4 options
                    fieldMap.put( new Integer(293), new TiffField(293, 4, 1, 0) );
                }
            }

            // copy over selected fields of the original directory
            int[] includeTags = {
                274, 282, 283, 296, 254, 37000, 284
            };

            for( int i=0; i<includeTags.length; i++ )
            {
                TiffField field = imgDir.getField(includeTags[i]);
                if( field != null ){
                    fieldMap.put( new Integer(includeTags[i]), field );
                }
            }

            // Extra fields from the options are added only for tags that are still free, so they
            // never override computed or copied fields.
            Iterator otherIter = encoder.getExtraFields().iterator();
            while( otherIter.hasNext() )
            {
                TiffField field = (TiffField)otherIter.next();

                if( fieldMap.get( new Integer(field.getTag()) ) == null )
                    fieldMap.put( new Integer(field.getTag()), field );
            }

            return fieldMap;
        }

        throw new TiffWriteException( "an image without samplemodel and colormodel cant be encoded into tiff data" );
    }


    /**
     * Returns the map's fields ordered by ascending numeric tag, which is the entry order TIFF
     * requires and which writeDirectory relies on.
     */
    private final Collection sortFields( HashMap fields )
    {
        ArrayList keyList = new ArrayList();
        keyList.addAll( fields.keySet() );

        // Integer keys sort numerically, so tag 273 comes before 279 and 324 before 325.
        Collections.sort(keyList);

        ArrayList result = new ArrayList();
        Iterator iter = keyList.iterator();
        while( iter.hasNext() ) {
            Object key = iter.next();
            result.add(fields.get(key));
        }

        return result;
    }


    /**
     * Copies the page's existing encoded strips one after another, starting at offset, and records
     * each strip's offset and length. Only as many strips as stripOffsets has slots are written,
     * so a one-slot array writes just the first strip and leaves the remaining counts at 0. For
     * example, strips of 100 and 50 bytes at offset 200 get offsets 200 and 300, and the method
     * returns 350.
     */
    private final long writeEncodedStrips( long offset, PositionalDataOutput out, int[] stripOffsets, HashMap fieldMap, TiffImage page ) throws IOException
    {
        // The counts are replaced with an array sized to the page's own strip count, discarding
        // the estimates from buildFields.
        stripByteCounts = new long[page.getStripCount()];

        long newOffset = offset;

        byte[] data = null;

        out.seek(newOffset);
        for( int stripNo=0; stripNo<page.getStripCount() && stripNo<stripOffsets.length; stripNo++ )
        {
            data = page.getStripData( stripNo );
            out.write(data);

            stripOffsets[stripNo] = (int) newOffset;
            stripByteCounts[stripNo] = data.length;

            newOffset += data.length;
        }

        return newOffset;
    }


    /**
     * Reads the page one strip at a time, packs the samples into bdata as big-endian bytes
     * (bit-packed for 1- and 4-bit data), compresses each strip and writes it at the next free
     * offset. It needs fields 256, 257, 259, 278 and 273 from fieldMap and the stripByteCounts
     * array that buildFields sized to the strip count.
     */
    private final long writeRasterStrips( long offset, PositionalDataOutput out, int[] stripOffsets, HashMap fieldMap, TiffImage page ) throws IOException, TiffTagException, TiffWriteException
    {
        // offset of next data block
        long newOffset = offset;


        RenderedImage img = (RenderedImage)page;
        SampleModel sm = img.getSampleModel();
        int[] bitsPerSample = sm.getSampleSize();
        int dataType = sm.getDataType();
        int numBands = sm.getNumBands();

        int minX = 0;
        int minY = 0;
        // 256: image width, 257: image height
        int width = (int) ( (TiffField)fieldMap.get(new Integer(256)) ).getValue();
        int height = (int) ( (TiffField)fieldMap.get(new Integer(257)) ).getValue();
        int photo = 0;
        int fillOrder = 0;
        int sampleFormat = 0;
        // 259 compression
        int compression = (int) ( (TiffField)fieldMap.get(new Integer(259)) ).getValue();

        // JPEG compressions (6, 7) do not use the sample buffer
        boolean isUseBuffer = compression != 6 && compression != 7;

        // Only 1-bit byte data in a MultiPixelPackedSampleModel or 8-bit data in a
        // ComponentSampleModel can have its bytes copied straight from the raster.
        boolean isBitPacked = ( (bitsPerSample[0] == 1 && sm instanceof MultiPixelPackedSampleModel && dataType == DataBuffer.TYPE_BYTE) || (bitsPerSample[0] == 8 && sm instanceof ComponentSampleModel) ) ? true : false;
        // 1 if the raster bytes can be copied unchanged
        int isHorBufs = 0;
        int stripWidth;
        int stripHeight;
        int stripCount;
        boolean isTiled = false;
        if( isTiled )
        {
            // 322 tilewidth -> replaces stripwidth
            stripWidth = (int)( (TiffField)fieldMap.get(new Integer(322)) ).getValue();
            // 323 tilelength -> replaces rowsperstrip
            stripHeight = (int)( (TiffField)fieldMap.get(new Integer(323)) ).getValue();
            // 324 tileoffsets -> replaces stripoffsets
            stripCount = ( (TiffField)fieldMap.get(new Integer(324)) ).getCount();
        }
        else
        {
            // 256 imagewidth -> for tiffs the stripwidth = imagewidth
            stripWidth = width;
            // 278 rowsperstrip
            stripHeight = (int)( (TiffField)fieldMap.get(new Integer(278)) ).getValue();
            // 273 stripoffsets
            stripCount = ( (TiffField)fieldMap.get(new Integer(273)) ).getCount();
        }

        // Bytes in one packed output row, computed with the same formula buildFields used for the
        // strip sizes.
        int scanlineStride = (int)Math.ceil( (double)bitsPerSample[0] / 8.0 * (double)stripWidth * (double)numBands );

        byte[] data = null;
        byte[] bdata = null;
        int[] pixels = null;
        float[] fdata = null;

        if( isUseBuffer )
        {
            if( dataType == DataBuffer.TYPE_BYTE ) {
                // One buffer element per sample. For 1-bit data this is larger than the packed
                // size; for example, 8 rows of 100 pixels take 800 bytes here but only 104 packed.
                bdata = new byte[ stripHeight*stripWidth*numBands ];
            }
            else if( dataType == DataBuffer.TYPE_SHORT || dataType == DataBuffer.TYPE_USHORT ) {
                bdata = new byte[ 2*stripHeight*stripWidth*numBands ];
            }
            else if( dataType == DataBuffer.TYPE_INT || dataType == DataBuffer.TYPE_FLOAT ) {
                bdata = new byte[ 4*stripHeight*stripWidth*numBands ];
            }
        }


        int maxY = minY + height;
        int maxX = minX + width;

        int currStripOffset = 0;
        int currStrip = 0;
        // Each pass handles one strip; scans is the number of rows actually present, so the last
        // strip can be shorter than stripHeight.
        for( int y = minY; y < maxY; y += stripHeight )
        {
            int scans = isTiled ? stripHeight : Math.min( stripHeight, maxY - y );

            // bufSize counts samples, not bytes; the 16- and 32-bit cases multiply it by 2 and 4
            // when compressing.
            int bufSize = scans * stripWidth * numBands;

            // stripWidth equals the image width in the strip layout, so this inner loop runs once
            // per strip.
            for( int x = minX; x < maxX; x += stripWidth )
            {
                Rectangle rect = new Rectangle( x, y, stripWidth, scans );

                // getData returns a raster covering just this strip's rectangle, and its sample
                // model translation is used below to locate the rectangle's first byte.
                Raster raster = img.getData( rect );

                if( isBitPacked )
                {
                    if( bitsPerSample[0] == 8 )
                    {
                        ComponentSampleModel csm = (ComponentSampleModel)raster.getSampleModel();
                        int stride = csm.getPixelStride();
                        int linestep = csm.getScanlineStride();
                        // A direct byte copy is only valid when pixels are interleaved with a
                        // stride equal to the band count, rows have the packed length, and all
                        // bands lie in bank 0 at offsets 0 to n-1. For example, 100-pixel 8-bit
                        // RGB needs stride 3 and a row stride of 300.
                        if( stride == numBands && linestep == scanlineStride )
                        {
                            isHorBufs = 1;

                            int[] bankIdx = csm.getBankIndices();
                            int[] bandOffs = csm.getBandOffsets();

                            for( int i=0; isHorBufs != 0 && i<numBands; i++ )
                            {
                                if( bankIdx[i] != 0 || bandOffs[i] != i ) {
                                    isHorBufs = 0;
                                }
                            }
                        }
                        else {
                            isHorBufs = 0;
                        }
                    }
                    else
                    {
                        MultiPixelPackedSampleModel mppsm = (MultiPixelPackedSampleModel)raster.getSampleModel();

                        // A single-band, 1-bit model that starts at bit 0 already stores rows in
                        // the TIFF packed layout.
                        if( mppsm.getNumBands() == 1 && mppsm.getDataBitOffset() == 0 && mppsm.getPixelBitStride() == 1 ) {
                            isHorBufs = 1;
                        }
                    }
                }

                // When bytes cannot be copied, samples are read into an int or float array, one
                // element per sample in row order; the arrays are cleared after each strip, so
                // getPixels allocates new ones each time.
                if( isHorBufs == 0 ) {
                    if( dataType == DataBuffer.TYPE_FLOAT ) {
                        fdata = raster.getPixels(x, y, stripWidth, scans, fdata);
                    }
                    else {
                        pixels = raster.getPixels(x, y, stripWidth, scans, pixels);
                    }
                }

                // pack the samples of this strip into the buffer and compress it
                int currIdx = 0;
                int totIdx = 0;
                switch( bitsPerSample[0] )
                {
                    case 1:
                        if( isHorBufs != 0 )
                        {
                            byte[] ddd = ( (DataBufferByte)raster.getDataBuffer() ).getData();
                            MultiPixelPackedSampleModel mppsm = (MultiPixelPackedSampleModel)raster.getSampleModel();
                            int ismr = mppsm.getScanlineStride();

                            // getOffset is given coordinates relative to the raster's translation,
                            // yielding the index of the strip's first byte in the shared data
                            // array.
                            int doffs = mppsm.getOffset(x-raster.getSampleModelTranslateX(), y-raster.getSampleModelTranslateY());

                            // If the row lengths match, the whole strip is one contiguous block;
                            // otherwise each row is copied separately and the source padding is
                            // skipped.
                            if( ismr == scanlineStride )
                                System.arraycopy( ddd, doffs, bdata, 0, scanlineStride*scans );
                            else {
                                int offs = 0;
                                for( int i=0; i<scans; i++ )
                                {
                                    System.arraycopy( ddd, doffs, bdata, offs, scanlineStride );
                                    doffs += ismr;
                                    offs += scanlineStride;
                                }
                            }
                        }
                        else {
                            for( int yy=0; yy<scans; yy++ )
                            {
                                // Eight samples make one byte with the first pixel in the high
                                // bit; for example, samples 1,0,1,1,0,0,0,1 give 0xB1.
                                for( int outer=0; outer<(stripWidth/8); outer++ )
                                {
                                    int v = pixels[totIdx++] << 7 | pixels[totIdx++] << 6 | pixels[totIdx++] << 5 | pixels[totIdx++] << 4
                                            | pixels[totIdx++] << 3 | pixels[totIdx++] << 2 | pixels[totIdx++] << 1 | pixels[totIdx++];
                                    bdata[currIdx++] = (byte)v;
                                }

                                // Leftover pixels fill the high bits of one more byte; at width
                                // 13, the second byte holds 5 pixels in bits 7 to 3.
                                int bit = stripWidth % 8;
                                if( bit > 0 )
                                {
                                    int v0 = 0;
                                    for( int z=0; z<bit; z++ )
                                    {
                                        v0 |= pixels[totIdx++] << (7-z);
                                    }

                                    bdata[currIdx++] = (byte)v0;
                                }
                            }
                        }

                        // The real data length is scans times the rounded-up bytes per row, for
                        // example 8 × 13 = 104 for 100-pixel rows.
                        data = compress( bdata, scans*((stripWidth + 7) / 8), stripWidth, stripHeight, stripCount );
                        break;

                    case 4:
                    {
                        for( int yy=0; yy<scans; yy++ )
                        {
                            for( int xx=0; xx<(stripWidth/2); xx++ )
                            {
                                // Two 4-bit samples share a byte, the first in the high nibble; an
                                // odd width leaves the last sample alone in a high nibble.
                                int v = pixels[totIdx++] << 4 | pixels[totIdx++];
                                bdata[currIdx++] = (byte)v;
                            }

                            if( stripWidth % 2 == 1 )
                            {
                                bdata[currIdx++] = (byte) ( pixels[totIdx++] << 4 );
                            }
                        }

                        data = compress( bdata, scans * ((stripWidth + 1) / 2), stripWidth, stripHeight, stripCount );
                        break;
                    }

                    case 8:

                        if( isUseBuffer )
                        {
                            if( isHorBufs != 0 )
                            {
                                byte[] ddd = ( (DataBufferByte)raster.getDataBuffer() ).getData();
                                ComponentSampleModel csm = (ComponentSampleModel)raster.getSampleModel();
                                int doffs = csm.getOffset(x-raster.getSampleModelTranslateX(), y-raster.getSampleModelTranslateY());

                                int scanlineStride2 = csm.getScanlineStride();
                                if( scanlineStride2 == scanlineStride )
                                    System.arraycopy( ddd, doffs, bdata, 0, scanlineStride*scans );
                                else {
                                    int offs = 0;
                                    for( int i=0; i<scans; i++ )
                                    {
                                        System.arraycopy( ddd, doffs, bdata, offs, scanlineStride );
                                        doffs += scanlineStride2;
                                        offs += scanlineStride;
                                    }
                                }
                            }
                            else
                            {
                                // Each sample is narrowed to one byte when the raster bytes could
                                // not be copied directly.
                                for( int xx=0; xx<bufSize; xx++ ) {
                                    bdata[xx] = (byte)pixels[xx];
                                }
                            }
                        }
                        // Unlike the other cases, the actual row count scans is passed as the
                        // strip height.
                        data = compress( bdata, bufSize, stripWidth, scans, stripCount );
                        break;

                    case 16:
                    {
                        for( int xx=0; xx<bufSize; xx++ )
                        {
                            // Samples are written high byte first, so 0x1234 becomes 0x12, 0x34.
                            short v = (short)pixels[xx];
                            bdata[currIdx++] = (byte) ( (v & 0xff00) >> 8 );
                            bdata[currIdx++] = (byte) ( v & 0xff );
                        }

                        data = compress( bdata, bufSize << 1, stripWidth, stripHeight, stripCount );
                        break;
                    }

                    case 32:
                        if( dataType == DataBuffer.TYPE_INT )
                        {
                            for( int mmm = 0; mmm < bufSize; mmm++ )
                            {
                                int vv = pixels[mmm];
                                // ~0xffffff is 0xFF000000 and the shift sign-extends, but the byte
                                // cast keeps only the low 8 bits, so 0x80000001 becomes 0x80,
                                // 0x00, 0x00, 0x01.
                                bdata[currIdx++] = (byte) ( (vv & ~0xffffff) >> 24 );
                                bdata[currIdx++] = (byte) ( (vv & 0xff0000) >> 16 );
                                bdata[currIdx++] = (byte) ( (vv & 0xff00) >> 8 );
                                bdata[currIdx++] = (byte) ( vv & 0x00ff );
                            }
                        }
                        else
                        {
                            for( int mmm = 0; mmm < bufSize; mmm++ )
                            {
                                // Floats are written as their IEEE bit pattern, high byte first;
                                // 1.0f gives 3F 80 00 00.
                                int intBits = Float.floatToIntBits(fdata[mmm]);
                                bdata[currIdx++] = (byte) ( (intBits & ~0xffffff) >> 24 );
                                bdata[currIdx++] = (byte) ( (intBits & 0xff0000) >> 16 );
                                bdata[currIdx++] = (byte) ( (intBits & 0xff00) >> 8 );
                                bdata[currIdx++] = (byte) ( intBits & 0x00ff );
                            }
                        }

                        data = compress( bdata, bufSize << 2, stripWidth, stripHeight, stripCount );
                        break;

                    default:
                        break;
                }
                pixels = null;
                fdata = null;

                // write data
                stripByteCounts[currStrip++] = data.length;
                stripOffsets[currStripOffset++] = (int) newOffset;

                // Strips are written one after another from offset, so each strip starts where the
                // previous one ended.
                out.seek( newOffset );
                out.write( data );
                newOffset += data.length;
                data = null;
            }
        }

        return newOffset;
    }


    /**
     * Applies the compression selected in the options to the first length bytes of data and
     * returns a new or trimmed array. stripWidth and stripPos are the strip's width in pixels and
     * its row count, which only the CCITT G4 case uses.
     */
    private final synchronized byte[] compress(byte[] data, int length, int stripWidth, int stripPos, int numStrips) throws TiffWriteException
    {

        // determine what compression to use
        int compression = encoder == null ? 1 : encoder.getCompression();

        switch(compression)
        {
            case 1: // no compression
                byte[] notcomp = null;

                // The shared strip buffer is usually longer than the valid data (short last strip,
                // packed 1-bit rows), so only length bytes are returned.
                if( data.length != length )
                {
                    notcomp = new byte[length];
                    System.arraycopy( data, 0, notcomp, 0, length );
                }
                else
                    notcomp = data;

                return notcomp;

            case 4: // CCITT group 4
            {
                boolean add_rtc = false;

                // Upper bound on the G4 output per row; for width 100 it is ceil((50 × 9 + 2) / 8)
                // + 2 = 59 bytes, so 8 rows get 8 × 59 + 12 = 484 bytes.
                int chunkSize = (int)Math.ceil( ((stripWidth + 1) / 2 * 9 + 2) / 8.0 ) + 2;
                int totalSize = stripPos * chunkSize + 12;
                byte[] compData = new byte[totalSize];

                CcittG4Encoder ccittEncoder = new CcittG4Encoder( encoder, stripWidth, stripPos, add_rtc );

                int len;

                if( invertBilevel )
                {
                    // The inverted copy is stripWidth × rows bytes, which is at least as long as
                    // the packed input copied into it.
                    byte[] inv = new byte[stripWidth * stripPos];
                    System.arraycopy( data, 0, inv, 0, data.length );

                    for( int i=0; i<inv.length; i++ ) {
                        // XOR with 255 flips every pixel bit, so 0xB1 becomes 0x4E and black and
                        // white swap.
                        inv[i] = (byte)(inv[i] ^ 255);
                    }
                    len = ccittEncoder.encode( inv, compData );
                    inv = null;
                }
                else {
                    len = ccittEncoder.encode( data, compData );
                }
                data = null;

                byte[] result = new byte[len];
                // The encoder reports how many bytes it produced; only those are kept.
                System.arraycopy( compData, 0, result, 0, len );
                compData = null;

                return result;
            }

            case 5: // LZW
            {
                LzwEncoder lzwEncoder = new LzwEncoder();
                // The input is trimmed to length so that stale bytes at the end of the shared
                // buffer are not compressed.
                byte[] lzw = lzwEncoder.compress(Arrays.copyOf(data, length));
                lzwEncoder = null;

                return lzw;
            }

            case 8:
            case 32946: // 0x80b2 "old" value of deflate
            {
                try {
                    // A ParseException from the deflate helper is turned into a TiffWriteException
                    // carrying the same message.
                    return FlateEncoder.deflate(Arrays.copyOf(data, length));
                } catch (java.text.ParseException e) {
                    throw new TiffWriteException(e.getMessage());
                }
            }

            case 32773: // PackBits
            {
                RunLengthEncoder pbwEncoder = new RunLengthEncoder();
                // PackBits, like LZW and deflate, gets only the valid length bytes of the strip.
                byte[] pbw = pbwEncoder.encode(Arrays.copyOf(data, length));
                pbwEncoder = null;

                return pbw;
            }

            default:
                // Any other compression code, for example JPEG 6 or 7, is rejected here with its
                // name in the message.
                throw new TiffWriteException("compression method is not implemented: " + TiffImage.getCompressionName(compression));
        }
    }
}
