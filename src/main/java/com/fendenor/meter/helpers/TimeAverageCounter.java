package com.fendenor.meter.helpers;

/**
 * This class provides data for a period of time (ex 30 sec). Data are updated periodically (every sec) and the counter returns the cumulated
 * values of the counter
 * It can be used for throughput, to keep track of data returned for a while, ...
 */

public class TimeAverageCounter
{
	//Accumulated data per second slot
	private long[]	_aInc;
	//total since we record the first metric
	private long	_lTotal = 0;
	//last time update counter
	private long    lastUpdate = 0;
	//Slot of the last update
	private int lastUpdateSecs = 0;

	//Seconds over which we take metric data
	private int _timeRange = 0;


	//Create an avg counter containing data for nNbSecs seconds
	public TimeAverageCounter(int nNbSecs)
	{
		// One slot per second. nNbSecs must be positive, because a range of 0 makes the modulo
		// below throw.
		_aInc        = new long[nNbSecs];

		_timeRange     = nNbSecs;
	}


	//Get the current second
	private int  resetToNow()
	{
		//Select the right slot (we assume the test is faster than 1 sec)
		long l = System.currentTimeMillis() / 1000;
		// Slot is the epoch second modulo the range. For example, range 10 at second 1234 gives
		// slot 4.
		int sec = (int)(l%_timeRange);

		
		// If a full range or more has passed, every slot is stale.
		if (l >= (lastUpdate + _timeRange)) {
			//it's totally over
			for(int i=0 ; i<_timeRange; i++)
			{
				_aInc[i]	= 0; // we set the previous one to 0, used for counting
			}
		} else if (sec > lastUpdateSecs) {
			//new seconds, reset data
			_aInc[sec]       = 0;

			// Moving forward inside the range clears the slots skipped since the last update.
			for( int i=lastUpdateSecs+1 ; i<= sec; i++ )
			{
				_aInc[i]	= 0; // we set the previous one to 0, used for counting
			}
		} else if (sec < lastUpdateSecs) {
			//out of range and we're already in the next set => new range
			for( int i=lastUpdateSecs+1 ; i< _timeRange; i++ )
			{
				// After wrapping, clear from past the last slot to the end, then from 0 up to now.
				_aInc[i]	= 0; // we set the previous one to 0, used for counting
			}
			
			for( int i=0 ; i<= sec; i++ )
			{
				_aInc[i]	= 0; // we set the previous one to 0, used for counting
			}
		} 
		// update
		lastUpdateSecs = sec;
		lastUpdate = l;

		return sec;
	}

	//Add tps to the average counter
	public void inc()
	{
		int sec = resetToNow();
		
		// Add one to the current time
		_aInc[sec]++;

		_lTotal++;
	}
	
	//Add data to the average counter
	public void inc(long lData)
	{
		int sec = resetToNow();
		
		// Add the data to the current time
		_aInc[sec]+=lData;

		// The total counts calls, not amounts: inc(5) adds 5 to the slot but 1 to the total.
		_lTotal++;
	}

	// Sum of the counts over the time range
	public long getCount()
	{
		// Stale slots are cleared first, so only the last range of seconds is summed.
		resetToNow();
		long nTot = 0;
		for(int i=0 ; i<_timeRange; i++)
		{
			nTot += _aInc[i];
		}
		return nTot;
	}
	
	//reset counter data
	public void reset()
	{
		// Clears only the call total. The per-second slots are kept.
		_lTotal        = 0;
	}
	
	public long getTotalCount() {
		return _lTotal;
	}
	
	public static void main(String[] args) {		
		TimeAverageCounter tac = new TimeAverageCounter(10);

		while(true){
			try {
				Thread.sleep((long)(Math.random()*200));
			} catch (InterruptedException e) {
			}
			tac.inc();
			System.out.println(tac);
			System.out.println(tac.getCount());
		}


	}
	
}
