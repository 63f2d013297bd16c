/*
 * Holds one process-wide OkHttp client and lazily builds the StreamApi implementation on top of
 * it. baseUrl must be set to a valid URL before the first getStreamApi call, because Retrofit
 * rejects an empty base URL. The instance built then is cached in api, and later baseUrl changes
 * have no effect while api is non-null.
 */
package app.net

import app.oblatix.log.Logger
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {

    var api: StreamApi? = null

    var baseUrl = ""

    /**
     * Timeouts are thirty seconds each, and failed connections are not retried automatically.
     */
    val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addNetworkInterceptor(HttpLoggingInterceptor(::log)
                    .apply {
                        // BODY level logs headers and full bodies through Logger, so the
                        // Authorization value is replaced before logging.
                        level = HttpLoggingInterceptor.Level.BODY
                        redactHeader("Authorization")
                    })
            .build()

    fun getStreamApi(): StreamApi? {
        // The cached api is reused once set. Assigning null forces a rebuild with the current
        // baseUrl.
        if (api == null) {
            val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()
            api = retrofit.create(StreamApi::class.java)
        }
        return api
    }

    private fun log(message: String) = Logger.debug("Http", message)
}
