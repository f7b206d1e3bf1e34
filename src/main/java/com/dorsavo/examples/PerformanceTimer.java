/*
 * Reports elapsed time, a count and its rate per second, both since construction and since the
 * previous print, so a long loop can show progress. Each print call stores the count and time it
 * saw, and the next call reports only the change since then; rates are multiplied by scaleFactor
 * and labelled with unit.
 */
package com.dorsavo.examples;

public class PerformanceTimer
{
	long startTime = System.currentTimeMillis();
	long lastTime = startTime;
	long lastCount;
	double scaleFactor = 1;
	String unit;
	
	public PerformanceTimer()
	{
		this("");
	}

	public PerformanceTimer(String unit)
	{
		this(1, unit);
	}
	
	public PerformanceTimer(double scaleFactor, String unit)
	{
		this.scaleFactor = scaleFactor;
		this.unit = unit;
	}

	/**
	 * count is a running total, not an increment; for example, 1000 at 2 s and then 3000 at 4 s
	 * prints a total rate of 750/s and a current rate of 2000 over 2 s, which is 1000/s.
	 */
	public synchronized void print(String description, long count)
	{
		long currentTime = System.currentTimeMillis();

    	double totalTimeSeconds = (currentTime - startTime)/1e3;
		double currentTimeSeconds = (currentTime - lastTime)/1e3;
    	double totalRatePerSecond = (count/totalTimeSeconds)*scaleFactor;
    	long currentCount = count - lastCount;
    	double currentRatePerSecond = (currentCount/currentTimeSeconds)*scaleFactor;
		
		System.out.println(
			padRight(description, 13)+
			" Total: "+formatDouble(totalTimeSeconds, 2, 5)+"s, "+
			formatLong(count, 6)+unit+
			", "+formatDouble(totalRatePerSecond, 2, 5)+unit+"/s. "+
			"Current: "+formatDouble(currentTimeSeconds, 2, 5)+"s, "+
			formatLong(currentCount, 6)+unit+
			", "+formatDouble(currentRatePerSecond, 2, 5)+unit+"/s. "+
			(scaleFactor==1 ? "" : ("scale="+formatDouble(scaleFactor, 2, 5)))
			);
		
		// Updated together under the lock, so each call's "current" figures start where the
		// previous call stopped.
		lastCount = count;
		lastTime = currentTime;
	}
	
	public void setScaleFactor(double scaleFactor)
	{
		this.scaleFactor = scaleFactor;
	}
	
	public double getScaleFactor()
	{
		return scaleFactor;
	}
	
	/** formatDouble with given number of decimals, right-justified to given width */
	static String formatDouble(double n, int decs, int width)
	{
		String
			s = String.valueOf(n),
			e = "";
		int ePos;

		ePos = s.indexOf('E');
		if( ePos!=-1 )
		{
			e = s.substring(ePos);
			s = s.substring(0, ePos);
			width-=2;
		}
			
		int dotPos = s.indexOf('.');
		if( dotPos!=-1 )
		{
			// The zeros let short fractions reach decs digits; with decs 0 the cut ends before the
			// dot, so the dot is dropped too.
			s = (s+"000000000000000000000000000000000000000000000000000").substring(0, dotPos + (decs==0 ? 0 : 1) + decs);
		}
		return padLeft(s+e, width);
	}

	static String padRight(String s, int width)
	{
		StringBuffer b = new StringBuffer(s);
		while(b.length() < width )
			b.append(' ');
		return b.toString();
	}

	static String formatLong(long n, int width)
	{
		return padLeft(""+n, width);
	}

	static String padLeft(String s, int width)
	{
		StringBuffer b = new StringBuffer(s);
		while(b.length() < width )
			b.insert(0, ' ');
		return b.toString();
	}
}
