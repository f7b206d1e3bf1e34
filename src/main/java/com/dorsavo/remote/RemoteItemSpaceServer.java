package com.dorsavo.remote;

import com.dorsavo.ItemSpace;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The remote item space server: accepts client connections on its own thread
 * and runs a {@link RemoteItemSpaceWorker} for each, on the database that the
 * connection's URL path names. The worker checks the user's password and
 * access, and answers the client with the result.
 */
public class RemoteItemSpaceServer extends Thread {
  final MetaData metaData;
  final SocketAcceptor acceptor;
  /** The path of the server's URL; request paths below it name a database. */
  final String urlPath;
  final String serverName;
  final boolean writeable;
  final Set<RemoteItemSpaceWorker> sessions = new HashSet<>();
  int workerCount;

  /**
   * Starts accepting connections at once.
   * 
   * @param metaData   the server's users, grants and databases
   * @param acceptor   the listening socket
   * @param urlPath    the path of the server's URL
   * @param serverName the name shown in the thread name
   * @param writeable  false to serve every database read-only
   */
  public RemoteItemSpaceServer(MetaData metaData, SocketAcceptor acceptor,
      String urlPath, String serverName, boolean writeable) {
    super("RemoteItemSpaceServer " + serverName);
    this.metaData = metaData;
    this.acceptor = acceptor;
    this.urlPath = urlPath == null ? "" : urlPath;
    this.serverName = serverName;
    this.writeable = writeable;
    // It serves as long as the program that started it runs; its workers inherit this.
    setDaemon(true);
    start();
  }

  @Override
  public void run() {
    while (true) {
      try {
        Connection connection = acceptor.accept();
        // "/org/db" under a server path "/remote" arrives as "/remote/org/db".
        String pathInfo = connection.getRequestUrlPath();
        String prefix = urlPath.endsWith("/")
            ? urlPath.substring(0, urlPath.length() - 1) : urlPath;
        if (pathInfo.startsWith(prefix + "/"))
          pathInfo = pathInfo.substring(prefix.length());
        String itemSpaceName = MetaData.getItemSpaceNameFromPathInfo(pathInfo);
        ItemSpaceAccessPermissions permissions = connection.getItemSpaceAccessPermissions();
        RemoteItemSpaceWorker worker;
        synchronized (this) {
          // A path naming no database is answered by the worker's lookup.
          worker = new RemoteItemSpaceWorker(this, metaData,
              connection.getConnectedInputStream(), connection.getConnectedOutputStream(),
              connection.getCloseable(), false, ++workerCount,
              itemSpaceName == null ? pathInfo : itemSpaceName,
              connection.getHeader(), connection.getAuthority(), pathInfo, null,
              permissions, writeable && permissions.isWrite());
          sessions.add(worker);
        }
        worker.start();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /** Called by a worker as it ends; a second call for the same worker does nothing. */
  synchronized void removeSession(RemoteItemSpaceWorker worker) {
    sessions.remove(worker);
  }

  /** The server sets no bound of its own on a compare-and-set's wait. */
  long getCompareAndSetMinimumNanoSecondTimeOut() {
    return ItemSpace.DEFAULT_MINIMUM_CAS_TIMEOUT;
  }

  long getCompareAndSetMaximumNanoSecondTimeOut() {
    return ItemSpace.DEFAULT_MAXIMUM_CAS_TIMEOUT;
  }
}
