package com.jaltalio.parsing;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * This class has methods for matching the constructs of XML
 * described in the XML 1.0 specification.
 */
public class XMLParser extends Parser
    {
    /**
     * Whether the last tag matched by matchAnyTag() was an opening tag
     * rather than an empty element.
     */
    public boolean matchedOpeningTag;

    public XMLParser(Reader reader)
        {
        super(reader);
        }

    public XMLParser(InputStream istr)
        {
        super(istr);
        }

    /**
     * Match the first line of an XML File.
     */
    public boolean matchXMLHeader() throws IOException,
            SyntaxException, SyntaxException
        {
        // Comments and whitespace before "<?" are consumed even when false is returned.
        commentedSpaces();
        if (!match("<?"))
            return false;
        matchWhiteSpace();
        if (!match("xml"))
            {
            err("expecting 'xml'");
            }
        matchWhiteSpace();

        // read version & other attributes
        while (true)
            {
            // Attributes may come in any order; version is checked against "1.0" each time it
            // appears.
            if (att("version", null))
                {
                if (!"1.0".equals(matchedAtt))
                    err("Must be XML version 1.0: version found: '" + matchedAtt + "'");
                continue;
                }
            // att(null, null) takes any identifier, so encoding or unknown attributes pass; the
            // loop ends when no identifier follows.
            if (!att("standalone", null) && !att(null, null))
                break;
            }

        matchWhiteSpace();
        if (!match("?>"))
            {
            err("expecting '?>'");
            }
        commentedSpaces();
        return true;
        }

    /**
     * Match the DOCTYPE tag, but don't bother with the content.
     */
    public boolean matchDOCType() throws IOException,
            SyntaxException, SyntaxException
        {
        if (!match("<!DOCTYPE"))
            return false;
        int ch;
        // Skips to the first '>' with no tracking of brackets or quotes.
        while (true)
            {
            ch = matchAnyChar();
            if (ch == '>')
                break;
            else if (ch == -1)
                err("EOF in DOCTYPE");
            }
        commentedSpaces();
        return true;
        }

    /**
     * Match the next tag.
     */
    public boolean tag(String name) throws IOException,
            SyntaxException, SyntaxException
        {
        if (getCurrentChar() != '<')
            return false;
        // The mark lets a name mismatch restore the '<' so another tag test can run.
        int tm = markForBackup();
        // nextChar() consumes '<' and returns what follows; a value of 32 or less allows
        // whitespace before the name.
        if (nextChar() <= 32)
            matchWhiteSpace();
        if (!matchId(name))
            {
            backup(tm);
            return false;
            }
        matchWhiteSpace();
        unmarkForBackup(tm);
        return true;
        }

    /**
     * Match a tag with any attributes, followed by the closing of a tag
     * that requires a body.
     */
    public boolean requiredContentTag(String name) throws IOException,
            SyntaxException
        {
        if (!tag(name))
            return false;
        // Every attribute is consumed; only the last value stays in matchedAtt.
        while (att(null, null))
            ;
        requiredContent(name);
        return true;
        }

    /**
     * Match the closing type of tag as '>'.
     */
    public boolean optionalContentTag(String name) throws IOException,
            SyntaxException
        {
        // True after '>', false after "/>", so the caller knows whether a body follows.
        boolean result = true;
        if (match('/'))
            {
            result = false;
            matchWhiteSpace();
            if (!match('>'))
                {
                err("Missing ending '>' after '/' for tag "
                + name);
                }
            }
        else if (!match('>'))
            {
            err("Missing closing '>' for tag " + name);
            }
        commentedSpaces();
        return result;
        }

    /**
     * Match the closing of tag that requires a body.
     */
    public void requiredContent(String name) throws IOException,
            SyntaxException
        {
        if (match('/'))
            {
            err("tag " + name + " must not be empty");
            }
        matchWhiteSpace();
        if (!match('>'))
            {
            err("Missing closing '>' for tag " + name);
            }
        commentedSpaces();
        }

    /**
     * Match the closing of tag that requires an empty body.
     */
    public void empty(String name) throws IOException, SyntaxException
        {
        if (!match('/'))
            {
            err("Element must be empty: " + name);
            }
        matchWhiteSpace();
        if (!match('>'))
            {
            err("Missing ending '>' after '/' for tag " + name);
            }
        commentedSpaces();
        }

    /**
     * Match a closing tag with no content marker.
     */
    public boolean endTag(String s) throws IOException, SyntaxException
        {
        // Backing up restores both '<' and '/' when this is not a closing tag.
        int tm = markForBackup();
        if (!match('<'))
            {
            backup(tm);
            return false;
            }
        matchWhiteSpace();
        if (!match('/'))
            {
            backup(tm);
            return false;
            }
        // Once "</" is seen, a wrong name becomes an error instead of a false return.
        unmarkForBackup(tm);
        matchWhiteSpace();
        if (!match(s))
            {
            err("Improperly nested tags: " + s);
            }
        matchWhiteSpace();
        if (!match('>'))
            {
            err("Missing '>' in closing tag: " + s);
            }
        commentedSpaces();
        return true;
        }

    /**
     * Match a tag and store its name in currentTagName.
     */
    public boolean matchAnyTag() throws IOException, SyntaxException
        {
        // Cleared first so a false return leaves no stale name.
        currentTagName = null;
        if (!match('<'))
            return false;

        matchWhiteSpace();

        if (!matchAnyId())
            {
            err("no tag name in element");
            }
        currentTagName = matchedId;

        // Set before the attributes; a "/>" ending clears it.
        matchedOpeningTag = true;

        while (matchAnyAtt())
            ;

        if (match("/>"))
            {
            matchedOpeningTag = false;
            }
        else if (!match('>'))
            {
            err("no closing '>' in tag");
            }

        commentedSpaces();

        return true;
        }

    /**
     * Match a tag, avoiding closing tags.
     */
    public boolean matchAnyOpeningTag() throws IOException, SyntaxException
        {
        // Checked before match('<') so a closing tag's '<' is never consumed here.
        if (lookahead("</"))
            return false;
        if (!match('<'))
            return false;

        matchWhiteSpace();

        if (!matchAnyId())
            {
            err("no tag name in element");
            }
        currentTagName = matchedId;
        matchedOpeningTag = true;

        // Only whitespace may sit between the name and '>'; attributes are not read here.
        matchWhiteSpace();
        if (!match('>'))
            {
            err("no closing '>' in tag");
            }
        commentedSpaces();
        return true;
        }

    /**
     * Match this exact closing tag.
     */
    public boolean matchClosingTag(String tagName) throws IOException,
            SyntaxException
        {
        if (!match("</"))
            return false;

        matchWhiteSpace();

        if (!matchAnyId())
            {
            err("no tag name in element");
            }

        matchWhiteSpace();
        if (!match('>'))
            {
            err("no closing '>' in tag");
            }
        // fillBuffer() returns the matchedId set by matchAnyId() just above.
        String id = fillBuffer();

        if (!id.equals(tagName))
            err("closing id did not match: expected '"
                    + tagName + "' but found '" + id + "'");
        commentedSpaces();
        return true;
        }

    /**
     * Match a generic nestable tag or container, including the CDATA and
     * nested tags within it and its closing tag.
     */
    public boolean matchAnyNestableTag() throws IOException, SyntaxException
        {
        if (!matchAnyOpeningTag())
            return false;

        if (!matchedOpeningTag)
            return true;

        String name = getCurrentTagName();
        cData();
        // Each nested element is followed by its trailing character data, so text and children may
        // interleave.
        while (matchAnyNestableTag())
            cData();
        cData();

        if (!matchClosingTag(name))
            err("unmatched closing tag: '" + name);
        commentedSpaces();
        return true;
        }

    /**
     * Match any attribute. Must match a "=" sign before the value.
     */
    public boolean matchAnyAtt() throws IOException, SyntaxException
        {
        if (!matchAnyId())
            return false;

        matchWhiteSpace();
        if (!match('='))
            {
            err("Missing '=' for attribute");
            }

        matchWhiteSpace();
        // With no quote after '=', no value is read and matchedAtt keeps its earlier value.
        if (match('"'))
            {
            matchedAtt = attributeCData(false);
            if (!match('"'))
                {
                err("missing '\"' after cdata");
                }
            }
        else if (match('\''))
            {
            matchedAtt = attributeCData(true);
            if (!match('\''))
                {
                err("missing '\"' after cdata");
                }
            }

        commentedSpaces();
        return true;
        }

    /**
     * The last attribute that was matched.
     */
    public String matchedAtt = null;

    /**
     * Must Match a " =" sign before the value.
     * Unquoted attributes are not supported yet.
     */
    public boolean att(String name, String value)
            throws IOException, SyntaxException
        {
        // A null name accepts any identifier.
        if (name == null)
            {
            if (!matchAnyId())
                return false;
            }
        else if (!matchId(name))
            return false;

        // A non-null value means this attribute was already seen, so a second occurrence is
        // reported.
        if (value != null)
            {
            err("duplicate value for att \""
                    + name + "\"");
            }

        matchWhiteSpace();

        if (!match('='))
            {
            err("Missing '=' for attribute " + name);
            }

        matchWhiteSpace();

        if (match('"'))
            {
            matchedAtt = attributeCData(false);
            if (!match('"'))
                {
                err("missing '\"' after cdata");
                }
            }
        else if (match('\''))
            {
            matchedAtt = attributeCData(true);
            if (!match('\''))
                {
                err("missing '\"' after cdata");
                }
            }

        commentedSpaces();
        return true;
        }

    /**
     * Match an optional element of form: <name> longnumber </name>
     * Returns defaultValue if the element is not there.
     */
    public long longElement(String name, long defaultValue)
            throws IOException, SyntaxException
        {
        long result = defaultValue;
        // When the tag is absent nothing is consumed and defaultValue comes back.
        if (!tag(name))
            return result;
        requiredContent(name);
        if (!matchLong())
            err("integer expected");
        endTag(name);
        return getMatchedLong();
        }

    /**
     * returns true if att matched.
     */
    public boolean longAtt(String name, long defaultValue, long value)
            throws IOException, SyntaxException
        {
        if (!matchId(name))
            return false;

        // defaultValue marks "not yet seen": with default -1 and value -1 the attribute is new,
        // any other value means a repeat.
        if (value != defaultValue)
            {
            err("duplicate value for att \""
                    + name + "\"");
            }

        matchWhiteSpace();

        if (!match('='))
            {
            err("Missing '=' for attribute " + name);
            }

        matchWhiteSpace();

        if (!match('"'))
            {
            err("Missing '\"' for attribute " + name);
            }

        matchWhiteSpace();
        // The number is not returned here; it is left for getMatchedLong(), as in longElement().
        matchLong();
        matchWhiteSpace();
        if (!match('"'))
            {
            err("missing '\"' after cdata for long attribute");
            }
        commentedSpaces();
        return true;
        }

    /**
     * Match an element of pattern <id> ...string... </id>.
     * This is match an optional element of form <name> contents </name
     * Returns contents if matched, or null if not.
     * Note that this does not "clean" whitespace.
     */
    public String stringElement(String name)
            throws IOException, SyntaxException
        {
        if (!tag(name))
            return null;
        requiredContent(name);
        // Whitespace is kept, entities are decoded, CDATA sections are copied raw and comments are
        // dropped.
        String result = cData();
        endTag(name);
        return result;
        }

    /**
     * This is a keyword.  Don't match it if there is some other character
     * continuing it like "ab".
     */
    public boolean matchId(String s)
            throws IOException, SyntaxException
        {
        // An empty s throws StringIndexOutOfBoundsException from charAt(0).
        if (getCurrentChar() != s.charAt(0))
            return false;
        int tm = markForBackup();
        int ch = nextChar();
        int l = s.length();
        for (int i = 1; i < l; i++)
            {
            if (ch != s.charAt(i))
                {
                backup(tm);
                return false;
                }
            ch = nextChar();
            }
        if (isIdChar((char) ch))
            {
            backup(tm);
            return false;
            }
        unmarkForBackup(tm);
        return true;
        }

    /**
     * Get the identifier of the last matchAnyId operation.
     */
    String fillBuffer()
        {
        return matchedId;
        }

    /**
     * What tag name was last matched.
     */
    String currentTagName;

    /**
     * current tag name
     */
    String getCurrentTagName()
        {
        return currentTagName;
        }

    /**
     * The last matchId that was matched or null.
     */
    String matchedId;

    /**
     * Match a non-space identifier. If there is a match, then return it in
     * matchedId.
     */
    public boolean matchAnyId()
            throws IOException, SyntaxException
        {
        StringBuffer sb = new StringBuffer();
        matchedId = null;

        if (!isIdChar((char) getCurrentChar()))
            return false;

        sb.append((char) getCurrentChar());
        nextChar();
        while (isIdChar((char) getCurrentChar()))
            {
            sb.append((char) getCurrentChar());
            nextChar();
            }
        matchedId = sb.toString();
        return true;
        }

    /**
     * Characters that legally occur within an identifier. For XML, these are
     * A-Z a-z 0-9 . : and -
     */
    protected boolean isIdChar(char ch)
        {
        // ASCII only; '_' is excluded, and a digit may start an identifier.
        return (ch >= 'a' && ch <= 'z')
                || (ch >= 'A' && ch <= 'Z')
                || (ch >= '0' && ch <= '9')
                || ch == '.'
                || ch == ':'
                || ch == '-';
        }

    /**
     * Match attribute CDATA up to, but not including, the closing quote.
     */
    public String attributeCData(boolean isApos) throws IOException,
            SyntaxException
        {
        StringBuffer sb = new StringBuffer();
        // The closing quote is left for the caller to match; the other quote kind is kept as
        // content.
        int ch = getCurrentChar();
        for (; ; )
            {
            if (ch == -1)
                {
                err("EOF inside attribute CDATA");
                }
            else if (ch == '\'' && isApos || ch == '"' && !isApos)
                {
                break;
                }
            else if (ch == '&')
                {
                sb.append(predefinedCharacterEntity());
                // The entity parser leaves the position after ';', so the current character is
                // read, not the next.
                ch = getCurrentChar();
                }
            else
                {
                sb.append((char) ch);
                ch = nextChar();
                }
            }
        return sb.toString();
        }

    /**
     * Match CDATA between elements. This also handles the XML CDATA marked
     * sections. Returns the actual CDATA.
     */
    public String cData()
            throws IOException, SyntaxException
        {
        StringBuffer sb = new StringBuffer();
        int ch = getCurrentChar();
        while (true)
            {
            // Text must be followed by a '<'; reaching EOF here is reported.
            if (ch == -1)
                {
                err("EOF inside PCDATA section");
                }
            if (ch == '&')
                {
                sb.append(predefinedCharacterEntity());
                ch = getCurrentChar();
                }
            else if (ch == '<' && match("<![CDATA["))
                {
                // CDATA section
                ch = getCurrentChar();
                while (true)
                    {
                    // Inside a CDATA section entities are not decoded; characters are appended
                    // until "]]>".
                    if (match("]]>"))
                        break;
                    if (ch == -1)
                        {
                        err("EOF inside PCDATA section");
                        }
                    sb.append((char) ch);
                    ch = nextChar();
                    }
                ch = getCurrentChar();
                }
            else if (ch == '<')
                {
                // A comment is skipped and the text continues, but comment() also eats the
                // whitespace after it. Any other '<' ends the data and is left unconsumed.
                if (comment())
                    ch = getCurrentChar();
                else
                    break;
                }
            else
                {
                sb.append((char) ch);
                ch = nextChar();
                }
            }
        return sb.toString();
        }

    /**
     * Match escape sequences for predefined XML character entities for
     * inclusion within attributes and CDATA.
     */
    public char predefinedCharacterEntity()
            throws IOException, SyntaxException
        {
        if (getCurrentChar() != '&')
            err("internal error: " + "assumed at an '&'");
        // This consumes the '&'.
        int ch = nextChar();
        if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z')
            {
            // match() consumes the name and its ';', so "&amp;" yields '&' with the position after
            // ';'.
            if (match("amp;"))
                return '&';
            else if (match("apos;"))
                return '\'';
            else if (match("quot;"))
                return '"';
            else if (match("lt;"))
                return '<';
            else if (match("gt;"))
                return '>';
            else
                err("unrecognized entity");
            }
        else if (ch >= '0' && ch <= '9')
            {
            err("decimal character entities not implemented");
            }
        else if (ch == '#')
            {
            err("hex character entities not implemented");
            }
        else if (ch == -1)
            {
            err("EOF inside character entity");
            }
        else
            err("bad entity");
        return (char) 0;
        }

    /**
     * Match <!-- --> style comments and spaces as well as contiguous mixtures of
     * comments and spaces.
     */
    public void commentedSpaces() throws IOException, SyntaxException
        {
        int ch = getCurrentChar();
        // Quick exit when the current character is neither '<' nor whitespace or control (32 or
        // less); EOF (-1) falls through to the loop.
        if (ch != '<' && ch > 32)
            return;
        while (comment() || matchWhiteSpace())
            ;
        }

    /**
     * Match an XML <!-- --> style comment.
     */
    public boolean comment() throws IOException, SyntaxException
        {
        if (!match("<!--"))
            return false;
        // An unterminated comment ends at EOF and still returns true.
        while (!match("-->"))
            {
            if (nextChar() == -1)
                break;
            }
        matchWhiteSpace();
        return true;
        }

    /**
     * Return the string with the predefined XML character entities quoted.
     *
     * @param s            source string
     * @param isAttribute which part of the grammar is it for?
     *                     XML
     * @return quoted string
     */
    public static String quotePredefinedEntities(String s, boolean isAttribute)
        {
        // The first pass returns s itself when nothing needs quoting, with no copy.
        int l = s.length();
        int i = 0;
        for (i = 0; i < l; i++)
            {
            char ch = s.charAt(i);
            if (ch == '<'
                    || ch == '>'
                    || ch == '"'
                    || ch == '&'
                    || ch == '\'')
                break;
            }

        if (i == l)
            return s;

        // The extra 15 chars leave room for a few expansions, e.g. "a<b" (3) becomes "a&lt;b" (6).
        StringBuffer sb = new StringBuffer(l+15);
        for (i = 0; i < l; i++)
            {
            char ch = s.charAt(i);
            switch (ch)
                {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    // In attribute mode '"' is kept and '\'' escaped, so "it's" becomes
                    // "it&apos;s"; in text mode the reverse holds, so "say \"hi\"" becomes "say
                    // &quot;hi&quot;".
                    if (isAttribute)
                        sb.append('"');
                    else
                        sb.append("&quot;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '\'':
                    if (isAttribute)
                        sb.append("&apos;");
                    else
                        sb.append('\'');
                    break;
                default:
                    sb.append(ch);
                }
            }
        return sb.toString();
        }
    }
