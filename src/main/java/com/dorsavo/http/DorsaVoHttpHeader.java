/*
 * Reads one HTTP message head from a stream and keeps its parts for lookup. The first line decides
 * the kind: a first token starting with HTTP marks a reply, and only the status code text is kept.
 * A request instead yields the method, the path before '?', the raw query string and decoded query
 * parameters. Header lines follow until a blank line or end of input and are stored by name. The
 * constructor consumes exactly that much of the stream, so any body stays unread for the caller.
 */
package com.dorsavo.http;

import com.dorsavo.remote.Authority;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Set;

/**
 * This class parses a Http header: the first line of a request or a reply,
 * the query parameters of a request, and the header lines.
 */

public class DorsaVoHttpHeader {
	
	/**
	 * Keys are stored as sent, so a lookup matches only the same spelling and case. A repeated
	 * header name keeps its last value.
	 */
	private HashMap<String,String> headers = new HashMap<String,String>();	
	/**
	 * Each name maps to the values of one query field split on ';', e.g. "k=a;b" gives ["a","b"].
	 */
	private HashMap<String,String[]> parameters = new HashMap<String,String[]>();
	
	private String firstLine;
	private String[]firstLineParts;
	
	private String method; // "GET", "POST"...
	private String urlPath; // bit that looks like a filename (all the bits up to the first '?')
	private String resultCodeText; // used by client to receive status
	private String queryString; // and the query bit
	
	public DorsaVoHttpHeader(InputStream is) throws IOException {
		String line;

		firstLine = readString(is);
		if (firstLine == null) {
			throw new EOFException("input empty reading http header");
		}
		// "GET /x?a=1 HTTP/1.1" splits into three parts. The third, the protocol, is what
		// getFirstLinePart(2) returns.
		firstLineParts = firstLine.split(" ");
		if (firstLineParts.length < 3)
			throw new EOFException("first line: too few elements: "+firstLineParts.length
				+" command = " + firstLine);
		if (firstLineParts[0].startsWith("HTTP")) {
			// it's a server reply
			resultCodeText = firstLineParts[1];
		} else {
			method = firstLineParts[0];
			String whole = firstLineParts[1];
			queryString = StringCutter.substringAfter(whole, "?");
			urlPath = StringCutter.substringBefore(whole, "?");
				
			String[] fullParms = queryString.split("&");
			for (String fullParm: fullParms) {
				// Fields with nothing after '=' give one element and are dropped by the test
				// below. Only the text between the first and second '=' is kept, so "a=b=c" stores
				// "b".
				String[] values = fullParm.split("=");
	
				if (values.length >= 2) {
					String[] pparts = values[1].split(";");
					if (pparts.length >= 1) {
						String name = URLDecoder.decode(values[0], StandardCharsets.UTF_8.name());
						for (int i = 0; i < pparts.length; i++) {
							pparts[i] = URLDecoder.decode(pparts[i], StandardCharsets.UTF_8.name());
						}
						parameters.put(name, pparts);
					}
				}
			}
		}
		// A line that is blank after trimming ends the header and leaves the stream at the first
		// body byte.
		while ((line = readString(is)) != null && line.trim().length() != 0) {

			int colon = line.indexOf(':');
			if (colon == -1) {
				throw new IOException("Missing colon: '" + line + "'");
			}
			String head = line.substring(0, colon).trim();
			// Only the first colon splits, so "Host: h:8080" gives the value "h:8080".
			String baby = line.substring(colon + 1).trim();
			this.headers.put(head, baby);
		}

	}

	/**
	 * Read one line ending in CR LF or LF, without the line ending.
	 * 
	 * @param is
	 * @return the line, or null at EOF when nothing was read
	 * @throws IOException
	 */
	public static  String readString(InputStream is) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;

		// Each byte is cast straight to a char, so bytes become chars one to one with no charset
		// decoding.
		while ((c = is.read()) != -1) {
			if (c == '\r') {
				// The byte after a CR is always dropped, whatever it is, so a CR LF pair ends the
				// line as one unit.
				is.read(); // ignore \n
				return sb.toString();
			}
			if (c == '\n') {
				return sb.toString();
			}
			sb.append((char) c);
		}
		// Null only when the stream ends with nothing read. A blank line returns "", which the
		// constructor's loop treats as the end of the header.
		return sb.length() == 0 ? null : sb.toString();
	}

	public String getContentType() {
		return headers.get("Content-Type");
	}
	
	public boolean isContentType(String s) {
		return getContentType() != null && getContentType().equalsIgnoreCase(s);
	}

	public long getContentLength() {
		// Gives -1 when no Content-Length header is present. A non-numeric value makes
		// Long.parseLong throw NumberFormatException.
		return getLongHeader("Content-Length", -1L);
	}

	public String getAccept() {
		return this.headers.get("Accept");
	}

	public String getHeaderValue(String name) {
		return this.headers.get(name);
	}

	public Set<String> getKeys() {
		return headers.keySet();
	}

	public String getMethod() {
		// method is assigned only when the first line is a request.
		return method.toUpperCase();
	}

	public boolean isMethod(String s) {
		return method.equalsIgnoreCase(s);
	}
	
	public boolean isPost() {
		return method.equalsIgnoreCase("post");
	}
	
	public boolean isGet() {
		return method.equalsIgnoreCase("get");
	}
	
	public boolean isPut() {
		return method.equalsIgnoreCase("put");
	}

	public String getUrlPath() {
		return urlPath;
	}

	public String getQueryString() {
		return queryString;
	}

	public int getResultCode() {
		// For "HTTP/1.1 404 Not Found" this parses "404" into 404.
		return Integer.valueOf(resultCodeText);
	}
	
	public String getParameter(String name, String defaultValue) {
		String[] values = parameters.get(name);
		// Only the first value of a multi-valued parameter is returned. The default is returned
		// when the name is absent or has no values.
		return values == null ? defaultValue :
			values.length == 0 ? defaultValue :
				values[0];
	}
	
	public String getFirstLine() {
		return firstLine;
	}
	
	public String getFirstLinePart(int i) {
		return firstLineParts[i];
	}
	
	public long getLongParameter(String name, long defaultValue) {
		String value = getParameter(name, null);
		if (value == null) {
			return defaultValue;
		} else {
			return Long.parseLong(value);
		}
	}
	
	public long getLongHeader(String name, long defaultValue) {
		String lenh = headers.get(name);
		if (lenh == null) {
			return defaultValue;
		} else {
			return Long.parseLong(lenh);
		}
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer("Header[\r\n"+getFirstLine()+"\r\n");
		for (String key: headers.keySet()) {
			// The Authorization value is replaced by "<omitted>", so printing a header never shows
			// credentials.
			if (key.equals("Authorization"))
				sb.append("   Authorization: <omitted>\r\n");
			else
				sb.append("   " + key + ": " + headers.get(key) + "\r\n");
		}
		sb.append("]\r\n");
		return sb.toString();
	}
	
	public Authority getBasicAuthorization() {
		String v = getHeaderValue("Authorization");
		// When the header is absent the result is null. Otherwise the raw value goes to
		// Authority.getAuthorizationBasic.
		if (v == null) return null;
		return Authority.getAuthorizationBasic(v);
	}
}
