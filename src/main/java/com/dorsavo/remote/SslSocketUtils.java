package com.dorsavo.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Utility methods for using SSL/TLS sockets on client and server.
 * Requires a KeyStoreAccessor for the key managers and trust managers.
 */
public class SslSocketUtils {

  static public final boolean NOISY = false;
  /**
   * Both ends are restricted to TLSv1.2, so a peer without it cannot connect.
   */
  static public final String[] ENABLED_PROTOCOLS = new String[] {"TLSv1.2"};
  
  /**
   * Obtain a ServerSocket on the designated port, capable of SSL. The
   * KeyStoreAccessor is required so that the server can identify itself to the client.
   * @param ssl whether to use SSL
   * @param port
   * @param keyStoreAccessor 
   * @return that ServerSocket
   * @throws IOException
   */
  static public ServerSocket getServerSocket(boolean ssl, int port, 
      KeyStoreAccessor keyStoreAccessor) throws IOException {
    if (!ssl) {
      return new ServerSocket(port);
    }
    try {
      SSLContext sslContext = createSslContext(keyStoreAccessor);
      SSLServerSocketFactory factory = sslContext.getServerSocketFactory();
      SSLServerSocket result = (SSLServerSocket) factory.createServerSocket(port);
      // Restricts the server to ENABLED_PROTOCOLS. Any failure here becomes an IOException.
      result.setEnabledProtocols(ENABLED_PROTOCOLS);
      return result;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Obtain a socket to the server, using SSL if requested.
   * @param ssl whether to use SSL
   * @param address the InetAddress of the server
   * @param port The port
   * @param keyStoreAccessor The KeyStoreAccessor, whose SSLCertificateNameVerifier
   *        verifies the server name in the SSL certificate
   * @param sslCertificateNameVerifier not used
   * @return the socket
   * @throws IOException if an error occurs, including the server SSL certificate not verified
   */
  static public Socket getSocket(boolean ssl, InetAddress address, int port,
      KeyStoreAccessor keyStoreAccessor, 
      SSLCertificateNameVerifier sslCertificateNameVerifier) throws IOException {
    if (!ssl) {
      return new Socket(address, port);
    }
    SSLSocket s = null;
    try {
      SSLContext sslContext = createSslContext(keyStoreAccessor);
      SSLSocketFactory factory = sslContext.getSocketFactory();
      s = (SSLSocket) factory.createSocket(address, port);
      s.setEnabledProtocols(ENABLED_PROTOCOLS);
      // getSession() runs the handshake if needed. After a failed handshake, getPeerCertificates()
      // throws, and that is wrapped below.
      SSLSession session = s.getSession();
      String host = session.getPeerHost();
      X509Certificate[] peerCerts 
        = (X509Certificate[]) session.getPeerCertificates();
      // The name check is in addition to the trust managers' chain check. For SSL the
      // keyStoreAccessor must be non-null.
      if (!keyStoreAccessor.getSslCertificateNameVerifier().isCertificateNameVerified(peerCerts, address, host)) {
        // Closed, so the server does not wait on a connection that no one will use.
        s.close();
        throw new CertificateException("server '" + host + "' certificate subject or subject "
            + "alternative names not verified");
      }
      return s;
    } catch (Exception e) {
      if (s != null) {
        try {
          s.close();
        } catch (IOException ce) {
          e.addSuppressed(ce);
        }
      }
      // Every failure, including a rejected certificate name, reaches the caller as an IOException
      // with the cause kept.
      throw new IOException(e);
    }
  }

  /**
   * Null key or trust managers make SSLContext.init use the installed defaults. A null
   * SecureRandom also uses the default.
   */
  static SSLContext createSslContext(KeyStoreAccessor keyStoreAccessor) throws Exception {
    KeyManager[] keyManagers = keyStoreAccessor.getKeyManagers();
    TrustManager[] trustManagers = keyStoreAccessor.getTrustManagers();

    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
    sslContext.init(keyManagers == null ? null : keyManagers,
        trustManagers == null ? null : trustManagers,
        null);
    sslContext.getSupportedSSLParameters();
    return sslContext;
  }
}
