package com.welredor.android

import java.util.Date

/**
 * function returns current date objects
 */
object TpdUsageCurrentDate : () -> Date {
    /**
     * Each call creates a new Date, giving the time of that call.
     */
    override fun invoke(): Date = Date()
}
