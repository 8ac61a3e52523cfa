/*
 * Retrofit calls that take the full URL per request; downloadFile streams the raw body, and
 * crawVideo decodes it into CrawResponse.
 */
package com.dravanex.downloaderfortriller.service

import com.dravanex.downloaderfortriller.model.CrawResponse

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {
    @GET
    @Streaming
    fun downloadFile(@Url url: String?): Call<ResponseBody>

    @GET
    fun crawVideo(@Url url: String?): Call<CrawResponse>
}
