/*
 * Writes a UTF string through a password-protected output stream and then opens the stored bytes
 * with a second instance, passing null as the second argument. The test checks that both instances
 * end with the same hash.
 */
package com.dorsavo.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.jaltalio.io.GeneralizedDataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class SecureStreamsTest {

    @Test
    public void readingWithoutAPasswordRecordsTheHashOfTheStream() throws Exception {
        SecureStreams writer = new SecureStreams();
        writer.setCurrentPassWord("secret".toCharArray());
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        GeneralizedDataOutputStream out = writer.getSecureOutputStream(stored);
        out.writeUTF("hello");
        out.close();
        assertNotNull(writer.getHash());

        SecureStreams reader = new SecureStreams();
        // Nothing is read before close, so the assertion below needs the reader's hash to be set
        // by opening and closing the stream alone.
        reader.getSecureInputStream(new ByteArrayInputStream(stored.toByteArray()), null).close();
        assertArrayEquals(writer.getHash(), reader.getHash());
    }
}
