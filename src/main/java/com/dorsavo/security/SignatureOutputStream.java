package com.dorsavo.security;

import com.jaltalio.io.GeneralizedDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * An output stream that takes bytes written to it, calculates a running
 * digital signature, and on close writes that signature, preceded by a
 * two-byte length, to a separate signature stream.
 * <P>
 * A 'close' of a SignatureOutputStream closes the underlying data stream but
 * not the signature stream.
 */
public class SignatureOutputStream extends GeneralizedDataOutputStream {

    /**
     * The stream the signature goes to.
     */
    final OutputStream sigOutput;

    /**
     * The signature that is generated, or null.
     */
    final byte[] storedSignature;

    /**
     * The running signature object, or null if 'storedSignature' is written
     * instead.
     */
    final Signature signature;

    /**
     * Will be set to the written signature, or to null if an empty signature was
     * written.
     */
    final ByteArraySetter setter;

    /**
     * Create a digital signature output stream.
     * 
     * @param out          the output stream the data gets written to. it cannot be
     *                     null
     * @param sigOutput    the stream the signature goes to on close
     * @param signature    the running signature object, or null to write
     *                     'storedSignature' instead
     * @param privateKey   the private key used to initialize 'signature' for
     *                     signing
     * @param storedSignature the signature written on close when 'signature' is
     *                     null; if also null, an empty signature is written
     * @param setter       set on close to the written signature, or null for an
     *                     empty one; may be null
     * @throws IOException
     * @throws InvalidKeyException
     */
    SignatureOutputStream(OutputStream out, OutputStream sigOutput, Signature signature, PrivateKey privateKey, byte[] storedSignature, ByteArraySetter setter)
            throws InvalidKeyException, IOException {
        super(out);
        this.sigOutput = sigOutput;
        this.signature = signature;
        this.storedSignature = storedSignature;
        this.setter = setter;
        if (signature != null) {
            signature.initSign(privateKey);
        }
    }

    @Override
    public void write(int b) throws IOException {
        try {
            if (signature != null) {
                signature.update((byte) b);
            }
        } catch (SignatureException e) {
            throw new BadSignatureException("bad signature during write");
        }
        super.getOut().write(b);
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        try {
            if (signature != null) {
                signature.update(b, off, len);
            }
        } catch (SignatureException e) {
            throw new BadSignatureException("bad signature during write");
        }
        super.getOut().write(b, off, len);
    }

    /**
     * Write the two-byte length and the signature bytes to the signature stream,
     * set the setter, and close the underlying data stream.
     */
    @Override
    public void close() throws IOException {
        try {
            /* Choose the signature to write */
            byte[] storedSignatureBytes = null;
            if (signature != null) {
                storedSignatureBytes = signature.sign();
            } else if (storedSignature != null) {
                storedSignatureBytes = storedSignature;
            } else {
                storedSignatureBytes = new byte[0];
            }

            /* Write the length followed by the signature bytes */
            sigOutput.write((storedSignatureBytes.length >> 8) & 0xFF);
            sigOutput.write(storedSignatureBytes.length & 0xFF);
            sigOutput.write(storedSignatureBytes);
            if (setter != null) {
                setter.set(storedSignatureBytes.length == 0 ? null : storedSignatureBytes);
            }
        } catch (SignatureException e) {
            throw new BadSignatureException("bad signature during signing in close");
        }
        super.getOut().close();
    }
}
