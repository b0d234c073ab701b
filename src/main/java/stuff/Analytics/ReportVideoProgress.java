/*
 * Tracks one playback session: it reports the content start once, counts watched seconds on the
 * main thread while content rather than an ad plays, and sends periodic and final VOD statistics
 * through a VideoTracker. Each session has a random UUID, and reset starts a new one.
 */
package stuff.Analytics;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import stuff.Video.VideoDetails;

public class ReportVideoProgress {
    private final VideoDetails mVideoDetails;
    private final String mReferrer;
    private String mSessionID;
    private boolean mReportVideoStart = false;
    private int mTotalReportTimeFrame;
    /**
     * Holds the session ID whose final report was already sent, so a second finish call in the
     * same session sends nothing.
     */
    private String reportedFinishedOnSession = "";
    private IVideoState mVideoStateListener;
    private VideoTracker mVideoTracker;
    private Handler mVideoWatchHandler;
    private boolean reportStats;
    private Runnable mVideoWatchRunnable;
    private int mVideoDuration;

    public ReportVideoProgress(VideoDetails videoDetails, String referrer, VideoTracker videoTracker, boolean reportStats, IVideoState videoStateListener) {
        mReferrer = referrer;
        mVideoDetails = videoDetails;
        mSessionID  = UUID.randomUUID().toString();
        mVideoStateListener = videoStateListener;
        mVideoTracker = videoTracker;
        this.reportStats = reportStats;
    }

    public void reportVideoStart(int durationMs, String url) {
        mVideoDetails.setVideoUrl(url);
        // While an ad is shown, each call reports an ad play and leaves the start flag unset, so
        // the content start is still reported later.
        if (mVideoStateListener.isAdDisplayed()) {
            mVideoTracker.trackVideoPlayAD(mVideoDetails, mReferrer);
        } else {
            if (mReportVideoStart == false) {
                mReportVideoStart = true;
                // Duration arrives in milliseconds and is kept in whole seconds, e.g. 125500 ms
                // becomes 125.
                mVideoDuration = durationMs / 1000;
                mVideoTracker.trackVideoPlay(mVideoDetails, mReferrer);
                mVideoTracker.trackVideoViews(mVideoDetails);
                if (reportStats)
                    mVideoTracker.trackGatherVODStat(mVideoDetails, mSessionID, mVideoDuration, 0, url);
            }
        }
    }

    public void reportVideoFinishedOrUserQuit(String url) {
        // check if reportStats is enabled and that stats for this session haven't already been reported
        if (reportStats && mReportVideoStart && !reportedFinishedOnSession.equals(mSessionID)) {

            reportedFinishedOnSession = mSessionID;
            // The time frame is the watch time not yet reported, in seconds: 7000 ms accumulated
            // since the last periodic report gives 7.
            mVideoTracker.trackGatherVODStat(mVideoDetails, reportedFinishedOnSession, mVideoDuration, mTotalReportTimeFrame / 1000, url);
        }
    }

    public void startTrackingUserWatch(String url) {
        // check if reportStats is enabled
        if (!reportStats)
            return;

        if (mVideoWatchHandler == null) {
            mVideoWatchHandler = new Handler(Looper.getMainLooper());
            // Start the initial runnable task by posting through the handler
            mVideoWatchRunnable = new Runnable() {
                @Override
                public void run() {

                    // Time accrues only while content plays with no ad. With an interval of 30,
                    // the counter reaches 30000 ms after 30 such ticks, and a report with a
                    // 30-second frame is sent before the counter restarts.
                    if (!mVideoStateListener.isAdDisplayed() && mVideoStateListener.isVideoPlaying()) {
                        mTotalReportTimeFrame += 1000;
                        if (mTotalReportTimeFrame >= mVideoTracker.getVODStatReportInterval(mVideoDetails.isLiveStream()) * 1000) {
                            mVideoTracker.trackGatherVODStat(mVideoDetails, mSessionID, mVideoDuration, mVideoTracker.getVODStatReportInterval(mVideoDetails.isLiveStream()), url);
                            mTotalReportTimeFrame = 0;
                        }
                    }
                    // The runnable re-posts itself, so ticking goes on until its callbacks are
                    // removed.
                    mVideoWatchHandler.postDelayed(mVideoWatchRunnable, 1000);
                }
            };
            mVideoWatchHandler.postDelayed(mVideoWatchRunnable, 1000);
        }
    }

    public void pauseTrackingUserWatch() {
        if (mVideoWatchHandler != null) {
            mVideoWatchHandler.removeCallbacks(mVideoWatchRunnable);
            // Only the handler is cleared, so the next start builds a fresh handler and runnable
            // while the accumulated time is kept.
            mVideoWatchHandler = null;
        }
    }

    public void stopTrackingUserWatch() {
        // check if reportStats is enabled
        if (!reportStats)
            return;

        if (mVideoWatchHandler != null && mVideoWatchRunnable != null) {
            mVideoWatchHandler.removeCallbacks(mVideoWatchRunnable);
            mVideoWatchRunnable = null;
            mVideoWatchHandler = null;
        }
    }

    public void reset() {
        //resets state variables
        mReportVideoStart = false;
        mTotalReportTimeFrame = 0;
        // With a new session ID, the next start is reported again and a later finish report is not
        // blocked by the earlier session.
        mSessionID = UUID.randomUUID().toString();
    }

    public interface IVideoState {

        boolean isAdDisplayed();
        boolean isVideoPlaying();
        long getAccumulatedTime();
    }
}
