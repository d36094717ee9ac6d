package welroren.secsignersigg;

import java.util.Collection;
import java.util.TreeMap;

/**
 * The fields of one TIFF page, by tag number.
 */
class ImageFileDirectory {

    /**
     * A TreeMap keeps the tags ascending, the order TIFF wants for the fields of a directory.
     */
    private final TreeMap fields = new TreeMap();

    public ImageFileDirectory() {
    }

    /** Adds the field, replacing one with the same tag. */
    public void addField(TiffField field) {
        fields.put(Integer.valueOf(field.getTag()), field);
    }

    /** @return the field with the tag, or null */
    public TiffField getField(int tag) {
        return (TiffField) fields.get(Integer.valueOf(tag));
    }

    /** @return the fields (TiffField) in ascending tag order */
    public Collection getFields() {
        return fields.values();
    }

    /** @return PhotometricInterpretation (262); 0 (WhiteIsZero, the TIFF default) if absent */
    public int getPhotometric() {
        return getInt(262, 0);
    }

    /**
     * @return the Compression (259) of the stored strips; 2, 3 and 4 are the CCITT bilevel
     *         codings, whose strips the writer can keep as they are
     */
    public int getColorType() {
        // A missing field gives 1, which TIFF takes as no compression.
        return getInt(259, 1);
    }

    /** @return the XMP packet (tag 700), empty if absent */
    public byte[] getXmpData() {
        return getBytes(700);
    }

    /** @return the IPTC record (tag 33723), empty if absent */
    public byte[] getIptcData() {
        return getBytes(33723);
    }

    /** @return the (first) value of the field with the tag, or absent if there is none */
    int getInt(int tag, int absent) {
        TiffField f = getField(tag);
        return f == null ? absent : (int) f.getValue();
    }

    private byte[] getBytes(int tag) {
        TiffField f = getField(tag);
        // A missing field gives an empty array, never null.
        return f == null ? new byte[0] : f.getByteArray();
    }
}
