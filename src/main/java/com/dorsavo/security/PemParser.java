package com.dorsavo.security;

import com.jaltalio.parsing.Parser;
import com.jaltalio.parsing.SyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Reads PEM objects one at a time from the input. Also writes DER encodings as PEM text with CRLF
 * line ends.
 */
public class PemParser extends Parser {
	public PemParser(InputStream in) {
		super(in);
	}

	public PemParser(byte[] in) {
		super(in);
	}

	public PemParser(char[] in) {
		super(in);
	}

	public PemParser(String in) {
		super(in);
	}

	private X509Certificate matchedX509Certificate;
	private PublicKey matchedPublicKey;
	private PrivateKey matchedPrivateKey;

	public PublicKey getMatchedPublicKey() {
		return matchedPublicKey;
	}

	public PrivateKey getMatchedPrivateKey() {
		return matchedPrivateKey;
	}

	public X509Certificate getMatchedX509Certificate() {
		return matchedX509Certificate;
	}

	private static final Base64.Decoder decoder = Base64.getDecoder();
	private static final Base64.Encoder encoder = Base64.getEncoder();
	private static final Base64.Encoder mimeEncoder = Base64.getMimeEncoder();

	private String label;
	private ByteArrayOutputStream base64Buffer;
	private byte[] data;

	public byte[] getData() {
		return data;
	}

	/**
	 * Reads one PEM object and converts it by label. Returns false only when no "-----BEGIN "
	 * header is found before the end of the input.
	 */
	public boolean matchPemObject() throws SyntaxException, IOException, InvalidKeySpecException,
			NoSuchAlgorithmException, CertificateException {
		// Cleared first so the getters never report an object from an earlier call, including when
		// this call returns false or throws.
		matchedX509Certificate = null;
		matchedPublicKey = null;
		matchedPrivateKey = null;
		if (!matchPemBase64())
			return false;
		if (label.equals("CERTIFICATE") || label.equals("TRUSTED CERTIFICATE") || label.equals("X509 CERTIFICATE")) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(data));
			matchedX509Certificate = cert;
		} else if (label.equals("RSA PUBLIC KEY")) {
			throw new IllegalArgumentException("Cannot parse RSA PKCS#1 keys");
		} else if (label.equals("DSA PUBLIC KEY")) {
			throw new IllegalArgumentException("Cannot parse DSA raw keys outside of X509 format");
		} else if (label.equals("ECDSA PUBLIC KEY")) {
			throw new IllegalArgumentException("Cannot parse EC raw keys outside of X509 format");
		} else if (label.equals("PUBLIC KEY")) {
			// This is the X509 public key format
			String keyAlg = BasicEncodingRulesNode.getX509PublicKeyAlgorithm(data);
			// A null algorithm is rejected here, before any KeyFactory lookup.
			if (keyAlg == null)
				throw new IllegalArgumentException("PEM X509 public key algorithm cannot be determined");
			KeyFactory kf = KeyFactory.getInstance(keyAlg);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
			matchedPublicKey = kf.generatePublic(spec);
		} else if (label.equals("PRIVATE KEY")) {
			// This is the PKCS#8 private key form
			String keyAlg = BasicEncodingRulesNode.getPkcs8PrivateKeyAlgorithm(data);
			if (keyAlg == null)
				throw new IllegalArgumentException("PEM PKCS8 private key algorithm cannot be determined");
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(data);
			KeyFactory kf = KeyFactory.getInstance(keyAlg);
			matchedPrivateKey = kf.generatePrivate(spec);
		} else if (label.equals("ENCRYPTED PRIVATE KEY")) {
			throw new IllegalArgumentException("Encryption for PEM private key is not implemented");
		}

		// Labels not listed above, such as "RSA PRIVATE KEY" or "EC PRIVATE KEY", still return
		// true with every matched getter null; only getData() holds the decoded bytes then.
		return true;
	}

	public boolean matchPemBase64() throws SyntaxException, IOException {
		// A fresh buffer per object keeps base64 from an earlier object out of this one.
		base64Buffer = new ByteArrayOutputStream();

		data = null;
		label = null;
		// False means no line from this position on starts with "-----BEGIN ", so callers can
		// repeat calls until false to read a sequence of objects.
		if (!fillBuffer()) // get the label line
			return false;
		while (matchBase64Line())
			continue;
		if (!matchPemTrailer())
			throw new SyntaxException("Missing trailer in PEM data");
		byte[] base64 = base64Buffer.toByteArray();
		// Line breaks were never buffered, so the basic decoder sees one continuous string. A
		// misplaced '=' makes it throw IllegalArgumentException rather than SyntaxException.
		data = decoder.decode(base64);
		return true;
	}

	private boolean fillBuffer() throws SyntaxException, IOException {
		label = null;
		StringBuffer sb = new StringBuffer();
		// Lines before the header, such as blank lines or text between objects, are skipped.
		while (!match("-----BEGIN "))
			if (!skipLine())
				return false;
		// Only letters, digits, '#' and space may appear in a label. Any other char stops the loop
		// and then fails the "-----" check below.
		while (matchLetter() || matchDigit() || match('#') || match(' '))
			sb.append(getMatchedChar());
		if (!match("-----"))
			throw new SyntaxException("Illegal header line in PEM data: missing '-----' at end");
		if (!matchEOL())
			throw new SyntaxException("Illegal header line in PEM data: chars after the '-----' at end");
		label = sb.toString().trim();
		return true;
	}

	private boolean matchBase64Line() throws SyntaxException, IOException {
		// A line that does not start with a base64 char ends the body, and that line must be the
		// trailer.
		if (!matchBase64Char())
			return false;
		base64Buffer.write(getMatchedChar());
		while (matchBase64Char())
			base64Buffer.write(getMatchedChar());
		if (!matchEOL())
			throw new SyntaxException("Illegal base 64 char in PEM data");
		return true;
	}

	private boolean matchBase64Char() throws SyntaxException, IOException {
		return matchLetter() || matchDigit() || match('+') || match('/') || match('=');
	}

	private boolean matchPemTrailer() throws SyntaxException, IOException {
		if (!match("-----END "))
			return false;
		// The trailer must repeat the header label after trimming, so spaces around the header
		// label are not allowed in the trailer.
		if (!match(label))
			throw new SyntaxException("PEM trailer label does not match header");
		if (!match("-----"))
			throw new SyntaxException("PEM trailer missing '-----' at end");
		if (!matchEOL())
			throw new SyntaxException("PEM trailer has extra chars after '-----' at end");
		return true;
	}

	public X509Certificate getX509Certificate() {
		return matchedX509Certificate;
	}

	// **************** Construction of X509 Certificate cert string from a
	// certificate ****************

	public static String toX509CertificatePem(X509Certificate cert) throws CertificateEncodingException {
		return toPem("CERTIFICATE", cert.getEncoded());
	}

	public static void writeAsX509CertificatePem(X509Certificate cert, OutputStream out)
			throws CertificateEncodingException, IOException {
		writeAsPem("CERTIFICATE", cert.getEncoded(), out);
	}

	// **************** Construction of X509 PUBLIC KEY string from a public key
	// ****************

	public static String toX509PublicKeyPem(PublicKey publicKey) throws CertificateEncodingException {
		return toPem("PUBLIC KEY", publicKey.getEncoded());
	}

	public static void writeAsX509PublicKeyPem(PublicKey publicKey, OutputStream out)
			throws CertificateEncodingException, IOException {
		writeAsPem("PUBLIC KEY", publicKey.getEncoded(), out);
	}

	// **************** Construction of Private Key strings from Java private
	// keys ****************
	//
	// WARNING: unencrypted private keys should be treated with great care.
	// You should not write them out unless you know they will be kept protected

	public static String toPKCS8PrivateKeyPem(PrivateKey key) {
		return toPem("PRIVATE KEY", key.getEncoded());
	}

	public static void writeAsPKCS8PrivateKeyPem(PrivateKey key, OutputStream out) throws IOException {
		writeAsPem("PRIVATE KEY", key.getEncoded(), out);
	}

	public static String toRSAPublicKeyPem(RSAPublicKey key) {
		return toPem("PUBLIC KEY", key.getEncoded());
	}

	public static String toRSAPrivateKeyPem(RSAPrivateKey key) {
		return toPem("PRIVATE KEY", key.getEncoded());
	}

	public static String toDSAPublicKeyPem(DSAPublicKey key) {
		return toPem("PUBLIC KEY", key.getEncoded());
	}

	public static String toDSAPrivateKeyPem(DSAPrivateKey key) {
		return toPem("PRIVATE KEY", key.getEncoded());
	}

	public static String toECPublicKeyPem(ECPublicKey key) {
		return toPem("PUBLIC KEY", key.getEncoded());
	}

	public static String toECPrivateKeyPem(ECPrivateKey key) {
		return toPem("PRIVATE KEY", key.getEncoded());
	}

	// **************** Generic DER-to-PEM key and certificate string
	// production ****************

	public static String toPem(String label, byte[] encoding) {
		StringBuffer sb = new StringBuffer("-----BEGIN " + label + "-----\r\n");
		// The MIME encoder breaks lines every 76 chars with CRLF but adds none after the last, so
		// one is added here. For example, 100 bytes give 136 chars, as lines of 76 and 60.
		sb.append(mimeEncoder.encodeToString(encoding)).append("\r\n");
		return sb.append("-----END " + label + "-----\r\n").toString();
	}

	public static void writeAsPem(String label, byte[] encoding, OutputStream out) throws IOException {
		out.write(("-----BEGIN " + label + "-----\r\n").getBytes());
		out.write(mimeEncoder.encode(encoding));
		out.write('\r');
		out.write('\n');
		out.write(("-----END " + label + "-----\r\n").getBytes());
	}
}
