/*
 * Decodes Base64 text from an underlying stream, one byte per read call. A state field steps
 * through each group of four characters. State 0 reads two characters and returns the first byte,
 * state 1 reads the third and returns the second, and state 2 reads the fourth and returns the
 * third. The six-bit values are kept in fields between calls.
 */
package com.jaltalio.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

public class Base64InputStream extends InputStream {

    public Base64InputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (state == 0) {
            firstValue = mapBase64CharToInt(in.read());
            if (firstValue == -1)
                return -1;
            secondValue = mapBase64CharToInt(in.read());
            if (secondValue == -1)
                return -1;
            state = 1;
            // The top six bits come from the first character and the low two from the second; for
            // "TWFu" the values 19, 22, 5 and 46 give 76|1 = 77, then 96|1 = 97, then 64|46 = 110.
            return (secondValue >> 4) & 3 | (firstValue & 63) << 2;
        }
        if (state == 1) {
            int third = in.read();
            // A '=' pad (61) ends the data, and the character after it, normally the second pad,
            // is consumed as well.
            if (third == 61) {
                in.read();
                state = 0;
                return -1;
            }
            thirdValue = mapBase64CharToInt(third);
            if (thirdValue == -1) {
                state = 0;
                return -1;
            } else {
                state = 2;
                return (thirdValue >> 2 & 15 | (secondValue & 15) << 4);
            }
        }
        fourthValue = mapBase64CharToInt(in.read());
        state = 0;
        if (fourthValue == -1)
            return -1;
        else
            return (thirdValue & 3) << 6 | fourthValue & 63;
    }

    /**
     * Maps one character code to its six-bit value, or to -1 for anything else, including end of
     * stream, so any such character stops decoding.
     */
    public static int mapBase64CharToInt(int b) {
        if (b >= 65 && b <= 90)
            return b - 65;
        if (b >= 97 && b <= 122)
            return (b - 97) + 26;
        if (b >= 48 && b <= 57)
            return (b - 48) + 26 + 26;
        if (b == 43)
            return 62;
        if (b == 47)
            return 63;
        return -1;
    }

    public static byte[] toBytesFromBase64(String s) throws IOException {
        StringReader sReader = new StringReader(s);
        ReaderLowByteInputStream r = new ReaderLowByteInputStream(sReader);
        Base64InputStream i = new Base64InputStream(r);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int ch;
        while ((ch = i.read()) != -1)
            o.write(ch);
        o.flush();
        return o.toByteArray();
    }

    public void close() throws IOException {
        in.close();
    }

    InputStream in;

    int firstValue;

    int secondValue;

    int thirdValue;

    int fourthValue;

    int state;
}
