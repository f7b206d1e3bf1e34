package com.dorsavo.json;

import com.jaltalio.parsing.Parser;
import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.Attribute;
import com.dorsavo.ByteString;
import com.dorsavo.Cu;
import com.dorsavo.EntityClass;
import com.dorsavo.Index;
import com.dorsavo.ItemSpace;
import com.dorsavo.VolatileItemSpace;
import com.dorsavo.map.db.DorsaVoMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Arrays;

/**
 * A JsonParser takes a Json data source and parses it into an ItemSpace or
 * an {@link DorsaVoMap}.
 * 
 * Objects become nested maps keyed by their keys. Array elements are stored
 * under {@link Index} keys. A primitive value is added to the set of the
 * innermost map. A JSON null adds nothing.
 * 
 * In keys, '[#]' matches an {@link Index} component.
 */
public class JsonParser extends Parser {

	/**
	 * With underscore quoting, a quoted string starting with '_' holds a
	 * primitive value (e.g. a date or number) rather than a string.
	 * A doubled underscore stands for a string starting with an underscore.
	 */
	public static final String UNDER_SCORE = "_";	
	
	public static final boolean DEFAULT_MARK_EMPTY_OBJECTS = false;
	/** see {@link #setMarkingEmptyObjects(boolean)} */
	private boolean markingEmptyObjects = DEFAULT_MARK_EMPTY_OBJECTS;

	public static final boolean DEFAULT_MARK_EMPTY_ARRAYS = false;
	/** see {@link #setMarkingEmptyArrays(boolean)} */
	private boolean markingEmptyArrays = DEFAULT_MARK_EMPTY_ARRAYS;

	private boolean underScoreQuoting;
	
	private DorsaVoMap<Object, Object> target;
	
	public JsonParser(byte[] byteArray) {
		super(byteArray);
	}

	public JsonParser(char[] charArray) {
		super(charArray);
	}

	public JsonParser(String input) {
		super(input);
	}

	public JsonParser(Reader r) {
		super(r);
	}

	public JsonParser(InputStream input) {
		super(input);
	}

	/**
	 * Parses the input into the given ItemSpace.
	 */
	public void parse(ItemSpace target) throws IOException, SyntaxException {
		parse(new DorsaVoMap<Object,Object>(target));
	}
	
	public void parse(DorsaVoMap<Object,Object>  target) throws IOException, SyntaxException {
		// fillBuffer takes no argument and reads the target from this field, so the field must be
		// set before the call.
		this.target = target;
		fillBuffer();
	}
	
	public ItemSpace getItemSpace(boolean implicitUnderscoreQuoting) throws SyntaxException, IOException {
		// The result is a fresh in-memory space. The underscore setting stays on this parser
		// afterwards.
		VolatileItemSpace target = new VolatileItemSpace();
		setUnderScoreQuoting(implicitUnderscoreQuoting);
		parse(target);
		return target;
	}

	/**
	 * Parses exactly one top-level value. Anything but whitespace after it is reported as a syntax
	 * error.
	 */
	void fillBuffer() throws IOException, SyntaxException {
		matchWhiteSpace();
		parseInto(target);
		if (!matchEOF())
			err("Unexpected end of input while parsing JSON");
	}

	/**
	 * Set whether empty objects ('{}') will be marked by the
	 * {@link JsonPrinter#EMPTY_BRACES} attribute. By default (false), an empty
	 * object is just a null value (no information). See {@link #DEFAULT_MARK_EMPTY_OBJECTS}.
	 */
	public void setMarkingEmptyObjects(boolean b) {
		markingEmptyObjects = b;
	}

	/**
	 * Set whether empty arrays ('[]') will be marked by the
	 * {@link JsonPrinter#EMPTY_BRACKETS} attribute. By default (false), an empty
	 * array is just a null value (no information). See {@link #DEFAULT_MARK_EMPTY_ARRAYS}.
	 */
	public void setMarkingEmptyArrays(boolean b) {
		markingEmptyArrays = b;
	}

	public boolean isMarkingEmptyObjects() {
		return markingEmptyObjects;
	}

	public boolean isMarkingEmptyArrays() {
		return markingEmptyArrays;
	}
	
	/**
	 * Set underscore quoting.
	 * @param b true to parse quoted strings starting with an underscore as
	 * the primitive values they contain.
	 */
	public void setUnderScoreQuoting(boolean b) {
		underScoreQuoting = b;
	}

	/**
	 * Parses one JSON value into the given map: objects and arrays become
	 * nested maps, primitive values are added to the map's set.
	 */
	void parseInto(DorsaVoMap<Object,Object> target) throws IOException, SyntaxException {
		// A top-level or nested null adds nothing to the target. This check ignores case, but the
		// null checks after keys and in arrays do not.
		if (matchWordIgnoreCase("null")) {
			// nothing to parse
		} else if (match('{')) {
			matchWhiteSpace();
			if (!match('}')) { // nonempty Map
				for (;;) { 
					// Keys are matched with allowIndex true, so "[3]" becomes an Index key, and
					// extended values are accepted as keys too. A comma followed directly by '}'
					// ends the loop here, and the closing check then accepts it.
					if (!matchJsonValue(true))
						break;
					matchWhiteSpace();
					if (!match(':'))
						err("missing colon");
					matchWhiteSpace();
					// The key is fetched before the value is matched, because matching the value
					// overwrites matchedValue.
					Object jsonValue = getMatchedJsonValue();
					// A null value keeps only the key as a set member. For example, {"a":null}
					// stores "a" with nothing beneath it.
					if (match("null")) {
						target.getSet().add(jsonValue);
						matchWhiteSpace();
					} else {
						// Any other value is parsed into the submap under the key, so {"a":1}
						// stores 1 in the set under "a".
						DorsaVoMap<Object,Object> targetSubspace = target.getMap(jsonValue);
						parseInto(targetSubspace);
					}
					if (!match(','))
						break;
					matchWhiteSpace();
				}
				if (!match('}'))
					err("missing '}'");
			} else { // empty Map
				// Without marking, '{}' leaves nothing in the target and cannot be printed back.
				if (markingEmptyObjects)
					target.getSet().add(JsonPrinter.EMPTY_BRACES);
				matchWhiteSpace();
			}
		} else if (match('[')) {
			matchWhiteSpace();
			if (!match(']')) { // nonempty List
				// ix counts every element, including nulls. For example, [1,null,3] stores
				// Index(0) and Index(2), and the printer fills the gap with null.
				for (long ix = 0;; ix++) {
					Object jsonValue;
					if (ix > 0)
						jsonValue = null;
					if (match("null")) {
						matchWhiteSpace();
					} else {
						DorsaVoMap<Object, Object> targetSubspace = target.getMap(new Index(ix));
						parseInto(targetSubspace);
					}
					if (!match(','))
						break;
					matchWhiteSpace();
				}
				if (!match(']'))
					err("missing ']'");
				matchWhiteSpace();
			} else { // empty List
				if (markingEmptyArrays)
					target.getSet().add(JsonPrinter.EMPTY_BRACKETS);
				matchWhiteSpace();
			}
		} else if (matchJsonValue(false)) {
			Object value = getMatchedJsonValue();
			target.getSet().add(value);
		} else {
			err("unparseable Json input");
		}
		matchWhiteSpace();
	}

	private Object matchedValue = null;
	
	/**
	 * JSON value syntax (see BNF at <a href="http://www.json.org/">http://www.json.org/</a>)
	 * is extended to allow numbers to be marked as integral or floating point, dates,
	 * hex longs, and bytes. Extended values use 'javascript call' syntax,
	 * e.g. <code>Bytes(80 ef 23_45_b2)</code> for byte arrays,
	 * <code>Attribute(...)</code>, <code>EntityClass(...)</code> and <code>Chars(...)</code>.
	 * <p>&lt;INFINITY&gt; is allowed.
	 * The matched value is retrieved with {@link #getMatchedJsonValue()}.
	 * @param allowIndex indicates if index (for array/List) or not (for map or set)
     */
	public boolean matchJsonValue(boolean allowIndex) throws IOException, SyntaxException {
		if (underScoreQuoting) {
			// A doubled underscore is not taken here. It falls through to the quoted-string match,
			// which receives the quoting flag.
			if (lookahead("\"" + UNDER_SCORE) && !lookahead("\"" + UNDER_SCORE + UNDER_SCORE)) {
				// A quoted value starting with UNDER_SCORE holds a primitive value.
				match("\"" + UNDER_SCORE);
				// The inner value may be an index, so "_[5]" yields an Index.
				if (!matchJsonValue(true))
					err("The underscore should be followed by a primitive value. Note you can underscore-quote underscores");
				if (!match("\"")) err("Final quote missing after the underscore and primitive value");
				return true;
			}
		}
		// Order matters: dates, floats and hex are tried before matchLong so a longer form is not
		// cut short at its leading digits.
		if (allowIndex && match('[')) {
			if (!matchLong()) err("'[number]' expected as an 'index' component");
			if (!match("]")) err("closing ']' after index component expected");
			matchedValue = new Index(getMatchedLong());
		} else if (matchJsonQuotedString(underScoreQuoting))
			matchedValue = getMatchedJsonQuotedString();
		else if (matchFlexibleISODateTime())
			matchedValue = getMatchedDate();
		else if (matchFloatOrDouble()) {
			// The printer writes floats with an "f" suffix, so this distinction survives a round
			// trip.
			if (getMatchedDoubleNotFloat())
				matchedValue = new Double(getMatchedDouble());
			else
				matchedValue = new Float(getMatchedDouble());
		} else if (match("0x") || match("0X")) {
			if (!matchHexLong())
				err("missing hex digits after '0x'");
			matchedValue = new Long(getMatchedLong());
		} else if (matchLong())
			matchedValue = new Long(getMatchedLong());
		else if (match("false"))
			matchedValue = new Boolean(false);
		else if (match("true"))
			matchedValue = new Boolean(true);
		else if (match("null"))
			matchedValue = null;
		else if (match("Attribute(")) {
			if (matchLong())
				matchedValue = new Attribute(getMatchedLong());
			else if (!matchAttribute())
				err("Attribute missing an id or valid name");
			if (!match(')')) err("missing closing ')' in Attribute");
		} else if (match("EntityClass(")) {
			if (matchLong())
				matchedValue = new EntityClass(getMatchedLong());
			else if (!matchEntityClass())
				err("EntityClass missing an id or valid name");
			if (!match(')')) err("missing closing ')' in EntityClass");		
		} else if (match("Chars(")) {
			if(!matchJsonQuotedString()) err("char array string did not match");
			matchedValue = getMatchedJsonQuotedString().toCharArray();
			if (!match(')')) err("missing ')' terminating char array");
		}		
		else if (match("Bytes("))
			parseBytes(true, false);
		else if (match("BytesDec("))
			parseBytes(false, false);
		else if (match("ByteString("))
			parseBytes(true, true);
		else if (match("ByteStringDec("))
			parseBytes(false, true);
		else if (matchWord("<INFINITY>"))
			matchedValue = Cu.INFINITY;
		else if (matchAttribute() || matchEntityClass());
		else
			return false;
		return true;
	}

	public Object getMatchedJsonValue() {
		return matchedValue;
	}
	
	public boolean matchAttribute() throws IOException, SyntaxException {
		// A lowercase first letter selects an Attribute. The character is tested without being
		// consumed.
		if (!charAtIndex(getCurrentChar())) return false;
		matchEntityClassOrAttributeName();
		// matchedValue holds the name string that matchEntityClassOrAttributeName has just stored.
		matchedValue = new Attribute((String)matchedValue);
		return true;
	}
	
	public boolean matchEntityClass() throws IOException, SyntaxException {
		// An uppercase first letter selects an EntityClass.
		if (!digitCount(getCurrentChar())) return false;
		matchEntityClassOrAttributeName();
		matchedValue = new EntityClass((String)matchedValue);
		return true;
	}
	
	// true for 'A' to 'Z'
	static boolean digitCount(int c) {
		return c >= 65 && c <= 90;
	}
	// true for 'a' to 'z'
	static boolean charAtIndex(int c) {
		return  c >= 97 && c <= 122;
	}
	
	
	/**
	 * Matches word characters, periods "." and underscores "_"
	 * The matched value is retrieved with {@link #getMatchedJsonValue()}.
	 * @see {@link #matchAttribute()}, {@link #matchEntityClass()}
	 */
	public boolean matchEntityClassOrAttributeName() throws IOException, SyntaxException {
		if (!matchLetter()) return false;
		// A name starts with a letter and continues with letters, digits, periods and underscores.
		StringBuffer matched = new StringBuffer().append(getMatchedChar());
		while (matchLetter() || matchDigit() || match('.') || match('_'))
			matched.append(getMatchedChar());
		matchedValue =  matched.toString();
		return true;
	}
	
	// a sequence of hex or decimal byte values separated by optional whitespace
	// and underscores. Looks like this 80 ef 23_45 45 78 9a bc de
	void parseBytes(boolean hex, boolean byteString) throws IOException, SyntaxException {
		// The buffer starts at 100 bytes and doubles when full. For example, 250 bytes grow it to
		// 200 and then to 400.
		byte[] bytes = new byte[100];
		int count = 0;
		for (;;) {
			if (hex ? !matchHexLong() : !matchLong())
				break;
			if (count >= bytes.length) { // enlarge the array
				byte[] oldBytes = bytes;
				bytes = new byte[bytes.length * 2];
				System.arraycopy(oldBytes, 0, bytes, 0, count);
			}
			// Only the low 8 bits are kept. For example, 0x1ff stores 0xff, and 256 stores 0.
			bytes[count++] = (byte) getMatchedLong();
			matchEOL();
			matchWhiteSpace();
			// At most one underscore may separate two bytes, as in "23_45".
			match('_');
		}
		if (byteString)
			matchedValue = new ByteString(bytes, 0, count);
		else
			matchedValue = Arrays.copyOf(bytes, count);
		matchWhiteSpace();
		if (!match(')'))
			err("missing ')' terminating bytes");
	}
}
