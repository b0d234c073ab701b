package com.welredor.android

/** A name/value alias of the user, set by the app. */
data class Alias(val name: String, val value: String)
