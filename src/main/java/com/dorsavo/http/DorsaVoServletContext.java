/*
 * Serves as the servlet context for a single web application and holds the values given at
 * construction. It copies the context parameters so that later changes to the caller's map don't
 * reach it. Attributes live in a concurrent map that can be read and written concurrently. Paths
 * resolve against the web directory, logging goes to the standard streams, and the server name and
 * version numbers are fixed. Registration, dispatch, resource, session and listener calls throw
 * IllegalArgumentException rather than returning a default.
 */
package com.dorsavo.http;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

/**
 * The context of the one web application the server runs: its web directory, context path,
 * the context parameters of its web.xml, attributes, and the HTTP and remote item space URLs
 * the server was started with. Calls the servlets make no use of throw "not implemented".
 */
public class DorsaVoServletContext implements ServletContext {

	final File webDirectory;
	/**
	 * Returned exactly as given by getContextPath; nothing here normalizes it.
	 */
	final String contextPath;
	final String displayName;
	final String description;
	/**
	 * Fixed after construction; setInitParameter does not change it.
	 */
	final Map<String, String> initParameters;
	final URL httpUrl;
	final URL remoteItemSpaceUrl;
	/**
	 * ConcurrentHashMap accepts no null keys, so a null name makes getAttribute, setAttribute and
	 * removeAttribute throw NullPointerException.
	 */
	final Map<String, Object> attributes = new ConcurrentHashMap<>();

	public DorsaVoServletContext(File webDirectory, String contextPath, String displayName, String description,
			Map<String, String> initParameters, URL httpUrl, URL remoteItemSpaceUrl) {
		this.webDirectory = webDirectory;
		this.contextPath = contextPath;
		this.displayName = displayName;
		this.description = description;
		// Copying detaches the map from the caller; a null map throws NullPointerException here.
		this.initParameters = new HashMap<>(initParameters);
		this.httpUrl = httpUrl;
		this.remoteItemSpaceUrl = remoteItemSpaceUrl;
	}

	public File getWebDirectory() {
		return webDirectory;
	}

	public URL getHttpUrl() {
		return httpUrl;
	}

	/**
	 * Null when the server was started without a remote item space URL.
	 */
	public URL getRemoteItemSpaceUrl() {
		return remoteItemSpaceUrl;
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getServletContextName() {
		return displayName;
	}

	public String getInitParameter(String name) {
		return initParameters.get(name);
	}

	public Enumeration<String> getInitParameterNames() {
		// The enumeration reads the live key set of a map that nothing modifies after
		// construction.
		return Collections.enumeration(initParameters.keySet());
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		// Enumerates the live key set. The concurrent map's iterators don't throw
		// ConcurrentModificationException, so attributes set during enumeration may or may not
		// appear.
		return Collections.enumeration(attributes.keySet());
	}

	public void setAttribute(String name, Object object) {
		// A null object removes the name, since storing a null value in the concurrent map would
		// throw.
		if (object == null)
			attributes.remove(name);
		else
			attributes.put(name, object);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public String getRealPath(String path) {
		// Joins the path onto the web directory without checking that the file exists. For
		// example, a web directory "web" and path "css/site.css" give "web/css/site.css" on a
		// system using "/" as separator.
		return new File(webDirectory, path).getPath();
	}

	public String getMimeType(String file) {
		// Always null, so servlets get no content type from the context.
		return null;
	}

	public String getServerInfo() {
		// A fixed name rather than a version string.
		return "DorsaVo";
	}

	public int getMajorVersion() {
		// The major and minor numbers, declared and effective alike, report 4.0.
		return 4;
	}

	public int getMinorVersion() {
		return 0;
	}

	public int getEffectiveMajorVersion() {
		return 4;
	}

	public int getEffectiveMinorVersion() {
		return 0;
	}

	public String getVirtualServerName() {
		// Null when the server was started without an HTTP URL.
		return httpUrl == null ? null : httpUrl.getHost();
	}

	public ClassLoader getClassLoader() {
		// The loader that loaded this class, which serves as the application's loader.
		return getClass().getClassLoader();
	}

	public void log(String msg) {
		// Messages go to standard output. The overload with a throwable sends its stack trace to
		// standard error through printStackTrace.
		System.out.println(msg);
	}

	public void log(Exception exception, String msg) {
		// Swaps the arguments into the Throwable overload; a null exception then throws
		// NullPointerException at printStackTrace.
		log(msg, exception);
	}

	public void log(String message, Throwable throwable) {
		System.out.println(message);
		throwable.printStackTrace();
	}

	public javax.servlet.ServletContext getContext(String uripath) {
		// From here to the end of the class, every method throws IllegalArgumentException with
		// "not implemented", whatever its arguments.
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.RequestDispatcher getRequestDispatcher(String path) {
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.RequestDispatcher getNamedDispatcher(String name) {
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.Servlet getServlet(String name) {
		throw new IllegalArgumentException("not implemented");
	}

	public Enumeration<javax.servlet.Servlet> getServlets() {
		throw new IllegalArgumentException("not implemented");
	}

	public Enumeration<String> getServletNames() {
		throw new IllegalArgumentException("not implemented");
	}

	public Set<String> getResourcePaths(String path) {
		// Resource lookups through the context are unavailable, so content must be read as files
		// through getWebDirectory or getRealPath.
		throw new IllegalArgumentException("not implemented");
	}

	public URL getResource(String path) {
		throw new IllegalArgumentException("not implemented");
	}

	public InputStream getResourceAsStream(String path) {
		throw new IllegalArgumentException("not implemented");
	}

	public boolean setInitParameter(String name, String value) {
		// Parameters come only from the constructor, so this throws even though getInitParameter
		// works.
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, String className) {
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, javax.servlet.Servlet servlet) {
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, Class<? extends javax.servlet.Servlet> servletClass) {
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.ServletRegistration.Dynamic addJspFile(String servletName, String jspFile) {
		throw new IllegalArgumentException("not implemented");
	}

	public <T extends javax.servlet.Servlet> T createServlet(Class<T> clazz) {
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.ServletRegistration getServletRegistration(String servletName) {
		throw new IllegalArgumentException("not implemented");
	}

	public Map<String, ? extends javax.servlet.ServletRegistration> getServletRegistrations() {
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, String className) {
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, javax.servlet.Filter filter) {
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, Class<? extends javax.servlet.Filter> filterClass) {
		throw new IllegalArgumentException("not implemented");
	}

	public <T extends javax.servlet.Filter> T createFilter(Class<T> clazz) {
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.FilterRegistration getFilterRegistration(String filterName) {
		throw new IllegalArgumentException("not implemented");
	}

	public Map<String, ? extends javax.servlet.FilterRegistration> getFilterRegistrations() {
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.SessionCookieConfig getSessionCookieConfig() {
		throw new IllegalArgumentException("not implemented");
	}

	public void setSessionTrackingModes(Set<javax.servlet.SessionTrackingMode> sessionTrackingModes) {
		throw new IllegalArgumentException("not implemented");
	}

	public Set<javax.servlet.SessionTrackingMode> getDefaultSessionTrackingModes() {
		throw new IllegalArgumentException("not implemented");
	}

	public Set<javax.servlet.SessionTrackingMode> getEffectiveSessionTrackingModes() {
		throw new IllegalArgumentException("not implemented");
	}

	public void addListener(String className) {
		throw new IllegalArgumentException("not implemented");
	}

	public <T extends EventListener> void addListener(T t) {
		throw new IllegalArgumentException("not implemented");
	}

	public void addListener(Class<? extends EventListener> listenerClass) {
		throw new IllegalArgumentException("not implemented");
	}

	public <T extends EventListener> T createListener(Class<T> clazz) {
		throw new IllegalArgumentException("not implemented");
	}

	public javax.servlet.descriptor.JspConfigDescriptor getJspConfigDescriptor() {
		throw new IllegalArgumentException("not implemented");
	}

	public void declareRoles(String... roleNames) {
		throw new IllegalArgumentException("not implemented");
	}

	public int getSessionTimeout() {
		// Even this getter throws rather than returning a default timeout, so callers cannot probe
		// for session support without catching it.
		throw new IllegalArgumentException("not implemented");
	}

	public void setSessionTimeout(int sessionTimeout) {
		throw new IllegalArgumentException("not implemented");
	}

	public String getRequestCharacterEncoding() {
		// The character-encoding getters throw as well, unlike the response's
		// getCharacterEncoding, which always answers UTF-8.
		throw new IllegalArgumentException("not implemented");
	}

	public void setRequestCharacterEncoding(String encoding) {
		throw new IllegalArgumentException("not implemented");
	}

	public String getResponseCharacterEncoding() {
		throw new IllegalArgumentException("not implemented");
	}

	public void setResponseCharacterEncoding(String encoding) {
		throw new IllegalArgumentException("not implemented");
	}
}
