package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.Cu;
import com.dorsavo.ItemSpace;
import com.dorsavo.ItemSpaceTransactionManager;
import com.dorsavo.Status;
import com.dorsavo.TransactionIsolationLevel;
import com.dorsavo.VolatileItemSpace;
import com.dorsavo.map.db.DorsaVoMap;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An ItemSpace supporting PatternQueries.
 * <p>
 * Each thread modifying the database has its own buffer in which it batches up
 * modifications to pass to the base space as a block instead of individually.
 * Other threads might not see the updates from this thread for up to batchSize
 * mutations, until the buffer is flushed.
 */
public class ThreadedPatternQueryItemSpace extends PatternQueryItemSpace {
	private volatile PatternQuery patternQuery;
	private final DorsaVoMap<Object, Object> patternMap;
	private volatile ItemSpaceTransactionManager transactionManager;
	private volatile boolean closed = false;
	/**
	 * Flush happens once count reaches this value, so with 1 or less every accepted mutation is
	 * applied at once and nothing stays pending between calls.
	 */
	private volatile int batchSize = 1;
	private volatile boolean patternQueryEnabled = true;
	/**
	 * When false, buffered mutations never reach the base space directly; only the query's own
	 * output is written there.
	 */
	private volatile boolean passThrough = true;
	/**
	 * Consulted only when passThrough is false; then mutations the query's filter rejects are not
	 * buffered at all. Written only while every buffer lock is held or during construction.
	 */
	private boolean possibleMatchFiltering = true;

	/**
	 * The class holding a per-thread buffer
	 */
	private class ThreadBuffer {
		/**
		 * A buffer holds only inserts or only deletes, so the whole pending block can be applied
		 * with one union or one difference.
		 */
		private volatile boolean insertMode = true;
		private final VolatileItemSpace pending = new VolatileItemSpace();
		private final DorsaVoMap<Object, Object> pendingMap = new DorsaVoMap<Object, Object>(pending);
		private volatile PatternQuery query;
		/**
		 * Counts accepted mutations, so a repeated item counts twice even if pending holds it
		 * once.
		 */
		private volatile long count = 0;

		private final ReentrantLock lock = new ReentrantLock();

		/** The caller must have a lock on this ThreadBuffer */
		private void flushPending() throws IOException {
			if (count > 0) {
				// The base space is updated before the query runs, so lookups through patternMap,
				// which reads the base space, already see this batch.
				if (passThrough) {
					if (insertMode)
						getBaseSpace().union(pending);
					else
						getBaseSpace().difference(pending);
				}
				// Checked at flush time. The setters flush every buffer before changing state, so
				// a batch is always processed under the settings it was buffered with.
				if (isActive())
					if (query != null) {
						// The buffers' queries share their root maps, so one runs at a time, its stream
						// input pointed at this buffer's block. The query writes directly to the base
						// space on behalf of the current thread
						synchronized (query.getRootMaps()) {
							query.getRootMaps().setRootMapByType(RootMaps.Type.STREAM_INPUT, pendingMap);
							query.execute(patternMap, patternMap, InsertDeleteMode.NONE,
									insertMode ? InsertDeleteMode.INSERT : InsertDeleteMode.DELETE);
						}
					}
			}
			// Clearing must follow execute, because the query reads this block as its stream input
			// through pendingMap.
			pending.clear();
			count = 0;
			pendingBuffers.remove(this);
		}

		/** The caller must have a lock on this ThreadBuffer */
		private void attachQuery(PatternQuery q) throws IOException, SyntaxException {
			// Pending mutations are processed by the query that was in place when they were
			// buffered, before the new one is attached.
			flushPending();
			query = q == null ? null : new PatternQuery(q);
			if (q != null) {
				RootMaps qroot = q.getRootMaps();
				synchronized (qroot) {
					query.compile();
					// The query's stream input is pointed at this buffer's pending items, which
					// flushPending then feeds to the query.
					qroot.setRootMapByType(RootMaps.Type.STREAM_INPUT, pendingMap);
				}
			}
		}

		/** The caller must have a lock on this ThreadBuffer */
		private void discard() {
			// Drops pending items without touching the base space or running the query.
			pending.clear();
			count = 0;
			pendingBuffers.remove(this);
		}

		/** The caller must have a lock on this ThreadBuffer */
		private void bufferMutation(Cu c, boolean insertOrDelete) throws IOException {
			// Switching between insert and delete flushes the block of the old kind first, so
			// inserts and deletes take effect in the order they were made. The gate is held across
			// the flush so no other buffer flushes the opposite kind at the same time.
			if (insertMode != insertOrDelete) {
				modeGate.transition(insertMode);
				try {
					flushPending();
				} finally {
					modeGate.release(insertMode);
				}
			}
			insertMode = insertOrDelete;
			// With passThrough everything is buffered because the base space must get it;
			// otherwise items the query's filter rejects are left out.
			if (passThrough || !possibleMatchFiltering || query.passesFilter(c)) {
				pending.insert(c);
				++count;
				pendingBuffers.add(this);
			}
			// Checked even when the item was filtered out. For example, with batchSize 100 the
			// hundredth accepted insert applies all 100 as one union.
			if (count >= batchSize) {
				modeGate.transition(insertMode);
				try {
					flushPending();
				} finally {
					modeGate.release(insertMode);
				}
			}
		}

		void lockBuffer() {
			lock.lock();
		}

		void unlockBuffer() {
			lock.unlock();
		}
	}

	/**
	 * A synchronization point so that insert and delete modes are not mixed. Every
	 * flush of a buffer first calls transition() to a common mode and then calls
	 * release() after completion. A caller of transition() asking for the other
	 * mode waits until all current users have released, and the last release
	 * switches the mode.
	 */
	private static class ModeGate {
		private volatile boolean mode = true;
		private volatile boolean switching = false;
		private volatile int users = 0;

		/**
		 * A caller whose mode matches, with no switch pending, joins at once. If nobody is inside,
		 * the mode is simply taken over. Otherwise a caller wanting the other mode waits until the
		 * last user releases.
		 */
		synchronized void transition(boolean m) {
			while (switching || m != mode) {
				if (users == 0) {
					mode = m;
					switching = false;
					break;
				}
				// A caller of the current mode waits behind a pending switch instead of cancelling it.
				if (m != mode)
					switching = true;
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			++users;
		}

		synchronized void release(boolean m) {
			--users;
			if (users == 0 && switching) {
				// The last user out during a pending switch flips the mode to the opposite of its
				// own, and notifyAll lets the waiters recheck.
				mode = !m;
			}
			notifyAll();
		}
	}

	private final ModeGate modeGate = new ModeGate();

	/** The ThreadLocal for every thread. */
	private ThreadLocal<ThreadBuffer> threadBuffers = new ThreadLocal<ThreadBuffer>() {
		// Each new buffer is registered in buffers so that lockAll and flushBuffers can reach the
		// buffers of other threads. initialValue runs on a thread's first get().
		protected ThreadBuffer createThreadBuffer() {
			ThreadBuffer ret = new ThreadBuffer();
			buffers.add(ret);
			// A buffer made after setPatternQuery takes the query already in place.
			ret.lockBuffer();
			try {
				ret.attachQuery(patternQuery);
			} catch (IOException | SyntaxException e) {
				throw new RuntimeException(e);
			} finally {
				ret.unlockBuffer();
			}
			return ret;
		}

		protected ThreadBuffer initialValue() {
			return createThreadBuffer();
		}
	};

	/** The list of buffers so that we can flush all of them. */
	private WeakList<ThreadBuffer> buffers = new WeakList<ThreadBuffer>();

	/** Buffers holding pending mutations, kept reachable until they are flushed or discarded. */
	private final Set<ThreadBuffer> pendingBuffers = ConcurrentHashMap.newKeySet();

	/* A simple safe copy-on-write list */
	class WeakList<T> implements Iterable<WeakReference<T>> {
		/**
		 * Weak references keep the list from holding buffers alive. Cleared entries are skipped by
		 * every walk and dropped on the next add.
		 */
		private final AtomicReference<ArrayList<WeakReference<T>>> entries = new AtomicReference<ArrayList<WeakReference<T>>>();

		public WeakList() {
			entries.set(new ArrayList<WeakReference<T>>());
		}

		public void add(T item) {
			ArrayList<WeakReference<T>> newEntries;
			// The list is rebuilt from the current snapshot. The loop retries if another add
			// replaced the list in the meantime, so no concurrent add is lost.
			for (;;) {
				newEntries = new ArrayList<WeakReference<T>>();
				ArrayList<WeakReference<T>> oldEntries = entries.get();
				for (WeakReference<T> e : oldEntries) {
					T o = e.get();
					if (o == null) // do some purging
						continue;
					newEntries.add(new WeakReference<T>(o));
				}
				if (item != null)
					newEntries.add(new WeakReference<T>(item));
				if (entries.compareAndSet(oldEntries, newEntries))
					break;
			}
		}

		@Override
		public Iterator<WeakReference<T>> iterator() {
			return entries.get().iterator();
		}

		/**
		 * A published list is never modified afterwards, so it can be walked while adds continue.
		 * Buffers added later are not in it.
		 */
		ArrayList<WeakReference<T>> snapshot() {
			return entries.get();
		}
	}

	/** Constructs the space over the given base space with the given query map. */
	public ThreadedPatternQueryItemSpace(ItemSpace baseSpace, DorsaVoMap<Object, Object> map) throws SyntaxException {
		super(baseSpace);
		// patternMap is both source and destination of the query in flushPending.
		patternMap = new DorsaVoMap<>(baseSpace);
		setPatternQuery(map);
	}

	/** Constructs the space over the given base space with the given query. */
	public ThreadedPatternQueryItemSpace(ItemSpace baseSpace, PatternQuery query) {
		super(baseSpace);
		patternMap = new DorsaVoMap<>(baseSpace);
		setPatternQuery(query);
	}

	/** This is the "copy constructor". But it does not copy the pending state. */
	private ThreadedPatternQueryItemSpace(ThreadedPatternQueryItemSpace renderSpace, ItemSpace newBaseSpace)
			throws IOException {
		super(newBaseSpace);
		patternMap = new DorsaVoMap<>(newBaseSpace);
		batchSize = renderSpace.batchSize;
		patternQueryEnabled = renderSpace.patternQueryEnabled;
		passThrough = renderSpace.passThrough;
		possibleMatchFiltering = renderSpace.possibleMatchFiltering;
		// The query is copied and compiled again, and its root maps are then copied from the
		// source space. Its buffers start empty.
		setPatternQuery(renderSpace.patternQuery);
		if (renderSpace.patternQuery != null) {
			RootMaps srcRoot = renderSpace.getRootMaps();
			RootMaps dstRoot = getRootMaps();
			dstRoot.copyFrom(srcRoot);
		}
	}

	/**
	 * Set the batching size. Pending changes in all thread buffers are flushed
	 * first. With zero, every change goes to the base table immediately.
	 */
	@Override
	public void setBatchSize(int newBatchSize) {
		// Flushing under all locks keeps any buffer from holding more than the new size when it
		// takes effect. The IOException is rethrown unchecked.
		try {
			ArrayList<WeakReference<ThreadBuffer>> locked = lockAndFlush();
			try {
				batchSize = newBatchSize;
			} finally {
				unlockAll(locked);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int getBatchSize() {
		return batchSize;
	}

	/** Set whether pattern query enabled. */
	@Override
	public void setPatternQueryEnabled(boolean enabled) {
		try {
			ArrayList<WeakReference<ThreadBuffer>> locked = lockAndFlush();
			try {
				patternQueryEnabled = enabled;
			} finally {
				unlockAll(locked);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isPatternQueryEnabled() {
		return patternQueryEnabled;
	}

	@Override
	public void setPassThrough(boolean newPassThrough) {
		try {
			ArrayList<WeakReference<ThreadBuffer>> locked = lockAndFlush();
			try {
				passThrough = newPassThrough;
			} finally {
				unlockAll(locked);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isPassThrough() {
		return passThrough;
	}

	public void setPossibleMatchFiltering(boolean pmf) {
		try {
			ArrayList<WeakReference<ThreadBuffer>> locked = lockAndFlush();
			try {
				possibleMatchFiltering = pmf;
			} finally {
				unlockAll(locked);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isPossibleMatchFiltering() {
		return possibleMatchFiltering;
	}

	/**
	 * Set the query. Pending changes in all thread buffers are flushed first. A
	 * null argument clears the query.
	 */
	@Override
	public void setPatternQuery(PatternQuery map) {
		// Makes sure the calling thread's buffer exists and is registered
		threadBuffers.get();
		try {
			ArrayList<WeakReference<ThreadBuffer>> locked = lockAndFlush();
			try {
				// A query with nothing in its patterns, such as new PatternQuery(), clears the query.
				if (map != null && map.getSteps().stream().allMatch(step -> step.fromState.getRoot().isLeaf()))
					map = null;
				if (map != null) {
					// Compiling and root binding act on the copy.
					map = new PatternQuery(map);
					map.compile();
					// A query without a stream input could never see the buffered mutations.
					if (!map.getRootMaps().isReferenced(RootMaps.Type.STREAM_INPUT))
						throw new RuntimeException("System query is missing a stream input");
				}
				patternQuery = map;
				for (WeakReference<ThreadBuffer> bufRef : buffers) {
					ThreadBuffer buf = bufRef.get();
					if (buf != null) {
						try {
							buf.attachQuery(map);
						} catch (IOException | SyntaxException e) {
							throw new RuntimeException(e);
						}
					}
				}
			} catch (SyntaxException | RuntimeException e) {
				e.printStackTrace();
			} finally {
				unlockAll(locked);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void setPatternQuery(DorsaVoMap<Object, Object> map) throws SyntaxException {
		setPatternQuery(map == null ? null : new PatternQuery(map));
	}

	@Override
	public PatternQuery getPatternQuery() {
		return patternQuery;
	}

	/**
	 * Requires a query to be set.
	 */
	@Override
	public RootMaps getRootMaps() {
		return getPatternQuery().getRootMaps();
	}

	/**
	 * The root maps belong to the query, so this setter has no effect.
	 */
	@Override
	public void setRootMaps(RootMaps rootMaps) {
	}

	private boolean isActive() {
		return patternQuery != null && patternQueryEnabled;
	}

	/**
	 * This is the one and only place where the mutations are buffered. When the
	 * buffer reaches its threshold, the query is executed. The caller must have a
	 * lock on buf.
	 */
	private void bufferMutation(Cu c, boolean isInsert) throws IOException {
		ThreadBuffer buf = threadBuffers.get();
		buf.bufferMutation(c, isInsert);
	}

	@Override
	public int move(Cu c, int prefixLength, boolean inclusive, boolean forward, boolean locate) throws IOException {
		// Flushing all buffers and holding their locks during the base move lets a read see every
		// thread's pending mutations. With batchSize below 1 nothing is ever pending, so the locks
		// are skipped.
		if (isActive() && batchSize >= 1) {
			ArrayList<WeakReference<ThreadBuffer>> locked = lockAndFlush();
			try {
				return getBaseSpace().move(c, prefixLength, inclusive, forward, locate);
			} finally {
				unlockAll(locked);
			}
		} else
			return getBaseSpace().move(c, prefixLength, inclusive, forward, locate);
	}

	@Override
	public void insert(Cu c) throws IOException {
		if (closed)
			throw new IOException("PatternQueryItemSpace is closed");
		// When the space is inactive and passThrough is false, the mutation is ignored.
		if (isActive()) {
			try {
				lockThreadBuffer();
				bufferMutation(c, true);
			} finally {
				unlockThreadBuffer();
			}
		} else if (passThrough)
			getBaseSpace().insert(c);
	}

	@Override
	public void delete(Cu c) throws IOException {
		if (closed)
			throw new IOException("PatternQueryItemSpace is closed");
		if (isActive()) {
			try {
				lockThreadBuffer();
				bufferMutation(c, false);
			} finally {
				unlockThreadBuffer();
			}
		} else if (passThrough)
			getBaseSpace().delete(c);
	}

	/**
	 * Deletes the items inside the subspace given by c, and the item c itself if
	 * isDeletingPrefix is true.
	 * 
	 * @param c the specification by Cu of items to be deleted.
	 * @throws IOException
	 */
	@Override
	public void deleteSubspace(Cu c, boolean isDeletingPrefix) throws IOException {
		if (closed)
			throw new IOException("PatternQueryItemSpace is closed");
		if (isActive()) {
			try {
				lockThreadBuffer();
				deleteSubspaceEntries(c, isDeletingPrefix);
			} finally {
				unlockThreadBuffer();
			}
		} else if (passThrough) {
			getBaseSpace().deleteSubspace(c, isDeletingPrefix);
		}
	}

	private void deleteSubspaceEntries(Cu c, boolean isDeletingPrefix) throws IOException {
		// m starts at c, and each item reached with c's first sl characters in place is buffered
		// as a delete.
		try (Cu m = Cu.alloc(c)) {
			if (isDeletingPrefix)
				bufferMutation(m, false);
			int sl = c.length();
			while (next(m, sl)) {
				bufferMutation(m, false);
			}
		}
	}

	/**
	 * Deletes the subspace given by the first prefixLength characters of c and then
	 * inserts c. The whole update is buffered.
	 * 
	 * @param c         the full item to insert; its prefix selects the subspace
	 *                  to delete
	 * @param prefixLength the length of the prefix of c whose subspace is deleted.
	 * @param isDeletingPrefix whether the prefix item itself is deleted too
	 * @throws IOException
	 */
	@Override
	public void update(Cu c, int prefixLength, boolean isDeletingPrefix) throws IOException {
		if (closed)
			throw new IOException("PatternQueryItemSpace is closed");
		if (isActive()) {
			try {
				lockThreadBuffer();
				try (Cu m = Cu.alloc(c)) {
					// For example, with a c of length 20 and prefixLength 8, the subspace under the
					// first 8 characters is deleted and then c is inserted. The switch to insert
					// mode flushes the deletes first, so the insert is not undone by them.
					m.setLength(prefixLength);
					deleteSubspaceEntries(m, isDeletingPrefix);
				}
				bufferMutation(c, true);
			} finally {
				unlockThreadBuffer();
			}
		} else if (passThrough)
			getBaseSpace().update(c, prefixLength, isDeletingPrefix);
	}

	@Override
	public void commit() throws IOException {
		if (closed)
			throw new IOException("PatternQueryItemSpace is closed");
		// This must flush any pending insert/delete requests from all the threads
		// otherwise the user can't be sure that the data was committed.
		ArrayList<WeakReference<ThreadBuffer>> locked = lockAndFlush();
		try {
			getBaseSpace().commit();
		} finally {
			unlockAll(locked);
		}
	}

	@Override
	public void rollback() throws IOException {
		if (closed)
			throw new IOException("PatternQueryItemSpace is closed");
		ArrayList<WeakReference<ThreadBuffer>> locked = lockAndFlush();
		try {
			discardAll(locked);
			getBaseSpace().rollback();
		} finally {
			unlockAll(locked);
		}
	}

	/**
	 * Flushes the buffers of all threads and then the base space.
	 */
	@Override
	public void flush() throws IOException {
		if (closed)
			throw new IOException("PatternQueryItemSpace is closed");
		ArrayList<WeakReference<ThreadBuffer>> locked = lockAndFlush();
		try {
			getBaseSpace().flush();
		} finally {
			unlockAll(locked);
		}
	}

	@Override
	public void close() throws IOException {
		if (isClosed())
			return;
		// Set first so that new mutations are refused while the remaining buffers are flushed. The
		// base space is not closed here.
		closed = true;
		unlockAll(lockAndFlush());
	}

	@Override
	public void forceOut() throws IOException {
		flush();
	}

	@Override
	public void clearBuffer() {
	}

	/**
	 * This only flushes the current thread's buffer.
	 */
	private void flushThreadBuffer() throws IOException {
		try {
			lockThreadBuffer();
			threadBuffers.get().flushPending();
		} finally {
			unlockThreadBuffer();
		}
	}

	/**
	 * This only discards the current thread's buffer.
	 */
	private void discardThreadBuffer() {
		try {
			lockThreadBuffer();
			threadBuffers.get().discard();
		} finally {
			unlockThreadBuffer();
		}
	}

	private void lockThreadBuffer() {
		threadBuffers.get().lockBuffer();
	}

	private void unlockThreadBuffer() {
		threadBuffers.get().unlockBuffer();
	}

	private ArrayList<WeakReference<ThreadBuffer>> lockAll() {
		// Only buffers registered before the snapshot is taken are locked.
		ArrayList<WeakReference<ThreadBuffer>> locked = buffers.snapshot();
		for (int i = 0; i < locked.size(); ++i) {
			ThreadBuffer buf = locked.get(i).get();
			if (buf != null)
				buf.lockBuffer();
		}
		return locked;
	}

	private ArrayList<WeakReference<ThreadBuffer>> lockAndFlush() throws IOException {
		// Locks the buffers of all the threads and flushes their pending mutations.
		ArrayList<WeakReference<ThreadBuffer>> locked = lockAll();
		try {
			flushBuffers(locked);
		} catch (IOException | RuntimeException | Error e) {
			unlockAll(locked);
			throw e;
		}
		return locked;
	}

	private void flushBuffers(ArrayList<WeakReference<ThreadBuffer>> locked) throws IOException {
		for (int i = 0; i < locked.size(); ++i) {
			ThreadBuffer buf = locked.get(i).get();
			if (buf != null)
				buf.flushPending();
		}
	}

	private void unlockAll(ArrayList<WeakReference<ThreadBuffer>> locked) {
		for (int i = 0; i < locked.size(); ++i) {
			ThreadBuffer buf = locked.get(i).get();
			if (buf != null)
				buf.unlockBuffer();
		}
	}

	private void discardAll(ArrayList<WeakReference<ThreadBuffer>> locked) {
		for (int i = 0; i < locked.size(); ++i) {
			ThreadBuffer buf = locked.get(i).get();
			if (buf != null)
				buf.discard();
		}
	}

	@Override
	public synchronized ItemSpaceTransactionManager getTransactionManager() {
		if (isClosed())
			throw new RuntimeException("PatternQueryItemSpace is closed");
		// Created lazily, once per space, under the method's monitor.
		if (transactionManager == null) {
			ItemSpaceTransactionManager baseManager = getBaseSpace().getTransactionManager();
			transactionManager = new PatternTransactionManager(baseManager, this);
		}
		return transactionManager;
	}

	private class PatternTransactionManager extends ItemSpaceTransactionManager {
		private final ItemSpaceTransactionManager baseManager;
		private final ThreadedPatternQueryItemSpace renderSpace;

		PatternTransactionManager(ItemSpaceTransactionManager baseManager, ThreadedPatternQueryItemSpace renderSpace) {
			this.baseManager = baseManager;
			Objects.nonNull(baseManager);
			this.renderSpace = renderSpace;
			Objects.nonNull(renderSpace);
		}

		@Override
		public ItemSpace getTransactionalItemSpace() throws IOException {
			return renderSpace;
		}

		@Override
		public ItemSpace getNewTransactionalItemSpace() throws IOException {
			// Each call wraps a new base transactional space in a fresh space with the same
			// settings and query and empty buffers.
			ItemSpace trainsactionalBaseSpace = baseManager.getNewTransactionalItemSpace();
			return new ThreadedPatternQueryItemSpace(renderSpace, trainsactionalBaseSpace);
		}

		@Override
		public void setTransactionIsolationLevel(TransactionIsolationLevel isolationLevel) {
			baseManager.setTransactionIsolationLevel(isolationLevel);
		}

		@Override
		public TransactionIsolationLevel getTransactionIsolationLevel() {
			return baseManager.getTransactionIsolationLevel();
		}

		@Override
		public void begin() {
			try {
				// Only the calling thread's buffer is flushed, so its earlier mutations reach the
				// base space before the transaction starts.
				renderSpace.flushThreadBuffer();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			baseManager.begin();
		}

		@Override
		public void commit() {
			try {
				// The calling thread's buffered mutations must reach the base space before its
				// commit, or they would be left out of it.
				renderSpace.flushThreadBuffer();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			baseManager.commit();

		}

		@Override
		public void commit(boolean eventually) {
			try {
				renderSpace.flushThreadBuffer();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			baseManager.commit(eventually);
		}

		@Override
		public void rollback() {
			// Only the calling thread's pending items are dropped.
			renderSpace.discardThreadBuffer();
			baseManager.rollback();
		}

		@Override
		public Status getStatus() {
			return baseManager.getStatus();
		}

		@Override
		public void dumpLocks(PrintStream out) {
			baseManager.dumpLocks(out);
		}

		@Override
		public void checkConsistency(PrintStream out) {
			baseManager.checkConsistency(out);
		}
	}
}
