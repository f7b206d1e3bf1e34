/*
 * Records lock events from many threads into fixed-size parallel arrays used as one ring, and
 * prints them oldest first next to a stack dump of every live thread. Writers call log or
 * logWithTime, which advance a shared atomic cursor and pass a waiter delta: a zero delta marks
 * activity, and a nonzero one adjusts the waiter count. The WatchDog thread reads and clears that
 * activity flag once per cycle, and writes the dump when a cycle passes with waiters but no
 * activity. dumpForBug produces the same dump on demand, adds captured diagnostic output, then
 * throws. dispose stops the watchdog at its next wake-up.
 */
package com.dorsavo;

import com.dorsavo.examples.PerformanceTimer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

//===============================================================================
//	 Class CircularLog
//
// CircularLog keeps a record of the most recent locking operations
// in a ring buffer.  A watchdog thread detects the condition where
// there are waiters, but there has been no actual locking activity
// within the last cycle time.
//
// When that happens, the log is dumped to the dump file together
// with a full thread dump.
//
// Slots in the ring buffer are claimed with a compare-and-set on
// the cursor, so writers do not block each other.
//
// For debugging purposes only.
//
//===============================================================================
public class CircularLog {
	
	private static Random random = new Random(1338108);
	
	private String dumpFile;
	private int capacity;
	
	/**
	 * Parallel arrays indexed by slot; one log call fills the same index in each.
	 */
	private int [] codes;
	private long [] timestamps;
	private Thread [] threads;
	private Object [] firstArgs;
	private Object [] secondArgs;
	private Object [] thirdArgs;
	private int [] values;
	
	/**
	 * Watchdog sleep period in milliseconds, passed straight to Thread.sleep.
	 */
	private long cycleTime;
	
	/**
	 * Set by any zero-delta log call and cleared by the watchdog after a check, so it means
	 * activity since the last watchdog cycle.
	 */
	public volatile boolean isActivityDetected;
	
	/**
	 * Running sum of waiter deltas; the watchdog dumps only while this is positive.
	 */
	public AtomicInteger waiterCount= new AtomicInteger();
	
	private WatchDog watchDog;
	
	/**
	 * Index of the slot claimed most recently; it starts at 0, so the first entry lands in slot 1.
	 */
	private AtomicInteger cursor= new AtomicInteger();
    
	private volatile boolean disposed;
	/**
	 * Text captured by dumpForBug and appended to the end of every later dump; empty until then.
	 */
	private volatile String capturedOutput= "";

    
	/**
	 * Defaults to 10000 slots and a 4000 ms cycle.
	 */
	CircularLog (String dumpFile) {
		this(dumpFile, 10000, 4000L);
	}

	
	/**
	 * Buffers and the watchdog exist only when DorsaVo.useCircularLog is set; the log methods
	 * test the same flag before touching the arrays.
	 */
	CircularLog (String dumpFile, int capacity, long cycleTime) {
		if (DorsaVo.useCircularLog) {
		this.dumpFile= dumpFile;
		this.capacity= capacity;
		this.cycleTime= cycleTime;
		
		timestamps= new long [capacity];
		threads= new Thread [capacity];
		codes= new int [capacity];
		firstArgs= new Object [capacity];
		secondArgs= new Object [capacity];
		thirdArgs= new Object [capacity];
		values= new int [capacity];
		
		isActivityDetected= true;
		
		watchDog= new WatchDog();
		watchDog.start();
		}
	}
	
	
	public final void log (int code, Object firstArg, Object secondArg, Object thirdArg, int value, int waiterDelta) {
		if (DorsaVo.useCircularLog) {	
		int pos;
		int pos0;
		// Claims the next slot without locking: if another thread moved the cursor first,
		// compareAndSet fails and the loop retries. With capacity 100 and cursor 99, the slot is
		// (99+1)%100 = 0.
		for (;;) { 
			pos0= cursor.get();
			pos= (pos0+ 1)% capacity;
			if (cursor.compareAndSet(pos0, pos)) break;
			}

		// This variant leaves timestamps[pos] untouched; only logWithTime stamps the time.
		threads[pos]= Thread.currentThread();
		codes[pos]= code;
		firstArgs[pos]= firstArg;
		secondArgs[pos]= secondArg;
		thirdArgs[pos]= thirdArg;
		values[pos]= value;
		
		// Only a zero delta counts as progress; entries that add or remove waiters change the
		// count but do not reassure the watchdog.
		if (waiterDelta== 0) isActivityDetected= true; // sloppy non-atomic memory-visibility semantics are okay
		
		waiterCount.addAndGet(waiterDelta);
		}
		}
	
	/**
	 * Synchronized so that two calls on this log do not interleave their redirection of System.out
	 * and System.err. It always ends by throwing, even when the dump file cannot be opened.
	 */
	public synchronized void dumpForBug (int cn, int nCells, IndexPosition ip, MetaTree t) {
		t.log.log(0, "exception", "", "", 0, 0);
		PrintStream sysOut= System.out;
		PrintStream sysErr= System.err;
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		// Both streams go into one buffer, so the stack trace, anything checkValidity prints and
		// the parameter line all end up in capturedOutput.
		System.setOut(new PrintStream(baos));
		System.setErr(new PrintStream(baos));
		
		RuntimeException rte= new RuntimeException();
		StackTraceElement[] ste= rte.getStackTrace();
		for (int i= 0; i< ste.length; i++) printLine(ste[i]);
		t.checkValidity(0, true);
		printLine("cn="+ cn+ "="+ "0x"+ Integer.toHexString(cn)+ " nCells="+ nCells+ " ip="+ ip);
		
		// The real streams are restored before dumping, so the console dump is not swallowed by
		// the buffer.
		System.setOut(sysOut);
		System.setErr(sysErr);
		capturedOutput= baos.toString(); // effectively atomic
		
		dump(System.out, false);	
		
		try {
			PrintStream file= new PrintStream(new FileOutputStream(dumpFile));
			try {
				dump(file, true);
				}
			finally { file.close(); }
			}
		catch (FileNotFoundException fnfe) {
			System.out.println("DorsaVo circular log dump file not openable: "+ dumpFile);
			}
		
		throw new RuntimeException("dump for bug in DorsaVo: dump file="+ dumpFile);
		 }
	
	
	public final void logWithTime (int code, Object firstArg, Object secondArg, Object thirdArg, int value, int waiterDelta) {
		if (DorsaVo.useCircularLog) {	
		int pos;
		int pos0;
		for (;;) { 
			pos0= cursor.get();
			pos= (pos0+ 1)% capacity;
			if (cursor.compareAndSet(pos0, pos)) break;
			}

		timestamps[pos]= System.currentTimeMillis();
		threads[pos]= Thread.currentThread();
		codes[pos]= code;
		firstArgs[pos]= firstArg;
		secondArgs[pos]= secondArg;
		thirdArgs[pos]= thirdArg;
		values[pos]= value;
		
		if (waiterDelta== 0) isActivityDetected= true; // sloppy non-atomic memory-visibility semantics are okay
		
		waiterCount.addAndGet(waiterDelta);
		}
		}
	
	
	public void printHeader (PrintStream file, boolean forBug) {
		file.println("************** DorsaVo Circular Log Dump ****************");
		// "This" and "   A" have the same length, which keeps the boxed header aligned.
		file.println("* "+ (forBug? "This": "   A")+ " log file was generated as a result of an apparent   *");
		file.println("* internal locking error inside the DorsaVo database    *");
		file.println("* engine used in this product. The error resulted in an    *");
		file.println("* apparent stall of the system due to locks being retained *");
		file.println("* even though no activity was detected in a few seconds.   *");
		file.println("* Please forward this log to the product vendor. This      *");
		file.println("* log is only generated by beta-test versions of the       *");
		file.println("* product and should never be seen in general-release      *");
		file.println("* versions of the product.                                 *");
		file.println("************************************************************");
		file.println("dumpFile: "+ this.dumpFile);
		file.println("date: "+ new Date());
		file.println("cycleTime: "+ this.cycleTime);
		file.println("sampleCount: "+ this.capacity);
		file.println("waiterCount: "+ waiterCount);
		}
	
	public void dump (PrintStream file, boolean forBug) {
		printHeader(file, forBug);
		
		try {   // just in case system disallows thread dump
			file.println("\n-------- Thread  Dump -------- ");
	    	Map<Thread,StackTraceElement[]> map= Thread.getAllStackTraces();
			Set<Thread> si= map.keySet();
			for (Thread t : si) { 
				file.println(t);
				StackTraceElement[] ste= map.get(t);
				for (int i= 0; i< ste.length; i++) file.println(ste[i]);
				file.println();
				}}
		catch (SecurityException sece) { file.println("(Stack traces omitted due to SecurityException"); }
		

		file.println("\n-------- DorsaVo Circular Log Contents -------- ");
		
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss.SSSZ");
		String date;
		
		// start at the oldest entry, just after the most recently written one
		int pos= (cursor.get()+ 1) % capacity;
		// Walks every slot once, wrapping at capacity; with capacity 100 and cursor 5 the order is
		// slots 6..99, then 0..5. Slots whose firstArg is null are skipped, but i still counts
		// them, so the bracketed number is the position in this oldest-first walk, not the slot
		// index.
		for (int i= 0; i< capacity; i++) {
			if (firstArgs[pos] != null) {
				// A zero timestamp, as left by log, prints as blank padding in place of the date.
				date= (timestamps[pos]== 0)? "                            ": sdf.format(new Date(timestamps[pos]));
				String threadName= (threads[pos]== null)? "": (threads[pos].getName()); 
			    file.println(
						padLeft("["+i+ "] ", 7)+
						date+ " "+
						codes[pos]+ " "+
						padLeft(" "+ values[pos], 4)+ " "+
						padRight(firstArgs[pos], 12)+ " "+
						padRight(secondArgs[pos], 10)+ " "+
						padRight(thirdArgs[pos], 10)+ " "+
						threadName);
		    	}
			pos= (pos+ 1) % capacity;
			}
		
		file.println(capturedOutput); 
		
		file.println("************** DorsaVo Circular Log Dump End ************");
		}
	
	
	/**
	 * Right-aligns x.toString() in n columns; longer text is returned whole, not cut. padLeft("[3]
	 * ", 7) gives three spaces followed by "[3] ". x must be non-null.
	 */
	static String padLeft (Object x, int n) {
		String xs= x.toString();
		int len= xs.length();
		if (len>= n) return xs;
		StringBuffer sb= new StringBuffer();
		for (int i= 0; i< n- len; i++) sb.append(' ');
		sb.append(xs);
		return sb.toString();
		}
	
	
	/**
	 * Mirror of padLeft: it pads on the right and never truncates.
	 */
	static String padRight (Object x, int n) {
		String xs= x.toString();
		int len= xs.length();
		if (len>= n) return xs;
		StringBuffer sb= new StringBuffer();
		sb.append(xs);
		for (int i= 0; i< n- len; i++) sb.append(' ');
		return sb.toString();
		}
	
	/**
	 * The watchdog sees the flag only after its current sleep, so it may run for up to one more
	 * cycle.
	 */
	public void dispose () {
		disposed= true;
	}

	
	private class WatchDog extends Thread{
		WatchDog () {
			// The name includes the thread that built the log and the dump file path, which tells
			// several logs apart in thread dumps.
			setName("DorsaVo Circular Log WatchDog for "+ Thread.currentThread().getName()+ " "+ dumpFile);
		}
		
		@Override
		public void run () {
			try {
				for (;;) {
				
				// An interrupt only ends the sleep early; the checks below still run.
				try { Thread.sleep(cycleTime); } 
				catch (InterruptedException ie) {}  
				
				if (disposed) return;
				
				// A stall means waiters remain, yet no zero-delta entry arrived during the whole
				// cycle; the dump is then written once and the watchdog ends. Otherwise the flag
				// is cleared, so the next cycle needs fresh activity.
				if (! isActivityDetected && waiterCount.get()> 0) {   
					PrintStream file= new PrintStream(new FileOutputStream(dumpFile));
					try {
						dump(System.out, false);	// to catch attention
						dump(file, true);
						}
					finally { file.close(); }
					return;
				}
				else
				// activity detected
				
				isActivityDetected= false;  // sloppy non-atomic memory-visibility semantics are okay
				}}
			catch (Exception e) {e.printStackTrace(); }
			}
	}
	
	
	/**
	 * Writes to whatever System.out currently is, so inside dumpForBug its output lands in the
	 * capture buffer.
	 */
	final private static void printLine (Object x) {
		System.out.println(x);
	}

	
	// ***************** test program **********************
	
	static class LoggingThread extends Thread {
		 
		static final int nLoops= 1000;
		CircularLog log;
		
		LoggingThread (CircularLog log) {
			this.log= log;
			}
		
		@Override
		public void run () {
			// Each worker writes nLoops entries with delta 0; ten workers give 10000 entries, so a
			// 100-slot log keeps only the last 100.
			for (int i= 0; i< nLoops; i++) {
				log.logWithTime(0, "hello", "again", "and.again", i, 0); 
				// The counter is shared by all workers and updated under the class lock, so the
				// total passed to the timer is exact.
				synchronized (CircularLog.class) { writeCount++; }
			}}}

	
	static Thread[] workers= new LoggingThread[10];	
	static long writeCount= 0L;

	
	public static void main (String[] s) {
		
		// A small log and a 1000 ms cycle make wrapping and the watchdog show up quickly.
		CircularLog log= new CircularLog("c:/temp/junk.circular.log.test.output", 100, 1000L);
		
		for (int i= 0; i< workers.length; i++) {
			workers[i]= new LoggingThread(log);
			workers[i].setName("th# "+ i);
			}
		
		PerformanceTimer pt= new PerformanceTimer();
		for (int i= 0; i< workers.length; i++) workers[i].start();
		for (int i= 0; i< workers.length; i++) 
			try{ workers[i].join(); }
			catch (InterruptedException ie) {}
		pt.print("log time", writeCount);
		
		// The dump comes before dispose; the watchdog stops only after its next wake-up.
		log.dump(System.out, true);
		log.dispose();
	}}
