/*
 * Renders an HTML page for a RemoteItemSpaceException. It sets the HTTP status, lets the page
 * handler draw the named page, appends the message as a banner and closes the document.
 */
package com.dorsavo.remote;

import com.dorsavo.Cu;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ErrorPage {

    public static void writeErrorPage(
        PageHandler pageHandler,
        HttpServletRequest request,
        HttpServletResponse response,
        RemoteItemSpaceException e,
        String name, Cu prefix)
        throws IOException																																	{
        // The status is set before anything is written, since a response may be committed once
        // body bytes go out.
        response.setStatus(e.getStatusCode());
        final ServletOutputStream w = response.getOutputStream();
        pageHandler.render(request, response, name, prefix);
        // A 200 status is shown as a green success banner; any other code gets a yellow one.
        if (e.getStatusCode() == 200)
            w.println("<p><span class=\"text\" style=\"padding: 5; color: white; background-color: "
                + "green;\">" + e.getMessage() + "</span><p>");
        else
            w.println("<p><span class=\"text\" style=\"padding: 5; color: black; background-color: "
                + "yellow;\">" + e.getMessage() + "</span><p>");
        w.println("</body></html>");
    }
}
