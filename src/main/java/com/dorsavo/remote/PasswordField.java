/*
 * Text parameter that writes its input as an HTML password box, so the browser masks typed
 * characters.
 */
package com.dorsavo.remote;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

class PasswordField extends TextParameter {
    PasswordField(String label, String name) {
        super(label, name);
    }

    @Override
    void writeInput(ServletOutputStream stream) throws IOException {
        stream.println("<span class=\"text\">" + label + "</span>&nbsp" +
                "<input type=\"password\" id=\""+name+"\" name=\""+name+"\">"+
                "</input>");
    }
}
