/*
 * Declares how a disk-based merge sorter gets, names by pass and batch, and removes its temporary
 * files, and how it locks the space they live in.
 */
package com.dorsavo.sort;

import java.io.File;
import java.io.IOException;

public abstract class DiskBasedMergeSorterTempFileManager
	{
	public abstract void createTemporaryFileSpaceAndLock() throws IOException;
	public abstract File generateTemporaryFile( int pass, int batch );
	public abstract void deleteTemporaryFilesForPass( int pass ) throws IOException;
	public abstract void deleteAllTemporaryFilesAndUnlock() throws IOException;
	public abstract File getTempDirectory();
	}
