/*
 * Serves the project's lookalike data, kept in a repository and fetched again once per session. A
 * kept copy is reused while the session id matches the one it was fetched in; otherwise the API is
 * asked again with network retries. If the request fails, the result is the kept copy, or an empty
 * LookalikeData when there is none.
 */
package com.welredor.android.lookalike

import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.lookalike.api.LookalikeDataApi
import com.welredor.android.lookalike.api.model.LookalikeData
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Single

/** The project's lookalike data, fetched from the CDN once a session and kept. */
class LookalikeDataProviderImpl(
    private val projectId: String,
    private val api: LookalikeDataApi,
    private val sessionIdProvider: SessionIdProviderImpl,
    private val adapter: RepositoryAdapter<LookalikeData>,
    private val networkErrorHandler: NetworkErrorHandler
) {
    /**
     * This is held in memory only, so after a restart the first call fetches again even when a
     * copy is kept.
     */
    private var fetchedInSession: String? = null

    fun lookalikeData(): Single<LookalikeData> {
        val session = sessionIdProvider.sessionId()
        val kept = adapter.get(KEY)
        if (kept != null && session == fetchedInSession) return Single.just(kept)
        return api.lookalikeData(projectId)
            .compose(networkErrorHandler.retryWhenConnected())
            .doOnSuccess {
                adapter.store(KEY, it)
                fetchedInSession = session
            }
            .onErrorReturnItem(kept ?: LookalikeData())
    }

    private companion object {
        const val KEY = "lookalikeData"
    }
}
