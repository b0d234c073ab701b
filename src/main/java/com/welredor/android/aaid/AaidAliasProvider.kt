/*
 * On construction, reads the advertising id info on the io scheduler, off the caller's thread, and
 * updates the "aaid" alias. When limited ad tracking is on, the alias is cleared; otherwise it is
 * set to the id. IO and the two Play Services exceptions are ignored, and any other error goes to
 * reportError.
 */
package com.welredor.android.aaid

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.welredor.android.identity.AliasProvider
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.IOException

class AaidAliasProvider(private val context: Context) : AliasProvider("aaid") {

    companion object {
        private const val TAG = "aaid"
    }

    init {
        // The returned Disposable is not stored, so this lookup cannot be cancelled and always
        // runs to completion.
        Single.fromCallable { AdvertisingIdClient.getAdvertisingIdInfo(context) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    // Expected when Play Services or the advertising id is unavailable; not reported
                    when (it) {
                        is IOException -> Unit
                        is GooglePlayServicesNotAvailableException -> Unit
                        is GooglePlayServicesRepairableException -> Unit
                        else -> reportError(it)
                    }
                },
                onSuccess = {
                    if (it.isLimitAdTrackingEnabled) {
                        // Clearing removes any id set earlier once the user has limited ad
                        // tracking.
                        clearAlias()
                    } else {
                        setAlias(it.id)
                    }
                })
    }
}
