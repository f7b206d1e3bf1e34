/*
 * Runs as a thread that keeps accepting connections from acceptor and starts a daemon Worker
 * thread for each one, numbered from 0. Each worker is recorded in the workers map. The worker
 * asks the Authorizer to check the connection's Authority. If that check or the authority lookup
 * throws, the worker removes itself from the map and closes the connection.
 */
package com.dorsavo.remote;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

class ReflectorFrontEnd extends Thread {
	String threadName;
	Authorizer authorizer;
	SocketAcceptor acceptor;
	Map<Worker, Integer> workers;

	public static abstract class Authorizer {
		public abstract void checkIsValid(Authority backEndAuthority) throws RemoteItemSpaceException;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(threadName);
		int workerNum = 0;
		// The loop has no exit; an exception from accept or worker start-up is printed and the
		// next accept follows.
		while (true) try {
			Connection conn = acceptor.accept();
			System.out.println("front end accepted backend");
			Worker worker = new Worker(conn, workerNum);
			// Synchronized on this, the same lock removeWorker holds, so adding and removing
			// workers never overlap.
			synchronized(this) {workers.put(worker, workerNum);}  // removed in removeWorker
			worker.setDaemon(true);
			worker.start();
			++workerNum;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	synchronized void removeWorker(Worker worker) { workers.remove(worker); }

	class Worker extends Thread {
		private final Connection connection;

		Worker(Connection connection, int workerNum) {
			this.connection = connection;
			setName(threadName + " worker[" + workerNum + "]");
		}

		@Override
		public void run() {
			Authority backAuthority;
			try {
				backAuthority = connection.getAuthority();
				authorizer.checkIsValid(backAuthority);
			} catch (Exception e) {
				e.printStackTrace();
				disconnect();
			}
		}

		void disconnect() {
			try {
				removeWorker(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Closeable c = connection.getCloseable();
				if (c != null) c.close();
			} catch (IOException e2) { }
		}
	}
}
