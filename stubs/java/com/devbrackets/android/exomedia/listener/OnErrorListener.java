// Stand-in for ExoMedia 4's error listener: true when the listener handled the error.
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
