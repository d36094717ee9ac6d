package welroren.secsignersigg;

import java.util.Date;

/**
 * The <code>DateRange</code> class represents a range of time. It consists of
 * a pair of get methods to obtain either time.
 */
class DateRange
{
	/**
	 * Holds the start date of this object.
	 */
	private Date start;
	
	/**
	 * Holds the end date of this object.
	 */
	private Date end;	
	
	/**
	 * Constructs a time range.
	 * 
	 *@param start Starting time
	 *@param start2 Ending time
	 */
	public DateRange(Date start, Date start2)
	{
		// Both dates are kept as given; neither null nor start after end is rejected.
		this.start = start;
		this.end = start2;
	}
	
	/**
	 * Returns the Starting time.
	 * 
	 * 
	 *@return Starting time
	 */
	public Date getStart()
	{
		return this.start;
	}
	
	/**
	 * Returns the Ending time.
	 * 
	 *@return Ending time
	 */
	public Date getEnd()
	{
		return this.end;
	}

}
