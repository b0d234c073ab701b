/*
 * Sends unpublished aliases from the database to the identify API, split by the custom flag.
 * Provider aliases go to identify with network retries, and custom ones go to alias-properties
 * without retries. Both watch AliasDao.unpublishedAliases, skip empty lists and send one batch at
 * a time through concatMapCompletable into the shared publish function. That function marks each
 * sent alias published on success, and logs and swallows a failed send so the stream goes on.
 */
package com.welredor.android.identify

import com.squareup.moshi.JsonAdapter
import com.welredor.android.common.Logger
import com.welredor.android.common.model.RequestError
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.api.IdentifyBody
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.AliasEntity
import com.welredor.android.identity.AliasProvider
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/** Sends each new alias value (the advertising id, say) to the API with the user id. */
internal class AliasPublisher(
    private val api: IdentifyApi,
    private val aliasProviders: List<AliasProvider>,
    private val userIdProvider: UserIdProviderImpl,
    private val requestErrorAdapter: JsonAdapter<RequestError>,
    private val aliasDao: AliasDao,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {
    /**
     * Nothing runs until the caller subscribes. The user id is read for each batch, so a changed
     * id applies from the next batch.
     */
    fun pollAndPublishAliases(): Completable =
        aliasDao.unpublishedAliases(custom = false)
            .filter { it.isNotEmpty() }
            .concatMapCompletable { publish(api::identify, userIdProvider.userId(), it, aliasDao, networkErrorHandler, logger) }
}

/** Sends the app's custom aliases to the API with the user id. */
internal class AliasPropertiesPublisher(
    private val api: IdentifyApi,
    private val userIdProvider: UserIdProviderImpl,
    private val requestErrorAdapter: JsonAdapter<RequestError>,
    private val aliasDao: AliasDao,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) {
    fun start() {
        // Unlike pollAndPublishAliases, this subscribes at once. The subscription is not kept, so
        // it cannot be disposed from here.
        aliasDao.unpublishedAliases(custom = true)
            .filter { it.isNotEmpty() }
            .concatMapCompletable { publish(api::publishAliasProperties, userIdProvider.userId(), it, aliasDao, null, logger) }
            .subscribe({}, { errorReporter.report("Could not publish custom aliases", it) })
    }
}

private fun publish(
    call: (IdentifyBody) -> Completable,
    userId: String,
    aliases: List<AliasEntity>,
    aliasDao: AliasDao,
    networkErrorHandler: NetworkErrorHandler?,
    logger: Logger
): Completable {
    val sent = call(IdentifyBody(userId, aliases.associate { it.name to it.value })).toSingleDefault(true)
    return (if (networkErrorHandler != null) sent.compose(networkErrorHandler.retryWhenConnected()) else sent)
        .ignoreElement()
        .observeOn(Schedulers.io())
        .doOnComplete {
            // Marking matches both name and updatedAt. An alias stored again while the request was
            // in flight has a newer updatedAt, so it stays unpublished and is sent again.
            aliases.forEach { aliasDao.markPublished(it.name, it.updatedAt) }
            logger.d("Published ${aliases.size} aliases")
        }
        .doOnError { logger.e("Could not publish aliases", it) }
        .onErrorComplete()
}
