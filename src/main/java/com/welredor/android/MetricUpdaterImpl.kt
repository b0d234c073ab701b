/*
 * Applies a transform to welredor.currentMetrics and stores the result back.
 */
package com.welredor.android

import com.welredor.android.metrics.MetricUpdater
import com.welredor.android.metrics.SdkMetrics

class MetricUpdaterImpl(private val welredor: Welredor) : MetricUpdater {

    override fun updateMetrics(func: (SdkMetrics) -> SdkMetrics?) {
        val newMetrics = func(welredor.currentMetrics)

        // A null result from func leaves currentMetrics as it was.
        newMetrics?.let {
            welredor.currentMetrics = it
        }
    }
}
