package com.dorsavo.json;

import com.jaltalio.parsing.Parser;
import com.dorsavo.Attribute;
import com.dorsavo.Cu;
import com.dorsavo.FormattedItemFormatter;
import com.dorsavo.Index;
import com.dorsavo.ItemSpace;
import com.dorsavo.map.db.DorsaVoMap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Supports two formats: Objects and tokens.
 *
 */
public class JsonPrinter {
	/**
	 * Empty braces ('{}') are indicated by this attribute.
	 */
	public static final Attribute EMPTY_BRACES = new Attribute(0L);

	/**
	 * Empty brackets ('[]') are indicated by this attribute.
	 */
	public static final Attribute EMPTY_BRACKETS = new Attribute(1L);
	
	String linePrefix;
	String indentUnit;
	String lineEnd;

	boolean underScoreQuoting;
	
	/**
	 * Whether tokens should be used.
	 */
	boolean useTokenFormat;
	
	boolean htmlEscaping;
	boolean htmlAttributeEscaping;

	
	public JsonPrinter() {
		this(false);
	}
	
	public JsonPrinter(boolean implicitUnderscoreQuoting) {
		underScoreQuoting = implicitUnderscoreQuoting;
	}
	
	public JsonPrinter(boolean implicitUnderscoreQuoting, boolean useTokenFormat) {
		underScoreQuoting = implicitUnderscoreQuoting;
		this.useTokenFormat = useTokenFormat;
	}
	
	public void setHtmlEscaping(boolean htmlEscaping) {
		this.htmlEscaping = htmlEscaping;
	}

	public void setHtmlAttributeEscaping(boolean htmlAttributeEscaping) {
		this.htmlAttributeEscaping = htmlAttributeEscaping;
	}


	
	public void print(OutputStream out, ItemSpace r, int level, String prefix, String unit, String lineEnd) throws IOException
	{
		printItemSpace(new OutputStreamSink(out), r, level, prefix, unit, lineEnd);
	}
	
	public void print(OutputStream out, ItemSpace r) throws IOException
	{
		print(out, r, 0, null, null, null);
	}

	public void print(PrintStream out, ItemSpace r, int level, String prefix, String unit, String lineEnd) throws IOException
	{
		printItemSpace(new PrintStreamSink(out), r, level, prefix, unit, lineEnd);
	}

	public void print(PrintStream out, ItemSpace r) throws IOException
	{
		print(out, r, 0, null, null, null);
	}

	/**
	 * @param out
	 * @param r
	 * @param level
	 * @param prefix added at the start of each indented line, before the indent
	 * @param unit the unit of indentation
	 * @param lineEnd string written between lines instead of a line break
	 * @throws IOException
	 */
	void printItemSpace(Sink out, ItemSpace r, int level, String prefix, String unit, String lineEnd) throws IOException
	{
		// The sinks read these fields from the printer, so they apply for the whole print.
		linePrefix = prefix;
		indentUnit = unit;
		this.lineEnd = lineEnd;
		// Writes the line prefix before the top-level value.
		out.writeIndented("", level);
		printMap(out, new DorsaVoMap<Object,Object>(r), level);
		out.endLine();
	}
	
	/**
	 * Prints a map as JSON: an empty map as null, a map with {@link Index}
	 * keys as an array, a single key with nothing beneath it as a plain value,
	 * and anything else as an object.
	 */
	void printMap(Sink out, DorsaVoMap<Object,Object> t, int level) throws IOException 
	{

		if (t.isEmpty()) {
			out.write("null");
			return;
		}
		Object firstKey = t.firstKey();
		// A marker is checked only as the first key. Any keys after it are not printed.
		if (firstKey.equals(EMPTY_BRACES)) {
			out.write("{}");
			return;
		}
		if (firstKey.equals(EMPTY_BRACKETS)) {
			out.write("[]");
			return;
		}
		
		// The first key alone decides whether the map is printed as an array or as an object.
		boolean isList = firstKey instanceof Index;
			
		if (isList) {
			long lastListIndex = 0;
			out.writeLine("[");
		
			for (Object key : t.keySet())
			{
				// A nonzero lastListIndex means an element is already written and needs a
				// separating comma.
				if (lastListIndex > 0) out.writeLine(",");
				DorsaVoMap<Object,Object> nested = t.getMap(key);
				// missing indexes are written as nulls
				for (; ((Index)key).getIndex() > lastListIndex; lastListIndex++) {
					out.writeIndented("null", level+1);
					out.writeLine(",");
				}
				out.writeIndented("", level + 1);
				printMap(out, nested, level+1);
				// After each element, lastListIndex is one past the key just printed.
				lastListIndex++;
			}
			out.endLine();
			out.writeIndented("]", level);
		} else { // a map
			
			// A lone key with nothing beneath it prints as a plain value. This mirrors how the
			// parser stores a primitive in a set.
			boolean hasHigherSiblingKey = t.higherKey(firstKey) != null;
			boolean hasRepeatablePart = t.get(firstKey) != null;
			boolean useMap = hasHigherSiblingKey || hasRepeatablePart;
			
			if (!useMap) {
				out.write(""+formatValue(firstKey, false));
				return;
			}
			out.writeLine("{");
			long lastListIndex = 0;
			for (Object key : t.keySet()) {
				// Counts keys only to place commas.
				if (lastListIndex++ > 0)
					out.writeLine(",");
				
				// Keys use isKey true so that, with underscore quoting, doubles and booleans come
				// out as quoted strings.
				out.writeIndented(formatValue(key, true) + " : ", level + 1);	
				printMap(out, t.getMap(key), level+1);
			}
			out.endLine();
			out.writeIndented("}", level);
		}	
	}

	/**
	 * Formats a component for output. With underscore quoting, non-string
	 * values are wrapped in quotes after an underscore; doubles and booleans
	 * only when they are keys.
	 */
	String formatValue(/* nullable */ Object value, boolean isKey) {
		if (useTokenFormat) {
			return formatAsToken(value, isKey);
		}

		if (null == value)
			return "null";
		if (value instanceof String) {
			String sval = (String)value;
			// A leading underscore is doubled so the parser reads the string back as a string. For
			// example, "_x" prints as "__x".
			if (underScoreQuoting && sval.startsWith(JsonParser.UNDER_SCORE)) sval = JsonParser.UNDER_SCORE + sval;
			return Parser.formatJSONQuotedString(sval);
		} else if (value instanceof Date) {
			String val =  Parser.formatFlexibleISODateTime((Date) value, false);
			if (underScoreQuoting)
				val = "\""+ JsonParser.UNDER_SCORE + val + "\""; 
			return val;
		} else if (value instanceof Float) {
			// A float always carries "f" so it parses back as a Float rather than a Double.
			if (underScoreQuoting) return "\""+ JsonParser.UNDER_SCORE + value + "f" + "\"";
			else return value.toString() + "f";
		} else if (value instanceof Double) {
			if (underScoreQuoting  && isKey )
				return "\""+ JsonParser.UNDER_SCORE + value + "\"";
			return value.toString();
		} else if (value instanceof Boolean) {
			String val = (((Boolean)value).booleanValue() ? "true" : "false");
			return underScoreQuoting && isKey ? "\"" + JsonParser.UNDER_SCORE + val + "\"" : val;
		} else {
			// The Cu is only needed for formatting and is closed when the block exits.
			try (Cu r = Cu.alloc(value)) {
				StringBuffer sb = new StringBuffer();
				if (underScoreQuoting) sb.append("\"" + JsonParser.UNDER_SCORE);
				FormattedItemFormatter.formatItemWithTokens(r, sb);
				if (underScoreQuoting) sb.append("\"");
				return sb.toString();
			}
		}
	}
	
	/**
	 * Formats a component as a quoted token. Values that are not keys are
	 * written plainly when null, numbers or booleans.
	 */
	String formatAsToken(Object value, boolean isKey) {
		// Keys, and any value that is not null, a number or a boolean, are written as quoted
		// tokens.
		if (!isKey)
			if (null == value)
				return "null";
			else if (value instanceof Number || value instanceof Boolean)
				return value.toString();
		return Parser.formatJSONQuotedString(
				FormattedItemFormatter.formatComponentAsToken(value));
	}

/**
 * Output target that applies the configured HTML escaping.
 */
abstract class Sink
{
	abstract void writeLine(String s) throws IOException;

	abstract void endLine() throws IOException;

	abstract void write(String s) throws IOException;
	
	abstract void writeIndented(String s, int level) throws IOException;
	
	String escape(String s) {
		// HTML escaping takes precedence over attribute escaping.
		if (htmlEscaping)
			return Parser.htmlEscape(s);
		else if (htmlAttributeEscaping)
			return Parser.htmlAttributeEscape(s);
		else
			return s;
	}
}

class PrintStreamSink extends Sink
{
	PrintStream stream;

	public PrintStreamSink(PrintStream out)
	{
		stream = out;
	}
	
	@Override
	public void writeLine(String s) throws IOException
	{
		// A non-null lineEnd replaces the platform line break.
		if (lineEnd != null) {
			stream.print(escape(s));
			stream.print(escape(lineEnd));
		} else
			stream.println(escape(s));
	}

	@Override
	public void endLine() throws IOException
	{
		if (lineEnd != null)
			stream.print(escape(lineEnd));
		else
			stream.println();
	}

	@Override
	public void write(String s) throws IOException
	{
		stream.print(escape(s));
	}

	@Override
	void writeIndented(String s, int level)
	{
		if (linePrefix != null) stream.print(escape(linePrefix));
		// Indentation defaults to four spaces per level when no unit is given.
		for (int i = 0; i < level; i++) stream.print(indentUnit == null ? "    " : escape(indentUnit));
		stream.print(escape(s));
	}
}

class OutputStreamSink extends Sink
{
	OutputStream stream;

	public OutputStreamSink(OutputStream stream)
	{
		this.stream = stream;
	}
	
	@Override
	public void write(String s) throws IOException
	{
		s = escape(s);
		// characters are written as UTF-8
		stream.write(s.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void endLine() throws IOException
	{
		if (lineEnd != null)
			write(lineEnd);
		else
			write("\n");
	}

	@Override
	public void writeIndented(String s, int level) throws IOException 
	{
		if (linePrefix != null) write(linePrefix);
		for (int i = 0; i < level; i++) write(indentUnit == null ? "    " : indentUnit);
		write(s);
	}
	
	@Override
	void writeLine(String s) throws IOException
	{
		write(s);
		endLine();
	}
}


}
