/*
 * Models an HTML radio button set. write emits one input per option and marks the selected index
 * checked. applyRequest maps the submitted parameter back to an index, and toString returns the
 * selected option's value.
 */
package com.dorsavo.remote;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Class RadioGroup - an HTML "radio" collection of options
 */
class RadioGroup {
    final RadioOption[] options;
    final String name;
    /**
     * Starts at 0, so the first option is selected until a request selects another.
     */
    int selectedIndex;

    static class RadioOption {
        final String value;
        final String label;

        RadioOption(final String value, final String label) {
            this.value=value;
            this.label=label;
        }
    }

    RadioGroup(final String name, final RadioOption... options) {
        this.name = name;
        this.options = options;
    }

    void write(final ServletOutputStream w) throws IOException {
        for (int i=0; i<options.length; i++) {
            w.println("<input class=\""+FormInputTypes.RADIO_TYPE+"\" type=\"radio\" name=\"" + name + "\" " +
                      "value=\"" + options[i].value + "\"" +
                      (selectedIndex == i ? " checked=\"checked\"" : "") + ">" +
                      "<span class=\"text\">" + options[i].label + "</span>" + "</input>");
        }
    }

    int indexOf(final String s) {
        for (int i=0; i<options.length; i++) {
            if (s.equals(options[i].value))
                return i;
        }
        // An unknown value falls back to index 0, selecting the first option rather than none.
        return 0;
    }

    @Override

    public String toString() {
        for (int i=0; i<options.length; i++) {
            if (selectedIndex == i)
                return options[i].value;
        }
        // Reached only when selectedIndex is outside the options, for example when there are no
        // options.
        return "null";
    }

    void applyRequest(final HttpServletRequest request) {
        final String s = request.getParameter(name);
        // A missing parameter keeps the current selection.
        if (s != null)
            selectedIndex = indexOf(s);
    }
}
