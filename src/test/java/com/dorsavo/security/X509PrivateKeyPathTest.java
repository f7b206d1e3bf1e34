/*
 * Loads a private key and certificate chain from a PEM resource and checks the chain in two ways.
 * The first test validates the two-certificate path with the root as the trust anchor, and expects
 * a failure when the server certificate is the anchor instead. The second test stores the same key
 * in an in-memory JKS key store with the chain reversed. It then checks that reading the entry
 * back puts the server certificate first.
 */
package com.dorsavo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import org.junit.Test;

public class X509PrivateKeyPathTest {

    // chain.pem (made with openssl): a text line, the PKCS#8 key, a blank line, a text line, the
    // root, two text lines and the server certificate the root signed
    private static X509PrivateKeyPath read() throws Exception {
        return X509PrivateKeyPath.readFrom(X509PrivateKeyPathTest.class.getResourceAsStream("chain.pem"), true, true);
    }

    @Test
    public void pemKeyAndChainLoadAndValidateAgainstTheirRoot() throws Exception {
        X509CertificatePath path = read().getX509CertificatePath();
        assertEquals(2, path.size());
        X509Certificate server = path.getCertificate(0);
        X509Certificate root = path.getCertificate(1);
        assertEquals("CN=localhost", server.getSubjectX500Principal().getName());
        // Validation must pass with the root as the only anchor; success here means no exception
        // is thrown.
        path.validate(Collections.singleton(new TrustAnchor(root, null)));
        try {
            path.validate(Collections.singleton(new TrustAnchor(server, null)));
            fail("validated against a certificate that is not its root");
        } catch (CertPathValidatorException expected) {
        }
    }

    @Test
    public void keyStoreChainIsSortedFromTheServerUp() throws Exception {
        X509PrivateKeyPath pem = read();
        X509Certificate[] chain = pem.getX509CertificatesArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null);
        char[] pw = "pw".toCharArray();
        // The chain is given root first, the opposite of the PEM order, so the assertion below
        // shows that the path was reordered.
        keyStore.setKeyEntry("mykey", pem.getPrivateKey(), pw, new Certificate[] {chain[1], chain[0]});
        X509PrivateKeyPath path = new X509PrivateKeyPath(keyStore, "mykey", pw, true, false);
        assertEquals(chain[0], path.getX509CertificatePath().getCertificate(0));
    }
}
