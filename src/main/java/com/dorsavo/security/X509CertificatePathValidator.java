package com.dorsavo.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Set;

/**
 * Validate X509CertificatePaths
 *
 */
public class X509CertificatePathValidator {

  final Set<TrustAnchor> trustAnchors;
  final KeyStore keyStore;

  /**
   * Use the given trust anchors.
   *
   * @param ta
   * @throws GeneralSecurityException
   */
  public X509CertificatePathValidator(Set<TrustAnchor> ta)
      throws GeneralSecurityException {
    this(ta, null);
  }

  /**
   * Use the given keystore.
   *
   * @param keyStore
   * @throws GeneralSecurityException
   */
  public X509CertificatePathValidator(KeyStore keyStore)
      throws GeneralSecurityException {
    this(null, keyStore);
  }

  /**
   * If {@code trustAnchors} is not null (it is preferred), then a
   * {@code CertPathValidator} is initialized with the trust anchors and with
   * revocation checking not enabled.
   *
   * If the {@code trustAnchors} are not present, then the
   * {@code KeyStore} is used.
   *
   * @param trustAnchors may be null
   * @param keyStore may be null if trustAnchors is given
   * @throws GeneralSecurityException
   */
  public X509CertificatePathValidator(Set<TrustAnchor> trustAnchors,
      KeyStore keyStore)
      throws GeneralSecurityException {
    this.trustAnchors = trustAnchors;
    this.keyStore = keyStore;
  }

  /**
   * Validate the certs in an X509CertificatePath.
   *
   * @param path
   * @throws GeneralSecurityException on any fault
   */
  public void validate(X509CertificatePath path)
      throws GeneralSecurityException {
    ArrayList<X509Certificate> certs = path.getCertificates();
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    CertPath chain = cf.generateCertPath(certs);
    validate(chain);
  }

  /**
   * Validate a cert path.
   *
   * @param chain
   * @throws GeneralSecurityException
   */
  public void validate(CertPath chain)
      throws GeneralSecurityException {
    PKIXCertPathValidatorResult result = null;
    CertPathValidator validator = CertPathValidator.getInstance("PKIX");
    PKIXParameters params = null;
    if (trustAnchors != null) {
      params = new PKIXParameters(trustAnchors);
    } else {
      params = new PKIXParameters(keyStore);
    }
    params.setRevocationEnabled(false);
    result = (PKIXCertPathValidatorResult)validator.validate(chain, params);
    // TODO what can we do with the result? Log something, perhaps.
  }
}
