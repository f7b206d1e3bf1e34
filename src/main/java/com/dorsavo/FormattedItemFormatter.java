/*
 * Writes each component of a Cu as a readable token into a StringBuffer, separated by single
 * spaces. The String and HTML helpers wrap that loop, the component helpers first placing a value
 * in a temporary Cu that try-with-resources closes once the text is built. Byte arrays and byte
 * strings use hex or decimal according to FormattedItemParser.isFormattingArraysInHex, under the
 * Bytes(, BytesDec(, ByteString( and ByteStringDec( names that FormattedItemParser matches.
 */
package com.dorsavo;

import com.jaltalio.parsing.Parser;

/**
 * FormattedItemFormatter formats a Cu with mnemonic tokens, rather than in
 * binary.
 */
public class FormattedItemFormatter {

	public static String formatItemWithTokens(Cu cu) {
		StringBuffer sb = new StringBuffer();
		formatItemWithTokens(cu, sb);
		return sb.toString();
	}

	public static String formatComponentAsToken(Object component) {
		try (Cu temp = Cu.alloc(component)) {
			return formatItemWithTokens(temp);
		}
	}

	public static String formatHtmlAttributeWithTokens(Object[] items) {
		return Parser.htmlAttributeEscape(FormattedItemFormatter
				.formatComponentAsToken(items));
	}

	public static String formatHtmlWithTokens(Object[] component) {
		return Parser.htmlEscape(FormattedItemFormatter
				.formatComponentAsToken(component));
	}

	public static void formatItemWithTokens(Cu cu, StringBuffer sb) {
		
		boolean doHexByteArrays = FormattedItemParser.isFormattingArraysInHex();
		final String beginDecArray = "BytesDec(";
        final String beginHexArray = "Bytes(";
        final String beginDecString = "ByteStringDec(";
        final String beginHexString = "ByteString(";

		// A single '\0' char is an empty Item and is not formatted
		for (int i = 0; i < cu.length()
				&& (i != 0 || cu.length() != 1 || cu.charAt(0) != '\0'); i = cu.skipComponent(i)) {
			// Puts a space before every component but the first, so three components give two
			// spaces.
			if (i > 0)
				sb.append(' ');
			// Dumps the whole cu in hex and stops, keeping the tokens already written in sb.
			if (!cu.isAnyComponentAt(i)) {
				sb.append("InvalidComponent: cu= ").append(cu.toStringWithHex());
				break;
			}
			// Each case reads the component through its matching accessor; an unlisted type code
			// appends nothing, though its separating space is already written.
			switch (cu.typeAt(i)) {
			case 2:
				sb.append(Parser.formatJavaQuotedString(cu.stringAt(i)));
				break;
			case 10:
				String s = new String(cu.charArrayAt(i));
				sb.append("Chars(");
				sb.append(Parser.formatJSONQuotedString(s));
				sb.append(')');
				break;
			case 12:
				sb.append("Infinity");
				break;
			case 4:
				// The suffix sets a float apart from a double, e.g. 1.5 becomes "1.5f".
				sb.append(cu.floatAt(i) +"f");
				break;
			case 6:
				sb.append(cu.doubleAt(i));
				break;
			case 8:
				sb.append(
						Parser.formatFlexibleISODateTime(cu.dateAt(i), true));
				break;
			case 1:
				sb.append(cu.attributeAt(i));
				break;
			case 0:
				sb.append(cu.entityClassAt(i));
				break;
			case 7:
				sb.append(cu.longAt(i));
				break;
			case 11:
				sb.append('[');
				sb.append(cu.indexValueAt(i));
				sb.append(']');
				break;
			case 3:
				sb.append(cu.booleanAt(i)? "true" : "false");
				break;
			case 9:
				
				sb.append( doHexByteArrays ? beginHexArray : beginDecArray );
				byte[] bytes = cu.byteArrayAt(i);
				// Each byte is masked to 0..255 and joined by '_', e.g. {1, -1} gives Bytes(01_FF)
				// or BytesDec(1_255).
				for( int b = 0; b < bytes.length; b++ ) {
					if( b > 0 )
						sb.append('_');
					if( doHexByteArrays )
						sb.append( toHex(0xFF & bytes[b]) );
					else
						sb.append( String.valueOf(0xFF & bytes[b]) );
				}
				sb.append(')');
				break;
				
			case 13:
				sb.append( doHexByteArrays ? beginHexString : beginDecString );
				ByteString bs = cu.byteStringAt(i);
				for( int b = 0; b < bs.length(); b++ ) {
					if( b > 0 )
						sb.append('_');
					int v = 0xFF & bs.getBytes()[b];
					if( doHexByteArrays )
						sb.append( toHex(0xFF & v) );
					else
						sb.append( String.valueOf(0xFF & v) );
				}
				sb.append(')');
				break;
			default:
				break;
			}
			
		}
	}

    static private char[] hexDigits =
    {  
    	'0', '1', '2', '3',     
    	'4', '5', '6', '7',     
    	'8', '9', 'A', 'B',     
    	'C', 'D', 'E', 'F' }; 
    
    /**
     * Always two uppercase digits, high nibble first, e.g. 10 gives "0A" and 255 gives "FF".
     */
    static String toHex( int b ) {
    	return "" + hexDigits[((b >> 4) & 0x0F)] + hexDigits[b & 0x0F];
    }
}
