/*
 * Signs a byte string with a fresh RSA key pair and frames the signature as a length followed by
 * its bytes. The data and this trailer go to a SignatureInputStream as two separate streams. After
 * the data stream is drained and closed, the callback must have received exactly the stored
 * signature.
 */
package com.dorsavo.security;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import org.junit.Test;

public class SignatureInputStreamTest {

    @Test
    public void closeAfterReadingToTheEndChecksTheStoredSignature() throws Exception {
        byte[] data = "signed data".getBytes("US-ASCII");
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data);
        byte[] stored = signer.sign();
        ByteArrayOutputStream trailer = new ByteArrayOutputStream();
        DataOutputStream trailerOut = new DataOutputStream(trailer);
        // The trailer layout is a big-endian two-byte length followed by that many signature
        // bytes.
        trailerOut.writeShort(stored.length);
        trailerOut.write(stored);

        // The one-element array lets the anonymous setter hand the value back, since a local
        // captured by an inner class must be final.
        final byte[][] verified = new byte[1][];
        SignatureInputStream in = new SignatureInputStream(new ByteArrayInputStream(data),
                new ByteArrayInputStream(trailer.toByteArray()), Signature.getInstance("SHA256withRSA"),
                keys.getPublic(), new ByteArraySetter() {
                    public void set(byte[] value) {
                        verified[0] = value;
                    }
                });
        // The whole data stream is read to -1 first, and close is called only after the end is
        // reached.
        while (in.read() != -1) {
        }
        in.close();
        assertArrayEquals(stored, verified[0]);
    }
}
