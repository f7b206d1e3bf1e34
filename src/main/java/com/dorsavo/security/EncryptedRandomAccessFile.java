package com.dorsavo.security;

import com.jaltalio.io.GeneralizedDataInputStream;
import com.jaltalio.io.GeneralizedDataOutputStream;
import com.jaltalio.io.GeneralizedFileChannel;
import com.jaltalio.io.GeneralizedRandomAccessFile;
import com.jaltalio.io.IgnoreCloseInputStream;
import com.jaltalio.io.IgnoreCloseOutputStream;
import com.jaltalio.io.NormalRandomAccessFile;
import com.jaltalio.io.RandomAccessFileInputStream;
import com.jaltalio.io.RandomAccessFileOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;

/**
 * A random access file that transparently encrypts/decrypts its content.
 *
 * The data of one block is kept in a buffer that is written out when
 * another block is accessed, or when the file is flushed or closed.
 *
 * The encrypted blocks in the file are 4096 bytes long and follow the
 * unencrypted prefix and the header space.
 * Each block holds BLOCK_DATA_SIZE bytes of data, followed by the
 * block number and 8 zero bytes; these are encrypted together.
 * The block number prevents substitution of blocks within the file.
 *
 * The last 48 bytes of each block are not encrypted;
 * they contain a 16-byte initial vector for the encryption algorithm
 * and a 32-byte hashed message authentication check over the rest of the block.
 * These bytes are not considered part of the data of the file.
 */
public class EncryptedRandomAccessFile extends GeneralizedRandomAccessFile implements AutoCloseable {
    /**
     * 4096 minus 32 HMAC bytes, 16 IV bytes, 8 block-number bytes and 8 zero bytes leaves 4032
     * data bytes per block.
     */
    public static final int BLOCK_DATA_SIZE = 4096 - 32 - 16 - 8 - 8;

    private GeneralizedRandomAccessFile underlyingFile;


    /**
     * plainBuffer spans 4096 bytes but only bytes 0..4047 are encrypted; cipherBuffer holds the
     * whole on-disk block.
     */
    private final byte[] plainBuffer = new byte[4096];
    private final byte[] cipherBuffer = new byte[4096];
    /**
     * Length in bytes of initial portion of random access file that is
     * not encrypted.
     * The contents of this initial data is not part of the encrypted data
     * and is ignored when calculating the hash of the data of the file.
     */

    private int unencryptedPrefixLength;

    /**
     * Amount of file space requested for the header of the file,
     * the area containing the secure streams information.
     * It is at least 10000 bytes more than the unencrypted prefix length,
     * and 100000 bytes when not given.
     */
    private int headerSpace = 100000;

    private boolean dirty;
    private boolean blockLoaded;
    /**
     * filePointer and logicalLength are data positions, not offsets in the underlying file.
     */
    private long filePointer;
    private long currentBlock;

    private final SecureStreams secureStreams;


    private byte[] signedHash;
    private long logicalLength;
    private long encryptedBlocksOffset;
    private boolean closed = true;

    public EncryptedRandomAccessFile(String name, String mode, char[] passWord)
            throws IOException {
        // Zero header space is turned into 100000 by setHeaderSpace.
        this(name, mode, passWord, 0, 0);
    }

    public EncryptedRandomAccessFile(String name, String mode, char[] passWord, int unencryptedPrefixLength, int headerSpace) throws IOException {
        super(name, mode);
        secureStreams = new SecureStreams();

        // Existence is checked before the underlying file is constructed, so it reflects the file
        // as it was before this call and selects open or create.
        boolean fileExists = new File(name).exists();
        underlyingFile = new NormalRandomAccessFile(name, mode);

        // open an existing file or create a new one
        if (fileExists) {
            open(passWord, true, unencryptedPrefixLength);
        } else {
            try {
                create(passWord, unencryptedPrefixLength, headerSpace, 0);
            } catch (IOException | RuntimeException createException) {
                underlyingFile.close();
                throw createException;
            }
        }
        closed = false;
    }


    public static EncryptedRandomAccessFile openWithoutPassWord(String name, int unencryptedPrefixLength) throws IOException {
        if (!(new File(name)).exists()) {
            throw new IOException("encrypted file does not exist");
        }

        NormalRandomAccessFile underlyingRaf = new NormalRandomAccessFile(name, "r");
        EncryptedRandomAccessFile result = new EncryptedRandomAccessFile(underlyingRaf);
        // Without a password only the unencrypted header fields are read. Later reads and writes
        // throw, and flush does nothing.
        result.open(null, false, unencryptedPrefixLength);
        return result;
    }

    public EncryptedRandomAccessFile(String name, String mode, char[] passWord,
                                     int unencryptedPrefixLength, int headerSpace,
                                     int encryptionLevel) throws IOException {
        this(new NormalRandomAccessFile(name, mode),
                passWord, unencryptedPrefixLength, headerSpace, encryptionLevel);
    }

    public EncryptedRandomAccessFile(GeneralizedRandomAccessFile rafile, char[] passWord,
                                     int unencryptedPrefixLength, int headerSpace,
                                     int encryptionLevel) throws IOException {
        this(rafile);
        // initialize the given underlying file as a new encrypted file
        create(passWord, unencryptedPrefixLength, headerSpace, encryptionLevel);
    }

    public EncryptedRandomAccessFile(GeneralizedRandomAccessFile rafile, char[] passWord, int unencryptedPrefixLength)
            throws IOException {
        this(rafile);
        open(passWord, true, unencryptedPrefixLength);
    }

    /**
     * This constructor neither opens nor creates; open or create must follow before data is
     * accessed.
     */
    public EncryptedRandomAccessFile(GeneralizedRandomAccessFile rafile) {
        super(rafile.getPath(), rafile.getMode());
        this.underlyingFile = rafile;
        this.secureStreams = new SecureStreams();
        this.closed = false;
    }

    public synchronized void create(char[] passWord, int unencryptedPrefixLength,
                                    int headerSpace, int encryptionLevel) throws IOException {
        // This accepts the modes rw, rws and rwd.
        if (!underlyingFile.getMode().startsWith("rw")) {
            throw new IOException("Initializing encrypted file without 'w' in mode");
        }

        // The prefix is set before setHeaderSpace, which checks against it. The password is set
        // before writeHeader, which requires it.
        setUnencryptedPrefixLength(unencryptedPrefixLength);
        setHeaderSpace(headerSpace);
        setEncryptionLevel(encryptionLevel);

        // This rounds prefix plus header space up to the next multiple of 4096, adding a whole
        // page when already aligned. For example, 0 + 100000 gives 102400 and 0 + 8192 gives
        // 12288.
        encryptedBlocksOffset = 4096 * ((unencryptedPrefixLength + this.headerSpace + 4096) / 4096);

        setPassWord(passWord);

        // write the file header, which is now mostly just encrypted.
        writeHeader();

        // extend the physical file to the start of the encrypted blocks
        underlyingFile.setLength(encryptedBlocksOffset);
        // Even an empty file gets encrypted block 0 here.
        setLength(0);

        closed = false;
    }

    public synchronized void open(char[] passWord, int unencryptedPrefixLength)
            throws IOException {
        open(passWord, true, unencryptedPrefixLength);
    }

    public synchronized void open(char[] passWord, boolean isPassWordAvailable,
                                  int unencryptedPrefixLength)
            throws IOException {
        if (isPassWordAvailable) {
            if (passWord == null) {
                throw new IOException("cannot open an encrypted file without a password");
            }
        }

        try {
            setUnencryptedPrefixLength(unencryptedPrefixLength);
            long lengthWithoutPrefix = underlyingFile.length() - unencryptedPrefixLength;
            // read the header following the unencrypted prefix
            RandomAccessFileInputStream rafis =
                    new RandomAccessFileInputStream(underlyingFile, unencryptedPrefixLength,
                            lengthWithoutPrefix, 4096);
            IgnoreCloseInputStream icis = new IgnoreCloseInputStream(rafis);

            GeneralizedDataInputStream secureInput =
                    secureStreams.getSecureInputStream(icis, passWord);
            DataInputStream unencryptedExtraDataInputStream =
                    secureStreams.getUnencryptedExtraDataInputStream();

            // logical length, offset of the encrypted blocks and signed hash
            logicalLength = unencryptedExtraDataInputStream.readLong();

            // These fields are read in the order writeHeader writes them. The two trailing zero
            // ints are not read.
            encryptedBlocksOffset = unencryptedExtraDataInputStream.readLong();
            int signatureLength = unencryptedExtraDataInputStream.readInt();
            // A length of 0 means unsigned and is kept as null, which the signature methods treat
            // as no current signature.
            if (signatureLength == 0) {
                signedHash = null;
            } else {
                signedHash = new byte[signatureLength];
                unencryptedExtraDataInputStream.readFully(signedHash);
            }

            // check for any unknown critical unencryptedExtensions.
            // Extensions that have critical=false will be ignored
            for (SecureStreamsExtension extension : secureStreams.getUnencryptedExtensions()) {
                if (extension.isCritical()) {
                    throw new IOException("Critical unencrypted extension '" + extension.getName() +
                            "' is not recognized by this version");
                }
            }

            // In this mode the encrypted part of the header is not checked, yet the file still
            // counts as open.
            if (!isPassWordAvailable) {
                secureInput.close();
                closed = false;
                return;
            }
            for (SecureStreamsExtension extension : secureStreams.getEncryptedExtensions()) {
                if (extension.isCritical()) {
                    throw new IOException("Critical encrypted extension '" + extension.getName() +
                            "' is not recognized by this version");
                }
            }

            long startField = secureInput.readLong();
            // This must equal the start value writeHeader writes. Any other value means a
            // different format or a failed decryption.
            if (startField != 1046379826647035701L) {
                throw new IOException("bad format of EncryptedRandomAccessFile: header start magic number not found.");
            }

            long version = secureInput.readLong();
            if (version != 1L) {
                throw new IOException("Format incompability: only encryption version 1 is usable with this version of EncryptedRandomAccessFile");
            }

            // skip the count of secure extensions
            secureInput.readInt();

            long endField = secureInput.readLong();
            // This must equal the end value writeHeader writes after the extension count.
            if (endField != -5277194772460438505L) {
                throw new IOException("bad format of Encrypted File: header end magic not found");
            }

            secureInput.close();
        } catch (IOException ioException) {
            // A failed open closes the underlying file before the exception propagates.
            if (underlyingFile != null) {
                underlyingFile.close();
            }
            throw ioException;
        } catch (Exception exception) {
            // Other exceptions are wrapped so callers only ever see IOException from open.
            exception.printStackTrace();
            if (underlyingFile != null) {
                underlyingFile.close();
            }
            throw new IOException("Exception opening encrypted file: " + exception.getMessage(), exception);
        }
        closed = false;
    }

    private void requirePassWord() throws IOException {
        if (!secureStreams.isPassWordAvailable()) {
            throw new IOException("The encrypted file is not open with the password");
        }
    }


    private synchronized void writeHeader() throws IOException {
        requirePassWord();

        try {
            RandomAccessFileOutputStream rafos =
                    new RandomAccessFileOutputStream(underlyingFile, unencryptedPrefixLength, 4096);
            IgnoreCloseOutputStream icos = new IgnoreCloseOutputStream(rafos);
            // Header output is limited to the bytes between the prefix and encryptedBlocksOffset,
            // so it cannot run into block 0.
            LengthLimitedOutputStream llos = new LengthLimitedOutputStream(
                    icos, encryptedBlocksOffset - unencryptedPrefixLength,
                    true, "header too long for available space in file");

            // the unencrypted extra data: logical length, offset of the
            // encrypted blocks, signed hash and reserved fields
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bais);
            dos.writeLong(logicalLength);
            dos.writeLong(encryptedBlocksOffset);
            if (signedHash == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(signedHash.length);
                dos.write(signedHash);
            }
            // The two zero ints end the fields; open does not read them.
            dos.writeInt(0);

            // fixed reserved space
            dos.writeInt(0);

            // This part stays unencrypted so openWithoutPassWord can read the length, the offset
            // and the signed hash.
            byte[] fixedInitialData = bais.toByteArray();
            secureStreams.setUnencryptedExtraData(fixedInitialData);

            GeneralizedDataOutputStream secureOutputStream = secureStreams.getSecureOutputStream(llos);
            secureOutputStream.writeLong(1046379826647035701L);
            secureOutputStream.writeLong(1L);
            secureOutputStream.writeInt(0); // number of secure extensions
            secureOutputStream.writeLong(-5277194772460438505L);

            secureOutputStream.close();
            rafos.flush();

            // pad the file up to the start of the encrypted blocks
            long len = underlyingFile.length();
            // Zero padding up to encryptedBlocksOffset places block 0 at its fixed offset, even on
            // a new file.
            if (len < encryptedBlocksOffset) {
                underlyingFile.seek(len);
                writeZeros(underlyingFile, encryptedBlocksOffset - len);
            }
        } catch (Exception wexc) {
            wexc.printStackTrace();
            throw new IOException(wexc);
        }
    }


    @Override
    public synchronized void close() throws IOException {
        // close flushes first so the dirty block and the header reach disk.
        try {
            flush();
        } finally {
            closed = true;
            underlyingFile.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Flush the current block and the header into the underlying file.
     * The argument is not used.
     */
    @Override
    public synchronized void flush(boolean toDisk) throws IOException {
        // Without the password nothing can be encrypted, and a file opened read-only cannot be
        // written, so flush, and with it close, writes nothing then.
        if (!secureStreams.isPassWordAvailable() || !underlyingFile.isWriteable()) {
            return;
        }

        // flush the data into the underlying file
        if (dirty) {
            writeBlock(currentBlock);
        }
        // flush the header
        writeHeader();
    }

    @Override
    public synchronized void flush() throws IOException {
        flush(true);
    }

    private synchronized void setUnencryptedPrefixLength(int unencryptedPrefixLength) {
        if (unencryptedPrefixLength < 0) {
            throw new IllegalArgumentException("initial unencrypted bytes < 0: " + unencryptedPrefixLength);
        }
        this.unencryptedPrefixLength = unencryptedPrefixLength;
    }

    private void setHeaderSpace(int headerSpace) {
        // Zero selects the default of 100000. The minimum follows the prefix: a prefix of 5000
        // needs at least 15000.
        if (headerSpace == 0) headerSpace = 100000;

        if (headerSpace < unencryptedPrefixLength + 10000) {
            throw new IllegalArgumentException("header space too small: " + headerSpace +
                    " MIN_HEADER_SPACE=" + 10000);
        }
        if (headerSpace > 300000000) {
            throw new IllegalArgumentException("header space too large: " + headerSpace +
                    " MAX_HEADER_SPACE=" + 300000000);
        }
        this.headerSpace = headerSpace;
    }

    public synchronized void setSignatureInfoSet(SignatureInfoSet set)
            throws IOException, GeneralSecurityException {
        secureStreams.setSignatureInfoSet(set);
        writeHeader();
    }

    public synchronized void clearSignatures() throws IOException {
        secureStreams.clearSignatures();
    }

    public synchronized SignatureInfoSet getSignatureInfoSet()
            throws IOException, GeneralSecurityException {
        return secureStreams.getSignatureInfoSet();
    }

    public synchronized SignatureInfoSet getSignedSignatureInfoSet()
            throws IOException, GeneralSecurityException {
        // return an empty set  if the file is not currently signed
        if (signedHash == null) {
            return new SignatureInfoSet();
        } else {
            return secureStreams.getSignedSignatureInfoSet();
        }
    }

    public synchronized boolean isSigned(X509Certificate provider)
            throws IOException, GeneralSecurityException {
        return secureStreams.isSigned(provider);
    }

    public synchronized boolean isSigned(PublicKey provider)
            throws IOException, GeneralSecurityException {
        return secureStreams.isSigned(provider);
    }


    public SignatureInfo getSignatureInfo(X509Certificate provider) throws IOException, GeneralSecurityException {
        return secureStreams.getSignatureInfo(provider);
    }

    public SignatureInfo getSignatureInfo(PublicKey provider) throws IOException, GeneralSecurityException {
        return secureStreams.getSignatureInfo(provider);
    }


    private synchronized void setPassWord(char[] passWord) throws IOException {
        secureStreams.setCurrentPassWord(passWord);
    }

    public synchronized void changePassWord(char[] newPassWord) throws IOException {
        secureStreams.changePassWord(newPassWord);
        writeHeader();
    }

    public synchronized boolean isChangePassWordSupported() {
        return secureStreams.isChangePassWordSupported();
    }

    private synchronized void setEncryptionLevel(int encryptionLevel) {
        secureStreams.setEncryptionLevel(encryptionLevel);
    }

    /**
     * Destroys the sensitive data held by the secure streams, such as the
     * password and private keys.
     */
    public synchronized void destroySensitiveData() throws IOException {
        secureStreams.destroySensitiveData();
    }

    private static void zeroFill(byte[] buffer) {
        int i;
        for (i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    private static void zeroRange(byte[] buffer, int start, int len) {
        int i;
        for (i = 0; i < len; i++) {
            buffer[start + i] = 0;
        }
    }


    @Override
    public synchronized int read() throws IOException {
        if (!secureStreams.isPassWordAvailable()) {
            throw new IOException("cannot read data without the password");
        }

        // Past the logical end nothing is read, even though a block exists there.
        if (filePointer >= logicalLength) {
            return -1;
        }
        seekToBlock(filePointer, true);
        // The mask turns the signed byte into 0..255, keeping -1 free for end of file.
        int val = (0x000000FF & plainBuffer[blockPosition()]);
        ++filePointer;
        return val;
    }


    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (!secureStreams.isPassWordAvailable()) {
            throw new IOException("cannot read data without the password");
        }

        if (len == 0) {
            return 0;
        }
        if (filePointer >= logicalLength) {
            return -1;
        }
        seekToBlock(filePointer, true);

        int pos = blockPosition();
        long readable = logicalLength - filePointer;
        // The count is capped by both the logical end and the end of the current block. At
        // position 4000 with logicalLength 10000, a request for 100 returns 32.
        int lenFromLength = (readable < (long) len) ? ((int) readable) : len;
        int lenFromBlock = (BLOCK_DATA_SIZE - pos);
        int readThisTime = (lenFromBlock < lenFromLength) ? lenFromBlock : lenFromLength;
        System.arraycopy(plainBuffer, pos, b, off, readThisTime);
        filePointer += (long) readThisTime;
        // reads stop at the end of the current block
        return readThisTime;
    }

    @Override
    public synchronized int read(ByteBuffer b, long position) throws IOException {
        if (!secureStreams.isPassWordAvailable()) {
            throw new IOException("cannot read data without the password");
        }

        // The file pointer is restored, so this positional read leaves it unchanged. The bytes
        // go through read(byte[]), since read(ByteBuffer) comes back here with the position.
        long savePos = getFilePointer();
        seek(position);
        byte[] bytes = new byte[b.remaining()];
        int val = read(bytes);
        if (val > 0) {
            b.put(bytes, 0, val);
        }
        seek(savePos);
        return val;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        if (!secureStreams.isPassWordAvailable()) {
            throw new IOException("cannot write data without the password");
        }

        // Signatures are cleared before the first change, since any write makes the signed hash
        // stale.
        invalidateSignatures();
        seekToBlock(filePointer, true);
        plainBuffer[blockPosition()] = (byte) b;
        dirty = true;
        ++filePointer;
        if (filePointer >= logicalLength) {
            setLength(filePointer);
        }
    }

    private synchronized void invalidateSignatures()
            throws IOException {
        // The header is rewritten only while some signature exists, so later writes do not rewrite
        // it again.
        if (signedHash != null || secureStreams.getSignedSignatureInfosCount() != 0) {
            signedHash = null;
            secureStreams.clearSignatureBytes();
            writeHeader();
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {

        invalidateSignatures();
        while (len > 0) {
            int plainBufferSpace = (BLOCK_DATA_SIZE - blockPosition());
            int lenNow = (len > plainBufferSpace) ? plainBufferSpace : len;
            // we do not want to go get a block we can just overwrite
            boolean canOverwriteBlock = (blockPosition() == 0 && lenNow == BLOCK_DATA_SIZE);
            // canOverwriteBlock is true only when this step covers all 4032 bytes from position 0,
            // so skipping the read loses nothing.
            seekToBlock(filePointer, !canOverwriteBlock);
            System.arraycopy(b, off, plainBuffer, blockPosition(), lenNow);
            // Marking the block loaded keeps a later seekToBlock in this block from reading over
            // the new bytes.
            blockLoaded = true;
            dirty = true;
            filePointer += lenNow;
            len -= lenNow;
            off += lenNow;
            if (filePointer >= logicalLength) {
                setLength(filePointer);
            }
        }
    }

    private synchronized int blockPosition() {
        // A logical position maps to block filePointer / 4032 at offset filePointer % 4032. For
        // example, 5000 gives block 1, byte 968.
        return (int) (filePointer % (long) BLOCK_DATA_SIZE);
    }

    @Override
    public synchronized int write(ByteBuffer b, long position) throws IOException {
        invalidateSignatures();
        long savePos = getFilePointer();
        seek(position);
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        write(bytes);
        seek(savePos);
        dirty = true;
        return bytes.length;
    }

    @Override
    public synchronized long getFilePointer() throws IOException {
        return filePointer;
    }

    @Override
    public synchronized long length() {
        return logicalLength;
    }

    @Override
    public synchronized void seek(long pos) throws IOException {
        if (pos < 0) {
            throw new IOException("Negative seek position");
        }
        this.filePointer = pos;
    }

    /**
     * Make the block containing the given position the current block,
     * writing out the previous block if it is dirty. A block starting at
     * the logical end of file is zero-filled; otherwise the block is
     * loaded if it is not loaded and *read* is true.
     *
     * @param filePointer the next read/write position
     * @param read        true to load existing data of the block
     */
    private void seekToBlock(final long filePointer, final boolean read) throws IOException {
        // A write past the logical end first grows the file up to it, as RandomAccessFile does,
        // so the block it lands in exists on disk. Reads never start past the end.
        if (filePointer > logicalLength) {
            setLength(filePointer);
        }
        // The current block is kept only while filePointer lies in [currentBlock × 4032,
        // (currentBlock + 1) × 4032). Leaving that range writes the block back if it is dirty
        // before the buffer is reused.
        if ((currentBlock * (long) BLOCK_DATA_SIZE) > filePointer ||
                ((currentBlock + 1) * (long) BLOCK_DATA_SIZE) <= filePointer) {
            if (dirty) {
                writeBlock(currentBlock);
            }
            blockLoaded = false;
            dirty = false;
        }
        currentBlock = filePointer / (long) BLOCK_DATA_SIZE;
        // This block has no data yet, so it is not decrypted. It is marked dirty so its zeros
        // reach disk.
        if (currentBlock * (long) BLOCK_DATA_SIZE == logicalLength) {
            // the block starts at the logical end of the file:
            // zero-fill rather than reading old data
            zeroFill(plainBuffer);
            dirty = true;
            blockLoaded = true;
        } else if (!blockLoaded && read) {
            readBlock(currentBlock);
            blockLoaded = true;
            dirty = false;
        }
    }


    @Override
    public synchronized void setLength(final long newLength) throws IOException {
        // Changing the length also invalidates signatures, because the length is part of the
        // signed hash.
        invalidateSignatures();

        if (underlyingFile.length() < encryptedBlocksOffset) {
            writeZeros(underlyingFile, encryptedBlocksOffset);
        }
        logicalLength = newLength;
        ensureBlockCount(logicalLength);
    }

    public synchronized byte[] getHashOfEncryptedBlocksAndLogicalLength() throws IOException {
        try {
            // The dirty block is written first so the encrypted region on disk matches the current
            // data.
            if (dirty) {
                writeBlock(currentBlock);
            }

            // The hash is SHA-256 over the 8-byte big-endian logical length followed by the hash
            // of the raw encrypted region.
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bais);
            dos.writeLong(logicalLength);
            MessageDigest digest = MessageDigest.getInstance(getHashAlgorithmName());
            digest.update(bais.toByteArray());
            byte[] encryptedBlocksHash = encryptedBlocksHash();
            digest.update(encryptedBlocksHash);

            return digest.digest();
        } catch (NoSuchAlgorithmException nsaexc) {
            throw new IOException(nsaexc);
        }
    }

    private byte[] encryptedBlocksHash() throws IOException, NoSuchAlgorithmException {
        return (new FastFileHash()).hash(getUnderlyingRandomAccessFile(), encryptedBlocksOffset,
                underlyingFile.length() - encryptedBlocksOffset);
    }


    /**
     * Get a SHA-256 hash of the logical length and the plain text content
     * of the file.
     */
    public synchronized byte[] getHashOfPlainTextBlocks() throws IOException {
        try {
            if (dirty) {
                writeBlock(currentBlock);
            }

            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bais);
            dos.writeLong(logicalLength);

            MessageDigest digest = MessageDigest.getInstance(getHashAlgorithmName());
            digest.update(bais.toByteArray());
            byte[] plainBlocksHash = plainBlocksHash();
            digest.update(plainBlocksHash);

            return digest.digest();
        } catch (NoSuchAlgorithmException nsaexc) {
            throw new IOException(nsaexc);
        }
    }

    private byte[] plainBlocksHash() throws IOException {
        // The buffer is 8192 × 512 = 4194304 bytes, but each read returns at most the rest of one
        // 4032-byte block.
        byte[] buffer = new byte[8192 * 512];
        try {
            MessageDigest plainTextHash = MessageDigest.getInstance(getHashAlgorithmName());
            long lengthDone = 0;
            // Hashing reads through this file's own read from position 0 and leaves the file
            // pointer where reading stopped.
            this.seek(0);
            while (lengthDone < logicalLength) {
                int lengthRead = read(buffer);
                if (lengthRead == -1) {
                    break;
                }
                lengthDone += lengthRead;
                plainTextHash.update(buffer, 0, lengthRead);
            }
            return plainTextHash.digest();
        } catch (NoSuchAlgorithmException nsaexc) {
            throw new IOException(nsaexc.getMessage(), nsaexc);
        }
    }


    public static String getHashAlgorithmName() {
        return "SHA-256";
    }

    /**
     * Pass the private key to the secure streams.
     *
     * @param privateKey The private key
     * @return the result of the secure streams' setMatchingPrivateKey
     */
    public synchronized int setMatchingPrivateKey(PrivateKey privateKey) throws IOException {
        return secureStreams.setMatchingPrivateKey(privateKey);
    }

    public synchronized void destroyAllPrivateKeys()  {
        secureStreams.destroyAllPrivateKeys();
    }

    public synchronized void nullAllPrivateKeys()  {
        secureStreams.nullAllPrivateKeys();
    }

    public synchronized void sign() throws IOException {
        requirePassWord();

        byte[] currentSignedHash = getHashOfEncryptedBlocksAndLogicalLength();
        // Signature bytes made for a different hash are cleared. If the data is unchanged since
        // the last sign, existing signatures are kept.
        if (signedHash == null || !Arrays.equals(currentSignedHash, signedHash)) {
            secureStreams.clearSignatureBytes();
        }
        signedHash = currentSignedHash;
        writeHeader();
    }

    /**
     * Verify the signatures. Returns without checking if there are no
     * signature infos; otherwise all of them must be signed and the
     * signatures must match the current data.
     *
     * @throws IOException
     */
    public synchronized void verifySignatures() throws IOException, SignatureException {
        int nSigs = secureStreams.getSignatureInfoSetSize();
        // nothing to verify without signature infos
        if (nSigs == 0) return;
        int nGoodSigs = secureStreams.getSignedSignatureInfosCount();
        // Every signature info must be signed; a single missing one fails verification.
        if (nGoodSigs != nSigs) {
            if (nSigs == 1) {
                throw new SignatureException("Cannot verify signature(s): the file " +
                        "is not currently signed by its attached certificate or bare public key");
            } else {
                throw new SignatureException("Cannot verify signature(s): there are only " +
                        nGoodSigs + " signatures for " + nSigs + " certificates or bare public keys.");

            }
        }
        verifySignedSignatures();
    }

    /**
     * Verify the signature. The method returns only if the signature
     * is OK.
     *
     * @throws IOException
     */
    public void verifySignedSignatures() throws IOException, SignatureException {
        if (signedHash == null) {
            throw new SignatureException("Cannot verify signature(s): the data was changed since last signing");
        }

        // The hash is recomputed from disk, so any change to blocks or length since sign() fails
        // here.
        if (!Arrays.equals(getHashOfEncryptedBlocksAndLogicalLength(), signedHash)) {
            int nSigs = secureStreams.getSignatureInfoSetSize();
            throw new SignatureException(nSigs == 1 ?
                    "Cannot verify signature: it is obsolete after later data updates" :
                    "Cannot verify signatures: they are obsolete after later data updates");
        }
    }

    /**
     * Get the number of good signatures on the file. This is the number
     * of signatures whose signature blocks were created in the current
     * version of the file, 0 if the file is not currently signed at
     * all.
     *
     * @return The number of good signatures
     */
    public int getSignedSignatureInfosCount() {
        int signatureCount = secureStreams.getSignedSignatureInfosCount();
        // A null signed hash means the data changed since signing, so this reports 0 whatever the
        // secure streams hold.
        return (signedHash == null) ? 0 : signatureCount;
    }

    public int getMatchedPrivateKeysCount() {
        return secureStreams.getMatchedPrivateKeysCount();
    }

    /**
     * Get the number of signatures claimed on this file (which should
     * equal the number of certificates or stand-alone public keys).
     * The number actually signed is returned by
     * getSignedSignatureInfosCount.
     */
    public int getSignatureInfoSetSize() {
        return secureStreams.getSignatureInfoSetSize();
    }

    /**
     * Query whether the file is currently fully signed (all certificates
     * or bare public keys dynamically attached to the file signed their
     * blocks on the current version of the file).
     *
     * @return true if fully signed, false if not.
     */
    public boolean isFullySigned() {
        return getSignatureInfoSetSize() == getSignedSignatureInfosCount();
    }

    /**
     * Get the encryption level for this file.
     *
     * @return the encryption level for this file
     */
    public int getEncryptionLevel() {
        return secureStreams.getEncryptionLevel();
    }

    public synchronized long getOffOfEncryptedBlocks() {
        return encryptedBlocksOffset;
    }

    public IvParameterSpec getCurrentIv() {
        return secureStreams.getCurrentIv();
    }


    private void ensureBlockCount(long logicalLength) throws IOException {
        // the physical length after the header must be a multiple of the block size
        long underlying = underlyingFile.length() - encryptedBlocksOffset;
        // Space after the header that is not whole 4096-byte blocks cannot be split into blocks,
        // so it is rejected.
        if (underlying % 4096 != 0) {
            throw new IOException("physical file length not a multiple of block size");
        }
        long blockCount = underlying / 4096;
        // This is one block more than the data fills: logicalLength 0 gives 1 block, 4031 gives 1
        // and 4032 gives 2. So the block starting at the logical end is already on disk.
        long wantBlocks = (logicalLength + BLOCK_DATA_SIZE) / BLOCK_DATA_SIZE;
        // The physical file only grows here. A smaller logicalLength keeps the existing blocks.
        if (blockCount < wantBlocks) {
            // flush writes the dirty current block and the header before plainBuffer is zeroed
            // below.
            flush();
            blockLoaded = false;
            dirty = false;
            int i;
            for (i = 0; i < plainBuffer.length; i++) {
                plainBuffer[i] = 0;
            }
            // Missing blocks are written from the first absent one up to wantBlocks - 1, each as
            // encrypted zeros with its own number, IV and HMAC. Afterwards no block is loaded, so
            // the next access reloads.
            currentBlock = blockCount;
            while (currentBlock < wantBlocks) {
                writeBlock(currentBlock);
                ++currentBlock;
            }
        }
        underlyingFile.flush();
    }

    /**
     * Write the given number of zero bytes at the current position
     * of a random access file.
     *
     * @param raf    The given random access file
     * @param length The number of zero bytes to write
     * @throws IOException
     */
    private static void writeZeros(GeneralizedRandomAccessFile raf, long length)
            throws IOException {
        long fullLenBlocks = length / 4096;
        // For example, a length of 10000 gives two 4096-byte writes and one of 1808. A multiple of
        // 4096 ends with a zero-length write.
        int partialBlockLength = (int) (length - (fullLenBlocks * 4096L));
        if (length > 0) {
            byte[] zeros = new byte[4096];
            while (fullLenBlocks-- > 0) {
                raf.write(zeros);
            }
            raf.write(zeros, 0, partialBlockLength);
        }
    }


    private static long readBlockNumber(byte[] buf, int pos) {
        // The number is 8 bytes big-endian, matching writeBlockNumber. For example, 258 is stored
        // as 00 00 00 00 00 00 01 02.
        long finalNumber = (0L | buf[pos++] & 0x00FF);
        finalNumber = (finalNumber << 8) | (buf[pos++] & 0x00FF);
        finalNumber = (finalNumber << 8) | (buf[pos++] & 0x00FF);
        finalNumber = (finalNumber << 8) | (buf[pos++] & 0x00FF);
        finalNumber = (finalNumber << 8) | (buf[pos++] & 0x00FF);
        finalNumber = (finalNumber << 8) | (buf[pos++] & 0x00FF);
        finalNumber = (finalNumber << 8) | (buf[pos++] & 0x00FF);
        finalNumber = (finalNumber << 8) | (buf[pos++] & 0x00FF);
        return finalNumber;
    }

    private static void writeBlockNumber(byte[] buf, int pos, long blockNumber) {
        buf[pos++] = (byte) (blockNumber >> 56);
        buf[pos++] = (byte) (blockNumber >> 48);
        buf[pos++] = (byte) (blockNumber >> 40);
        buf[pos++] = (byte) (blockNumber >> 32);
        buf[pos++] = (byte) (blockNumber >> 24);
        buf[pos++] = (byte) (blockNumber >> 16);
        buf[pos++] = (byte) (blockNumber >> 8);
        buf[pos++] = (byte) blockNumber;
    }

    private void writeBlock(long blockNumber) throws IOException {
        try {
            // Each block on disk holds the following. Bytes 0..4047 are ciphertext of the 4032
            // data bytes, the 8-byte block number and 8 zero bytes. Bytes 4048..4063 hold the IV
            // and bytes 4064..4095 hold the HMAC.
            PassWordBasedEncryption passwordBasedEncryption = secureStreams.getPasswordBasedEncryption();

            // fixed encrypted block number at end of plain text to verify right block
            writeBlockNumber(plainBuffer, BLOCK_DATA_SIZE, blockNumber);
            // zero the 8 bytes following the block number
            zeroRange(plainBuffer, BLOCK_DATA_SIZE + 8, 8);

            IvParameterSpec iv = passwordBasedEncryption.getNewIv();
            // Each write of a block gets a new IV. It is stored unencrypted after the ciphertext
            // so readBlock can recover it.
            System.arraycopy(iv.getIV(), 0, cipherBuffer, 4096 - 16 - 32, 16);
            zeroRange(cipherBuffer, 4096 - 32, 0);
            // Encrypted the data without padding
            Cipher cipher = passwordBasedEncryption.getCipherNoPadding();

            cipher.init(Cipher.ENCRYPT_MODE, passwordBasedEncryption.getCipherKey(), iv);
            // Without padding the output must be exactly as long as the input, which needs a whole
            // number of cipher blocks: 4048 = 253 × 16.
            int len = cipher.doFinal(plainBuffer, 0, 4096 - 32 - 16, cipherBuffer, 0);
            if (len != 4096 - 32 - 16) {
                throw new RuntimeException("incomplete encryption of buffer");
            }
            // now do message authentication for the block
            Mac mac = passwordBasedEncryption.getHMac();
            mac.init(passwordBasedEncryption.getHMacKey());
            // The MAC covers the ciphertext and the stored IV (bytes 0..4063), so a change to
            // either is detected on read.
            mac.update(cipherBuffer, 0, 4096 - 32);
            byte[] encryptedBlockHash = mac.doFinal();
            System.arraycopy(encryptedBlockHash, 0, cipherBuffer, 4096 - 32, 32);

            // assume file is already sized
            underlyingFile.seek(encryptedBlocksOffset + blockNumber * 4096L);
            underlyingFile.write(cipherBuffer, 0, cipherBuffer.length);
            // The written block stays in plainBuffer, so it remains the current, loaded and clean
            // block.
            dirty = false;
            blockLoaded = true;
        } catch (GeneralSecurityException generalSecurityException) {
            throw new IOException(generalSecurityException);
        }
    }


    private void readCipherBlock() throws IOException {
        int pos = 0;
        int lenToRead = cipherBuffer.length;
        int rdThisTime = 0;
        // A read may return fewer bytes than asked, so this loops until all 4096 arrive. Reaching
        // end of file first gives EOFException.
        while ((rdThisTime = underlyingFile.read(cipherBuffer, pos, lenToRead)) != -1) {
            pos += rdThisTime;
            lenToRead -= rdThisTime;
            if (lenToRead == 0) {
                return;
            }
        }
        throw new EOFException();
    }

    private void readBlock(long blockNumber) throws IOException {
        try {
            PassWordBasedEncryption passwordBasedEncryption = secureStreams.getPasswordBasedEncryption();

            Cipher cipher = passwordBasedEncryption.getCipherNoPadding();
            underlyingFile.seek(encryptedBlocksOffset + blockNumber * 4096L);
            readCipherBlock();
            // extract the IV from the cipher text block
            byte[] iv = new byte[passwordBasedEncryption.getIvLengthBytes()];
            // The IV comes from the unencrypted bytes after the ciphertext, where writeBlock put
            // it.
            System.arraycopy(cipherBuffer, 4096 - 32 - 16, iv, 0, iv.length);
            IvParameterSpec ivp = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, passwordBasedEncryption.getCipherKey(), ivp);
            int len = cipher.doFinal(cipherBuffer, 0, 4096 - 32 - 16, plainBuffer);
            if (len != 4096 - 32 - 16) {
                throw new IOException("File is corrupted: decrypted length does not match buf length");
            }
            // the block number follows the data in the plain text
            if (readBlockNumber(plainBuffer, BLOCK_DATA_SIZE) != blockNumber) {
                // The number decrypted from bytes 4032..4039 must equal the requested block. A
                // valid block copied to another position fails here.
                throw new IOException("File is corrupted: the decrypted block number does not match expected block number");
            }
            // our block authentication is within the cipher text block

            Mac mac = passwordBasedEncryption.getHMac();
            mac.init(passwordBasedEncryption.getHMacKey());
            mac.update(cipherBuffer, 0, 4096 - 32);
            byte[] encryptedBlockHash = mac.doFinal();
            byte[] encryptedBlockHashRead = new byte[encryptedBlockHash.length];
            System.arraycopy(cipherBuffer, 4096 - 32, encryptedBlockHashRead, 0, 32);
            // The HMAC is recomputed over ciphertext and IV and must match the stored 32 bytes, or
            // the block is rejected.
            if (!Arrays.equals(encryptedBlockHash, encryptedBlockHashRead)) {
                throw new IOException("File is corrupted: block authenticity check failure");
            }
        } catch (GeneralSecurityException generalSecurityException) {
            generalSecurityException.printStackTrace();
            throw new IOException(generalSecurityException);
        }
    }

    public synchronized GeneralizedRandomAccessFile getUnderlyingRandomAccessFile() {
        return underlyingFile;
    }

    @Override
    public synchronized FileChannel getChannel() {
        return new GeneralizedFileChannel(this);
    }

    @Override
    public synchronized void lock(long position, long size, boolean shared) throws IOException {
        // The lock position is shifted by encryptedBlocksOffset, so logical position 0 locks from
        // the start of block 0. The size is cut so that the shifted region still ends by
        // Long.MAX_VALUE, as a whole-file lock (0, Long.MAX_VALUE) asks.
        long start = position + getOffOfEncryptedBlocks();
        underlyingFile.lock(start, Math.min(size, Long.MAX_VALUE - start), shared);
    }

    @Override
    public synchronized void tryLock(long position, long size, boolean shared) throws IOException {
        long start = position + getOffOfEncryptedBlocks();
        underlyingFile.tryLock(start, Math.min(size, Long.MAX_VALUE - start), shared);
    }

    @Override
    public synchronized void sync() throws IOException {
        flush();
        underlyingFile.sync();
    }

    @Override
    public void force(boolean metaData) throws IOException {
        flush();
        underlyingFile.force(metaData);
    }


}
