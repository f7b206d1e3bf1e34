/*
 * Every method throws UnsupportedOperationException, so any use fails at runtime. The inner
 * Resource class has no members and serves only as the parameter type of enlistResource and
 * delistResource.
 */
package com.dorsavo;

public class Transaction {
	class Resource {
	}

	public void commit() {
		throw new UnsupportedOperationException();
	}

	public boolean delistResource(Resource xaResource, int flags) {
		throw new UnsupportedOperationException();
	}

	public boolean enlistResource(Resource xaResource) {
		throw new UnsupportedOperationException();
	}

	public int getStatus() {
		throw new UnsupportedOperationException();
	}

	public void registerSynchronization(Synchronization sync) {
		throw new UnsupportedOperationException();
	}

	public void rollback() {
		throw new UnsupportedOperationException();
	}

	public void setRollbackOnly() {
		throw new UnsupportedOperationException();
	}
}
