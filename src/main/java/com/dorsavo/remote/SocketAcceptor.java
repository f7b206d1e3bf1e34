package com.dorsavo.remote;

import com.dorsavo.http.AsciiBuffer;
import com.dorsavo.http.DorsaVoHttpHeader;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A SocketAcceptor accepts HTTP connections from clients, and completes the
 * HTTP handshake. It then creates a Connection object to represent the
 * logical connection of the client.
 */
public class SocketAcceptor extends Acceptor {

  /**
   * The form parameters posted by a client are only read if the Content-Length
   * is below this limit.
   */
  static public int MAX_FORM_PARAMETERS_CONTENT_LENGTH = 100000;

  /**
   * The listening socket, plain or SSL depending on the constructor. accept() blocks on it for
   * each new client.
   */
  ServerSocket serverSocket;

  /** Constructor. */
  public SocketAcceptor(final ServerSocket serverSocket, final String name) {
    this.serverSocket = serverSocket;
  }

  /** Constructor that listens on the given port, using SSL if the protocol is "https". */
  public SocketAcceptor(final String protocol, final String host, final int port,
      final KeyStoreAccessor keyStoreAccessor) throws IOException {
    // Only the protocol chooses SSL, compared ignoring case; any protocol other than "https" gets
    // a plain socket.
    serverSocket = SslSocketUtils.getServerSocket(protocol.equalsIgnoreCase("https"), port,
        keyStoreAccessor);
  }
  
  /** Constructor that accepts a URL of the form "[protocol]:[host].*" */
  public SocketAcceptor(final URL url, final String name, 
      final KeyStoreAccessor keyStoreAccessor) throws IOException {
    // URL.getPort() returns -1 when the URL names no explicit port; the protocol's default port is
    // used then.
    this(url.getProtocol(), url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), keyStoreAccessor);
  }
  
  /** Constructor that accepts a URL of the form "[protocol]:[host].*" */
  public SocketAcceptor(final String urlString, final String name, 
      final KeyStoreAccessor keyStoreAccessor) throws IOException {
    this(new URL(urlString), name, keyStoreAccessor);
  }
  
  
  /**
   * Loops until a client posts an application/dorsavo request, which becomes the returned
   * Connection. Any other request gets an HTML page, its socket is closed, and the loop accepts
   * the next client. An Exception closes the current socket and keeps looping, but an Error or
   * other Throwable ends the JVM.
   */
  @Override
  public Connection accept() throws IOException {
    Socket socket = null;
    Authority authority = null;
    while (true) {
      try {
        
        /* Accept a new connection from a client and get streams. */

        socket = serverSocket.accept();
        // Sends small protocol messages immediately instead of holding them for coalescing.
        socket.setTcpNoDelay(true);
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();

        // Get the Authorization line, if there is one, as Authority

        DorsaVoHttpHeader hl = new DorsaVoHttpHeader(is);
        // Null when the request has no Basic Authorization header; the HTML page below relies on
        // this.
        authority = hl.getBasicAuthorization();
        
        // Get the URL path and the Content Type
        String urlPath = hl.getUrlPath();
        String contentType = hl.getContentType();

        /*
         * If the content type is not "application/dorsavo", then assume that
         * this is not a servlet request but is being used perhaps to browse
         * information about the server.
         */
        if (contentType != null && contentType.contains("application/dorsavo")) {
          // Get the posted "client form parameters"
          long contentLength = hl.getContentLength();
          // Consumes exactly the Content-Length bytes, so the Connection continues at the first
          // byte after the POST body.
          Map<String, String> params = readFormParameters(is, contentLength);
          
          // Requested access permissions
          String permissionsString = params.get("Requested-ItemSpace-Access-Permissions");
          // A missing permissions parameter is parsed as an empty string, never as null.
          if (permissionsString == null)
            permissionsString = "";
          ItemSpaceAccessPermissions permissions = new 
              ItemSpaceAccessPermissions(permissionsString);

          // No Content-Length is sent because the stream stays open and carries the connection's
          // traffic after the blank line.
          AsciiBuffer response = new AsciiBuffer();
          response.println("HTTP/1.1 200 OK");
          response.println("Content-Type: application/dorsavo");
          response.println();
          response.writeTo(os);
          response.close();
          os.flush();
          
          // Create the connection
          return new Connection(is, os, hl, authority, urlPath, socket, params, permissions);
        } else {
          // Otherwise output HTML text

          AsciiBuffer responseBody = new AsciiBuffer();
          responseBody.println("<html><head></head><body>");
          responseBody.println("<strong>This is an DorsaVo RemoteItemSpaceServer</strong><p>");
          if (authority == null) {
            responseBody.println("No user name was in the request.<p>");
          } else {
            // The user name comes from the request, so it is escaped before it is put into HTML.
            responseBody.println("User name '" + escapeHtml(authority.getUserName()) + "'<p>");
          }
          responseBody.println("<small>Copyright (C) 2002-2019 Example Vendor Ltd, all rights reserved.</small><p>");
          responseBody.println("<a href=\"https://vendor.example\">vendor.example</a>");
          responseBody.println("</body></html>");
          
          AsciiBuffer response = new AsciiBuffer();
          response.println("HTTP/1.1 200 OK");
          response.println("Content-Type: text/html");
          // Gives the client the body length, so it can find the end of the body without waiting
          // for the socket to close.
          response.println("Content-Length: " + responseBody.length());
          response.println("");
          response.writeTo(os);
          response.close();
          
          responseBody.writeTo(os);
          responseBody.close();
          os.flush();
          // A browse request gets exactly one response; then everything is closed.
          os.close();
          is.close();
          socket.close();
        }
      } catch (java.lang.Error e) {
        // Error exits with status -1 and other Throwables with -2, so the two cases can be told
        // apart.
        e.printStackTrace();
        System.exit(-1);
      } catch (java.lang.Exception e) {
        // Only this client is dropped; the loop goes on accepting.
        if (socket != null) {
          try {
            socket.close();
          } catch (Exception e1) {
            e.printStackTrace();
          }
        }
        e.printStackTrace();
      } catch (java.lang.Throwable e) {
        e.printStackTrace();
        System.exit(-2);
      }
    }
  }

  /** Escape the HTML special characters of request data shown in a page. */
  static String escapeHtml(String s) {
    // Null passes through as null. Example: "a<b" becomes "a&lt;b".
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '<':
        sb.append("&lt;");
        break;
      case '>':
        sb.append("&gt;");
        break;
      case '&':
        sb.append("&amp;");
        break;
      case '"':
        sb.append("&quot;");
        break;
      case '\'':
        sb.append("&#39;");
        break;
      default:
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Read the HTTP "form parameters" from the InputStream. These are
   * transmitted in a POST. The format is lines read until there is an
   * empty line. Each line is expected to be of the form "name:value";
   * name and value are trimmed.
   * @param is the stream to read from
   * @param contentLength the length of the content, or -1 if unknown
   * @return the parameters, empty if the content length is unknown or too large
   */
  static Map<String, String> readFormParameters(InputStream is, long contentLength) throws IOException {
    HashMap<String, String> params = new HashMap<>();
    // The limit is exclusive, so exactly 100000 bytes is rejected. -1 means the length is unknown.
    if (contentLength >= MAX_FORM_PARAMETERS_CONTENT_LENGTH || contentLength == -1) {
      // No usable content length, so no parameters are read
      return params;
    }
    // The cast fits in an int because the check above keeps contentLength below the limit.
    byte[] bytes = new byte[(int)contentLength];
    readFully(is, bytes, 0, bytes.length);
    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
    String line = null;
    // Stops at the end of the body or at the first blank or whitespace-only line; anything after
    // that line is ignored.
    while ((line = DorsaVoHttpHeader.readString(bis)) != null &&
        line.trim().length() != 0) {
      // Splits at the first colon, so values may contain colons: "a: b:c" gives name "a" and value
      // "b:c".
      int i = line.indexOf(':');
      if (i == -1)
        throw new IOException("Missing colon in form params: '" + line + "'");
      String name = line.substring(0, i).trim();
      String value = line.substring(i + 1).trim();
      // If a name repeats, the later line wins.
      params.put(name, value);
    }
    return params;
  }


  /**
   * Fill all of length bytes of buffer from stream, or die trying
   * @throws IOException 
   */
  static void readFully(InputStream is, byte[] buffer, int offset, int length) throws IOException {
    // read() may return fewer bytes than asked, so this loops. A length of 0 returns at once, and
    // end of stream before the buffer is full throws EOFException.
    while (length > 0) {
      int n = is.read(buffer, offset, length);
      if (n == -1)
        throw new EOFException();
      offset += n;
      length -= n;
    }
  }

  /**
   * Obtain the ServerSocket that accepts connections
   * @return that ServerSocket
   */
  public ServerSocket getServerSocket() {
    return serverSocket;
  }
}
