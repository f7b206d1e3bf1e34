package com.dorsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltalio.io.NormalRandomAccessFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Test;

public class StorageEngineTest {

	private static int ioThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().equals("DorsaVo Cell I/O"))
				n++;
		return n;
	}

	private static File tempFile() throws IOException {
		File f = File.createTempFile("engine", ".db");
		f.deleteOnExit();
		return f;
	}

	/** create and open run into the trial expiry check, which refuses; no I/O thread is left. */
	@Test
	public void createAndOpenAreRefusedByTheTrialCheck() throws IOException {
		File f = tempFile();
		int before = ioThreads();
		try {
			DorsaVo.create(f.getPath(), true, 100000).close();
			fail("create passed the trial check");
		} catch (FileCorruptedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("trial license expired"));
		}
		try {
			DorsaVo.open(f.getPath(), true, 100000).close();
			fail("open passed the trial check");
		} catch (FileCorruptedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("trial license expired"));
		}
		assertTrue(ioThreads() <= before);
	}

	/** The file that create writes before the refusal is valid, with the block map checked. */
	@Test
	public void validityTestPassesTheCreatedFileAndRefusesAForeignOne() throws IOException {
		File f = tempFile();
		try {
			DorsaVo.create(f.getPath(), true);
		} catch (FileCorruptedException expected) {
		}
		assertTrue(new DBValidityTest().validityTest(0, false, true, f.getPath(), true, false));

		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.writeLong(42L);
		}
		assertFalse(new DBValidityTest().validityTest(0, false, true, f.getPath(), true, false));
	}

	/**
	 * await in the monitor-based lock lets a thread blocked in lock() in, and once signalled the
	 * awaiting thread holds the lock again as its owner.
	 */
	@Test(timeout = 20000)
	public void synchronizedLockAwaitLetsABlockedLockerInAndResumesAsOwner() throws InterruptedException {
		final FastSimpleLock lock = FastSimpleLock.create(true);
		lock.lock();
		Thread locker = new Thread(() -> {
			lock.lock();
			lock.signalAll();
			lock.unlock();
		});
		locker.start();
		while (locker.getState() != Thread.State.WAITING)
			Thread.sleep(1);
		lock.await();
		assertTrue(lock.isHeldExclusively());
		assertSame(Thread.currentThread(), ((FastSimpleLock.NoOpLock) lock).getOwner());
		lock.unlock();
		locker.join();
	}

	private static Cell dirtyCell(CellSpace space, CellStore store, BlockAllocator blocks, long stamp)
			throws IOException {
		Cell cell = space.allocateCell(0, 0, -1);
		cell.clearAll();
		cell.stamp = stamp;
		cell.inMemory = true;
		cell.setLocation(blocks.allocate(store.getCellSize(cell)));
		space.updateDirty(cell, true, false);
		return cell;
	}

	/**
	 * The I/O thread takes each finished cell off the ring, so several writes and reads in a row
	 * complete, and discarding the cells ends the thread.
	 */
	@Test(timeout = 20000)
	public void ioThreadWritesAndReadsSeveralCellsAndEndsOnDiscard() throws IOException {
		File f = tempFile();
		NormalRandomAccessFile raf = new NormalRandomAccessFile(f, "rw");
		try {
			int before = ioThreads();
			CellSpace space = new CellSpace();
			CellStore store = new CellStore(raf, space);
			BlockAllocator blocks = new BlockAllocator(raf, 0L, 128L);
			Cell[] cells = new Cell[3];
			for (int i = 0; i < cells.length; i++) {
				cells[i] = dirtyCell(space, store, blocks, 7 + i);
				store.queueWrite(cells[i]);
			}
			store.waitForWrites();
			store.waitForRing();
			assertEquals(0, space.getDirtyCellCount());
			assertFalse(store.hasIoError());

			for (int i = 0; i < cells.length; i++) {
				Cell copy = space.allocateCell(0, 0, cells[i].fileOffset);
				copy.cellLock.lock();
				try {
					store.queueRead(copy);
					store.awaitCell(copy, true);
				} finally {
					copy.cellLock.unlock();
				}
				assertEquals(7 + i, copy.stamp);
				assertEquals(cells[i].getEnd(), copy.getEnd());
				assertTrue(copy.isConsistent());
			}
			assertTrue(store.isRingIdle());

			store.discardCells();
			assertEquals(before, ioThreads());
		} finally {
			raf.close();
		}
	}

	/**
	 * A second write that begins a flush while the flush of the first is still pending fails, and
	 * leaves the lock free: the reader still inside can leave.
	 */
	@Test(timeout = 20000)
	public void failedBeginFlushLeavesTheLockFree() throws InterruptedException {
		final CopyOnWriteLock lock = new CopyOnWriteLock(new CellSpace(), null, 0, null);
		lock.lockRead("r", "");
		lock.lockWrite("w", "");
		lock.unlockWrite("w", "");
		lock.lockWrite("w", "");
		try {
			lock.beginFlush();
			fail("beginFlush passed a pending flush");
		} catch (RuntimeException expected) {
		}
		Thread reader = new Thread(() -> lock.unlockRead("r", ""));
		reader.setDaemon(true);
		reader.start();
		reader.join(5000);
		assertFalse("the reader is blocked on the lock", reader.isAlive());
	}

	/** A cell that fails to read ends the wait with an error; the I/O thread goes on. */
	@Test(timeout = 20000)
	public void failedReadEndsTheWaitAndKeepsTheIoThread() throws IOException {
		File f = tempFile();
		NormalRandomAccessFile raf = new NormalRandomAccessFile(f, "rw");
		try {
			CellSpace space = new CellSpace();
			CellStore store = new CellStore(raf, space);
			Cell cell = dirtyCell(space, store, new BlockAllocator(raf, 0L, 128L), 7);
			store.queueWrite(cell);
			store.waitForWrites();
			store.waitForRing();
			try (RandomAccessFile file = new RandomAccessFile(f, "rw")) {
				file.seek(cell.fileOffset + 17);
				file.writeInt(-1);
			}
			Cell copy = space.allocateCell(0, 0, cell.fileOffset);
			copy.cellLock.lock();
			try {
				store.queueRead(copy);
				store.awaitCell(copy, true);
				fail("a failed read was awaited as read");
			} catch (RuntimeException expected) {
			} finally {
				copy.cellLock.unlock();
			}
			store.waitForRing();
			store.validityTest();
			store.discardCells();
		} finally {
			raf.close();
		}
	}
}
