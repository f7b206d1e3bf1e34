/*
 * Builds the admin HTML form for databases. The constructor reads the name, URL, owner, writeable
 * checkbox and enable control from the request. writeForm prints the three text inputs, five
 * action buttons and the enable control as a POST form, setting the buttons' enabled state from
 * that control just before writing them.
 */
package com.dorsavo.remote;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

class AdminDatabasesForm {
  TextParameter databaseName = new TextParameter("admin-databases-database-name", "Database Name (like 'x/y')");
  TextParameter databaseUrl = new TextParameter("admin-databases-database-url", "Database URL (like 'file:..' or 'https:..)'");
  TextParameter ownerUser = new TextParameter("admin-databases-user-name", "Owner User");
  CheckboxField writeable = new CheckboxField("admin-databases-is-writeable", "Writeable", false);
  EnableButton createDatabaseFileButton = new EnableButton
      ("admin-databases-create-database-file", "Create Database File");
  EnableButton deleteDatabaseFileButton = new EnableButton
      ("admin-databases-delete-database-file", "Delete Database File");
  EnableButton setDatabaseUrlButton = new EnableButton
      ("admin-databases-set-database-url", "Set Database URL");
  EnableButton forgetDatabaseButton = new EnableButton
      ("admin-databases-forget-database", "Forget Database");
  EnableButton setOwnerButton = new EnableButton
      ("admin-databases-set-database-owner", "Set Owner of Database");
  EnableChangesControl enableButton = new EnableChangesControl
      ("admin-databases-enable-button", false);
  EnableButton setWriteabilityButton = new EnableButton("set-writeability", "Set Writeability");

  void setButtonsEnabled(boolean enable) {
    createDatabaseFileButton.setEnabled(enable);
    deleteDatabaseFileButton.setEnabled(enable);
    setDatabaseUrlButton.setEnabled(enable);
    setOwnerButton.setEnabled(enable);
    forgetDatabaseButton.setEnabled(enable);
    setWriteabilityButton.setEnabled(enable);
  }

  AdminDatabasesForm(HttpServletRequest req) {
    // A request without this parameter leaves writeable at its default false; CheckboxField reads
    // it as checked only when some posted value is exactly "true".
    writeable.readRequest(req);
    databaseName.loadParameter(req);
    databaseUrl.loadParameter(req);
    ownerUser.loadParameter(req);
    enableButton.readRequest(req);
  }

  void writeForm(ServletOutputStream out) throws IOException {
    // An empty action posts the form back to the page's own URL.
    out.println("<form action=\"\" method=\"post\" id=\"admin-databases\">");
    databaseName.writeInput(out);
    databaseUrl.writeInput(out);
    ownerUser.writeInput(out);
    out.println("<p>");
    // Must come before the button writes below, so they reflect the enable control read in the
    // constructor.
    setButtonsEnabled(enableButton.isEnabled());
    createDatabaseFileButton.write(out);
    deleteDatabaseFileButton.write(out);
    setDatabaseUrlButton.write(out);
    forgetDatabaseButton.write(out);
    setOwnerButton.write(out);
    enableButton.write(out);
    // Every post from this form carries action=admin-databases.
    out.println("<input type=\"hidden\" name=\"action\" value=\"admin-databases\"/>");
    out.println("</form>");
  }
}
