/*
 * Fixed set of lifecycle event codes, 1 to 3, sent to native code by Engine.Notify; the private
 * constructor allows no others.
 */
package caspian.Droid;

public class EventID
{

	private int int_id;
	
	private EventID(int id)
	{
		int_id = id; 
	}
	
	public int getNative()
	{
		return int_id;
	}
	
	public static EventID SuspendApp = new EventID(1);
	public static EventID ResumeApp = new EventID(2);
	public static EventID ExitApp = new EventID(3);
}
