/*
 * Formats the current time in UTC with millisecond precision and a literal Z suffix.
 * SimpleDateFormat is not thread-safe, so each thread keeps its own instance in a ThreadLocal.
 */
package com.welredor.android.ads

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CurrentTimeAdapter {
    private val formatter = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            return createFormatter()
        }
    }

    private fun createFormatter(): SimpleDateFormat {
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // UTC is required because the pattern prints a literal 'Z' instead of the real offset.
        df.timeZone = TimeZone.getTimeZone("UTC")
        return df
    }

    private fun getFormatter(): SimpleDateFormat {
        return formatter.run {
            var result = get()

            // Covers a thread whose slot was explicitly set to null.
            if (result == null) {
                result = createFormatter()
                set(result)
            }
            result
        }
    }

    fun currentTimeAsString(): String  {
        return getFormatter().format(Date())
    }
}
