/*
 * Base servlet whose init() first runs HttpServlet's init and then ServletSupport.init with the
 * same config. Its destroy() calls ServletSupport.close().
 */
package com.dorsavo.http;

import com.dorsavo.remote.ServletSupport;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public abstract class DorsaVoHttpServlet extends HttpServlet {
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ServletSupport.init(config);
	}

	public void destroy() {
		ServletSupport.close();
	}

}
