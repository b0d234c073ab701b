/*
 * Callback contract through which a video player reports playback, ad, buffering, error and
 * back-key events, and hands watch tracking, position saving and history saving to its
 * implementer.
 */
package stuff.Video;

public interface IVideoPlayerListener {
    void onVideoReadyToPlay(); //before first frame appear
    void onVideoStartPlaying(); //first frame appeared
    void onContentComplete();
    void onAdStartPlaying();
    void onAdFinished();
    void onBackKeyClicked();
    /**
     * The flag tells the implementer whether the failure came from an ad source.
     */
    void onError(boolean sourceIsAd);
    void onBufferingStart();
    void onBufferingEnd();

    void startTrackingUserWatch();
    void reportVideoStart(int videoDurationSeconds);
    void stopTrackingUserWatch();

    int getVideoLastPosition();
    void saveVideoLastPosition(int videoPosition);
    void saveVideoInHistory();

    void reportVideoFinishedOrUserQuit();
}
