/*
 * Contract for disk models that service reads and writes of byte ranges.
 */
package com.jaltalio.io;

abstract class DiskAccessModel {

	public abstract void read(long pos, long len);
	public abstract void write(long pos, long len);

}
