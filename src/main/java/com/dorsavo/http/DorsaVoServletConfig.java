/*
 * Pairs a servlet context with a servlet name as a servlet's configuration. No init parameters are
 * supported, so both init-parameter getters return null rather than a value or an empty
 * enumeration.
 */
package com.dorsavo.http;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class DorsaVoServletConfig implements ServletConfig {

	ServletContext servletContext;

	String servletName;

	DorsaVoServletConfig(ServletContext servletContext, String servletName) {
		this.servletContext = servletContext;
		this.servletName = servletName;
	}

	public String getInitParameter(String name) {
		return null;
	}

	public Enumeration getInitParameterNames() {
		return null;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public String getServletName() {
		return servletName;
	}
}
