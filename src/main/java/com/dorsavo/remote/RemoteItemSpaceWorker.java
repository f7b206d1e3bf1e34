/*
 * Serves one client connection to an item space on its own thread, after the server has accepted
 * it and settled the item space name, path info and permissions. The constructor wraps the raw
 * streams in a PacketChannel. run first swaps greetings, then looks up the item space through
 * MetaData and sends an HTTP-style status; only after a 200 does it enter a loop that reads one
 * opcode packet at a time and dispatches it to the ItemSpace. Replies go through the
 * write*Response helpers, and the finally block in run always reaches cleanup, which deregisters
 * the worker and closes the connection.
 */
package com.dorsavo.remote;

import com.dorsavo.Cu;
import com.dorsavo.FileNotWriteableException;
import com.dorsavo.ItemSpace;
import com.dorsavo.ItemSpaceTransactionManager;
import com.dorsavo.TransactionIsolationLevel;
import com.dorsavo.http.DorsaVoHttpHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * This class handles a client connection after the initial connection
 * requesting an {@link ItemSpace}.
 */
class RemoteItemSpaceWorker extends Thread {
  /**
   * Supplies the server-wide compare-and-set timeout bounds and is told through removeSession when
   * this worker ends.
   */
  final RemoteItemSpaceServer server;
  /**
   * Resolves pathInfo, with authority and permissions, into the ItemSpace this worker serves.
   */
  final MetaData metaData;
  final String itemSpaceName;
  /**
   * Closed by cleanup; may be null, which cleanup checks before closing.
   */
  final Closeable connection;
  /**
   * When set, run logs start, shutdown and a running packet count.
   */
  boolean debug;
  /**
   * Appears in the description and is sent with every error response so client and server logs can
   * be matched.
   */
  final int workerId;
  /**
   * Only its URL path is read, to build the 403 "Database not found" message.
   */
  final DorsaVoHttpHeader header;
  final Authority authority;

  /**
   * The path info used to identify the item space
   */
  final String pathInfo;

  /**
   * Passed to the item space lookup together with authority.
   */
  final ItemSpaceAccessPermissions permissions;

  /**
   * True if the {@link ItemSpace} is writeable
   */
  final boolean writeable;

  /** The worker's {@link ItemSpace} */
  ItemSpace itemSpace;

  /** The worker's {@link Cu} (item) */
  Cu item = Cu.alloc();

  /** The underlying I/O mechanism. */
  PacketChannel protocol;

  /** The transaction manager */
  ItemSpaceTransactionManager transactionManager;

  /** Close the connection */
  boolean closing;

  /** Checksum calculator */
  @SuppressWarnings("unused")
  CRC32 checksum = new CRC32();

  /**
   * Thread
   * 
   * @param server                 The remote ItemSpace server
   * @param metaData               MetaData container
   * @param inputStream            Server input stream.
   * @param outputStream           Server output stream.
   * @param connection             Client connection
   * @param debug                  Debug flag
   * @param workerId               For debugging
   * @param itemSpaceName          The name of the item space
   * @param header                 HTTP header
   * @param authority              Authority
   * @param pathInfo               HTTP path
   * @param subspace               Subspace of database affected
   * @param permissions            Permissions for access to the database
   * @param isWriteable            Is database writeable?
   */
  RemoteItemSpaceWorker(RemoteItemSpaceServer server, MetaData metaData,
      InputStream inputStream, OutputStream outputStream,
      Closeable connection, boolean debug, int workerId,
      String itemSpaceName,
      DorsaVoHttpHeader header, Authority authority,
      String pathInfo, String subspace,
      ItemSpaceAccessPermissions permissions, boolean isWriteable) {
    this.server = server;
    this.metaData = metaData;
    this.connection = connection;
    this.debug = debug;
    this.workerId = workerId;
    this.header = header;
    this.authority = authority;
    this.pathInfo = pathInfo;
    this.itemSpaceName = itemSpaceName;
    this.permissions = permissions;
    this.writeable = isWriteable;
    // Both directions get buffers of the same size before PacketChannel takes them; responses only
    // reach the client when flush is called.
    BufferedInputStream in = new BufferedInputStream(inputStream,
        1001000);
    BufferedOutputStream out = new BufferedOutputStream(outputStream,
        1001000);
    // All reads and writes in run and the response helpers go through this one channel, so it is
    // used only from this thread.
    protocol = new PacketChannel(in, out);
  }

  /**
   * For example, item space "orders" with workerId 7 gives "orders[7]"; used in the thread name
   * and log messages.
   */
  String getDescription() {
    return itemSpaceName + "[" + workerId + "]";
  }

  @Override
  public void run() {
    try {
      // Renaming the current thread makes stack traces and thread dumps show which item space and
      // worker they belong to.
      Thread.currentThread().setName(
          "RemoteItemSpaceServerWorker " + getDescription());
      if (debug)
        System.out
            .println("RemoteItemSpaceServer worker start");
      try {
        // The buffer is sized from the expected client greeting, so readRaw reads exactly that
        // many bytes.
        byte[] greeting = new byte[RemoteClientItemSpace.clientGreeting.length];
        protocol.readRaw(greeting);
        // A client whose first bytes differ from the expected greeting gets no reply at all.
        if (!Arrays.equals(greeting,
            RemoteClientItemSpace.clientGreeting)) {
          System.out.println(
              "Connection attempt with bad initial client message");
          // This return still passes through the finally block below, so cleanup runs and the
          // connection is closed.
          return;
        }
        // The handshake fields are written in a fixed order (greeting, name, two zero numbers,
        // writeable flag, server description) that the client must read in the same order; nothing
        // is flushed until the status below.
        protocol.writeRaw(RemoteClientItemSpace.serverGreeting);
        protocol.writeString(itemSpaceName);
        protocol.writeNumber(0);
        protocol.writeNumber(0);
        protocol.writeBoolean(writeable); // Is item space writeable?
        protocol.writeString("Basic Remote DorsaVo Server");
      } catch (IOException e) {
        System.out
            .println("IOException responding to client request: "
                + getDescription());
        e.printStackTrace();
        // The finally block also runs after this return, so cleanup is reached a second time
        // there.
        cleanup();
        return;
      } catch (Throwable e) {
        System.err.println(
            "Exception in creating worker in server: " + getDescription());
        e.printStackTrace();
        cleanup();
        return;
      }
      String url = header.getUrlPath();

      ItemSpace is = null;
      // Lookup failures become a status reply instead of an exception, so the client always gets a
      // code and message before the connection closes.
      try {
        is = metaData.getItemSpaceByPathInfo(pathInfo, authority, permissions);
      } catch (RemoteItemSpaceException e) {
        // A RemoteItemSpaceException carries its own status code, which is forwarded as is.
        int statusCode = e.getStatusCode();
        protocol.writeNumber(statusCode);
        protocol.writeString(e.getMessage());
        protocol.writeAck();
        protocol.flush();
        cleanup();
        return;
      } catch (Exception e) {
        // Any other failure is reported as 500 with the exception's text.
        protocol.writeNumber(500); // Internal server error
        protocol.writeString(e.toString());
        protocol.writeAck();
        protocol.flush();
        cleanup();
        return;
      }

      /*
       * A null item space indicates that the URL was not matched to a database.
       */
      if (is == null) {
        // A null result means no database matched the path, which is answered with 403 rather than
        // 404.
        System.out.println("Request URL is not mapped to a database: " + url);
        protocol.writeNumber(403); // Forbidden.
        protocol.writeString("Database not found: '" + url + "'");
        protocol.writeAck();
        protocol.flush();
        cleanup();
        return;
      }

      // From here the client may send operation packets; every error after this point is reported
      // per operation instead of as a status code.
      protocol.writeNumber(200); // HTTP OK Code
      protocol.writeString("OK");
      protocol.writeAck();
      protocol.flush();
      /* End of Initial Response from server */

      int n = 0;
      // Each pass reads one opcode, runs it and writes exactly one response, so client and server
      // stay in step.
      while (true) {
        // The flag is checked only between packets, so an operation already started always
        // finishes before the loop exits.
        if (closing) {
          System.out.println("closing client connection");
          break;
        }
        // A closed stream surfaces here as EOFException or SocketException, which the outer
        // catches log as a normal client close.
        int op = protocol.readPacket();
        if (debug) {
          n++;
          // With debug on, a count is printed every 10000 packets, for example at 10000, 20000 and
          // so on.
          if (n % 10000 == 0)
            System.out.println(n);
        }
        // An opcode outside 0..MAX_OPCODE throws out of the loop, ending the whole connection
        // rather than replying with an error.
        if (op < 0 || op > RemoteClientItemSpace.MAX_OPCODE)
          throw new IOException("Bad Opcode: closing connection: " + op);
        switch (op) {
          // The OK reply is sent before returning, so the client sees its close acknowledged; the
          // finally block then cleans up.
          case RemoteClientItemSpace.CLOSE: // close
            try {
              System.out.println("closing client connection at "
                  + new java.util.Date());
              writeOkResponse();
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            return;
          case RemoteClientItemSpace.FLUSH: // flush
            try {
              is.flush();
              writeOkResponse();
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          case RemoteClientItemSpace.IS_SERVER_WRITEABLE: // is writeable
            writeBooleanResponse(writeable);
            continue;
          // The arguments are read before the try, so a read failure ends the connection instead
          // of producing an error reply.
          case RemoteClientItemSpace.MOVE: { // move
            protocol.readItemMessage(item);
            int prefixLength = (int) protocol.readNumber();
            boolean inclusive = protocol.readBoolean();
            boolean forward = protocol.readBoolean();
            boolean locate = protocol.readBoolean();
            try {
              protocol.reset();
              // move updates item in place and the updated item is sent back together with the
              // returned int.
              int i = is.move(item, prefixLength, inclusive, forward, locate);
              protocol.writeItemMessage(item);
              protocol.writeNumber(i);
              protocol.writeAck();
              protocol.flush();
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          case RemoteClientItemSpace.EXISTS: // exists
            protocol.readItemMessage(item);
            try {
              boolean result = is.exists(item);
              writeBooleanResponse(result);
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          // requireWriteable and the item space call sit outside any try here, so a read-only
          // space or a failed insert throws out of the loop and closes the connection instead of
          // sending an error reply; the same holds for DELETE, DELETE_SUBSPACE, UPDATE and CLEAR.
          case RemoteClientItemSpace.INSERT: // insert
            requireWriteable();
            protocol.readItemMessage(item);
            is.insert(item);
            writeOkResponse();
            continue;
          case RemoteClientItemSpace.DELETE: // delete
            requireWriteable();
            protocol.readItemMessage(item);
            is.delete(item);
            writeOkResponse();
            continue;
          case RemoteClientItemSpace.DELETE_SUBSPACE: { // delete subspace
            requireWriteable();
            protocol.readItemMessage(item);
            boolean isDeletingPrefix = protocol.readBoolean();
            is.deleteSubspace(item, isDeletingPrefix);
            writeOkResponse();
            continue;
          }
          case RemoteClientItemSpace.UPDATE: { // update
            requireWriteable();
            protocol.readItemMessage(item);
            int prefixLength = (int) protocol.readNumber();
            boolean isDeletingPrefix = protocol.readBoolean();
            is.update(item, prefixLength, isDeletingPrefix);
            writeOkResponse();
            continue;
          }
          case RemoteClientItemSpace.CLEAR: { // clear
            requireWriteable();
            is.clear();
            writeOkResponse();
            continue;
          }
          // Items are streamed in batches, each ended by NEXT_ITEMS_GOT_DATA, and the whole reply
          // is closed by the last item and NEXT_ITEMS_NO_MORE_DATA.
          case RemoteClientItemSpace.NEXT_ITEMS: { // send items to the client
            try {
              protocol.readItemMessage(item);
              int pl = (int) protocol.readNumber();
              // pl is a prefix length within item, so it may not exceed the item's length; for
              // example pl 5 on a 3-long item is rejected with an error reply.
              if (pl > item.length())
                throw new Exception(
                    "pl > cu.length: pl=" + pl + " cu.length=" + item.length());
              int maxNoOfItems = (int) protocol.readNumber();
              // Batches continue while the remaining budget is at least 3582: starting at 10000
              // and sending 5000 leaves 5000, so another batch follows; a negative count stops the
              // loop at once. A budget below 3582 sends no batch, only the closing item and
              // NO_MORE_DATA.
              while (maxNoOfItems >= 3582) {
                protocol.reset();
                int count = protocol.writeItemsFrom(is, item, pl, maxNoOfItems);
                if (count < 0)
                  break;
                protocol.writePacket(RemoteClientItemSpace.NEXT_ITEMS_GOT_DATA);
                maxNoOfItems -= count;
              }
              protocol.reset();
              protocol.writeItemMessage(item);
              protocol.writePacket(RemoteClientItemSpace.NEXT_ITEMS_NO_MORE_DATA);
              protocol.flush();
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          // The client may send any number of WRITE_ITEMS batches; only a following FLUSH ends the
          // sequence, and any other opcode is answered with an error reply.
          case RemoteClientItemSpace.WRITE_ITEMS: // receive items from the client
            try {
              requireWriteable();
              for (;;) {
                protocol.readItemsInto(is);
                int newOp = protocol.readPacket();
                if (newOp == RemoteClientItemSpace.WRITE_ITEMS)
                  continue;
                else if (newOp == RemoteClientItemSpace.FLUSH) {
                  protocol.flush();
                  is.flush();
                  writeOkResponse();
                  break;
                } else
                  throw new IOException(
                      "writeItems: bad opcode at end: op=" + newOp);
              }
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          // requireWriteable is outside the try, so on a read-only space this throws out of the
          // loop rather than replying false or an error.
          case RemoteClientItemSpace.COMPARE_AND_SET: { // compare and set
            requireWriteable();
            try {
              // The comparison item is allocated per request and closed by try-with-resources
              // after the reply is written.
              try (Cu ch = Cu.alloc()) {
                protocol.readItemMessage(item);
                boolean hch = protocol.readBoolean();
                // A false flag means no comparison item was sent, and null is passed to
                // compareAndSet.
                if (hch)
                  protocol.readItemMessage(ch);
                boolean zeroLength = protocol.readBoolean();
                boolean doInsert = protocol.readBoolean();
                boolean allOrNothing = protocol.readBoolean();
                long timeOutNanos = protocol.readNumber();
                writeBooleanResponse(
                    is.compareAndSet(
                        item, hch ? ch : null, zeroLength, doInsert,
                        allOrNothing,
                        timeOutNanos));
              }
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          // The reply is the smaller of the server and item space maxima, for example server 5s
          // and space 2s give 2s.
          case RemoteClientItemSpace.COMPARE_AND_SET_MAXIMUM_NANO_SECOND_TIME_OUT: { // compare and set maximum time out
            try {
              long ss = is.getCompareAndSetMaximumNanoSecondTimeOut();
              writeLongResponse(Math.min(getMaximumNanoSecondTimeOut(), ss));
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          // The reply is the larger of the two minima, so together with the maximum the client
          // gets the narrower of both ranges.
          case RemoteClientItemSpace.COMPARE_AND_SET_MINIMUM_NANO_SECOND_TIME_OUT: { // compare and set minimum time out
            try {
              long ss = is.getCompareAndSetMinimumNanoSecondTimeOut();
              writeLongResponse(Math.max(getMinimumNanoSecondTimeOut(), ss));
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          // Stores the transaction manager for later BEGIN, COMMIT, ROLLBACK and isolation
          // requests; before this or GET_NEW_TRANSACTIONAL_ITEM_SPACE it is null and those
          // requests get an error reply.
          case RemoteClientItemSpace.IS_TRANSACTIONAL: { // get transaction manager
            try {
              transactionManager = is.getTransactionManager();
              writeBooleanResponse(transactionManager.getTransactionalItemSpace() != null);
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          case RemoteClientItemSpace.BEGIN: { // begin
            try {
              requireWriteable();
              transactionManager.begin();
              writeOkResponse();
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          case RemoteClientItemSpace.COMMIT: { // commit
            try {
              requireWriteable();
              transactionManager.commit();
              writeOkResponse();
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          case RemoteClientItemSpace.COMMIT_NOT_WAITING_FOR_DURABLE: { // commit(false)
            try {
              requireWriteable();
              transactionManager.commit(false);
              writeOkResponse();
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          case RemoteClientItemSpace.ROLLBACK: { // rollback
            try {
              requireWriteable();
              transactionManager.rollback();
              writeOkResponse();
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          // On success the local item space is replaced, so every later operation on this
          // connection goes to the transactional item space, and its manager replaces the stored
          // one.
          case RemoteClientItemSpace.GET_NEW_TRANSACTIONAL_ITEM_SPACE: { // new transactional item space
            try {
              requireWriteable();
              ItemSpace tis = is.getTransactionManager()
                  .getNewTransactionalItemSpace();
              if (tis != null) {
                is = tis;
                transactionManager = is.getTransactionManager();
              }
              writeBooleanResponse(tis != null);
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          case RemoteClientItemSpace.GET_TRANSACTION_ISOLATION_LEVEL: { // get transaction isolation level
            try {
              requireWriteable();
              // The level is sent as its numeric value; SET_TRANSACTION_ISOLATION_LEVEL below maps
              // a number back with forLevel.
              TransactionIsolationLevel iso = transactionManager.getTransactionIsolationLevel();
              writeLongResponse(iso.getLevel());
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          case RemoteClientItemSpace.SET_TRANSACTION_ISOLATION_LEVEL: { // set transaction isolation level
            try {
              requireWriteable();
              int prec = (int) protocol.readNumber();
              transactionManager.setTransactionIsolationLevel(TransactionIsolationLevel.forLevel(prec));
              writeOkResponse();
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          // Both items are read into separate buffers because getMinDiff compares the two; the
          // second is released once the reply is written.
          case RemoteClientItemSpace.GET_MIN_DIFF: { // min diff
            try {
              try (Cu ch = Cu.alloc()) {
                protocol.readItemMessage(item);
                protocol.readItemMessage(ch);
                writeLongResponse(is.getMinDiff(item, ch));
              }
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          case RemoteClientItemSpace.GET_MAX_DIFF: { // max diff
            try {
              try (Cu ch = Cu.alloc()) {
                protocol.readItemMessage(item);
                protocol.readItemMessage(ch);
                writeLongResponse(is.getMaxDiff(item, ch));
              }
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          case RemoteClientItemSpace.GET_MAX_ITEM_LENGTH: { // max item length
            try {
              writeLongResponse(is.getMaxItemLength());
            } catch (Exception ex) {
              writeErrorResponse(ex);
            }
            continue;
          }
          // Opcodes inside the valid range without a case here also end the connection.
          default:
            throw new RuntimeException(
                "Remote DorsaVo: bad opcode: " + op);
        }
      }
    } catch (java.io.EOFException ex) {
      // An EOFException or SocketException is treated as the client going away and only logged.
      System.out.println("client closed connection at "
          + new java.util.Date());
    } catch (SocketException ex) {
      System.out.println("client closed connection at "
          + new java.util.Date());
    } catch (Throwable ex) {
      // Any other failure, including those thrown by unguarded operations above, is printed and
      // the connection is then closed.
      ex.printStackTrace();
    } finally {
      if (debug)
        System.out
            .println("RemoteItemSpaceServerWorker closing. ItemSpace="
                + itemSpace);
      // Runs on every exit path, including normal CLOSE and the early returns.
      cleanup();
      try {
        // The worker's own item is closed last; errors from closing it are ignored since the
        // connection is already finished.
        item.close();
      } catch (Exception e) {
      }
    }
  }

/**
 * Throw an exception if the item space is not writeable
 * @throws FileNotWriteableException
 */
  private void requireWriteable() throws FileNotWriteableException {
    // The writeable flag is fixed at construction, so every write operation on this connection is
    // refused the same way.
    if (!writeable)
      throw new FileNotWriteableException("ItemSpace " + itemSpaceName + " is not writeable");
  }

  /**
   * @return Maximum compareAndSetNanoTimeout
   */
  long getMaximumNanoSecondTimeOut() {
    // Server-wide bound, combined with the item space's own bound in the timeout replies.
    return server.getCompareAndSetMaximumNanoSecondTimeOut();
  }

  /**
   * @return Minimum compareAndSetNanoTimeout
   */
  long getMinimumNanoSecondTimeOut() {
    return server.getCompareAndSetMinimumNanoSecondTimeOut();
  }

  /**
   * Clean up
   */
  void cleanup() {
    // Each step has its own try so a failure in deregistering does not stop the connection from
    // being closed.
    try {
      server.removeSession(this);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    try {
      // Close failures are ignored because the worker is ending anyway.
      if (connection != null)
        connection.close();
    } catch (IOException e) {
    }
  }

  /**
   * Each helper resets the channel, writes its value and an ack, and flushes, so one call sends
   * one complete reply.
   */
  private void writeLongResponse(long x) throws IOException {
    protocol.reset();
    protocol.writeNumber(x);
    protocol.writeAck();
    protocol.flush();
  }

  private void writeBooleanResponse(boolean x) throws IOException {
    protocol.reset();
    protocol.writeBoolean(x);
    protocol.writeAck();
    protocol.flush();
  }

  private void writeOkResponse() throws IOException {
    protocol.reset();
    protocol.writeAck();
    protocol.flush();
  }

  /**
   * Response to operation error
   * @param ex Exception
   * @throws IOException
   */
  void writeErrorResponse(Exception ex) throws IOException {
    // Carries the item space name and workerId along with the exception, and has no ack, unlike
    // the other response helpers.
    protocol.reset();
    protocol.writeException(ex, itemSpaceName, workerId);
    protocol.flush();
  }

}
