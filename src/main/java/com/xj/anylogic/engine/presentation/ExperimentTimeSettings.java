package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Localization;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.Calendar;
import java.util.Date;

/**
 * Holds the start and length values presented to the user for editing.
 * Implements utility methods for computing and formatting values.
 */
final class ExperimentTimeSettings
{
	/**
	 * The unit names to be used when formatting a length
	 */
   static final String[] unitNames = new String[]
    {
		Messages.UNIT_MODEL_TIME,
    	Messages.UNIT_MILLISECONDS,
    	Messages.UNIT_SECONDS,
    	Messages.UNIT_MINUTES,
    	Messages.UNIT_HOURS,
    	Messages.UNIT_DAYS,
    	Messages.UNIT_WEEKS,
    	Messages.UNIT_MONTHS,
    	Messages.UNIT_YEARS,
	};
   
   /**
    * Corresponding Calendar field values
    */
   private static final int[] calendarFields = new int[]
   {
	   -1, // dummy
	   Calendar.MILLISECOND,
	   Calendar.SECOND,
	   Calendar.MINUTE,
	   Calendar.HOUR_OF_DAY,
	   Calendar.DAY_OF_MONTH,
	   Calendar.WEEK_OF_YEAR,
	   Calendar.MONTH,
	   Calendar.YEAR,
   };
   
   /**
    * Corresponding time unit values
    */
   private static final long[] unitMillis = new long[]
   {
	   -1, // dummy
	   1,
	   1000,
	   1000 * 60,
	   1000 * 60 * 60,
	   1000 * 60 * 60 * 24,
	   1000 * 60 * 60 * 24 * 7
   };

    /** Whether the start is given as a model time rather than as a date */
    private boolean useComputedStart = true;

    /** The start time textfield value */ 
    private String startText = "";

    /** The start time value */
    private double startTime = Double.NaN;

    /** Default value for the start date */
    private Date startDate = null;

    /** Whether the run ends on the explicit stop */
    private boolean endOnStop = false;
    
    /** Whether calendar is enabled in the model */
    private Boolean calendarUsed = null;
    
    /** The simulation length textfield value */
    private String lengthText = "10";

    /** The length of the experiment */
    private double length = 10;

    /** The time unit used to measure length */
    private int unitIndex = 0;

    /**
     * Returns the experiment length as it should be displayed on a button
     */
    final String formatLength()
    {
   		return lengthText + " " + unitNames[unitIndex];
    }

    /**
     * Returns true if the run ends on the explicit stop
     */
    final boolean isEndOnStop()
    {
    	return endOnStop;
    }

    /**
     * Returns a run length in engine time that represents this object
     */
    final double computeLength(ExperimentSimulation< ? > experiment)
    {
    	// Index 0 is model time, so the length is already in engine units; the placeholder at
    	// index 0 of the lookup tables is never read.
    	if (unitIndex == 0)
    		return length;
    	
    	Engine engine = experiment.getEngine();
		if (engine.isCalendarDateUsed())
		{
			// With a calendar, months and years vary in length, so the experiment converts the
			// length by calendar field instead of a fixed millisecond count.
			return experiment.toTimeout(calendarFields[unitIndex], length);
		}
		else
		{
			// Example: 2 hours with a time unit of 60000 ms gives 2 * (3600000 / 60000) = 120. The
			// cast avoids integer division of the two longs.
			return length * ((double) unitMillis[unitIndex] / engine.getTimeUnit());
		}
    }

    /**
     * Returns a start time in engine time that represents this object
     */
    final double computeStartTime(ExperimentSimulation< ? > experiment)
    {
    	if (useComputedStart)
    		return startTime;
    	else
    		return experiment.dateToTime(startDate);
    }

    /**
     * Sets whether the run ends on the explicit stop
     *
     * @param	endsOnStop	true if the run ends on the explicit stop
     */
    final void setEndOnStop(boolean endsOnStop)
    {
    	this.endOnStop = endsOnStop;
    }

    /**
     * Fills in values displayed to the user, based on the engine's state.
     */
	final void resolveDefaults(Engine engine)
    {
    	// The calendar flag is captured on the first call only; later calls keep that value.
    	if (calendarUsed == null)
    		calendarUsed = engine.isCalendarDateUsed();
    	
    	// While running or paused use the current time, otherwise the start time
    	double now = engine.getState() == Experiment.RUNNING || engine.getState() == Experiment.PAUSED
    			? engine.time() : engine.getStartTime();

    	try
		{
    		// NaN means no start has been set yet; a value from load() or an earlier call is kept.
    		if (Double.isNaN(startTime))
   			{
	    		if (now < 0)
	    			startTime = 0;
	    		else if (now < 1)
	    			startTime = 1;
	    		else if (now == 1)
	    			startTime = 2;
	    		else
	    		{
		    		// Rounds the current time up to one significant digit. Example: now = 347
		    		// gives order 100, digit 4, start 400. A round value such as 300 steps up to
		    		// 400, so the proposed start differs from now.
		    		double order = Math.pow(10, Math.floor(Math.log10(now)));
		
		    		// Compute presentable current time for display
		    		// Keep one-digit precision
		    		double digit = Math.ceil(now / order);
	    			startTime = Math.floor(digit * order + 0.5);

					if (startTime == now)
					{
						digit ++;
		    			startTime = Math.floor(digit * order + 0.5);
					}
	    		}

				// The proposed start never exceeds the stop time.
				startTime = Math.min(startTime, engine.getStopTime());
				
   			}
		}
		catch (Exception e)
		{
			// Fall back to a fixed offset from the current time
			startTime = now + 1e1;
		}

		// Whole numbers are shown without the trailing ".0", e.g. 400.0 becomes "400".
		startText = String.valueOf(startTime);
		if (startText.endsWith(".0"))
			startText = startText.substring(0, startText.length() - 2); // Remove decimal

		try
		{
			// A start date already set by load() or an earlier call is kept.
			if (startDate != null)
				return;
			
	    	Date date = engine.getState() == Experiment.RUNNING || engine.getState() == Experiment.PAUSED
	    			? engine.date() : engine.getStartDate();
	    			
	    	startDate = date;
			
			Calendar cal = Calendar.getInstance(Localization.DEFAULT_LOCALE);
			cal.setTime(startDate);
			long unit = engine.getTimeUnit();
			// The default start date is the current date truncated to the time unit and moved ten
			// units ahead (two for weeks). Other units leave the date unchanged.
			if (unit == 3600000) // one hour
			{
				// Truncate to the hour
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				cal.add(Calendar.HOUR_OF_DAY, 10);
			}
			else if (unit == 86400000) // one day
			{
				EngineSupport.clearTimeOfDay(cal);
				cal.add(Calendar.DATE, 10);
			}
			else if (unit == 60000) // one minute 
	        {
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				cal.add(Calendar.MINUTE, 10); // 10 minutes ahead
	        }
	        else if (unit == 604800000)
	        {
				EngineSupport.clearTimeOfDay(cal);
				cal.add(Calendar.WEEK_OF_YEAR, 2);
	        }
	        else if (unit == 1000) // one second
	        {
				cal.set(Calendar.MILLISECOND, 0);
				cal.add(Calendar.SECOND, 10);
			}
	        else if (unit == 1)
	        {
	        	cal.add(Calendar.MILLISECOND, 10);
	        }
			
			startDate = cal.getTime();
			
			// If the new start date is after the stop date
			// pick the stop date as the new start date
			if (engine.getStopDate() != null && startDate.after(engine.getStopDate()))
				startDate = engine.getStopDate();
		}
		catch (Exception e)
		{
		}
    }

    /**
     * Returns the simulation length textfield value
     */
	final String getLengthText()
	{
		return lengthText;
	}

    /**
     * Returns the start time textfield value
     */
	final String getStartText()
	{
		return startText;
	}

	final boolean isCalendarUsed()
	{
		return calendarUsed;
	}

	/**
     * Returns whether the start is given as a model time rather than as a date
     */
	final boolean isUseComputedStart()
	{
		return useComputedStart;
	}
	
	final Date getStartDate()
	{
		return startDate;
	}
	
	final int getUnitIndex()
	{
		return unitIndex;
	}

	/**
	 * Sets all edited values at once
	 */
	final void load(
			boolean useComputedStart,
			String start,
		    Date startDate,
			String length,
			int unitIndex)
	{
		this.useComputedStart = useComputedStart;
		
	   	// Unparsable start text leaves both startTime and startText unchanged.
	   	try
    	{
    		this.startTime = Double.parseDouble(start);
    		startText = start;
    	}
    	catch (Exception e)
    	{
    	}

	   	this.startDate = startDate;
		
	   	// Unparsable length text leaves both length and lengthText unchanged.
	   	try
    	{
    		this.length = Double.parseDouble(length);
    		lengthText = length;
    	}
    	catch (Exception e)
    	{
    	}

	   	// Indices at or past unitMillis.length have no fixed millisecond size, so computeLength
	   	// can convert them only through the calendar.
	   	if (calendarUsed == false && unitIndex >= unitMillis.length)
	   		// Units past the fixed-length ones need the calendar
	   		throw new IllegalArgumentException();
	   	
    	// Assigned only after the check, so a rejected index keeps the previous unit, even though
    	// start and length above are already applied.
    	this.unitIndex = unitIndex;
    }
}
