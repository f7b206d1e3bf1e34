package com.jaltalio.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that holds back the last reserve bytes of the underlying stream;
 * those bytes can be fetched with getTruncatedBytes.
 */
public class TruncatedInputStream extends InputStream 
{	
	final InputStream origInputStream;
	final int reserve;
	final byte[] singleByteBuf = new byte[1];
	final byte[] buf;
	int bufStart;
	int bufLen;
	boolean isEOF;

	public TruncatedInputStream(InputStream origInputStream, int reserve, int bufSizeExtra) {
		this.origInputStream = origInputStream;
		this.reserve = reserve;
		// One extra slot keeps the buffer larger than reserve, so a read always has room for a
		// byte beyond the held-back ones.
		buf = new byte[reserve+bufSizeExtra+1];
	}

	public TruncatedInputStream(InputStream origInputStream, int reserve) {
		this.origInputStream = origInputStream;
		this.reserve = reserve;
		buf = new byte[reserve+1000]; // couple extra
	}

	public int read() throws IOException {
		int rv = read(singleByteBuf, 0, 1);
		if (rv == -1)
			return -1;
		return singleByteBuf[0] & 0xff;
	}

	public int read(byte[] destBuf, int destOff, int destLen) throws IOException {
		if (destBuf == null)
			throw new NullPointerException("destBuf == null");
		if (destOff < 0 || destLen < 0 || destOff + destLen > destBuf.length)
			throw new IllegalArgumentException();
		if (destLen == 0) {
			return 0;
		}

		// Compacts to the front once the space from bufStart to the end is no more than reserve.
		if (buf.length - bufStart <= reserve) {
			System.arraycopy(buf, bufStart, buf, 0, bufLen);
			bufStart = 0;
		}
		
		// Aims to hold reserve bytes plus destLen. Example: reserve 16, destLen 100, bufLen 16
		// gives 100.
		int amt = reserve + destLen - bufLen;
		// check for limits of buffer
		int avail = buf.length - bufStart - bufLen;
		if (avail < amt)
			amt = avail;			
		
		// read as much as makes sense (orig might block)
		boolean hitEnd = false;
		// Fills the whole amount unless input ends, so this can block on the underlying stream.
		while (amt > 0) {
			int orig = origInputStream.read(buf, bufStart+bufLen, amt);
			if (orig == -1) 
			{
				hitEnd = true;
				break;
			}
			bufLen += orig;
			amt -= orig;
		}
		
		// at end of input, only the held back bytes remain
		if (hitEnd && bufLen <= reserve)
			return -1;
		
		if (bufLen < reserve) {
			throw new RuntimeException("buffer underrun - input too small");
		}
		
		
		// copy out what we have; have more than we can give -- send it
		int sendLen = bufLen-reserve;
		// if they give too much, just tell them what we can ... expect them to loop
		if (sendLen > destLen)
			sendLen = destLen;

		System.arraycopy(buf, bufStart, destBuf, destOff, sendLen);
		
		// update the states
		bufStart += sendLen;
		bufLen -= sendLen;
			
		return sendLen;
	}

	public void close() throws IOException
	{
		// A second close does nothing.
		if (isEOF) 
			return;
		isEOF = true;
		origInputStream.close();
	}

	/** Gets the bytes held back at the end that look like what we truncated from input */ 
	public void getTruncatedBytes(byte[] destBuf) throws IOException
	{
		// if we don't have enough, we can't return them
		if (bufLen < reserve)
		{
			// move what is there over
			System.arraycopy(buf, bufStart, buf, 0, bufLen);
			bufStart = 0;
			// go to it until we have enough
			while (bufLen < reserve)
			{
				int orig = origInputStream.read();
				if (orig == -1)
				{
					throw new IOException("Input too short");
				}
				buf[bufLen++] = (byte)orig;
			}
		}
		// destBuf must hold at least reserve bytes. Only after read has returned -1 are these the
		// final bytes of the input.
		System.arraycopy(buf, bufStart, destBuf, 0, reserve);
		return;
	}
}
