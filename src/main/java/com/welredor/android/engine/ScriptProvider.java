package com.welredor.android.engine;

import io.reactivex.Observable;

/**
 * The project's engine script. A Java interface, so that Kotlin code can read it both as
 * getScript() and as the script property.
 */
public interface ScriptProvider {
    Observable<String> getScript();
}
