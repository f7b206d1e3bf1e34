package com.jaltalio.io;

import java.util.LinkedList;

/**
 * Each instance starts its own simulator thread, which serves queued requests one at a time in
 * arrival order and loops forever.
 */
class SimulatedDisk extends DiskAccessModel implements Runnable {

	private final long capacity;
	private final long surfaces;
	private final double seekFactor;
	private final long rpm;
	private final long bytesPerTrack;

	SimulatedDisk(long capacity, int surfaces, double seekFactor, long rpm,
			long bytesPerTrack) {
		this.capacity = capacity;
		this.surfaces = surfaces;
		this.seekFactor = seekFactor;
		this.rpm = rpm;
		this.bytesPerTrack = bytesPerTrack;

		diskNumber = nextId++;

		Thread simulator = new Thread(this, "Disk Simulator " + diskNumber);
		simulator.setDaemon(true);
		simulator.start();
	}

	/** Returns the number of sectors that can be transferred per revolution */
	public long getSectorsPerRevolution() {
		final double SpR = 60.0 / rpm; // seconds per revolution
		// rpm 7200 with bytesPerTrack 1000000 gives 8333 / 512 = 16.
		return (long) (bytesPerTrack * SpR) / 512;
	}

	/** Returns the number of revolutions in the user-provided capacity */
	public long getRevolutionsForCapacity() {
		return revolutionsFor(capacity);
	}

	/**
	 * Returns the number of revolutions for a particular small number of bytes
	 * assuming whole bytes
	 */
	public long revolutionsFor(final long numberOfBytes) {
		// Integer division: amounts below one revolution give 0. If getSectorsPerRevolution
		// returns 0, this throws ArithmeticException.
		final long revs = numberOfBytes
				/ (512 * getSectorsPerRevolution() * surfaces);
		return revs;
	}

	private static int nextId = 0;
	int diskNumber;
	private RequestQueue queue = new RequestQueue();
	long lastPosition; // in revolutions

	/**
	 * Blocks the caller until the simulator thread completes the request.
	 */
	public void read(long pos, long len) {
		// queue the request and wait for the simulator thread to complete it
		DiskRequest diskRequest = new DiskRequest(pos, len);

		queue.put(diskRequest);

		diskRequest.await();
	}

	public void write(long pos, long len) {

		// queue the request and wait for the simulator thread to complete it
		DiskRequest diskRequest = new DiskRequest(pos, len);

		queue.put(diskRequest);

		diskRequest.await();
	}

	/**
	 * Returns without waiting; the caller must call await.
	 */
	DiskRequest enqueue(long pos, long len) {
		DiskRequest diskRequest = new DiskRequest(pos, len);
		queue.put(diskRequest);
		return diskRequest;
	}

	/**
	 * Zero distance costs nothing, not even rotational latency.
	 */
	double seekTime(long revolutions) {
		if (revolutions == 0)
			return 0;

		final double rotationalLatency = 60.0 / rpm / 2;

		final double seek = (double) (revolutions)
				/ (double) getRevolutionsForCapacity();

		// Half a revolution plus up to 10 ms in proportion to the distance. At 7200 rpm, crossing
		// half the capacity costs about 4.2 + 5 ms.
		return rotationalLatency + seek * .010;
	}

	public void run() {
		try {
			while (true) {
				DiskRequest diskRequest = queue.take();

				// The property is read again for every request.
				if (Boolean.getBoolean("com.dorsavo.disk.simulator.noisy"))
					log("disk" + diskNumber + " " + queue.size());

				long offset = diskRequest.getOffset();
				final long requestPosition = revolutionsFor(offset);

				final long seekRevolutions = lastPosition - requestPosition;
				long fragment = seekRevolutions < 0 ? -seekRevolutions
						: seekRevolutions;
				double seekTime = seekTime(fragment);
				double speedLimit = (double) diskRequest.getLength() / bytesPerTrack;

				// Collect the seek time and the transfer time
				try {
					if (seekTime > 0) {
						// The transfer time is slept only when there is a seek, so requests at the
						// same revolution finish at once.
						Thread.sleep((long) (1000 * (seekTime * 1.0 + speedLimit)));
					}
				} catch (InterruptedException ex) {
					// Ignore and continue
				}

				lastPosition = requestPosition;
				diskRequest.complete();
			}
		} catch (Throwable t) {
			// The thread then ends, so requests still queued are never completed and their waiters
			// block.
			t.printStackTrace();
		}
	}

	private static void log(Object toPrint) {
		System.out.println(toPrint);
	}

	private static class RequestQueue {
		private LinkedList items = new LinkedList();

		synchronized void put(DiskRequest in) {
			items.add(in);
			notifyAll();
		}

		/**
		 * Blocks until a request arrives; requests are taken in arrival order.
		 */
		synchronized DiskRequest take() {
			while (items.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException ex) {
					// Ignore and loop
				}
			}

			return (DiskRequest) items.removeFirst();
		}

		synchronized int size() {
			return items.size();
		}
	}

}
