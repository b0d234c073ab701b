/*
 * Abstract receiver of playback analytics events; the report interval it returns is treated as
 * seconds by ReportVideoProgress and is chosen by whether the stream is live.
 */
package stuff.Analytics;

import stuff.Video.VideoDetails;

public abstract class VideoTracker {
    public abstract void trackVideoViews(VideoDetails videoDetails);
    public abstract void trackVideoPlay(VideoDetails videoDetails, String referrer);
    public abstract void trackVideoPlayAD(VideoDetails videoDetails, String referrer);
    public abstract void trackGatherVODStat(VideoDetails videoDetails, String sessionID, int videoLengthSeconds, int nTimeFrame, String currentUrl);
    public abstract int getVODStatReportInterval(boolean isLive);
}
