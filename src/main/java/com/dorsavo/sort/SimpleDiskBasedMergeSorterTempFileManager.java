package com.dorsavo.sort;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

/**
 * One randomly named work directory per sort, holding the temporary files and a lock file.
 */
public class SimpleDiskBasedMergeSorterTempFileManager extends DiskBasedMergeSorterTempFileManager
{

    /** the lock file ends in this suffix */
    public static final String LOCK_FILE_SUFFIX = ".lock";

    /** temporary files and the lock file start with this prefix */
    public static final String FILE_NAME_PREFIX = "DorsaVoSortMergeTemp";

    /**
     * Temporary files are named prefix_pass_file. Pass 1, file 3 becomes
     * DorsaVoSortMergeTemp_000001_000003.
     */
    public static final String WORK_DIRECTORY_PREFIX= FILE_NAME_PREFIX + "_";

    private Random random  = new Random();
	
    /** the work directory created for this sort */
    private File tempDirectory;
    
    /**
     * Null means a new directory is made in the system's default temporary directory.
     */
    private File tempDirectoryParent;

    /** locked so that only one sort works in the work directory at a time */
    private File lockFile;

    
    /** the open lock file, held while the lock is in use */
    private java.io.RandomAccessFile lockFileAccess;
    
    /**
     * No file system work is done here; it all happens in createTemporaryFileSpaceAndLock().
     */
    public SimpleDiskBasedMergeSorterTempFileManager(File tempDir) throws IOException
    {
        this.tempDirectoryParent= tempDir; 
    }

    /** create the work directory and lock it, then remove any stale temporary files there */
	public void createTemporaryFileSpaceAndLock() throws IOException
	{
        
    	if (this.tempDirectoryParent == null)
    	{
        	Path path= Files.createTempDirectory( WORK_DIRECTORY_PREFIX);
        	this.tempDirectory= path.toFile();
    	} else if( this.tempDirectoryParent.isFile()) 
        {
            throw new RuntimeException( "tempDir exists and is a file: " + this.tempDirectoryParent);
        } else if( this.tempDirectoryParent.isDirectory())
        {
            // create a work directory with a random name
            String hexRnds= Long.toHexString( this.random.nextLong());
            this.tempDirectory = new File( this.tempDirectoryParent, WORK_DIRECTORY_PREFIX + hexRnds);
            // mkdir() also fails if the random name already exists.
            if( !tempDirectory.mkdir())
                throw new IllegalArgumentException( "Could not create work directory " + tempDirectory);
        } else
        {
            throw new IOException( "temp directory does not exist: " + this.tempDirectoryParent);
        }
    	final File dirToDelete= this.tempDirectory;
		// deleteOnExit() runs in reverse order of registration, so the lock file registered below
		// is deleted before this directory. A directory must be empty to be deleted.
		dirToDelete.deleteOnExit();
    	
        // lock my temporary directory by just creating (then deleting on shutdown) the RandomAccessFile
    	String name = FILE_NAME_PREFIX.concat( LOCK_FILE_SUFFIX);
        this.lockFile= new File( this.tempDirectory, name);
        final File fileToDelete= this.lockFile;
        fileToDelete.deleteOnExit();
        
        this.lockFileAccess= null;
        try 
        {
            // an OverlappingFileLockException means the lock is already held within this JVM
        	String mode = "rws";
			// "rws" creates the file if it is absent and writes content and metadata
			// synchronously.
			this.lockFileAccess= new java.io.RandomAccessFile( this.lockFile, mode);
            FileChannel channel = this.lockFileAccess.getChannel();
            // this will fail if there's a different process, but not thread, compete
                FileLock lock = channel.tryLock();
				if(lock == null) 
                {
                    this.reportLockConflict( null);
                } else  
                {  
                    // the lock is held until lockFileAccess is closed
                }
                final String lockFileText = "This is an DorsaVo sorting lock file";
				// writeChars() writes two bytes per char.
				this.lockFileAccess.writeChars( lockFileText);
        } catch( OverlappingFileLockException e) 
        {
            this.reportLockConflict( e);
        }

        // and clean up existing tempFiles, though they shouldn't be there.
    	this.deleteStaleTemporaryFiles();
    }

    public File getTempDirectory()
	{
		return this.tempDirectory;
	}
    private void reportLockConflict( Exception cause) throws IOException
    {
        IOException e = new IOException( "The lockfile " + this.lockFile + " is already locked by another Thread or process, " +
                "so another DorsaVo DiskFileSortMerge must already " + 
                "be in progress in directory " + this.tempDirectoryParent);
        if( cause != null) e.initCause( cause);
        if( this.lockFileAccess != null)
            this.lockFileAccess.close();
        throw e;
    }


	@Override
	public File generateTemporaryFile(int pass, int fileNumber) 
    {
        // Each number is padded to 6 digits, which matches isTemporaryFileName().
        return new File( this.tempDirectory, this.passFilePrefix( pass) + "_" + zeroPad( fileNumber, 6));
    }


    private String passFilePrefix( int pass)
    {
    	// Fixed width keeps one pass's prefix from matching another pass's files, for example
    	// 000001 versus 000010, while passes fit in 6 digits.
    	return WORK_DIRECTORY_PREFIX + zeroPad( pass, 6);
    }


    @Override
    public void deleteTemporaryFilesForPass(int pass) throws IOException
    {
        String prefix= this.passFilePrefix( pass);
    	File[] files= this.tempDirectory.listFiles();
        // listFiles() returns null if the directory is missing or cannot be read.
        if (files == null)
            return;

		for( int ii= 0; ii < files.length; ii++)
        {
            if( files[ ii].getName().startsWith( prefix)) 
            {
                files[ ii].delete();
            }
        } 
    }



	@Override
	public void deleteAllTemporaryFilesAndUnlock() throws IOException
	{
        // if this fails, I will leave tempDirectory and lockFile dangling, but
        // this means something is clearly busted anyway, like file permissions
        this.deleteStaleTemporaryFiles();
        // do these next but in finally so that none will be remaining if the
        // next one fails
        try
        {
            // Closing the file releases the lock before the file is deleted. The directory comes
            // last because only an empty directory can be deleted.
            if( this.lockFileAccess!= null)
                this.lockFileAccess.close();
        } finally
        {
            this.lockFile.delete();
            this.tempDirectory.delete();
        }
    }



    /** 
     * delete every file in the work directory whose name is a temporary file name
     */
    private void deleteStaleTemporaryFiles()
    {
    	File[] files = this.tempDirectory.listFiles();
        if (files == null)
            return;

		for (int k = 0; k < files.length; k++)
        {
            if( this.isTemporaryFileName( files[k].getName()))  
            {
                files[ k].delete();
            }
        } 
    }

    
    /**
     * find files matching this convention:
     * 
     * Pattern:	DorsaVoSortMergeTemp_\d\d+_\d\d+
     * 
     * @return whether a file was a temp file
     */
    private boolean isTemporaryFileName( String fileName)
    {
		// The lock file name has '.' where '_' is required, so it never matches and is not deleted
		// here. Each number needs at least two digits.
		String s = FILE_NAME_PREFIX;
        if( !fileName.startsWith( s)) return false;
        final int p0 = 0;
        int p1= p0;
		p1 += s.length(); 
        if( lowerCaseCharAt( fileName, p1++) != '_') return false;
        char c1;
        c1= lowerCaseCharAt( fileName, p1++);
        if( !Character.isDigit( c1)) return false;
        c1= lowerCaseCharAt( fileName, p1++);
        if( !Character.isDigit( c1)) return false;
        while( true) 
        { 
            // Past the end lowerCaseCharAt() returns '\0', which is not a digit, so the loop
            // stops.
            c1= lowerCaseCharAt( fileName, p1); 
            if( !Character.isDigit( c1)) break; 
            p1++; 
        }
        if( lowerCaseCharAt( fileName, p1++) != '_') return false;
        c1= lowerCaseCharAt( fileName, p1++);
        if( !Character.isDigit( c1)) return false;
        c1= lowerCaseCharAt( fileName, p1++);
        if( !Character.isDigit( c1)) return false;
        while( true) 
        { 
            c1= lowerCaseCharAt( fileName, p1); 
            if( !Character.isDigit( c1)) break; 
            p1++; 
        }
        
        
        // Any trailing characters reject the name.
        if ( fileName.length() != p1)
            return false;
        
        return true;
    }


    /** 
     * @return (char).toLowerCase( x.charAt( index)), the null character if this index is too high
     */ 
    private char lowerCaseCharAt( String x, int index)
    { 
        if ( index >= x.length()) 
            return '\0'; 
        return Character.toLowerCase( x.charAt( index)); 
    }


    
    /**
     * Example: zeroPad(42, 6) gives "000042". Longer numbers are returned unpadded.
     */
    private static final String zeroPad( int x, int nDigits)
    {
        String s= Integer.toString( x);
        StringBuffer sb= new StringBuffer();
        for( int ii= 0; ii < nDigits-s.length(); ii++) sb.append( '0');
        sb.append( s);
        return sb.toString();
    }
    

}
