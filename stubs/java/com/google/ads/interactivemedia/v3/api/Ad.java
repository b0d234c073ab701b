// Stand-in for an IMA ad (none is served here).
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
}
