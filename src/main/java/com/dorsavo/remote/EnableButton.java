/*
 * Renders a named submit button that posts value "true", and on a later request tells whether that
 * button was the one pressed. A disabled button is written with the HTML disabled attribute.
 */
package com.dorsavo.remote;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

class EnableButton
{
    private final String paramName;
    private final String label;
    private boolean enabled = true;

    EnableButton(String paramName, String label)
    {
        this.paramName = paramName;
        this.label = label;
    }

    /**
     * True only when the request carries this button's parameter with the exact value "true",
     * which is what write puts in the button.
     */
    boolean isRequested(HttpServletRequest req)
    {
        return "true".equals(req.getParameter(paramName));
    }

    void setEnabled(boolean yes)
    {
        enabled = yes;
    }

    void write(ServletOutputStream out) throws IOException
    {
        out.println(
            "&nbsp;<button class=\"" + FormInputTypes.BUTTON_TYPE + "\" " +
            " id=\"" + paramName + "\"" +
            " type=\"submit\"" +
            " name=\"" + paramName + "\"" +
            " value=\"true\" " +
            (enabled ? "" : "disabled") +
            ">" + "<span class=\"text\">" + label + "</span></button>");
    }
}
