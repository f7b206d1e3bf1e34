/*
 * Builds the admin HTML form that adds a role to a user or removes it. The constructor loads the
 * role name, user name and enable control from a request, and writeForm prints them with two
 * action buttons as a POST form. The buttons' enabled state comes from the control through
 * setButtonsEnabled, called before they are written.
 */
package com.dorsavo.remote;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

class AdminRolesForm {
  TextParameter roleName = new TextParameter("admin-roles-role-name", "Role Name");
  TextParameter userName = new TextParameter("admin-roles-user-name", "User Name");
  EnableButton addRoleUserButton = new EnableButton
      ("admin-roles-add-role-user", "Add Role to User");
  EnableButton removeRoleUserButton = new EnableButton
      ("admin-roles-remove-role-user", "Remove Role from User");
  EnableChangesControl enableButton = new EnableChangesControl
      ("admin-roles-enable-button", false);

  AdminRolesForm(HttpServletRequest req) {
    roleName.loadParameter(req);
    userName.loadParameter(req);
    enableButton.readRequest(req);
  }

  void setButtonsEnabled(boolean enable) {
    addRoleUserButton.setEnabled(enable);
    removeRoleUserButton.setEnabled(enable);
  }

  void writeForm(ServletOutputStream out) throws IOException {
    out.println("<p>");
    out.println("<form action=\"\" method=\"post\" id=\"admin-roles\">");
    setButtonsEnabled(enableButton.isEnabled());
    roleName.writeInput(out);
    userName.writeInput(out);
    out.println("<p>");
    out.println("<p>");
    addRoleUserButton.write(out);
    removeRoleUserButton.write(out);
    enableButton.write(out);
    // Every post carries action=admin-roles, matching the admin-roles- prefix of the field names.
    out.println("<input type=\"hidden\" name=\"action\" value=\"admin-roles\"/>");
    out.println("</form>");
  }
}
