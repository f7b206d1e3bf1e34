package com.dorsavo.remote;

import com.dorsavo.http.AsciiBuffer;
import com.dorsavo.http.DorsaVoHttpHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A SocketConnector knows how to connect and HTTP handshake with the
 * SocketAcceptor to start a client.
 */
public class SocketConnector extends Connector {

  final String protocol;
  final String host;
  final int port;
  final String urlPath;
  final Authority authority;
  final KeyStoreAccessor keyStoreAccessor;
  final Map<String, String> headers;
  final ItemSpaceAccessPermissions permissions;
  Socket socket;

  public SocketConnector(final String urlString, final Authority authority,
      final KeyStoreAccessor keyStoreAccessor, Map<String,String> headers, ItemSpaceAccessPermissions permissions) throws IOException {
    this(new URL(urlString), authority, keyStoreAccessor, headers, permissions);
  }

  public SocketConnector(final URL url, final Authority authority,
      final KeyStoreAccessor keyStoreAccessor, Map<String,String> headers, ItemSpaceAccessPermissions permissions) throws IOException {
    // An empty URL path becomes "/" in the main constructor. getPort() is -1 when the URL has no
    // port.
    this(url.getProtocol(), url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), url.getPath(), authority, keyStoreAccessor, headers, permissions);
  }

  /** The protocol must be "http" or "https". */
  public SocketConnector(final String protocol, final String host, int port, final String urlPath,
      final Authority authority, final KeyStoreAccessor keyStoreAccessor,
      Map<String,String> headers, ItemSpaceAccessPermissions permissions) throws IOException {
    // The protocol is accepted in either case and kept as given.
    if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {
      this.protocol = protocol;
    } else {
      throw new IOException("unrecognized protocol: " + protocol);
    }
    this.host = host;
    this.port = port;
    this.urlPath = urlPath == null ? "/"
        : urlPath.length() == 0 ? "/" : urlPath;
    this.authority = authority;
    this.keyStoreAccessor = keyStoreAccessor;
    // The map is copied so that the permissions entry put below never changes the caller's map.
    this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    this.permissions = permissions == null ? ItemSpaceAccessPermissions.READ_WRITE 
        : permissions;
    // Permissions are always sent as a form parameter and replace any caller entry with the same
    // name. SocketAcceptor reads this exact name.
    this.headers.put("Requested-ItemSpace-Access-Permissions", 
        this.permissions.toString());
  }

  @Override
  public Connection connect() throws IOException {

    /* Make a new connection with the server and get streams. */

    InetAddress address = InetAddress.getByName(host);
    socket = SslSocketUtils.getSocket(protocol.equalsIgnoreCase("https"), address, port, 
        keyStoreAccessor, null);
    boolean connected = false;
    try {
      // Unlike the acceptor side, small writes may be coalesced here.
      socket.setTcpNoDelay(false);
      InputStream is = socket.getInputStream();
      OutputStream os = socket.getOutputStream();
      
      /* Write some HTTP headers for handshake and authorization*/
      AsciiBuffer hl = new AsciiBuffer();
      hl.println("POST " + urlPath + " HTTP/1.1");
      hl.println("Content-Type: application/dorsavo");
      if (authority != null) {
        hl.println("Authorization: Basic " + authority.toBase64());
      }

      /*
       * Write client form parameters to the POST request.
       * The format is lines of "name: value".
       * The form parameters are written into a separate buffer so the
       * Content-Length can be computed.
       */
      AsciiBuffer formParams = new AsciiBuffer();
      // Each line is "name: value", which the acceptor splits at the first colon and trims. HashMap
      // gives no fixed order.
      for (String name : headers.keySet()) {
        formParams.println(name + ": " + headers.get(name));
      }
      
      // Always describe one's content length even if it's zero
      hl.println("Content-Length: " + formParams.length());
      hl.println();
      hl.writeTo(os);
      formParams.writeTo(os);
      os.flush();

      DorsaVoHttpHeader responseHeader = new DorsaVoHttpHeader(is);
      int resultCode = responseHeader.getResultCode();
      // Rejected credentials return null rather than throwing, so the caller can tell them apart
      // from other failures.
      if (resultCode == 401) {
        return null;
      }
      if (resultCode != 200) {
        throw new IOException("Error response from server: " + resultCode);
      }

      // The same streams are used, positioned just after the response header.
      Connection connection = new Connection(is, os, responseHeader, authority, urlPath, socket, headers, permissions);
      connected = true;
      return connection;
    } finally {
      if (!connected) {
        try {
          socket.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  /** Obtain the URL path */
  public String getUrlPath() {
    return urlPath;
  }
  
}
