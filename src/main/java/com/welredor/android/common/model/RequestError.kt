package com.welredor.android.common.model

/** The error body the API answers a failed request with. */
data class RequestError(val code: String? = null, val message: String? = null)
