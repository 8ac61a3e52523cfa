/*
 * Resolves a short share link to a full page URL, then asks a JSON API for that video and turns
 * the first result into a Video. crawl wraps all of this in a Single. expand runs synchronously
 * when the Single is subscribed and makes a blocking HTTP call, so subscribing on Android's main
 * thread would trip its network-on-main-thread check. The last path segment of the resolved URL
 * becomes the id in the API request. That request goes through Retrofit and OkHttp, and its
 * callback later settles the Single with a Video or an error.
 */
package com.dravanex.downloaderfortriller.task

import android.util.Log
import com.dravanex.downloaderfortriller.entity.Video
import com.dravanex.downloaderfortriller.model.CrawResponse
import com.dravanex.downloaderfortriller.service.ApiService
import com.dravanex.downloaderfortriller.service.TLSSocketFactory
import io.reactivex.Single
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CrawTriller {

    companion object {


        const val TAG = "CrawTriller"
        /**
         * Emits exactly one Video or one error. Errors from resolving the link, building the
         * request or the network all reach onError, unless the subscriber has been disposed.
         */
        fun crawl(shortLink: String): Single<Video> {
            return Single.create() { emitter ->
                try {
                    val realUrl = expand(shortLink)

                    // Takes the text after the last slash, so a resolved URL ending in "/v/abc123"
                    // gives "abc123". If expand returned "", lastIndexOf is -1, the tail is "" and
                    // the request URL ends in "videos/".
                    val URL_TAIL = realUrl.substring(realUrl.lastIndexOf("/") + 1)
                    val VIDEO_REQUEST_URL = "https://social.triller.co/v1.5/api/videos/$URL_TAIL"

                    val url = URL(VIDEO_REQUEST_URL)

                    var okClient = OkHttpClient()
                    val tlsSocketFactory = TLSSocketFactory()
                    // The default client is replaced only when TLSSocketFactory can supply a trust
                    // manager; otherwise the plain OkHttpClient is used.
                    if (tlsSocketFactory.getTrustManager() != null) {
                        okClient = OkHttpClient.Builder()
                                .sslSocketFactory(tlsSocketFactory, tlsSocketFactory.getTrustManager()!!).build()
                    }

                    // init retrofit
                    val retrofit = Retrofit.Builder()
                            .baseUrl("http://" + url.host + "/")
                            .client(okClient)
                            .addConverterFactory(GsonConverterFactory.create())
                            .build()
                    // Retrofit's base URL is the request's host with a trailing slash, which
                    // Retrofit requires of a base URL. Gson turns the response body into
                    // CrawResponse.
                    val service = retrofit.create(ApiService::class.java)

                    val call = service.crawVideo(VIDEO_REQUEST_URL)
                    call.enqueue(object : Callback<CrawResponse> {
                        override fun onResponse(call: Call<CrawResponse>, response: Response<CrawResponse>) {
                            // A 2xx status alone is not enough: the body must hold at least one
                            // video, and only the first one is used. Anything else becomes a "Not
                            // found" error.
                            if (response.isSuccessful && response.body()?.videos?.isNotEmpty() == true) {
                                val videoResponse = response.body()!!.videos[0]
                                val video = Video(videoResponse.username, videoResponse.description, realUrl, videoResponse.avatar_url, videoResponse.thumbnail_url, videoResponse.video_url, System.currentTimeMillis(), "", Video.VIDEO)
                                emitter.onSuccess(video)
                            } else {
                                // tryOnError, unlike onError, does not throw into the global error
                                // handler if the subscriber has already been disposed.
                                emitter.tryOnError(Exception("Not found"))
                            }
                        }

                        override fun onFailure(call: Call<CrawResponse>, t: Throwable) {
                            emitter.tryOnError(t)
                        }

                    })
                } catch (e: Exception) {
                    emitter.tryOnError(e)
                }
            }
        }

        /**
         * Returns the page URL a short link leads to, or "" for any status other than 200 or for
         * any exception. Reading responseCode sends the request. HttpURLConnection follows
         * redirects by default, so connection.url at that point is where the link ended up. The
         * connection bypasses any proxy and waits at most 10 seconds to connect.
         */
        fun expand(shortenedUrl: String): String {
            val connection = URL(shortenedUrl).openConnection(Proxy.NO_PROXY) as HttpURLConnection
            connection.connectTimeout = 10000
            try {
                val state = connection.responseCode
                Log.d(TAG, "Status : $state")
                if (state == HttpURLConnection.HTTP_OK) {
                    connection.instanceFollowRedirects = false
                    if (connection.url != null) {
                        return connection.url.toString()
                    }
                } else {
                    Log.d(TAG, "Status : $state")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error host: $e")
            } finally {
                // Runs on every path, including the early return, so the connection is always
                // released.
                connection.disconnect()
            }

            return ""
        }
    }
}
