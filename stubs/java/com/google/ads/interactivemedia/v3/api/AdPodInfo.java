// Stand-in for IMA ad pod information.
package com.google.ads.interactivemedia.v3.api;

public interface AdPodInfo {
}
