/*
 * Intercepts every write method so the wrapped ItemSpace is never changed through this wrapper,
 * while reads go through the IndirectItemSpace superclass. Depending on throwExceptionOnUpdates,
 * insert, delete, update and deleteSubspace either do nothing or throw IOException, and
 * compareAndSet always throws. isWriteable reports false.
 */
package com.dorsavo;

import java.io.IOException;

/**
 * This class wraps any ItemSpace so that changes made to the ItemSpace through this class
 * are prohibited. Use it to ensure some updates cannot change the content of an ItemSpace.
 */
public class ReadOnlyItemSpace extends IndirectItemSpace {
	/**
	 * False by default, so attempted writes are dropped without any error.
	 */
	private boolean throwExceptionOnUpdates;

	public ReadOnlyItemSpace(ItemSpace base) {
		super(base);
	}

	@Override
	public void insert(Cu cu) throws IOException {
		if (throwExceptionOnUpdates)
			throw new IOException("Attempt to modify a read-only ItemSpace");
	}

	@Override
	public void delete(Cu cu) throws IOException {
		if (throwExceptionOnUpdates)
			throw new IOException("Attempt to modify a read-only ItemSpace");
	}

	@Override
	public void update(Cu cu, int prefixLength, boolean isDeletingPrefix) throws IOException {
		if (throwExceptionOnUpdates)
			throw new IOException("Attempt to modify a read-only ItemSpace");
	}

	@Override
	public void deleteSubspace(Cu cu, boolean isDeletingPrefix) throws IOException {
		if (throwExceptionOnUpdates)
			throw new IOException("Attempt to modify a read-only ItemSpace");
	}

	@Override
	public boolean compareAndSet(Cu key, Cu expectedValue, boolean insert, boolean updateFirstPrefixComponent,
	        boolean updatePrefix, long expirationTimeSeconds) throws IOException {
		// Unlike the other write methods, this one throws whatever throwExceptionOnUpdates is set
		// to.
		throw new IOException("Attempt to modify a read-only ItemSpace");
	}

	@Override
	public boolean isWriteable() {
		return false;
	}

	public boolean isThrowExceptionOnUpdates() {
		return throwExceptionOnUpdates;
	}

	public void setIsThrowingExceptionsOnUpdates(boolean throwExceptionOnUpdates) {
		this.throwExceptionOnUpdates = throwExceptionOnUpdates;
	}
}
