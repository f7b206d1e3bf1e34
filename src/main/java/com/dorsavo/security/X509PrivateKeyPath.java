package com.dorsavo.security;

import com.jaltalio.parsing.SyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

/**
 * A path from an end-entity of an X509 certificate to a root, plus the private
 * key for the end-entity.
 *
 */
public class X509PrivateKeyPath
    extends X509CertificatePath {

  /*
   * The private key of the end-entity of the certificate chain comprising
   * certificatePath.
   */
  final PrivateKey privateKey;
  final X509CertificatePath certificatePath;

  /**
   * Create a new X509PrivateKeyPath
   *
   * WARNING: The references to <code>privateKey</code> and
   * <code>certificatePath</code> are stored directly.
   *
   * @param privateKey a PrivateKey for the public key of the the end-entity
   * certificate.
   *
   * @param certificatePath a X509CertificatePath (or any subclass). It is
   * expected to start with an end-entity certificate and go up to at least
   * one CA.
   *
   * @throws GeneralSecurityException
   * @throws IOException
   */
  public X509PrivateKeyPath(
      PrivateKey privateKey,
      X509CertificatePath certificatePath,
      boolean checkEndEntityCertIsEndEntity,
      boolean checkValidity)
      throws GeneralSecurityException,
      IOException {
    super();
    Objects.nonNull(privateKey);
    Objects.nonNull(certificatePath);
    this.privateKey = privateKey;
    this.certificatePath = certificatePath;
    checkStructure(
        checkEndEntityCertIsEndEntity,
        checkValidity);
  }

  /**
   * Reads an end-entity alias from <code>keyStore</code>, and reads the
   * complete alias certificate chain.
   *
   * @param keyStore A KeyStore containing PrivateKeyEntries.
   * @param endEntityAlias An alias pointing to an end-entity of a chain seated
   * on the keystore.
   * @param password A password to the private key in the keystore.
   *
   * @throws GeneralSecurityException
   * @throws IOException
   */
  public X509PrivateKeyPath(
      KeyStore keyStore,
      String endEntityAlias,
      char[] password,
      boolean checkEndEntityCertIsEndEntity,
      boolean checkIsValid)
      throws GeneralSecurityException,
      IOException {
    super();
    Objects.nonNull(keyStore);
    Objects.nonNull(endEntityAlias);
    Objects.nonNull(password);
    Key key = keyStore.getKey(endEntityAlias, password);
    if (key == null) {
      throw new IOException("Expected alias '" +
          endEntityAlias +
          "' in keystore");
    }
    if (!(key instanceof PrivateKey)) {
      throw new IOException("Alias '" +
          endEntityAlias +
          "' does not identify a private key");
    }
    this.privateKey = (PrivateKey)key;
    Certificate[] chain = keyStore.getCertificateChain(endEntityAlias);
    this.certificatePath =
        new X509CertificatePath(chain).sortIntoAscendingSigningSequence();
    checkStructure(
        checkEndEntityCertIsEndEntity,
        checkIsValid);
  }

  /**
   * Get the private key.
   */
  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  /**
   * Returns the X509CertificatePath. If there is no certificate chain, then it
   * will be empty. It does not return null.
   * 
   * @throws CertificateException
   */
  public X509CertificatePath getX509CertificatePath()
      throws CertificateException {
    return certificatePath;
  }

  /**
   * Get an array of X509Certificates.
   */
  @Override
  public X509Certificate[] getX509CertificatesArray() {
    return certificatePath.getX509CertificatesArray();
  }

  /**
   * Read an X509PrivateKeyPath from <code>inputStream</code>
   *
   * A PEM encoded X509PrivateKeyPath must start with a PEM private key
   * followed by blocks of X509 certificates.
   *
   * An Exception will be thrown if there is no private key or if any
   * certificate cannot be parsed.
   *
   * @param inputStream An InputStream containing the X509 private key and
   * certificates.
   * @return a X509PrivateKeyPath
   * @throws IOException
   * @throws SyntaxException
   * @throws GeneralSecurityException
   *
   */
  public static X509PrivateKeyPath readFrom(InputStream inputStream,
      boolean checkEndEntityCertIsEndEntity,
      boolean checkValidity)
      throws IOException, SyntaxException, GeneralSecurityException {
    PemParser parser = new PemParser(inputStream);
    if (!parser.matchPemObject()) {
      throw new IOException("Input does not match a PEM object");
    }
    PrivateKey privateKey = parser.getMatchedPrivateKey();
    if (privateKey == null) {
      throw new IOException(
          "Initial PEM Object in input is not a private key");
    }
    // The certificates follow in the same parser, which has already buffered them.
    X509CertificatePath certPath = X509CertificatePath.readFrom(parser);
    if (certPath.size() > 0) {
      certPath = certPath.sortIntoAscendingSigningSequence();
    }
    X509PrivateKeyPath pkcp =
        new X509PrivateKeyPath(privateKey, certPath,
            checkEndEntityCertIsEndEntity, false);
    pkcp.checkStructure(checkEndEntityCertIsEndEntity, checkValidity);
    return pkcp;
  }

  public void checkStructure(boolean checkEndEntityCertIsEndEntity,
      boolean checkValidity)
      throws GeneralSecurityException,
      IOException {
    if (certificatePath.size() == 0) {
      if (checkEndEntityCertIsEndEntity) {
        throw new IOException(
            "Certificate path not expected to be empty in private key path");
      }
      return;
    }
    certificatePath.checkCAPattern(
        true,
        checkEndEntityCertIsEndEntity,
        false,
        false);
    X509Certificate endEntityCert = certificatePath.getCertificate(0);
    if (!isMatchingPrivateKeyForPublicKey(privateKey,
        certificatePath.getFirstPublicKey())) {
      throw new IOException(
          "The private key does not correspond to the public key of the end-entity certificate");
    }
    if (checkValidity) {
      certificatePath.checkValidity2();
    }
  }

  /**
   * True if <code>privateKey</code> matches <code>publicKey</code>.
   *
   * <p>Random bytes are signed with the private key and the signature is then
   * verified with the public key.
   *
   * @param privateKey
   * @param publicKey
   * @return
   */
  public static boolean isMatchingPrivateKeyForPublicKey(
      PrivateKey privateKey,
      PublicKey publicKey) {
    try {
      String alg = publicKey.getAlgorithm();
      if (!alg.equals(privateKey.getAlgorithm())) {
        return false;
      }
      if (alg.equals("EC")) {
        alg = "ECDSA";
      }
      boolean edwards = alg.equals("EdDSA") || alg.equals("Ed25519")
          || alg.equals("Ed448");
      Signature signer = Signature.getInstance(
          edwards ? alg : "SHA1with" + alg);
      byte[] bytes = new byte[100];
      SecureRandom rng = new SecureRandom();
      rng.nextBytes(bytes);
      signer.initSign(privateKey);
      signer.update(bytes);
      byte[] signedBytes = signer.sign();
      signer.initVerify(publicKey);
      signer.update(bytes);
      boolean signatureMatches = signer.verify(signedBytes);
      return signatureMatches;
    } catch (InvalidKeyException e) {
      e.printStackTrace();
      return false;
    } catch (SignatureException e) {
      return false;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Write the private key to <code>out</code> using PKCS#8 PEM encoding.
   */
  @Override
  public void writeAsPem(OutputStream out)
      throws IOException {
    PemParser.writeAsPKCS8PrivateKeyPem(privateKey, out);
  }
}
