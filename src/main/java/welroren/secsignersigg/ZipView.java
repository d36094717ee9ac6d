package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the entries of a ZIP archive: name, size and date, one row each.
 */
class ZipView extends JTable {

    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"Name", "Size", "Date"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public ZipView() {
        setModel(model);
    }

    /**
     * Reads the entries of the archive. A damaged archive keeps the entries read before the
     * damage and ends with a row that names the error.
     * @param name the name of the archive, shown as the tool tip
     */
    public void setArchive(byte[] zip, String name) {
        // Rows of an earlier archive are dropped first, so the table never mixes two archives.
        model.setRowCount(0);
        setToolTipText(name);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            byte[] buffer = new byte[8192];
            // getNextEntry skips any unread data of the previous entry, so an entry may be left
            // unread.
            while ((e = in.getNextEntry()) != null) {
                long size = e.getSize();
                // Directories keep a blank size, so a negative size is resolved only for files.
                if (size < 0 && !e.isDirectory()) {
                    // the size is only known after reading the data of a streamed entry
                    size = 0;
                    // Reading the entry to its end counts its bytes; the one buffer is reused for
                    // every entry.
                    for (int r; (r = in.read(buffer)) > 0; ) size += r;
                }
                // A negative time means the date is unknown and shows as a blank cell.
                model.addRow(new Object[]{e.getName(), e.isDirectory() ? "" : String.valueOf(size),
                        e.getTime() < 0 ? "" : format.format(new Date(e.getTime()))});
            }
        } catch (IOException ex) {
            // Rows added before the failure stay in the table; the error becomes the last row.
            Log.warn("ZIP view: " + ex.getMessage());
            model.addRow(new Object[]{ex.getMessage(), "", ""});
        }
    }

    public void dispose() {
        model.setRowCount(0);
    }
}
