package audiorec.com.audiorecengine.businessDelegateModel.recorder;

/**
 * Sums running periods. elapsed grows only when running goes from true to false, so a period still
 * running is not yet counted.
 */
public class RecordingClock
{
	private boolean running;
	private long startTime;
	private long elapsed;
	private String path;
	
	public RecordingClock(boolean running)
	{
		this(running, "");
	}
	
	public RecordingClock(boolean running, String path)
	{
		setRunning(running);	
		this.path = path;
	}
	
	public boolean getRunning()
	{
		return running;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public void setRunning(boolean running)
	{
		//not running->begins to run
		if(!this.running && running)
		{
			//Set the starting time
			startTime = System.currentTimeMillis();
		}
		/* Before stopping the running clock, add the time
		elapsed since it was started */
		else if(this.running && !running)
		{
			elapsed += System.currentTimeMillis() - startTime;
		}
		
		this.running = running;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public long getElapsed()
	{
		return elapsed;
	}
	
	/**
	 * Leaves the clock stopped, so the next setRunning(true) begins a fresh period.
	 */
	public void reset()
	{
		startTime = 0;
		elapsed = 0;
		running =false;
		path = "";
	}
}
