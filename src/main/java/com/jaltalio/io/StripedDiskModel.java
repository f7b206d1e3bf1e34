/*
 * Spreads a read across several simulated disks in round-robin stripes. Each disk runs its own
 * simulator. The read queues one request per disk it touches, then waits on all of them, so the
 * disks serve their parts at the same time.
 */
package com.jaltalio.io;

import java.util.ArrayList;
import java.util.List;

class StripedDiskModel extends DiskAccessModel {

	SimulatedDisk[] disks;
	int stripeSize;

	StripedDiskModel(long capacityOfEachDisk, int surfacesOnDisks, double overheadOfControllerEtc, long rpm, long bytesPerTrack, int numberOfDisks,
			int stripeSize) {
		this.stripeSize = stripeSize;
		disks = new SimulatedDisk[numberOfDisks];

		for (int i = 0; i < numberOfDisks; ++i) {
			disks[i] = new SimulatedDisk(capacityOfEachDisk, surfacesOnDisks, overheadOfControllerEtc, rpm, bytesPerTrack);
		}
	}

	public void read(long pos, long len) {
		// Compute the index of the disk whose segment contains this position
		long pros = pos / stripeSize;
		int firstDiskIndex = (int) (pros % disks.length);
		// These three lines round up to count the stripes spanned: stripeSize 4096, pos 5000, len
		// 10000 gives pros 1, end 4, so 3 stripes.
		long stripeEndPos = pos + len + stripeSize - 1;
		stripeEndPos /= stripeSize;
		long amountLeftToRead = stripeEndPos - pros;

		List diskRequests = new ArrayList();
		int diskIndex = firstDiskIndex;
		for (int i = 0; i < disks.length; ++i) {
			// Each disk takes the ceiling of the remaining stripes over the disk count; 3 stripes
			// on 2 disks gives 2, then 1.
			long amountReadThisSegment = (amountLeftToRead + disks.length - 1)
					/ (disks.length);

			long readLen = amountReadThisSegment * stripeSize;
			long segPos = (pros + i) * stripeSize;

			DiskRequest diskRequest = disks[diskIndex].enqueue(segPos, readLen);

			diskRequests.add(diskRequest);

			amountLeftToRead -= amountReadThisSegment;
			// Stop once every stripe is assigned, so no request goes to a disk with nothing to
			// read.
			if (amountLeftToRead == 0)
				break;
			++diskIndex;
			if (diskIndex >= disks.length) {
				diskIndex = 0;
			}

		}
		// All requests are queued before any wait, so the disks work in parallel.
		for (int i = 0; i < diskRequests.size(); ++i)
			((DiskRequest) diskRequests.get(i)).await();
	}

	public void write(long pos, long len) {
	}

}
