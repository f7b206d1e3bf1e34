/*
 * Serves HTTP or HTTPS requests from a directory, dispatching to servlets mapped in its
 * WEB_INF/web.xml or else sending static files. The constructor builds the WebApp, which loads,
 * instantiates and initialises each servlet, then opens the listening socket and starts a daemon
 * thread running run(). That thread accepts connections and starts one RequestThread for each. A
 * RequestThread loops over requests on its connection: it parses the head, matches the path
 * against the mappings, collects query and form parameters, calls service(), skips any unread
 * body, and writes the status and headers before flushing the servlet's response. Errors go back
 * as small HTML pages built by sendError.
 */
package com.dorsavo.http;

import com.jaltalio.parsing.SyntaxException;
import com.jaltalio.parsing.XMLParser;
import com.dorsavo.ConstantMap;
import com.dorsavo.remote.DirectoryConfiguration;
import com.dorsavo.remote.KeyStoreAccessor;
import com.dorsavo.remote.SslSocketUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

/**
 * This class serves HTTPS pages from one directory and below according to the
 * web.xml file in that directory.
 * <p>
 * This class processes the servlet mappings from the web.xml, and calls
 * each servlet's init() and service().
 * <p>
 * It maintains a background thread which listens for sockets on a given port,
 * and spawns RequestThreads which parse the incoming HTTP requests, and sends
 * the output.
 */

public class DorsaVoHttpServer implements Runnable {

	static final Object lock = new Object();
	
	private final ServerSocket serverSocket;
	private final File webDirectory;
	private final WebApp webApp;
	private final DirectoryConfiguration configuration;
	
	
	/**
	 * Wraps the directories and URLs in a DirectoryConfiguration and delegates to the other
	 * constructor.
	 */
	public DorsaVoHttpServer(File webDirectory, File dataDirectory, boolean useExistingServer, URL hostUrl, URL remoteItemSpaceURL, String contextPath) throws Exception {
		this(new DirectoryConfiguration(webDirectory, dataDirectory, hostUrl, remoteItemSpaceURL), useExistingServer, contextPath);
	}
	
	public DorsaVoHttpServer(DirectoryConfiguration configuration, boolean useExistingServer, String contextPath) throws Exception {
		initProviders();
		
		Objects.nonNull(configuration);

		this.configuration = configuration;
			
		this.webDirectory = configuration.getWebDirectory();

		URL hostUrl;
		URL remoteItemSpaceURL;
		
		hostUrl = configuration.getHttpServerUrl();
		
		remoteItemSpaceURL = configuration.getRemoteItemSpaceServerUrl();

		
		// An empty context path makes stripContextPath accept every request path.
		if (contextPath == null) {
			contextPath = "";
		}
		webApp = new WebApp(webDirectory, contextPath, hostUrl, remoteItemSpaceURL);
		
		// create socket, maybe with ssl; plain http listens on the URL's host only
		KeyStoreAccessor keyStoreAccessor = configuration.getKeyStoreAccessor();
		// A URL without an explicit port (getPort() == -1) uses the scheme's default, e.g. 443 for
		// https and 80 for http. The SSL socket comes from SslSocketUtils with the configuration's
		// key store.
		if (hostUrl.getProtocol().equalsIgnoreCase("https"))
			serverSocket = SslSocketUtils.getServerSocket(true, hostUrl.getPort() == -1 ? hostUrl.getDefaultPort() : hostUrl.getPort(), keyStoreAccessor);
		else
			serverSocket = new ServerSocket(hostUrl.getPort() == -1 ? hostUrl.getDefaultPort() : hostUrl.getPort(), 50, InetAddress.getByName(hostUrl.getHost()));
					
		// The thread is started last, so webApp and serverSocket are already assigned when run()
		// uses them. As a daemon it does not keep the JVM alive on its own.
		Thread t = new Thread(this, "DorsaVoHttpServer");
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Return the KeyStoreAccessor of the directory configuration.
	 * 
	 * @throws GeneralSecurityException 
	 * @throws IOException 
	 */
	
	public KeyStoreAccessor getKeyStoreAccessor() throws IOException, GeneralSecurityException {
		return getConfiguration().getKeyStoreAccessor();
	}
	
	DirectoryConfiguration getConfiguration() {
		return configuration;
	}
	
	/**
	 * Set up the security provider and print the installed providers.
	 */
	
	static void initProviders() throws Exception {
		String provider_name = "SUN";
		
		if ("BC".equals(provider_name)) {
			System.setProperty("org.bouncycastle.ec.disable_mqv", "false");
			Security.insertProviderAt(Security.getProvider("BC"), 1);
		} else if ("SUN".equals(provider_name)) {
			// nothing to install
		} else {
			throw new Exception();
		}
		
		// Each installed security provider is printed at startup.
		for (Provider p: Security.getProviders()) {
			System.out.println("Security Provider="+p);
		}
	}
	
	public void run() {
		while (true) {
			Socket sock;

			try {
				log("HTTP: waiting for requests");
				// accept() blocks until a client connects. Each connection gets its own thread, so
				// one slow client does not hold up the accept loop.
				sock = serverSocket.accept();
				log("HTTP: got request on port: " + sock.getPort());
				try {
					new RequestThread(sock).start();
				} catch (Exception e) {
					e.printStackTrace();
					// If the request thread cannot be started, this accept thread sends the 500
					// page straight to the socket.
					sendError(sock.getOutputStream(), e, "500 Exception in Servlet: "
							+ e.getMessage());
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.exit(-1);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	class RequestThread extends Thread {
		final Socket socket;
		InputStream is;
		OutputStream os;
		String path;
		String servletPath;
		String pathInfo;
		Map<String,String[]> parameters;
		HttpServlet servlet;
		DorsaVoHttpHeader header;
		DorsaVoHttpSession contextHolder;

		RequestThread(Socket sock) {
			super("DorsaVo Servlet");
			this.socket = sock;
		}
		
		public void run() {
			setName("DorsaVoServlet");
			try {
				try {
					is = socket.getInputStream();

					// Header and body reads share this one buffered stream, so body bytes already
					// buffered while reading the header are not lost.
					int sz = 300;
					is = new BufferedInputStream(is, sz);
					os = socket.getOutputStream();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				// One session holder per connection, reused for every request sent over it.
				contextHolder = new DorsaVoHttpSession();
				
				while (true) {
					try {
						try {
							// An EOFException ends the connection quietly. The header throws it
							// when input ends before a first line, or when that line has fewer
							// than three space-separated parts.
							this.header = new DorsaVoHttpHeader(is);
						} catch (EOFException e) {
							is.close();
							socket.close();
							break;
						}

						path = header.getUrlPath();
						WebApp.UrlMatch matched = webApp.match(path);
						if (matched == null) {
							// try to serve static file
							RandomAccessFile rafile = null;
							try {
								String pathLocal;
								// Example: "" becomes "/", which then becomes "/index.html".
								if (!path.startsWith("/")) path = "/" + path;
								if (path.equals("/")) path = "/index.html";
								// refuse paths that climb out of the web directory
								if ((path.replace('\\', '/') + "/").contains("/../")) {
									throw new FileNotFoundException(path);
								}
									
								// The path already starts with a separator, so it is appended
								// directly to the directory name.
								pathLocal = path.replace("/", File.separator);
								
								rafile = new RandomAccessFile(webDirectory
										+ pathLocal, "r");
								// we are sending a get response for a file
								AsciiBuffer ab = new AsciiBuffer();
								// The file is opened before any header is written, so a missing
								// file produces a 404 page rather than a partial 200 reply.
								ab.println("HTTP/1.1 200 OK");
								ab.println("Content-Type: " + mimeTypeFor(path));
								ab.println("Content-Length: " + rafile.length());
								ab.println("Cache-Control: private, max-age=86400");
								ab.println("Access-Control-Allow-Origin: *");
								ab.println();
								ab.writeTo(os);
								

								// now send copy of file
								byte[] buf = new byte[500];
								int actual = 0;

								// The file is copied in 500-byte blocks, whose total matches the
								// Content-Length sent above.
								while ((actual = rafile.read(buf)) != -1) {
									os.write(buf, 0, actual);
								}

							} catch (FileNotFoundException e) {
								// The status line is built from this text, e.g. path "/x" gives
								// "404 File not found/x".
								sendError(os, null, "404 File not found"+header.getUrlPath());
							} catch (IOException e) {
								e.printStackTrace();
								sendError(os, e, "500 Error reading page: "
										+ e.getMessage());
							} finally {
								try {
									if (rafile != null)
										rafile.close();
								} catch (IOException e1) {
								}
							}
							// After a static file the connection stays open for the next request.
							continue;
						}
						
						this.servlet = matched.entry.servlet;
						if (servlet == null) {
							sendError(os, null, "500 Servlet not available");
							// Leaving the loop closes the connection after the 500 page.
							break;
						}
						this.servletPath = matched.matchedPath;
						this.pathInfo = matched.pathInfo;

						contextHolder.setServletContext(servlet.getServletContext());
						long contentLength = header.getContentLength();
						
						// Every method gets the query string's parameters. A urlencoded form body
						// is read here, before the servlet runs, so its fields become parameters
						// too.
						parameters = parseQuery(header.getQueryString());
						// bodyLeft is how many body bytes the servlet's input stream may still
						// hand out.
						long bodyLeft = contentLength;
						if (header.isPost() &&
								header.isContentType("application/x-www-form-urlencoded")
								&& contentLength != -1)
 {
							// the form data is url-encoded in the body, so read it
							// before the servlet runs
							
							byte[] buf = readBody(is, contentLength);
							
							// Form fields are added after the query fields, so a body field
							// replaces a query field of the same name.
							parameters.putAll(parseQuery(new String(buf, StandardCharsets.UTF_8)));
							// The body has been consumed, so the servlet's stream reports nothing
							// left to read.
							bodyLeft = 0;
						}

						DorsaVoServletInputStream servletIs = new DorsaVoServletInputStream(
								is, bodyLeft);
						// Part 2 of the first line is the request's protocol, e.g. "HTTP/1.1".
						final DorsaVoHttpServletRequest req = new DorsaVoHttpServletRequest(header.getFirstLinePart(2),
									servletIs, header, servlet, 
									servletPath, pathInfo, parameters, 
									contentLength, contextHolder);
						
						DorsaVoServletOutputStream servletOs = new DorsaVoServletOutputStream(os);
						DorsaVoHttpServletResponse resp = new DorsaVoHttpServletResponse(servletOs);
						servlet.service(req, resp);
						// What the servlet left of the body is skipped, so the next request on
						// this connection starts where it should.
						byte[] rest = new byte[8192];
						// Skips the rest of the body in steps of at most 8192 bytes, e.g. 20000
						// left reads 8192, 8192 and then 3616. It stops once a read returns 0 or
						// less.
						while (servletIs.read(rest, 0, (int) Math.min(rest.length, servletIs.remaining)) > 0) {
						}
						AsciiBuffer ab = new AsciiBuffer();
						ab.println("HTTP/1.1 " + resp.getStatus());
						// A 401 without the servlet's own challenge gets a default Basic one.
						if (resp.getStatus() == 401 && !resp.containsHeader("WWW-Authenticate")) {
							ab.println("WWW-Authenticate: Basic");
						}
						if (resp.getContentType() != null) {
							ab.println("Content-Type: " + resp.getContentType());
						}
						// the headers the servlet set
						for (String name : resp.getHeaderNames()) {
							for (String value : resp.getHeaders(name)) {
								ab.println(name + ": " + value);
							}
						}
						ab.println("Connection: Keep-Alive");
						ab.println("Keep-Alive: timeout=1800, max=1000");
						ab.println("Server: DorsaVo");
						ab.println("Access-Control-Allow-Origin: *");
						// Content-Length is sent only when the response reports a length other
						// than -1.
						final long responseLength = resp.getContentLength();
						if (responseLength != -1) {
							ab.println("Content-Length: " + responseLength);
						}
						ab.println();
						// Status and headers reach the socket before flushBuffer() is called, so
						// they precede whatever it sends.
						ab.writeTo(os);
	
						resp.flushBuffer();
					} catch (Exception e) {
						// Any exception while handling a request ends the loop for this
						// connection. The finally block still flushes the output on every pass.
						e.printStackTrace();
						break;
					} finally {
						try {
							os.flush();
						} catch (IOException e) {
						}
					}

				}
			} finally {
				try {
					// The socket is closed whenever the thread leaves, whether through EOF, a
					// break or an exception.
					socket.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * The body is built first so its byte count can go into Content-Length. msg forms the status
	 * line, so it has to begin with a status code such as "500". With an exception, its text and
	 * each stack frame are added to the page.
	 */
	void sendError(OutputStream os, Exception e, String msg) throws IOException {
		AsciiBuffer sb = new AsciiBuffer();
		sb.println("<P>");
		sb.println("Error: " + msg);
		if (e != null) {
			sb.println("<P>");
			sb.println("Exception: " + e + "<BR>");
			for (StackTraceElement ste : e.getStackTrace()) {
				sb.println(ste.toString() + "<BR>");
			}
		}
		AsciiBuffer top = new AsciiBuffer();
		top.println("HTTP/1.1 " + msg);
		top.println("Content-Type: text/html");
		top.println("Content-Length: " + (sb.length()));
		top.println("");
		top.writeTo(os);
		sb.writeTo(os);
	}

	/**
	 * Extensions are compared case-insensitively against the first column of this table.
	 */
	String[][] mimeTypes = { 
			{ "txt", "text/plain"},
			{ "htm", "text/html" },
			{ "html", "text/html" },
			{ "gif", "image/gif" },
			{ "jpeg", "image/jpeg" },
			{ "jpg", "image/jpeg" },
			{ "png", "image/png" },
			{ "css", "text/css" } 
			};

	String mimeTypeFor(String path) {
		String ext = URLUtils.getExtension(path);
		String urlPath = URLUtils.getUrlPath(path);
		// Without an extension or URL path the type is "none".
		if (ext == null || urlPath == null) {
			return "none";
		}
		// The root and index pages are always sent as text/html.
		if (urlPath.equals("/")||
				urlPath.equalsIgnoreCase("/index.html") ||
				urlPath.equalsIgnoreCase("/index.htm")) {
			return "text/html";
		}
		for (int i = 0; i < mimeTypes.length; i++) {
			if (ext.equalsIgnoreCase(mimeTypes[i][0]))
				return mimeTypes[i][1];
		}
		return "none";
	}

	/**
	 * Process a web.xml file (actually the servlet bits)
	 */

	class WebApp {

		String displayName;
		String description;
		private HashMap<String,ServletEntry> servlets = new HashMap<String,ServletEntry>();
		private ClassLoader classLoader;
		String contextPath;
		Map<String,String> contextParams = new HashMap<String,String>();
		ServletContext servletContext;

		WebApp(File dir, String contextPath, URL hostUrl, URL remoteItemSpaceURL) throws IOException, SyntaxException {
			this.contextPath = contextPath;
			
			File userJar = new File(dir, "WEB_INF/inflets/user/default/dorsavo-inflet-user.jar");
			File apiJar = new File(dir, "WEB_INF/inflets/api/dorsavo-inflet-api.jar");
			File systemJar = new File(dir, "WEB_INF/inflets/system/dorsavo-inflet-system.jar");
			
			URL userJarURL = userJar.toURI().toURL();
			URL apiJarURL = apiJar.toURI().toURL();
			URL systemJarURL = systemJar.toURI().toURL();
			
			// Servlet classes are looked up through a URLClassLoader over the user jar, with the
			// system class loader as its parent.
			classLoader = new URLClassLoader(new URL[]{userJarURL});
			// web.xml is read first, because the context needs the display name, description and
			// context parameters it provides.
			loadWebXml(this, dir.toString());
			servletContext = new DorsaVoServletContext(dir, contextPath, displayName, description, contextParams, hostUrl, remoteItemSpaceURL);
			for (String name : servlets.keySet()) {
				ServletEntry se = servlets.get(name);

				DorsaVoServletConfig config = new DorsaVoServletConfig(servletContext, name);
				// When a class is missing or init() fails, the error is logged and the entry's
				// servlet stays null. Requests mapped to it then get "500 Servlet not available".
				try {
					if (se.className == null) {
						throw new IllegalArgumentException(
								"missing class name for Servlet '" + name + "'");
					}
					Class serv = classLoader.loadClass(se.className);
					se.servlet = (HttpServlet) serv.newInstance();
					se.servlet.init(config);
				} catch (ClassNotFoundException e) {
					log("Servlet '" + name + "' Class not found: "
							+ se.className);
				} catch (Exception e) {
					log("Servlet '" + name + "' class: '" +se.className + "' Exception in init(): " + e.getMessage());
					e.printStackTrace();
				}
			}
		}

		// a servlet in the web.xml

		private class ServletEntry {

			Set<String> urlPatterns = new HashSet<>();
			String className;
			HttpServlet servlet;
			String name;
			
			public String toString() {
				
				return "MyServlet[className="+className+", patterns="+urlPatterns+"]";
			}
			
		}

		/**
		 * servlet and servlet-mapping elements may appear in any order, since both look up the
		 * same entry by name.
		 */
		private ServletEntry getOrCreateServlet(String name) {
			ServletEntry se = servlets.get(name);
			if (se == null) {
				se = new ServletEntry();
				servlets.put(name, se);
			}
			se.name = name;
			return se;
		}

		void addMapping(String name, String pattern) {
			getOrCreateServlet(name).urlPatterns.add(pattern);
		}

		void addServlet(String name, String lclass) {
			getOrCreateServlet(name).className = lclass;
		}
		
		/**
		 * If the path starts with contextPath, return the trailing part of
		 * path, otherwise return null
		 * @param path
		 */
		
		String stripContextPath(String path) {
			// With contextPath "/app", "/app/x" gives "/x" and "/other" gives null.
			if (!path.startsWith(contextPath)) {
				return null;
			}
			return path.substring(contextPath.length());
		}

		class UrlMatch {
			ServletEntry entry;
			String matchedPath;
			String pathInfo;
		}
		/**
		 * Returns a UrlMatch giving the servlet who will handle this path. The path looks
		 * like contextPath/buttons.
		 */
		
		UrlMatch match(String path) {
			// check it's in my range, then strip context prefix
			String url = stripContextPath(path);
			if (url == null) {
				return null;
			}
			// now it looks like buttons/hello.html
			// "/" is stored as "", so the context path followed by "/" finds it too
			if (url.equals("/")) {
				url = "";
			}
			UrlMatch match = new UrlMatch();
			for (ServletEntry se : servlets.values()) {
				for (String urlPattern : se.urlPatterns) {
					if (urlPattern.startsWith("*.")) {
						// For "*.jsp" this checks url.endsWith(".jsp"), and the whole URL becomes
						// the servlet path.
						if (match.entry == null && url.endsWith(urlPattern.substring(1))) {
							match.entry = se;
							match.matchedPath = url;
							match.pathInfo = "";
						}
						continue;
					}
					
					if (url.equals(urlPattern)) {
						match.entry = se;
						match.matchedPath = urlPattern;
						// An exact match always leaves pathInfo empty, since url and pattern are
						// equal.
						match.pathInfo = url.substring(urlPattern.length());
						return match;
					}
					
					if (urlPattern.endsWith("/*")) {
						if (url.equals(urlPattern.substring(0, urlPattern.length()-2)) || url.startsWith(urlPattern.substring(0, urlPattern.length()-1))) {
							match.entry = se;
							match.matchedPath = urlPattern.substring(0, urlPattern.length()-2);
							match.pathInfo = url.substring(urlPattern.length()-2);
							return match;
						}
					}
				}
			}
			return match.entry != null ? match : null;
		}

		void loadWebXml(WebApp webApp, String dir) throws SyntaxException, IOException { 

			// The file is WEB_INF/web.xml inside the web directory, and try-with-resources closes
			// the stream.
			try (FileInputStream is = new FileInputStream(dir + File.separator + "WEB_INF" + File.separator + "web.xml")) {
			XMLParser parser = new XMLParser(is);
			parser.matchXMLHeader();
			if (!parser.requiredContentTag("web-app")) {
				throw new IOException("missing web-app tag");
			}
			webApp.displayName = parser.stringElement("display-name");
			webApp.description = parser.stringElement("description");

			while (true) {
				if (parser.requiredContentTag("servlet")) {
					webApp.addServlet(parser.stringElement("servlet-name"),
							parser.stringElement("servlet-class"));
					parser.endTag("servlet");
					continue;
				}

				if (parser.requiredContentTag("servlet-mapping")) {
					String name = parser.stringElement("servlet-name");
					String url = parser.stringElement("url-pattern");
					// "/" is stored as "", the same form match() gives a bare context path.
					if (url.equals("/")) url = "";
					webApp.addMapping(name, url );
					parser.endTag("servlet-mapping");
					continue;
				}

				if (parser.requiredContentTag("context-param")) {
					String pName = parser.stringElement("param-name");
					String pValue = parser.stringElement("param-value");
					contextParams.put(pName, pValue);
					// Any parameter whose name contains "password", in any case, is logged without
					// its value.
					if (pName.toLowerCase().indexOf("password") != -1) {
						System.out.println("contxtParam: name="+pName+" value=<omitted>");
					} else {
						System.out.println("contextParam: name="+pName+" value="+pValue);
					}
					parser.endTag("context-param");
					continue;
				}
				// Other nestable elements are passed over. When nothing matches, the closing
				// web-app tag is expected.
				if (parser.matchAnyNestableTag()) continue;
				break;
			}
			parser.endTag("web-app");
			}
		}
	}

	private static void log(Object mess) {
		System.out.println(mess);
	}

	private static byte[] readBody(InputStream is, long length) throws IOException {
		// The length must fit an array, e.g. -1 or 3000000000 is rejected before anything is read.
		if (length < 0 || length > Integer.MAX_VALUE) {
			throw new IOException("invalid Content-Length: " + length);
		}
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.min(length, chunk.length));
		long remaining = length;
		while (remaining > 0) {
			// Reads at most 8192 bytes at a time, e.g. 10000 bytes arrive as 8192 and then 1808 or
			// in smaller pieces.
			int n = is.read(chunk, 0, (int) Math.min(chunk.length, remaining));
			if (n == -1) {
				throw new EOFException("input ended before Content-Length was reached");
			}
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}
		
	static Map<String,String[]> parseQuery(String data) {
        Map<String, String[]> map = new HashMap<>();

        try {
	        // Names are not URL-decoded, but values are, after splitting on ';'. "x=1;2&y" gives
	        // x=["1","2"] and y=[""], and "a=" also gives [""] because split drops the trailing
	        // empty string.
	        String[] parms = data.trim().split("&");
	        for (String parm: parms) {
	            String[] values = parm.trim().split("=");
	            if (values.length == 1) {
	            	map.put(values[0], new String[]{""});
	            } else if (values.length > 1) {
		            String[] pparts = values[1].split(";");
		            for (int i=0; i< pparts.length; i++) {
			        	pparts[i] = URLDecoder.decode(pparts[i], StandardCharsets.UTF_8.name());
		            }
		            map.put(values[0], pparts);
	            }
	        }
	        return map;
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        	return null;
        }
	}

	static final Map<String,String> hostUrls = new ConstantMap<String,String>( 
			"google", "https://google.com", 
			"localhost", "https://localhost:37413", 
			"dorsavo", "https://db-host.example:37411" 
			);

}
