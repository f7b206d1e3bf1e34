/*
 * Intercepts writes to a base item space and collects the tuples that pass the pattern query's
 * filter into a volatile buffer space. It runs the query over each batch, and the results go
 * through a map on the base space. Each batch holds only inserts or only deletes; a change of
 * direction, an oversized batch, a move, commit, flush, close or settings change forces the
 * pending batch out first. Writes can also continue to the base space (pass-through). bufferLock
 * serialises buffering and flushing, and in atomic mode whole operations. A wrapping transaction
 * manager forces out or discards the buffer at transaction boundaries.
 */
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
import java.util.Objects;

/**
 * ItemSpace that buffers inserted and deleted tuples and feeds them
 * in batches to a PatternQuery, optionally passing them through
 * to the base space.
 */
public class SimplePatternQueryItemSpace extends PatternQueryItemSpace
{
	private final ItemSpace bufferSpace;
	private final DorsaVoMap<Object, Object> resultMap;
	private final Object bufferLock;
	/**
	 * Number of tuples in bufferSpace not yet run through the query; forceOut and clearBuffer
	 * reset it to 0.
	 */
	private volatile long bufferedCount;
	private volatile PatternQuery patternQuery;
	private volatile boolean patternQueryEnabled;
	/**
	 * Direction of the current batch: true while the buffer holds inserts, false for deletes;
	 * forceOut turns it into the query's INSERT or DELETE mode.
	 */
	private volatile boolean insertMode;
	private volatile int batchSize;
	private volatile boolean atomic;
	private volatile boolean flushOnMove;
	/**
	 * Built lazily by getTransactionManager.
	 */
	private volatile ItemSpaceTransactionManager mgr;
	private DorsaVoMap<Object, Object> streamInputMap;
	private volatile boolean passThrough = false;

	/**
	 * Creates a SimplePatternQueryItemSpace over a baseSpace with a PatternQuery
	 * @throws com.jaltalio.parsing.SyntaxException
	 */
	public SimplePatternQueryItemSpace(ItemSpace baseSpace, PatternQuery patternQuery) throws SyntaxException
	{
		super(baseSpace);
		Objects.nonNull(baseSpace);
		bufferSpace = new VolatileItemSpace();
		// the stream input map views the buffered tuples
		streamInputMap = new DorsaVoMap<Object, Object>(bufferSpace);
		// Query results are written through this map, so they go into the base space.
		resultMap = new DorsaVoMap<Object, Object>(baseSpace);
		// bufferLock and streamInputMap must exist before setPatternQuery, which synchronizes on the
		// lock and binds the stream map.
		bufferLock = new Object();
		bufferedCount = 0;
		batchSize = 100;
		atomic = true;
		flushOnMove = true;
		patternQueryEnabled = true;
		passThrough = true;
		// Copies and compiles the query; a failed compile leaves the query disabled instead of
		// throwing.
		setPatternQuery(patternQuery);
	}
	
	/**
	 * Creates a SimplePatternQueryItemSpace over a baseSpace with a query definition map
	 * 
	 */
	public SimplePatternQueryItemSpace(ItemSpace baseSpace, ItemSpace inputSpace, DorsaVoMap<Object, Object> queryDefinitionMap) throws IOException, SyntaxException
	{
		this(baseSpace, new PatternQuery(queryDefinitionMap));
	}
	
	/**
	 * Create a copy of a SimplePatternQueryItemSpace with another baseItemSpace
	 */
	public SimplePatternQueryItemSpace(
				SimplePatternQueryItemSpace original, 
				ItemSpace newBaseItemSpace) throws IOException, SyntaxException
	{
		// Delegates to the main constructor, which compiles its own query from the original's,
		// then overwrites the defaults with the original's settings.
		this(newBaseItemSpace, original.patternQuery);
		this.batchSize = original.batchSize;
		this.atomic = original.atomic;
		this.flushOnMove = original.flushOnMove;
		this.patternQueryEnabled = original.patternQueryEnabled;
		this.passThrough = original.passThrough;
		if (original.getPatternQuery() != null)
		{
			// Takes over the original's symbol bindings; setRootMaps then binds the stream input
			// symbols to this instance's buffer map.
			RootMaps rootMaps = original.getRootMaps();
			setRootMaps(rootMaps);
		}
	}

	public RootMaps getRootMaps()
	{
		// Binds every stream input symbol to this instance's buffer map before returning, so
		// callers see the buffer as the stream input.
		RootMaps rootMaps = getPatternQuery().getRootMaps();
		rootMaps.setRootMapByType(RootMaps.Type.STREAM_INPUT, streamInputMap);
		return rootMaps;
	}

	public void setRootMaps(RootMaps rootMaps)
	{
		PatternQuery pq = getPatternQuery();
		rootMaps.setRootMapByType(RootMaps.Type.STREAM_INPUT, streamInputMap);
		pq.setRootMaps(rootMaps);
	}

	/**
	 * Clear the buffer space and the buffered count
	 */
	public void clearBuffer()
	{
		synchronized (bufferLock)
		{
			try
			{
				// Buffered tuples are dropped without being passed to the query.
				bufferSpace.clear();
			}
			catch (IOException unlikely) { }
			bufferedCount = 0;
		}
	}
	
	/**
	 * In atomic mode, operations are performed while holding the buffer lock.
	 */
	public void setAtomic(boolean atomic)
	{
		this.atomic = atomic;
	}
	/**
	 * Returns true if atomic mode is active. 
	 * @see setAtomic
	 */
	public boolean isAtomic()
	{
		return atomic;
	}	
	
	/**
	 * Activates or deactivate the pattern query mechanism, after forcing out the buffer
	 */
	public void setPatternQueryEnabled(boolean patternQueryEnabled)
	{
		synchronized(bufferLock)
		{
			// Flushing first means the pending batch is processed under the old setting; once
			// disabled, forceOut and bufferTuple return at once.
			forceOut();
			this.patternQueryEnabled = patternQueryEnabled;
		}
	}
	/** @see setPatternQueryEnabled */
	public boolean isPatternQueryEnabled()
	{
		return patternQueryEnabled;
	}	
	
	/**
	 * Activates or deactivate the pass through writing to baseSpace, after forcing out the buffer.
	 */
	public void setPassThrough(boolean passThrough)
	{
		synchronized(bufferLock)
		{
			forceOut();
			this.passThrough = passThrough;
		}
	}
	/** @see setPassThrough */
	public boolean isPassThrough()
	{
		return passThrough;
	}	
	
	/**
	 * Set the number of tuples buffered before the force out of the buffer.
	 * This operation forces a flush before switching the batch size.
	 */
	public void setBatchSize(int batchSize)
	{
		synchronized(bufferLock)
		{
			forceOut();
			this.batchSize = batchSize;
		}
	}
	/** @see setBatchSize */
	public int getBatchSize()
	{
		return batchSize;
	}

	public void setPatternQuery(DorsaVoMap<Object, Object> streamQueryMap) throws IOException, SyntaxException
	{
		// A null map becomes a null query, which the overload below ignores.
		setPatternQuery(( streamQueryMap == null ? null : new PatternQuery(streamQueryMap)));
	}

	/** Set a new pattern query for the SimplePatternQueryItemSpace.
	 */
	public void setPatternQuery(PatternQuery patternQuery)
	{
		synchronized(bufferLock)
		{
			// A null argument leaves the current query and its enabled state unchanged.
			if(patternQuery != null )
			{
				this.patternQuery = new PatternQuery(patternQuery);
			try
			{
			this.patternQuery.compile();
			
			RootMaps rootMaps = this.patternQuery.getRootMaps();
			// A query with no STREAM_INPUT symbol has nowhere to read the buffered tuples from, so
			// it is rejected and handled by the catch below.
			if(!rootMaps.isReferenced(RootMaps.Type.STREAM_INPUT))
				throw new RuntimeException("System query is missing a stream input");					
			rootMaps.setRootMapByType(RootMaps.Type.STREAM_INPUT, streamInputMap);
			}
			catch(RuntimeException compileEx)
			{
				// Compile or binding failures are printed and disable the query; Java monitors are
				// reentrant, so re-entering bufferLock here does not block.
				setPatternQueryEnabled(false);
				compileEx.printStackTrace();
			}
			catch (SyntaxException ex)
			{
				setPatternQueryEnabled(false);
				ex.printStackTrace();
			}
			
			}
		}
	}
	
	public PatternQuery getPatternQuery()
	{
		return this.patternQuery;
	}
	
	private boolean isPatternQueryActive()
	{
		// Writes are buffered only when this is true; otherwise they go straight to the base
		// space.
		return patternQuery != null && patternQueryEnabled;
	}

	public int move(Cu cursor, int prefixLength, 
			boolean inclusive, boolean forward, boolean locate) throws IOException
	{
		// Pending tuples are processed before reading, so the query's results are already in the
		// base space when the cursor moves.
		if (flushOnMove)
			forceOut();
		if (atomic)
			synchronized (bufferLock)
		{
			return getBaseSpace().move(cursor, prefixLength, inclusive, forward, locate);
		}
		else
			return getBaseSpace().move(cursor, prefixLength, inclusive, forward, locate);
	}


	/**
	 * In atomic mode the caller holds bufferLock across both the buffering and the base write, so
	 * other threads using the lock see them as one step.
	 */
	private void bufferInsert(Cu cursor) throws IOException
	{
		bufferTuple(cursor, true);
		if (passThrough)
			getBaseSpace().insert(cursor);
	}
	
	public void insert(Cu cursor) throws IOException
	{
		// When the query is inactive, inserts reach the base space regardless of passThrough.
		if (isPatternQueryActive())
		{
			if (atomic)
				synchronized (this.bufferLock)
			{
				bufferInsert(cursor);
			}
			else
				bufferInsert(cursor);
		}
		else
			getBaseSpace().insert(cursor);
	}

	
	private void bufferDelete(Cu cursor) throws IOException
	{
		bufferTuple(cursor, false);
		if (passThrough)
			getBaseSpace().delete(cursor);
	}
	
	public void delete(Cu cursor) throws IOException
	{
		// When the query is inactive, deletes still depend on passThrough, so with pass-through
		// off the delete is not applied.
		if (isPatternQueryActive())
		{
			if (atomic)
				synchronized (bufferLock)
			{
				bufferDelete(cursor);
			}
			else
				bufferDelete(cursor);
		}
		else
			if (passThrough)
				getBaseSpace().delete(cursor);
	}

	private void deleteSubspaceBuffered(Cu subspace, boolean isDeletingPrefix) throws IOException
	{
		try(Cu spaceCursor = Cu.alloc(subspace))
		{
			// When the prefix itself is deleted, it is buffered as well; then every tuple that
			// next finds under the subspace's prefix is buffered as a delete.
			if (isDeletingPrefix)
				bufferTuple(spaceCursor, false);
			int subSpaceLength = subspace.length();
			while (next(spaceCursor, subSpaceLength))
				bufferTuple(spaceCursor, false);
		}
		// The delete batch is processed while the tuples still exist in the base space, before the
		// base deletion below removes them.
		forceOut();
		if (passThrough)
			getBaseSpace().deleteSubspace(subspace, isDeletingPrefix);
	}
	
	public void deleteSubspace(Cu subspace, boolean isDeletingPrefix) throws IOException
	{
		if (isPatternQueryActive())
		{
			if (atomic)
				synchronized (bufferLock)
			{
				deleteSubspaceBuffered(subspace, isDeletingPrefix);
			}
			else
				deleteSubspaceBuffered(subspace, isDeletingPrefix);
		}
		else if (passThrough)
			getBaseSpace().deleteSubspace(subspace, isDeletingPrefix);
	}

	private void updateBuffered(Cu cursor, int prefixLength, boolean isDeletingPrefix) throws IOException
	{
		// An update is handled as a deletion of the subspace formed by the cursor's first
		// prefixLength units, followed by an insert of the cursor. For example, prefixLength 2
		// deletes everything under those two leading units before the new tuple is buffered.
		try (Cu subspace = Cu.alloc(cursor).setLength(prefixLength))
		{
			deleteSubspaceBuffered(subspace, isDeletingPrefix);
			bufferInsert(cursor);
		}
	}
	
	public void update(Cu cursor, int prefixLength, boolean isDeletingPrefix)	throws IOException
	{
		if (isPatternQueryActive())
		{
			if (atomic)
			synchronized (bufferLock)
			{
				updateBuffered(cursor, prefixLength, isDeletingPrefix);
			}
			else
				updateBuffered(cursor, prefixLength, isDeletingPrefix);
		}
		else if (passThrough)
			getBaseSpace().update(cursor, prefixLength, isDeletingPrefix);
	}	

	private void bufferTuple(Cu cursor, boolean insert) throws IOException
	{
		if (!patternQueryEnabled)
			return;
		synchronized (bufferLock)
		{
			// A switch between insert and delete flushes the previous batch, so each batch has one
			// direction. The size test runs before adding: with batchSize 100 the buffer reaches
			// 101 tuples, and the 102nd call forces it out.
			if (insertMode != insert || bufferedCount > batchSize)
				forceOut();
			insertMode = insert;
			// Tuples the filter rejects are neither buffered nor counted, though they still set
			// insertMode and can trigger a flush.
			if (patternQuery.passesFilter(cursor))
			{
				bufferSpace.insert(cursor);
				bufferedCount++;
			}
		}
	}

	public void forceOut()
	{
		
		// Without an enabled query nothing runs, and any buffered tuples stay where they are.
		if (patternQuery == null || !patternQueryEnabled)
			return;
		synchronized (bufferLock)
		{
			if (bufferedCount > 0)
			{
				// Runs the query over the whole buffer, passing resultMap (on the base space) for
				// both map arguments and the batch's direction as the last mode.
				patternQuery.execute(resultMap, resultMap,
					InsertDeleteMode.NONE, 
					insertMode ? InsertDeleteMode.INSERT : InsertDeleteMode.DELETE);
				try
				{
					bufferSpace.clear();
				}
				catch (IOException itsGone)
				{
					itsGone.printStackTrace();
				}
				// The count is reset even if clearing the buffer throws.
				bufferedCount = 0;
			}
		}
	}	

	public void commit() throws IOException
	{
		synchronized(bufferLock)
		{
			// Derived results are written before the base commit so they are included in it.
			forceOut();
			getBaseSpace().commit();
				
		}
	}

	public void rollback() throws IOException
	{
		synchronized(bufferLock)
		{
			// Buffered, unprocessed tuples are discarded instead of being run through the query.
			clearBuffer();
			getBaseSpace().rollback();
		}
	}

	public void flush() throws IOException
	{
		synchronized(bufferLock)
		{
			forceOut();
			getBaseSpace().flush();
		}
	}

	public void close() throws IOException
	{
		synchronized(bufferLock)
		{
			forceOut();
			getBaseSpace().close();
		}
	}
	
	@Override
	public ItemSpaceTransactionManager getTransactionManager()
	{
		// Built once, on the first call, around the base space's manager.
		if (mgr == null)
		{
			ItemSpaceTransactionManager baseMgr = 
					getBaseSpace().getTransactionManager();
			mgr = new PatternTransactionManager(baseMgr, this);
		}
		return mgr;
	}

	private class PatternTransactionManager 
				extends ItemSpaceTransactionManager 
	{
		final ItemSpaceTransactionManager baseMgr;
		final SimplePatternQueryItemSpace owner;
		PatternTransactionManager(
					ItemSpaceTransactionManager baseMgr,
					SimplePatternQueryItemSpace owner)
		{
			this.baseMgr = baseMgr;
			Objects.nonNull(baseMgr);
			this.owner = owner;
			Objects.nonNull(owner);
		}
		
		/**
		 * The current transactional space is this wrapper itself.
		 */
		public ItemSpace getTransactionalItemSpace() throws IOException
		{
			return owner;
		}
				
		public ItemSpace getNewTransactionalItemSpace() throws IOException
		{
			try
			{
				// Each new base transactional space gets its own wrapper, copied from this one
				// with its query and settings.
				ItemSpace baseSpace = baseMgr.getNewTransactionalItemSpace();
				return new SimplePatternQueryItemSpace(owner, baseSpace);
			}
			catch (SyntaxException e)
			{
				// Query syntax errors from the copy are rethrown as IOException to fit the method
				// signature.
				throw new IOException(e);
			}
		}
		
		public void setTransactionIsolationLevel(
				TransactionIsolationLevel isolationLevel)
		{
			baseMgr.setTransactionIsolationLevel(isolationLevel);
		}

		public TransactionIsolationLevel getTransactionIsolationLevel()
		{
			return baseMgr.getTransactionIsolationLevel();
		}

		public void commit()
		{
			// Each transaction boundary first pushes the pending batch through the query.
			owner.forceOut();
			baseMgr.commit();
		}

		public void commit(boolean releaseTransactionLocks)
		{
			owner.forceOut();
			baseMgr.commit(releaseTransactionLocks);
		}

		public void begin()
		{
			owner.forceOut();
			baseMgr.begin();
		}

		public void rollback()
		{
			try
			{
				// Discards the buffer through the owner's rollback before delegating to the base
				// manager.
				owner.rollback();
			}
			catch (IOException wontHappen)
			{
				throw new RuntimeException(wontHappen);
			}
			baseMgr.rollback();
		}

		public Status getStatus()
		{
			return baseMgr.getStatus();
		}

		public void dumpLocks(PrintStream out)
		{
			baseMgr.dumpLocks(out);
		}

		public void checkConsistency(PrintStream out)
		{
			baseMgr.checkConsistency(out);
		}
	}
}
