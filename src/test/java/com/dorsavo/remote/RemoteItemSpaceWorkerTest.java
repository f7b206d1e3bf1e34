/*
 * Has a worker write an error reply into an in-memory stream, then reads it as the client would.
 * It checks that exactly one exception packet is written, so the replies to later requests stay
 * aligned.
 */
package com.dorsavo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class RemoteItemSpaceWorkerTest
{
    /** An error reply is one packet, so the client's next request reads its own reply. */
    @Test
    public void errorResponseIsOnePacket() throws IOException
    {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // Empty input and mostly null collaborators suffice here because only writeErrorResponse
        // is called.
        RemoteItemSpaceWorker worker = new RemoteItemSpaceWorker(null, null, new ByteArrayInputStream(new byte[0]), wire,
            null, false, 1, "demo/writeable", null, null, "/demo/writeable", null, ItemSpaceAccessPermissions.READ_WRITE, true);
        worker.writeErrorResponse(new IOException("no such item"));

        PacketChannel client = new PacketChannel(new ByteArrayInputStream(wire.toByteArray()), new ByteArrayOutputStream());
        assertEquals(RemoteClientItemSpace.EXCEPTION, client.readPacket());
        try
        {
            // A second readPacket that succeeded would mean the reply had spilled into a second
            // packet; end of stream must come instead.
            client.readPacket();
            fail("a second packet follows the error reply");
        }
        catch (EOFException expected)
        {
        }
    }
}
