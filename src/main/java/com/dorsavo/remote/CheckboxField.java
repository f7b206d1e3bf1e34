package com.dorsavo.remote;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

// check box with boolean value

class CheckboxField {
  private final String name;
  private final String label;
  private boolean checked;

  CheckboxField(String name, String label, boolean defaultChecked) {
    this.name = name;
    this.label = label;
    this.checked = defaultChecked;
  }

  /**
   * A missing parameter keeps the current value. writeTo also sends a hidden "false" under the same
   * name, so an unchecked box still arrives. The box is checked only if some value is exactly "true".
   */
  void readRequest(HttpServletRequest req) {
    String[] v = req.getParameterValues(name);
    if (v != null) {
      checked = Arrays.asList(v).contains("true");
    }
  }

  void writeTo(ServletOutputStream os) throws IOException {
    // The value "true" is the one readRequest tests for.
    os.println("&nbsp;<input id=\"" + name + "\" name=\"" + name + "\" "
        + "type=\"checkbox\" value=\"true\"" + (checked ? " checked " : "")
        + "><span class=\"text\">" + label + "</span></input>");
    os.println("<input type=\"hidden\" name=\"" + name + "\" value=\"false\">");
  }

  boolean isChecked() {
    return checked;
  }
}
