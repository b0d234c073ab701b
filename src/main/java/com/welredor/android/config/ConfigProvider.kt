/*
 * Supplies the project configuration as one shared stream: first the copy kept from an earlier
 * run, if there is one, then a copy fetched from the API, which also replaces the kept copy. A
 * free function then checks a configuration against the device, app and SDK version it runs on.
 */
package com.welredor.android.config

import com.welredor.android.common.Logger
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/** The project's configuration: the last one kept, then the one fetched. */
interface ConfigProvider {
    val configuration: Observable<SdkConfiguration>
}

class ConfigProviderImpl(
    private val projectId: String,
    private val api: ConfigApi,
    private val adapter: RepositoryAdapter<SdkConfiguration>,
    private val logger: Logger,
    private val networkErrorHandler: NetworkErrorHandler
) : ConfigProvider {

    /**
     * lazy builds the chain only on first access. replay(1) with autoConnect starts it on the
     * first subscriber and gives each later subscriber the latest configuration without fetching
     * again.
     */
    override val configuration: Observable<SdkConfiguration> by lazy {
        val fetched = api.configuration(projectId)
            .compose(networkErrorHandler.retryWhenConnected())
            .doOnSuccess {
                // Storing happens before emission, so the next start reads this configuration from
                // the cache.
                adapter.store(KEY, it)
                logger.d("Configuration fetched")
            }
            .toObservable()
            .onErrorResumeNext { e: Throwable ->
                logger.e("Could not fetch the configuration", e)
                // A failed fetch ends the stream after the cached value instead of raising an
                // error, so subscribers keep the kept configuration. If none was kept, they
                // receive nothing but completion.
                Observable.empty()
            }
        // listOfNotNull turns a missing or unreadable stored value into an empty list, so the
        // stream never emits null.
        val cached = Observable.fromCallable { listOfNotNull(adapter.get(KEY)) }.flatMapIterable { it }
        Observable.concat(cached, fetched)
            .subscribeOn(Schedulers.io())
            .replay(1)
            .autoConnect()
    }

    private companion object {
        const val KEY = "configuration"
    }
}

/** Whether the configuration lets the SDK run on this device, app and SDK version. */
fun isSdkEnabled(
    manufacturer: String,
    osRelease: String,
    packageName: String,
    appVersion: String,
    sdkVersion: String,
    config: SdkConfiguration
): Boolean =
    config.enabled &&
        config.blockedManufacturers.none { it.equals(manufacturer, ignoreCase = true) } &&
        osRelease !in config.blockedOsVersions &&
        packageName !in config.blockedPackages &&
        appVersion !in config.blockedAppVersions &&
        sdkVersion !in config.blockedSdkVersions
