/*
 * Turns each enabled flag into the Completable that runs the SDK for as long as it stays enabled.
 * When enabled, the mapper merges every worker into one loop. When disabled, it only runs the
 * queue-shutdown task.
 */
package com.welredor.android

import com.welredor.android.engine.EngineStateManager
import com.welredor.android.errorreporting.ErrorPublisher
import com.welredor.android.event.EventPublisher
import com.welredor.android.event.EventPurger
import com.welredor.android.identify.AliasPropertiesPublisher
import com.welredor.android.identify.AliasPublisher

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function

/**
 * Maps the enabled flag to the SDK's main reactive loop, or to shutting the queue down when disabled.
 */
internal class MainLoopMapper(
    private val welredor: Welredor,
    private val theEngine: EngineStateManager,
    private val eventPublisher: EventPublisher,
    private val eventPurger: EventPurger,
    private val aliasPublisher: AliasPublisher,
    private val aliasPropertiesPublisher: AliasPropertiesPublisher,
    private val errorPublisher: ErrorPublisher
) : Function<Boolean, CompletableSource> {

    /**
     * A new Completable is built per flag value; nothing is reused between calls.
     */
    override fun apply(enabled: Boolean) =
        if (enabled) {
            // mergeArray subscribes to the sources in array order, so the alias registration runs
            // first and CompleteQueueTask runs only after all the others are subscribed, though
            // not finished. The merge completes only when every source completes, and an error in
            // any unwrapped source fails the whole loop and disposes the rest. The publishers,
            // trackers and recorders passed through reportAndCompleteIfError each get a label
            // naming what stopped.
            Completable.mergeArray(
                Completable.fromCallable(RegisterAliasProvidersTask(welredor)),
                theEngine.run(),
                welredor.eventTrackerImpl.tracking(),
                eventPublisher.publishEvents(),
                eventPurger.monitor(),
                aliasPublisher.publish(),
                aliasPropertiesPublisher.publish(),
                welredor.reportAndCompleteIfError(
                    errorPublisher.publish(),
                    "Stop ErrorPublisher in main reactive loop"
                ),
                welredor.reportAndCompleteIfError(
                    welredor.metricTracker.track(),
                    "Stop MetricTracker in main reactive loop"
                ),
                welredor.reportAndCompleteIfError(
                    welredor.metricPublisher.publish(),
                    "Stop MetricPublisher in main reactive loop"
                ),
                welredor.listenForReactionChanges(),
                welredor.listenForSegmentChanges(),
                welredor.reportAndCompleteIfError(
                    welredor.tpdUsagePublisher.publish(),
                    "Stop TpdUsagePublisher in main reactive loop"
                ),
                welredor.reportAndCompleteIfError(
                    welredor.tpdUsageRecorder.record(),
                    "Stop TpdUsageRecorder in main reactive loop"
                ),
                Completable.fromCallable(CompleteQueueTask(welredor))
            )
        } else {
            // Disabling skips RegisterAliasProvidersTask and uses DisableQueueTask, which clears
            // the providers instead.
            Completable.fromCallable(DisableQueueTask(welredor))
        }
}
