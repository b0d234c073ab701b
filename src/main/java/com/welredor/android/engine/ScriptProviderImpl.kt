package com.welredor.android.engine

import com.welredor.android.common.Repository
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.api.ScriptApi
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.io.File

/** Fetches the project's script from the CDN and keeps it in a file of the app. */
class ScriptProviderImpl(
    private val projectId: String,
    private val api: ScriptApi,
    private val repository: Repository,
    private val configProvider: ConfigProvider,
    private val networkErrorHandler: NetworkErrorHandler
) : ScriptProvider {
    private val script = BehaviorSubject.create<String>()

    override fun getScript(): Observable<String> = script

    /** The file's script at once when there is one, then the fetched one, saved to the file. */
    fun loadScript(dir: File, name: String): Completable {
        val file = File(dir, name)
        return Completable.fromAction { if (file.exists()) script.onNext(file.readText()) }
            .andThen(api.script(projectId).compose(networkErrorHandler.retryWhenConnected()))
            .doOnSuccess {
                file.writeText(it)
                repository.put(KEY_SCRIPT_SIZE, it.length.toString())
                script.onNext(it)
            }
            .ignoreElement()
    }

    private companion object {
        const val KEY_SCRIPT_SIZE = "scriptSize"
    }
}
