package com.dorsavo.security;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set of SignatureInfo objects that all get read, written and handled
 * together.
 */
public class SignatureInfoSet implements Iterable<SignatureInfo> {

    /**
     * The SignatureInfo objects of this set.
     */
    private final HashSet<SignatureInfo> infos = new HashSet<SignatureInfo>();

    /**
     * Set with initially an empty set of SignatureInfo objects.
     */
    public SignatureInfoSet() {
    }

    /**
     * Construct a SignatureInfoSet with an X509 certificate and an empty
     * paramSet.
     * 
     * @param algorithm   the Signature algorithm
     * @param certificate the certificate, not a path
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public SignatureInfoSet(SignatureHashAlgorithm algorithm, X509Certificate certificate)
            throws IOException, GeneralSecurityException {
        this(algorithm, certificate, "");
    }

    /**
     * Construct a SignatureInfoSet with an X509 certificate.
     * 
     * @param hashAlgorithm the Signature hash algorithm
     * @param certificate   the certificate, not a path
     * @param paramSet
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public SignatureInfoSet(SignatureHashAlgorithm hashAlgorithm, X509Certificate certificate, String paramSet)
            throws IOException, GeneralSecurityException {
        this(hashAlgorithm.toString(), certificate, paramSet);
    }

    /**
     * Construct a SignatureInfoSet with an X509 certificate.
     * 
     * @param algorithm         the Signature algorithm
     * @param certificate       the certificate, not a path
     * @param signatureAlgoProv
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public SignatureInfoSet(String algorithm, X509Certificate certificate, String signatureAlgoProv)
            throws IOException, GeneralSecurityException {
        add(new SignatureInfo(algorithm, certificate, signatureAlgoProv));
    }

    /**
     * Construct a SignatureInfoSet with a X509CertificatePath and an empty
     * paramSet.
     * 
     * @param algorithm        the Signature algorithm
     * @param x509certificates the X509CertificatePath
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public SignatureInfoSet(SignatureHashAlgorithm algorithm, X509CertificatePath x509certificates)
            throws IOException, GeneralSecurityException {
        this(algorithm.toString(), x509certificates, "");
    }

    /**
     * Construct a SignatureInfoSet with a X509CertificatePath
     * 
     * @param algorithm        the Signature algorithm
     * @param x509certificates the X509CertificatePath
     * @param signatureAlgoPrv
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public SignatureInfoSet(SignatureHashAlgorithm algorithm, X509CertificatePath x509certificates, String signatureAlgoPrv)
            throws IOException, GeneralSecurityException {
        this(algorithm.toString(), x509certificates, signatureAlgoPrv);
    }

    /**
     * Construct a SignatureInfoSet with a X509CertificatePath
     * 
     * @param algorithm       the Signature algorithm
     * @param x509Certificate the X509CertificatePath
     * @param signatureAlgPrv
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public SignatureInfoSet(String algorithm, X509CertificatePath x509Certificate, String signatureAlgPrv)
            throws IOException, GeneralSecurityException {
        add(new SignatureInfo(algorithm, x509Certificate, signatureAlgPrv));
    }

    /**
     * Construct a bare public key signature set with an empty paramSet.
     * 
     * @param algorithm the Signature algorithm
     * @param key       the bare public key
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public SignatureInfoSet(SignatureHashAlgorithm algorithm, PublicKey key)
            throws IOException, GeneralSecurityException {
        this(algorithm.toString(), key, "");
    }

    /**
     * Construct a bare public key signature set.
     * 
     * @param algorithm      the Signature algorithm
     * @param publicKey      the bare public key
     * @param signatureParam
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public SignatureInfoSet(SignatureHashAlgorithm algorithm, PublicKey publicKey, String signatureParam)
            throws IOException, GeneralSecurityException {
        this(algorithm.toString(), publicKey, signatureParam);
    }

    /**
     * Construct a bare public key signature set.
     *
     * @param algorithm      the Signature algorithm
     * @param publicKey      the bare public key
     * @param signatureParam
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public SignatureInfoSet(String algorithm, PublicKey publicKey, String signatureParam)
            throws IOException, GeneralSecurityException {
        add(new SignatureInfo(algorithm, publicKey, signatureParam));
    }

    /**
     * Constructor for copying
     *
     * @param infoSet
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public SignatureInfoSet(SignatureInfoSet infoSet) throws IOException, GeneralSecurityException {
        for (SignatureInfo info : infoSet) {
            add(new SignatureInfo(info));
        }
    }

    /**
     * Add a copy of the given SignatureInfo to this set.
     * 
     * @param sigInfo
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public void add(SignatureInfo sigInfo) throws GeneralSecurityException, IOException {
        infos.add(new SignatureInfo(sigInfo));
    }

    /**
     * Add a new SignatureInfo for a certificate path to this set.
     *
     * @param hashAlgorithm the algorithm eg SHA512
     * @param certPath      the certificate path
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public void add(SignatureHashAlgorithm hashAlgorithm, X509CertificatePath certPath) throws IOException, GeneralSecurityException {
        infos.add(new SignatureInfo(hashAlgorithm, certPath));
    }

    /**
     * Add a new SignatureInfo for a bare public key to this set.
     * 
     * @param algorithm the algorithm
     * @param publicKey the key
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public void add(SignatureHashAlgorithm algorithm, PublicKey publicKey) throws IOException, GeneralSecurityException {
        infos.add(new SignatureInfo(algorithm, publicKey));
    }

    /**
     * Add a new SignatureInfo for a certificate to this set.
     * 
     * @param algorithm   the algorithm
     * @param certificate the certificate
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public void add(SignatureHashAlgorithm algorithm, X509Certificate certificate)
            throws IOException, GeneralSecurityException {
        infos.add(new SignatureInfo(algorithm, certificate));
    }

    /**
     * Add a SignatureInfo for the public key of a certificate to the set; the
     * certificate itself is not kept.
     * 
     * @param algorithm   the signature algorithm, eg "SHA256"
     * @param certificate the certificate
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public void add(String algorithm, X509Certificate certificate) throws IOException, GeneralSecurityException {
        infos.add(new SignatureInfo(algorithm, certificate.getPublicKey()));
    }

    /**
     * Add a bare public key to the set.
     * 
     * @param algorithm the algorithm element, such as "SHA256"
     * @param publicKey the public key
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public void add(String algorithm, PublicKey publicKey) throws IOException, GeneralSecurityException {
        infos.add(new SignatureInfo(algorithm, publicKey));
    }

    /**
     * Add a bare public key to the set.
     * 
     * @param algorithm the algorithm element, such as "SHA256"
     * @param publicKey the public key
     * @param policyId  passed on to the SignatureInfo, can be null
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public void add(String algorithm, PublicKey publicKey, String policyId) throws IOException, GeneralSecurityException {
        infos.add(new SignatureInfo(algorithm, publicKey, policyId));
    }

    /**
     * Nullify all keys by first destroying them, and then nullifying the Java
     * object.
     */
    public void destroyAllPrivateKeys() {
        for (SignatureInfo info : this) {
            info.destroyThePrivateKey();
            info.setPrivateKey(null);
        }
    }

    /**
     * Set all private keys to null without destroying them.
     */
    public void nullAllPrivateKeys() {
        for (SignatureInfo info : this) {
            info.setPrivateKey(null);
        }
    }

    /**
     * Destroy the private key in all objects that have it by first destroying them,
     * and then nullifying the Java object.
     */
    public void destroyPrivateKey(PrivateKey privateKeyToDestroy) {
        for (SignatureInfo info : this) {
            if (info.getPrivateKey() != null && info.getPrivateKey().equals(privateKeyToDestroy)) {
                info.destroyThePrivateKey();
                info.setPrivateKey(null);
            }
        }
    }

    /**
     * Read in a SignatureInfoSet in the format written by 'writeTo': a count
     * followed by that many SignatureInfos.
     * 
     * @param inputStream the stream to read from
     * @return the SignatureInfoSet
     * @throws IOException for read or format problems
     */
    public static SignatureInfoSet readFrom(InputStream inputStream)
            throws IOException {
        try {
            SignatureInfoSet signatureInfoSet = new SignatureInfoSet();
            int numberOfSignatures = new DataInputStream(inputStream).readInt();
            for (int i = 0; i < numberOfSignatures; i++) {
                signatureInfoSet.add(SignatureInfo.readFrom(inputStream));
            }
            return signatureInfoSet;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Write the count followed by each SignatureInfo.
     *
     * @param outputStream the output stream
     * @throws IOException for IO error
     */
    public void writeTo(OutputStream outputStream) throws IOException, CertificateEncodingException {
        new DataOutputStream(outputStream).writeInt(infos.size());
        for (SignatureInfo info : infos) {
            info.writeTo(outputStream);
        }
    }

    /**
     * Create an iterator over the SignatureInfo objects.
     * 
     * @return the iterator.
     */
    @Override
    public Iterator<SignatureInfo> iterator() {
        return infos.iterator();
    }

    /**
     * Iterate over the distinct public keys of all SignatureInfo objects.
     * 
     * @return the public key iterator
     */
    public Iterator<PublicKey> publicKeys() throws IOException, GeneralSecurityException {
        Set<PublicKey> publicKeys = new HashSet<PublicKey>();
        for (SignatureInfo signatureInfo : infos) {
            publicKeys.add(signatureInfo.getPublicKey());
        }
        return publicKeys.iterator();
    }

    /**
     * Conditionally sets the private key in all SignatureInfo objects that have a
     * public key matching the private key.
     * 
     * @param privateKey - the key to set into all matching SignatureInfo objects
     * @return count of key insertions
     * @throws IOException
     * @see SignatureInfo#setPrivateKey
     */
    public int setMatchingPrivateKey(PrivateKey privateKey) throws IOException {
        int matchedKeys = 0;
        for (SignatureInfo info : infos) {
            if (info.isMatchingPrivateKey(privateKey)) {
                matchedKeys++;
                info.setPrivateKey(privateKey);
            }
        }
        return matchedKeys;
    }

    /**
     * Nullify privateKeys by first destroying them, and then nullifying the Java
     * object.
     */
    public void destroyPrivateKeys() {
        for (SignatureInfo info : infos) {
            info.destroyThePrivateKey();
            info.setPrivateKey(null);
        }
    }

    /**
     * Set the signature bytes of all SignatureInfo objects to null.
     */
    public void setCurrentSignatureBytesNull() {
        for (SignatureInfo signatureInfo : infos) {
            signatureInfo.setSignatureBytes((byte[]) null);
        }
    }

    /**
     * Count the not-null current signatures.
     * 
     * @return the count
     */
    public int getSignedSignatureInfosCount() {
        int count = 0;
        for (SignatureInfo signatureInfo : infos) {
            if (signatureInfo.getSignatureBytes() != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Count the SignatureInfo objects with a not-null private key.
     * 
     * @return the count
     */
    public int getMatchedPrivateKeysCount() {
        int count = 0;
        for (SignatureInfo signatureInfo : infos) {
            if (signatureInfo.getPrivateKey() != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * See if this set already holds a SignatureInfo that holds the specified public
     * key.
     *
     * @param publicKey the key to look for
     * @return true if it is there, false otherwise
     * @throws GeneralSecurityException
     */
    public boolean isContains(PublicKey publicKey) throws GeneralSecurityException {
        for (SignatureInfo signatureInfo : infos) {
            if (signatureInfo.getPublicKey().equals(publicKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * See if this set already holds a SignatureInfo whose certificate path
     * starts with the specified certificate.
     * 
     * @param certificate the certificate to look for
     * @return true if it is there, false otherwise
     * @throws GeneralSecurityException
     */
    public boolean isContains(X509Certificate certificate) throws GeneralSecurityException {
        for (SignatureInfo signatureInfo : infos) {
            X509CertificatePath x509CertificateSet = signatureInfo.getX509CertificatePath();
            if (x509CertificateSet != null) {
                if (x509CertificateSet.getCertificate(0).equals(certificate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Validate the certificate path of every SignatureInfo that has one.
     * 
     * @param anchors the anchor set
     * @throws GeneralSecurityException
     */
    public void validate(Set<TrustAnchor> anchors) throws GeneralSecurityException {
        for (SignatureInfo signatureInfo : infos) {
            X509CertificatePath x509CertificatePath = signatureInfo.getX509CertificatePath();
            if (x509CertificatePath != null) {
                x509CertificatePath.validate(anchors);
            }
        }
    }

    /**
     * Validate the certificate path of every SignatureInfo that has one.
     * 
     * @param keyStore the key store
     * @throws GeneralSecurityException
     */
    public void validate(KeyStore keyStore) throws GeneralSecurityException {
        for (SignatureInfo signatureInfo : infos) {
            X509CertificatePath x509CertificatePath = signatureInfo.getX509CertificatePath();
            if (x509CertificatePath != null) {
                x509CertificatePath.validate(keyStore);
            }
        }
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof SignatureInfoSet)) {
            return false;
        }
        return this.infos.equals(((SignatureInfoSet) that).infos);
    }

    @Override
    public int hashCode() {
        return infos.hashCode();
    }

    /**
     * Print out the SignatureInfoSet's SignatureInfos.
     *
     * @return the string
     */
    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        int frameNumber = 0;
        for (SignatureInfo signatureInfo : infos) {
            stringBuffer.append("SignatureInfo[" + frameNumber++ + "] ----------------------------\r\n");
            stringBuffer.append(signatureInfo);
        }
        return stringBuffer.toString();
    }

    /**
     * Count the number of SignatureInfo objects.
     * 
     * @return integer count
     */
    public int size() {
        return infos.size();
    }
}
