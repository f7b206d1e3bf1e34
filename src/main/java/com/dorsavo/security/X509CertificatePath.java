package com.dorsavo.security;

import com.jaltalio.parsing.SyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a chain of certificates, as defined by X.509. A
 * X509CertificatePath may be of any length, including zero.
 *
 */
public class X509CertificatePath
    extends CertPath
    implements Iterable<X509Certificate> {

  public static final String ROOT_CA_OID = "1.3.6.1.4.1.32029.1.4.4";
  public static final String SUB_CA_OID = "1.3.6.1.4.1.32029.1.4.4.3";
  public static final String OBSOLETE_AUTHORITY_KEY_IDENTIFIER_OID = "2.5.29.1";
  public static final String SELF_SIGNED_OID = "1.3.6.1.4.1.32029.1.4.4.1";
  public static final String AUTHORITY_KEY_IDENTIFIER_OID = "2.5.29.35";
  public static final int KEY_USAGE_CAN_SIGN_CERT_BIT = 5;

  public static final String ANY_POLICY_OID = "2.5.29.32.0";

  // Extension oids
  public static final String SUBJECT_KEY_OID = "2.5.29.14";
  public static final String KEY_USAGE_OID = "2.5.29.15";
  public static final String PRIVATE_KEY_USAGE_OID = "2.5.29.16";
  public static final String SUBJECT_ALTERNATIVE_NAME_OID = "2.5.29.17";
  public static final String ISSUER_ALTERNATIVE_NAME_OID = "2.5.29.18";
  public static final String BASIC_CONSTRAINTS_OID = "2.5.29.19";
  public static final String NAME_CONSTRAINTS_OID = "2.5.29.30";
  public static final String POLICY_MAPPING_OID = "2.5.29.33";
  public static final String AUTHORITY_KEY_OID = "2.5.29.35";
  public static final String POLICY_CONSTRAINTS_OID = "2.5.29.36";

  static final Base64.Decoder decoder = Base64.getDecoder();
  static final Base64.Encoder encoder = Base64.getEncoder();

  private final ArrayList<X509Certificate> certificates =
      new ArrayList<X509Certificate>();

  /**
   * Creates an empty X509CertificatePath.
   */
  public X509CertificatePath() {
    super("PEM");
  }

  /**
   * Copy constructor.
   *
   * @param orig
   * @throws CertificateException
   */
  public X509CertificatePath(X509CertificatePath orig)
      throws CertificateException {
    this();
    for (X509Certificate cert : orig.certificates) {
      this.certificates.add(copy(cert));
    }
  }

  /**
   * Creates an X509CertificatePath with an array of certificates.
   *
   * @param certificates
   * @throws CertificateException
   */
  public X509CertificatePath(Certificate[] certificates)
      throws CertificateException {
    this();
    for (Certificate certificate : certificates) {
      this.certificates.add(copy((X509Certificate) certificate));
    }
  }

  /**
   * Create a X509CertificatePath having a single X509 certificate.
   *
   * @param certificate
   * @throws CertificateException
   */
  public X509CertificatePath(X509Certificate certificate)
      throws CertificateException {
    this();
    certificates.add(copy(certificate));
  }

  /*
   * Copy an X509Certificate.
   */
  public static X509Certificate copy(X509Certificate certificate)
      throws CertificateException {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    byte[] encoded = certificate.getEncoded();
    return (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(
        encoded));
  }

  /**
   * The number of certificates in this X509CertificatePath.
   */
  public int size() {
    return certificates.size();
  }

  /**
   * Return the X509Certificate at index <code>i</code>.
   *
   * @param i
   * @return
   */
  public X509Certificate getCertificate(int i) {
    return certificates.get(i);
  }

  /**
   * Add an X509Certificate to this X509CertificatePath.
   *
   * @param cert
   */
  public void add(X509Certificate cert) {
    Objects.nonNull(cert);
    certificates.add(cert);
  }

  /**
   * Add an X509Certificate to this X509CertificatePath at the start.
   *
   * @param cert
   */
  public void add(int i, X509Certificate cert) {
    Objects.nonNull(cert);
    certificates.add(0, cert);
  }

  /**
   * Return true if the certificate is found in this X509CertificatePath.
   *
   * @param cert
   * @return
   */
  public boolean isContainsCert(X509Certificate cert) {
    Objects.nonNull(cert);
    for (X509Certificate c : certificates) {
      if (cert.equals(c)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Clear the elements of this X509CertificatePath.
   */
  public void clear() {
    certificates.clear();
  }

  /*
   * An X509CertificatePath of length 1 or more must be in order such that
   * certificate <i> is signed by certificate <i+1>.
   *
   * @throws GeneralSecurityException
   */
  public void checkAscendingSigningSequence()
      throws GeneralSecurityException {
    if (certificates.size() == 0) {
      throw new IllegalArgumentException(
          "Cannot check that the certificate path is ascending: it is empty");
    }
    X509Certificate parent = certificates.get(0);
    for (int i = 1; i < certificates.size(); i++) {
      X509Certificate child = certificates.get(i);
      if (!isSignedBy(parent, child)) {
        throw new IllegalArgumentException(
            "certs are out of order based on their signing");
      }
      parent = child;
    }
  }

  /**
   * Makes a new X509CertificatPath with the same members as this
   * X509CertificatePath, sorted so that each certificate is signed by the
   * next.
   *
   * @return ascending X509CertificatePath
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public X509CertificatePath sortIntoAscendingSigningSequence()
      throws IOException, GeneralSecurityException {
    // TODO: do this in-situ for performance?
    if (certificates.size() == 0) {
      throw new IllegalArgumentException(
          "Sorting certificate path: the path is empty");
    }
    X509CertificatePath result = new X509CertificatePath();
    X509Certificate root = getRootAccordingToSignature();
    if (root == null) {
      throw new IllegalArgumentException(
          "Sorting certificate path: there is no cert having no parents");
    }
    X509Certificate parent = root;
    // Add to start to result so result will be in order.
    while (parent != null) {
      if (result.isContainsCert(parent)) {
        throw new IllegalArgumentException(
            "Sorting certificate path: certificate path is not linear");
      }
      result.add(0, parent);
      parent = getChildAccordingToSignature(parent);
    }
    if (result.size() < certificates.size()) {
      throw new IllegalArgumentException(
          "Sorting certificate path: certificate path is incomplete");
    }
    return result;
  }

  /*
   * Checks the certificate authority pattern of the certs in this path.
   *
   * <p>Each cert except the first and the last must be a CA.
   *
   * @param checkFirst If true, check the first cert: it must be a CA unless
   * firstIsEndEntity is true, in which case it must not be a CA.
   *
   * @param firstIsEndEntity If true, the first cert is expected to be an
   * end-entity cert.
   *
   * @param checkLast If true, check that the last cert is a CA.
   *
   * @param lastIsRoot Passed on as the constraint flag for the last cert.
   */
  public void checkCAPattern(
      boolean checkFirst,
      boolean firstIsEndEntity,
      boolean checkLast,
      boolean lastIsRoot)
      throws GeneralSecurityException {
    int length = certificates.size();
    if (length == 0) {
      throw new IllegalArgumentException("Cert path is empty");
    }
    if (checkLast) {
      X509Certificate last = certificates.get(length - 1);
      checkCAPattern(last, true, lastIsRoot);
    }
    if (checkFirst) {
      X509Certificate first = certificates.get(0);
      checkCAPattern(
          first,
          !firstIsEndEntity,
          !firstIsEndEntity);
    }
    for (int i = 1; i < length - 1; i++) {
      X509Certificate cert = certificates.get(i);
      checkCAPattern(cert, true, false);
    }
  }

  /*
   * Checks that the X509Certificate is a Certificate Authority (if
   * <code>mustBeCA</code> is true), or that it is not a certificate authority
   * at all. Certificates older than X509v3 are not checked.
   *
   * @param mustBeCA If true, check that the certificate is a Certificate
   * Authority. If false, check that it is not a CA.
   *
   * @param mustBeConstrained Not used by the check.
   *
   * @throws IllegalArgumentException if the check fails
   */
  public static void checkCAPattern(
      X509Certificate cert,
      boolean mustBeCA,
      boolean mustBeConstrained) {
    // TODO Move this into X509Certificate?
    if (cert.getVersion() < 3) {
      // Ignore certs older than X509v3
      return;
    }
    Set<String> extensions = new HashSet<String>();
    Set<String> ncOids = cert.getNonCriticalExtensionOIDs();
    Set<String> cOids = cert.getCriticalExtensionOIDs();
    if (cOids != null) {
      extensions.addAll(cOids);
    }
    if (ncOids != null) {
      extensions.addAll(ncOids);
    }
    if (isCertificateAuthority(cert) != mustBeCA) {
      throw new IllegalArgumentException("Expected certificate to be a ca");
    }
  }

  /**
   * Return the 'parent' certificate to <code>certificate</code>. The parent is
   * a certificate that signed <code>cert</code>.
   *
   * The parent is a certificate in this X509CertificatePath but not
   * <code>cert</code>.
   *
   * Returns null if there is no parent.
   *
   */
  public X509Certificate getParentAccordingToSignature(X509Certificate cert)
      throws GeneralSecurityException {
    X509Certificate result = null;
    for (X509Certificate possible : certificates) {
      if (cert.equals(possible)) {
        continue;
      }
      if (isSignedBy(cert, possible)) {
        if (result == null) {
          result = possible;
        } else {
          throw new IllegalArgumentException(
              "Sorting certs: a cert is signed by multiple parents");
        }
      }
    }
    return result;
  }

  /**
   * True if <code>cert</code> can be a parent to other certs, that is, it is
   * allowed to sign them.
   */
  static boolean isCertificateAuthority(X509Certificate cert) {
    BasicEncodingRulesNode basicConstraints =
        getExtensionNode(cert, BASIC_CONSTRAINTS_OID);
    if (basicConstraints == null) {
      return false;
    }
    if (basicConstraints.isConstructed() && basicConstraints.getLength() > 0) {
      BasicEncodingRulesNode pathLength = basicConstraints.getChild(0);
      if (pathLength.isBoolean()) {
        boolean isCA = pathLength.getBooleanValue();
        return isCA;
      }
    }
    return false;
  }

  /*
   * Given the OID for an extension, extract the ASN1 data object for the
   * extension buried within the ASN1 string.
   *
   * <p>This will involve stripping off an encapsulating ASN Octet String.
   *
   * @param oid extension to extract
   * @return A BER encoded object or null if the oid is absent.
   */
  static BasicEncodingRulesNode getExtensionNode(
      X509Certificate cert,
      String oid) {
    byte[] ber = cert.getExtensionValue(oid);
    if (ber == null) {
      return null;
    }
    BasicEncodingRulesNode node =
        new BasicEncodingRulesNode(ber, 0);
    // 4 is the ASN.1 OCTET STRING tag
    if (node.getNativeTag() != 4) {
      return null;
    }
    byte[] stripped = node.getValue();
    return new BasicEncodingRulesNode(stripped, 0);
  }

  /**
   * Return the 'child' certificate to <code>certificate</code>. The child is a
   * certificate that is signed by <code>cert</code>.
   *
   * The child is a certificate in this X509CertificatePath but not
   * <code>cert</code>.
   *
   * Returns null if there is no child.
   */
  public X509Certificate getChildAccordingToSignature(X509Certificate cert)
      throws GeneralSecurityException {
    X509Certificate result = null;
    for (X509Certificate possible : certificates) {
      if (possible.equals(cert)) {
        continue;
      }
      if (isSignedBy(possible, cert)) {
        if (result == null) {
          result = possible;
        } else {
          throw new IllegalArgumentException(
              "Sorting certs: a cert signs multiple children");
        }
      }
    }
    return result;
  }

  /**
   * Return the one root certificate in this X509CertificatePath. A root
   * certificate is a certificate that has no signer in this path.
   *
   * @return root certificate
   * @throws an IllegalArugmentException if this X509CertificatePath has more
   * than one root certificate or no root certificate at all.
   */
  public X509Certificate getRootAccordingToSignature()
      throws GeneralSecurityException {
    X509Certificate result = null;
    for (X509Certificate certificate : certificates) {
      X509Certificate possibleParent =
          getParentAccordingToSignature(certificate);
      if (possibleParent == null || possibleParent.equals(certificate)) {
        if (result != null) {
          throw new IllegalArgumentException(
              "X509CertificatePath is invalid: there are multiple root certificates");
        }
        result = certificate;
      }
    }

    if (result == null) {
      throw new IllegalArgumentException(
          "X509CertificatePath is invalid: there are no root certificates");
    }
    return result;
  }

  /*
   * Returns true if <code>potentialSigned</code> is signed by
   * <code>potentialSigner</code>
   *
   * @param potentialSigned A certificate possibly signed by another
   * certificate.
   *
   * @param potentialSigner A certificate possibly a signer of another
   * certificate.
   *
   * @return true if potentialSigned is signed by potentialSigner.
   */
  public static boolean isSignedBy(
      X509Certificate potentialSigned,
      X509Certificate potentialSigner)
      throws GeneralSecurityException {
    try {
      potentialSigned.verify(potentialSigner.getPublicKey());
      return true;
    } catch (SignatureException | InvalidKeyException e) {
      return false;
    }
  }

  /**
   * Validates the whole X509CertificatePath against <code>keyStore</code>
   * reposited trust anchors.
   *
   * @param keyStore
   * @throws GeneralSecurityException if the CA operations or the validate
   * operation fails.
   * @throws IllegalArgumentException If there is no cert path
   */
  public void validate(KeyStore keyStore) throws GeneralSecurityException {
    validateWith(keyStore, null);
  }

  /**
   * Validates the whole X509CertificatePath against <code>trustAnchors</code>.
   *
   * @param trustAnchors
   * @throws GeneralSecurityException if the CA operations or the validate
   * operation fails.
   * @throws IllegalArgumentException If there is no cert path
   */
  public void validate(Set<TrustAnchor> trustAnchors)
      throws GeneralSecurityException {
    validateWith(null, trustAnchors);
  }

  /**
   * Validates the whole X509CertificatePath.
   *
   * <p>If <code>ta</code> is not null, it is used to generate the
   * parameter passed to the validator, rather than <code>keyStore</code>.
   *
   * @param keyStore
   * @param ta Trust anchors to use in TrustAnchors of validate
   * parameters constructor
   * @throws GeneralSecurityException if the CA operations or the validate
   * operation fails.
   * @throws IllegalArgumentException If there is no cert path
   */
  private void validateWith(KeyStore keyStore, Set<TrustAnchor> ta)
      throws GeneralSecurityException {
    if (certificates.size() == 0) {
      throw new IllegalArgumentException(
          "cannot validate path structure: cert path is empty");
    }
    X509CertificatePathValidator validator =
        new X509CertificatePathValidator(ta, keyStore);
    validator.validate(this);
  }

  void checkValidity2()
      throws CertificateExpiredException,
      CertificateNotYetValidException {
    for (int i = 0; i < certificates.size(); i++) {
      X509Certificate cert = certificates.get(i);
      cert.checkValidity();
    }
  }

  /**
   * Parses all of the certificates in <code>inputStream</code> and returns them
   * a {@code X509CertificatePath}. The input stream is assumed to be PEM
   * encoded.
   * 
   * @param in
   * @throws CertificateException If there is an error parsing any certificate.
   * @throws GeneralSecurityException if the PEM cannot be parsed.
   * @throws SyntaxException
   * @throws IllegalArgumentException if the PEM cannot be parsed.
   */
  public static X509CertificatePath readFrom(InputStream in)
      throws GeneralSecurityException,
      SyntaxException,
      IOException {
    return readFrom(new PemParser(in));
  }

  /**
   * Parses the rest of the PEM objects of <code>parser</code> as certificates.
   */
  static X509CertificatePath readFrom(PemParser parser)
      throws GeneralSecurityException,
      SyntaxException,
      IOException {
    X509CertificatePath newPath = new X509CertificatePath();
    while (parser.matchPemObject()) {
      X509Certificate cert = parser.getMatchedX509Certificate();
      if (cert == null) {
        throw new IllegalArgumentException(
            "X509CertificationPath contained a non-certificate PEM");
      }
      newPath.add(cert);
    }
    return newPath;
  }

  /**
   * Write the certificates in this path to <code>out</code>.
   *
   * @param out
   * @throws IOException
   */
  public void writeTo(OutputStream out)
      throws IOException {
    try {
      for (X509Certificate cert : this) {
        PemParser.writeAsX509CertificatePem(cert, out);
      }
    } catch (CertificateEncodingException e) {
      throw new IOException(e);
    }
  }

  /**
   * First public key of first certificate.
   */
  PublicKey getFirstPublicKey() {
    if (size() == 0) {
      throw new IllegalArgumentException("CertificatePath is empty");
    }
    return getCertificate(0).getPublicKey();
  }

  /**
   * Iterate through the certificates in this X509CertificatePath in the order
   * in which they were added.
   */
  @Override
  public Iterator<X509Certificate> iterator() {
    return certificates.iterator();
  }

  /**
   * Return the list of certificates.
   * 
   * @throws RuntimeExeption if an X509Certificate cannot be cloned
   */
  @Override
  public ArrayList<X509Certificate> getCertificates() {
    try {
      X509CertificatePath x509 = new X509CertificatePath(this);
      return x509.certificates;
    } catch (CertificateException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Return an array of X509Certificates.
   * 
   * @throws RuntimeExeption if an X509Certificate cannot be cloned
   */
  public X509Certificate[] getX509CertificatesArray() {
    try {
      X509Certificate[] result = new X509Certificate[certificates.size()];
      X509CertificatePath clone = new X509CertificatePath(this);
      certificates.toArray(result);
      return result;
    } catch (CertificateException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof X509CertificatePath)) {
      return false;
    }

    X509CertificatePath that = (X509CertificatePath)obj;
    return this.certificates.equals(that.certificates);
  }

  @Override
  public int hashCode() {
    return certificates.hashCode();
  }

  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append("Start X509CertificatePath ---------------\r\n");
    int i = 0;
    for (X509Certificate cert : certificates) {
      result.append("X509Certificate[" + (i++) + "]" + "\r\n");
      result.append(cert.toString()).append("\r\n");
    }
    result.append("End X509CertificatePath ---------------\r\n");
    return result.toString();
  }

  public void writeAsPem(OutputStream fileOutputStream)
      throws CertificateEncodingException, IOException {
    for (X509Certificate cert : certificates) {
      PemParser.writeAsX509CertificatePem(cert, fileOutputStream);
    }
  }

  @Override
  public Iterator<String> getEncodings() {
    return Arrays.asList("PEM").iterator();
  }

  @Override
  public byte[] getEncoded()
      throws CertificateEncodingException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      writeTo(out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new CertificateEncodingException(e);
    }
  }

  @Override
  public byte[] getEncoded(String encoding)
      throws CertificateEncodingException {
    // An empty name falls back to the only available encoding.
    if (encoding.equals("PEM") || encoding.isEmpty()) {
      return getEncoded();
    }
    throw new IllegalArgumentException(
        "Only 'PEM' encoding is available, not PKCS#7 or PKIX.");
  }

}
