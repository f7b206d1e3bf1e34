package com.dorsavo.security;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Objects;

/**
 * These signature hash algorithms defined in StandardNames should make it easier 
 * to choose and change algorithms by the user.
 */
public enum SignatureHashAlgorithm {
    /**
     * No hash algorithm.
     */
    NONE("NONE"),
    /**
     * MD2 signature.
     */
    MD2("MD2"), 
    /**
     * MD5 signature.
     */
    MD5("MD5"),
    /**
     * SHA1 signature.
     */
    SHA1("SHA1"),
    /**
     * SHA-224 signature.
     */
    SHA224("SHA224"),
    /**
     * SHA-256 signature.
     */
    SHA256("SHA256"),
    /**
     * SHA-384 signature.
     */
    SHA384("SHA384"),
    /**
     * SHA-512 signature.
     */
    SHA512("SHA512"),
    /**
     * SHA-3 224 signature.
     */
    SHA3_224("SHA3-224"),
    /**
     * SHA-3 256 signature.
     */
    SHA3_256("SHA3-256"),
    /**
     * SHA-3 384 signature.
     */
    SHA3_384("SHA3-384"),
    /**
     * SHA-3 512 signature.
     */
    SHA3_512("SHA3-512");

    /**
     * This is the name used in signature algorithm strings. The SHA-3 entries use a hyphen, so
     * SHA3_256 with RSA gives "SHA3-256withRSA".
     */
    private final String algorithmName;
    
    SignatureHashAlgorithm(String algorithmName) {
        this.algorithmName = algorithmName;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        // This returns the algorithm name, not the constant name, so SHA3_256 prints as
        // "SHA3-256".
        return this.algorithmName;
    }
    
    /**
     * Create the standard name of the signature algorithm for this hash and the
     * public key, e.g. "SHA256withRSA", followed by an optional suffix.
     * @param key      the public key
     * @param eCurve an optional suffix appended to the name
     * @return the algorithm
     * @throws IOException
     */
    public String getSignatureAlgorithm(PublicKey key, String eCurve) throws IOException  {
        // The key algorithm comes from the key, so an EC key gives an "...withECDSA" name.
        return getSignatureAlgorithm(key.getAlgorithm(), eCurve);
    }

    /**
     * Create the standard name of the signature algorithm for this hash and the
     * public key, e.g. "SHA256withRSA"
     * @param key the public key
     * @return the algorithm
     * @throws IOException
     */
    public String getSignatureAlgorithm(PublicKey key) throws IOException  {
        return getSignatureAlgorithm(key.getAlgorithm(), null);
    }

    /**
     * Create the standard name of the signature algorithm for this hash and the
     * key algorithm name, e.g. "SHA256withRSA"
     * @param keyAlgorithm  the key algorithm, like "RSA" or "EC"
     * @return the algorithm
     * @throws IOException  
     */
    public String getSignatureAlgorithm(String keyAlgorithm) throws IOException {
        return getSignatureAlgorithm(keyAlgorithm, null);
    }

    /**
     * Create the standard name of the signature algorithm for this hash and the
     * key algorithm name, e.g. "SHA256withRSA", followed by an optional suffix.
     * @param keyAlgorithm  the key algorithm, like "RSA" or "EC"
     * @param eCurve an optional suffix appended to the name
     * @return the algorithm
     * @throws IOException
     */
    public String getSignatureAlgorithm(String keyAlgorithm, String eCurve) throws IOException {
        return getSignatureAlgorithm(this.algorithmName, keyAlgorithm, eCurve);
    }

    /**
     * Create the standard name of the signature algorithm for the given hash
     * name and the public key, e.g. "SHA256withRSA", followed by an optional
     * suffix.
     * @param signatureAlgorithmPrefix the hash algorithm name, like "SHA256"
     * @param key      the public key
     * @param eCurve an optional suffix appended to the name
     * @return the algorithm
     */
    public static String getSignatureAlgorithm(String signatureAlgorithmPrefix, PublicKey key, String eCurve) {
        return getSignatureAlgorithm(signatureAlgorithmPrefix, key.getAlgorithm(), eCurve);
    }

    /**
     * Create the standard name of the signature algorithm for the given hash
     * name and key algorithm name, e.g. "SHA256withRSA", followed by an optional
     * suffix. "EC" becomes "ECDSA".
     * @param signatureAlgorithmPrefix the hash algorithm name, like "SHA256"
     * @param keyAlgorithm      the key algorithm, like "RSA" or "EC"
     * @param eCurve an optional suffix appended to the name
     * @return the algorithm
     */
    public static String getSignatureAlgorithm(String signatureAlgorithmPrefix, String keyAlgorithm, String eCurve) {
        Objects.nonNull(keyAlgorithm);
        Objects.nonNull(eCurve);
        // A null suffix becomes empty, so SHA256 with "RSA" gives "SHA256withRSA".
        if (eCurve == null)
            eCurve = "";
        final StringBuilder sb = new StringBuilder();
        // Only the exact name "EC" is mapped. For example, SHA256 with EC gives "SHA256withECDSA".
        if(keyAlgorithm.equals("EC"))
            keyAlgorithm = "ECDSA";
        if (eCurve == null)
            eCurve = "";
        
        // The prefix is used as given. NONE with RSA gives "NONEwithRSA".
        sb.append(signatureAlgorithmPrefix);
        sb.append("with");
        sb.append(keyAlgorithm);
        // The suffix is appended with no separator. For example, "SHA256", "EC" and
        // "inP1363Format" give "SHA256withECDSAinP1363Format".
        sb.append(eCurve);
        
        return sb.toString();
    }
    
}
