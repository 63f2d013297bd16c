/*
 * Keeps a separate client for the legacy package with the same thirty-second timeouts and no
 * retry. Its logging interceptor keeps the default level, which logs nothing. api and baseUrl are
 * plain settable fields.
 */
package app.net.legacy

import app.oblatix.log.Logger
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

object LegacyApiClient {

    var api: LegacyStreamApi? = null

    var baseUrl = ""

    val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addNetworkInterceptor(HttpLoggingInterceptor(::log))
            .build()

    private fun log(message: String) = Logger.debug("Http", message)
}
