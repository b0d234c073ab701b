// Stand-in for the Google IMA SDK (an ad service, not rebuilt here). Its ads loader fetches the
// request's ad tag and answers through the app's listeners: an error when the tag holds no ad, else
// an ads manager that hands the ad's media file to the app's own ad player (no ad rules, no
// tracking, no rendering of its own).
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.Set;

public final class ImaSdkFactory {
    private static ImaSdkFactory instance;

    public static synchronized ImaSdkFactory getInstance() {
        if (instance == null) instance = new ImaSdkFactory();
        return instance;
    }

    public static AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
        return new AdDisplayContainer(container, player);
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        return new AdsLoader(container);
    }

    public AdsRequest createAdsRequest() { return new AdsRequest(); }

    public AdsRenderingSettings createAdsRenderingSettings() { return new AdsRenderingSettings(); }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings() {
            private boolean debugMode, restrict, autoPlay = true;
            private String ppid, language = "en", playerType, playerVersion;
            private int maxRedirects = 4;

            @Override public boolean isDebugMode() { return debugMode; }
            @Override public void setDebugMode(boolean b) { debugMode = b; }
            @Override public String getPpid() { return ppid; }
            @Override public void setPpid(String s) { ppid = s; }
            @Override public String getLanguage() { return language; }
            @Override public void setLanguage(String s) { language = s; }
            @Override public int getMaxRedirects() { return maxRedirects; }
            @Override public void setMaxRedirects(int i) { maxRedirects = i; }
            @Override public String getPlayerType() { return playerType; }
            @Override public void setPlayerType(String s) { playerType = s; }
            @Override public String getPlayerVersion() { return playerVersion; }
            @Override public void setPlayerVersion(String s) { playerVersion = s; }
            @Override public boolean doesRestrictToCustomPlayer() { return restrict; }
            @Override public void setRestrictToCustomPlayer(boolean b) { restrict = b; }
            @Override public boolean getAutoPlayAdBreaks() { return autoPlay; }
            @Override public void setAutoPlayAdBreaks(boolean b) { autoPlay = b; }
        };
    }
}
