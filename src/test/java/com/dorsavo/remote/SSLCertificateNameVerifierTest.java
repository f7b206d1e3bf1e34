/*
 * Checks how SSLCertificateNameVerifier decides whether a certificate chain fits the connection,
 * using one fixed certificate parsed from PEM. With no lists configured, a name passes if the
 * dialled host matches the common name or a DNS alternative name, with a wildcard covering exactly
 * one label, or if the connected address matches an IP alternative name. The constructor's lists
 * then override that check: one accepts the certificate whatever the host, and others refuse it
 * even when the host matches.
 */
package com.dorsavo.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class SSLCertificateNameVerifierTest
{
    /** CN=db-server.example, subject alternative names DNS *.db.example and IP 127.0.0.1. */
    static final String CERTIFICATE = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIBjjCCATSgAwIBAgIIPl8shiUsW7swCgYIKoZIzj0EAwIwKzENMAsGA1UEChME\n"
            + "VGVzdDEaMBgGA1UEAxMRZGItc2VydmVyLmV4YW1wbGUwIBcNMjYxMjE3MDcyOTE0\n"
            + "WhgPMjEyNjExMjMwNzI5MTRaMCsxDTALBgNVBAoTBFRlc3QxGjAYBgNVBAMTEWRi\n"
            + "LXNlcnZlci5leGFtcGxlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEu3/jMV0e\n"
            + "7xfu19dL+/lQeP4oSQGE/GSmO1kjvyqSEXjx267Eom407/FxB49smejy0sFrCo7F\n"
            + "/2/7psnswAWRZaNAMD4wHQYDVR0OBBYEFKax2fShtLKxEhI0t3DaMKdX/QK+MB0G\n"
            + "A1UdEQQWMBSCDCouZGIuZXhhbXBsZYcEfwAAATAKBggqhkjOPQQDAgNIADBFAiAl\n"
            + "dmGzRKFOPAxJ2WwYq9luPWChepD/+EqP7Q5WwO6pLAIhAMXSrzbnRV4DBjAd6D9w\n"
            + "ZXM3BN4nWpL1diQ3ZbKgu8Dm\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * Parses the PEM text into a one-element chain, so the verifier sees only this leaf.
     */
    static X509Certificate[] chain() throws Exception
    {
        return new X509Certificate[] {(X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(CERTIFICATE.getBytes(StandardCharsets.US_ASCII)))};
    }

    @Test
    public void certificateNamesAreCheckedAgainstTheDialledHostAndAddress() throws Exception
    {
        // All six lists are null, so only the certificate's own names decide.
        SSLCertificateNameVerifier verifier = new SSLCertificateNameVerifier(null, null, null, null, null, null);
        InetAddress elsewhere = InetAddress.getByName("10.0.0.9");
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        assertTrue(verifier.isCertificateNameVerified(chain(), elsewhere, "db-server.example"));
        // The wildcard stands for a single label, so a.db.example matches while a.b.db.example on
        // the next line does not.
        assertTrue(verifier.isCertificateNameVerified(chain(), elsewhere, "a.db.example"));
        assertFalse(verifier.isCertificateNameVerified(chain(), elsewhere, "a.b.db.example"));
        assertTrue(verifier.isCertificateNameVerified(chain(), loopback, "other.example"));
        // The same host name reached through any other address has nothing to match.
        assertFalse(verifier.isCertificateNameVerified(chain(), elsewhere, "other.example"));
    }

    @Test
    public void listsAcceptOrRefuseNamesWhateverTheHost() throws Exception
    {
        InetAddress elsewhere = InetAddress.getByName("10.0.0.9");
        // A first list holding the certificate's common name accepts it even though other.example
        // matches none of its names.
        assertTrue(new SSLCertificateNameVerifier(new String[] {"db-server.example"}, null, null, null, null, null)
            .isCertificateNameVerified(chain(), elsewhere, "other.example"));
        // A last list holding the certificate's IP name refuses it even though the dialled host
        // matches the common name.
        assertFalse(new SSLCertificateNameVerifier(null, null, null, null, null, new String[] {"127.0.0.1"})
            .isCertificateNameVerified(chain(), elsewhere, "db-server.example"));
        // A fourth list holding the wildcard DNS name refuses the certificate as well.
        assertFalse(new SSLCertificateNameVerifier(null, null, null, new String[] {"*.db.example"}, null, null)
            .isCertificateNameVerified(chain(), elsewhere, "db-server.example"));
    }
}
