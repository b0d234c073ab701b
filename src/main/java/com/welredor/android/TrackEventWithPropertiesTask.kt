/*
 * Tracks an event together with its properties through eventTrackerImpl, handing the call to
 * welredor.queueFunction instead of tracking immediately.
 */
package com.welredor.android

internal class TrackEventWithPropertiesTask(
    private val welredor: Welredor,
    private val eventName: String,
    private val properties: EventProperties
) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction {
            welredor.eventTrackerImpl.track(eventName, properties)
        }
    }
}
