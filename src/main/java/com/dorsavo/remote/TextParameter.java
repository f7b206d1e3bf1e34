/*
 * Holds one named request parameter with a display label, loads its value from a request and
 * writes it back as a labelled text input. loadParameter must run before getValue or writeInput
 * can see a request value; until then, value is null.
 */
package com.dorsavo.remote;

import com.jaltalio.parsing.Parser;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

class TextParameter
{
    final String name, label;
    String value;
    boolean present;

    TextParameter(String name, String label)
    {
        this.name = name;
        this.label = label;
    }
    
    void loadParameter(HttpServletRequest req)
    {
        value = req.getParameter(name);
        // Records whether the parameter was sent at all; an empty submitted value still counts as
        // present.
        present = value != null;
    }
    
    String getValue()
    {
        return value;
    }
    
    void writeInput(ServletOutputStream out) throws IOException
    {
        // Only the value is attribute-escaped, and a null value renders as an empty input.
        out.println("<span class=\"text\">"+ label+ "</span>"+
            "&nbsp"+
            "<input type=\"text\" id=\"" + name + "\" name=\"" + name + "\" value=\"" +
            Parser.htmlAttributeEscape(value == null ? "" : value) +"\">"+ "</input>");
    }

}
