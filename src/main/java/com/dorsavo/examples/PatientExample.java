/*
 * Builds a small patient-and-visit database in a VolatileItemSpace, where each fact is one key
 * made by appending parts (entity class, id, attribute, value), and reads work by moving a cursor
 * to the next key under a prefix. Patients and visits are written one attribute at a time through
 * the typed set helpers, and each insert also writes index keys that put the indexed value before
 * the entity id, so a range can be walked in value order. The run inserts sample data and then
 * calls checkFormatVersion, which builds the insurance index from the patients already stored and
 * records version 1; only after that does insertPatient write insurance index keys itself. It then
 * runs one date query three ways, prints patients with their visits, and times the bulk insert and
 * deletion of generated patients. Deletes remove each index key through deleteReferences before
 * removing the entity's own keys.
 */
package com.dorsavo.examples;

import com.dorsavo.Attribute;
import com.dorsavo.Cu;
import com.dorsavo.EntityClass;
import com.dorsavo.EntityItemSpace;
import com.dorsavo.ItemSpace;
import com.dorsavo.ItemSubspace;
import com.dorsavo.RangeItemSpace;
import com.dorsavo.VolatileItemSpace;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A simple database program illustrating
 * the creation of tables and indexes in dorsavo, and
 * their use in retrieving data of different types.
 * 
 * Patients and their visits are stored as entities. Separate index entities
 * hold the patients by date of birth, by name and date of birth, and by
 * insurance number, and the visits by visit date.
 */
public class PatientExample
{
	/**
	 * The entity "PATIENT" of this class holds database-wide settings; its versionAttribute value
	 * is the format version.
	 */
	static final EntityClass metaClass=new EntityClass(0);
		static final Attribute versionAttribute=new Attribute(0);

	static final EntityClass patientClass=new EntityClass(1);
		static final Attribute patientName=new Attribute(1);		// String
		static final Attribute dateOfBirth=new Attribute(2);		// Date of birth Date
		static final Attribute insured=new Attribute(3);			// boolean
		static final Attribute insuranceNumber=new Attribute(4);	// long number
		/**
		 * visitLink keys on a patient and the visitPatient value on a visit are the two halves of
		 * one link; insertVisit writes both, and deleteVisit removes both.
		 */
		static final Attribute visitLink=new Attribute(14);			// link to visit class

    static final EntityClass visitClass=new EntityClass(2);
        static final Attribute visitDate=new Attribute(5);
        static final Attribute visitHours=new Attribute(6);
		static final Attribute visitDetail=new Attribute(7);
        static final Attribute visitPatient=new Attribute(15);

	/**
	 * Keys are name, date of birth, nameIndexPatientId, then patient id, so patients with the same
	 * name sort by birth date.
	 */
	static final EntityClass nameIndexClass=new EntityClass(4);
		static final Attribute nameIndexPatientId=new Attribute(10);
	
	/**
	 * Keys are date of birth, dateIndexPatientId, then patient id, so patients born at the same
	 * instant each keep their own key.
	 */
	static final EntityClass dateIndexClass=new EntityClass(5);
		static final Attribute dateIndexPatientId=new Attribute(11);

    static final EntityClass visitDateIndexClass=new EntityClass(6);
        static final Attribute visitDateIndexVisitId=new Attribute(12);

	/**
	 * insertPatient writes these keys only when formatVersion > 0; checkFormatVersion builds them
	 * for patients stored before that.
	 */
	static final EntityClass insuranceIndexClass=new EntityClass(7);
		static final Attribute insuranceIndexPatientId=new Attribute(13);

	/**
	 * Every helper reads and writes through this field, so it must be set before any other method
	 * runs; main sets it first.
	 */
	ItemSpace itemSpace;

	/**
	 * Stays 0 until checkFormatVersion runs; insertPatient reads it to decide whether to write the
	 * insurance index key.
	 */
	long formatVersion;

    public void main(String dbName)
    {
        try
        {
        	itemSpace = new VolatileItemSpace();

        	insertPatient(0, "A. Park", new GregorianCalendar(2010,3,1).getTime(), true, 10033);
        	insertPatient(1, "B. Weston", new GregorianCalendar(2010,3,16).getTime(), true, 38814);
        	insertPatient(2, "C. Marsh", new GregorianCalendar(2010,11,8).getTime(), false, 38310);
        	insertPatient(3, "D. Finch", new GregorianCalendar(2010,11,22).getTime(), true, 77110);

			// Id 3 is already taken by D. Finch, so entityExists returns true, insertPatient
			// returns false and nothing for this patient is stored.
			insertPatient(3, "E. Norwood", new GregorianCalendar(2010,3,8).getTime(), false, 89010);

            insertVisit(900, 2, System.currentTimeMillis(), .5, "checkup");
            insertVisit(901, 3, System.currentTimeMillis(), 1.2, "checkup");
            insertVisit(902, 2, System.currentTimeMillis(), .25, "checkup");
            insertVisit(903, 3, System.currentTimeMillis(), 2.2, "checkup");

        	// Must follow the first inserts: they ran with formatVersion 0 and wrote no insurance
        	// index keys, and this call builds them from the stored insurance numbers.
        	checkFormatVersion();

			System.out.println("\nTable-scan inquiry:");
			// GregorianCalendar months count from zero, so the upper bound is 2 April 2010; among
			// insured patients only A. Park, born 1 April, falls in range.
			inquireByTableScan(
				new GregorianCalendar(1973,3,10).getTime(),
				new GregorianCalendar(2010,3,2).getTime(),
				true);

			System.out.println("\nBy-date-index inquiry:");
			inquireByDateIndex(
				new GregorianCalendar(1973,3,10).getTime(),
				new GregorianCalendar(2010,3,2).getTime(),
				true);

			System.out.println("\nBy-date-index inquiry using RangeItemSpace:");
			inquireByRangeItemSpace(
				new GregorianCalendar(1973,3,10).getTime(),
				new GregorianCalendar(2010,3,2).getTime(),
				true);

			System.out.println("\nPatient lookup using insurance number index");
			// 77110 belongs to D. Finch, whose index key exists only because checkFormatVersion
			// built it.
			printPatient(findPatientIdByInsuranceNumber(77110));
			
			// deleteReferences removes the insuranceNumber values along with their index keys, so
			// later printouts show insuranceNo 0.
			clearInsuranceIndex();
			
			printPatientsAndVisits();
			printPatientsAndVisitsUsingEntityClass();

			deleteAllPatients();
			
			// Creates ids 1 to 100000, each born one hour after the last, starting at 01:00 on 1
			// February 2001.
			insertTestPatients(100000, new GregorianCalendar(2001,1,1).getTime());
			
			{
			  // Both bounds are inclusive, so test patients 24 to 48 fall in range; the insured
			  // flag is false only for even ids, so 13 match.
			  Date from = new GregorianCalendar(2001,1,2).getTime();
			  Date to = new GregorianCalendar(2001,1,3).getTime();
			  inquireByTableScan(from, to, false);
			  inquireByDateIndex(from, to, false);
			}

			deleteAllPatients();
			
			System.out.println("done.");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }
    
    public static void main(String[] args)
    {
    	try
    	{
    		// The first argument, or null when there is none, is passed as dbName.
    		new PatientExample().main(args.length > 0 ? args[0] : null);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    /// read the format version number for this database
	long readFormatVersion()throws IOException
	{
		// Returns 0 when no version was ever written, which checkFormatVersion treats as needing
		// the upgrade.
		return getLong(Cu.alloc().append(metaClass).append("PATIENT"), versionAttribute, 0);
	}

    // write the format version number
	void writeFormatVersion(long version)throws IOException
	{
		Cu cu = Cu.alloc().append(metaClass).append("PATIENT");
		// setLong adds a key and does not replace one, so without this delete the old version
		// would stay as a second value that getLong could read first.
		deleteValues(cu, versionAttribute);
		setLong(cu, versionAttribute, version);
	}
	
	// insert a new patient and index it
	boolean insertPatient(long patientId, String patientName_, Date dateOfBirth_, boolean insured_, long insuranceNumber_)throws IOException
	{
		Cu cu = Cu.alloc().append(patientClass).append(patientId); // space/Patient/10
		try
		{
			// Checked before anything is written, so a duplicate id leaves the first patient and
			// its indexes untouched.
			if( entityExists(cu) )
				return false;
	
			setString(cu, patientName, patientName_);
			setDate(cu, dateOfBirth, dateOfBirth_);
			setBoolean(cu, insured, insured_);
			setLong(cu, insuranceNumber, insuranceNumber_);
	
			cu.clear().append(dateIndexClass).append(dateOfBirth_).append(dateIndexPatientId).append(patientId);
				// space/dateIndex/time/10
	
			itemSpace.insert(cu);
	
			cu.clear().append(nameIndexClass).append(patientName_).append(dateOfBirth_).append(nameIndexPatientId).append(patientId);
				// space/nameIndex/String/time/10
	
			itemSpace.insert(cu);
	
			if( formatVersion > 0 )
			{
				cu.clear().append(insuranceIndexClass).append(insuranceNumber_).append(insuranceIndexPatientId).append(patientId);
					// space/insuranceIndex/long/10
	
				itemSpace.insert(cu);
			}
		}
		finally
		{
			Cu.dispose(cu);
		}
		return true;
	}
	
	// delete a patient by Patient ID and all associated data
	boolean deletePatient(long patientId)throws IOException
	{
		Cu cu = Cu.alloc().append(patientClass);
        try
        {
    		// pos marks where the id starts; deleteReferences copies the cursor from pos to
    		// rebuild the index keys that end in this id.
    		int pos = cu.length();
			cu.append(patientId);
			int idEnd = cu.length();
    
            // space/Patient/120
    
    		if( !entityExists(cu) )
    			return false;
    			
    		// first delete all related Visit records:
    		
    		cu.append(visitLink);
            int pos2 = cu.length();

            // Each step puts the next visit id after the visitLink part; deleteVisit deletes that
            // same link key, and the following next moves on from the deleted position.
            while( itemSpace.next(cu, pos2) )
            {
            	deleteVisit(cu.longAt(pos2));
            }
            // Cuts the cursor back to the patient id so the getters below read patient attributes.
            cu.setLength(idEnd);
    
    		// now get info we need to delete the indexes:
    
    		String name = getString(cu, patientName, (String) null);
    		Date dob = getDate(cu, dateOfBirth, (Date) null);
    
    		// The name index key holds two values, name then birth date, which deleteReferences
    		// cannot rebuild, so it is built here and skipped if either value is missing.
    		if( name!=null && dob!=null )
    		{
    			Cu cu2 = Cu.alloc().append(nameIndexClass).append(name).append(dob).append(nameIndexPatientId).append(patientId);
    			itemSpace.delete(cu2);
    			Cu.dispose(cu2);
    		}
    
    		// now delete the indexes:
    
    		deleteReferences(cu, pos, dateOfBirth, dateIndexClass, dateIndexPatientId);
    		deleteReferences(cu, pos, insuranceNumber, insuranceIndexClass, insuranceIndexPatientId);
    
    		// and, delete the main record:
    
    		deleteValues(cu, insuranceNumber); // remove any remaining insurance number values
            cu.clear().append(patientClass).append(patientId);
    		// Removes whatever keys remain under the patient id once the index keys are gone.
    		itemSpace.deleteSubspace(cu);
    		return true;
        }
        finally
        {
            Cu.dispose(cu);
        }
	}
	
	void deleteAllPatients() throws IOException
    {
        Cu patientCursor = Cu.alloc().append(patientClass);
        int patientCursorLength = patientCursor.length();
        
    	long startTime = System.currentTimeMillis();
        
        // nextComposite leaves the next patient id at patientCursorLength; deletePatient removes
        // that patient, so the next step finds the following id.
        while(nextComposite(patientCursor, patientCursorLength))
        {
			deletePatient(patientCursor.longAt(patientCursorLength));
        }
        Cu.dispose(patientCursor);
        
        System.out.println("deleteAllPatients. time= "+(System.currentTimeMillis()-startTime));
    }

	/**
	 * Prints nothing when no patient has this id.
	 */
	void printPatient(long patientId)throws IOException
	{
		Cu cu = Cu.alloc().append(patientClass).append(patientId);
		if( entityExists(cu) )
		{
			System.out.print("patient id: "+patientId);
			System.out.print(" name: "+getString(cu, patientName, ""));
			System.out.print(" dob: "+getDate(cu, dateOfBirth, (Date) null));
			System.out.println(" insuranceNo: "+getLong(cu, insuranceNumber, 0));
        }
        Cu.dispose(cu);
	}
	
	long findPatientIdByInsuranceNumber(long insuranceNumber_)throws IOException
	{
		Cu cu = Cu.alloc().append(insuranceIndexClass).append(insuranceNumber_);
        try
        {
    		// Returns the first patient id indexed under this number, or 0 when there is none.
    		return getLong(cu, insuranceIndexPatientId, 0);
        }
        finally
        {
            Cu.dispose(cu);
        }
	}
	
	long findPatientIdByDate(long date)throws IOException
	{
		Cu cu = Cu.alloc().append(dateIndexClass).appendTime(date);
        try
        {
    		// Matches only an exact birth time; returns -1 when none matches and the first patient
    		// id when several do.
    		return getLong(cu, dateIndexPatientId, -1);
        }
        finally
        {
            Cu.dispose(cu);
        }
	}
	
	boolean isInsured(long patientId)throws IOException
	{
		Cu cu = Cu.alloc().append(patientClass).append(patientId);
		try
        {
    		// Returns false both for an uninsured patient and for a missing patient or flag.
    		return getBoolean(cu, insured, false);
        }
        finally
        {
            Cu.dispose(cu);
        }
	}

	// insert a new visit and index it
	void insertVisit
        (long visitId,long patientId, long date, double hours, String detail)
        throws IOException
	{
        // Writes the visit attributes first, then the back link under the patient, then the
        // visit-date index key.
        Cu c=Cu.alloc().append(visitClass).append(visitId);
        setLong(c, visitPatient, patientId); // Link
        setDate(c, visitDate, new Date(date));
        setDouble(c, visitHours, hours);
		setString(c, visitDetail, detail);

        // deletePatient and printPatientsAndVisits walk these link keys to find a patient's
        // visits.
        c.clear().append(patientClass).append(patientId).append(visitLink).append(visitId);
        itemSpace.insert(c);

        c.clear().append(visitDateIndexClass).append(new Date(date)).append(visitDateIndexVisitId).append(visitId);
        itemSpace.insert(c);

        Cu.dispose(c);
	}
	
    /** Delete the Visit with the given visit id */
    void deleteVisit(long visitId)
    throws IOException
    {
        Cu c=Cu.alloc().append(visitClass);
        int len=c.length();

        c.append(visitId);

    	// The first call removes the visit date and its index key; the second rebuilds
    	// patientClass/patientId/visitLink/visitId from the visitPatient value and removes that
    	// link key too.
    	deleteReferences(c, len, visitDate, visitDateIndexClass, visitDateIndexVisitId);
    	deleteReferences(c, len, visitPatient, patientClass, visitLink);

        c.clear().append(visitClass).append(visitId);
        itemSpace.deleteSubspace(c);

        Cu.dispose(c);
    }
    
	// check current format version number and convert or upgrade data as necessary
	void checkFormatVersion()throws IOException
	{
		formatVersion = readFormatVersion();
		if( formatVersion < 1 )
		{
			// Builds insurance index keys from every patient's stored insuranceNumber, in the same
			// shape insertPatient writes them.
			itemSpace.invert(itemSpace, patientClass, insuranceNumber, insuranceIndexClass, insuranceIndexPatientId, true);
			writeFormatVersion(1);
			formatVersion = 1;
		}
		else if( formatVersion > 1 )
		{
			System.out.println("This data file has format version "+formatVersion+".");
			System.out.println("This application version can support up to: 1.");
			// Versions above 1 stop the program rather than read a layout this code does not know.
			System.exit(1);
		}
	}
	
	// inquire by iterating over table scan of Patient entities
	void inquireByTableScan(Date fromDate, Date toDate, boolean insured)throws IOException
	{
	int nFound = 0;

	// space/Patient/10

	Cu cu = Cu.alloc().append(patientClass);
		int pos = cu.length();

		long fromTime = fromDate.getTime();
		long toTime = toDate.getTime();
		long startTime = System.currentTimeMillis();

		while( nextComposite(cu, pos) )
		{
		// getTime2 returns plain milliseconds so the bounds check compares numbers; a patient
		// without a birth date gets -1 and falls outside any range that starts at or after 1970.
		long dob = getTime2(cu, dateOfBirth, -1);
		if( dob>=fromTime && dob<=toTime && getBoolean(cu, PatientExample.insured, false)==insured )
		{
			printPatient(cu.longAt(pos)); // Patient id
			++nFound;
		}
		}
		Cu.dispose(cu);

		System.out.println("Inquiry by table scan. time = "+(System.currentTimeMillis() - startTime));
		System.out.println("found "+nFound+" patients matching inquiry.");
	}

	// inquire by iterating over all entries in date index
	void inquireByDateIndex(Date fromDate, Date toDate, boolean insured)throws IOException
	{
		long fromTime = fromDate.getTime();
		long toTime = toDate.getTime();
		long startTime = System.currentTimeMillis();

		Cu cu = Cu.alloc().append(dateIndexClass);
        int cuLength = cu.length();

		int nFound = 0;

		// Puts fromTime into the cursor so the scan begins there instead of at the start of the
		// index.
		cu.appendTime(fromTime); // space/dateIndex/time
		while(itemSpace.next(cu, cuLength))
		{
			long date = cu.timeAt(cuLength);
			// Index keys are in date order, so the first date past toTime ends the scan; toTime
			// itself is still included.
			if( date > toTime )
				break;

			// key has the same leading parts as the index key, so its length is the position where
			// the patient id starts in cu.
			Cu key = Cu.alloc().append(dateIndexClass).appendTime(date).append(dateIndexPatientId);
			long patientId = cu.longAt(key.length());
			Cu.dispose(key);
			if( isInsured(patientId)==insured )
			{
				printPatient(patientId);
				++nFound;
			}
		}
        Cu.dispose(cu);

		System.out.println("Inquiry by index. time = "+(System.currentTimeMillis() - startTime));
		System.out.println("found "+nFound+" patients matching inquiry.");
	}

	void inquireByRangeItemSpace(Date fromDate, Date toDate, boolean insured_)throws IOException
	{
		long startTime = System.currentTimeMillis();

	Cu cu = Cu.alloc().append(dateIndexClass);
		// The subspace hides the dateIndexClass part, so keys read through it start with the birth
		// time at position 0.
		ItemSubspace is = new ItemSubspace(itemSpace, cu);

		ItemSpace dateRangeItemSpace = new RangeItemSpace(
			is,
			Cu.alloc().append(fromDate),
			Cu.alloc().append(toDate));

		int nFound = 0;

		Cu cu2 = Cu.alloc();
		while( dateRangeItemSpace.next(cu2) )
		{
		// No class part here, because keys from the subspace do not include it.
		Cu key = Cu.alloc().appendTime(cu2.timeAt(0)).append(dateIndexPatientId);
		long patientId = cu2.longAt(key.length()); // item space/time/PatientId
		Cu.dispose(key);
		if( isInsured(patientId)==insured_ )
		{
			printPatient(patientId);
			++nFound;
		}
		}
		Cu.dispose(cu2);

		System.out.println("Inquiry with RangeItemSpace. time = "+(System.currentTimeMillis()-startTime));
		System.out.println("found "+nFound+" patients matching inquiry.");
	}
    
    
    void printPatientsAndVisits() throws IOException
    {
    	System.out.println("\nPatients and their visits:");
    	Cu patientCursor = Cu.alloc();

    	// Yields one patient id per step, read at position 0 of patientCursor.
    	ItemSpace patientItemSpace = new EntityItemSpace(itemSpace, patientClass); 
    	
        for(;patientItemSpace.next(patientCursor);)
        {
        	printPatient(patientCursor.longAt(0));

            // Copies the patient id into the link prefix, giving patientClass/id/visitLink, under
            // which each visit id follows.
            Cu visitCursor = Cu.alloc().append(patientClass).append(patientCursor).append(visitLink);
            int visitCursorLength = visitCursor.length();
            
            for(;itemSpace.next(visitCursor, visitCursorLength);)
            {
            	printVisit(visitCursor.longAt(visitCursorLength));
            }
            visitCursor.dispose();
        }
        
        patientCursor.dispose();
    }
    
    void printPatientsAndVisitsUsingEntityClass() throws IOException
    {
    	System.out.println("\nPatients and their visits using EntityClass:");
    	Cu patientCursor = Cu.alloc();

        for(;patientClass.next(itemSpace, patientCursor);)
        {
        	printPatient(patientCursor.longAt(0));

            Cu visitCursor = Cu.alloc();
            
            // Fills visitCursor with the next visit id linked to the current patient, read at
            // position 0.
            for(;patientClass.next(itemSpace, patientCursor, visitLink, visitCursor);)
            {
            	printVisit(visitCursor.longAt(0));
            }
            visitCursor.dispose();
        }
        
        patientCursor.dispose();
    }
    void printVisit(long visitId)throws IOException
    {
        Cu c = Cu.alloc().append(visitClass).append(visitId);
        System.out.print("visit id: "+visitId);
        System.out.print(" date: "+getDate(c, visitDate, (Date) null));
        System.out.print(" hours: "+getDouble(c, visitHours, 0));
        System.out.println(" detail: "+getString(c, visitDetail, ""));
        Cu.dispose(c);
    }
    
    void clearInsuranceIndex()throws IOException
    {
        Cu patientCursor = Cu.alloc().append(patientClass);
        int patientCursorLength = patientCursor.length();
        
        while(nextComposite(patientCursor, patientCursorLength))
        {
			// Deletes each patient's insuranceNumber values together with their index keys.
			deleteReferences(patientCursor, patientCursorLength, insuranceNumber, insuranceIndexClass, insuranceIndexPatientId);
        }
        Cu.dispose(patientCursor);
    }
	
	private void insertTestPatients(int nPatients, Date date)
	throws IOException
	{
    	long startTime = System.currentTimeMillis();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new GregorianCalendar(2001,1,1).getTime());
		
		for(long i=1; i<=nPatients; ++i)
		{
			// The hour is added before each insert, so patient 1 is born at 01:00; odd ids are
			// insured and each insurance number equals the id.
			calendar.add(Calendar.HOUR, 1);
			insertPatient(
				i,
				"Test Patient"+i,
				calendar.getTime(),
				i%2==1,
				i);
		}
		
		long endTime = System.currentTimeMillis();

		System.out.println("Insert data into Patient table:"
				+"\n total time = "+(endTime - startTime)
				+" inserts/sec = "+1000.0*nPatients/(endTime-startTime));
	}
	
	/**
	 * The typed getters all work this way: append the attribute, let next fill in the first value
	 * under entity/attribute, read it at pos2, and cut the cursor back in finally so the caller's
	 * cursor is unchanged even after an exception.
	 */
	boolean getBoolean(Cu cu, Attribute attribute, boolean defaultValue)throws IOException
	{
		int pos = cu.length();
		try
		{
			cu.append(attribute);
			int pos2 = cu.length();
			
			if( !itemSpace.next(cu, pos2) )
				return defaultValue;
			
			return cu.booleanAt(pos2);
		}
		finally
		{
			cu.setLength(pos);
		}
	}

	Date getDate(Cu cu, Attribute attribute, Date defaultValue)throws IOException
	{
		int pos = cu.length();
		try
		{
			cu.append(attribute);
			int pos2 = cu.length();
			
			if( !itemSpace.next(cu, pos2) )
				return defaultValue;
			
			return cu.dateAt(pos2);
		}
		finally
		{
			cu.setLength(pos);
		}
	}
	
	/**
	 * Same as getDate, but returns milliseconds, which lets callers compare against numeric
	 * bounds.
	 */
	long getTime2(Cu cu, Attribute attribute, long defaultValue)throws IOException
	{
		int pos = cu.length();
		try
		{
			cu.append(attribute);
			int pos2 = cu.length();
			
			if( !itemSpace.next(cu, pos2) )
				return defaultValue;
			
			return cu.timeAt(pos2);
		}
		finally
		{
			cu.setLength(pos);
		}
	}

	long getLong(Cu cu, Attribute attribute, long defaultValue)throws IOException
	{
		int pos = cu.length();
		try
		{
			cu.append(attribute);
			int pos2 = cu.length();
			
			if( !itemSpace.next(cu, pos2) )
				return defaultValue;
			
			return cu.longAt(pos2);
		}
		finally
		{
			cu.setLength(pos);
		}
	}

	String getString(Cu cu, Attribute attribute, String defaultValue)throws IOException
	{
		int pos = cu.length();
		try
		{
			cu.append(attribute);
			int pos2 = cu.length();
			
			if( !itemSpace.next(cu, pos2) )
				return defaultValue;
			
			return cu.stringAt(pos2);
		}
		finally
		{
			cu.setLength(pos);
		}
	}

	double getDouble(Cu cu, Attribute attribute, double defaultValue)throws IOException
	{
		int pos = cu.length();
		try
		{
			cu.append(attribute);
			int pos2 = cu.length();
			
			if( !itemSpace.next(cu, pos2) )
				return defaultValue;
			
			return cu.doubleAt(pos2);
		}
		finally
		{
			cu.setLength(pos);
		}
	}

	/**
	 * The typed setters all insert the key entity/attribute/value and add rather than replace, so
	 * setting twice leaves two values and the getters return whichever next reaches first.
	 */
	void setLong(Cu cu, Attribute attribute, long value)throws IOException
	{
		int pos = cu.length();
		try
		{
			cu.append(attribute).append(value);
			itemSpace.insert(cu);
		}
		finally
		{
			cu.setLength(pos);
		}
	}

	void setString(Cu cu, Attribute attribute, String value)throws IOException
	{
		int pos = cu.length();
		try
		{
			cu.append(attribute).append(value);
			itemSpace.insert(cu);
		}
		finally
		{
			cu.setLength(pos);
		}
	}

	void setDate(Cu cu, Attribute attribute, Date value)throws IOException
	{
		int pos = cu.length();
		try
		{
			cu.append(attribute).append(value);
			itemSpace.insert(cu);
		}
		finally
		{
			cu.setLength(pos);
		}
	}

	void setBoolean(Cu cu, Attribute attribute, boolean value)throws IOException
	{
		int pos = cu.length();
		try
		{
			cu.append(attribute).append(value);
			itemSpace.insert(cu);
		}
		finally
		{
			cu.setLength(pos);
		}
	}

	void setDouble(Cu cu, Attribute attribute, double value)throws IOException
	{
		int pos = cu.length();
		try
		{
			cu.append(attribute).append(value);
			itemSpace.insert(cu);
		}
		finally
		{
			cu.setLength(pos);
		}
	}

	void deleteValues(Cu cu, Attribute attribute)throws IOException
	{
		int pos = cu.length();
		try
		{
			cu.append(attribute);
			int pos2 = cu.length();

			// first moves the cursor to the first remaining value each time, so the loop ends once
			// delete has removed them all.
			while( itemSpace.first(cu, pos2) )
				itemSpace.delete(cu);
		}
		finally
		{
			cu.setLength(pos);
		}
	}

	/**
	 * cu1 holds an entity whose id starts at pos1; for each value v of attribute1 it deletes that
	 * value and the key entityClass2/v/attribute2/id. For example, with dateOfBirth it deletes the
	 * birth date and dateIndex/dob/dateIndexPatientId/id.
	 */
	void deleteReferences(Cu cu1, int pos1, Attribute attribute1, EntityClass entityClass2, Attribute attribute2)throws IOException
	{
		int pos1a = cu1.length();

		Cu
			cu = Cu.alloc(),
			key = Cu.alloc().append(cu1, pos1);

		cu1.append(attribute1);
		int pos2 = cu1.length();

		while( itemSpace.next(cu1, pos2) )
		{
			// append(cu1, pos2) copies the value that next just placed after attribute1.
			cu.clear().append(entityClass2).append(cu1,pos2).append(attribute2).append(key);
			itemSpace.delete(cu1);
			itemSpace.delete(cu);
		}
		// Restores cu1 to the length it had on entry, so callers can go on using it.
		cu1.setLength(pos1a);

		Cu.dispose(cu);
		Cu.dispose(key);
	}

	private static final Attribute
		maxAttribute=new Attribute(Integer.MAX_VALUE);

    boolean nextComposite(Cu c, int length)
    throws IOException
    {
        // Appending maxAttribute makes next move past the current id's keys instead of into its
        // attributes; skipComposite(length) then trims the cursor to the prefix plus one id, which
        // callers read with longAt(length).
        c.append(maxAttribute);
        boolean b=itemSpace.next(c, length);
        c.setLength(c.skipComposite(length));
        return b;
    }    
    
	/** Return true if there is an entity with the given id, false otherwise */
	public boolean entityExists(Cu entityCursor)
	throws IOException
	{
		int pos = entityCursor.length();
		try
		{
			// Looks for any key under the entity prefix; with none, the entity does not exist.
			if( !itemSpace.first(entityCursor, pos) )
				return false;

			return entityCursor.length()==pos || entityCursor.typeAt(pos)==1;
		}
		finally
		{
			// Restores the cursor so callers such as insertPatient can keep appending to it.
			entityCursor.setLength(pos);
		}
	}
}
