/*
 * Renders fixed text inside a span with the text class, written exactly as given.
 */
package com.dorsavo.remote;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

class TextLabel
{
    String text = "";

    TextLabel(String text)
    {
        this.text = text;
    }

    void write(ServletOutputStream out) throws IOException
    {
        out.println(
            "<span class=\"text\">" +
            text +
            "</span>");
    }
}
