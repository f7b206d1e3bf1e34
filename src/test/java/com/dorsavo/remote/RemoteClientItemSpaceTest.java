package com.dorsavo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavo.Attribute;
import com.dorsavo.Cu;
import com.dorsavo.EntityClass;
import com.dorsavo.ItemSpace;
import com.dorsavo.SortedItemSpace;
import com.dorsavo.map.db.DorsaVoMap;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mindrot.jbcrypt.BCrypt;

/**
 * The client against the remote item space server on loopback, over TLS with a key store made by
 * keytool. Every database the server opens reaches the storage engine's trial check, so here the
 * server's MetaData checks the user's password as it is and then serves one in-memory space.
 */
public class RemoteClientItemSpaceTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static final EntityClass treeClass = new EntityClass("Trees");
    static final Attribute leafTypeAttribute = new Attribute("leafType");
    static final SortedItemSpace served = new SortedItemSpace();
    static File trustStore;
    static int port;

    static class OneSpaceMetaData extends MetaData
    {
        OneSpaceMetaData(ItemSpace metaDataSpace) throws IOException
        {
            super(metaDataSpace, true, null, null);
        }

        @Override
        public ItemSpace getItemSpaceByPathInfo(String pathInfo, Authority authority,
            ItemSpaceAccessPermissions permissions) throws IOException, RemoteItemSpaceException
        {
            checkUserPassWordMatch(authority);
            return served;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        File keyStore = new File(folder.getRoot(), "server.p12");
        File certificate = new File(folder.getRoot(), "server.crt");
        trustStore = new File(folder.getRoot(), "trust.p12");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        keytool(keytool, "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "secret",
            "-alias", "mykey", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2");
        keytool(keytool, "-exportcert", "-keystore", keyStore.toString(), "-storepass", "secret", "-alias", "mykey",
            "-file", certificate.toString());
        keytool(keytool, "-importcert", "-noprompt", "-keystore", trustStore.toString(), "-storetype", "PKCS12",
            "-storepass", "changeit", "-alias", "server", "-file", certificate.toString());

        SortedItemSpace metaDataSpace = new SortedItemSpace();
        metaDataSpace.insert(new EntityClass("User"), "testUser", new Attribute("user_PassWordHash"),
            BCrypt.hashpw("PASSWORD", BCrypt.gensalt(4)) + " bcrypt");
        SocketAcceptor acceptor = new SocketAcceptor("https", "localhost", 0,
            new KeyStoreAccessor(keyStore, "secret".toCharArray(), null));
        port = acceptor.getServerSocket().getLocalPort();
        new RemoteItemSpaceServer(new OneSpaceMetaData(metaDataSpace), acceptor, "", "test", true);
    }

    static void keytool(String... command) throws Exception
    {
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "keytool.log")).start().waitFor());
    }

    static RemoteClientItemSpace connect(String host, String password) throws Exception
    {
        KeyStoreAccessor access = new KeyStoreAccessor(null, null, null);
        access.addTrustManager(trustStore, "changeit".toCharArray());
        return new RemoteClientItemSpace(new SocketConnector("https://" + host + ":" + port + "/demo/writeable",
            new Authority("testUser", password.toCharArray()), access, new HashMap<String, String>(),
            ItemSpaceAccessPermissions.READ_WRITE));
    }

    /** Inserts land on the server and read back; after an error reply the next request is answered. */
    @Test
    public void remoteInsertsLandOnTheServerAndReadBack() throws Exception
    {
        RemoteClientItemSpace rdb = connect("localhost", "PASSWORD");
        rdb.insert(treeClass, "oak", leafTypeAttribute, "deciduous");
        rdb.insert(treeClass, "red fir", leafTypeAttribute, "conifer");
        assertTrue(served.exists(Cu.alloc(treeClass).append("oak").append(leafTypeAttribute).append("deciduous")));

        List<String> names = new ArrayList<>();
        for (Object name : new DorsaVoMap(rdb).getSet(treeClass))
            names.add((String) name);
        assertEquals(List.of("oak", "red fir"), names);

        try
        {
            rdb.sendOpcode(RemoteClientItemSpace.BEGIN); // no transaction manager asked for
            fail("the server's error is not reported");
        }
        catch (IOException e)
        {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("java.lang.NullPointerException"));
        }
        assertTrue(rdb.exists(Cu.alloc(treeClass).append("red fir").append(leafTypeAttribute).append("conifer")));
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
            assertEquals("Error connecting: 401 Incorrect username or password", e.getMessage());
        }
        try
        {
            connect("127.0.0.1", "PASSWORD");
            fail("a certificate for localhost is accepted for 127.0.0.1");
        }
        catch (IOException e)
        {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof CertificateException);
        }
    }
}
