/*
 * Builds the admin HTML form that grants or removes a permission for a role on a database. The
 * constructor loads the role, permission and database inputs and the enable control from one
 * request, and writeForm prints them as a POST form. Both action buttons take their enabled state
 * from that control, so building from the request must come before writeForm.
 */
package com.dorsavo.remote;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

class AdminGrantsForm {
  TextParameter roleName = new TextParameter("admin-grants-role-name", "Role Name");
  TextParameter permission = new TextParameter("admin-grants-permission", "Permission");
  TextParameter database = new TextParameter("admin-grants-database", "Database");
  EnableButton addGrantButton = new EnableButton
      ("admin-grants-add-grant", "Grant Permission to Role on Database");
  EnableButton removeGrantButton = new EnableButton
      ("admin-grants-remove-grant", "Remove grant");
  EnableChangesControl enableButton = new EnableChangesControl
      ("admin-grants-enable-button", false);

  AdminGrantsForm(HttpServletRequest req) {
    roleName.loadParameter(req);
    permission.loadParameter(req);
    database.loadParameter(req);
    enableButton.readRequest(req);
  }

  void setButtonsEnabled(boolean enable) {
    addGrantButton.setEnabled(enable);
    removeGrantButton.setEnabled(enable);
  }

  void writeForm(ServletOutputStream out) throws IOException {
    out.println("<p>");
    out.println("<form action=\"\" method=\"post\" id=\"admin-grants\">");
    // Runs before the two buttons are written, so they show the control's state from the request.
    setButtonsEnabled(enableButton.isEnabled());
    roleName.writeInput(out);
    permission.writeInput(out);
    database.writeInput(out);
    out.println("<p>");
    out.println("<p>");
    addGrantButton.write(out);
    removeGrantButton.write(out);
    enableButton.write(out);
    // Every post carries action=admin-grants.
    out.println("<input type=\"hidden\" name=\"action\" value=\"admin-grants\"/>");
    out.println("</form>");
  }
}
