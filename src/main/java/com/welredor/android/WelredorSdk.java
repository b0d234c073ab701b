package com.welredor.android;

import com.welredor.android.metrics.ApiFunction;

import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * What the SDK offers the app's ad code: the user's segments and reactions, the user id, and
 * counted calls. A Java interface, so that Kotlin code can read its getters as properties too.
 */
public interface WelredorSdk {
    List<Integer> getCurrentSegments();

    Map<String, List<Integer>> getCurrentReactions();

    String currentUserId();

    <T> T trackApiCall(ApiFunction name, Function0<? extends T> func);
}
