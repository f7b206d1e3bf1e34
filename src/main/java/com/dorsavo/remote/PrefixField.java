/*
 * A labeled form field holding a parsed key value, with an optional database-name box beside it.
 * The constructor fills both from request parameters, the setters replace them, and write renders
 * them as a one-row table. Input values are attribute-escaped.
 */
package com.dorsavo.remote;

import com.jaltalio.parsing.Parser;
import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.Cu;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

class PrefixField
{
    final String label;
    final String paramName;
    final Cu value = Cu.alloc();
    /**
     * Whether the request carried the parameter; either setValue makes it true.
     */
    boolean present = true;

    boolean hasDb = false;
    String dbName = "";
    boolean readOnly;

    PrefixField(HttpServletRequest req, String label, String paramName, boolean hasDb) throws SyntaxException
    {
        this.label = label;
        this.paramName = paramName;

        // A missing parameter leaves value empty and present false; a badly formed one throws
        // SyntaxException from parseFromTokens.
        String components = req.getParameter(paramName);
        present = components != null;
        if (components != null)
            value.parseFromTokens(components);

        // The database box uses the parameter name with "-db" added; without hasDb, dbName stays
        // empty and no box is drawn.
        if (hasDb)
        {
            this.hasDb = hasDb;
            String db = req.getParameter(paramName + "-db");
            if (db != null)
                dbName = db;
        }
    }

    void setReadOnly(boolean ro)
    {
        readOnly = ro;
    }

    boolean isPresent()
    {
        return present;
    }

    String getValue()
    {
        return value.toString();
    }

    /**
     * The old contents are cleared before parsing, so the field holds only the new tokens.
     */
    void setValue(String s) throws SyntaxException
    {
        value.clear().parseFromTokens(s);
        present = true;
    }

    void copyValueTo(Cu dst)
    {
        dst.copyFrom(value);
    }

    void setValue(Cu pv)
    {
        value.copyFrom(pv);
        present = true;
    }

    void setDbName(String db)
    {
        dbName = db;
    }

    String getDbName()
    {
        return dbName;
    }

    void write(ServletOutputStream out) throws IOException
    {
        writeField(out, value.toString());
    }

    /**
     * The value is passed in, so a caller can render text other than the stored one.
     */
    void writeField(ServletOutputStream out, String v) throws IOException
    {
        out.println();
        out.println("<!-- labeled prefix " + label + " -->");
        out.println("<table style=\"width: 100%; border: 0px; table-layout: auto;\">");
        out.println("<tr>");
        out.println("<td style=\"width: 8em; white-space: nowrap; border: 0px;\">");
        out.println(label + ": " + "</td>");

        if (hasDb)
        {
            out.print("<td style=\"width: 10em;\">");
            out.print("<input type=\"text\" style=\"border:0px;\"");
            out.print(" id=\"" + paramName + "-db" + "\"");
            out.print(" name=\"" + paramName + "-db" + "\"");
            // readOnly applies only to the database box; the value input is always editable.
            out.print(" value=\"" + Parser.htmlAttributeEscape(dbName) + "\" " +
                      (readOnly ? "readonly" : "") + " >");
            out.println("</input></td>");
        }
        out.println(
            "<td> <input type=\"text\" id=\"" + paramName + "\"" + " name=\"" + paramName + "\"" +
            " style=\"width:100%; border:0px;\"" +
            " value=\"" + Parser.htmlAttributeEscape(v) + "\"" + ">" + "</input></td>");

        out.println("</tr>");
        out.println("</table>" + "<p>");
    }
}
