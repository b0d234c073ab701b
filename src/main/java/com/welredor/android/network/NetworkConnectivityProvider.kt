/*
 * Reports whether the device is online. A lazily built BehaviorSubject starts with the state at
 * first use and takes a new state on each connectivity broadcast, read from ConnectivityManager's
 * active network. Subscribers get the latest state first and after that only changes of the
 * connected flag.
 */
package com.welredor.android.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.welredor.android.errorreporting.ErrorReporter
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Whether the device is online. */
class NetworkState(private val connected: Boolean) {
    fun isConnected() = connected
}

/** The device's connectivity, now and on each change. */
interface NetworkConnectivityProvider {
    val observable: Observable<NetworkState>
}

class NetworkConnectivityProviderImpl(
    private val context: Context,
    private val errorReporter: ErrorReporter
) : NetworkConnectivityProvider {

    private val subject: BehaviorSubject<NetworkState> by lazy {
        val s = BehaviorSubject.createDefault(current())
        try {
            // The receiver stays registered for the life of this object. If registration throws,
            // the subject still works but keeps its first value.
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) = s.onNext(current())
            }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        } catch (e: RuntimeException) {
            errorReporter.report("Could not listen for connectivity changes", e)
        }
        s
    }

    override val observable: Observable<NetworkState> get() = subject.distinctUntilChanged { a, b -> a.isConnected() == b.isConnected() }

    @Suppress("DEPRECATION")
    private fun current(): NetworkState {
        // A missing service or no active network counts as offline.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return NetworkState(cm?.activeNetworkInfo?.isConnected == true)
    }
}
