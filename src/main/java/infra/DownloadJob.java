/*
 * Pairs a group position (first) with an image key (second).
 */
package infra;

import android.util.Pair;

public class DownloadJob extends Pair<Integer, String>{
	public DownloadJob(Integer groupPosition, String imageKey)
	{
		super(groupPosition,imageKey);
	}
}
