/*
 * Copies metrics with sdkState set to Stopped(null), keeping every other field unchanged.
 */
package com.welredor.android

import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.SdkState

internal object StopSdkMetrics : (SdkMetrics) -> SdkMetrics {
    override fun invoke(metrics: SdkMetrics) = metrics.copy(sdkState = SdkState.Stopped(null))
}
