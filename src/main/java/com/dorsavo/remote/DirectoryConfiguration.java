package com.dorsavo.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.servlet.ServletContext;

/*
 * Class to facilitate configuration of directories at startup of an DorsaVo
 * service.
 */
public class DirectoryConfiguration {
  /** The "home" directory */
  File homeDirectory;
  /** The root directory for web files */
  File webDirectory;
  /** The root directory for user data */
  File dataDirectory;
  /** The directory holding the meta data password file */
  File metaDataPasswordFile;
  /** The location of the key store file */
  File keyStoreFile;
  /** The location of the password file for the key store */
  File keyStorePasswordFile;

  /** The location of the trust store file for certificate validation */
  File trustStoreFile;
  /** The location of the password file for the trust store */
  File trustStorePasswordFile;

  /**
   * SSLCertificate name verifier
   */
  SSLCertificateNameVerifier nameVerifier;

  /**
   * The URL of the HTTP server
   */
  URL httpServerUrl;
  /**
   * The URL of the Remote ItemSpace server
   */
  URL remoteItemSpaceServerUrl;

  /**
   * Constructor
   * 
   * @param homeDirectory The "home" directory for the server or null to use the
   *                      default
   * @param webDirectory  The "root of all web data" directory for the server or
   *                      null to use the default. The default is "home" directory
   *                      + "web" + "default"
   */
  public DirectoryConfiguration(File homeDirectory, File webDirectory,
      File dataDirectory, File meatDataPasswordFile,
      File keyStoreFile, File keyStorePasswordFile,
      File trustStoreFile, File trustStorePasswordFile,
      SSLCertificateNameVerifier nameVerifier,
      URL httpServerUrl, URL remoteItemSpaceServerUrl)
      throws IOException {
    // The two-argument constructor resolves and canonicalizes home and web first. The other paths
    // are stored exactly as given and are resolved only later, by the getters through getDefault.
    this(homeDirectory, webDirectory, httpServerUrl, remoteItemSpaceServerUrl);
    this.dataDirectory = dataDirectory;
    this.metaDataPasswordFile = meatDataPasswordFile;
    this.keyStoreFile = keyStoreFile;
    this.keyStorePasswordFile = keyStorePasswordFile;
    this.trustStoreFile = trustStoreFile;
    this.trustStorePasswordFile = trustStorePasswordFile;
    this.nameVerifier = nameVerifier;
  }

  /**
   * Constructor
   * 
   * @param homeDirectory The "home" directory for the server or null to use the
   *                      default
   * @param webDirectory  The "root of all web data" directory for the server or
   *                      null to use the default. The default is "home" directory
   *                      + "web" + "default"
   * @param httpServerUrl The HTTP server URL
   * @param remoteItemSpaceServerUrl The RemoteItemSpace server URL
   */
  public DirectoryConfiguration(File homeDirectory, File webDirectory,
      URL httpServerUrl, URL remoteItemSpaceServerUrl)
      throws IOException {
    // Home precedence is: explicit home, then derived from web, then the
    // com.dorsavo.home.directory property, then "dorsavo-home" under the working directory.
    if (homeDirectory != null)
      this.homeDirectory = homeDirectory;
    else if (webDirectory != null) {
      this.webDirectory = webDirectory;
      // With no home given, home is two levels above the web directory. For example, web
      // "/srv/x/web/default" gives home "/srv/x" once line 111 canonicalizes it.
      this.homeDirectory = new File(webDirectory, ".." + File.separator + "..");
    } else {
      String userSpecifiedHomeDirectory = System
          .getProperty("com.dorsavo.home.directory");
      if (userSpecifiedHomeDirectory != null)
        this.homeDirectory = new File(userSpecifiedHomeDirectory);
      else
        this.homeDirectory = new File(System.getProperty("user.dir"),
            "dorsavo-home");
    }
    // Canonicalizing after every branch collapses the ".." from line 101 and any symlinks.
    this.homeDirectory = this.homeDirectory.getCanonicalFile();
    if (webDirectory != null)
      this.webDirectory = webDirectory;
    else {
      String userSpecifiedWebDirectory = System
          .getProperty("com.dorsavo.web.directory");
      if (userSpecifiedWebDirectory != null)
        this.webDirectory = new File(userSpecifiedWebDirectory);
      else
        this.webDirectory = new File(this.homeDirectory,
            "web" + File.separator + "default");
    }
    // The web directory is always absolute and canonical after construction, so getWebDirectory
    // returns it unchanged.
    this.webDirectory = this.webDirectory.getCanonicalFile();
    this.httpServerUrl = httpServerUrl;
    this.remoteItemSpaceServerUrl = remoteItemSpaceServerUrl;
  }

  /**
   * Constructor for use in servlets
   * 
   * @param webDirectory             The web directory or null for the default
   * @param servletContext           Source of the directory init parameters
   * @param httpServerUrl            The HTTP server URL
   * @param remoteItemSpaceServerUrl The RemoteItemSpace server URL
   * @throws IOException
   */
  public DirectoryConfiguration(File webDirectory,
      ServletContext servletContext, URL httpServerUrl,
      URL remoteItemSpaceServerUrl) throws IOException {
    // Missing or blank init parameters become null, and the getters then apply defaults under
    // home. No name verifier is set on this path.
    this(getInitParameterFile(servletContext, "dorsavo-home-directory"),
        webDirectory,
        getInitParameterFile(servletContext, "dorsavo-data-directory"),
        getInitParameterFile(servletContext,
            "dorsavo-meta-data-password-file"),
        getInitParameterFile(servletContext, "dorsavo-key-store-file"),
        getInitParameterFile(servletContext,
            "dorsavo-key-store-pass-word-file"),
        getInitParameterFile(servletContext, "dorsavo-trust-store-file"),
        getInitParameterFile(servletContext,
            "dorsavo-trust-store-pass-word-file"),
        null,
        httpServerUrl, remoteItemSpaceServerUrl);
  }

  private static File getInitParameterFile(ServletContext servletContext,
      String initPropertyName) {

    // Whitespace-only values count as missing, but non-blank values are used untrimmed.
    String initParameter = servletContext.getInitParameter(initPropertyName);
    return initParameter == null ? null
        : initParameter.trim().equals("") ? null : new File(initParameter);
  }

  public File getHomeDirectory() {
    return homeDirectory;
  }

  public File getWebDirectory() throws IOException {
    return getDefault(homeDirectory, webDirectory, "web", "default");
  }

  public File getDataDirectory() throws IOException {
    return getDefault(homeDirectory, dataDirectory, "data", "default");
  }

  public File getMetaDataFile() throws IOException {
    return new File(getDataDirectory(), "meta-data.infdb.encrypted");
  }

  /**
   * The meta-data password field names a directory, not a file. With null it resolves to
   * home/meta-data-password/default, and line 185 appends "meta-data.password".
   */
  private File getMetaDataPasswordDirectory() throws IOException {
    return getDefault(homeDirectory, metaDataPasswordFile,
        "meta-data-password", "default");
  }

  private File getMetaDataPasswordFile() throws IOException {
    return new File(getMetaDataPasswordDirectory(), "meta-data.password");
  }

  public File getKeyStoreFile() throws IOException {
    // With null this gives home/key-store/.keystore.p12. A relative "a.p12" gives
    // home/key-store/a.p12.
    return getDefault(homeDirectory, keyStoreFile, "key-store", ".keystore.p12");
  }

  public void setKeyStoreFile(File keyStoreFile) {
    this.keyStoreFile = keyStoreFile;
  }

  public File getTrustStoreFile() throws IOException {
    return getDefault(homeDirectory, trustStoreFile, "trust-store",
        "infdbroot.pem");
  }

  public void setTrustStoreFile(File trustStoreFile) {
    this.trustStoreFile = trustStoreFile;
  }

  private File getKeyStorePasswordFile() throws IOException {
    return getDefault(homeDirectory, keyStorePasswordFile, "key-store-password",
        ".keystore.p12.password");
  }

  private File getTrustStorePasswordFile() throws IOException {
    // With no trust store configured, this overwrites any configured trust store password file.
    // The path then resolves to home/trust-store-password/cacerts.password.
    if (trustStoreFile == null
        || trustStoreFile.toString().trim().length() == 0)
      trustStorePasswordFile = new File("cacerts.password");
    return getDefault(homeDirectory, trustStorePasswordFile,
        "trust-store-password",
        "truststore-with-infdbroot.p12.password");
  }

  SSLCertificateNameVerifier getNameVerifier() {
    return this.nameVerifier;
  }

  public URL getHttpServerUrl() {
    return this.httpServerUrl;
  }

  public URL getRemoteItemSpaceServerUrl() {
    return this.remoteItemSpaceServerUrl;
  }

  /**
   * Resolution rules: a null or blank file gives defaultDirectory/defaultSubdirectory/defaultName.
   * A relative file goes under defaultDirectory/defaultSubdirectory. An absolute file is kept as
   * is.
   */
  public File getDefault(File defaultDirectory, File file, String defaultSubdirectory,
      String defaultName)
      throws IOException {
    if ((file != null) && (!file.toString().trim().equals(""))) {
      // A leading "~" is resolved against user.home, the user's home directory. For example,
      // "~/keys/a.p12" becomes user.home/keys/a.p12.
      if (file.toString().startsWith("~")) {
        String userHome = System.getProperty("user.home");
        String name = file.toString().substring(1);
        if (name.startsWith(File.separator))
          name = name.substring(1);
        file = new File(userHome, name);
      } else if (!file.isAbsolute()) {
        file = new File(defaultDirectory, defaultSubdirectory + File.separator + file.toString());
      }
    } else {
      file = new File(defaultDirectory, defaultSubdirectory + File.separator + defaultName);
    }
    // The result is absolute but not canonical, so any ".." segments remain.
    return file.getAbsoluteFile();
  }

  public char[] getMetaDataPassWord() throws IOException {
    return readPasswordFile(getMetaDataPasswordFile());
  }

  public void setMetaDataPassWord(char[] password) throws IOException {
    writePasswordFile(getMetaDataPasswordFile(), password);
  }

  public char[] getKeyStorePassWord() throws IOException {
    return readPasswordFile(getKeyStorePasswordFile());
  }

  public void setKeyStorePassWord(char[] password) throws IOException {
    writePasswordFile(getKeyStorePasswordFile(), password);
  }

  public char[] getTrustStorePassWord() throws IOException {
    return readPasswordFile(getTrustStorePasswordFile());
  }

  public void setTrustStorePassWord(char[] password) throws IOException {
    writePasswordFile(getTrustStorePasswordFile(), password);
  }

  private static char[] readPasswordFile(File file) throws IOException {
    return PasswordFiles.readPassword(file);
  }

  private static void writePasswordFile(File file, char[] password) throws IOException {
    PasswordFiles.writePassword(file, password);
  }

  static class PasswordFiles {

    static char[] readPassword(File passWordFile)
        throws FileNotFoundException, IOException {
      // Each appended byte copies into a new array and zeroes the old one. This leaves no stale
      // copies of the password bytes behind.
      byte[] bytes = new byte[0];
      try (InputStream in = new FileInputStream(passWordFile)) {
        int b;
        while ((b = in.read()) != -1)
          bytes = appendByte(bytes, b);
      }
      ByteBuffer bytebuf = ByteBuffer.wrap(bytes);
      CharBuffer charbuf = StandardCharsets.UTF_8.decode(bytebuf);
      Arrays.fill(bytes, (byte) 0);
      // This uses limit, not the backing array length, because the decoder's array may be larger
      // than the decoded text.
      char[] chars = new char[charbuf.limit()];
      System.arraycopy(charbuf.array(), 0, chars, 0, chars.length);
      // The whole backing array is blanked, including any unused capacity.
      Arrays.fill(charbuf.array(), ' ');
      // Strip a trailing "\r\n" line ending
      if (endsWithChar(chars, '\n'))
        chars = dropLastChar(chars);
      // At most one "\n", then one "\r", is removed. So "pw\r\n" and "pw\n" both give "pw", while
      // "pw\n\n" gives "pw\n".
      if (endsWithChar(chars, '\r'))
        chars = dropLastChar(chars);
      return chars;
    }

    /**
     * Writes UTF-8 bytes followed by "\r\n", which readPassword strips again. The caller's char
     * array is not cleared here.
     */
    static void writePassword(File passWordFile, char[] password) throws FileNotFoundException, IOException {
      CharBuffer charbuffer = CharBuffer.wrap(password);
      ByteBuffer bytebuffer = StandardCharsets.UTF_8.encode(charbuffer);
      try (OutputStream out = new FileOutputStream(passWordFile)) {
        // Only bytes up to limit are written, since the encoder's backing array may extend past
        // the encoded data.
        for (int i = 0; i < bytebuffer.limit(); i++)
          out.write(bytebuffer.get(i));
        out.write('\r');
        out.write('\n');
      }
      Arrays.fill(bytebuffer.array(), (byte) 0);
    }

    static byte[] appendByte(byte[] bytes, int b) {
      byte[] newBytes = new byte[bytes.length + 1];
      System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
      newBytes[newBytes.length - 1] = (byte) b;
      Arrays.fill(bytes, (byte) 0);
      return newBytes;
    }

    static char[] dropLastChar(char[] chars) {
      char[] rchars = new char[chars.length - 1];
      System.arraycopy(chars, 0, rchars, 0, rchars.length);
      Arrays.fill(chars, ' ');
      return rchars;
    }

    /**
     * Returns false for an empty array, so dropLastChar is never asked to build a negative-length
     * array.
     */
    static boolean endsWithChar(char[] chars, char c) {
      return chars.length > 0 && chars[chars.length - 1] == c;
    }

  }

  public KeyStoreAccessor getKeyStoreAccessor() throws IOException, GeneralSecurityException {
    KeyStoreAccessor ksa = new KeyStoreAccessor(getKeyStoreFile(), getKeyStorePassWord(), getNameVerifier());
    // The "cacerts" trust manager is always added first. The configured trust store and its
    // password are added after it.
    ksa.addTrustManager("cacerts", "changeit".toCharArray());
    File trustStoreFile = getTrustStoreFile();
    if (trustStoreFile != null && !trustStoreFile.toString().equals(""))
      ksa.addTrustManager(getTrustStoreFile(), getTrustStorePassWord());
    return ksa;
  }

}
