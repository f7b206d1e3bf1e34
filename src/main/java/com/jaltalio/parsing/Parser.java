/*
 * Scans text from a Reader, InputStream, String, char array or byte array through one buffer and
 * offers match methods that return true after consuming what they recognise, many of them
 * restoring the position when they return false. The result of the latest match, such as a number,
 * char, digit, date, quoted string or identifier, is kept in a field and read back through a
 * getMatched getter, so it must be read before the next match of the same kind overwrites it.
 * Multi-char matches rely on markForBackup, backup and unmarkForBackup, which pin a buffer index
 * so that fillBuffer slides or grows the buffer instead of discarding text that may need
 * rereading. Errors go through err, which throws SyntaxException with an excerpt around the
 * position. Static helpers format Java and JSON string literals and ISO-style dates, and apply
 * HTML and URI escapes.
 */
package com.jaltalio.parsing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Each constructor sets only one of charBuffer and byteBuffer. Every read picks charBuffer when it
 * is non-null and otherwise reads a byte as an unsigned value from 0 to 255, so byte input behaves
 * like Latin-1 text. The unread window is indices pos to len-1. Reader and inputStream are both
 * null when the whole input already sits in the buffer.
 */
public class Parser {

    // Data members.
    private Reader reader;
    /**
     * Byte source for fillBuffer when byteBuffer is in use; it is null for byte-array input, which
     * makes fillBuffer report end of input once len is reached.
     */
    private InputStream inputStream;
    /**
     * Char storage for Reader and String input; fillBuffer may replace it with a larger array. For
     * Parser(char[]) it is the caller's own array, used in place.
     */
    private char[] charBuffer;
    /**
     * Byte storage for InputStream and byte-array input, managed by fillBuffer in the same way as
     * charBuffer.
     */
    private byte[] byteBuffer;
    /**
     * Index of the next unread element in the active buffer, kept between 0 and len.
     */
    private int pos;
    /**
     * Count of valid elements in the active buffer; fillBuffer is called only when pos has reached
     * len.
     */
    private int len;
    /**
     * Buffer index of the outermost active mark, or -1 when there is none. Nested marks are held
     * by callers as offsets from it, so they stay valid when fillBuffer slides the contents down
     * and resets this to 0.
     */
    private int backupPos = -1;
    /**
     * Listener list created on first registration and walked by fireParseProgress.
     */
    private Vector progressListeners;

    // Result of last successful match.
    private long matchedLong;

    // Indicates whether the last matched long had a zero first digit.
    private boolean matchedInitialZero;

    // Resulting Date from most recent successful date parse.
    private Date matchedDate;

    // Last matched char:
    private char matchedChar;

    // Remembered result from most recent digit match:
    private int matchedDigit;

    /**
     * Value from the last float or double match. matchFloatOrDouble sets it to NaN before trying,
     * so after a failed attempt it reads NaN.
     */
    private double matchedDouble;

    /**
     * True when the last parsed number is a double, false when it carried an f or F suffix.
     */
    private boolean matchedDoubleNotFloat;

    /**
     * Reused output of matchJavaQuotedString: created on first use and cleared at the start of
     * each quoted string, then read by getMatchedJavaQuotedString.
     */
    private StringBuffer javaQuotedBuffer;
    /**
     * Reused output of matchJsonQuotedString, handled like javaQuotedBuffer and read by
     * getMatchedJsonQuotedString.
     */
    StringBuffer jsonQuotedBuffer;

    // Constructor takes input from a char Reader.
    public Parser(Reader reader) {
        // Starts with a buffer of 10000 chars, which still grows when one marked span needs more
        // room.
        this(reader, 10000);
    }

    // Constructor takes input from a char Reader and allows setting of
    // the initial buffer size.
    public Parser(Reader reader, int initialBuf) {
        // The buffer starts empty with len 0, so the first read goes through fillBuffer.
        this.reader = reader;
        this.charBuffer = new char [initialBuf];
        if (reader == null) throw
            new RuntimeException ("reader is null");
    }

    // Constructor takes input from a byte InputStream.
    public Parser(InputStream in) {
        // Starts with a 10000-byte buffer, which grows under the same rules as the char buffer.
        this(in, 10000);
    }

    // Constructor takes input from a byte InputStream which allows
    // setting of the initial buffer size.
    public Parser(InputStream in, int initialBuf) {
        // Bytes are stored as read, and each one is later seen as a char from 0 to 255.
        this.inputStream = in;
        this.byteBuffer = new byte [initialBuf];
        if (in == null) throw
            new RuntimeException ("InputStream 'in' is null");
    }

    // Constructor takes input from a char buf.
    public Parser(char buf[]) {
        // All of the array is input. With no reader, fillBuffer returns false at its end, so this
        // buffer is never slid, reset or grown.
        this.charBuffer = buf;
        len = buf.length;
        if (buf == null) throw
            new RuntimeException ("cbuf is null");
    }

    // Constructor takes input from a String.
    public Parser(String s) {
        // Strings shorter than 10000 chars are copied whole into the buffer. Longer ones are
        // streamed through a StringReader into a 10000-char buffer, so a string of exactly 10000
        // chars takes the streaming path.
        if (s == null)
            throw new RuntimeException ("String parameter is null");
        if (s.length() < 10000) {
            charBuffer = s.toCharArray();
            len = charBuffer.length;
        } else {
            reader = new StringReader(s);
            charBuffer = new char [10000];
        }
    }

    // Constructor takes input from a byte buf.
    public Parser(byte bbuf[]) {
        // All of the byte array is input, and with no stream its end is the end of input.
        this.byteBuffer = bbuf;
        len = bbuf.length;
        if (bbuf == null) throw
            new RuntimeException ("bbuf is null");
    }

    /**
     * Consumes s only if every char matches in order; on a mismatch or at end of input it restores
     * pos. savePos is -1 when this call set the outer mark and must clear it; otherwise it is
     * pos's offset from an existing mark. Example: match("abc") on "abx" consumes 'a' and 'b',
     * fails at 'x', and puts pos back on 'a'. An empty s matches without consuming anything.
     */
    public boolean match(String s) throws IOException, SyntaxException {
        int savePos = backupPos == -1 ? -1 : pos - backupPos;
        // Holding a mark while reading stops fillBuffer from discarding the chars already
        // compared, which the restore below may need.
        if (backupPos == -1) backupPos = pos;
        int e = s.length();
        for (int i = 0; i < e; ++i) {
            if ((pos != len) || fillBuffer()) {
                char c = charBuffer != null ? charBuffer[pos] :
                    (char) (byteBuffer[pos] & 0xff);
                if (c != s.charAt(i)) {
                    if (savePos == -1) {
                        pos = backupPos;
                        backupPos = -1;
                    } else {
                        // The outer mark may have moved if the buffer slid, so pos is rebuilt from
                        // backupPos plus the saved offset rather than from an absolute index.
                        pos = backupPos + savePos;
                    }
                    return false;
                }
                ++pos;
            } else {
                if (savePos == -1) {
                    pos = backupPos;
                    backupPos = -1;
                } else {
                    pos = backupPos + savePos;
                }
                return false;
            }
        }
        // The mark is released only if this call created it; a caller's outer mark stays held.
        if (savePos == -1) backupPos = -1;
        return true;
    }

    /**
     * Same consume-or-restore contract as match(String), but ASCII A-Z are folded to lower case on
     * both sides by adding 0x20, and every other char must match exactly. Example:
     * matchIgnoreCase("GMT") accepts "gmt" or "GmT".
     */
    public boolean matchIgnoreCase(String s) throws IOException, SyntaxException {
        int savePos = backupPos == -1 ? -1 : pos - backupPos;
        if (backupPos == -1) backupPos = pos;
        int e = s.length();
        for (int i = 0; i < e; ++i) {
            if ((pos == len) && !fillBuffer()) {
                if (savePos == -1) {
                    pos = backupPos;
                    backupPos = -1;
                } else {
                    pos = backupPos + savePos;
                }
                return false;
            }
            char c = (charBuffer != null ? charBuffer[pos] :
                (char) (byteBuffer[pos] & 0xff));
            if ((c >= 'A') && (c <= 'Z')) {
                c += 0x20;
            }
            char c2 = s.charAt(i);
            if ((c2 >= 'A') && (c2 <= 'Z')) {
                c2 += 0x20;
            }
            if (c != c2) {
                if (savePos == -1) {
                    pos = backupPos;
                    backupPos = -1;
                } else {
                    pos = backupPos + savePos;
                }
                return false;
            }
            ++pos;
        }
        if (savePos == -1) backupPos = -1;
        return true;
    }

    /**
     * Reads an optional sign and a run of decimal digits into matchedLong and leaves pos on the
     * first non-digit. Example: "-42x" gives -42 with pos at 'x'; "007" gives 7 and sets
     * matchedInitialZero; "+x" or "x" returns false without consuming anything.
     */
    public boolean matchLong()
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) return false;
        char c = (charBuffer != null ? charBuffer[pos] :
            (char) (byteBuffer[pos] & 0xff));
        boolean negative = false;
        if (((c >= '0') && (c <= '9')) ||
              ((c == '-') || (c == '+'))) {
            if ((c == '-') || (c == '+')) {
                negative = (c == '-');
                // The sign counts only with a digit after it; otherwise nothing is consumed.
                int savePos = markForBackup();
                // nextChar steps past the sign and peeks at the char after it; the mark lets
                // backup return to the sign when that char is not a digit.
                int la = nextChar();
                if ((la < '0') || (la > '9')) {
                    backup (savePos);
                    return false;
                }
                unmarkForBackup (savePos);
                c = (char) la;
            }
            matchedLong = 0;
            // Records a leading 0 so callers can tell "07" from "7", since both give the value 7.
            matchedInitialZero = (c == '0');
            while ((c >= '0') && (c <= '9')) {
                matchedLong *= 10;
                matchedLong += c - '0';
                ++pos;
                // At end of input the loop stops with pos equal to len, and the digits read so far
                // form the value.
                if ((pos == len) && !fillBuffer()) break;
                c = (charBuffer != null ? charBuffer[pos] :
                    (char) (byteBuffer[pos] & 0xff));
            }
            // The digits build a positive number, which is negated here for a leading '-'.
            if (negative) matchedLong = -matchedLong;
            return true;
        }
        return false;
    }

    /**
     * Like matchLong, but no sign is accepted, so a leading '+' or '-' returns false. The date and
     * time-zone code uses this where '-' is a separator.
     */
    public boolean matchPositiveLong()
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) return false;
        char c = (charBuffer != null ? charBuffer[pos] :
            (char) (byteBuffer[pos] & 0xff));
        if ((c >= '0') && (c <= '9')) {
            matchedLong = 0;
            matchedInitialZero = (c == '0');
            while ((c >= '0') && (c <= '9')) {
                matchedLong *= 10;
                matchedLong += c - '0';
                ++pos;
                if ((pos == len) && !fillBuffer()) break;
                c = (charBuffer != null ? charBuffer[pos] :
                    (char) (byteBuffer[pos] & 0xff));
            }
            return true;
        }
        return false;
    }

    public long getMatchedLong() {
        return matchedLong;
    }

    public void setMatchedLong(long v) {
        this.matchedLong = v;
    }

    public boolean getMatchedInitialZero() {
        return matchedInitialZero;
    }

    /**
     * Reads one or more hex digits and shifts four bits for each. Example: "1aF" gives 1, then
     * 0x1a = 26, then 0x1af = 431. With no hex digit present it returns false and leaves
     * matchedLong at 0.
     */
    public boolean matchHexLong()
        throws IOException, SyntaxException
    {
        matchedLong = 0;
        if (!matchHexDigit()) return false;
        matchedLong = matchedDigit;
        while (matchHexDigit()) {
            matchedLong <<= 4;
            matchedLong += matchedDigit;
        }
        return true;
    }

    /**
     * Consumes one hex digit and leaves its value, 0 to 15, in matchedDigit. For letters the value
     * comes from the matched char, so 'C' gives 10 + 2 = 12.
     */
    public boolean matchHexDigit()
        throws IOException, SyntaxException
    {
        // matchDigit already stores the digit's value in matchedDigit, so 0-9 need nothing more.
        if (matchDigit()) {}
        else if (matchRange ('A', 'F')) {
            setMatchedDigit (10 + getMatchedChar() - 'A');
        } else if (matchRange ('a', 'f')) {
            setMatchedDigit (10 + getMatchedChar() - 'a');
        } else {
            return false;
        }
        return true;
    }

    /**
     * Tries the special spellings first, each matched as a whole word followed by white space or
     * end of input. It then falls back to ordinary number syntax through matchFloatOrDouble.
     */
    public boolean matchFloatOrDoubleWithNaNAndInfinities()
        throws IOException, SyntaxException
    {
        if (matchWord ("+Infinity")) {
            matchedDoubleNotFloat = !matchIgnoreCase ('f');
            matchedDouble = Double.POSITIVE_INFINITY;
        } else if (matchWord ("-Infinity")) {
            matchedDoubleNotFloat = !matchIgnoreCase ('f');
            matchedDouble = Double.NEGATIVE_INFINITY;
        } else if (matchWord ("<NaN>")) {
            matchedDoubleNotFloat = !matchIgnoreCase ('f');
            matchedDouble = Double.NaN;
        } else {
            if (!matchFloatOrDouble()) return false;
        }
        return true;
    }

    /**
     * Scans an optional sign, digits, an optional point and fraction, an optional exponent and an
     * optional f, F, d or D suffix, then passes the scanned text to Float.valueOf or
     * Double.valueOf, which accept those suffixes. It needs at least one digit plus a point, an
     * exponent with digits, or a suffix, so a plain "12" is left to the integer matchers. Example:
     * "1e5" gives 100000.0 as a double, while "1.e" scans but valueOf throws, so the position is
     * restored.
     */
    public boolean matchFloatOrDouble()
        throws IOException, SyntaxException
    {
        matchedDouble = Double.NaN;
        // The mark covers the whole scan, so getMatchedStringFromBackupPos can copy it out and
        // backup can undo it.
        int savePos = markForBackup();
        // Optional sign:
        if (!match ('-')) match ('+');
        boolean digitsBeforePoint = false;
        while (matchDigit()) {
            digitsBeforePoint = true;
        }
        boolean dotFound = match ('.');
        boolean digitsAfterPoint = false;
        while (matchDigit()) {
            digitsAfterPoint = true;
        }
        boolean exponentFound = false;
        // The sign branches only consume an optional + or -; exponentFound becomes true only when
        // digits follow.
        if (matchIgnoreCase ('e')) {
            if (match ('+')) {
            } else if (match ('-')) {
            } else {
            }
            while (matchDigit()) {
                exponentFound = true;
            }
        }
        // Check for f or d suffix:
        boolean justMatchedFloat = matchIgnoreCase ('f');
        if (!justMatchedFloat) justMatchedFloat = matchIgnoreCase ('d');
        if (!(digitsBeforePoint | digitsAfterPoint) ||
        // Things that just look like an integer are not ok:
            !(dotFound | exponentFound | justMatchedFloat)) {
        // and no f or d:
            backup (savePos);
            return false;
        }
        String s = getMatchedStringFromBackupPos (savePos);
        try {
            // A trailing f or F selects float parsing, so "0.1f" yields the float value widened to
            // double, 0.10000000149011612, rather than 0.1.
            if (s.endsWith ("f") || s.endsWith ("F")) {
                matchedDouble = Float.valueOf (s).doubleValue();
                matchedDoubleNotFloat = false;
            } else { // "d" suffix, or nothing ("." in string gives double):
                matchedDouble = Double.valueOf (s).doubleValue();
                matchedDoubleNotFloat = true;
            }
            unmarkForBackup (savePos);
            return true;
        } catch (NumberFormatException e) {
            // e.g. an exponent marker without digits.
            backup (savePos);
            return false;
        }
    }

    public double getMatchedDouble() {
        return matchedDouble;
    }

    public boolean getMatchedDoubleNotFloat() {
        return matchedDoubleNotFloat;
    }

    // Returns true if can match a syntactically correct floating point number.
    public boolean lookaheadFloatOrDouble()
        throws IOException, SyntaxException
    {
        // Never consumes anything, because the finally block restores pos on every path. Example:
        // "12.", "12e" and "12d" answer true; "12" and "-x" answer false; ".5" answers true on the
        // point alone.
        int savePos = markForBackup();
        try {
            match ('-'); // OK if didn't match
            // First check for regular integer format, without decimal point or
            // letter used in float or double:
            if (!matchDigit()) return match ('.'); // may actually be 0.
            while (matchDigit()) {}
            return (match ('.') // if ends with '.' or has 'E' 'e' 'F' or 'f',
                   ) || matchIgnoreCase ('e') || matchIgnoreCase ('f') // then
                   || matchIgnoreCase ('d'); // it is float or double and not integer or long.
        } finally {
            backup (savePos);
        }
    }

    /**
     * From an opening double quote, decodes Java escapes into javaQuotedBuffer until the closing
     * quote, which is consumed. It returns false only when no opening quote is present. After
     * that, a line end, end of input or a bad escape throws SyntaxException. Example: a,
     * backslash, t, b between quotes yields a, tab, b.
     */
    public boolean matchJavaQuotedString()
        throws IOException, SyntaxException
    {
        if (!match ('"')) return false;
        if (javaQuotedBuffer == null)
            javaQuotedBuffer = new StringBuffer();
        StringBuffer buf = javaQuotedBuffer;
        buf.setLength (0);
        while (true) {
            // matchEOL also answers true at end of input, so a string cut off by the end of input
            // fails here as well.
            if (matchEOL()) {
                throw new SyntaxException
                    ("Unterminated quoted String");
            } else if (match ('\"')) {
                break;
            } else if (match ('\\')) {
                if (match ('\"')) {
                    buf.append ('\"');
                } else if (match ('\'')) {
                    buf.append ('\'');
                } else if (match ('r')) {
                    buf.append ('\r');
                } else if (match ('n')) {
                    buf.append ('\n');
                } else if (match ('t')) {
                    buf.append ('\t');
                } else if (match ('b')) {
                    buf.append ('\b');
                } else if (match ('f')) {
                    buf.append ('\f');
                } else if (match ('\\')) {
                    buf.append ('\\');
                } else if (match ('u')) {
                    // Extra u letters after the backslash are skipped, and exactly four hex digits
                    // must follow; for example u00e9 appends char 0xe9.
                    while (match ('u')) {}
                    if (!readHexDigits (4, 4)) {
                        err ("too few hex digits after backslash-u");
                    }
                    buf.append ((char) matchedLong);
                } else if (lookaheadEOL()) {
                    err ("line terminator without closing quote");
                } else {
                    // Invalid char:
                    err ("illegal character following backslash");
                }
            } else { // stuff that's not backslash or quote:
                // Any other char, including non-ASCII ones, is copied unchanged.
                buf.append ((char) matchAnyChar());
            }
        }
        return true;
    }

    public String getMatchedJsonQuotedString() {
        return jsonQuotedBuffer.toString();
    }

    public boolean matchJsonQuotedString()
        throws IOException, SyntaxException
    {
        return matchJsonQuotedString (false);
    }

    /**
     * JSON variant: it accepts an escaped '/', has no escape for a single quote, allows only one
     * u, and rejects raw chars below space and DEL (127). When underscoreExtension is true, one
     * '_' right after the opening quote is skipped and not stored, so a quoted _abc gives abc.
     */
    public boolean matchJsonQuotedString (boolean underscoreExtension)
        throws IOException, SyntaxException
    {
        // The buffer is created before the quote test, so getMatchedJsonQuotedString finds a
        // buffer after any call, even one that returned false.
        if (jsonQuotedBuffer == null) jsonQuotedBuffer = new StringBuffer();
        if (!match ('\"')) return false;
        StringBuffer buf = jsonQuotedBuffer;
        buf.setLength (0);
        if (underscoreExtension) match ('_');
        while (true) {
            if (matchEOL()) {
                throw new SyntaxException ("Unterminated quoted String");
            } else if (match ('\"')) {
                break;
            } else if (match ('\\')) {
                if (match ('\"')) {
                    buf.append ('\"');
                } else if (match ('r')) {
                    buf.append ('\r');
                } else if (match ('n')) {
                    buf.append ('\n');
                } else if (match ('t')) {
                    buf.append ('\t');
                } else if (match ('b')) {
                    buf.append ('\b');
                } else if (match ('f')) {
                    buf.append ('\f');
                } else if (match ('\\')) {
                    buf.append ('\\');
                } else if (match ('/')) {
                    buf.append ('/');
                } else if (match ('u')) {
                    if (!readHexDigits (4, 4)) {
                        err ("too few hex digits after backslash-quoted 'u'");
                    }
                    buf.append ((char) matchedLong);
                } else {
                    err ("illegal character after backslash in quoted string");
                }
            } else { // stuff that's not backslash and not quote:
                char c = (char) matchAnyChar();
                // Raw control chars must arrive escaped; finding one here is a syntax error.
                if (c < ' ' || c == 127) {
                    err ("control char in quoted string");
                }
                buf.append (c);
            }
        }
        return true;
    }

    public String getMatchedJavaQuotedString() {
        return javaQuotedBuffer.toString();
    }

    /**
     * Reads at most maxLen hex digits into matchedLong and fails when fewer than minLen were
     * found; digits read before a failure stay consumed. Example with (4, 4) on "00e9z": four
     * digits give 0x00e9 = 233, and 'z' is left unread.
     */
    private boolean readHexDigits (int minLen, int maxLen)
       throws IOException, SyntaxException {
       matchedLong = 0;
       int count = 0;
       while (true) {
          if (count == maxLen) {
            return true;
          } else if (matchHexDigit()) {
             matchedLong <<= 4;
             matchedLong |= matchedDigit & 15;
          } else if (count < minLen) {
             return false;
          } else {
             return true;
          }
          ++count;
       }
    }

    /**
     * Produces a double-quoted Java literal that matchJavaQuotedString reads back to s. Quote,
     * backslash and the five named controls get short escapes. Any other char below space or from
     * 127 up becomes backslash-u with four lowercase hex digits. Example: a tab becomes
     * backslash-t, and char 0x01 becomes backslash-u0001.
     */
    public static String formatJavaQuotedString(String s)
    {
        // A capacity of length + 3 covers the two quotes with one to spare; escapes make the
        // buffer grow as needed.
        StringBuffer sb = new StringBuffer (s.length() + 3);
        sb.append ('\"');
        for (int i = 0;  i < s.length();  ++i) {
            char c = s.charAt (i);
            if (c == '\"') {
                sb.append ("\\\"");
            } else if (c == '\\') {
                sb.append ("\\\\");
            } else if (c == '\r') {
                sb.append ("\\r");
            } else if (c == '\n') {
                sb.append ("\\n");
            } else if (c == '\t') {
                sb.append ("\\t");
            } else if (c == '\b') {
                sb.append ("\\b");
            } else if (c == '\f') {
                sb.append ("\\f");
            } else if (c >= 127 || c < ' ') {
                sb.append ("\\u");
                appendHexDigits (c, 4, sb);
            } else {
                sb.append (c);
            }
        }
        sb.append ('\"');
        return sb.toString();
    }

    /**
     * Same output rules as formatJavaQuotedString. Each escape it writes is one
     * matchJsonQuotedString accepts, and every char below space or from 127 up is escaped, so that
     * parser's raw control-char check never rejects this output.
     */
    public static String formatJSONQuotedString(String s)
    {
        StringBuffer sb = new StringBuffer (s.length() + 3);
        sb.append ('\"');
        for (int i = 0;  i < s.length();  ++i) {
            char c = s.charAt (i);
            if (c == '\"') {
                sb.append ("\\\"");
            } else if (c == '\\') {
                sb.append ("\\\\");
            } else if (c == '\r') {
                sb.append ("\\r");
            } else if (c == '\n') {
                sb.append ("\\n");
            } else if (c == '\t') {
                sb.append ("\\t");
            } else if (c == '\b') {
                sb.append ("\\b");
            } else if (c == '\f') {
                sb.append ("\\f");
            } else if (c >= 127 || c < ' ') {
                sb.append ("\\u");
                appendHexDigits (c, 4, sb);
            } else {
                sb.append (c);
            }
        }
        sb.append ('\"');
        return sb.toString();
    }

    /**
     * Writes the low num*4 bits of n as num hex digits, most significant first. Example: n = 0xe9
     * and num = 4 shift by 12, 8, 4 and 0 and write "00e9".
     */
    private static void appendHexDigits (long n, int num, StringBuffer sb) {
        for (int i = num-1;  i >=0;  --i) {
            // Get 4 bits:
            long d = (n >> 4*i) & 15;
            sb.append (hexDigitChar (d));
        }
    }

    /**
     * Masks d to 0..15 and maps 10..15 to lowercase 'a'..'f', so 11 gives 'b'.
     */
    private static char hexDigitChar (long d) {
        d &= 15;
        if (d >= 10) {
            return (char) (d + (long) 'a' - 10);
        } else {
            return (char) (d + (long) '0');
        }
    }

    /**
     * Reused holder for the last identifier; it is cleared only once a valid first char has been
     * matched.
     */
    private StringBuffer identifierBuffer = new StringBuffer();

    /**
     * Accepts an ASCII letter, '_' or '$' first, then any of those or ASCII digits. Each
     * single-char matcher sets matchedChar, which is appended after every step. Non-ASCII letters
     * end the identifier. Example: "$a1_ b" yields $a1_ with pos on the space.
     */
    public boolean matchJavaIdentifier()
        throws IOException, SyntaxException
    {
        if (!matchLetter() && !match ('_') && !match ('$')) return false;
        StringBuffer buf = identifierBuffer;
        buf.setLength (0);
        buf.append (getMatchedChar());
        while (true) {
            if (!matchLetter() && !matchDigit()
                  && !match ('_') && !match ('$')) break;
            buf.append (getMatchedChar());
        }
        return true;
    }

    public String getMatchedJavaIdentifier() {
        return identifierBuffer.toString();
    }

    public String getMatchedStringUpToWhiteSpace() {
        return upToWhiteSpaceBuffer.toString();
    }

    /**
     * Reused holder for the text of the last matchUpToWhiteSpace.
     */
    private StringBuffer upToWhiteSpaceBuffer = new StringBuffer();

    /**
     * Collects every char above space and stops at a char at or below space, or at end of input,
     * where getCurrentChar returns -1. Unlike lookaheadWhiteSpace, it takes chars from 127 up as
     * part of the word. It returns false without change when the current char already ends the
     * word.
     */
    public boolean matchUpToWhiteSpace()
        throws IOException, SyntaxException
    {
        if (getCurrentChar() <= ' ') return false;
        StringBuffer buf = upToWhiteSpaceBuffer;
        buf.setLength (0);
        while (getCurrentChar() > ' ') {
            buf.append ((char) matchAnyChar());
        }
        return true;
    }

    // Matches dates in the format 2012-02-26T11:17:50-04:00, or any of
    // several shorter and/or less formal forms: dates may be leaner and
    // missing any fields, numbers may have any number of digits, hour
    // field may have PM or AM, and time zones may be abbreviated or omitted.

    int timeZoneOffset;

    /**
     * Builds matchedDate from year-month-day, from a year followed by T, or from a bare time with
     * two colons. Missing fields default to 1970-01-01 00:00:00.000. A bare time is found by a
     * probe and then reparsed from its start by the time branch. After each time field a
     * matchTimeZone attempt lets a zone end the text. Example: "2012-02-26T11:17:50-04:00" sets
     * 11:17:50 in GMT, then subtracts an offset of -240 minutes, giving 15:17:50 GMT.
     */
    public boolean matchFlexibleISODateTime()
        throws IOException, SyntaxException
    {
        matchedDate = null;
        timeZoneOffset = 0;
        long y = 1970, mo = 1, d = 1, h = 0, mi = 0, s = 0, ms = 0;
        boolean foundTimeZone = false;
        // The outer mark lets every failing branch put the position back before the first number.
        int savePos = markForBackup();
        if (!matchPositiveLong()) {
            backup (savePos);
            return false;
        }
        boolean haveTime = false;

        // A year followed directly by T keeps only y; lookahead does not consume, so the T is
        // taken below by matchIgnoreCase.
        if (lookahead ("T")) {
            y = matchedLong;
            unmarkForBackup (savePos);
        } else if (match ('-')) {
           // Year-month form with an optional day, so "2012-02" gives the first of February.
           y = matchedLong;
           // Month, then optional day of month.
           if (!matchPositiveLong()) {
              backup (savePos);
              return false;
           }
           unmarkForBackup (savePos);
           mo = matchedLong;
           if (match ('-') && matchPositiveLong()) {
              d = matchedLong;
           }
        } else if (match (':') && matchLong() && match (':') && matchLong()) {
           haveTime = true;
           backup (savePos);
        } else {
           backup (savePos);
           return false;
        }

        // Have date now.  Check for time:
        if (haveTime || matchIgnoreCase ('T')) {
           if (matchTimeZone()) foundTimeZone = true;
           else {
              if (matchPositiveLong()) {
                 h = matchedLong;
              }
              if (matchTimeZone()) foundTimeZone = true;
              else {
                 // The minutes colon is optional, but seconds are read only after a colon.
                 match (':');
                 if (matchPositiveLong()) {
                    mi = matchedLong;
                 }
                 if (matchTimeZone()) foundTimeZone = true;
                 else {
                    if (match (':') && matchLong()) {
                       s = matchedLong;
                       if (matchTimeZone()) foundTimeZone = true;
                       else {
                          // Check for milliseconds after decimal point:
                          if (match ('.')) {
                             // Digits after the point form a decimal fraction that is scaled to
                             // milliseconds and truncated; ".5" gives frac 0.5 and ms 500.
                             double mult = .1;
                             double frac = 0.0;
                             while (matchDigit()) {
                                frac += mult * matchedDigit;
                                mult /= 10.0;
                             }
                             ms = (long) (frac * 1000.0);
                             if (matchTimeZone()) foundTimeZone = true;
                          }
                       }
                    }
                 }
              }
           }
           if (!foundTimeZone) {
              // try matching am or pm
              int savePos2 = markForBackup();
              // Hours follow a 12-hour clock here: 12 am becomes 0, 1 pm becomes 13, and 12 pm
              // stays 12. The word must be followed by white space or end of input, and nothing
              // skips a space before it.
              if (matchWordIgnoreCase ("am") || matchWordIgnoreCase ("a")) {
                 if (h == 12) h = 0;
                 unmarkForBackup (savePos2);
              } else if (matchWordIgnoreCase ("pm") || matchWordIgnoreCase ("p")) {
                 if (h != 12) h += 12;
                 unmarkForBackup (savePos2);
              } else {
                 backup (savePos2);
              }
           }
        }

        // If no time zone was found and the input did not start with a bare
        // time, timeZoneOffset is 0 and the produced Date uses the local
        // time zone.  Otherwise, the produced Date uses GMT.

        java.util.Calendar cal;
        if (haveTime || foundTimeZone) {
            cal = java.util.Calendar.getInstance
                (java.util.TimeZone.getTimeZone ("GMT"));
        } else {
            cal = java.util.Calendar.getInstance();
        }
        // Calendar months are zero-based, so month 2 becomes index 1, February.
        cal.set ((int) y, (int) mo - 1, (int) d, (int) h, (int) mi, (int) s);
        // Calendar.getInstance starts from the current time, and set with six fields leaves
        // milliseconds alone, so they are set separately.
        cal.set (Calendar.MILLISECOND, (int) ms);
        matchedDate = cal.getTime();
        // Apply any specified offset in minutes:
        long t = matchedDate.getTime();
        // timeZoneOffset is in minutes east of GMT, and subtracting it turns the wall time into
        // GMT. Example: +05:30 is 330, so 10:00 becomes 04:30 GMT.
        matchedDate.setTime (t - timeZoneOffset * 60L * 1000L);
        return true;
    }

    /**
     * One shared formatter. SimpleDateFormat keeps parse state in the instance, so its use below
     * is synchronized on it. The Z field takes a zone written like -0400.
     */
    static final SimpleDateFormat isoDateFormat =
        new SimpleDateFormat ("yyyy-MM-dd\'T\'HH:mm:ss.SSSZ");

    /**
     * Requires four digits and a '-' and otherwise returns false with no change. It then scans
     * digits and '-', an optional T, and digits with ':', '.', '-' and '+', and parses that text
     * as yyyy-MM-dd'T'HH:mm:ss.SSSZ. When the parse fails, the position goes back to the date's
     * start before SyntaxException is thrown. Example: "2012-02-26T11:17:50.000-0400" parses.
     */
    public boolean matchInflexibleISODate()
        throws IOException, SyntaxException
    {
        matchedDate = null;
        int savePos = markForBackup();
        if (matchDigit() && matchDigit() && matchDigit() && matchDigit() &&
              match ('-')) {}
        else {
            backup (savePos);
            return false;
        }
        // We're legally past date part.  Now get the whole thing:
        backup (savePos);
        int dtPos = markForBackup();
        while (matchCharSet ("0123456789-")) {}
        match ('T');
        while (matchCharSet ("0123456789:.-+")) {}
        String s = getMatchedStringFromBackupPos (dtPos);
        // parse with a ParsePosition returns null on failure instead of throwing, which the null
        // test below relies on.
        ParsePosition parsePos = new ParsePosition (0);
        synchronized (isoDateFormat) {
            matchedDate = isoDateFormat.parse (s, parsePos);
        }
        if (matchedDate == null) {
            backup (dtPos);
            err ("Bad date format: it should be 'yyyy-MM-dd'T'HH:mm:ss.SSSZ' ");
        }
        unmarkForBackup (dtPos);
        return true;
    }

    public Date getMatchedDate() {
        return matchedDate;
    }

    /**
     * ASCII-only tests: chars outside a-z, A-Z and 0-9 never count as letters or digits here.
     */
    public static boolean isLetter (char ch) {
        return ((ch >= 'a') && (ch <= 'z') || (ch >= 'A') && (ch <= 'Z'));
    }

    public static boolean isUpperCase (char ch) {
        return (ch >= 'A') && (ch <= 'Z');
    }

    public static boolean isLowerCase (char ch) {
        return (ch >= 'a') && (ch <= 'z');
    }

    public static boolean isDigit (char ch) {
        return (ch >= '0') && (ch <= '9');
    }

    /**
     * Matches s case-insensitively only when white space, a char from 127 up, or end of input
     * follows, so "am" does not match the start of "amber". On failure the position is restored.
     */
    public boolean matchWordIgnoreCase (String s)
        throws IOException, SyntaxException
    {
        int savePos = markForBackup();
        if (matchIgnoreCase (s) && lookaheadWhiteSpace()) {
            unmarkForBackup (savePos);
            return true;
        } else {
            backup (savePos);
            return false;
        }
    }

    /**
     * Case-sensitive form of matchWordIgnoreCase; for example "+Infinity" must be followed by
     * white space or end of input.
     */
    public boolean matchWord (String s)
        throws IOException, SyntaxException
    {
        int savePos = markForBackup();
        if (match (s) && lookaheadWhiteSpace()) {
            unmarkForBackup (savePos);
            return true;
        } else {
            backup (savePos);
            return false;
        }
    }

    /**
     * Peeks without consuming. getCurrentChar returns -1 at end of input, which counts as white
     * space here, as does every char from 127 up.
     */
    public boolean lookaheadWhiteSpace()
        throws IOException, SyntaxException
    {
        int c = getCurrentChar();
        return c <= ' ' || c >= 127;
    }

    // See comment in matchFlexibleISODateTime about GMT vs. local time.
    boolean matchTimeZone()
        throws IOException, SyntaxException
    {
        // Sets timeZoneOffset in minutes east of GMT and returns true, or returns false when
        // nothing matches. Names are tried in order with matchIgnoreCase and no word boundary, so
        // utc is tried before ut and ut before u; a shorter name tried first would take only part
        // of the longer one. The one-letter zones use matchWordIgnoreCase and need white space or
        // end of input after them.
        timeZoneOffset = 0;
        int saveMins = 0, offset = 0;
        if (matchIgnoreCase ("gmt") || matchIgnoreCase ("utc") ||
              matchIgnoreCase ("ut") || matchIgnoreCase ("u") ||
              matchIgnoreCase ("greenwich mean time")) offset = 0;
        // North America
        else if (matchIgnoreCase ("edt")) offset = -4 * 60;
        else if (matchIgnoreCase ("eastern daylight time")) offset = -4 * 60;
        else if (matchIgnoreCase ("est")) offset = -5 * 60;
        else if (matchIgnoreCase ("eastern standard time")) offset = -5 * 60;
        else if (matchIgnoreCase ("cdt")) offset = -5 * 60;
        else if (matchIgnoreCase ("central daylight time")) offset = -5 * 60;
        else if (matchIgnoreCase ("cst")) offset = -6 * 60;
        else if (matchIgnoreCase ("central standard time")) offset = -6 * 60;
        else if (matchIgnoreCase ("mdt")) offset = -6 * 60;
        else if (matchIgnoreCase ("mountain daylight time")) offset = -6 * 60;
        else if (matchIgnoreCase ("mst")) offset = -7 * 60;
        else if (matchIgnoreCase ("mountain standard time")) offset = -7 * 60;
        else if (matchIgnoreCase ("pdt")) offset = -7 * 60;
        else if (matchIgnoreCase ("pacific daylight time")) offset = -7 * 60;
        else if (matchIgnoreCase ("pst")) offset = -8 * 60;
        else if (matchIgnoreCase ("pacific standard time")) offset = -8 * 60;
        // Other STANDARD times in miscellaneous order:
        else if (matchIgnoreCase ("nst")) offset = 12 * 60; // New Zealand
        else if (matchIgnoreCase ("sst")) offset = 11 * 60; // Solomon Islands
        else if (matchIgnoreCase ("aet")) offset = 10 * 60; // east australia
        else if (matchIgnoreCase ("jst")) offset = 9 * 60; // Japan
        else if (matchIgnoreCase ("ctt")) offset = 8 * 60; // China
        else if (matchIgnoreCase ("vst")) offset = 7 * 60; // Vietnam
        else if (matchIgnoreCase ("bst")) offset = 6 * 60; // Bhutan
        else if (matchIgnoreCase ("plt")) offset = 5 * 60; // Pakistan
        else if (matchIgnoreCase ("net")) offset = 4 * 60; // Armenia
        else if (matchIgnoreCase ("eat")) offset = 3 * 60; // Arabia
        else if (matchIgnoreCase ("art")) offset = 2 * 60; // Egypt
        else if (matchIgnoreCase ("eet")) offset = 1 * 60; // eastern europe
        else if (matchIgnoreCase ("ect")) offset = 1 * 60; // central europe
        else if (matchIgnoreCase ("cat")) offset = -1 * 60; // central africa
        else if (matchIgnoreCase ("bet")) offset = -3 * 60; // Brazil
        else if (matchIgnoreCase ("agt")) offset = -3 * 60; // Argentina
        else if (matchIgnoreCase ("prt")) offset = -4 * 60; // Puerto Rico
        // Caribbean
        else if (matchIgnoreCase ("ast")) offset = -9 * 60; // Alaska
        else if (matchIgnoreCase ("hst")) offset = -10 * 60; // Hawaii Standard Time
        else if (matchIgnoreCase ("mit")) offset = -11 * 60; // Midway Islands
        else if (matchIgnoreCase ("pht")) offset = 0 * 60; // Pacific/Phoenix Islands
        // One-letter zones:
        else if (matchWordIgnoreCase ("z")) offset = 0 * 60;
        else if (matchWordIgnoreCase ("a")) offset = -1 * 60;
        else if (matchWordIgnoreCase ("y")) offset = 12 * 60;
        else if (matchWordIgnoreCase ("m")) offset = 12 * -60;
        else if (matchWordIgnoreCase ("n")) offset = 1 * 60;
        else {
            // Check for 4-digit or 2-digit then 2-digit offset:
            int savePos = markForBackup();
            // A probe for a sign followed by digits, restored either way, so a lone '+' or '-' is
            // left for the caller. The second pass repeats steps the probe has shown to succeed.
            if ((!match ('+') && !match ('-')) || !matchPositiveLong()) {
                backup (savePos);
                return false;
            }
            backup (savePos);
            // A signed number follows; match it for real:
            if (!match ('+') && !match ('-')) err ("internal parser error1");
            boolean neg = (getMatchedChar() == '-');
            if (!matchPositiveLong()) err ("internal parser error2");
            // Colon form: "+05:30" gives 5 * 60 + 30 = 330.
            if (match (':')) {
               long hours = getMatchedLong();
               if (!matchPositiveLong()) {
                  err ("missing minutes in timezone");
               }
               saveMins = (int) (hours * 60 + getMatchedLong()); /* HH:MM */
            } else { // get others of form 1234:
               // Run-together form read as one number whose last two digits are the minutes:
               // "+0530" is 530, giving 5 * 60 + 30 = 330.
               saveMins = (int) ((getMatchedLong() / 100) * 60 + getMatchedLong() % 100);
            }
            // A leading '-' makes the offset negative, so "-04:00" gives -240.
            timeZoneOffset = neg ? -saveMins : saveMins;
            return true;
        }
        timeZoneOffset = offset;
        return true;
    }

    /**
     * Writes d in the JVM default time zone followed by its offset, for example
     * "2012-02-26T11:17:50.000-04:00". With omitZeros, trailing zero parts are dropped from the
     * milliseconds back to the hour, and a day of 1 is left out. Midnight on the first then gives
     * "2012-02T-04:00", which matchFlexibleISODateTime accepts.
     */
    public static String formatFlexibleISODateTime (Date d, boolean omitZeros) {
        StringBuffer sb = new StringBuffer();
        java.util.Calendar cal = Calendar.getInstance();
        cal.setTime (d);
        int y = cal.get (java.util.Calendar.YEAR);
        int mo = cal.get (java.util.Calendar.MONTH) + 1;
        int dy = cal.get (java.util.Calendar.DAY_OF_MONTH);
        int h = cal.get (java.util.Calendar.HOUR_OF_DAY);
        int mi = cal.get (Calendar.MINUTE);
        int s = cal.get (Calendar.SECOND);
        int ms = cal.get (Calendar.MILLISECOND);
        appendPadded (sb, y, 4);
        sb.append ('-');
        appendPadded (sb, mo, 2);
        if (!omitZeros || dy != 1) {
            sb.append ('-');
            // The day is written without padding, e.g. 5 rather than 05.
            sb.append (dy);
        }
        sb.append ('T');
        if (!omitZeros || h != 0 || mi != 0 || s != 0 || ms != 0) {
            appendPadded (sb, h, 2);
        }
        if (!omitZeros || mi != 0 || s != 0 || ms != 0) {
            sb.append (':');
            appendPadded (sb, mi, 2);
        }
        if (!omitZeros || s != 0 || ms != 0) {
            sb.append (':');
            appendPadded (sb, s, 2);
        }
        if (!omitZeros || ms != 0) {
            sb.append ('.');
            appendPadded (sb, ms, 3);
        }
        java.util.TimeZone tz = cal.getTimeZone();
        // getOffset at this instant includes daylight saving, for example -14400000 ms for four
        // hours west.
        appendTimeZoneOffset (sb, (long) tz.getOffset (d.getTime()));
        return sb.toString();
    }

    /**
     * Converts milliseconds to a signed +HH:MM string and drops any part smaller than a minute.
     * Example: -14400000 ms is 240 minutes, written "-04:00"; 19800000 ms gives "+05:30".
     */
    private static void appendTimeZoneOffset (StringBuffer sb, long offset) {
        boolean negative = false;
        if (offset < 0) {
            negative = true;
            offset = -offset; // now must be +
        }
        long minutes = offset / 60000;
        long hours = minutes / 60;
        minutes %= 60;
        sb.append (negative ? "-" : "+");
        appendPadded (sb, (int) hours, 2);
        sb.append (':');
        appendPadded (sb, (int) minutes, 2);
    }


    /**
     * Pads with zeros up to minWidth, counting the sign because digitCount includes it. Examples:
     * 7 with width 2 gives "07"; -5 with width 3 gives "-05"; 12345 with width 4 is written in
     * full.
     */
    private static void appendPadded
        (StringBuffer sb, int n, int minWidth) {
        int numDigits = digitCount(n);
        if (n < 0) {
            sb.append ('-');
            n = -n;
        }
        while (numDigits < minWidth) {
            sb.append ("0");
            ++numDigits;
        }
        appendInt (sb, n);
    }

    /**
     * Counts decimal digits plus one for a minus sign; 0 counts as 1 and -42 as 3.
     */
    private static int digitCount (int n) {
        if (n == 0) {
            return 1;
        } else {
            int count = 0;
            if (n < 0) {
                ++count; // for minus sign
                n = -n;
            }
            while (n > 0) {
                n /= 10;
                ++count;
            }
            return count;
        }
    }

    /**
     * Zero is written directly because appendDigits needs a positive number to produce output in
     * the usual case.
     */
    private static void appendInt (StringBuffer sb, int n) {
        if (n == 0) {
            sb.append ('0');
        } else if (n < 0) {
            sb.append ('-');
            appendDigits (sb, -n);
        } else {
            appendDigits (sb, n);
        }
    }


    /**
     * Recurses on n / 10 before writing n % 10, so digits come out most significant first: 305
     * writes '3', '0', '5'.
     */
    private static void appendDigits (StringBuffer sb, int n) { // single digit or more
        if (n >= 10) appendDigits (sb, n / 10);
        sb.append ((char) (n % 10 + '0'));
    }

    /**
     * Consumes a run of chars at or below space, which includes control chars and line ends, and
     * returns true if at least one was present. Chars from 127 up are not consumed here.
     */
    public boolean matchWhiteSpace()
        throws IOException, SyntaxException
    {
        if (((pos != len) || fillBuffer()) &&
              (charBuffer != null ? charBuffer[pos] :
                         (char) (byteBuffer[pos] & 0xff)) <= ' ') {
            // Reaching end of input inside the run still returns true, since one white-space char
            // was already seen.
            while ((pos != len) || fillBuffer()) {
                char c = (charBuffer != null ? charBuffer[pos] :
                         (char) (byteBuffer[pos] & 0xff));
                if (c > ' ') return true;
                ++pos;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Consumes one line end, where "\n", "\r" and "\r\n" each count as one. At end of input it
     * returns true without consuming, so a loop calling it there keeps getting true.
     */
    public boolean matchEOL()
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) return true;
        char c = (charBuffer != null ? charBuffer[pos] :
            (char) (byteBuffer[pos] & 0xff));
        if (c == '\n') {
            ++pos;
            return true;
        } else if (c == '\r') {
            ++pos;
            // An LF right after a CR is taken as part of the same line end.
            match ('\n');
            return true;
        } else {
            return false;
        }
    }

    /**
     * Consumes and returns one char that is neither CR nor LF; at a line end or end of input it
     * returns -1 and consumes nothing.
     */
    public int skipNonEOL()
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) return -1;
        char c = (charBuffer != null ? charBuffer[pos] :
            (char) (byteBuffer[pos] & 0xff));
        if ((c == '\r') || (c == '\n')) {
            return -1;
        } else {
            ++pos;
            return c;
        }
    }

    /**
     * Peeks only; end of input counts as a line end, matching matchEOL.
     */
    public boolean lookaheadEOL()
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) return true;
        char c = (charBuffer != null ? charBuffer[pos] :
            (char) (byteBuffer[pos] & 0xff));
        return (c == '\n') || (c == '\r');
    }

    /**
     * Moves pos to the next CR or LF, or to end of input, and leaves the line end unread. It
     * returns false only when already at end of input. At a line end it returns true with nothing
     * consumed, so an empty line still counts.
     */
    public boolean skipUpToEOL()
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) return false;
        boolean rc = false;
        while ((pos != len) || fillBuffer()) {
            rc = true;
            char c = (charBuffer != null ? charBuffer[pos] :
                (char) (byteBuffer[pos] & 0xff));
            if ((c == '\r') || (c == '\n')) {
                break;
            }
            ++pos;
        }
        return rc;
    }

    public boolean skipLine()
        throws IOException, SyntaxException
    {
        if (skipUpToEOL()) {
            matchEOL();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the rest of the line, without its line end, to out. A mark is held during skipUpToEOL
     * so the skipped text stays in the buffer. i records where the line starts as an offset from
     * the mark, and begin is recomputed afterwards because fillBuffer may slide the buffer and
     * reset backupPos. Bytes are written as chars from 0 to 255.
     */
    public boolean writeUpToEOL (Writer out)
        throws IOException, SyntaxException
    {
        int savePos = backupPos == -1 ? -1 : pos - backupPos;
        if (backupPos == -1) backupPos = pos;
        int i = pos - backupPos;
        if (skipUpToEOL()) {
            int begin = backupPos + i;
            // This local len shadows the field and holds the count of chars to copy.
            int len = pos - backupPos - i;
            if (charBuffer != null) {
                out.write (charBuffer, begin, len);
            } else {
                for (int j = 0;  j < len;  ++j) {
                    out.write (byteBuffer[begin + j] & 0xff);
                }
            }
            if (savePos == -1) backupPos = -1;
            return true;
        } else {
            if (savePos == -1) backupPos = -1;
            return false;
        }
    }

    /**
     * Like writeUpToEOL, but it also consumes the line end and includes it in the output, so CR LF
     * is copied as two chars.
     */
    public boolean writeLine (Writer out)
        throws IOException, SyntaxException
    {
        int savePos = backupPos == -1 ? -1 : pos - backupPos;
        if (backupPos == -1) backupPos = pos;
        int i = pos - backupPos;
        if (skipUpToEOL()) {
            matchEOL();
            int begin = backupPos + i;
            int len = pos - backupPos - i;
            if (charBuffer != null) {
                out.write (charBuffer, begin, len);
            } else {
                for (int j = 0;  j < len;  ++j) {
                    out.write (byteBuffer[begin + j] & 0xff);
                }
            }
            if (savePos == -1) backupPos = -1;
            return true;
        } else {
            if (savePos == -1) backupPos = -1;
            return false;
        }
    }

    /**
     * Byte input is written directly. Char input is narrowed by casting each char to byte, which
     * keeps only its low eight bits.
     */
    public boolean writeUpToEOL (OutputStream out)
        throws IOException, SyntaxException
    {
        int savePos = backupPos == -1 ? -1 : pos - backupPos;
        if (backupPos == -1) backupPos = pos;
        int i = pos - backupPos;
        if (skipUpToEOL()) {
            int begin = backupPos + i;
            int len = pos - backupPos - i;
            if (charBuffer != null) {
                // Char buf to byte OutputStream; cast all:
                for (int j = 0;  j < len;  ++j) {
                    out.write ((byte) charBuffer[begin + j]);
                }
            } else {
                out.write (byteBuffer, begin, len);
            }
            if (savePos == -1) backupPos = -1;
            return true;
        } else {
            if (savePos == -1) backupPos = -1;
            return false;
        }
    }

    /**
     * Accepts only byte input and throws RuntimeException for char-based parsers before reading
     * anything; otherwise it writes the line and its line end as raw bytes.
     */
    public boolean writeLine (OutputStream out)
        throws IOException, SyntaxException
    {
        if (byteBuffer == null) {
            throw new RuntimeException (
                "cannot write from char buf to OutputStream in this version");
        }
        int savePos = backupPos == -1 ? -1 : pos - backupPos;
        if (backupPos == -1) backupPos = pos;
        int i = pos - backupPos;
        if (skipUpToEOL()) {
            matchEOL();
            int begin = backupPos + i;
            int len = pos - backupPos - i;
            if (charBuffer != null) {
                // Char buf to byte OutputStream; cast all:
                for (int j = 0;  j < len;  ++j) {
                    out.write ((byte) charBuffer[begin + j]);
                }
            } else {
                out.write (byteBuffer, begin, len);
            }
            if (savePos == -1) backupPos = -1;
            return true;
        } else {
            if (savePos == -1) backupPos = -1;
            return false;
        }
    }

    /**
     * Returns the current line without its terminator and consumes the terminator, or returns null
     * at end of input. An empty line gives "". The mark is released on both paths.
     */
    public String readLine()
        throws IOException, SyntaxException
    {
        int savePos = markForBackup();
        String s = null;
        if (skipUpToEOL()) {
            s = getMatchedStringFromBackupPos (savePos);
            matchEOL();
        }
        unmarkForBackup (savePos);
        return s;
    }

    /**
     * Takes the value markForBackup returned and gives the text from that mark to pos, so the mark
     * must still be held. The start is backupPos plus the saved offset, 0 for an outer mark, and
     * end is a length: pos minus start. Example: backupPos 10, backupSave 3 and pos 20 give the 7
     * chars at 13..19. Byte input is decoded with the platform default charset.
     */
    public String getMatchedStringFromBackupPos (int backupSave)
        throws IOException, SyntaxException
    {
        int start = backupPos + (backupSave == -1 ? 0 : backupSave);
        int end = pos - backupPos - (backupSave == -1 ? 0 : backupSave);
        if (charBuffer != null) {
            return new String (charBuffer, start, end);
        } else {
            return new String (byteBuffer, start, end);
        }
    }

    /**
     * Consumes one ASCII digit and stores its value in matchedDigit and the char in matchedChar.
     * At end of input getCurrentChar gives -1, which fails the test.
     */
    public boolean matchDigit()
        throws IOException, SyntaxException
    {
        int c;
        if ((c = getCurrentChar()) >= '0' && c <= '9') {
            matchedDigit = c - '0';
            matchedChar = (char) c;
            ++pos;
            return true;
        } else {
            return false;
        }
    }

    public int getMatchedDigit() {
        return matchedDigit;
    }

    public void setMatchedDigit (int n) {
        matchedDigit = n;
    }

    /**
     * Consumes one ASCII letter and records it in matchedChar.
     */
    public boolean matchLetter()
        throws IOException, SyntaxException
    {
        int c;
        if (((c = getCurrentChar()) >= 'A') && (c <= 'Z') ||
              ((c >= 'a') && (c <= 'z'))) {
            matchedChar = (char) c;
            ++pos;
            return true;
        } else {
            return false;
        }
    }

    /**
     * A single char needs no mark: the method either consumes c and records it in matchedChar or
     * leaves pos alone.
     */
    public boolean match (char c)
        throws IOException, SyntaxException
    {
        if (((pos == len) && !fillBuffer()) ||
              ((charBuffer != null ? charBuffer[pos] :
                         (char) (byteBuffer[pos] & 0xff)) != c)) {
           return false;
        } else {
           ++pos;
           matchedChar = c;
           return true;
        }
    }

    /**
     * Uses the same ASCII folding as matchIgnoreCase(String). matchedChar receives the lower-cased
     * argument, not the input char, so matchIgnoreCase('E') on "E" leaves 'e'.
     */
    public boolean matchIgnoreCase (char c)
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) {
           return false;
        } else {
            char d = (charBuffer != null ? charBuffer[pos] :
                             (char) (byteBuffer[pos] & 0xff));
            if ((d >= 'A') && (d <= 'Z')) {
                d += 0x20;
            }
           if ((c >= 'A') && (c <= 'Z')) {
               c += 0x20;
           }
           if (d != c) {
               return false;
           } else {
               ++pos;
               matchedChar = c;
               return true;
           }
        }
    }

    /**
     * Both bounds are inclusive, and the actual input char is recorded in matchedChar.
     */
    public boolean matchRange (char from, char to)
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) {
           return false;
        } else {
            char c = (charBuffer != null ? charBuffer[pos] :
                             (char) (byteBuffer[pos] & 0xff));
            if ((c >= from) && (c <= to)) {
                ++pos;
                matchedChar = c;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Consumes the current char if it appears anywhere in set; repeats in set make no difference,
     * and an empty set never matches.
     */
    public boolean matchCharSet (String set)
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) return false;
        char c = (charBuffer != null ? charBuffer[pos] :
                         (char) (byteBuffer[pos] & 0xff));
        int e = set.length();
        for (int i = 0; i < e; ++i) {
            if ((set.charAt (i) == c)) {
                ++pos;
                matchedChar = c;
                return true;
            }
        }
        return false;
    }

    /**
     * Array form of matchCharSet(String), with the same rules.
     */
    public boolean matchCharSet (char[] set)
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) return false;
        char c = (charBuffer != null ? charBuffer[pos] :
                         (char) (byteBuffer[pos] & 0xff));
        int e = set.length;
        for (int i = 0; i < e; ++i) {
            if ((set[i] == c)) {
                ++pos;
                matchedChar = c;
                return true;
            }
        }
        return false;
    }

    /**
     * Peeks without consuming and returns -1 at end of input. Byte input gives 0..255 because the
     * cast to char is applied before the mask.
     */
    public int getCurrentChar()
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) return -1;
        return charBuffer != null ? charBuffer[pos] : (char)byteBuffer[pos]&0xff;
    }

    /**
     * Consumes and returns the next char and stores it in matchedChar; at end of input it returns
     * -1 and leaves matchedChar unchanged.
     */
    public int matchAnyChar()
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) return -1;
        return matchedChar = (charBuffer != null ? charBuffer[pos++] :
            (char) (byteBuffer[pos++] & 0xff));
    }

    /**
     * Steps past the current char and returns the one after it without consuming that one. It
     * returns -1 if either char is missing; when only the second is missing, pos has still
     * advanced.
     */
    public int nextChar()
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) return -1;
        ++pos;
        if ((pos == len) && !fillBuffer()) return -1;
        return matchedChar = (charBuffer != null ? charBuffer[pos] :
            (char) (byteBuffer[pos] & 0xff));
    }

    public char getMatchedChar() {
        return matchedChar;
    }

    public int lookaheadChar()
        throws IOException, SyntaxException
    {
        if ((pos == len) && !fillBuffer()) return -1;
        return (charBuffer != null ? charBuffer[pos] :
            (char) (byteBuffer[pos] & 0xff));
    }

    /**
     * True only when pos is at len and no more input can be read, which may cause a read to find
     * out.
     */
    public boolean matchEOF()
        throws IOException, SyntaxException
    {
        return (pos == len) && !fillBuffer();
    }

    /**
     * Starts or nests a mark. The first mark pins backupPos at pos and returns -1; a nested call
     * returns pos's offset from backupPos. The returned value goes to backup or unmarkForBackup.
     * Example: an outer mark at index 100 returns -1 and a nested one at 105 returns 5; if
     * fillBuffer then slides the buffer, backupPos becomes 0 and backup(5) puts pos at index 5,
     * the same char.
     */
    public int markForBackup() {
        if (backupPos == -1) {
            backupPos = pos;
            return -1;
        } else {
            return pos - backupPos;
        }
    }

    /**
     * Releases a mark after success. Only the outer mark, -1, clears backupPos. A nested release
     * just checks that the offset lies between 0 and the current position, and the outer mark
     * keeps holding the buffer.
     */
    public void unmarkForBackup (int backupSave) {
        if (backupSave == -1) {
            if (backupPos == -1) {
                throw new RuntimeException
                    ("unmarkForBackup() without markForBackup().");
            }
            backupPos = -1;
        } else {
            if (backupSave > pos - backupPos) {
                throw new RuntimeException ("backupSave > pos - backupPos");
            }
            if (backupSave < 0) throw new RuntimeException ("backupSave < 0");
        }
    }

    /**
     * Returns pos to a mark. With -1 it restores the outer position and clears the mark. With an
     * offset it sets pos to backupPos plus that offset and leaves the outer mark in place for
     * later backups or release.
     */
    public void backup (int backupSave) {
        if (backupSave == -1) {
            if (backupPos == -1) {
                throw new RuntimeException
                    ("backup() without markForBackup().");
            }
            pos = backupPos;
            backupPos = -1;
        } else {
            if (backupSave > pos - backupPos) {
                throw new RuntimeException ("backupSave > pos - backupPos");
            }
            if (backupSave < 0) throw new RuntimeException ("backupSave < 0");
            pos = backupPos + backupSave;
        }
    }

    /**
     * Tests for s without consuming, by matching and then backing up on both outcomes.
     */
    public boolean lookahead (String s)
        throws IOException, SyntaxException
    {
        int savePos = markForBackup();
        boolean rc = match (s);
        backup (savePos);
        return rc;
    }

    public boolean isMarkedForBackup() {
        return backupPos != -1;
    }

    /**
     * Reads more input and is called only when pos equals len. With no reader or stream it returns
     * false at once. When the buffer is full and nothing is marked, it is reused from index 0. A
     * mark past index 0 slides the text from the mark to the front, shifting pos, len and
     * backupPos down by the same amount. A mark at index 0 doubles the buffer. Example: a
     * 10000-char buffer with a mark at 9990 and pos at 10000 moves ten chars to 0..9, and pos
     * becomes 10.
     */
    private boolean fillBuffer()
        throws IOException, SyntaxException
    {
        if (pos != len) {
            // Unread input would be lost when the buffer is reset, so this precondition is
            // enforced through err, which throws.
            err ("Internal parser error: pos != len in fill");
        }
        // Array and short-String input have no source, so the end of their buffer is the end of
        // input.
        if (charBuffer != null ? reader == null : inputStream == null) {
            return false;
        }
        // If the buffer is full:
        if (len == (charBuffer != null ? charBuffer.length : byteBuffer.length)) {
            // If there is a mark preserving something and it is not at the start of
            // the buffer, shift everything to the beginning:
            if (backupPos != -1) {
               if (backupPos > 0) { // slide up towards beginning
                  if (charBuffer != null) {
                      System.arraycopy (charBuffer, backupPos,
                                        charBuffer, 0, len - backupPos);
                  } else {
                      System.arraycopy (byteBuffer, backupPos,
                                        byteBuffer, 0, len - backupPos);
                  }
                  pos -= backupPos;
                  len -= backupPos;
                  backupPos = 0;
               } else {
                  // Buffer needs to grow.  Double its size:
                  if (charBuffer != null) {
                      // Doubling happens only when one marked span, starting at index 0, fills the
                      // whole buffer.
                      char newBuf[] = new char [charBuffer.length * 2];
                      System.arraycopy (charBuffer, 0, newBuf, 0, charBuffer.length);
                      charBuffer = newBuf;
                  } else {
                      byte newBuf[] = new byte [byteBuffer.length * 2];
                      System.arraycopy (byteBuffer, 0, newBuf, 0, byteBuffer.length);
                      byteBuffer = newBuf;
                  }
               }
            } else {
                // With no mark nothing before pos can be reread, so the buffer is reused from
                // index 0.
                len = pos = 0;
            }
        }
        // Reads into the free space after len; -1 from the source means end of input and leaves
        // len unchanged.
        int inputLen = charBuffer != null ?
            reader.read (charBuffer, len, charBuffer.length - len) :
            inputStream.read (byteBuffer, len, byteBuffer.length - len);
        if (inputLen == -1) {
            return false;
        }
        len += inputLen;
        return true;
    }

    public void err (String msg)
        throws IOException, SyntaxException
    {
        int errStart;
        if (len < 0) len = 0;
        int bufLen = getBufLength();
        if (len > bufLen) len = bufLen;
        if (pos < 0) pos = 0;
        if (pos > len) pos = len;
        errStart = pos - 30;
        if (errStart < 0) errStart = 0;
        int numLines, numChars;
        StringBuffer extract = new StringBuffer();
        for (int i = errStart;  i < pos;  ++i) {
            extract.append (charAtIndex (i));
        }
        extract.append ("@PARSE_POSITION@");
        numChars = numLines = 0;
        for (int i = pos; i < len; ++i) {
            if (++numChars > 120) break;
            char c = charAtIndex (i);
            if (c == '\n') ++numLines;
            if (numLines > 3) break;
            extract.append (c);
        }
        throw new SyntaxException ("Syntax error: " + msg + ":\r\n" + extract);
    }

    /**
     * Reads a char at an absolute index, giving byte input as 0..255.
     */
    private char charAtIndex (int i) {
        return (charBuffer != null ? charBuffer[i] :
            (char) (byteBuffer[i] & 0xff));
    }

    /**
     * Capacity of the active buffer, not the count of valid elements held in len.
     */
    public int getBufLength() {
        return charBuffer != null ? charBuffer.length : byteBuffer.length;
    }

    /**
     * Drops the buffers and closes whichever source exists; parsers built from arrays or short
     * strings have nothing to close.
     */
    public void close()
      throws IOException, SyntaxException
    {
        charBuffer = null;
        byteBuffer = null;
        identifierBuffer = null;
        javaQuotedBuffer = null;
        upToWhiteSpaceBuffer = null;
        if (reader != null) {
           reader.close();
        } else if (inputStream != null) {
           inputStream.close();
        }
    }

    /**
     * Passes this parser to each registered listener in registration order, and does nothing if
     * none were ever added.
     */
    public void fireParseProgress() {
        if (progressListeners != null) {
            for (int i = 0; i < progressListeners.size(); i++) {
                ((ParseProgressListener) progressListeners.elementAt (i)).parseProgressOccurred (this);
            }
        }
    }

    /**
     * Creates the list on first registration; a listener added twice is notified twice.
     */
    public synchronized void addParseProgressListener (ParseProgressListener parseProgressListener) {
        if (progressListeners == null) {
            progressListeners = new Vector();
        }
        progressListeners.addElement (parseProgressListener);
    }

    /**
     * Removes the first occurrence of the listener; it has no effect if the listener is absent or
     * none were registered.
     */
    public synchronized void removeParseProgressListener (ParseProgressListener parseProgressListener) {
        if (progressListeners == null) return;
        progressListeners.removeElement (parseProgressListener);
    }

    /**
     * Everything except ASCII letters and digits becomes a decimal char reference: "a b" gives
     * "a&#32;b".
     */
    public static String htmlAttributeEscape (String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt (i);
            if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))) {
                buf.append (c);
            } else {
                // The reference uses the char's decimal code, so '&' becomes &#38;.
                buf.append ("&#" + (int) c + ';');
            }
        }
        return buf.toString();
    }

    // Escape only the 6 characters that need escaping for HTML outside of tags.
    // Characters above 0xff are dropped.
    public static String htmlEscape (String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt (i);
            char c1;
            if (c == '&') {
                buf.append ("&amp;");
            } else if (c == '<') {
                buf.append ("&lt;");
            } else if (c == '>') {
                buf.append ("&gt;");
            } else if (c == '\"') {
                buf.append ("&quot;");
            } else if (c == '\'') {
                buf.append ("&#x27;");
            } else if (c == '/') {
                buf.append ("&#x2F;");
            } else if ((c & 0xff00) != 0) {
                c1 = 0;
            } else {
                buf.append (c);
            }
        }
        return buf.toString();
    }

    /**
     * Encodes each part and puts '/' before it, so {"a b", "c"} gives "/a%20b/c" and an empty
     * array gives "".
     */
    public static String encodeURIComponents (String[] parts) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            buf.append ('/').append (encodeURIComponent (parts[i]));
        }
        return buf.toString();
    }

    /**
     * Prints o and a line separator to standard output.
     */
    public static void p(Object o) {
        System.out.println (o);
    }

    /**
     * Reverses encodeURIComponents: drops one leading '/', splits on '/' and decodes each part.
     * String.split drops trailing empty parts, so "/a/b/" gives two parts. URLDecoder follows form
     * encoding, so a '+' in a part decodes to a space.
     */
    public static String[] decodeURIComponents (String s) {
        if (s.startsWith ("/")) {
            s = s.substring (1);
        }
        String[] parts = s.split ("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = decodeURIComponent (parts[i]);
        }
        return parts;
    }

    /**
     * null passes through unchanged. UTF-8 is a charset every Java platform supports, so the catch
     * branch is not expected to run.
     */
    public static String decodeURIComponent (String s) {
        try {
            if (s == null) {
                return null;
            } else {
                return URLDecoder.decode (s, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException
                ("Cannot decode a URI component: " + s);
        }
    }

    /**
     * URLEncoder produces form encoding, so the chain turns '+', an encoded space, into %20 and
     * restores ! ' ( ) ~, which URLEncoder escapes. A literal '+' in s is already %2B and is not
     * touched. Example: "a b!" encodes to "a+b%21" and ends as "a%20b!".
     */
    public static String encodeURIComponent (String s) {
        try {
            return
                URLEncoder.encode (s, "UTF-8").
                    replaceAll ("\\+", "%20").
                    replaceAll ("\\%21", "!").
                    replaceAll ("\\%27", "'").
                    replaceAll ("\\%28", "(").
                    replaceAll ("\\%29", ")").
                    replaceAll ("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException
                ("cannot encode URI component " + s, e);
        }
    }
}
