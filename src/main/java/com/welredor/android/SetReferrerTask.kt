/*
 * Hands the referrer Uri to setReferrerAction.setReferrer through welredor.queueFunction rather
 * than directly.
 */
package com.welredor.android

import android.net.Uri

internal class SetReferrerTask(private val welredor: Welredor, private val referrer: Uri) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction { welredor.setReferrerAction.setReferrer(referrer) }
    }
}
