package com.dorsavo.remote;

import com.dorsavo.http.DorsaVoServletConfig;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DorsaVoIndexServlet extends HttpServlet
{

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }

    @Override
    public DorsaVoServletConfig getServletConfig()
    {
        // Narrows the config type; this throws ClassCastException if the container supplied a
        // config that is not a DorsaVoServletConfig.
        return (DorsaVoServletConfig) super.getServletConfig();
    }

    @Override
    public void destroy()
    {
    }
    
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        ServletOutputStream out = resp.getOutputStream();
        resp.setContentType("text/html");
        out.println("<html><head></head><body>This is the index servlet<p>");
        // The logo path is absolute, so it resolves against the server root rather than this
        // servlet's path.
        out.println("<img src=\"/DorsaVoLogo.png\"" + " style=\"width:300px; height:300px\">" + "<p>");
        out.println("<small>Copyright &copy; 2017, Example Software Inc all rights reserved.<p>");
        out.println("<a href=\"https://vendor.example\">vendor.example</a></small>");
        out.println("</body></html>");
    }
}
