/*
 * Writes the HTML page header and a banner for the remote admin pages. The banner holds the title,
 * the signed-in user and links to login or logout, home and databases. When a database is given,
 * it also links back to that database and key. It records the database and key in the recent-links
 * list and renders that list before closing the banner.
 */
package com.dorsavo.remote;

import com.jaltalio.parsing.Parser;
import com.dorsavo.Cu;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class BannerPage extends PageHandler
{
    final String title; // plain text, not parseable tokens

    BannerPage(String t)
    {
        title = t;
    }

    @Override
    void render(HttpServletRequest req, HttpServletResponse resp, String db, Cu key) throws IOException
    {
        // Every script, stylesheet and link below is built from this root prefix.
        final String cu = "/";

        resp.setContentType("text/html");

        Authority authority = null;

        // An authority failure is only printed, and rendering goes on as if the user were logged
        // out.
        try
        {
            authority = ServletSupport.getValidAuthority(req, resp);
        }
        catch (RemoteItemSpaceException e)
        {
            e.printStackTrace();
        }

        // The content type must be set before the output stream is taken and written.
        ServletOutputStream out = resp.getOutputStream();
        req.getServletPath();
        req.getContextPath();

        out.println("<html><head>");
        out.println("<script src=\"" + cu + "jquery-3.3.1.js\"></script>");
        out.println("<script src=\"" + cu + "functions.js\"></script>");
        out.println("<link rel=\"stylesheet\" href=\"" + cu + "DorsaVo.css\">");
        out.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
        out.println("</head><body>");

        out.println("<div class=\"page-banner\" style=\"padding: 0.2em;\"><div><div>" +
                    "<span class=\"page-title\">" + title + "</span>");

        // The user name is HTML-escaped before it is placed in the page.
        out.println("<span class=\"text\">&nbsp;&nbsp;User '" +
                    (authority == null ? "logged out" : Parser.htmlEscape(authority.getUserName())) + "'</span>");

        // One condition picks both the action parameter and the link text: no authority gives
        // action=log-in with "Login", otherwise action=log-out with "Logout".
        out.println(
            "&nbsp;<a style=\"color: white\" href=\"" + cu + "dorsavo/admin/login?action=" +
            (authority == null ? "log-in" : "log-out") + "\">" +
            (authority == null ? "Login" : "Logout") + "</a>");

        out.println(
            "&nbsp;&nbsp;<a  style=\"color: white\" href=\"" + cu + "\">Home</a>");
        
        out.println(
                "&nbsp;<a style=\"color: white\" href=\"" + cu + "dorsavo/data" + "\">Databases</a>");

        RecentLinks links = new RecentLinks(req);
        if (db != null)
        {
            // The database link is the base for both the database link and the Back button.
            String databaseLink = UrlKeys.buildServletPath(req, db);

            out.println("&nbsp;<a style=\"color: white\" href=\"" +
                        databaseLink + "?action=" + "edit" + "\">Database: " +
                        Parser.htmlEscape(db) + "</a>");

            // With no key the Back button points at the database itself; otherwise the key's
            // components are URI-encoded and appended to the database path.
            String remainingPath = key == null
                                   ?
                                   ""
                                   :
                                   Parser.encodeURIComponents(key.toComponentArrayAsStrings());
            out.println(
                "&nbsp;&nbsp;<a class=\"button\" style=\"color: white; border-width: 4px;\"  " +
                "id=\"backbutton\" name=\"backbutton\" " +
                "href=\"" + databaseLink + remainingPath + "?action=" + "edit" +
                "\"> Back </a>&nbsp;&nbsp;");

            // Only pages that name a database are remembered, but the recent links are rendered on
            // every page.
            links.remember(req, db, key);

        }
        links.render(req, out);

        out.println("</div></div></div>" + "<p>");

        out.println("</div>");
    }
}
