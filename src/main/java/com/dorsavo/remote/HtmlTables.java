/*
 * Writes simple HTML tables to a servlet stream: a header row, then data rows, then the closing
 * tag, in that order. Header text and writeRow cells are written as given, while writeEscapedRow
 * HTML-escapes each cell, so callers choose the behaviour row by row.
 */
package com.dorsavo.remote;

import com.jaltalio.parsing.Parser;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

class HtmlTables
{
    /**
     * Opens the table and writes one styled header cell per argument; the table stays open for the
     * rows that follow.
     */
    static void writeTableHeader(ServletOutputStream out, String ... colHeaders) throws IOException
    {
        out.println("<table class=\"text\" border=\"1\">");
        out.println("<tr style=\"color: white; background: #4488ff;\">");
        for( String colHeader : colHeaders)
            out.println("<th>"+ colHeader+"</th>");        
        out.println("</tr>");
    }

    static void writeEscapedRow(ServletOutputStream out, String ... cols) throws IOException
    {
        out.println("<tr>");
        for( String col : cols )
            out.println("<td>"+Parser.htmlEscape(col)+"</td>");
        out.println("</tr>");
    }

    /**
     * Callers must escape text cells themselves; this is used where a cell contains markup such as
     * a link.
     */
    static void writeRow(ServletOutputStream out, String ... cols) throws IOException
    {
        out.println("<tr>");
        for( String col : cols )
            out.println("<td>"+col+"</td>");
        out.println("</tr>");
    }
    
    static void writeTableEnd(ServletOutputStream out) throws IOException
    {
        out.println("</table>");
    }
}
