package com.dorsavo.security;

import com.jaltalio.io.GeneralizedDataInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;

/**
 * An Input stream that computes a running digital signature for all the bytes
 * read and, on 'close', reads the signature stored in a separate signature
 * stream and verifies it, throwing an exception if it does not verify.
 * <P>
 * 'close' checks the trailer whether or not EOF has been reached by reading,
 * and checks it only once.
 * <P>
 * The signature stream holds a two-byte length followed by the signature
 * bytes.
 */
public class SignatureInputStream extends GeneralizedDataInputStream {

    /**
     * The stream from which the stored signature comes.
     */
    final InputStream signatureStream;

    /**
     * The digital signature object.
     */
    final Signature signature;

    /**
     * The setter of the retrieved signature.
     */
    final ByteArraySetter setter;

    /**
     * Eof has been reached.
     */
    boolean eof;

    /**
     * Once the trailer has been read and the signature checked, it is not read
     * again.
     */
    boolean trailerRead;

    /**
     * Create an InputStream over a stream of bytes signed by a
     * SignatureOutputStream.
     *
     * @param in              the signed data
     * @param signatureStream the stream that holds the stored signature
     * @param s               the signature to compute the running signature
     * @param publicKey       the certificate holding the public key
     * @param setter          set to the stored signature when it verifies, or to
     *                        null, may be null
     * @throws IOException - If the underlying InputStream throws it.
     * @throws InvalidKeyException       if the public key is malformed
     * @throws NoSuchAlgorithmException if there is no such algorithm in the
     *                                   security libraries

     */
    public SignatureInputStream(InputStream in, InputStream signatureStream, Signature s, Certificate publicKey, ByteArraySetter setter)
            throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        this(in, signatureStream, s, publicKey.getPublicKey(), setter);
    }

    /**
     * Create an InputStream over a stream of bytes signed by a
     * SignatureOutputStream.
     *
     * @param in              the signed data
     * @param signatureStream the stream that holds the stored signature
     * @param s               the signature to compute the running signature
     * @param publicKey       the public key to verify with
     * @param setter          set to the stored signature when it verifies, or to
     *                        null, may be null
     * @throws IOException - If the underlying InputStream throws it.
     * @throws InvalidKeyException if the public key is malformed
     */
    public SignatureInputStream(InputStream in, InputStream signatureStream, Signature s, PublicKey publicKey, ByteArraySetter setter) throws InvalidKeyException, IOException {
        super(in);
        this.signature = s;
        this.signatureStream = signatureStream;
        this.setter = setter;
        s.initVerify(publicKey);
    }

    /**
     * Return the maximum length, in bytes, of a signature for the key's
     * algorithm: the RSA modulus length in bytes, or a fixed size for DSA and EC.
     * 
     * @param key the key on which the algorithm to decide
     * @throws IllegalArgumentException for an unrecognized key algorithm
     */
    public static int getMaximumSignatureLength(Key key) throws IOException {
        int byteLength = 0;
        String algorithm = key.getAlgorithm();
        if (algorithm.equals("RSA")) {
            byteLength = ((RSAKey) key).getModulus().bitLength() / 8;
        } else if (algorithm.equals("DSA")) {
            byteLength = 128;
        } else if (algorithm.equals("EC")) {
            byteLength = 216;
        } else {
            throw new IllegalArgumentException("Unrecognized PublicKey class");
        }
        return byteLength;
    }

    @Override
    public int read() throws IOException {
        // -1 will not be used in the update.
        try {
            if (eof) {
                return -1;
            }
            int b = super.getIn().read();
            if (b == -1) {
                eof = true;
                return -1;
            }
            signature.update((byte) b);
            return b & 0xFF;
        } catch (SignatureException e) {
            throw new BadSignatureException(e);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            if (eof)
                return -1;
            int i = super.getIn().read(b, off, len);
            if (i == -1) {
                eof = true;
                return -1;
            }
            signature.update(b, off, i);
            return i;
        } catch (SignatureException e) {
            throw new BadSignatureException(e);
        }
    }

    /**
     * Unless already read, reads the stored signature, checks it against the
     * signature computed over the bytes read so far, and closes the underlying
     * stream.
     * <P>
     * On success, the setter is set to the verified signature.
     * 
     * @throws BadSignatureException on bad signature
     * @throws IOException                           on other I/O exceptions
     */
    @Override
    public void close() throws IOException {
        eof = true;
        try {
            readTrailer();
        } finally {
            super.getIn().close();
        }
    }

    /**
     * Read the trailer and check the signature, once only, without closing the
     * underlying stream.
     * 
     * @throws IOException
     */
    void readTrailer() throws IOException {
        try {
            if (trailerRead) {
                return;
            }
            trailerRead = true;
            DataInputStream dis = new DataInputStream(signatureStream);
            short sigLength = dis.readShort();
            if (sigLength < 0 || sigLength > 10000) {
                throw new BadSignatureException("signature stored length at end negative or too large");
            }
            byte[] signatureBytes = new byte[sigLength];
            dis.readFully(signatureBytes);
            /*
             * A 0-length stored signature means there is no signature, so nothing is
             * checked.
             */
            if (signatureBytes.length != 0) {
                /*
                 * Check the signature and fail with exception if it does not match.
                 */
                if (!signature.verify(signatureBytes)) {
                    if (setter != null) {
                        setter.set(null);
                    }
                    throw new BadSignatureException("signature did not verify");
                } else if (setter != null) {
                    setter.set(signatureBytes);
                }
            } else if (setter != null) {
                /* If no trailer, null is a signal that there is no signature */
                setter.set(null);
            }
        } catch (SignatureException e) {
            throw new BadSignatureException(e, "signature did not verify");
        }
    }
}
