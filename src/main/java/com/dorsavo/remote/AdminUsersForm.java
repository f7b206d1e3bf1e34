/*
 * Builds the admin HTML form for user accounts. The constructor loads the user name, both password
 * fields, the clue and the enable control from a request. writeForm prints them with add, remove
 * and set-password buttons as a POST form, setting the buttons' enabled state from the control
 * just before they are written.
 */
package com.dorsavo.remote;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

class AdminUsersForm {
  /**
   * Shared prefix for every field and button name, also used as the form id and the action value,
   * so all three stay in step when it changes; for example the user name field becomes
   * admin-users-form-user-name.
   */
  static String formId = "admin-users-form";
  TextParameter userName = new TextParameter(formId + "-user-name", "User Name");
  PasswordField password = new PasswordField(formId + "-password", "Password");
  PasswordField passwordAgain = new PasswordField(formId + "-password-again", "Password Again");
  TextParameter passwordClue = new TextParameter(formId + "-password-clue", "Password Clue");
  EnableButton addUserButton = new EnableButton(formId + "-add-user", "Add User");
  EnableButton removeUserButton = new EnableButton(formId + "-remove-user", "Remove User");
  EnableButton setUserPasswordButton = new EnableButton
      (formId + "-set-user", "Set User Password");
  EnableChangesControl enableButton = new EnableChangesControl(formId + "-enable-button", false);

  AdminUsersForm(HttpServletRequest req) {
    userName.loadParameter(req);
    password.loadParameter(req);
    passwordAgain.loadParameter(req);
    passwordClue.loadParameter(req);
    enableButton.readRequest(req);
  }

  void setButtonsEnabled(boolean enable) {
    addUserButton.setEnabled(enable);
    removeUserButton.setEnabled(enable);
    setUserPasswordButton.setEnabled(enable);
  }

  void writeForm(ServletOutputStream out) throws IOException {
    out.println("<p>");
    out.println("<form action=\"\" method=\"post\" id=\"" + formId + "\">");
    setButtonsEnabled(enableButton.isEnabled());
    userName.writeInput(out);
    password.writeInput(out);
    passwordAgain.writeInput(out);
    passwordClue.writeInput(out);
    out.println("<p>");
    out.println("<p>");
    addUserButton.write(out);
    removeUserButton.write(out);
    setUserPasswordButton.write(out);
    enableButton.write(out);
    out.println("<input type=\"hidden\" name=\"action\" value=\"" + formId + "\"/>");
    out.println("</form>");
  }
}
