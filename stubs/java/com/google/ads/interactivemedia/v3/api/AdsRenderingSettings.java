// Stand-in for IMA rendering settings.
package com.google.ads.interactivemedia.v3.api;

import java.util.Set;

public final class AdsRenderingSettings {
    private Set<UiElement> uiElements;

    AdsRenderingSettings() {}

    public void setUiElements(Set<UiElement> elements) { uiElements = elements; }
    public Set<UiElement> getUiElements() { return uiElements; }
}
