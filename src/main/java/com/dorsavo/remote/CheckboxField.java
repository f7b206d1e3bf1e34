package com.dorsavo.remote;

import java.io.IOException;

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
   * A missing parameter keeps the current value. Browsers send nothing for an unchecked box, so it
   * then keeps its default. Any value other than exactly "true" unchecks it.
   */
  void readRequest(HttpServletRequest req) {
    String v = req.getParameter(name);
    if (v != null) {
      checked = "true".equals(v);
    }
  }

  void writeTo(ServletOutputStream os) throws IOException {
    // The value "true" is the one readRequest tests for.
    os.println("&nbsp;<input id=\"" + name + "\" name=\"" + name + "\" "
        + "type=\"checkbox\" value=\"true\"" + (checked ? " checked " : "")
        + "><span class=\"text\">" + label + "</span></input>");
  }

  boolean isChecked() {
    return checked;
  }
}
