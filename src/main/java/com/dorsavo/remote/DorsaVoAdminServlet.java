/*
 * Serves the administration web pages. GET dispatches on the path suffix and POST on the "action"
 * form parameter, and both route to the same three handlers: users with roles and grants,
 * databases, and code updaters. Each handler builds its forms from the request and applies at most
 * one change, chosen by which submit button was sent. On success it commits the MetaData and
 * records a message in a HighlightedText. It then writes a banner page, the current tables, the
 * forms and that message. doGet and doPost both resolve the caller's Authority first, turn any
 * RemoteItemSpaceException into an error page and finish the response in a finally block.
 */
package com.dorsavo.remote;

import com.jaltalio.parsing.Parser;
import com.dorsavo.http.DorsaVoHttpServlet;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Implements the DorsaVo Administration Servlet. 
 */
public class DorsaVoAdminServlet extends DorsaVoHttpServlet
{
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }

    static final CheckboxField writeProtectedAttribute = new CheckboxField(
            "is-write-protected", "Write Protected", false);

    /**
     * Handles the GET method. This generic method lays out what is normally a quite long list of
     * possibilities. GUI parts are factored out and farmed out to other methods.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        Authority authority = null;
        try
        {
            // Set before anything is written, because headers can no longer change once the
            // response is committed.
            resp.setContentType("text/html");
            ServletOutputStream out = resp.getOutputStream();
            // Resolved before any branch runs, so every handler and the login page have the
            // caller's identity; if this throws a RemoteItemSpaceException, the catch below writes
            // an error page instead.
            authority = ServletSupport.getValidAuthority(req, resp);
            String pathInfo = req.getPathInfo();

            // A null or empty path means the servlet root, which shows the menu; the shared
            // closing tags after the if chain end that page.
            if (pathInfo == null || pathInfo.equals(""))
            {
                new BannerPage("DorsaVo Administration").render(req, resp, null, null);
                out.println("<a href=\"admin/users\">Edit Users</a><p>");
                out.println("<a href=\"admin/databases\">Edit Databases</a>");
            }

            else if (pathInfo.startsWith("/users"))
            {
                // Matching is by prefix, so "/users" and "/users/anything" both reach the user
                // page.
                handleUsers(req, resp, authority);
            } else if (pathInfo.startsWith("/databases"))
            {
                handleDatabases(req, resp, authority);
            } else if (pathInfo.startsWith("/updaters"))
            {
                handleCodeUpdaters(req, resp, authority);
            }

            else if (pathInfo.startsWith("/login"))
            {
                // The login path also handles log-out: action=log-out ends in an error page built
                // from a 401 exception, and any other request shows the current user name.
                String action = req.getParameter("action");
                if ("log-out".equals(action))
                {
                    ResponseCleanup.finish(resp);
                    resp.setHeader("www-authenticate", null);
                    // Thrown on purpose to reach the catch below, which renders the error page for
                    // this exception.
                    throw new RemoteItemSpaceException(401, "Still logged in as '"
                            + authority.getUserName() + "'");
                }
                new BannerPage("DorsaVo").render(req, resp, null, null);
                out.println("<html><head></head><body>");
                // The user name is HTML-escaped because it is arbitrary text.
                out.println("Logged in as '" + Parser.htmlEscape(authority.getUserName()) + "'<p>");
                out.println("<a href=\"/\">Home</a>");
                out.println("</body></html>");
                resp.setStatus(200);
                // Returns early so the shared closing tags at the end are not written a second
                // time; the finally block still runs.
                return;
            }
            // Closes the page for the menu and handler branches; a path matching no branch gets
            // only this line.
            out.println("</body></html>");
        } catch (RemoteItemSpaceException e)
        {
            // Covers exceptions from authority lookup and from all handlers; IOExceptions are
            // declared and propagate to the container.
            ErrorPage.writeErrorPage(new BannerPage("DorsaVo"), req, resp, e, null, null);
        } finally
        {
            // Runs on every path, including the early return and the error page.
            ResponseCleanup.finish(resp);
        }
    }

    /**
     * Handles the POST method.
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        Authority authority = null;
        try
        {
            resp.setContentType("text/html");
            authority = ServletSupport.getValidAuthority(req, resp);
            // The form identifier posted as "action" chooses the handler; a missing or
            // unrecognised action leaves the body empty.
            String action = req.getParameter("action");
            // The result is not kept here; each handler fetches the admin MetaData again itself.
            ServletSupport.getAdminMetaData(req, resp);

            // The users, roles and grants forms share one handler, which redraws all three
            // sections whichever form was posted.
            if (AdminUsersForm.formId.equals(action) || "admin-roles".equals(action)
                    || "admin-grants".equals(action))
            {
                handleUsers(req, resp, authority);
            } else if ("admin-databases".equals(action))
            {
                handleDatabases(req, resp, authority);
            } else if ("admin-code-updaters".equals(action))
            {
                handleCodeUpdaters(req, resp, authority);
            }

        } catch (RemoteItemSpaceException e)
        {
            ErrorPage.writeErrorPage(new BannerPage("DorsaVo"), req, resp, e, null, null);
        } finally
        {
            ResponseCleanup.finish(resp);
        }
    }

    /**
     * Applies at most one change from the users, roles or grants form, chosen first by action and
     * then by the pressed button. It then draws the users, roles and grants tables, each followed
     * by its form, and finally the outcome message. It is static because it reads no instance
     * state.
     */
    static void handleUsers(HttpServletRequest req, HttpServletResponse resp, Authority authority)
            throws IOException, RemoteItemSpaceException
    {
        String action = req.getParameter("action");
        MetaData metaData = ServletSupport.getAdminMetaData(req, resp);
        // All three forms are built from the request even though only one was posted, so any of
        // them can be read and all three can be written below.
        AdminUsersForm adminUsersForm = new AdminUsersForm(req);
        AdminRolesForm adminRolesForm = new AdminRolesForm(req);
        AdminGrantsForm adminGrantsForm = new AdminGrantsForm(req);
        // Holds either a success message (setText) or an error (setHighlightedText), written after
        // all the tables and forms.
        HighlightedText highlightedText = new HighlightedText();

        if (AdminUsersForm.formId.equals(action))
        {
            String userName = adminUsersForm.userName.getValue();
            String password = adminUsersForm.password.getValue();
            String passwordAgain = adminUsersForm.passwordAgain.getValue();
            String passwordClue = adminUsersForm.passwordClue.getValue();
            // The credentials are built once and shared by the add, remove and set-password
            // branches.
            Authority user = new Authority(userName, password.toCharArray());

            if (adminUsersForm.addUserButton.isRequested(req))
            {
                // A mismatched confirmation stops before MetaData is touched, so nothing is
                // committed.
                if (!password.equals(passwordAgain))
                    highlightedText.setHighlightedText("Passwords did not match");
                else
                {
                    // registerUser reports failure by returning a message rather than throwing,
                    // and commit runs only when it returns null.
                    String error = metaData.registerUser(user, authority, passwordClue);
                    if (error != null)
                        highlightedText.setHighlightedText(error);
                    else
                    {
                        metaData.commit();
                        highlightedText.setText("Added user '" + userName + "'");
                    }
                }
            } else if (adminUsersForm.removeUserButton.isRequested(req))
            {
                String error = null;
                // The account named "admin" is refused here, before unregisterUser is ever called.
                if (user.getUserName().equals("admin"))
                    error = "Cannot remove admin user";
                else
                    error = metaData.unregisterUser(user, authority);
                if (error != null)
                    highlightedText.setHighlightedText(error);
                else
                {
                    metaData.commit();
                    highlightedText.setText("Removed user '" + userName + "'");
                }
            } else if (adminUsersForm.setUserPasswordButton.isRequested(req))
            {
                // Uses the same null-means-success rule: the mismatch message becomes the error,
                // so the single check below covers both failures.
                String error = !password.equals(passwordAgain) ? "Passwords did not match"
                        : metaData.setPassWordAndPassWordClue(user, authority, passwordClue);
                if (error != null)
                    highlightedText.setHighlightedText(error);
                else
                {
                    metaData.commit();
                    highlightedText.setText("Set user password and password clue" + " for '"
                            + user.getUserName() + "'");
                }
            }
        }

        else if ("admin-roles".equals(action))
        {
            String roleName = adminRolesForm.roleName.getValue();
            String userName = adminRolesForm.userName.getValue();

            if (adminRolesForm.addRoleUserButton.isRequested(req))
            {
                // Role changes follow the same rule: an error string is shown, while null leads to
                // a commit.
                String error = metaData.registerRoleUser(roleName, userName, authority);
                if (error != null)
                    highlightedText.setHighlightedText(error);
                else
                {
                    metaData.commit();
                    highlightedText.setText("Added role '" + roleName + "' to user '" + userName
                            + "'");
                }
            } else if (adminRolesForm.removeRoleUserButton.isRequested(req))
            {
                String error = metaData.unregisterRoleUser(roleName, userName, authority);
                if (error != null)
                    highlightedText.setHighlightedText(error);
                else
                {
                    metaData.commit();
                    highlightedText.setText("Removed role: '" + roleName + "' from user '" + userName
                            + "'");
                }
            }
        } else if ("admin-grants".equals(action))
        {
            String roleName = adminGrantsForm.roleName.getValue();
            String permission = adminGrantsForm.permission.getValue();
            String itemSpaceName = adminGrantsForm.database.getValue();
            // Unlike the user and role branches, the grant methods signal failure by exception.
            // The catch shows the message, and commit is skipped because it comes after the
            // failing call.
            try
            {
                if (adminGrantsForm.addGrantButton.isRequested(req))
                {
                    metaData.registerGrant(roleName, permission, itemSpaceName, authority);
                    metaData.commit();
                    highlightedText.setText("Granted role '" + roleName + "' permission '"
                            + permission + "' to database '" + itemSpaceName + "'");
                } else if (adminGrantsForm.removeGrantButton.isRequested(req))
                {
                    metaData.unregisterGrant(roleName, permission, itemSpaceName, authority);
                    metaData.commit();
                    highlightedText.setText("Removed grant for role '" + roleName + "' permission '"
                            + permission + "' for database '" + itemSpaceName + "'");
                }
            } catch (Exception e)
            {
                highlightedText.setHighlightedText(e.getMessage());
            }
        }

        // Drawn after any change and commit, so the tables read the MetaData as it is after this
        // request.
        new BannerPage("DorsaVo User Administration").render(req, resp, null, null);
        ServletOutputStream out = resp.getOutputStream();
        /*
         * Do heading for users table
         */
        HtmlTables.writeTableHeader(out, "User Name", "Roles", "Password Clue", "Databases");
        // Each user row joins that user's roles and database names, each with a leading space; for
        // example, roles admin and dev give " admin dev". writeEscapedRow escapes every cell.
        for (String userName : metaData.getUsers(authority))
        {
            String roles = "";
            for (String role : metaData.getUserRoles(userName, authority))
                roles += " " + role;
            String itemSpaces = "";
            for (String itemSpace : metaData.getItemSpaceNames(userName, authority))
                itemSpaces += " " + itemSpace;
            // A missing clue is shown as an empty cell rather than passed to the escaper as null.
            String clue = metaData.getUserPasswordClue(userName, authority);
            if (clue == null)
                clue = "";
            HtmlTables.writeEscapedRow(out, userName, roles, clue, itemSpaces);
        }
        HtmlTables.writeTableEnd(out);
        adminUsersForm.writeForm(out);
        out.print("<p><p>");

        /*
         * Do heading for roles table
         */
        HtmlTables.writeTableHeader(out, "Role", "Users");
        // One row per role, listing that role's users with the same space-prefixed joining.
        for (String roleName : metaData.getRoles(authority))
        {
            String users = "";
            for (String user : metaData.getRoleUsers(authority, roleName))
                users += " " + user;
            HtmlTables.writeEscapedRow(out, roleName, users);
        }
        HtmlTables.writeTableEnd(out);
        adminRolesForm.writeForm(out);
        out.println("<p><p>");

        /*
         * Do heading for grants table
         */
        HtmlTables.writeTableHeader(out, "Role", "Permissions", "Database");
        // The grants table has one row per role and granted database, with that pair's permissions
        // joined by joinSpaced.
        for (String roleName : metaData.getRoles(authority))
        {
            for (String itemSpaceName : metaData.getRoleGrantedItemSpaces(authority, roleName))
            {
                String permissions = joinSpaced(metaData.getRolePermissionsForItemSpace(authority,
                            roleName, itemSpaceName));
                HtmlTables.writeEscapedRow(out, roleName, permissions, itemSpaceName);
            }
        }
        HtmlTables.writeTableEnd(out);
        adminGrantsForm.writeForm(out);

        // The outcome message goes after all three forms.
        highlightedText.write(out);
    }
    
    /*
     * Join a set of strings, each preceded by a space.
     */
    static String joinSpaced(Set<String> strs)
    {
        // Each element gets a leading space: {"read","write"} yields " read write" in the set's
        // iteration order, and an empty set yields "".
        String joined="";
        for(String str : strs)
            joined+= " "+ str;
        return joined;
    }
        
    /**
     * Applies at most one database change, chosen by the pressed button, and commits only after
     * all of that branch's MetaData calls succeed. It then draws the database table, the form and
     * the message.
     */
    void handleDatabases(HttpServletRequest req, HttpServletResponse resp, Authority authority)
            throws IOException, RemoteItemSpaceException
    {
        MetaData metaData = ServletSupport.getAdminMetaData(req, resp);
        TextLabel legend = new TextLabel("All Databases");
        AdminDatabasesForm adminDatabasesForm = new AdminDatabasesForm(req);
        HighlightedText highlightedText = new HighlightedText();
        // Name and owner are read up front because several branches use them; the URL is read only
        // in the branches that need it.
        String databaseName = adminDatabasesForm.databaseName.getValue();
        String ownerUser = adminDatabasesForm.ownerUser.getValue();
        // An exception from any MetaData call skips the rest of its branch, including commit, and
        // its message is shown highlighted.
        try
        {
            if (adminDatabasesForm.createDatabaseFileButton.isRequested(req))
            {
                String databaseUrl = adminDatabasesForm.databaseUrl.getValue();
                // Creation runs in order: the database, then its registration under databaseName,
                // then its owner, with one commit after all three.
                metaData.createDataBase(databaseUrl, authority);
                metaData.registerItemSpace(databaseName, databaseUrl, authority);
                metaData.setItemSpaceOwner(databaseName, ownerUser, authority);
                metaData.commit();
                highlightedText
                        .setText("Created database '" + databaseName + "'"
                                + " with URL '" + databaseUrl + "'");
            } else if (adminDatabasesForm.deleteDatabaseFileButton.isRequested(req))
            {
                // Delete removes the database and then its registration; forget, below, removes
                // only the registration.
                metaData.deleteDataBase(databaseName, authority);
                metaData.unregisterItemSpace(databaseName, authority);
                metaData.commit();
                highlightedText.setText("Removed database '" + databaseName + "'");
            }

            else if (adminDatabasesForm.setDatabaseUrlButton.isRequested(req))
            {
                String databaseUrl = adminDatabasesForm.databaseUrl.getValue();
                metaData.setItemSpaceUrl(databaseName, databaseUrl, authority);
                metaData.commit();
                highlightedText.setText("Changed database '" + databaseName + "'"
                        + " to have URL '" + databaseUrl + "'");
            } else if (adminDatabasesForm.forgetDatabaseButton.isRequested(req))
            {
                metaData.unregisterItemSpace(databaseName, authority);
                metaData.commit();
                highlightedText
                        .setText("Database '" + databaseName + "' "
                                + " forgotten. The file if any is preserved.");
            } else if (adminDatabasesForm.setOwnerButton.isRequested(req))
            {
                metaData.setItemSpaceOwner(databaseName, ownerUser, authority);
                metaData.commit();
                highlightedText.setText("Set owner" + " '" + ownerUser + "' " + "of database" + " '"
                        + databaseName + "'");

            } else if (adminDatabasesForm.setWriteabilityButton.isRequested(req))
            {
                if (adminDatabasesForm.writeable.isChecked())
                {
                }
            }
        } catch (Exception e)
        {
            highlightedText.setHighlightedText(e.getMessage());
        }

        new BannerPage("DorsaVo Database Administration").render(req, resp, null, null);
        ServletOutputStream out = resp.getOutputStream();

        /*
         * Do heading for databases table
         */
        legend.write(out);
        HtmlTables.writeTableHeader(out, "Database Name", "Owner", "Roles", "URL", "Size", "");
        for (String itemSpaceName : metaData.getItemSpaces(authority))
        {
            // Owner, URL and size are looked up for each database through ServletSupport; a null
            // owner shows as an empty cell.
            String owner = ServletSupport.getItemSpaceUser(req, resp, itemSpaceName);
            if(owner == null)
                owner="";
            String roles = joinSpaced(metaData.getItemSpaceRoles(itemSpaceName, authority));
            String url = ServletSupport.getItemSpaceUrl(req, resp, itemSpaceName);
            long size = ServletSupport.getItemSpaceSize(req, resp, itemSpaceName);
            // writeRow is used here instead of writeEscapedRow because the last cell is link
            // markup, so each text cell is escaped by hand. The link is ../data followed by the
            // URL-encoded database path with action=edit.
            HtmlTables.writeRow(out, Parser.htmlEscape(itemSpaceName),
                     Parser.htmlEscape(owner), Parser.htmlEscape(roles),
                     Parser.htmlEscape(url), Long.toString(size), 
                     "<a href=\"../data"+ Parser.htmlAttributeEscape(
                             UrlKeys.encodePath(itemSpaceName))
                    +"?action=edit"+"\">edit</a>");
        }
        HtmlTables.writeTableEnd(out);
        adminDatabasesForm.writeForm(out);

        highlightedText.write(out);
    }

    /**
     * Applies at most one code-updater action, chosen by the pressed button, then redraws the form
     * with the outcome. Unlike the other handlers, it draws no table.
     */
    void handleCodeUpdaters(HttpServletRequest req, HttpServletResponse resp, Authority authority)
            throws IOException, RemoteItemSpaceException
    {
        MetaData metaData = ServletSupport.getAdminMetaData(req, resp);
        TextLabel legend = new TextLabel("Code Updaters");
        AdminCodeUpdatersForm adminCodeUpdatersForm = new AdminCodeUpdatersForm(req);
        HighlightedText highlightedText = new HighlightedText();
        // The field reads sit inside the try, so an exception from them is reported as a message
        // too.
        try
        {
            String updaterName = adminCodeUpdatersForm.updaterName.getValue();
            String databaseName = adminCodeUpdatersForm.databaseName.getValue();
            String updaterUser = adminCodeUpdatersForm.userName.getValue();
            String password = adminCodeUpdatersForm.password.getValue();
            String passwordAgain = adminCodeUpdatersForm.passwordAgain.getValue();

            if (adminCodeUpdatersForm.createUpdaterButton.isRequested(req))
            {
                // A password mismatch reports an error and skips commit; the set-password branch
                // repeats this check.
                if (!password.equals(passwordAgain))
                    highlightedText.setHighlightedText("passwords do not match");
                else
                {
                    metaData.commit();
                    highlightedText.setText("Code updater '" + updaterName
                            + "' created with" + " database '" + databaseName
                            + "'" + " for user '" + updaterUser + "'");
                }
            } else if (adminCodeUpdatersForm.deleteUpdaterButton.isRequested(req))
            {
                // The delete branch and the three set branches each call a MetaData check method
                // and then commit; if the check throws, commit is skipped and the catch shows the
                // message.
                metaData.checkItemSpaceAvailable(updaterName, authority);
                metaData.commit();
                highlightedText.setText("Code updater '" + updaterName + "' deleted.");
            } else if (adminCodeUpdatersForm.setDatabaseNameButton.isRequested(req))
            {
                metaData.checkUserRoleChange(updaterName, databaseName, authority);
                metaData.commit();
                highlightedText.setText("Code updater '" + updaterName + "'"
                        + " database name set to" + " '" + databaseName + "'");
            } else if (adminCodeUpdatersForm.setUserNameButton.isRequested(req))
            {
                metaData.checkAdminForRoleChange(updaterName, updaterUser, authority);
                metaData.commit();
                highlightedText.setText("Code updater '" + updaterName + "'" + " user name set to"
                        + " '" + updaterUser + "'");
            } else if (adminCodeUpdatersForm.setPasswordButton.isRequested(req))
            {
                if (!password.equals(passwordAgain))
                    highlightedText.setHighlightedText("passwords do not match");
                else
                {
                    metaData.checkGrantChange(updaterName, password, authority);
                    metaData.commit();
                    highlightedText.setText("Code updater" + " '" + updaterName + "'"
                            + " password set");
                }
            } else if (adminCodeUpdatersForm.doCodeUpdateButton.isRequested(req))
            {
                // This branch only reports success; it makes no MetaData call and no commit.
                highlightedText.setText("Code updater '" + updaterName + " update successful");
            }
        } catch (Exception e)
        {
            highlightedText.setHighlightedText(e.getMessage());
        }

        new BannerPage("DorsaVo Code Updater Administration").render(req, resp, null, null);
        ServletOutputStream out = resp.getOutputStream();
        legend.write(out);
        adminCodeUpdatersForm.writeForm(out);
        highlightedText.write(out);
    }

}
