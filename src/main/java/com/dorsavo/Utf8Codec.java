/*
 * Converts between chars and a UTF-8 byte form using one to three bytes per char; surrogate chars
 * are encoded one at a time rather than as four-byte pairs.
 */
package com.dorsavo;

import java.io.UTFDataFormatException;

class Utf8Codec
{
	/**
	 * Reads totalLen chars from temp starting at off but writes to buf from index 0, returning the
	 * byte count; buf needs room for up to three bytes per char. Example: 'é' (0xE9) becomes 0xC3
	 * 0xA9.
	 */
	static int encodeUtf8(byte[] buf, char[] temp, int off, int totalLen)
	{
		int end = off + totalLen;
		int i = 0;
		byte[] bytes = buf;
		for(int j=off; j < end; j++)
		{
			char c = temp[j];
			if(c <= '\177')
			{
				bytes[i++] = (byte) c;
			}
			else
			{
				if(c <= '\u07ff')
				{
					bytes[i++] = (byte) (0xc0 | 0x1f & c >> 6);
					bytes[i++] = (byte) (0x80 | 0x3f & c);
				}
				else
				{
					bytes[i++] = (byte) (0xe0 | 0xf & c >> 12);
					bytes[i++] = (byte) (0x80 | 0x3f & c >> 6);
					bytes[i++] = (byte) (0x80 | 0x3f & c);
				}
			}
		}
		return i;
	}
	/**
	 * Fills une from index 0 and returns the number of chars written. A lead byte at or above
	 * 0xF0, or a sequence cut off by the end, throws UTFDataFormatException, and une must be large
	 * enough for the output.
	 */
	static int decodeUtf8(byte[] buf, int dataOff, int len, char[] une) throws UTFDataFormatException
	{
		if(len==0)
			return 0;
		int ch = 0;
		int ch2 = 0;
		int i = 0;
		int sEnd = dataOff + len;
		int j = dataOff;
		while(j < sEnd)
		{
			ch = buf[j++] & 255;
			switch(ch >> 4)
			{
			case 0: // '\0'
			case 1: // '\001'
			case 2: // '\002'
			case 3: // '\003'
			case 4: // '\004'
			case 5: // '\005'
			case 6: // '\006'
			case 7: // '\007'
				if(i >= une.length)
				{
					int u = 0;
				}
				une[i++] = (char) ch;
				break;

			case 8: // '\b'
			case 9: // '\t'
			case 10: // '\n'
			case 11: // '\013'
			case 12: // '\f'
			case 13: // '\r'
				if(j + 1 > sEnd)
				{
					throw new UTFDataFormatException("2 byte code overlaps end");
				}
				ch2 = buf[j++] & 255;
				une[i++] = (char) ((ch & 31) << 6 | ch2 & 63);
				break;

			case 14: // '\016'
				if(j + 2 > sEnd)
				{
					throw new UTFDataFormatException("3 byte code overlaps end");
				}
				ch2 = buf[j++] & 255;
				int ch3 = buf[j++] & 255;
				une[i++] = (char) ((ch & 15) << 12 | (ch2 & 63) << 6 | (ch3 & 63) << 0);
				break;

			default:
				throw new UTFDataFormatException("UTF byte >= 0xf0");
			}
		}

		if(j!= sEnd)
		{
			throw new UTFDataFormatException("code overlaps end!");
		}
		return i;
	}
}
