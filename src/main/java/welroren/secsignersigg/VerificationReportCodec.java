package welroren.secsignersigg;

import java.util.Vector;

/**
 * Writes the ValidationMessage entries of a verification as a report: an HTML table for people,
 * and XML built from the fixed message names of each code.
 */
final class VerificationReportCodec {

    private VerificationReportCodec() {
    }

    /** @return the report as an HTML table; entries that are no ValidationMessage are shown as text */
    static String encodeReports(Vector reports) {
        StringBuffer sb = new StringBuffer("<html><body><table border=\"0\" cellspacing=\"1\" width=\"100%\">\n");
        // A null vector gives an empty table.
        for (int i = 0; null != reports && i < reports.size(); i++) {
            Object entry = reports.get(i);
            if (!(entry instanceof ValidationMessage)) {
                sb.append("<tr><td colspan=\"2\">").append(escape(String.valueOf(entry))).append("</td></tr>\n");
                continue;
            }
            ValidationMessage m = (ValidationMessage) entry;
            String text = m.getDisplayText();
            sb.append("<tr bgcolor=\"#").append(m.getRowColor()).append("\">");
            // Detail rows span both columns, with the text directly after the message and no
            // separator. Other rows show message and text in two cells, the first in its own
            // colour.
            if (m.isDetailLevel()) {
                sb.append("<td colspan=\"2\"><b>").append(escape(m.getMessage()))
                        .append(null == text ? "" : escape(text)).append("</b></td>");
            } else {
                sb.append("<td bgcolor=\"#").append(m.getCellColor()).append("\">").append(escape(m.getMessage()))
                        .append("</td><td>").append(null == text ? "" : escape(text)).append("</td>");
            }
            sb.append("</tr>\n");
        }
        return sb.append("</table></body></html>\n").toString();
    }

    /**
     * @return the report as XML: a fixed name "#x" opens section x, a name in angle brackets is
     *         written as it is ("@" marks a failed check and adds the message as reason), any other
     *         name becomes an element holding the entry's text
     */
    static String encodeReportsXml(Vector reports) {
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<verification_report>\n");
        String section = null;
        for (int i = 0; null != reports && i < reports.size(); i++) {
            if (!(reports.get(i) instanceof ValidationMessage))
                continue;
            ValidationMessage m = (ValidationMessage) reports.get(i);
            String name = m.getFixedMessage();
            // Entries without a fixed name are left out of the XML.
            if (null == name)
                continue;
            // A section stays open until the next "#" name or the end. Entries before the first
            // section sit directly under verification_report.
            if (name.startsWith("#")) {
                if (null != section)
                    sb.append("</").append(section).append(">\n");
                section = name.substring(1);
                sb.append('<').append(section).append(">\n");
            } else if (name.startsWith("@")) {
                // The name after "@" and a name starting with "<" are written unescaped, as
                // markup.
                sb.append(name.substring(1)).append("<reason>").append(escape(m.getMessage())).append("</reason>\n");
            } else if (name.startsWith("<")) {
                sb.append(name).append('\n');
            } else {
                String text = m.getDisplayText();
                sb.append('<').append(name).append('>').append(escape(null == text ? m.getMessage() : text))
                        .append("</").append(name).append(">\n");
            }
        }
        if (null != section)
            sb.append("</").append(section).append(">\n");
        return sb.append("</verification_report>\n").toString();
    }

    /** @return the text of a report entry as people read it: the message and its value */
    static String getText(Object entry) {
        if (!(entry instanceof ValidationMessage))
            return StringUtil.unescapeXml(String.valueOf(entry));
        ValidationMessage m = (ValidationMessage) entry;
        String text = m.getDisplayText();
        // Message and text are joined by one space and unescaped for plain-text display.
        return StringUtil.unescapeXml(null == text ? m.getMessage() : m.getMessage() + " " + text);
    }

    /** The message texts hold HTML entities: they are written as the characters they stand for. */
    private static String escape(String s) {
        if (null == s)
            return "";
        // Unescaping first keeps entities from being escaped twice, e.g. "a &lt; b" becomes "a <
        // b" and then "a &lt; b" again. & is replaced first so the entities added after it stay
        // intact.
        return StringUtil.unescapeXml(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
