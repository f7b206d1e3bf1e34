/*
 * Presents a request that has already been parsed elsewhere as a servlet HttpServletRequest. The
 * protocol, body stream, header object, servlet, path split, parameter map, content length and
 * session all come from the constructor and never change. Header-based getters delegate to
 * DorsaVoHttpHeader, path and parameter getters return the stored values, and context-related
 * getters reach the ServletContext through the servlet's config. getInputStream and getReader both
 * read the body through the one DorsaVoServletInputStream, so they draw from the same bytes.
 */
package com.dorsavo.http;

import com.dorsavo.remote.Authority;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * The constructor is package-private, so instances are built only inside this package, and the
 * final fields tie each object to one request.
 */
public class DorsaVoHttpServletRequest implements HttpServletRequest {

	final String protocol;

	final DorsaVoServletInputStream inputStream;

	final DorsaVoHttpHeader header;

	final HttpServlet servlet;

	final String servletPath;

	final String pathInfo;

	/**
	 * getParameterMap returns this map as-is, so callers see, and can change, the very map that
	 * getParameter and getParameterValues read.
	 */
	final Map<String, String[]> parameterMap;

	final long contentLength;

	final DorsaVoHttpSession session;

	DorsaVoHttpServletRequest(String protocol, DorsaVoServletInputStream inputStream, DorsaVoHttpHeader header,
			HttpServlet servlet, String servletPath, String pathInfo, Map<String, String[]> parameterMap,
			long contentLength, DorsaVoHttpSession session) {
		this.protocol = protocol;
		this.inputStream = inputStream;
		this.header = header;
		this.servlet = servlet;
		this.servletPath = servletPath;
		this.pathInfo = pathInfo;
		this.parameterMap = parameterMap;
		this.contentLength = contentLength;
		this.session = session;
	}

	public DorsaVoServletInputStream getInputStream() {
		return inputStream;
	}

	public String getContentType() {
		return header.getContentType();
	}

	public String getParameter(String name) {
		String[] values = parameterMap.get(name);
		// A missing name and a name mapped to an empty array both give null; otherwise only the
		// first value is returned, so {"a","b"} gives "a".
		return values == null ? null : values.length == 0 ? null : values[0];
	}

	public Map<String, String[]> getParameterMap() {
		return parameterMap;
	}

	public String getProtocol() {
		return protocol;
	}

	public Object getAttribute(String key) {
		throw new IllegalArgumentException("not implemented");
	}

	public Enumeration getAttributeNames() {
		throw new IllegalArgumentException("not implemented");
	}

	public String getCharacterEncoding() {
		throw new IllegalArgumentException("not implemented");
	}

	public int getContentLength() {
		// Values above the int range are clamped rather than wrapped: 3000000000 yields
		// 2147483647, while getContentLengthLong still reports the full value.
		return contentLength > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) contentLength;
	}

	public long getContentLengthLong() {
		return contentLength;
	}

	public String getLocalAddr() {
		throw new IllegalArgumentException("not implemented");
	}

	public String getLocalName() {
		throw new IllegalArgumentException("not implemented");
	}

	public int getLocalPort() {
		throw new IllegalArgumentException("not implemented");
	}

	public Locale getLocale() {
		throw new IllegalArgumentException("not implemented");
	}

	public Enumeration getLocales() {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public Enumeration getParameterNames() {
		// Names come from the parameter map's key set, in that map's iteration order.
		return Collections.enumeration(parameterMap.keySet());
	}

	public String[] getParameterValues(String param) {
		return parameterMap.get(param);
	}

	public BufferedReader getReader() throws IOException {
		// Each call wraps the shared input stream in a new reader using the platform default
		// charset. Bytes buffered by an earlier reader are not seen by a later one, so a caller
		// should take one reader and keep it.
		return new BufferedReader(new InputStreamReader(inputStream));
	}

	public String getRealPath(String path) {
		throw new IllegalArgumentException("not implemented");
	}

	public String getRemoteAddr() {
		throw new IllegalArgumentException("not implemented");
	}

	public String getRemoteHost() {
		throw new IllegalArgumentException("not implemented");
	}

	public int getRemotePort() {
		throw new IllegalArgumentException("not implemented");
	}

	public RequestDispatcher getRequestDispatcher(String name) {
		throw new IllegalArgumentException("not implemented");
	}

	public String getScheme() {
		// This cast needs the servlet context to be a DorsaVoServletContext; any other context
		// type makes it throw ClassCastException.
		return ((DorsaVoServletContext) getServletContext()).getHttpUrl().getProtocol();
	}

	public String getServerName() {
		throw new IllegalArgumentException("not implemented");
	}

	public int getServerPort() {
		throw new IllegalArgumentException("not implemented");
	}

	public boolean isSecure() {
		throw new IllegalArgumentException("not implemented");
	}

	public void removeAttribute(String name) {
		throw new IllegalArgumentException("not implemented");
	}

	public void setAttribute(String key, Object o) {
		throw new IllegalArgumentException("not implemented");
	}

	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		throw new IllegalArgumentException("not implemented");
	}

	public String getAuthType() {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public String getContextPath() {
		// The path is resolved on each call through getServletContext, so it needs the servlet to
		// have a config.
		return getServletContext().getContextPath();
	}

	public Cookie[] getCookies() {
		throw new IllegalArgumentException("not implemented");
	}

	public long getDateHeader(String name) {
		try {
			String s = header.getHeaderValue(name);
			// An absent header gives -1, as the servlet API defines for getDateHeader.
			if (s == null)
				return -1;
			// The pattern expects English day and month names, hence Locale.US. A new formatter
			// per call avoids sharing a SimpleDateFormat, which is not thread-safe, and a value
			// that does not match is rethrown as IllegalArgumentException.
			SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			return f.parse(s).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getHeader(String name) {
		return header.getHeaderValue(name);
	}

	/**
	 * getHeaderNames must return an Enumeration, so this adapts an Iterator by forwarding each
	 * call to it.
	 */
	class IteratorEnumeration<T> implements Enumeration<T> {

		Iterator<T> i;

		IteratorEnumeration(Iterator<T> i) {
			this.i = i;
		}

		public boolean hasMoreElements() {
			return i.hasNext();
		}

		public T nextElement() {
			return i.next();
		}
	}

	@Override
	public Enumeration getHeaderNames() {
		Iterator i = header.getKeys().iterator();
		return new IteratorEnumeration<>(i);
	}

	public Enumeration getHeaders(String name) {
		throw new IllegalArgumentException("not implemented");
	}

	public int getIntHeader(String name) {
		// Passes -1 as the default for an absent header, matching the getIntHeader contract, and
		// narrows the long result to int.
		return (int) header.getLongHeader(name, -1);
	}

	public String getMethod() {
		return header.getMethod();
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public String getPathTranslated() {
		throw new IllegalArgumentException("not implemented");
	}

	public String getQueryString() {
		return header.getQueryString();
	}

	public String getRemoteUser() {
		Authority authority = header.getBasicAuthorization();
		// The user name is taken from the Basic authorization header; with no such header the
		// result is null.
		return authority == null ? null : authority.getUserName();
	}

	public String getRequestURI() {
		return header.getUrlPath();
	}

	public StringBuffer getRequestURL() {
		throw new IllegalArgumentException("not implemented");
	}

	public String getRequestedSessionId() {
		getContextPath();
		throw new IllegalArgumentException("not implemented");
	}

	public String getServletPath() {
		return servletPath;
	}

	public HttpSession getSession() {
		return session;
	}

	public HttpSession getSession(boolean create) {
		// The create flag is ignored: both overloads return the one session given to the
		// constructor, so a request built without a session returns null even when create is true.
		return session;
	}

	public Principal getUserPrincipal() {
		throw new IllegalArgumentException("not implemented");
	}

	public boolean isRequestedSessionIdFromCookie() {
		throw new IllegalArgumentException("not implemented");
	}

	public boolean isRequestedSessionIdFromURL() {
		throw new IllegalArgumentException("not implemented");
	}

	public boolean isRequestedSessionIdFromUrl() {
		throw new IllegalArgumentException("not implemented");
	}

	public boolean isRequestedSessionIdValid() {
		throw new IllegalArgumentException("not implemented");
	}

	public boolean isUserInRole(String arg0) {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public ServletContext getServletContext() {
		// Goes from servlet to config to context on every call. The servlet must already hold a
		// config, and getContextPath and getScheme depend on this path.
		return servlet.getServletConfig().getServletContext();
	}

	@Override
	public AsyncContext startAsync() throws IllegalStateException {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)
			throws IllegalStateException {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public boolean isAsyncStarted() {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public boolean isAsyncSupported() {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public AsyncContext getAsyncContext() {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public DispatcherType getDispatcherType() {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public boolean authenticate(HttpServletResponse arg0) throws IOException, ServletException {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public String changeSessionId() {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public void login(String username, String password) throws ServletException {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public void logout() throws ServletException {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public Part getPart(String name) throws IOException, ServletException {
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
		throw new IllegalArgumentException("not implemented");
	}

}
