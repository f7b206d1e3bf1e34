/*
 * Holds one line of text and renders it in a span with a yellow background when highlighted, or
 * white when not. Each setter replaces both the text and the flag, so the last call decides the
 * colour.
 */
package com.dorsavo.remote;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

class HighlightedText
{
    String text = "";
    boolean highlighted;

    void setText(String s)
    {
        text = s;
        highlighted = false;
    }

    void setHighlightedText(String s)
    {
        text = s;
        highlighted = true;
    }

    void write(ServletOutputStream out) throws IOException
    {
        out.println("<span class=\"text\" style=\"background-color: " + (highlighted
                                                                        ?
                                                                        "yellow"
                                                                        :
                                                                        "white") + ";\">" +
                    text +
                    "</span>");
    }
}
