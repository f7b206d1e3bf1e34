package com.dorsavo.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

import javax.security.auth.DestroyFailedException;

/**
 * Holds a signing algorithm name plus either a bare public key of the signer
 * or an X509 certificate path whose first certificate holds that public key.
 * The public key is re-created from its encoding on construction and on
 * retrieval.
 * <P>
 * A SignatureInfo has an optional private key, which can be checked against
 * the public key with 'isMatchingPrivateKey'.
 * <P>
 * A SignatureInfo has optional signature bytes.
 */
public class SignatureInfo {

    private static final Base64.Decoder base64Decoder = Base64.getDecoder();
    private static final Base64.Encoder base64Encoder = Base64.getEncoder();

    /**
     * Headers parsed by 'readFrom'.
     */
    private HashMap<String, String> headers;

    /**
     * Signing algorithm name, as passed to Signature.getInstance().
     */
    private String signatureAlgorithm;

    /**
     * The certificate path of the signer, or null for a bare public key.
     */
    private X509CertificatePath certificatePath;

    /**
     * The public key. Always present for raw public keys. Otherwise, this is
     * the first public key in 'certificatePath'.
     */
    private PublicKey publicKey;

    /**
     * If set to non-null, a private key for signing.
     */
    private PrivateKey privateKey;

    /**
     * If not-null, the signature bytes attached to this SignatureInfo.
     */
    private byte[] signatureBytes;

    private SignatureInfo() {

    }

    /**
     * Construct a SignatureInfo from a hash algorithm name, a public key and an
     * optional X509CertificatePath. The signing algorithm name is computed by
     * SignatureHashAlgorithm.getSignatureAlgorithm() and checked to exist.
     * 
     * @param hashAlgorithm   the hash algorithm name
     * @param publicKey       the public key
     * @param certificatePath the certificate path, or null for a bare public key
     * @param provider        passed on to SignatureHashAlgorithm.getSignatureAlgorithm()
     */
    SignatureInfo(String hashAlgorithm, PublicKey publicKey, X509CertificatePath certificatePath, String provider)
            throws IOException, GeneralSecurityException {
        Objects.nonNull(publicKey);
        this.signatureAlgorithm = SignatureHashAlgorithm.getSignatureAlgorithm(hashAlgorithm, publicKey, provider);

        /* Confirm that the algorithm really exists */
        Signature.getInstance(signatureAlgorithm);
        this.publicKey = reparsePublicKey(publicKey);
        if (certificatePath != null) {
            this.certificatePath = new X509CertificatePath(certificatePath);
        }
    }

    /**
     * Copy constructor. The private key and signature bytes are not copied.
     *
     * @param signatureInfo
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public SignatureInfo(SignatureInfo signatureInfo) throws IOException, GeneralSecurityException {
        this.signatureAlgorithm = signatureInfo.signatureAlgorithm;/* String immutable */
        this.publicKey = signatureInfo.publicKey;
        this.certificatePath = signatureInfo.certificatePath;
    }

    /**
     * Construct a SignatureInfo for an X509CertificatePath, using the public key
     * of its first certificate.
     * 
     * @param hashAlgorithm   the hash algorithm
     * @param certificatePath must not be null
     */
    public SignatureInfo(SignatureHashAlgorithm hashAlgorithm, X509CertificatePath certificatePath)
            throws IOException, GeneralSecurityException {
        this(hashAlgorithm.toString(), certificatePath.getFirstPublicKey(), certificatePath, null);
    }

    /**
     * Construct a SignatureInfo for an X509CertificatePath, using the public key
     * of its first certificate.
     * 
     * @param hashAlgorithm   the hash algorithm
     * @param certificatePath must not be null
     * @param paramSet        passed on to SignatureHashAlgorithm.getSignatureAlgorithm()
     */
    public SignatureInfo(SignatureHashAlgorithm hashAlgorithm, X509CertificatePath certificatePath, String paramSet)
            throws IOException, GeneralSecurityException {
        this(hashAlgorithm.toString(), certificatePath.getFirstPublicKey(), certificatePath, paramSet);
    }

    /**
     * Construct a SignatureInfo for an X509CertificatePath, using the public key
     * of its first certificate.
     * 
     * @param hashAlgorithm   the hash algorithm name
     * @param certificatePath must not be null
     * @param paramSet        passed on to SignatureHashAlgorithm.getSignatureAlgorithm()
     */
    public SignatureInfo(String hashAlgorithm, X509CertificatePath certificatePath, String paramSet)
            throws IOException, GeneralSecurityException {
        this(hashAlgorithm, certificatePath.getFirstPublicKey(), certificatePath, paramSet);
    }

    /**
     * Construct a SignatureInfo for a single certificate.
     * 
     * @param hashAlgorithm the hash algorithm
     * @param certificate   must not be null
     */
    public SignatureInfo(SignatureHashAlgorithm hashAlgorithm, X509Certificate certificate)
            throws IOException, GeneralSecurityException {
        this(hashAlgorithm.toString(), certificate.getPublicKey(), new X509CertificatePath(certificate), null);
    }

    /**
     * Construct a SignatureInfo for a single certificate.
     * 
     * @param hashAlgorithm the hash algorithm
     * @param certificate   must not be null
     * @param provider      passed on to SignatureHashAlgorithm.getSignatureAlgorithm()
     */
    public SignatureInfo(SignatureHashAlgorithm hashAlgorithm, X509Certificate certificate, String provider)
            throws IOException, GeneralSecurityException {
        this(hashAlgorithm.toString(), certificate.getPublicKey(), new X509CertificatePath(certificate), provider);
    }

    /**
     * Construct a SignatureInfo for a single certificate.
     * 
     * @param hashAlgorithm the hash algorithm name
     * @param certificate   must not be null
     * @param provider      passed on to SignatureHashAlgorithm.getSignatureAlgorithm()
     */
    public SignatureInfo(String hashAlgorithm, X509Certificate certificate, String provider)
            throws IOException, GeneralSecurityException {
        this(hashAlgorithm, certificate.getPublicKey(), new X509CertificatePath(certificate), provider);
    }

    /**
     * Construct a SignatureInfo for a bare public key.
     * 
     * @param hashAlgorithm the hash algorithm
     * @param publicKey     the public key
     */
    public SignatureInfo(SignatureHashAlgorithm hashAlgorithm, PublicKey publicKey)
            throws IOException, GeneralSecurityException {
        this(hashAlgorithm.toString(), publicKey, (X509CertificatePath) null, null);
    }

    /**
     * Construct a SignatureInfo for a bare public key.
     * 
     * @param hashAlgorithm the hash algorithm
     * @param publicKey     the public key
     * @param paramSet      passed on to SignatureHashAlgorithm.getSignatureAlgorithm(),
     *                      may be null
     */
    public SignatureInfo(SignatureHashAlgorithm hashAlgorithm, PublicKey publicKey, String paramSet)
            throws IOException, GeneralSecurityException {
        this(hashAlgorithm.toString(), publicKey, (X509CertificatePath) null, paramSet);
    }

    /**
     * Construct a SignatureInfo for a bare public key.
     * 
     * @param hashAlgorithm the hash algorithm name
     * @param publicKey     the public key
     */
    public SignatureInfo(String hashAlgorithm, PublicKey publicKey) throws IOException, GeneralSecurityException {
        this(hashAlgorithm, publicKey, (X509CertificatePath) null, null);
    }

    /**
     * Construct a SignatureInfo for a bare public key.
     * 
     * @param hashAlgorithm the hash algorithm name
     * @param publicKey     the public key
     * @param paramSet      passed on to SignatureHashAlgorithm.getSignatureAlgorithm(),
     *                      may be null
     */
    public SignatureInfo(String hashAlgorithm, PublicKey publicKey, String paramSet)
            throws IOException, GeneralSecurityException {
        this(hashAlgorithm, publicKey, (X509CertificatePath) null, paramSet);
    }

    /**
     * Re-create a public key from its X509 encoding.
     */

    PublicKey reparsePublicKey(PublicKey publicKey) throws GeneralSecurityException {
        KeyFactory keyFactory = KeyFactory.getInstance(publicKey.getAlgorithm());
        byte[] keyBytes = publicKey.getEncoded();
        /* Private copy of the encoding */
        byte[] unsharedKeyBytes = Arrays.copyOf(keyBytes, keyBytes.length);
        return keyFactory.generatePublic(new X509EncodedKeySpec(unsharedKeyBytes));
    }

    /**
     * Get a new, uninitialized Signature object for the signing algorithm of
     * this SignatureInfo.
     * 
     * @return a new Signature object
     * @throws IOException if the signing algorithm is not available
     */
    public Signature getSignature() throws IOException {
        try {
            return Signature.getInstance(getSigningAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Get the signing algorithm String of this SignatureInfo.
     * 
     * @return the signing algorithm
     */
    public String getSigningAlgorithm() {
        return signatureAlgorithm;
    }

    /**
     * Get the PublicKey.
     * 
     * @return the public key
     */
    public PublicKey getPublicKey() throws GeneralSecurityException {
        /* Re-create from the encoding so the stored key is not handed out */
        return reparsePublicKey(publicKey);
    }

    /**
     * Get the path.
     * 
     * @return the path or null if only a bare public key
     */
    public X509CertificatePath getX509CertificatePath() {
        return certificatePath;
    }

    /**
     * Set the private key of a SignatureInfo.
     * 
     * @param privateKey the private key, or null
     * @return this for chaining
     */
    public SignatureInfo setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    /**
     * Get the private key (can be null)
     * 
     * @return the private key or null
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Get the signature as bytes.
     * 
     * @return the bytes or null
     */
    byte[] getSignatureBytes() {
        return signatureBytes;
    }

    /**
     * Whether signature bytes are set.
     * 
     * @return true if signature bytes are set
     */
    public boolean isSigned() {
        return this.signatureBytes != null;
    }

    /**
     * Set the signature bytes.
     * 
     * @param sigBytes the bytes, or null
     */
    void setSignatureBytes(byte[] sigBytes) {
        this.signatureBytes = sigBytes;
    }

    /**
     * Destroy the private key if possible and set it to null.
     */
    public void destroyThePrivateKey() {
        try {
            if (privateKey != null) {
                privateKey.destroy();
            }
        } catch (DestroyFailedException e) {
            /* Destroy not possible: ignored */
        }
        privateKey = null;
    }

    /**
     * Check a private key for match to this SignatureInfo.
     * <UL>
     * <LI>Confirms that the algorithms match
     * <LI>Generate random data
     * <LI>Sign that random data with the private key
     * <LI>Verify that signature with the public key
     * </UL>
     * 
     * @param privateKey the private key to check
     * @return true on a match, false otherwise
     */
    public boolean isMatchingPrivateKey(PrivateKey privateKey) {
        if (!privateKey.getAlgorithm().equals(this.publicKey.getAlgorithm())) {
            return false;
        }
        try {
            Signature sign = Signature.getInstance(signatureAlgorithm);
            sign.initSign(privateKey);
            byte[] random = new byte[1000];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(random);
            sign.initSign(privateKey);
            sign.update(random);
            byte[] signature = sign.sign();
            sign.initVerify(this.publicKey);
            sign.update(random);
            return sign.verify(signature);
        } catch (Exception e) {
            /* Too broad, but if any go wrong -> anyway, not matching */
            return false;
        }
    }

    /**
     * Read in a SignatureInfo in the format written by 'writeTo': a hashed block
     * holding the headers, a blank line, and then either a certificate path or a
     * PEM public key.
     * <P>
     * Returns null if there are no headers.
     * 
     * @param inputStream the stream to read from
     * @return the SignatureInfo, or null
     * @throws IOException for read or format problems
     */
    public static SignatureInfo readFrom(InputStream inputStream) throws IOException {
        try {
            SignatureInfo signatureInfo = new SignatureInfo();
            byte[] signatureInfoBytes = new HashedBlock().readFrom(inputStream, "signature info data corrupted: bad hash");
            /* Parse the headers in memory */
            ByteArrayInputStream signatureInformationStream = new ByteArrayInputStream(signatureInfoBytes);
            signatureInfo.headers = parseHeaders(signatureInformationStream);
            if (signatureInfo.headers == null || signatureInfo.headers.size() == 0) {
                return null;
            }
            signatureInfo.signatureAlgorithm = signatureInfo.headers.get("Signature-Algorithm");
            if (signatureInfo.signatureAlgorithm == null) {
                throw new IOException("Missing signature algorithm in signature data in header");
            }
            String contentType = signatureInfo.headers.get("Content-Type");
            if (contentType == null) {
                throw new IOException("Missing content-type in signature data in header");
            }
            if (contentType.equals("X509-Certificate")) {
                /* Read the rest of the inputStream after the headers as a certificate path */
                signatureInfo.certificatePath = X509CertificatePath.readFrom(signatureInformationStream);
                if (signatureInfo.certificatePath.size() == 0) {
                    throw new IOException("Empty signature certificate path in signature public info");
                }
                signatureInfo.publicKey = signatureInfo.certificatePath.getFirstPublicKey();
            }
            else if (contentType.equals("Public-Key")) {
                /* It is a bare public key */
                PemParser matchedPemStream = new PemParser(signatureInformationStream);
                if (!matchedPemStream.matchPemObject()) {
                    throw new IOException("Empty signature public key in signature public info");
                }
                PublicKey foundPublicKey = matchedPemStream.getMatchedPublicKey();
                if (foundPublicKey == null) {
                    throw new IOException("In the Signature info, the PEM did not match a public key");
                }
                signatureInfo.publicKey = foundPublicKey;
            } else {
                throw new IOException("Unrecognized content type in signature header: " + contentType);
            }
            return signatureInfo;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Write the SignatureInfo out as a hashed block of its PEM form.
     * 
     * @param stream the output stream
     */
    public void writeTo(OutputStream stream) throws IOException, CertificateEncodingException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        writeAsPem(byteStream);
        new HashedBlock(byteStream.toByteArray()).writeTo(stream);
    }

    /**
     * Write the given line as 7-bit characters followed by CR LF.
     * 
     * @throws IOException
     */
    private static void writeLine(OutputStream outputStream, String line) throws IOException {
        for (int i = 0; i < line.length(); i++) {
            outputStream.write(line.charAt(i) & 0x7F); /* Throw away high bit */
        }
        outputStream.write('\r'); /* Put in standard <cr> */
        outputStream.write('\n'); /* Put in linux <lf>, also standard */
    }

    /**
     * Read lines with the LineReader class up to the first blank line, splitting
     * each on ':' and trimming both sides, and put them in a HashMap that is
     * returned.
     * 
     * @param inputStream the stream
     * @return the map of headers
     * @throws IOException for format errors in the file
     */
    static HashMap<String, String> parseHeaders(InputStream inputStream) throws IOException {
        HashMap<String, String> headers = new HashMap<String, String>();

        /* Parse through lines up to the blank line, saving the headers */
        for (String line : new LineReader(inputStream)) {
            if (line.trim().length() == 0) {
                break; /* Headers over */
            }
            String[] keyValuePair = line.split(":");
            if (keyValuePair.length < 2) {
                throw new IOException("bad signature info format in encrypted file: no key or value");
            }
            headers.put(keyValuePair[0].trim(), keyValuePair[1].trim());
        }
        return headers;
    }

    /**
     * Write out the headers, a blank line, and then the certificate path or the
     * public key in PEM format.
     * 
     * @param outputStream the stream
     * @throws IOException                  for IO error
     * @throws CertificateEncodingException if a certificate cannot be encoded
     */
    public void writeAsPem(OutputStream outputStream) throws IOException, CertificateEncodingException {
        /* Write the headers in first */
        writeLine(outputStream, "Signature-Algorithm : " + this.signatureAlgorithm);
        if (certificatePath != null) {
            writeLine(outputStream, "Content-Type : X509-Certificate");
            writeLine(outputStream, "");
            /* Append the certificates to the outputStream */
            this.certificatePath.writeAsPem(outputStream);
        } else {
            writeLine(outputStream, "Content-Type : Public-Key");
            writeLine(outputStream, "");
            PemParser.writeAsX509PublicKeyPem(publicKey, outputStream);
        }
    }

    /**
     * Validate this SignatureInfo against the given trust anchors. Requires not a
     * bare public key, but a certificate path.
     * 
     * @param trustAnchors the anchors to confirm this SignatureInfo
     * @throws IllegalArgumentException if there is a bare public key
     * @throws GeneralSecurityException if the certificate path does not validate
     */
    public void validate(Set<TrustAnchor> trustAnchors) throws GeneralSecurityException {
        X509CertificatePath x509CertificatePath = this.getX509CertificatePath();
        if (x509CertificatePath == null) {
            throw new IllegalArgumentException("Cannot validate: this SignatureInfo is a bare public key");
        }
        x509CertificatePath.validate(trustAnchors);
    }

    /**
     * Validate this SignatureInfo against the given KeyStore.
     * 
     * @param keyStore the keyStore to confirm this SignatureInfo
     * @throws IllegalArgumentException if there is a bare public key
     * @throws GeneralSecurityException if the certificate path does not validate
     */
    public void validate(KeyStore keyStore) throws GeneralSecurityException {
        X509CertificatePath x509CertificatePath = this.getX509CertificatePath();
        if (x509CertificatePath == null) {
            throw new IllegalArgumentException("Cannot validate: this SignatureInfo is a bare public key");
        }
        x509CertificatePath.validate(keyStore);
    }

    /**
     * Equal if the signing algorithms are equal and, if this has a certificate
     * path, the paths are equal, otherwise the public keys are equal.
     * 
     * @return true if equal
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SignatureInfo)) {
            return false;
        }
        SignatureInfo signatureInfo = (SignatureInfo) object;
        if (!this.signatureAlgorithm.equals(signatureInfo.signatureAlgorithm)) {
            return false;
        }
        if (certificatePath != null) {
            return (this.certificatePath.equals(signatureInfo.certificatePath));
        } else {
            return this.publicKey.equals(signatureInfo.publicKey);
        }
    }

    @Override
    public int hashCode() {
        return signatureAlgorithm.hashCode() ^ ((certificatePath != null) ? (certificatePath.hashCode())
                : (publicKey.hashCode()));
    }

    /**
     * Print out the SignatureInfo as multi-line String using the line
     * delimiter ("\r\n")
     * 
     * @return the string
     */
    @Override
    public String toString() {
        StringBuffer retval = new StringBuffer();
        retval.append("Signature-Algorithm: " + signatureAlgorithm + "\r\n");
        if (certificatePath != null) {
            retval.append(certificatePath.toString());
        } else {
            retval.append(publicKey.toString());
        }
        retval.append("\r\n");
        return retval.toString();
    }
}
