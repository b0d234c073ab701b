/*
 * Serializable record that pairs a guid with an int timecode and a long timestemp, held in plain
 * fields behind getters and setters.
 */
package stuff.Video;

import java.io.Serializable;

public class VideoTimecodes implements Serializable
{
	private int		timecode;
	private long	timestemp;
	private String guid;

	public int getTimecode()
	{
		return timecode;
	}

	public void setTimecode(int timecode)
	{
		this.timecode = timecode;
	}
	
	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public long getTimestemp()
	{
		return timestemp;
	}

	public void setTimestemp(long timestemp)
	{
		this.timestemp = timestemp;
	}

}
