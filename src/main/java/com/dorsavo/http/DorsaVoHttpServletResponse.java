/*
 * Collects a servlet's response in memory. The status, content type, length and case-insensitive
 * headers sit in fields that the server reads after the servlet runs. Body bytes go to the wrapped
 * output stream, either directly or through a UTF-8 PrintWriter that is made on first use. The
 * writer holds characters of its own, so getContentLength, flushBuffer and resetBuffer each flush
 * it first. Nothing is sent until flushBuffer, so reset or sendError can still replace earlier
 * output.
 */
package com.dorsavo.http;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Response whose body is held in a DorsaVoServletOutputStream. The server reads the status,
 * content type, length and headers after service() and writes them before flushBuffer() sends
 * the body.
 */
public class DorsaVoHttpServletResponse implements HttpServletResponse {

	final DorsaVoServletOutputStream outputStream;

	PrintWriter writer;

	int status = 200;

	String contentType;

	// -1 while no length is set: the length of the buffered body is then reported
	long contentLength = -1;

	// header names are case-insensitive
	final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	DorsaVoHttpServletResponse(DorsaVoServletOutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int sc) {
		status = sc;
	}

	/**
	 * The message is ignored; only the code is kept.
	 */
	public void setStatus(int sc, String message) {
		status = sc;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String type) {
		contentType = type;
	}

	/**
	 * The length set by the servlet, or else the number of bytes written so far.
	 */
	public long getContentLength() {
		// Flushing first makes characters still held in the writer count: after print("é") the
		// buffered size grows by 2 UTF-8 bytes, but only once the writer is flushed.
		if (writer != null)
			writer.flush();
		return contentLength != -1 ? contentLength : outputStream.getBufferedSize();
	}

	public void setContentLength(int len) {
		contentLength = len;
	}

	public void setContentLengthLong(long len) {
		contentLength = len;
	}

	public DorsaVoServletOutputStream getOutputStream() {
		return outputStream;
	}

	public PrintWriter getWriter() {
		// Made on the first call and then reused, so every caller shares one encoder and its
		// pending characters.
		if (writer == null)
			writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
		return writer;
	}

	public String getCharacterEncoding() {
		// Always UTF-8, which matches the writer's encoding; setCharacterEncoding is ignored.
		return StandardCharsets.UTF_8.name();
	}

	public void setCharacterEncoding(String charset) {
	}

	public void setBufferSize(int size) {
	}

	public int getBufferSize() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Sends the buffered body to the socket; the server calls it after writing the headers.
	 */
	public void flushBuffer() throws IOException {
		if (writer != null)
			writer.flush();
		outputStream.flushBuffer();
	}

	public void resetBuffer() {
		// Flushing before the reset makes pending writer characters part of what is discarded,
		// instead of letting them surface after it.
		if (writer != null)
			writer.flush();
		outputStream.buffer.reset();
	}

	public boolean isCommitted() {
		return false;
	}

	public void reset() {
		resetBuffer();
		headers.clear();
		status = 200;
		contentType = null;
		contentLength = -1;
	}

	public void setLocale(Locale loc) {
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public void addCookie(Cookie cookie) {
		throw new IllegalArgumentException("not implemented");
	}

	public boolean containsHeader(String name) {
		return headers.containsKey(name);
	}

	public String encodeURL(String url) {
		return url;
	}

	public String encodeRedirectURL(String url) {
		return url;
	}

	public String encodeUrl(String url) {
		return url;
	}

	public String encodeRedirectUrl(String url) {
		return url;
	}

	public void sendError(int sc, String msg) throws IOException {
		// The page is written straight to the stream, bypassing the writer. Setting contentLength
		// to -1 makes the reported length that of this page; sendError(404) writes
		// "<html><body><p>Error 404</body></html>".
		resetBuffer();
		status = sc;
		contentType = "text/html";
		contentLength = -1;
		outputStream.println("<html><body><p>Error " + sc + (msg == null ? "" : ": " + msg) + "</body></html>");
	}

	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	public void sendRedirect(String location) throws IOException {
		resetBuffer();
		status = 302;
		setHeader("Location", location);
	}

	/**
	 * Locale.US keeps day and month names in English whatever the default locale is, and the UTC
	 * zone is what lets an Instant be formatted into date fields at all.
	 */
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	private static String formatDate(long date) {
		return HTTP_DATE.format(Instant.ofEpochMilli(date));
	}

	public void setDateHeader(String name, long date) {
		setHeader(name, formatDate(date));
	}

	public void addDateHeader(String name, long date) {
		addHeader(name, formatDate(date));
	}

	/**
	 * A null value removes the header.
	 */
	public void setHeader(String name, String value) {
		// Removing first replaces every earlier value. addHeader then skips a null, which leaves
		// the header absent.
		headers.remove(name);
		addHeader(name, value);
	}

	public void addHeader(String name, String value) {
		if (value != null)
			headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, Integer.toString(value));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, Integer.toString(value));
	}

	public String getHeader(String name) {
		List<String> values = headers.get(name);
		return values == null ? null : values.get(0);
	}

	public Collection<String> getHeaders(String name) {
		List<String> values = headers.get(name);
		// Returns a copy, so changing it leaves the stored values alone; an unknown name gives an
		// empty list.
		return values == null ? new ArrayList<>() : new ArrayList<>(values);
	}

	public Collection<String> getHeaderNames() {
		return new ArrayList<>(headers.keySet());
	}
}
