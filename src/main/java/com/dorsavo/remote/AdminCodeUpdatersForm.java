/*
 * Builds the admin HTML form for updater settings. The constructor fills the updater, database,
 * user and two password inputs and the enable control from one servlet request. writeForm prints
 * them back as a POST form with six action buttons. The enable control's state decides, through
 * setButtonsEnabled, whether those buttons are written enabled, so the object must be built from
 * the request before writeForm runs.
 */
package com.dorsavo.remote;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

class AdminCodeUpdatersForm {

  /**
   * Each parameter name is both the key read from the request and the name written back on the
   * input, so renaming one breaks the round trip from page to post.
   */
  TextParameter updaterName = new TextParameter("admin-code-updaters-updater-name", "Updater Name");
  TextParameter databaseName  = new TextParameter("admin-code-updaters-database-name", "Updater Database (like 'xyz/xyz'");
  TextParameter userName = new TextParameter("admin-code-updaters-user-name", "Updater User");
  PasswordField password = new PasswordField("admin-code-updaters-pass-word", "Password"); 
  PasswordField passwordAgain = new PasswordField("admin-code-updaters-pass-word-again", "Password Again"); 

  EnableButton createUpdaterButton = new EnableButton
      ("admin-code-updaters-create-updater", "Create Updater");
  EnableButton deleteUpdaterButton = new EnableButton
      ("admin-code-updaters-delete-updater", "Delete Updater");
  EnableButton setDatabaseNameButton = new EnableButton
      ("admin-code-updaters-set-database-name", "Set Database Name");
  EnableButton setUserNameButton = new EnableButton
      ("admin-code-updaters-set-user-name", "Set Database User Name");
  EnableButton setPasswordButton = new EnableButton
      ("admin-code-updaters-set-pass-word", "Set Database Password");
  EnableButton doCodeUpdateButton = new EnableButton
      ("admin-code-updaters-do-code-update", "Do Code Update");
  EnableChangesControl enableButton = new EnableChangesControl
      ("admin-code-updaters-enable-button", false);

  AdminCodeUpdatersForm(HttpServletRequest req) {
    updaterName.loadParameter(req);
    databaseName.loadParameter(req);
    userName.loadParameter(req);
    password.loadParameter(req);
    passwordAgain.loadParameter(req);
    enableButton.readRequest(req);
  }

  /**
   * One switch for all six action buttons; a button added to the class must be listed here and in
   * writeForm, or its enabled state is not set with the others.
   */
  void setButtonsEnabled(boolean enable) {
    createUpdaterButton.setEnabled(enable);
    deleteUpdaterButton.setEnabled(enable);
    setDatabaseNameButton.setEnabled(enable);
    setUserNameButton.setEnabled(enable);
    setPasswordButton.setEnabled(enable);
    doCodeUpdateButton.setEnabled(enable);
  }

  void writeForm(ServletOutputStream out) throws IOException {
    out.println("<p>");
    out.println("<form action=\"\" method=\"post\" id=\"admin-code-updaters\">");
    // Runs before any button is written, so each button prints the state the enable control took
    // from the request in the constructor.
    setButtonsEnabled(enableButton.isEnabled());
    updaterName.writeInput(out);
    databaseName.writeInput(out);
    userName.writeInput(out);
    password.writeInput(out);
    passwordAgain.writeInput(out);
    enableButton.write(out);

    out.println("<p>");
    createUpdaterButton.write(out);
    deleteUpdaterButton.write(out);
    setDatabaseNameButton.write(out);
    setUserNameButton.write(out);
    setPasswordButton.write(out);
    doCodeUpdateButton.write(out);
    // Every post from this form carries action=admin-code-updaters.
    out.println("<input type=\"hidden\" name=\"action\" value=\"admin-code-updaters\"/>");
    out.println("</form>");
  }
}
