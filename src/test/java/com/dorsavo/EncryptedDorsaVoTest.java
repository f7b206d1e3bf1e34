/*
 * Exercises the encrypted entry points of DorsaVo on temporary files: create and open with a
 * password, the overwrite refusal of create, the descriptor release by isEncryptedDorsaVoFile,
 * signing and verification, and shredding. Create and open are expected to end in a
 * FileCorruptedException about expiry once the password has been checked. Several tests therefore
 * first make a file through createRefusedAtTheTrialCheck and then work on what it left on disk.
 */
package com.dorsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavo.security.EncryptedRandomAccessFile;
import com.dorsavo.security.IncorrectPassWordException;
import com.dorsavo.security.SignatureHashAlgorithm;
import com.dorsavo.security.SignatureInfo;
import com.dorsavo.security.SignatureInfoSet;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import org.junit.Test;

public class EncryptedDorsaVoTest {

    private static final char[] PASSWORD = "secret".toCharArray();

    /**
     * createTempFile makes an empty file, so each path already exists when a test passes it to
     * DorsaVo.
     */
    private static String newPath() throws IOException {
        File f = File.createTempFile("encrypted", ".db");
        f.deleteOnExit();
        return f.getPath();
    }

    // The engine behind the encrypted file stops at the trial expiry check: that refusal is the
    // result once the password has been taken.
    private static void assertTrialRefusal(IOException e) {
        // The message is also the failure text, so an unexpected refusal shows what it said.
        assertTrue(e.getMessage(), e instanceof FileCorruptedException && e.getMessage().contains("expired"));
    }

    // An encrypted create writes the file, then stops at the trial check.
    private static String createRefusedAtTheTrialCheck() throws IOException {
        String path = newPath();
        try {
            DorsaVo.create(path, true, PASSWORD, 0).close();
            fail("created past the trial check");
        } catch (IOException e) {
            assertTrialRefusal(e);
        }
        return path;
    }

    @Test
    public void createAndOpenWithAPasswordReachTheEngine() throws Exception {
        String path = createRefusedAtTheTrialCheck();
        assertTrue(DorsaVo.isEncryptedDorsaVoFile(path));
        // A wrong password must fail with IncorrectPassWordException, while the right one gets as
        // far as the expiry check.
        try {
            DorsaVo.open(path, false, "wrong".toCharArray()).close();
            fail("a wrong password was accepted");
        } catch (IncorrectPassWordException expected) {
        }
        try {
            DorsaVo.open(path, false, PASSWORD).close();
            fail("opened past the trial check");
        } catch (IOException e) {
            assertTrialRefusal(e);
        }
    }

    @Test
    public void createWithoutOverwriteLeavesAnExistingFileAsItWas() throws Exception {
        String path = createRefusedAtTheTrialCheck();
        byte[] before = Files.readAllBytes(Paths.get(path));
        try {
            DorsaVo.create(path, false, PASSWORD, 0).close();
            fail("an existing file was overwritten");
        } catch (FileNotWriteableException expected) {
        }
        // Byte-for-byte equality shows that the refused create wrote nothing.
        assertTrue(Arrays.equals(before, Files.readAllBytes(Paths.get(path))));
    }

    @Test
    public void isEncryptedDorsaVoFileClosesTheFile() throws Exception {
        String path = createRefusedAtTheTrialCheck();
        assertTrue(DorsaVo.isEncryptedDorsaVoFile(path));
        Path file = Paths.get(path).toRealPath();
        // Each entry in /proc/self/fd is a symbolic link to a file this process has open, which
        // ties the check to Linux. Entries whose link cannot be read are skipped.
        try (java.util.stream.Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertTrue(fds.noneMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException e) {
                    return false;
                }
            }));
        }
    }

    @Test
    public void signedFileVerifiesUntilItChanges() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String path = newPath();
        EncryptedRandomAccessFile file =
            (EncryptedRandomAccessFile) DorsaVo.openRandomAccessFile(path, "rw", PASSWORD, 0, true);
        file.writeLong(1L);
        file.setSignatureInfoSet(new SignatureInfoSet(SignatureHashAlgorithm.SHA256, keys.getPublic()));
        // The test expects the call to return 1 for this set, which holds a single public key.
        assertEquals(1, file.setMatchingPrivateKey(keys.getPrivate()));
        file.sign();
        file.close();

        DorsaVo.verifySignatures(path);
        SignatureInfoSet signed = DorsaVo.getSignedSignatureInfoSet(path);
        assertEquals(1, signed.size());
        for (SignatureInfo info : signed)
            assertTrue(info.isSigned());

        file = (EncryptedRandomAccessFile) DorsaVo.openRandomAccessFile(path, "rw", PASSWORD, 0, false);
        // A later write through a second open, with false as its last argument, must make the
        // earlier signature fail to verify.
        file.writeLong(2L);
        file.close();
        try {
            DorsaVo.verifySignatures(path);
            fail("a changed file verified");
        } catch (SignatureException expected) {
        }
    }

    @Test
    public void shredByOverwritingZeroesTheDataAndTheHeaderSpaceThenDeletes() throws Exception {
        File f = new File(newPath());
        byte[] data = new byte[5000];
        // A non-zero fill makes any byte the shred misses stand out against the all-zero array.
        Arrays.fill(data, (byte) 0x55);
        Files.write(f.toPath(), data);
        Path link = Paths.get(f.getPath() + ".link");
        // The hard link keeps the file's contents reachable after shredFileByOverwriting deletes
        // the original name.
        Files.createLink(link, f.toPath());
        DorsaVo.shredFileByOverwriting(f, false, false, 0L, 0L);
        byte[] left = Files.readAllBytes(link);
        Files.delete(link);
        assertTrue(!f.exists());
        // The file is expected to have grown by DEFAULT_HEADER_SPACE, with all of it zeroed along
        // with the data.
        assertEquals(DorsaVo.DEFAULT_HEADER_SPACE + 5000, left.length);
        assertTrue(Arrays.equals(new byte[left.length], left));
    }
}
