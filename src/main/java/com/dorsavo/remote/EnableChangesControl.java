/*
 * Pairs an "Enable Changes" checkbox with a submit button, both named from one base name. The
 * caller reads the request into the checkbox and then asks isEnabled; write outputs the checkbox
 * before the button.
 */
package com.dorsavo.remote;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

class EnableChangesControl
{
    CheckboxField enableCheckbox;
    EnableButton enableButton;

    /**
     * Example: name "x" gives parameters "x-enable-checkbox" and "x-enable-button".
     */
    EnableChangesControl(String name, boolean enab)
    {
        enableCheckbox = new CheckboxField(name + "-enable-checkbox", "Enable Changes", enab);
        enableButton = new EnableButton(name + "-enable-button", "Set Enable Changes");
    }

    boolean isEnabled()
    {
        return enableCheckbox.isChecked();
    }

    void readRequest(HttpServletRequest req)
    {
        enableCheckbox.readRequest(req);
    }

    void write(ServletOutputStream out) throws IOException
    {
        enableCheckbox.writeTo(out);
        enableButton.write(out);
    }
}
