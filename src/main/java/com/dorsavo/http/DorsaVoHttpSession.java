/*
 * Keeps session attributes in one in-memory HashMap, which getAttribute, setAttribute,
 * removeAttribute and invalidate all act on. The servlet context is supplied after construction.
 */
package com.dorsavo.http;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

class DorsaVoHttpSession implements HttpSession {
	
	/**
	 * Null values are allowed. Storing null leaves getAttribute returning null, just as for an
	 * absent key, and UrlConnectionProxy.setInactive relies on that.
	 */
	HashMap<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * This stays null until setServletContext is called, so getServletContext returns null before
	 * then.
	 */
	ServletContext servletContext;
	
	void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
	public long getCreationTime() {
		throw new RuntimeException("not implemented");
	}
	
	public String getId() {
		throw new RuntimeException("not implemented");
	}
	
	public long getLastAccessedTime() {
		throw new RuntimeException("not implemented");
	}
	
	public ServletContext getServletContext() {
		return servletContext;
	}
	
	public void setMaxInactiveInterval(int i) {
		throw new RuntimeException("not implemented");
	}
	
	public int getMaxInactiveInterval() {
		throw new RuntimeException("not implemented");
	}
	
	public HttpSessionContext getSessionContext() {
		throw new RuntimeException("not implemented");
	}
	
	public Object getAttribute(String key) {
		return attributes.get(key);
	}
	
	public Object getValue(String arg0) {
		throw new RuntimeException("not implemented");
	}
	
	public Enumeration<String> getAttributeNames() {
		throw new RuntimeException("not implemented");
	}
	
	public String[] getValueNames() {
		throw new RuntimeException("not implemented");
	}
	
	public void setAttribute(String key, Object o) {
		attributes.put(key, o);
	}
	
	public void putValue(String key, Object o) {
		throw new RuntimeException("not implemented");
	}
	
	public void removeAttribute(String key) {
		attributes.remove(key);
	}
	
	public void removeValue(String arg0) {
		throw new RuntimeException("not implemented");
	}
	
	public void invalidate() {
		// Only empties the attribute map; the session object stays usable and accepts new
		// attributes afterwards.
		attributes.clear();
	}
	
	public boolean isNew() {
		throw new RuntimeException("not implemented");
	}
}
