/*
 * Adds Welredor custom targeting to a Publisher ad request builder. It writes the reaction
 * segments, the current UTC time and the current user id under three fixed keys.
 */
@file:JvmName("PublisherAdRequestUtils")

package com.welredor.android.ads

import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.welredor.android.WelredorSdk
import com.welredor.android.metrics.ApiFunction

private const val REACTIONS_KEY = "dfp"
private const val WELREDOR_TARGETING_KEY = "welredor"
private const val WELREDOR_TIME_KEY = "ptime"
private const val WELREDOR_USER_ID_KEY = "puid"

/**
 * Reads the "dfp" reactions, where a missing key yields an empty list. Each value goes through
 * toInt() and back to a decimal string, and the whole read is recorded under
 * ADD_REACTION_SEGMENTS.
 */
fun getReactionSegments(welredor: WelredorSdk): List<String> =
    welredor.trackApiCall(ApiFunction.ADD_REACTION_SEGMENTS) {
        (welredor.currentReactions[REACTIONS_KEY].orEmpty()).map { it.toInt().toString() }
    }

/**
 * The time value is taken at the moment this runs, not when the request is sent.
 */
fun PublisherAdRequest.Builder.addWelredorTargeting(welredor: WelredorSdk): PublisherAdRequest.Builder =
    addCustomTargeting(WELREDOR_TARGETING_KEY, getReactionSegments(welredor))
    .addCustomTargeting(WELREDOR_TIME_KEY, CurrentTimeAdapter.currentTimeAsString())
    .addCustomTargeting(WELREDOR_USER_ID_KEY, welredor.currentUserId())

fun PublisherAdRequest.Builder.buildWithWelredorTargeting(welredor: WelredorSdk): PublisherAdRequest =
    addWelredorTargeting(welredor).build()
