/*
 * Sets the URL through setUrlAction, by way of welredor.queueFunction.
 */
package com.welredor.android

import android.net.Uri

internal class SetUrlTask(private val welredor: Welredor, private val url: Uri) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction { welredor.setUrlAction.setUrl(url) }
    }
}
