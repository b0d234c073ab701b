// Stand-in for ExoMedia 4's prepared listener (no ExoMedia 4 is served; 5.0.0's API differs).
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
