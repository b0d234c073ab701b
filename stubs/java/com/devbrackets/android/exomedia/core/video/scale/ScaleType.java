// Stand-in for ExoMedia 4's video scale types.
package com.devbrackets.android.exomedia.core.video.scale;

public enum ScaleType { CENTER, CENTER_CROP, CENTER_INSIDE, FIT_CENTER, FIT_XY, NONE }
