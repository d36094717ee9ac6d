/*
 * Holds a time value in either a two-digit-year or a four-digit-year text form and converts
 * between the encoded bytes and a java.util.Date. The byte constructor parses the text and moves
 * any explicit offset back to GMT. The Date constructor picks the form and calls buildContent to
 * produce the text. Both constructors leave the bytes in the base class value, which
 * getBodyLength, getTotalLength and encodeTo read. The offset, seconds and fraction fields decide
 * the text that buildContent writes, and the formatting methods render the stored Date for
 * display.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

class AsnTime extends Asn1Object
    implements Serializable {

    
    /**
     * A fresh formatter on each call means parse and format calls never share one mutable
     * SimpleDateFormat. GMT makes the digits read and write as UTC wall-clock time.
     */
    private final SimpleDateFormat utcDateFormat() {
        SimpleDateFormat u = new SimpleDateFormat("yyMMddHHmm");
        u.setTimeZone(TimeZone.getTimeZone("GMT"));
        return u;
    }

    /**
     * Same as utcDateFormat but with a four-digit year, so the prefix it handles is 12 characters
     * long instead of 10.
     */
    private final SimpleDateFormat generalizedDateFormat() {
        SimpleDateFormat g = new SimpleDateFormat("yyyyMMddHHmm");
        g.setTimeZone(TimeZone.getTimeZone("GMT"));
        return g;
    }

    /**
     * Parses date digits up to the minutes, then optional seconds, an optional fraction after '.',
     * and finally 'Z', a sign with hhmm, or nothing. It throws ParseException when the date prefix
     * fails or when a character after the seconds or fraction is not allowed.
     */
    protected AsnTime(byte[] encoded, boolean generalized)
        throws ParseException {

        setValue(encoded);
        this.generalized = generalized;
        hasSeconds = false;

        String enc = null;
        try {
            enc = new String(encoded, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new ParseException(
                "ASNTime does not know UTF-8. "
                    + Hex.encode(encoded) + ": " + e.getMessage(),
                0);
        }
        // With empty content no parse runs, time stays null and getTime returns null.
        if (enc.length() > 0) {
            // offset counts the characters the year uses beyond two, so offset + 8 points just
            // past the minutes: index 10 for the short form and 12 for the generalized one.
            int offset = 0;
            Calendar calendar = new GregorianCalendar();
            if (generalized) {
                this.time = generalizedDateFormat().parse(
                    enc.substring(0, offset + 12));
                offset = 4;
                calendar.setTime(this.time);
            } else {
                // SimpleDateFormat resolves a two-digit year against the current clock, so the
                // year is set again below to make the century mapping independent of when the code
                // runs.
                this.time = utcDateFormat().parse(
                    enc.substring(0, offset + 10) );
                offset = 2;
                calendar.setTime(this.time);
                // two-digit years: 50..99 are 19xx, 00..49 are 20xx
                int i = calendar.get(Calendar.YEAR) % 100;
                if (i < 50)
                    i += 2000;
                else
                    i += 1900;
                calendar.set(Calendar.YEAR, i);
            }

            // The character right after the minutes decides the layout. A sign means an offset
            // without seconds, 'Z' means GMT without seconds, and anything else is read as two
            // digits of seconds.
            switch (enc.charAt(offset + 8)) {
            case '+':
            case '-':
                parseOffset(enc.substring(offset + 8, offset + 13));
                break;
            case 'Z':
                break;
            default:
                // Seconds go onto the calendar rather than into the parsed Date, because the
                // formatter pattern stops at minutes.
                calendar.set(Calendar.SECOND, Integer.parseInt(
                    enc.substring(offset + 8, offset + 10)));
                hasSeconds = true;

                // An encoding that ends right after the seconds is accepted with no zone marker
                // and no offset.
                if (enc.length() > offset + 10) {
                    switch (enc.charAt(offset + 10)) {
                    case '+':
                    case '-':
                        parseOffset(enc.substring(offset + 10, offset + 15));
                        break;
                    case '.':
                        // askBukfen scans past the fraction digits. The fraction is kept as text
                        // for buildContent and is not added to the time.
                        int askBukfen = offset + 11;
                        while (Character.isDigit(enc.charAt(askBukfen)))
                            askBukfen++;
                        fraction = enc.substring(offset + 11, askBukfen);
                        // After the fraction only an offset sign or 'Z' is accepted; any other
                        // character throws.
                        switch (enc.charAt(askBukfen)) {
                        case '+':
                        case '-':
                            parseOffset(enc.substring(askBukfen, askBukfen + 5));
                            break;
                        case 'Z':
                            break;
                        default:
                            throw new ParseException(
                                "ASNTime after fraction " + enc,
                                0);
                        }
                        break;
                    case 'Z':
                        break;
                    default:
                        throw new ParseException(
                            "Invalid ASNTime: " + enc,
                            0);
                    }
                }
                break;
            }
            // The encoded clock time is local time at the given offset, so the offset is undone to
            // reach GMT. For a time ending 1200+0130 the formatter reads 12:00, and then 1 hour
            // and 30 minutes are subtracted, giving 10:30 GMT. With 'Z' both offset parts stay 0
            // and nothing moves.
            int sign = offsetPositive ? -1 : 1;
            calendar.add(Calendar.HOUR_OF_DAY, sign * offsetHours);
            calendar.add(Calendar.MINUTE, sign * offsetMinutes);
            this.time = calendar.getTime();
        }
    }

    /**
     * Builds the encoding for an instant, with seconds and 'Z'. The four-digit form is chosen when
     * asked for, or when the year, read in the default time zone, lies outside 1950 to 2049, which
     * the parser's two-digit century rule cannot express.
     */
    public AsnTime(Date Millis_seit1970, boolean generiere_Generalized) {

        Calendar ko = new GregorianCalendar();
        ko.setTime(Millis_seit1970);
        int k = ko.get(Calendar.YEAR);
        if (generiere_Generalized ||
                (k < 1950 || k > 2049))
            generalized = true;
        else generalized = false;

        this.time = Millis_seit1970;
        offsetHours = 0;
        offsetMinutes = 0;
        hasSeconds = true;


        // buildContent must run after the fields above are set, because it reads generalized,
        // hasSeconds and both offsets. It writes its bytes into super.value, which is then passed
        // to setValue.
        buildContent();
        setValue(super.value);
        return;
    }

    // expects a sign followed by hhmm
    private final void parseOffset(String offset) {
        // "+0130" gives hours 1, minutes 30 and offsetPositive true. Non-digit characters make
        // Integer.parseInt throw NumberFormatException rather than ParseException.
        offsetHours = Integer.parseInt(offset.substring(1, 3));
        offsetMinutes = Integer.parseInt(offset.substring(3, 5));
        offsetPositive = offset.charAt(0) == '+';
        return;
    }

    /**
     * Writes the date digits through the GMT formatter of the chosen form, then the seconds and
     * any fraction. It ends with 'Z' when both offset parts are zero, and with the sign plus
     * two-digit hours and minutes otherwise. The result is stored as UTF-8 bytes in super.value.
     */
    private final void buildContent() {
        StringBuffer ko = new StringBuffer();
        if (generalized)
            ko.append(generalizedDateFormat().format(this.time));
        else
            ko.append(utcDateFormat().format(this.time));
        if (hasSeconds) {
            ko.append(
                new SimpleDateFormat("ss").format(this.time));
            if (null != fraction)
                ko.append('.' + fraction);
        }
        if (offsetHours == 0 && offsetMinutes == 0)
            ko.append('Z');
        else {
            // The pattern "00" pads each offset part to two digits, so 1 hour 5 minutes is written
            // +0105.
            DecimalFormat df = new DecimalFormat("00");
            ko.append(offsetPositive ? '+' : '-');
            ko.append(df.format(offsetHours));
            ko.append(df.format(offsetMinutes));
        }
        try
        {
            super.value =
                ko.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException wc13)
        {
            throw new IllegalStateException
                ("JVM does not know UTF-8: " + wc13.getMessage());
        }
        return;
    }

    @Override
    public long getBodyLength() {
        return super.value.length;
    }

    /**
     * Finds the header size by writing a header for the body length into a scratch stream and
     * adding what writeHeader returns to the body length. The stream contents themselves are
     * discarded.
     */
    @Override
    public long getTotalLength() {
        try {
            ByteArrayOutputStream baosI =
                new ByteArrayOutputStream();
            long kgl = getBodyLength();
            return kgl +
                Asn1Parser.writeHeader(
                    baosI,
                    4,
                    false,
                    false,
                    kgl);
        } catch (IOException gX) {
            throw new Error("IOException baosI: " + gX.getMessage());
        }
    }

    @Override
    public void encodeTo(OutputStream out)
        throws IOException {

        // Tag 24 is written for the four-digit form and 23 for the two-digit one, followed by the
        // content bytes unchanged.
        Asn1Parser.writeHeader(
            out,
            generalized ? 24 : 23,
            false,
            false,
            getBodyLength());

        out.write(super.value);
    }

    public Date getTime() {
        return this.time;
    }

    /**
     * Renders the time in the default time zone with day, month, year, clock time and zone name,
     * prefixed by q when anfaenge is true.
     */
    @Override
    public String format(
            String q,
            boolean anfaenge) {
        return formatTime(
            q,
            anfaenge,
            new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z"));
    }

    public String toDateString(
      String q,
      boolean anfaenge) {
      return formatTime(
        q,
        anfaenge,
        new SimpleDateFormat("dd.MM.yyyy") );
    }

    /**
     * Shared by format and toDateString. A null time appends the text "null", because
     * StringBuffer.append writes a null String that way.
     */
    private final String formatTime(
            String q,
            boolean anfaenge,
            SimpleDateFormat sdf) {
        StringBuffer i0 = new StringBuffer();
        if (anfaenge)
            i0.append(q);

        i0.append(
            time == null
            ? null
            : sdf.format(this.time));

        return i0.toString();
    }

    /**
     * True for the four-digit-year form; it selects the formatter, the prefix length and the
     * header tag.
     */
    private boolean generalized;

    /**
     * Digits after '.' in a parsed encoding, without the dot. It is null when the text had none
     * and after the Date constructor.
     */
    private String fraction;

    /**
     * The Date constructor sets this to true. The parser sets it only when the character after the
     * minutes is neither a sign nor 'Z'.
     */
    private boolean hasSeconds;

    /**
     * Offset parts taken from the encoding. They stay zero for 'Z', and time has already been
     * shifted by them.
     */
    private int offsetHours;

    private int offsetMinutes;

    /**
     * True for '+', which makes the parser subtract the offset; false for '-', which makes it add.
     */
    private boolean offsetPositive;

    /**
     * The instant after offset correction. It is null when the encoding was empty.
     */
    private Date time;

}
