package com.dorsavo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PacketChannelTest
{
    /** An error reply as the server writes it is read back by the client with its whole chain. */
    @Test
    public void errorReplyIsReadBackWithItsCauses() throws IOException
    {
        IOException e = sendAndReadBack(new IllegalStateException("outer", new IOException("inner")));
        assertEquals("Exception from RemoteItemSpaceServer 'demo/writeable'", e.getMessage());
        assertEquals("java.lang.IllegalStateException: outer", e.getCause().getMessage());
        assertEquals("java.io.IOException: inner", e.getCause().getCause().getMessage());
        assertEquals(null, e.getCause().getCause().getCause());
        assertEquals("errorReplyIsReadBackWithItsCauses", e.getCause().getStackTrace()[0].getMethodName());
    }

    /** A stack frame without a file name, as a proxy class has, is sent like any other. */
    @Test
    public void errorReplyWithAFrameWithoutFileNameIsSent() throws IOException
    {
        IOException thrown = new IOException("through a proxy");
        thrown.setStackTrace(new StackTraceElement[] {new StackTraceElement("jdk.proxy1.$Proxy7", "exists", null, -1)});
        IOException e = sendAndReadBack(thrown);
        assertEquals("java.io.IOException: through a proxy", e.getCause().getMessage());
        assertEquals("exists", e.getCause().getStackTrace()[0].getMethodName());
    }

    /** Writes the error reply as the server does and returns the exception the client reads. */
    private static IOException sendAndReadBack(Exception thrown) throws IOException
    {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        PacketChannel server = new PacketChannel(new ByteArrayInputStream(new byte[0]), wire);
        server.writeException(thrown, "demo/writeable", 7);
        server.flush();

        PacketChannel client = new PacketChannel(new ByteArrayInputStream(wire.toByteArray()), new ByteArrayOutputStream());
        assertEquals(RemoteClientItemSpace.EXCEPTION, client.readPacket());
        try
        {
            throw client.readException();
        }
        catch (IOException e)
        {
            return e;
        }
    }
}
