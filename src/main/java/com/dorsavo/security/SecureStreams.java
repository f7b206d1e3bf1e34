package com.dorsavo.security;

import com.jaltalio.io.ChunkedInputStream;
import com.jaltalio.io.ChunkedOutputStream;
import com.jaltalio.io.GeneralizedDataInputStream;
import com.jaltalio.io.GeneralizedDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class reads and decrypts or writes and encrypts a stream for secure
 * transmission and storage. The unencrypted header holds a magic number, the
 * encryption level, the password-based encryption parameters, the signature
 * infos, unencrypted extra data and unencrypted extensions. The encrypted part
 * starts with a second magic number, followed by the encrypted extra data and
 * the encrypted extensions, and then the data itself.
 */
public class SecureStreams {
    static final Base64.Encoder base64Encoder = Base64.getEncoder();

    /** The default encryption level (e.g. PBKDF2WithHmacSHA256 etc) */
    public static final int DEFAULT_ENCRYPTION = 0;
    /**
     * The default strong encryption level (e.g. PBKDF2WithHmacSHA256 etc). The JCE
     * Unlimited Strength Jurisdiction Policy Files must be installed on the Java
     * platform
     */
    public static final int STRONG_ENCRYPTION = 1;
    /** The default encryption level with PBKDF2WithHmacSHA1 */
    public static final int STRONG_PBE_DEFAULT_ENCRYPTION = 2;
    /**
     * The strong encryption level with PBKDF2WithHmacSHA1. The JCE Unlimited
     * Strength Jurisdiction Policy Files must be installed on the Java platform
     */
    public static final int STRONG_PBE_STRONG_ENCRYPTION = 3;

    /**
     * All encryption settings except decryption password, salt, initial vector.
     */
    private static class EncryptionParameters {
        String kdfAlgorithm;
        String cipherName;
        String unpaddedCipherName;
        String keyAlgorithm;
        int cipherKeySize;
        int ivSize;
        int pbeKeySize;
        String macAlgorithm;
        int macKeySize;
        boolean strongCrypto;

        /**
         * Argument order: KDF, padded cipher, unpadded cipher, key algorithm, cipher key bits, IV
         * size, PBE key size, MAC algorithm, MAC key bits, strong flag. The table rows below
         * depend on this order.
         */
        EncryptionParameters(String kdfName, String cipherName, String unpaddedCipherName, String keyAlgorithm,
                int cipherKeySize, int ivSize, int pbeKeySize, String macAlgorithm, int macKeySize,
                boolean strongCrypto) {
            super();
            this.kdfAlgorithm = kdfName;
            this.cipherName = cipherName;
            this.unpaddedCipherName = unpaddedCipherName;
            this.keyAlgorithm = keyAlgorithm;
            this.cipherKeySize = cipherKeySize;
            this.ivSize = ivSize;
            this.pbeKeySize = pbeKeySize;
            this.macAlgorithm = macAlgorithm;
            this.macKeySize = macKeySize;
            this.strongCrypto = strongCrypto;
        }
    }

    // Indexed by encryption level
    public static final EncryptionParameters ENCRYPTION_PARAMETERS[] = {
            // Basic SHA 256
            new EncryptionParameters("PBKDF2WithHmacSHA256", "AES/CBC/PKCS5Padding", "AES/CBC/NoPadding", "AES", 128, 16,
                    32, "HmacSHA256", 256, false),
            // Strong SHA 256
            new EncryptionParameters("PBKDF2WithHmacSHA256", "AES/CBC/PKCS5Padding", "AES/CBC/NoPadding", "AES", 256, 16,
                    32, "HmacSHA256", 256, true),
            // Basic SHA1
            new EncryptionParameters("PBKDF2WithHmacSHA1", "AES/CBC/PKCS5Padding", "AES/CBC/NoPadding", "AES", 128, 16,
                    32, "HmacSHA256", 256, false),
            // Strong SHA1
            new EncryptionParameters("PBKDF2WithHmacSHA1", "AES/CBC/PKCS5Padding", "AES/CBC/NoPadding", "AES", 256, 16,
                    32, "HmacSHA256", 256, true), };

    final SecureRandom random = new SecureRandom();
    private boolean strongCrypto;

    private SignatureInfoSet signatureInfoSet = new SignatureInfoSet();

    private byte[] unencryptedExtraData = new byte[0];
    private byte[] encryptedExtraData = new byte[0];
    private SecureStreamsExtensionSet unencryptedExtensions = new SecureStreamsExtensionSet();
    private SecureStreamsExtensionSet encryptedExtensions = new SecureStreamsExtensionSet();

    private PassWordBasedEncryption passwordBasedEncryption = new PassWordBasedEncryption();

    private byte[] hash;
    private int encryptionLevel = DEFAULT_ENCRYPTION;

    /**
     * The field initialiser alone does not configure the password-based encryption, so the default
     * level is applied here.
     */
    public SecureStreams() {
        this.setEncryptionLevel(DEFAULT_ENCRYPTION);
    }

    /**
     * Set the encryption level
     * 
     * <P>
     * The default level when this class is created is level <TT>DEFAULT_ENCRYPTION
     * = 0</TT>, with 128 bit AES... See above.
     * 
     * @param encryptionLevel
     *            A level previously returned by
     *            com.dorsavo.security.SecureStreams.getEncryptionLevel()
     */
    public void setEncryptionLevel(int encryptionLevel) {
        try {
            // Levels are indices into ENCRYPTION_PARAMETERS. A level read from a stream that is
            // past the end of the table is rejected here.
            if (encryptionLevel >= ENCRYPTION_PARAMETERS.length)
                throw new IllegalArgumentException(
                        "Encryption level " + encryptionLevel + " is too large: " + "it was probably created by a newer software version.");
            this.encryptionLevel = encryptionLevel;
            EncryptionParameters ep = ENCRYPTION_PARAMETERS[encryptionLevel];
            this.strongCrypto = ep.strongCrypto;
            // Strong levels need 256-bit AES keys. A restricted policy reports a lower maximum, so
            // the level is refused here rather than failing later when the cipher is initialised.
            if (strongCrypto && javax.crypto.Cipher.getMaxAllowedKeyLength(ep.cipherName) < 256)
                throw new IllegalArgumentException("Strong encryption is not available to encrypt or decrypt this file: ");
            // This is called both when reading, with the level from the header, and before
            // writing, so both sides use the same algorithms and sizes.
            this.passwordBasedEncryption.configure(ep.pbeKeySize, ep.ivSize, ep.cipherName, ep.unpaddedCipherName,
                    ep.keyAlgorithm, ep.cipherKeySize, ep.kdfAlgorithm, ep.macAlgorithm, ep.macKeySize);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("cannot find cipherName or hMacName ", e);
        } catch (NoSuchPaddingException e) {
            throw new IllegalArgumentException("cipher has no such padding ", e);
        }
    }

    /**
     * Get the number of defined encryption levels.
     * 
     * @return The number of encryption levels
     */
    public static int getMaxEncryptionLevel() {
        // This is the table length, not the highest level. With four rows it returns 4, so the
        // valid levels are 0 to 3.
        return ENCRYPTION_PARAMETERS.length;
    }

    /**
     * Get the encryption level
     * 
     * <P>
     * The default level when this class is created is level <TT>DEFAULT_ENCRYPTION
     * = 0</TT>, with 128 bit AES... See above.
     * 
     * @return The encryption level
     */
    public int getEncryptionLevel() {
        return this.encryptionLevel;
    }

    /**
     * Set the current password used to encrypt and decrypt the stream.
     * 
     * @param passWord
     *            The current password
     */
    public void setCurrentPassWord(char[] passWord) throws IOException {
        passwordBasedEncryption.setCurrentPassWord(passWord);
    }

    /**
     * Clear the current password.
     */
    public void clearCurrentPassWord() {
        passwordBasedEncryption.clearCurrentPassWord();
    }

    /**
     * Change the password of the current stream or session.
     * 
     * @param newPassWord
     *            The new password
     */
    public void changePassWord(char[] newPassWord) throws IOException {
        passwordBasedEncryption.changePassWord(newPassWord);
    }

    /**
     * Return whether changing the password is supported.
     */
    public boolean isChangePassWordSupported() {
        return passwordBasedEncryption.isSupported();
    }

    /**
     * Destroy the internal keys derived from the password.
     */
    public void destroyInternalKeys() throws IllegalStateException {
        passwordBasedEncryption.destroyInternalKeys();
    }

    /**
     * Set new unencrypted extra data to be saved, replacing any taken from an
     * input stream. This data is not encrypted, so it should not be sensitive.
     * Requires an available password.
     * 
     * @param unencryptedExtraData
     *            A byte array
     */
    public void setUnencryptedExtraData(byte[] unencryptedExtraData) {
        checkPassWordAvailable();
        Objects.nonNull(unencryptedExtraData);
        if (unencryptedExtraData.length > 100000000)
            throw new IllegalArgumentException("unencrypted parameters too long");
        // The array is stored by reference, not copied, and the limit is 100,000,000 bytes.
        this.unencryptedExtraData = unencryptedExtraData;
    }

    /**
     * Check that the password is available.
     * 
     * @throws IllegalStateException
     *             If the password is not available.
     */
    public void checkPassWordAvailable() throws IllegalStateException {
        if (!isPassWordAvailable())
            throw new IllegalStateException("the password is not available");
    }

    /**
     * Get the unencrypted extra data, either set or read from a stream.
     * 
     * @return A byte array.
     */
    public byte[] getUnencryptedExtraData() {
        return unencryptedExtraData;
    }

    /**
     * Get an input stream to read the unencrypted extra data.
     * 
     * @return A data input stream to read the extra data.
     */
    public DataInputStream getUnencryptedExtraDataInputStream() {
        // Each call returns a new stream positioned at the start of the data.
        return new DataInputStream(new ByteArrayInputStream(unencryptedExtraData));
    }

    /**
     * Set new encrypted extra data to be saved, replacing any taken from an input
     * stream. Requires an available password.
     * 
     * @param encryptedExtraData
     *            A byte array
     */
    public void setEncryptedExtraData(byte[] encryptedExtraData) {
        Objects.nonNull(encryptedExtraData);
        checkPassWordAvailable();
        if (encryptedExtraData.length > 100000000)
            throw new IllegalArgumentException("encrypted parameters too long");
        // The array is stored by reference and is zeroed in place by destroySensitiveData.
        this.encryptedExtraData = encryptedExtraData;
    }

    /**
     * Get the encrypted extra data, either set with
     * {@code setEncryptedExtraData} or read from a stream. Requires an available
     * password.
     * 
     * @return The encrypted extra data currently set.
     */
    public byte[] getEncryptedExtraData() throws IllegalStateException {
        checkPassWordAvailable();
        return encryptedExtraData;
    }

    /**
     * Get an input stream for the encrypted extra data. Requires an available
     * password.
     * 
     * @return A data input stream to read the encrypted extra data.
     */
    public DataInputStream getEncryptedExtraDataInputStream() {
        checkPassWordAvailable();
        return new DataInputStream(new ByteArrayInputStream(this.encryptedExtraData));
    }

    /**
     * Set the signature information list to a copy of the given one.
     * 
     * @param signatureInfoSet
     *            A set of signatureInfos with de-serialized public keys or
     *            certificates.
     * @throws IllegalStateException
     *             If the password is not available.
     */
    public void setSignatureInfoSet(SignatureInfoSet signatureInfoSet) throws IOException, GeneralSecurityException {
        checkPassWordAvailable();
        this.signatureInfoSet = new SignatureInfoSet(signatureInfoSet);
    }

    /**
     * Clear the signature bytes of all SignatureInfos.
     */
    public void clearSignatures() throws IOException {
        checkPassWordAvailable();
        for (SignatureInfo signatureInfo : this.signatureInfoSet)
            signatureInfo.setSignatureBytes((byte[]) null);
    }

    /**
     * Get a copy of the signature information list.
     * 
     * @return A set of signatureInfos with de-serialized public keys or
     *         certificates.
     */
    public SignatureInfoSet getSignatureInfoSet() throws IOException, GeneralSecurityException {
        return new SignatureInfoSet(this.signatureInfoSet);
    }

    /**
     * Get the set of actually signed public keys
     * 
     * @return A SignatureInfoSet of the public keys that are signed
     */

    public SignatureInfoSet getSignedSignatureInfoSet() throws IOException, GeneralSecurityException {
        // The result holds copies, which add() makes without the signature bytes: each copy is
        // given those of its original, so that it reports isSigned().
        SignatureInfoSet result = new SignatureInfoSet();
        for (SignatureInfo si : this.signatureInfoSet)
            if (si.isSigned())
                result.add(si);
        for (SignatureInfo copy : result)
            for (SignatureInfo si : this.signatureInfoSet)
                if (si.isSigned() && si.equals(copy))
                    copy.setSignatureBytes(si.getSignatureBytes());
        return result;
    }

    /**
     * Is there a SignatureInfo whose first certificate equals the given one, and
     * is it signed?
     * 
     * @param x509Certificate
     *            The certificate to check
     * @return {@code true} if a matching SignatureInfo is present and is signed.
     */
    public boolean isSigned(X509Certificate x509Certificate) {
        SignatureInfo si = findSignatureInfo(x509Certificate);
        return si == null ? false : si.isSigned();
    }

    /**
     * Is there a SignatureInfo with the given publicKey, and is it signed?
     * 
     * @param publicKey
     *            The public key to search for
     * @return {@code true} if the exact PublicKey is present and is signed.
     */
    public boolean isSigned(PublicKey publicKey) throws GeneralSecurityException {
        SignatureInfo si = findSignatureInfo(publicKey);
        return si == null ? false : si.isSigned();
    }

    /**
     * Return a copy of the SignatureInfo for the given publicKey, or
     * {@code null} if not present.
     * 
     * @param publicKey
     *            The public key to search for
     * @return The signature info
     */
    public SignatureInfo getSignatureInfo(PublicKey publicKey) throws IOException, GeneralSecurityException {
        SignatureInfo si = findSignatureInfo(publicKey);
        return si == null ? null : new SignatureInfo(si);
    }

    /**
     * Return a copy of the SignatureInfo for the given x509Certificate, or
     * {@code null} if not present.
     * 
     * @param x509Certificate
     *            The certificate to check
     * @return The signature info
     */
    public SignatureInfo getSignatureInfo(X509Certificate x509Certificate) throws IOException, GeneralSecurityException {
        SignatureInfo si = findSignatureInfo(x509Certificate);
        return si == null ? null : new SignatureInfo(si);
    }

    private SignatureInfo findSignatureInfo(PublicKey publicKey) throws GeneralSecurityException {
        // The first entry whose key is equal by PublicKey.equals wins, even if it is a different
        // object.
        for (SignatureInfo si : signatureInfoSet)
            if (si.getPublicKey().equals(publicKey))
                return si;
        return null;
    }

    /**
     * Only the first certificate of each path is compared. Entries without a path are skipped.
     */
    private SignatureInfo findSignatureInfo(X509Certificate x509Certificate) {
        for (SignatureInfo si : signatureInfoSet) {
            X509CertificatePath certificatePath = si.getX509CertificatePath();
            if (certificatePath != null)
                if (x509Certificate.equals(certificatePath.getCertificate(0)))
                    return si;
        }
        return null;
    }

    /**
     * Return the number of signed SignatureInfos.
     * 
     * @return The number of signed SignatureInfos in the signature info set.
     */
    public int getSignedSignatureInfosCount() {
        return signatureInfoSet.getSignedSignatureInfosCount();
    }

    /**
     * Return the number of SignatureInfos which have a matching private key.
     * 
     * @return The number of matching private keys set in the signature info set.
     */
    public int getMatchedPrivateKeysCount() {
        return signatureInfoSet.getMatchedPrivateKeysCount();
    }

    /**
     * Return the number of SignatureInfos in this set.
     * 
     * @return The number SignatureInfos.
     */
    public int getSignatureInfoSetSize() {
        return signatureInfoSet.size();
    }

    /**
     * Set the current signature bytes of all SignatureInfos to null.
     */
    void clearSignatureBytes() {
        checkPassWordAvailable();
        signatureInfoSet.setCurrentSignatureBytesNull();
    }

    /**
     * Get the extensions that are written unencrypted.
     * 
     * @return The set of unencrypted extensions
     */
    public SecureStreamsExtensionSet getUnencryptedExtensions() {
        return unencryptedExtensions;
    }

    /**
     * Get the set of extensions that is available inside this encryption layer.
     * Requires an available password.
     * 
     * @return The set of encrypted extensions.
     */
    public SecureStreamsExtensionSet getEncryptedExtensions() {
        checkPassWordAvailable();
        return encryptedExtensions;
    }

    /**
     * Get the password based encryption used by this object.
     * 
     * @return The password based encryption
     */
    public PassWordBasedEncryption getPasswordBasedEncryption() {
        return this.passwordBasedEncryption;
    }

    /**
     * Get the SHA-256 hash of the stream, set when the stream is read or written.
     * 
     * @return the hash as a byte array.
     */
    public byte[] getHash() {
        return hash;
    }

    private void setHash(byte[] hash) {
        // The hash covers the bytes as stored, so it is recorded with or without a password.
        this.hash = hash;
    }

    /**
     * Get whether this stream is using strong encryption
     * 
     * @return {@code true} if this stream uses strong encryption.
     */
    public boolean isStrongCrypto() {
        return strongCrypto;
    }

    /**
     * Check whether an encryption level provides strong encryption.
     * 
     * @param encryptionLevel
     *            The encryption level
     * @return {@code true} if strong encryption is provided.
     */
    public static boolean isEncryptionLevelStrong(int encryptionLevel) {
        if (encryptionLevel >= getMaxEncryptionLevel())
            throw new IllegalArgumentException("encryptionLevel maximum is " + getMaxEncryptionLevel());
        return ENCRYPTION_PARAMETERS[encryptionLevel].strongCrypto;
    }

    /**
     * Get the encryption key size in bits used at a given encryption level.
     * 
     * @param encryptionLevel
     *            The level
     * @return The key size in bits.
     * @throws IllegalArgumentException
     *             If the encryption level is above the highest level understood by
     *             this software.
     */
    public static int getEncryptionLevelCipherKeySize(int encryptionLevel) {
        if (encryptionLevel >= getMaxEncryptionLevel())
            throw new IllegalArgumentException("encryptionLevel maximum is " + getMaxEncryptionLevel());
        return ENCRYPTION_PARAMETERS[encryptionLevel].cipherKeySize;
    }

    /**
     * Get the HMAC key size in bits used at a given encryption level.
     * 
     * @param encryptionLevel
     *            The level
     * @return the key size in bits.
     * @throws IllegalArgumentException
     *             If the encryption level is above the highest level understood by
     *             this software.
     */
    public static int getEncryptionLevelHmacKeySize(int encryptionLevel) {
        if (encryptionLevel >= getMaxEncryptionLevel())
            throw new IllegalArgumentException("encryptionLevel maximum is " + getMaxEncryptionLevel());
        return ENCRYPTION_PARAMETERS[encryptionLevel].macKeySize;
    }

    /**
     * Find out if strong encryption is installed.
     * 
     * @return {@code true} if AES keys longer than 128 bits are allowed.
     */
    public static boolean isStrongCryptoInstalled() {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") > 128;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Return if the encryption password is available.
     */
    public boolean isPassWordAvailable() {
        return passwordBasedEncryption.isPassWordAvailable();
    }

    /**
     * Destroy the internal keys, zero the extra data and destroy any private keys.
     * 
     * @throws IOException
     */
    public void destroySensitiveData() throws IOException {
        // The derived keys are destroyed first. The extra-data arrays are then overwritten in
        // place, and because the setters store the caller's arrays by reference, the caller's
        // arrays are zeroed too.
        destroyInternalKeys();
        zeroize(this.encryptedExtraData);
        zeroize(this.unencryptedExtraData);
        if (this.signatureInfoSet != null)
            this.signatureInfoSet.destroyAllPrivateKeys();
    }

    private static void zeroize(byte[] b) {
        if (b != null)
            for (int i = 0; i < b.length; i++)
                b[i] = 0;
    }

    /**
     * Factory method to get an input stream to read and decrypt an encrypted stream
     * from a sourceInputStream.
     * 
     * @param sourceInputStream
     *            The input stream to read
     * @param passWord
     *            The password
     * @return A GeneralizedDataInputStream that decrypts the stream.
     */
    public GeneralizedDataInputStream getSecureInputStream(InputStream sourceInputStream, char[] passWord)
            throws Exception {
        return new SecureInputStreamBuilder(sourceInputStream, passWord).getStream();
    }

    /**
     * Factory method to get an output stream that encrypts and signs the data
     * written to it into a destinationOutputStream.
     * 
     * @param destinationOutputStream
     *            The destination output stream
     * @return A GeneralizedDataOutputStream which encrypts and signs the data.
     */
    public GeneralizedDataOutputStream getSecureOutputStream(OutputStream destinationOutputStream) throws Exception {
        return new SecureOutputStreamBuilder(destinationOutputStream).getStream();
    }
    
    class SecureInputStreamBuilder {
        final GeneralizedDataInputStream stream;
        
        SecureInputStreamBuilder(InputStream sourceInputStream, char[] passWord)
                throws IOException, GeneralSecurityException {
            try {
                Objects.nonNull(sourceInputStream);

                // Open the initial raw input stream
                GeneralizedDataInputStream rawInput = new GeneralizedDataInputStream(sourceInputStream);
                

                // The digest stream sits directly on the raw input, so the hash covers every byte
                // from the first magic number on. It is delivered through setHash, and no expected
                // digest is passed here.
                GeneralizedDataInputStream input = new DigestCheckingInputStream(rawInput, rawInput,
                        "SHA-256", (byte[]) null, new ByteArraySetter() {
                            public void set(byte[] bytes) {
                                setHash(bytes);
                            }
                        });

                // Initial magic number
                if (input.readLong() != -5309025135064054061L)
                    throw new IOException("Wrong initial magic number found in encrypted data.");
                // The level must be applied before readParameters, because setEncryptionLevel
                // configures the password-based encryption that reads those parameters.
                setEncryptionLevel(HashedBlock.readHashedInt(input));
                // Setup the initial unencrypted data blocks after the magic number
                ChunkedInputStream unencrypted = new ChunkedInputStream(input);

                passwordBasedEncryption.readParameters(unencrypted, passWord);
                // Everything read through this stream until the encrypted chunks is covered by the
                // HMAC. A mismatch surfaces as BadMacException, which is rethrown below with a
                // general message.
                input = passwordBasedEncryption.getHmacInputStream(unencrypted, unencrypted);
                // Expose the unencrypted signature info set to the caller.
                signatureInfoSet = SignatureInfoSet.readFrom(input);

                // Insert the various signature input streams inside the general one returned at the end.
                GeneralizedDataInputStream signedUninput = input;
                // Each signature stream wraps the previous one and is fed from signedUninput. The
                // set is iterated in the same order as the writer's loop, so each signature is
                // verified over the same bytes it was made over.
                for (SignatureInfo signatureInfo : signatureInfoSet) {
                    Signature signature = signatureInfo.getSignature();
                    PublicKey publicKey = signatureInfo.getPublicKey();
                    // The loop variable is effectively final, so each callback stores the
                    // signature bytes found into its own entry.
                    input = new SignatureInputStream(input, signedUninput, signature, publicKey, new ByteArraySetter() {
                        public void set(byte[] bytes) {
                            signatureInfo.setSignatureBytes(bytes);
                        }
                    });
                }

                // Provide extra decryption parameters, unencrypted.
                unencryptedExtraData = new HashedBlock().readFrom(input, "Unencrypted extra data block corrupted");
                // Unencrypted extensions at session level
                unencryptedExtensions = new SecureStreamsExtensionSet().readFrom(input);

                // Without a password, skip the rest of the encrypted data
                unencrypted = new ChunkedInputStream(input);
                // Without a password, the remaining chunks are read to the end so the outer digest
                // and signature streams still see every byte. The chunked stream is returned in
                // place of a decrypting one.
                if (!isPassWordAvailable()) {
                    unencrypted.readToEOF(1000);
                    this.stream = unencrypted;
                    return;
                }

                // Open the encrypted stream and verify the given password
                GeneralizedDataInputStream uninput;
                if (isPassWordAvailable())
                    uninput = passwordBasedEncryption.openDecryptStream(unencrypted, passWord);
                else
                    // should never be here
                    uninput = unencrypted;

                // This must equal the constant written first into the encrypted stream by
                // SecureOutputStreamBuilder. With a wrong password the decrypted bytes differ, so
                // a mismatch is reported as a wrong password or corruption.
                if (uninput.readLong() != -4567412901436701221L)
                    // The first 8 bytes of the decrypted stream should be the second magic number
                    throw new IncorrectPassWordException(
                            "DorsaVo database: " + "the given password is wrong or the file is corrupted");

                // Encrypted extra data and then encrypted extensions, the same order the writer
                // uses.
                encryptedExtraData = new HashedBlock().readFrom(uninput, "Encrypted extra data block corrupted");
                encryptedExtensions = new SecureStreamsExtensionSet().readFrom(uninput);
                this.stream =  uninput;
                
            } catch (BadMacException e) {
                throw new BadMacException("Cannot decrypt: the password or other parameters may be wrong or the data corrupted.");
            }
        }
        
        GeneralizedDataInputStream getStream() {
            return stream;
        }

    }
    class SecureOutputStreamBuilder {
        final GeneralizedDataOutputStream stream;

        SecureOutputStreamBuilder(OutputStream sourceOutputStream) throws Exception {
            // A password is required before any byte is written.
            checkPassWordAvailable();
            GeneralizedDataOutputStream rootOutput = new GeneralizedDataOutputStream(sourceOutputStream);

            // Hash everything written to the stream
            GeneralizedDataOutputStream output = new HashOutputStream(rootOutput, "SHA-256",
                    new ByteArraySetter() {
                        public void set(byte[] bytes) {
                            setHash(bytes);
                        }
                    });

            // Write the unencrypted initial data
            output.writeLong(-5309025135064054061L);
            // The current level is re-applied so the configured encryption matches the level
            // written just after.
            setEncryptionLevel(encryptionLevel);
            HashedBlock.writeHashedInt(output, encryptionLevel);

            // Create the unencrypted initial data blocks
            ChunkedOutputStream unencrypted = new ChunkedOutputStream(output);
            
            // A signed entry without its private key cannot be re-signed, so its existing
            // signature bytes are written again as they are. The encrypted chunks pass through the
            // signature streams, so a fresh IV would change the bytes that kept signature covers.
            // The IV is therefore renewed only when no such entry exists.
            boolean allKeysPresent = true;
            for (SignatureInfo signatureInfo: signatureInfoSet) {
                if(signatureInfo.isSigned() && signatureInfo.getPrivateKey() == null) {
                    allKeysPresent = false;
                    break;
                }
            }
            if(allKeysPresent)
                // Generate a new IV only if no signed entry lacks its private key
                passwordBasedEncryption.setNewCurrentIv();
            
            // The parameters are written before the HMAC stream opens, matching the reader's
            // readParameters then getHmacInputStream.
            passwordBasedEncryption.writeParameters(unencrypted);
            output = passwordBasedEncryption.openHmacOutputStream(unencrypted);

            // Write the unencrypted part of the signatures
            signatureInfoSet.writeTo(output);

            // Setup actual signatures
            GeneralizedDataOutputStream unsignedOutput = output;
            // The same iteration order as the reader's loop, so each signature covers the same
            // bytes on both sides.
            for (SignatureInfo signatureInfo : signatureInfoSet) {
                PrivateKey privateKey = signatureInfo.getPrivateKey();
                // Without a private key there is no Signature, and the stored signature bytes are
                // passed on instead.
                Signature signature = privateKey == null ? null : signatureInfo.getSignature();
                byte[] signatureBytes = signatureInfo.getSignatureBytes();
                output = new SignatureOutputStream(output, unsignedOutput, signature, privateKey, signatureBytes,
                        new ByteArraySetter() {
                            public void set(byte[] signatureBytes) {
                                signatureInfo.setSignatureBytes(signatureBytes);
                            }
                        });
            }

            
            // extra data
            new HashedBlock(unencryptedExtraData).writeTo(output);
            // unencrypted extensions
            unencryptedExtensions.writeTo(output);

            // The encrypted part
            ChunkedOutputStream encrypted = new ChunkedOutputStream(output);

            // The second magic number comes first inside the encryption so a reader can detect a
            // wrong password.
            GeneralizedDataOutputStream rawOutput = passwordBasedEncryption.openEncryptStream(encrypted);
            rawOutput.writeLong(-4567412901436701221L);

            new HashedBlock(encryptedExtraData).writeTo(rawOutput);
            encryptedExtensions.writeTo(rawOutput);
            
            this.stream = rawOutput;    // The encrypted stream itself, output hereafter
        }
        
        GeneralizedDataOutputStream getStream() {
            return stream;
        }
    }


    /**
     * Set the given private key in the SignatureInfos whose public key matches
     * it. Requires an available password.
     * 
     * @param privateKey
     *            The private key to match and set
     * @return The count returned by the signature info set.
     */
    public int setMatchingPrivateKey(PrivateKey privateKey) throws IOException {
        // Requires a password. The count is whatever the signature info set returns.
        checkPassWordAvailable();
        return signatureInfoSet.setMatchingPrivateKey(privateKey);
    }

    /**
     * Destroy all matching optional private keys.
     */
    public void destroyAllPrivateKeys() {
        checkPassWordAvailable();
        signatureInfoSet.destroyAllPrivateKeys();
    }

    /**
     * Null all matching optional private keys.
     */
    public void nullAllPrivateKeys() {
        checkPassWordAvailable();
        signatureInfoSet.nullAllPrivateKeys();
    }

    /**
     * Get the current ivParameterSpec.
     * 
     * @return the ivParameterSpec
     */
    IvParameterSpec getCurrentIv() {
        return passwordBasedEncryption.getCurrentIv();
    }
}
