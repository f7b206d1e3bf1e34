/*
 * Starts one TLS item space server for the whole class on a system-chosen port, with keys made by
 * running keytool, then connects clients through a trust store holding that server's certificate
 * alone. startServer must run first, because it sets the static trustStore and port that connect
 * reads. Each test expects the connection to be refused, either by the server's password check or
 * by the client's certificate name check.
 */
package com.dorsavo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.dorsavo.EmptyItemSpace;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client against the remote item space server on loopback, over TLS with a key store made by
 * keytool. Every database the server would open reaches the storage engine's trial check, so only
 * the refusals that come before any database is opened are tried: the server's MetaData holds no
 * user.
 */
public class RemoteClientItemSpaceTest
{
    /**
     * A ClassRule, so the folder lives for the whole class and keeps the key stores the one server
     * uses throughout.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static File trustStore;
    static int port;

    @BeforeClass
    public static void startServer() throws Exception
    {
        File keyStore = new File(folder.getRoot(), "server.p12");
        File certificate = new File(folder.getRoot(), "server.crt");
        trustStore = new File(folder.getRoot(), "trust.p12");
        // Uses the keytool that ships with the JVM running the tests, so nothing needs to be on
        // the PATH.
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        keytool(keytool, "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "secret",
            "-alias", "mykey", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2");
        keytool(keytool, "-exportcert", "-keystore", keyStore.toString(), "-storepass", "secret", "-alias", "mykey",
            "-file", certificate.toString());
        // The exported certificate goes into a separate, newly created trust store, so the client
        // trusts this one server key.
        keytool(keytool, "-importcert", "-noprompt", "-keystore", trustStore.toString(), "-storetype", "PKCS12",
            "-storepass", "changeit", "-alias", "server", "-file", certificate.toString());

        // Port 0 asks the system for a free port; the port actually bound is read back on the next
        // line.
        SocketAcceptor acceptor = new SocketAcceptor("https", "localhost", 0,
            new KeyStoreAccessor(keyStore, "secret".toCharArray(), null));
        port = acceptor.getServerSocket().getLocalPort();
        // The server is built only for its effect of serving on the acceptor, and no reference to
        // it is kept.
        new RemoteItemSpaceServer(new MetaData(new EmptyItemSpace(), true, null, null), acceptor, "", "test", true);
    }

    static void keytool(String... command) throws Exception
    {
        // A non-zero exit fails the setup; keytool's combined output goes to a log file in the
        // temporary folder.
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "keytool.log")).start().waitFor());
    }

    static RemoteClientItemSpace connect(String host, String password) throws Exception
    {
        // No key store of the client's own is given, and only the trust store added next is used
        // to check the server.
        KeyStoreAccessor access = new KeyStoreAccessor(null, null, null);
        access.addTrustManager(trustStore, "changeit".toCharArray());
        // Asks for demo/writeable with read-write permissions as testUser; the host string decides
        // which name the certificate is checked against.
        return new RemoteClientItemSpace(new SocketConnector("https://" + host + ":" + port + "/demo/writeable",
            new Authority("testUser", password.toCharArray()), access, new HashMap<String, String>(),
            ItemSpaceAccessPermissions.READ_WRITE));
    }

    /** A wrong password gets the server's message; a certificate not naming the host dialled is refused. */
    @Test
    public void wrongPasswordAndCertificateNameAreRefused() throws Exception
    {
        try
        {
            connect("localhost", "WRONG");
            fail("a wrong password is accepted");
        }
        catch (IOException e)
        {
            // The server's HTTP status and text come back as the IOException message.
            assertEquals("Error connecting: 401 Incorrect username or password", e.getMessage());
        }
        try
        {
            connect("127.0.0.1", "PASSWORD");
            fail("a certificate for localhost is accepted for 127.0.0.1");
        }
        catch (IOException e)
        {
            // The refusal arrives as an IOException whose cause is the CertificateException.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof CertificateException);
        }
    }
}
