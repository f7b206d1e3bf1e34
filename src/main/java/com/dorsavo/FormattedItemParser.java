/*
 * Reads item text back into a Cu, one line at a time, on top of Parser's character matching.
 * matchItemFormattedWithTokens skips blanks between tokens and calls matchComponentToken, which
 * tries its matchers in a fixed order and appends the value of the first that succeeds.
 * matchItemFormattedWithHex reads a line char by char with <hex> and backslash escapes. The static
 * hex flag is read by FormattedItemFormatter to choose byte notation.
 */
package com.dorsavo;

import com.jaltalio.parsing.Parser;
import com.jaltalio.parsing.SyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Parse Item from a format that uses readable tokens instead of binary
 * datatypes.
 */
public class FormattedItemParser extends Parser {

	private static boolean formattingArraysInHex = true;

	public static boolean isFormattingArraysInHex()
	{
		return formattingArraysInHex;
	}
	
	public FormattedItemParser(Reader r) {
		super(r, 300);
	}

	public FormattedItemParser(InputStream in) {
		super(in, 300);
	}

	public FormattedItemParser(String s) {
		super(s);
	}

	public void close() throws SyntaxException, IOException {
		super.close();
	}

	/**
	 * Parse an Item up to the end of line, in which a char may be given in hex
	 * as &lt;hex&gt; or escaped with a backslash.
	 */

	public boolean matchItemFormattedWithHex(Cu result) throws SyntaxException,
			IOException {
		// Cleared first, so the line replaces any earlier content.
		result.setLength(0);
		while (!matchEOL()) {
			if (match('<')) {
				// The value is cast to char, e.g. <41> appends the char with code 0x41; the
				// closing '>' is optional because its match result is ignored.
				matchHexLong();
				result.append(( char ) getMatchedLong());
				match('>');
			} else if (match('\\')) {
				// A backslash at the end of the line appends nothing.
				if (!matchEOL())
					result.append(( char ) matchAnyChar());
			} else {
				result.append(( char )matchAnyChar());
			}
		}
		return true;
	}

	/**
	 * Match a sequence of component tokens separated by spaces or tabs up to
	 * the end of line and append them to result.
	 */
	public void matchItemFormattedWithTokens(Cu result)
			throws SyntaxException, IOException {
		while (matchCharSet(" \t"))
			continue;
		while (!lookaheadEOL()) {
			if (!matchComponentToken(result))
				err("Illegal Item component format");
			// After a token the next char must be a blank or control char, so input like "12x" is
			// rejected rather than split.
			if (getCurrentChar() > ' ')
				err("Formatted Item component incompletely parsed");
			while (matchCharSet(" \t"))
				continue;
		}
	}

	/**
	 * Match a single component token from the current position and append it
	 * to result.
	 * 
	 * @param result
	 * @return false if no component token matched
	 * @throws SyntaxException
	 * @throws IOException
	 */
	public boolean matchComponentToken(Cu result)
			throws SyntaxException, IOException {
		// The first matcher that succeeds decides the kind, so true, false and the prefixed forms
		// such as Attribute( and 0x are tried before the bare name fallbacks.
		if (matchFloatOrDouble()) {
			// Appends a double when the parser flags one, otherwise the value narrowed to float.
			if( getMatchedDoubleNotFloat() ) 
				result.append(getMatchedDouble());
			else
				result.append((float)getMatchedDouble());
		} else if (this.matchIgnoreCase("true")) {
			result.append(true);
		} else if (this.matchIgnoreCase("false")) {
			result.append(false);
		} else if (matchIgnoreCase("Attribute(")) {
			// The argument may be a name starting with a lowercase letter or a number.
			if (matchAttributeName())
				result.append(new Attribute(getMatchedAttributeName()));
			else if (matchLong())
				result.append(new Attribute(getMatchedLong()));
			else
				return false;
			if (!match(')'))
				err("missing ')' terminating Attribute");
		} else if (matchIgnoreCase("EntityClass(")) {
			if (matchEntityClassName())
				result.append(new EntityClass(getMatchedEntityClassName()));
			else if (matchLong())
				result.append(new EntityClass(getMatchedLong()));
			else
				return false;
			if (!match(')'))
				err("missing ')' terminating EntityClass");
		} else if (this.matchFlexibleISODateTime()) {
			result.append(getMatchedDate());
		} else if (match("0x")||match("0X")) {
			// For example "0x1F" appends the long 31.
			if (!matchHexLong())
				err("missing hex digits after '0x'");
			result.append(getMatchedLong());
		} else if (matchLong()) {
			result.append(getMatchedLong());
		} else if (matchJsonQuotedString()) {
			result.append(getMatchedJsonQuotedString());
		} else if (match("Chars(")) {
			if( ! matchJsonQuotedString() ) {
				err( "char array string did not match" );
			}
			result.append(getMatchedJsonQuotedString().toCharArray());
			if (!match(')'))
				err("missing ')' terminating char array");
		} else if (match("Bytes(")) {
			matchBytes(result, true, false);
		} else if (match("BytesDec(")) {
			matchBytes(result, false, false);
		} else if (match("ByteString(")) {
			matchBytes(result, true, true);
		} else if (match("ByteStringDec(")) {
			matchBytes(result, false, true);
		} else if (match('[')) {
			// "[]" appends index 0; the closing ']' is optional.
			if (matchLong()) {
				result.appendIndex(getMatchedLong());
			} else
				result.appendIndex(0L);
			match(']');
		} else if (match("Infinity")) {
			result.appendInfinity();
		} else if (matchEntityClassName()) {
			result.append(new EntityClass(getMatchedEntityClassName()));
		} else {
			if (!matchAttributeName())
				return false;
			result.append(new Attribute(getMatchedAttributeName()));
		}
		return true;
	}

	public boolean matchEntityClassName() throws IOException, SyntaxException {
		if (!isUpperCase(( char ) getCurrentChar()))
			return false;
		matchEntityClassOrAttributeName();
		return true;

	}

	public String getMatchedEntityClassName() {
		return matchedText.toString();
	}

	public boolean matchAttributeName() throws IOException, SyntaxException {
		if (!isLowerCase(( char ) getCurrentChar()))
			return false;
		matchEntityClassOrAttributeName();
		return true;
	}

	public String getMatchedAttributeName() {
		return matchedText.toString();
	}

	/**
	 * Shared by both getters; it holds the last matched name and is replaced on each match.
	 */
	StringBuffer matchedText;

	public boolean matchEntityClassOrAttributeName() throws IOException,
			SyntaxException {
		// A letter, then any letters, digits, '.', '-' or '_', so "a.b-1" matches whole.
		if (!matchLetter())
			return false;
		matchedText = new StringBuffer().append(getMatchedChar());
		while (matchLetter() || matchDigit() || matchCharSet(".-_"))
			matchedText.append(getMatchedChar());
		return true;
	}

	void matchBytes(Cu result, boolean hex, boolean isString)
			throws IOException, SyntaxException {
		// Starts at 100 bytes and doubles when full, so the 101st byte grows it to 200.
		byte[] bytesAcc = new byte[100];
		int len = 0;
		while (hex ? matchHexLong() : matchLong()) {
			if (len >= bytesAcc.length) {
				byte[] bytes2 = new byte[bytesAcc.length * 2];
				System.arraycopy(bytesAcc, 0, bytes2, 0, len);
				bytesAcc = bytes2;
			}
			// Keeps only the low 8 bits, e.g. 0x1FF stores 0xFF.
			bytesAcc[len++] = (byte) getMatchedLong();
			// A line end stops the list, and the ')' check below then reports the error.
			if (matchEOL())
				break;
			match('_');
		}
		// Accepts one trailing '_' before ')'.
		match('_');

		if( isString ) {
			result.appendByteString(bytesAcc, 0, len);
		} else {
			result.append(bytesAcc, 0, len);
		}
		if (!match(')'))
			err("missing ')' terminating bytes");
	}

}
