/*
 * Builds a fresh page tracker each time it is invoked, bound to the event properties, title, url
 * and referrer captured at construction. Each Tracker owns one PageTrackerImpl made from the
 * Welredor instance's event tracker and client context provider, with System::currentTimeMillis as
 * its clock. Every public call is run inside metricTracker.trackApiCall under its own ApiFunction,
 * so the metric is recorded around the real work.
 */
package com.welredor.android

import android.net.Uri
import com.welredor.android.context.ClientContextRecorder
import com.welredor.android.metrics.ApiFunction

/**
 * Create a new PageTracker
 */
class TrackPageLambda internal constructor(
    private val welredor: Welredor,
    private val eventProperties: EventProperties?,
    private val title: String?,
    private val url: Uri?,
    private val referrer: Uri?
) : () -> TrackPageLambda.Tracker {
    /**
     * Each invocation returns a new Tracker with its own PageTrackerImpl, so separate trackers
     * share no wrapper.
     */
    override fun invoke(): Tracker = Tracker()

    /**
     * [PageTracker] for a single page; every call is recorded through the metric tracker.
     */
    inner class Tracker : PageTracker {
        // Created once per Tracker; the provider must be a ClientContextRecorder, otherwise
        // constructing the Tracker throws ClassCastException.
        private val wrapper = PageTrackerImpl(
            welredor.eventTracker(),
            welredor.clientContextProvider as ClientContextRecorder,
            eventProperties,
            title,
            url,
            referrer,
            System::currentTimeMillis
        )

        override fun pause() {
            welredor.metricTracker.trackApiCall(
                ApiFunction.PAUSE_PAGE_TRACKER
            ) {
                wrapper.pause()
            }
        }

        override fun resume() {
            welredor.metricTracker.trackApiCall(
                ApiFunction.RESUME_PAGE_TRACKER
            ) {
                wrapper.resume()
            }
        }

        override fun updatePercentageViewed(percentage: Float) {
            welredor.metricTracker.trackApiCall(
                ApiFunction.UPDATE_VIEWED_PAGE_TRACKER
            ) {
                wrapper.updatePercentageViewed(percentage)
            }
        }

        override fun track(eventName: String) {
            welredor.metricTracker.trackApiCall(
                ApiFunction.TRACK_EVENT_PAGE_TRACKER
            ) {
                wrapper.track(eventName)
            }
        }

        // Both track overloads use the same ApiFunction, so the metrics do not tell them apart.
        override fun track(eventName: String, properties: EventProperties?) {
            welredor.metricTracker.trackApiCall(
                ApiFunction.TRACK_EVENT_PAGE_TRACKER
            ) {
                wrapper.track(eventName, properties)
            }
        }

        override fun close() {
            welredor.metricTracker.trackApiCall(
                ApiFunction.CLOSE_PAGE_TRACKER
            ) {
                wrapper.close()
            }
        }
    }
}
