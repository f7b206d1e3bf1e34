/*
 * Acts as an ItemSpace whose item operations are forwarded over one socket connection to a remote
 * server through a PacketChannel. The constructor does a fixed handshake: it exchanges greeting
 * lines, then reads one packet of server properties and fails unless the server reports status
 * 200. Each later call resets the channel, writes its arguments in a fixed order, sends a request
 * opcode, and reads back either result fields or a response opcode. Any response opcode other than
 * the success code carries a server exception. These methods are synchronized on the instance
 * because they share the single channel, so one caller's request and reply cannot interleave with
 * another's.
 */
package com.dorsavo.remote;

import com.dorsavo.Cu;
import com.dorsavo.FileNotWriteableException;
import com.dorsavo.ItemPacket;
import com.dorsavo.ItemSpace;
import com.dorsavo.ItemSpaceTransactionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

/**
 * Implement an DorsaVo ItemSpace as a client proxy for a
 * remote item space server.
 */
public class RemoteClientItemSpace extends ItemSpace {
	final static byte[] clientGreeting = "DorsaVo Client\r\n".getBytes();
	final static byte[] serverGreeting = "DorsaVo Server\r\n".getBytes();

	/**
	 * Request opcodes are grouped by hundreds: control 1–4, item operations from 100, transactions
	 * from 200, and size queries from 300. All of them stay at or below MAX_OPCODE. Response codes
	 * start at 100000 and stay at or below MAX_EXCEPTION.
	 */
	public final static int
	CLOSE = 1,
	FLUSH = 2,
	LOGIN = 3,
	IS_SERVER_WRITEABLE = 4,

	MOVE = 100,
	EXISTS = 101,
	INSERT = 102,
	DELETE = 103,
	DELETE_SUBSPACE = 104,
	UPDATE = 105,
	CLEAR = 106,
	NEXT_ITEMS = 107,
	WRITE_ITEMS = 108,
	COMPARE_AND_SET = 109,
	COMPARE_AND_SET_MAXIMUM_NANO_SECOND_TIME_OUT = 110,
	COMPARE_AND_SET_MINIMUM_NANO_SECOND_TIME_OUT = 111,

	IS_TRANSACTIONAL = 200,
	BEGIN = 201,
	COMMIT = 202,
	COMMIT_NOT_WAITING_FOR_DURABLE = 203,
	ROLLBACK = 204,
	GET_NEW_TRANSACTIONAL_ITEM_SPACE = 205,
	GET_TRANSACTION_ISOLATION_LEVEL = 206,
	SET_TRANSACTION_ISOLATION_LEVEL = 207,

	GET_MIN_DIFF = 300,
	GET_MAX_DIFF = 301,
	GET_MAX_ITEM_LENGTH = 302,

	MAX_OPCODE = 99999,

	NO_EXCEPTION = 100000,
	BAD_OPCODE = 100001,
	EXCEPTION = 100002,
	OPTIMISTIC_PREFIX_LOCKED_EXCEPTION = 100004,
	OPTIMISTIC_PROMOTION_LOCK_CONFLICT_EXCEPTION = 100005,
	NEXT_ITEMS_GOT_DATA = 100006,
	NEXT_ITEMS_NO_MORE_DATA = 100007,
	MAX_EXCEPTION = 199999;

	final SocketConnector connector;
	ItemSpaceTransactionManager transactionManager;
	boolean authenticated;
	int maxItemLength;
	String itemSpaceName;
	/**
	 * protocolVersion, serverFlags, serverDescription and writeable are filled only from the
	 * handshake packet.
	 */
	int protocolVersion;
	int serverFlags;
	String serverDescription;
	boolean writeable;
	PacketChannel protocol;
	boolean checkForOutputErrors = true;

	public RemoteClientItemSpace(SocketConnector connector) throws IOException {
		Objects.requireNonNull(connector);
		this.connector = connector;
		Connection conn = this.connector.connect();
		OutputStream out = conn.getConnectedOutputStream();
		InputStream in = conn.getConnectedInputStream();

		try {
			out.write(clientGreeting);
			out.flush();

			// Both greetings are ASCII text, so for example the server greeting is 16 bytes and
			// exactly that many must arrive.
			int header_length = serverGreeting.length;
			byte[] headerBytes = new byte[header_length];
			int len = 0, n;
			// A single read may return fewer bytes, so this keeps reading until the greeting
			// length is reached or the stream returns 0 or -1 at end.
			while (len < header_length && (n = in.read(headerBytes, len, header_length - len)) > 0)
				len += n;
			if (len != header_length)
				throw new IOException("Cannot connect to remote DorsaVo: Initial server response not read");

			if (!Arrays.equals(headerBytes, serverGreeting))
				throw new IOException("Cannot connect to remote DorsaVo: unrecognized initial response");

			protocol = new PacketChannel(in, out);

			// read these as roughly equivalent to HTTP response headers
			protocol.readPacket(); // command
			// The fields are read in a fixed order after the packet's command, and the status
			// check comes last, so every field is consumed even when the connection is refused.
			itemSpaceName = protocol.readString();
			protocolVersion = (int)protocol.readNumber();
			serverFlags = (int)protocol.readNumber();
			writeable = protocol.readBoolean();
			serverDescription = protocol.readString();

			int status = (int)protocol.readNumber();
			String statusText = protocol.readString();

			if (status != 200)
				throw new IOException("Error connecting: " + status + " " + statusText);
		} catch (IOException e) {
			in.close();
			out.close();
			throw e;
		}
	}

	public boolean isAuthenticated() { return authenticated; }

	@Override
	public boolean isWriteable() { return writeable; }

	@Override
	public synchronized void close() throws IOException {
		// Sends CLOSE without writing any arguments; nothing here marks the object closed.
		sendOpcode(CLOSE);
	}

	@Override
	public synchronized void insert(Cu item) throws IOException {
		sendItemRequest(INSERT, item);
	}

	@Override
	public synchronized void delete(Cu item) throws IOException {
		sendItemRequest(DELETE, item);
	}

	@Override
	public synchronized void deleteSubspace(Cu ucPrefix, boolean isDeletingPrefix) throws IOException {
		if (!writeable)
			throw new FileNotWriteableException("ItemSpace " + itemSpaceName + " is not writeable");

		// The boolean isDeletingPrefix is written after the prefix item, matching the order the
		// request layout uses.
		protocol.reset();
		protocol.writeItemMessage(ucPrefix);
		protocol.writeBoolean(isDeletingPrefix);
		protocol.writePacket(DELETE_SUBSPACE);
		protocol.flush();

		int opcode = protocol.readPacket();

		if (opcode != NO_EXCEPTION)
			throw protocol.readException();
	}

	/**
	 * If on (default), update() reads the server's response and throws
	 * any error it reports. If off, update() does not read a response.
	 */
	public void setCheckForOutputErrors(boolean checkForOutputErrors) {
		this.checkForOutputErrors = checkForOutputErrors;
	}

	public boolean isCheckForOutputErrors() { return this.checkForOutputErrors; }

	@Override
	public synchronized void update(Cu item, int prefixLength, boolean isDeletingPrefix) throws IOException {
		if (!writeable)
			throw new FileNotWriteableException("ItemSpace " + itemSpaceName + " is not writeable");

		// prefixLength may equal item.length(), meaning the whole item is the prefix; values
		// outside 0 to item.length() are rejected before anything is sent.
		if (prefixLength < 0 || prefixLength > item.length())
			throw new IllegalArgumentException("pl < 0 || pl > cu.length()");

		protocol.reset();
		protocol.writeItemMessage(item);
		protocol.writeNumber(prefixLength);
		protocol.writeBoolean(isDeletingPrefix);
		protocol.writePacket(UPDATE);
		protocol.flush();

		// When checking is off, no reply is read here. This leaves it to the caller to keep
		// request and reply counts in step.
		if (checkForOutputErrors) {
			int opcode = protocol.readPacket();

			if (opcode != NO_EXCEPTION)
				throw protocol.readException();
		}
	}

	@Override
	public synchronized ItemSpace clear() throws IOException {
		if (!writeable)
			throw new FileNotWriteableException("ItemSpace " + itemSpaceName + " is not writeable");

		sendOpcode(CLEAR);
		return this;
	}

	@Override
	public synchronized void flush() throws IOException {
		sendOpcode(FLUSH);
	}

	@Override
	public synchronized int nextItems(Cu cu, int pl, byte[] buff, int offset, int len) throws IOException {
		if (offset + len > buff.length)
			throw new IllegalArgumentException("offset + length > buff.length");

		// The free space len must hold at least 3582 bytes, or the method rejects the call before
		// any request is written.
		if (len < 3582)
			throw new IllegalArgumentException("length < ItemPacket.MAX_PACKET_LENGTH_BYTES");

		if (pl > cu.length()) {
			throw new IllegalArgumentException("pl > cu.length: pl=" + pl + " cu.length=" + cu.length());
		}

		protocol.reset();
		protocol.writeItemMessage(cu);
		protocol.writeNumber(pl);
		protocol.writeNumber(len);
		protocol.writePacket(NEXT_ITEMS);
		protocol.flush();

		int opcode;
		int bytesRead = 0;

		// The server sends zero or more data blocks, each appended at the advancing offset, and
		// ends with NEXT_ITEMS_NO_MORE_DATA. For example, blocks of 100 and 50 bytes give 150. Any
		// other opcode is an error packet.
		while (true) {
			opcode = protocol.readPacket();

			if (opcode == NEXT_ITEMS_NO_MORE_DATA)
				break;

			if (opcode != NEXT_ITEMS_GOT_DATA)
				throw protocol.readException();

			int lenRead = protocol.readItemBlock(buff, offset);
			offset += lenRead;
			len -= lenRead;
			bytesRead += lenRead;
		}

		// After the blocks, the server sends back the updated cursor item, which overwrites cu.
		protocol.readItemMessage(cu);
		// -1 rather than 0 signals that no items were returned.
		return bytesRead > 0? bytesRead: -1;
	}

	/**
	 * Write the items in buff[offset .. offset + len] to the server.
	 */
	@Override
	public synchronized void writeItems(byte[] buff, int offset, int len) throws IOException {
		if (!writeable)
			throw new FileNotWriteableException("ItemSpace " + itemSpaceName + " is not writeable");

		if (offset + len > buff.length)
			throw new IllegalArgumentException("offset + length > buff.length");

		while (len > 0) {
			int itemLen;

			protocol.reset();

			// Splits the buffer into chunks of whole items up to 13582 bytes, each sent as its own
			// WRITE_ITEMS packet. For example, 20000 bytes might go as 13000 and then 7000. A
			// return of -1 stops the loop with len still above zero.
			if ((itemLen = ItemPacket.skipItems(buff, offset, len, 13582)) == -1)
				break;

			protocol.writeItemBlock(buff, offset, itemLen);
			len -= itemLen;
			offset += itemLen;
			protocol.writePacket(WRITE_ITEMS);
		}

		// No per-packet replies are read; the packets are flushed together, and the leftover check
		// comes after so the complete chunks are still sent.
		protocol.flush();

		if (len != 0)
			throw new IOException("ItemPacket buffer has incomplete packet at end: len=" + len);

		// This is the item space's own flush, which sends a FLUSH opcode to the server, not just a
		// flush of the channel.
		flush();
	}

	@Override
	public synchronized int move(Cu cu, 
	                             int prefixLength, 
	                             boolean inclusive, 
	                             boolean forward, 
	                             boolean locate) throws IOException {
		protocol.reset();
		protocol.writeItemMessage(cu);
		protocol.writeNumber(prefixLength);
		protocol.writeBoolean(inclusive);
		protocol.writeBoolean(forward);
		protocol.writeBoolean(locate);
		protocol.sendRequest(MOVE);
		// The server returns the repositioned cursor item first and the numeric result second,
		// read in that order.
		protocol.readItemMessage(cu);
		return (int)protocol.readNumber();
	}

	@Override
	public synchronized boolean exists(Cu cu) throws IOException {
		protocol.reset();
		protocol.writeItemMessage(cu);
		protocol.sendRequest(EXISTS);
		return protocol.readBoolean();
	}

	@Override
	public synchronized boolean compareAndSet(Cu cuExpected, Cu cuNew, boolean optimisticPrefix, boolean nullIsAny, boolean downLevel, long nanoSecondsDelay) throws IOException {
		if (cuExpected == null)
			throw new NullPointerException("cuExpected");

		protocol.reset();
		protocol.writeItemMessage(cuExpected);
		// The presence flag goes before the optional second item so the reader knows whether cuNew
		// follows.
		protocol.writeBoolean(cuNew != null);
		if (cuNew != null)
			protocol.writeItemMessage(cuNew);
		protocol.writeBoolean(optimisticPrefix);
		protocol.writeBoolean(nullIsAny);
		protocol.writeBoolean(downLevel);
		protocol.writeNumber(nanoSecondsDelay);
		protocol.sendRequest(COMPARE_AND_SET);
		return protocol.readBoolean();
	}

	@Override
	public synchronized long getCompareAndSetMaximumNanoSecondTimeOut() throws IOException {
		protocol.reset();
		protocol.sendRequest(COMPARE_AND_SET_MAXIMUM_NANO_SECOND_TIME_OUT);
		return protocol.readNumber();
	}

	@Override
	public synchronized long getCompareAndSetMinimumNanoSecondTimeOut() throws IOException {
		protocol.reset();
		protocol.sendRequest(COMPARE_AND_SET_MINIMUM_NANO_SECOND_TIME_OUT);
		return protocol.readNumber();
	}

	@Override
	public synchronized int getMaxItemLength() {
		// A value of 0 means not yet fetched, so the server is asked once and the answer is
		// cached. If the server itself reports 0, it is asked again on each call.
		if (maxItemLength == 0)
			maxItemLength = (int)requestLong(GET_MAX_ITEM_LENGTH);
		return maxItemLength;
	}

	@Override
	public synchronized long getMinDiff(Cu cu1, Cu cu2) throws IOException {
		protocol.reset();
		protocol.writeItemMessage(cu1);
		protocol.writeItemMessage(cu2);
		protocol.sendRequest(GET_MIN_DIFF);
		return protocol.readNumber();
	}

	@Override
	public synchronized long getMaxDiff(Cu cu1, Cu cu2) throws IOException {
		protocol.reset();
		protocol.writeItemMessage(cu1);
		protocol.writeItemMessage(cu2);
		protocol.sendRequest(GET_MAX_DIFF);
		return protocol.readNumber();
	}

	@Override
	public synchronized ItemSpaceTransactionManager getTransactionManager() {
		// A read-only space throws IllegalStateException here rather than
		// FileNotWriteableException, because this method declares no IOException.
		if (!writeable)
			throw new IllegalStateException("ItemSpace " + itemSpaceName + " is not writeable");
		return transactionManager;
	}

	/**
	 * Used by close, clear and flush, which carry no arguments beyond the opcode.
	 */
	synchronized void sendOpcode(int opcode) throws IOException {
		protocol.reset();
		protocol.sendRequest(opcode);
	}

	private synchronized void sendItemRequest(int opcode, Cu cu) throws IOException {
		if (!writeable)
			throw new FileNotWriteableException("ItemSpace " + itemSpaceName + " is not writeable");

		protocol.reset();
		protocol.writeItemMessage(cu);
		protocol.writePacket(opcode);
		protocol.flush();

		// Exactly one reply packet is read per item request; NO_EXCEPTION means success, and any
		// other opcode carries a server exception.
		int responsePacketOpcode = protocol.readPacket();

		if (responsePacketOpcode != NO_EXCEPTION)
			throw protocol.readException();
	}

	/**
	 * Wraps IOException in a RuntimeException so callers like getMaxItemLength, which declares no
	 * checked exception, can use it.
	 */
	synchronized long requestLong(int opcode) {
		try {
			protocol.reset();
			protocol.sendRequest(opcode);
			return protocol.readNumber();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
