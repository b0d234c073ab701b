/*
 * The JSON body of one error report. Its fields are those of a stored error, without its id, time
 * and reported flag.
 */
package com.welredor.android.errorreporting.api.model

data class ReportErrorBody(
    val userId: String,
    val domain: String,
    val url: String,
    val referrer: String,
    val errorMessage: String,
    val stackTrace: String?,
    val additionalDetails: String,
    val userAgent: String
)
