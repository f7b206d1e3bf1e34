/*
 * Exercises EncryptedRandomAccessFile over fresh temporary files. Most tests write through one
 * instance, close it, and reopen the same path with a new instance, which shows that the data and
 * the password check persist on disk. The other tests check password changes, whole-file locks,
 * growth past the end, a write that fills the last byte of a block, and positional channel I/O.
 */
package com.dorsavo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jaltalio.io.NormalRandomAccessFile;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.junit.Test;

public class EncryptedRandomAccessFileTest {

    private static final char[] PASSWORD = "secret".toCharArray();

    /**
     * createTempFile only reserves a unique name; deleting the file frees the path so the
     * encrypted file is created from scratch, and deleteOnExit removes it once the JVM ends.
     */
    private static File newFile() throws IOException {
        File f = File.createTempFile("eraf", ".db");
        f.delete();
        f.deleteOnExit();
        return f;
    }

    private static EncryptedRandomAccessFile create(File f) throws IOException {
        return new EncryptedRandomAccessFile(new NormalRandomAccessFile(f.getPath(), "rw"), PASSWORD, 16, 20000, 0);
    }

    @Test
    public void createWithPasswordReopenAndRefuseAWrongOne() throws Exception {
        File f = newFile();
        EncryptedRandomAccessFile file = new EncryptedRandomAccessFile(f.getPath(), "rw", PASSWORD);
        // the default header space is 100,000 bytes, rounded up to whole pages
        assertEquals(102400, file.getOffOfEncryptedBlocks());
        file.writeUTF("hello");
        file.close();

        file = new EncryptedRandomAccessFile(f.getPath(), "rw", PASSWORD);
        assertEquals("hello", file.readUTF());
        file.close();
        try {
            // Opening with the wrong password must be refused at open time.
            new EncryptedRandomAccessFile(f.getPath(), "rw", "wrong".toCharArray());
            fail("a wrong password was accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void changedPasswordOpensTheFileAndTheOldOneNoLonger() throws Exception {
        File f = newFile();
        EncryptedRandomAccessFile file = create(f);
        file.writeInt(42);
        // Changing the password after writing must keep the data readable under the new password,
        // as the reopen below shows.
        file.changePassWord("new".toCharArray());
        file.close();
        try {
            // The refusal is checked by its specific type, IncorrectPassWordException.
            new EncryptedRandomAccessFile(new NormalRandomAccessFile(f.getPath(), "r"), PASSWORD, 16);
            fail("the old password was accepted");
        } catch (IncorrectPassWordException expected) {
        }
        file = new EncryptedRandomAccessFile(new NormalRandomAccessFile(f.getPath(), "r"), "new".toCharArray(), 16);
        assertEquals(42, file.readInt());
        file.close();
    }

    @Test
    public void wholeFileLockAndReadOnlyClose() throws Exception {
        File f = newFile();
        EncryptedRandomAccessFile file = create(f);
        file.writeInt(42);
        // An exclusive lock over the whole range, from 0 to Long.MAX_VALUE, must be granted and
        // then released by close.
        file.getChannel().lock(0L, Long.MAX_VALUE, false);
        file.close();

        file = new EncryptedRandomAccessFile(new NormalRandomAccessFile(f.getPath(), "r"), PASSWORD, 16);
        // Shared, because a file opened only for reading cannot take an exclusive lock.
        file.getChannel().lock(0L, Long.MAX_VALUE, true);
        assertEquals(42, file.readInt());
        file.close();
    }

    @Test
    public void writeBeyondTheEndGrowsTheFile() throws Exception {
        File f = newFile();
        EncryptedRandomAccessFile file = create(f);
        // Seeking past the end leaves a gap of three whole blocks plus 5 bytes; the write must
        // fill that gap and grow the file.
        file.seek(3 * EncryptedRandomAccessFile.BLOCK_DATA_SIZE + 5);
        file.write(new byte[] {7, 8});
        // Length counts data bytes: 3 * BLOCK_DATA_SIZE + 5 skipped + 2 written.
        assertEquals(3 * EncryptedRandomAccessFile.BLOCK_DATA_SIZE + 7, file.length());
        file.close();

        file = new EncryptedRandomAccessFile(new NormalRandomAccessFile(f.getPath(), "r"), PASSWORD, 16);
        file.seek(3 * EncryptedRandomAccessFile.BLOCK_DATA_SIZE + 5);
        assertEquals(7, file.read());
        file.close();
    }

    @Test
    public void singleByteAppendedAtTheEndOfAFullBlockIsKept() throws Exception {
        File f = newFile();
        EncryptedRandomAccessFile file = create(f);
        // Leaves one byte free in the first block, so the single byte later written at
        // BLOCK_DATA_SIZE - 1 completes that block exactly.
        file.write(new byte[EncryptedRandomAccessFile.BLOCK_DATA_SIZE - 1]);
        file.close();

        file = new EncryptedRandomAccessFile(new NormalRandomAccessFile(f.getPath(), "rw"), PASSWORD, 16);
        file.seek(EncryptedRandomAccessFile.BLOCK_DATA_SIZE - 1);
        file.write(9);
        file.close();

        file = new EncryptedRandomAccessFile(new NormalRandomAccessFile(f.getPath(), "r"), PASSWORD, 16);
        file.seek(EncryptedRandomAccessFile.BLOCK_DATA_SIZE - 1);
        assertEquals(9, file.read());
        file.close();
    }

    @Test
    public void channelWritesAndReadsAtPositionsAsTheEngineDoes() throws Exception {
        EncryptedRandomAccessFile file = create(newFile());
        FileChannel channel = file.getChannel();
        // A positional write at offset 100, as the storage engine does, returns the count written;
        // reading at 100 gives back 1, 2, 3.
        assertEquals(3, channel.write(ByteBuffer.wrap(new byte[] {1, 2, 3}), 100));
        ByteBuffer read = ByteBuffer.allocate(3);
        assertEquals(3, channel.read(read, 100));
        assertEquals(3, read.get(2));
        // Positional channel reads and writes leave the file pointer at 0.
        assertEquals(0, file.getFilePointer());
        file.close();
    }
}
