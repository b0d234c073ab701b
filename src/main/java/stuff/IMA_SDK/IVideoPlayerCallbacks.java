/*
 * Player-side contract IMAHelper drives: VideoAdPlayer playback for the SDK, plus content pause
 * and resume, break start and end, completion and content progress.
 */
package stuff.IMA_SDK;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public interface IVideoPlayerCallbacks extends VideoAdPlayer {

    void allAdsCompleted();
    void resumeContentAfterAdPlayback();
    void adReplaceStarted();
    void adReplaceFinished();
    void pauseContentForAdPlayback();
    ContentProgressProvider getContentProgressProvider();
}
