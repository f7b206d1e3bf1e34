package com.dorsavo.security;

import com.jaltalio.io.GeneralizedDataInputStream;
import com.jaltalio.io.GeneralizedDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PassWordBasedEncryption {

	private int saltLengthBytes;
	private int ivLengthBytes;
	private String cipherName;
	private String noPaddingCipherName;
	private String cipherKeyName;
	private int cipherKeyBits;
	private Cipher cipher;
	private Cipher noPaddingCipher;
	private String pbeKeyFactoryName;
	private String hmacName;
	private int hmacKeyBits;
	private Mac hMac;

	private SecureRandom random = new SecureRandom();

	private byte[] currentSaltBytes;

	private int iterations = 1 << 10;

	private byte[] wrappedKeyBytes = new byte[0];

	private Key cipherKey;

	private Key hMacKey;

	private IvParameterSpec currentIv;

	private boolean passWordAvailable;

	@Override
	public String toString() {
		return "PassWordBasedStreams: " + 
				"\r\tcurrentSaltBytes=" + Arrays.toString(currentSaltBytes) + 
				"\r\tcipherKeySet=" + (cipherKey != null) + 
				"\r\thMacKeySet=" + (hMacKey != null) + 
				"\r\twrappedKeyBytes=" + Arrays.toString(wrappedKeyBytes) + 
				"\r\tcurrentIvBytes="
				+ Arrays.toString(currentIv == null ? null : currentIv.getIV());
	}

	PassWordBasedEncryption() {
	}

	void configure(int saltLengthBytes, int ivLengthBytes, String cipherName,
			String noPaddingCipherName, String cipherKeyName, int cipherKeyBits,
			String pbeKeyFactoryName, String hmacName, int hmacKeyBits)
			throws NoSuchAlgorithmException, NoSuchPaddingException {
		this.saltLengthBytes = saltLengthBytes;
		this.ivLengthBytes = ivLengthBytes;
		this.cipherName = cipherName;
		this.noPaddingCipherName = noPaddingCipherName;
		this.cipherKeyName = cipherKeyName;
		this.cipherKeyBits = cipherKeyBits;
		this.pbeKeyFactoryName = pbeKeyFactoryName;
		this.hmacName = hmacName;
		this.hmacKeyBits = hmacKeyBits;
		cipher = Cipher.getInstance(cipherName);
		noPaddingCipher = Cipher.getInstance(noPaddingCipherName);
		hMac = Mac.getInstance(hmacName);
		random = new SecureRandom();
	}

	/**
	 * Return a {@link GeneralizedDataInputStream} in which input from an
	 * underlying stream is decrypted with the current cipher key and IV.
	 * 
	 * @param inputStream the InputStream from which encryption is to be stripped.
	 * @param passWord not used; the current cipher key is used.
	 * @return a {@link GeneralizedDataInputStream} in which decryption occurs.
	 * @throws IOException
	 *             on an IO problem.
	 */
	GeneralizedDataInputStream openDecryptStream(InputStream inputStream, char[] passWord)
			throws IOException, GeneralSecurityException {

		cipher.init(Cipher.DECRYPT_MODE, cipherKey, currentIv);
		CipherInputStream cin = new CipherInputStream(inputStream, cipher);
		return new GeneralizedDataInputStream(cin);	}
	/**
	 * Return a {@link GeneralizedDataInputStream} useful for checking a message
	 * authentication code (mac) on a message while it is being read. The
	 * stored mac value is read from macSource on close. The mac is verified
	 * only if a password is available.
	 * 
	 * @param in the InputStream to be read.
	 * @param macSource the InputStream from which the stored mac is read.
	 * @return a {@link GeneralizedDataInputStream} in which a MAC is
	 *         computed on data as it is read, and verified as indicated on close.
	 * @throws IOException
	 *             on an integrity problem.
	 */
	public GeneralizedDataInputStream getHmacInputStream(InputStream in, InputStream macSource)
			throws IOException, GeneralSecurityException {
		return new MacInputStream(in, macSource, hmacName, hMacKey, passWordAvailable);
	}

	public Cipher getCipher() {
		return cipher;
	}

	public Cipher getCipherNoPadding() {
		return noPaddingCipher;
	}

	public Mac getHMac() {
		return hMac;
	}

	public boolean isPassWordAvailable() {
		return passWordAvailable;
	}

	public void setPassWordAvailable(boolean passWordAvailable) {
		this.passWordAvailable = passWordAvailable;
	}

	/*
	 * Format of the encryption header, stored in a HashedBlock:
	 * 
	 * int iterations, salt bytes, int wrapped key length, wrapped key bytes,
	 * IV bytes
	 * 
	 */
	public void readParameters(InputStream fileStream, char[] passWordFromFile)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		
		byte[] content = new HashedBlock().readFrom(fileStream, "reading encryption parameters from file: incorrect hash");
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(content));
		iterations = din.readInt();
		currentSaltBytes = new byte[saltLengthBytes];
		din.readFully(currentSaltBytes);
		int wkl = din.readInt();
		if (wkl < 0 || wkl > din.available()) {
			throw new IOException("reading encryption parameters from file: wrapped key length inconsistent");
		}
		wrappedKeyBytes = new byte[wkl];
		din.read(wrappedKeyBytes);
		byte[] iv = new byte[ivLengthBytes];
		din.readFully(iv);
		currentIv = new IvParameterSpec(iv);
		if (passWordFromFile != null) {
			applyPassWord(passWordFromFile);
		}
	}

	public void writeParameters(OutputStream fileStream) throws IOException {
		if (currentIv != null && currentSaltBytes != null && cipherKey != null
				&& hMacKey != null) {
			// OK
		} else {
			throw new IOException(
					"cannot write encrypted data: passWord is not determined");
		}
		ByteArrayOutputStream encryptionHeaderFields = new ByteArrayOutputStream();
		DataOutputStream encryptionDataOut = new DataOutputStream(
				encryptionHeaderFields);
		encryptionDataOut.writeInt(iterations);
		encryptionDataOut.write(currentSaltBytes);
		int wrappedKeyBytesLength = wrappedKeyBytes == null ? 0
				: wrappedKeyBytes.length;
		encryptionDataOut.writeInt(wrappedKeyBytesLength);
		encryptionDataOut.write(wrappedKeyBytes == null ? new byte[0]
				: wrappedKeyBytes);
		encryptionDataOut.write(currentIv.getIV());
		HashedBlock hb = new HashedBlock(encryptionHeaderFields.toByteArray());
		hb.writeTo(fileStream);
		
	}

	public void setNewCurrentIv() {
		currentIv = getNewIv();
	}

	/**
	 * Return a {@link GeneralizedDataOutputStream} in which output to an
	 * underlying stream is encrypted with the current cipher key and IV.
	 * 
	 * @param out the stream to receive the encrypted data.
	 * @return a {@link GeneralizedDataOutputStream} in which encryption occurs.
	 * @throws IOException on an IO problem.
	 */
	GeneralizedDataOutputStream openEncryptStream(OutputStream out)
			throws IOException, GeneralSecurityException {
		Cipher writeCipher = Cipher.getInstance(cipherName);
		writeCipher.init(Cipher.ENCRYPT_MODE, cipherKey, currentIv);
		CipherOutputStream cout = new CipherOutputStream(out, writeCipher);
		return new GeneralizedDataOutputStream(cout);

	}

	/**
	 * Return a {@link MacOutputStream} that computes a mac for its input, and
	 * appends that to its output on close.
	 * 
	 * @param out the stream to receive the data and the mac.
	 * @return the mac computing stream.
	 */
	MacOutputStream openHmacOutputStream(OutputStream out)
			throws IOException, GeneralSecurityException {
		return new MacOutputStream(out, hmacName, hMacKey);
	}

	/**
	 * Set the current password, or clear it if the password is null.
	 * 
	 * @param passWord the characters of the password.
	 */
	public void setCurrentPassWord(char[] passWord) throws IOException {
		if (passWord == null) {
			clearCurrentPassWord();
		} else {
			applyPassWord(passWord);
		}
	}

	/**
	 * Re-wrap the current keys with a new password and a new salt. The old
	 * password must already have been provided.
	 * 
	 * @param newPassWord the characters of the new password.
	 */
	void changePassWord(char[] newPassWord) throws IOException {
		if (cipherKey != null && hMacKey != null) {
			// OK
		} else {
			throw new IOException(
					"cannot change password: the old password has not been provided");
		}
		rekeyWithPassWord(newPassWord);
	}

	boolean isSupported() {
		return true;
	}

	public void setSecureRandom(SecureRandom random) {
		this.random = random;
	}

	private void applyPassWord(char[] passWord) throws IOException {
		establishKeys(passWord);
		passWordAvailable = true;
	}

	public IvParameterSpec getNewIv() {
		byte[] iv = new byte[ivLengthBytes];
		random.nextBytes(iv);
		return new IvParameterSpec(iv);
	}

	byte[] newSalt() {
		byte[] salt = new byte[saltLengthBytes];
		random.nextBytes(salt);
		return salt;
	}

	public void setIterations(int iterations) {
		if (iterations < 128) {
			throw new IllegalArgumentException(
					"cannot set PBE key generation iterations less than 128 requested was: "
							+ iterations);
		}
		this.iterations = iterations;
	}

	public void setSalt(byte[] salt) {
		if (salt.length != saltLengthBytes) {
			throw new IllegalArgumentException("new salt length incorrect");
		}
		this.currentSaltBytes = salt;
	}


	public Key getCurrentCipherKey() throws NoSuchAlgorithmException,
			IOException {
		return cipherKey;
	}

	public Key getCurrentHMacKey() {
		return hMacKey;
	}

	public int getSaltLengthBytes() {
		return saltLengthBytes;
	}

	public Key getCipherKey() {
		return cipherKey;
	}
	
	public Key getHMacKey() {
		return hMacKey;
	}

	public void setCipherAndHMacKeysNoWrapping(char[] passWord)
			throws IOException {

		SecretKey secretKey = deriveKey(passWord, cipherKeyBits + hmacKeyBits);
		byte[] encoded = secretKey.getEncoded();
		byte[] temp;
		temp = new byte[cipherKeyBits / 8];
		System.arraycopy(encoded, 0, temp, 0, temp.length);
		byte[] cipherKeyBytes = temp;
		temp = new byte[hmacKeyBits / 8];
		System.arraycopy(encoded, cipherKeyBits / 8 + 0, temp, 0, temp.length);
		byte[] hMacKeyBytes = temp;
		cipherKey = new SecretKeySpec(cipherKeyBytes, cipherKeyName);
		hMacKey = new SecretKeySpec(hMacKeyBytes, hmacName);
	}

	private void generateRandomKeys() {
		byte[] cipherKeyBytes = new byte[cipherKeyBits / 8];
		random.nextBytes(cipherKeyBytes);
		cipherKey = new SecretKeySpec(cipherKeyBytes, cipherKeyName);
		byte[] hMacKeyBytes = new byte[hmacKeyBits / 8];
		random.nextBytes(hMacKeyBytes);
		hMacKey = new SecretKeySpec(hMacKeyBytes, hmacName);
	}

	private void rekeyWithPassWord(char[] newPassWord) throws IOException {
		currentSaltBytes = newSalt();
		wrapKey(deriveKey(newPassWord, 128), getCombinedKey());
	}

	SecretKey getCombinedKey() {
		byte[] temp = new byte[cipherKeyBits / 8 + hmacKeyBits / 8];
		byte[] cipherKeyBytes = cipherKey.getEncoded();
		byte[] hMacKeyBytes = hMacKey.getEncoded();
		System.arraycopy(cipherKeyBytes, 0, temp, 0, cipherKeyBytes.length);
		System.arraycopy(hMacKeyBytes, 0, temp, cipherKeyBytes.length, hMacKeyBytes.length);								
		return  new SecretKeySpec(temp,"AES");
	}

	void splitKey(SecretKey secretKey) {
		byte[] encoded = secretKey.getEncoded();
		byte[] temp;
		temp = new byte[cipherKeyBits / 8];
		System.arraycopy(encoded, 0, temp, 0, temp.length);
		byte[] cipherKeyBytes = temp;
		temp = new byte[hmacKeyBits / 8];
		System.arraycopy(encoded, cipherKeyBits / 8 + 0, temp, 0, temp.length);
		byte[] hMacKeyBytes = temp;
		cipherKey = new SecretKeySpec(cipherKeyBytes, cipherKeyName);
		hMacKey = new SecretKeySpec(hMacKeyBytes, hmacName);
	}

	void wrapKey(SecretKey pbeAesKey, SecretKey wrapKey) throws IOException {
		SecretKey passWordBasedKey = pbeAesKey;
		try {
			Cipher wrapCipher = Cipher.getInstance("AES/ECB/NoPadding");
			
			wrapCipher.init(Cipher.WRAP_MODE, passWordBasedKey);
			wrappedKeyBytes = wrapCipher.wrap(wrapKey);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage(),e);
		}
	}


	private void unwrapKey(char[] passWord) throws IOException {
		try {
			SecretKey secretPbeBasedKey = deriveKey(passWord, 128);
			Cipher cipherWrap = Cipher.getInstance("AES/ECB/NoPadding");
			cipherWrap.init(Cipher.UNWRAP_MODE, secretPbeBasedKey);
			SecretKey combinedKey = (SecretKey) cipherWrap.unwrap(wrappedKeyBytes,
					"AES", Cipher.SECRET_KEY);
			splitKey(combinedKey);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage(),e);
		}
	}

	void establishKeys(char[] passWord) throws IOException {
		if (wrappedKeyBytes == null || wrappedKeyBytes.length == 0) {
			if (cipherKey == null) {
				generateRandomKeys();
			}
			rekeyWithPassWord(passWord);
		} else {
			if (cipherKey != null) {
				throw new IOException(
						"Password already determined: use clearPassWord() or setCurrentPassWord(null)");
			}
			unwrapKey(passWord);
		}
	}

	public void clearCurrentPassWord() {
		cipherKey = null;
		hMacKey = null;
		passWordAvailable = false;
	}

	/**
	 * Derive a secret key from the passWord, the current salt and the
	 * iteration count using the PBE key factory.
	 * 
	 * @param passWord
	 *            the raw characters of the passWord provided by the user.
	 * @param keySize
	 *            the length of the derived key in bits.
	 * @return the derived key as an AES SecretKey.
	 */
	private SecretKey deriveKey(char[] passWord, int keySize)
			throws IOException {
		try {
			byte[] encodedPasswordBytes;
			{
				// encode the user's password as Base64 so that the PBE key
				// spec receives only ASCII characters
				Base64.Encoder encoder = Base64.getEncoder();
				byte[] rawPasswordBytes = new byte[passWord.length << 1];
				for (int j = 0; j < passWord.length; j++) {
					rawPasswordBytes[j << 1] = (byte) ((passWord[j] >> 8) & 0xff);
					rawPasswordBytes[(j << 1) + 1] = (byte) (passWord[j] & 0xff);
				}
				encodedPasswordBytes = encoder.encode(rawPasswordBytes);
				zeroize(rawPasswordBytes);
			}
			if (iterations > 100000) {
				throw new IOException(
						"Cannot decrypt a secure stream: iterations > 100000");
			}
			char[] pbePassword = new char[encodedPasswordBytes.length];
			for (int j = 0; j < encodedPasswordBytes.length; j++) {
				pbePassword[j] = (char) (encodedPasswordBytes[j] & 0x7f);
			}
			zeroize(encodedPasswordBytes);

			if (currentSaltBytes == null) {
				currentIv = getNewIv();
				currentSaltBytes = newSalt();
			}

			PBEKeySpec pbeKeySpec = new PBEKeySpec(pbePassword, currentSaltBytes,
					iterations, keySize);

			SecretKeyFactory secretKeyFactory = 
					SecretKeyFactory.getInstance(pbeKeyFactoryName);
			byte[] pbeKeyDerivationBytes = secretKeyFactory.generateSecret(pbeKeySpec).getEncoded();
			SecretKey pbeKey = new SecretKeySpec(pbeKeyDerivationBytes,"AES");
			pbeKeySpec.clearPassword();
			return pbeKey;
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage(), e);
		}
	}
	public void destroyInternalKeys(){
		if (currentSaltBytes != null) {
			zeroize(currentSaltBytes);
		}
		currentSaltBytes = null;
		if (currentIv != null){
			zeroize(currentIv.getIV());
		}
		currentIv = null;
		if (cipherKey != null)
			zeroize(cipherKey.getEncoded());
		cipherKey = null;
		if (hMacKey != null)
			zeroize(hMacKey.getEncoded());
		hMacKey = null;
		if (wrappedKeyBytes != null)
			zeroize(wrappedKeyBytes);
		wrappedKeyBytes = null;
	}

	public int getCurrentIterations() {
		return iterations;
	}

	public String getPbeKeyFactoryName() {
		return pbeKeyFactoryName;
	}

	public byte[] getCurrentSaltBytes() {
		return currentSaltBytes;
	}

	public IvParameterSpec getCurrentIv() {
		return currentIv;
	}

	public int getIvLengthBytes() {
		return ivLengthBytes;
	}

	public String getCipherName() {
		return cipherName;
	}

	public String getCipherKeyName() {
		return cipherKeyName;
	}

	public int getCipherKeyBits() {
		return cipherKeyBits;
	}
	
	private static void zeroize(byte[] array){
		if (array == null){
			return;
		}
		for (int i=0;i<array.length;i++){
			array[i]=0;
		}
	}

}
