package com.welredor.android

internal class TrackEventTask(private val welredor: Welredor, private val eventName: String) : () -> Unit {

    override fun invoke() {
        // invoke hands the track call to welredor.queueFunction instead of tracking here.
        welredor.queueFunction {
            welredor.eventTrackerImpl.track(eventName)
        }
    }
}
