// Stand-in for the IMA SDK settings; the app also writes its own implementations.
package com.google.ads.interactivemedia.v3.api;

public interface ImaSdkSettings {
    boolean isDebugMode();
    void setDebugMode(boolean debugMode);
    String getPpid();
    void setPpid(String ppid);
    String getLanguage();
    void setLanguage(String language);
    int getMaxRedirects();
    void setMaxRedirects(int maxRedirects);
    String getPlayerType();
    void setPlayerType(String playerType);
    String getPlayerVersion();
    void setPlayerVersion(String playerVersion);
    boolean doesRestrictToCustomPlayer();
    void setRestrictToCustomPlayer(boolean restrict);
    boolean getAutoPlayAdBreaks();
    void setAutoPlayAdBreaks(boolean autoPlay);
}
