package com.welredor.android.metrics

/** Whether the SDK runs. */
sealed class SdkState {
    object Running : SdkState()
    data class Stopped(val error: Throwable?) : SdkState()
}

/** The SDK's state in this process, and the error that stopped it, if one did. */
data class SdkMetrics(
    val sdkState: SdkState = SdkState.Running,
    val error: Throwable? = null
) {
    companion object {
        fun initial() = SdkMetrics()
    }
}

/** Changes the SDK's metrics. */
interface MetricUpdater {
    fun updateMetrics(func: (SdkMetrics) -> SdkMetrics)
}
