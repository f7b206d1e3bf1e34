/*
 * Runs XMLParser over in-memory strings. The first test reads a web.xml-style document step by
 * step: its header, a DOCTYPE, a skipped nested element and a servlet's text elements. The second
 * reads an element whose text mixes a CDATA section with plain text.
 */
package com.jaltalio.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

public class XMLParserTest {

    /** The steps DorsaVoHttpServer.loadWebXml takes, with a DOCTYPE and an element it skips. */
    @Test
    public void webXmlWithDocTypeAndUnknownElementReadsToTheEnd() throws Exception {
        XMLParser parser = new XMLParser(new StringReader(
            "<?xml version=\"1.0\"?>\n<!DOCTYPE web-app>\n<web-app>\n"
            + "<welcome-file-list><welcome-file>index.html</welcome-file></welcome-file-list>\n"
            + "<servlet><servlet-name>data</servlet-name><servlet-class>x.Data</servlet-class></servlet>\n"
            + "</web-app>\n"));
        assertTrue(parser.matchXMLHeader());
        assertTrue(parser.matchDOCType());
        assertTrue(parser.requiredContentTag("web-app"));
        // matchAnyNestableTag consumes the whole welcome-file-list, children included, so the next
        // required tag is servlet.
        assertTrue(parser.matchAnyNestableTag());
        assertTrue(parser.requiredContentTag("servlet"));
        assertEquals("data", parser.stringElement("servlet-name"));
        assertEquals("x.Data", parser.stringElement("servlet-class"));
        assertTrue(parser.endTag("servlet"));
        assertTrue(parser.endTag("web-app"));
    }

    @Test
    public void textAfterACDataSectionIsReadWhole() throws Exception {
        XMLParser parser = new XMLParser(new StringReader("<a><![CDATA[x<y]]>z</a>"));
        // The CDATA content "x<y" keeps its "<" as text, and the following "z" is appended to give
        // one string.
        assertEquals("x<yz", parser.stringElement("a"));
    }
}
