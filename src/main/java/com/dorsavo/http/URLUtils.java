/*
 * Static helpers that take a URL apart into scheme, path and file extension, and convert text to
 * and from percent-encoding with '+' for spaces. getExtension builds on getUrlPath, which builds
 * on getURLProtocol.
 */
package com.dorsavo.http;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class URLUtils {
	
	// ---- Basic url functions ------------------------------------
	
	public static String getExtension(String url) {
		String p = getUrlPath(url);
		int d = p.lastIndexOf('.');
		// The extension is whatever follows the last dot in the path, unless a slash follows that
		// dot: "/a/b.html" gives "html" and "/a.b/c" gives "".
		if (d == -1) return "";
		String x = p.substring(d + 1);
		if (x.indexOf("/") != -1) {
			return "";
		}
		else {
			return x;
		}
	}

	public static String getUrlPath(String url) {
		
		// remove protocol
		String protocol = getURLProtocol(url);
		if (protocol.length() > 0) {
			url = url.substring(protocol.length() + 1, url.length());
		}

		// remove anchor, get path
		String p = StringCutter.substringBefore(StringCutter.substringBefore(StringCutter.substringBefore(url, "#"),
				"?"), ";");
		// After cutting at '#', '?' and ';', the example is "//host/a/b.html". A leading "//"
		// marks a host, which is skipped up to the next slash to give "/a/b.html", or "/" when no
		// slash follows.
		if (!p.startsWith("//")) {
			return p;
		}

		// handle //host/path urls
		p = p.substring(2, p.length());
		int s = p.indexOf("/");
		if (s == -1) {
			return "/";
		}
		p = p.substring(s, p.length());
		return p;
	}

	public static String getURLProtocol(String url) {
		// A colon ends the scheme only if it comes before any slash, so "a/b:c" has no scheme.
		for (int i = 0; i < url.length(); i++) {
			if (url.charAt(i) == '/') {
				break;
			}
			if (url.charAt(i) == ':') {
				return url.substring(0, i).toLowerCase();
			}
		}
		return "";
	}
	
	// ---- UrlEncoding and Decoding ---------------------------------------------------------------

	public static String urlEncode(String original) {

		StringBuffer b = new StringBuffer(original.length() + 10);

		for (int i = 0; i < original.length(); i++) {
			char c = original.charAt(i);
			if (c == ' ') {
				b.append('+');
			} else if (isReserved(c) || isUnsafe(c)) {
				b.append('%');
				// Writes the char's low byte as two uppercase hex digits, so '/' (0x2F) becomes
				// "%2F".
				b.append(toHexDigit((c >> 4) & 0x0F));
				b.append(toHexDigit(c & 0x0F));
			} else {
				b.append(c);
			}
		}

		return b.toString();
	}

	public static boolean isReserved(char atom) {

		return (atom == ';' || atom == '/' || atom == '?' || atom == ':' || atom == '@' || atom == '&' || atom == '='
				|| atom == '+');
	}

	public static boolean isUnsafe(char atom) {
		return (atom <= ' ' || atom == '"' || atom == '#' || atom == '%' || atom == '<' || atom == '>');
	}

	private static char toHexDigit(int i1) {
		i1 = i1 & 0x0F;
		if (i1 >= 10) {
			return (char) ('A' + i1 - 10);
		} else {
			return (char) ('0' + i1);
		}
	}

	private static int fromHexDigit(char c) {
		if (c >= 'a' && c <= 'z') {
			return c - 'a' + 10;
		}
		if (c >= 'A' && c <= 'Z') {
			return c - 'A' + 10;
		}
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		return 0;
	}

	public static String urlDecode(String string) {
		// return unchanged when there is nothing to decode
		int i = 0;
		int end = string.length();
		while (i < end) {
			char c = string.charAt(i);
			if (c == '+' || c == '%')
				break;
			i++;
		}
		if (i == end)
			return string;

		StringBuffer b = new StringBuffer(end);
		i = 0;
		while (i < end) {
			char c = string.charAt(i++);
			if (c == '+') {
				b.append(' ');
			} else if (c != '%') {
				b.append(c);
			} else if (i + 2 <= end) {
				// collect a run of escaped bytes and decode them together as UTF-8
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				while (true) {
					int v = fromHexDigit(string.charAt(i++)) << 4;
					v = v + fromHexDigit(string.charAt(i++));
					bytes.write(v);
					// The run stops unless three more chars remain and the next is '%'. "%C3%A9"
					// thus becomes the bytes C3 A9, which decode together as the single character
					// é.
					if (i + 3 > end || string.charAt(i) != '%') {
						break;
					}
					i++;
				}
				b.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			} else {
				// ignore broken urls
				break;
			}
		}
		return b.toString();
	}

}
