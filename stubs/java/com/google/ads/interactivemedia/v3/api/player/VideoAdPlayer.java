// Stand-in for IMA's ad player contract, which the app's players implement.
package com.google.ads.interactivemedia.v3.api.player;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;

public interface VideoAdPlayer {
    void loadAd(AdMediaInfo info, AdPodInfo podInfo);
    void playAd(AdMediaInfo info);
    void pauseAd(AdMediaInfo info);
    void stopAd(AdMediaInfo info);
    void release();
    void addCallback(VideoAdPlayerCallback callback);
    void removeCallback(VideoAdPlayerCallback callback);
    VideoProgressUpdate getAdProgress();
    int getVolume();

    interface VideoAdPlayerCallback {
        void onPlay(AdMediaInfo info);
        void onPause(AdMediaInfo info);
        void onResume(AdMediaInfo info);
        void onEnded(AdMediaInfo info);
        void onError(AdMediaInfo info);
        void onAdProgress(AdMediaInfo info, VideoProgressUpdate update);
        void onContentComplete();
    }
}
