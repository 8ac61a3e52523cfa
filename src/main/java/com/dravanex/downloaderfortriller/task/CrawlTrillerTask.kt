/*
 * Scrapes a video web page with Jsoup on a background thread and builds a Video from elements
 * chosen by CSS class. onPreExecute calls startCrawl on the main thread. doInBackground then
 * fetches and parses the page, recording the link and an error code in fields. onPostExecute
 * reports successCrawl with the Video, or errorCrawl with the recorded code. Only ERROR_EMPTY_LINK
 * and ERROR_PROCESS_JSOUP are ever set here; otherwise error stays 0.
 */
package com.dravanex.downloaderfortriller.task

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.dravanex.downloaderfortriller.entity.Video
import org.jsoup.Jsoup

class CrawlTrillerTask(var context: Context, var mCrawImp: CrawImp) : AsyncTask<String, Unit, Video?>() {

    val TAG = "CrawlTrillerTask"
    var link: String = ""
    var error: Int = 0

    override fun onPreExecute() {
        super.onPreExecute()

        mCrawImp.startCrawl()
    }

    override fun doInBackground(vararg param: String?): Video? {
        try {
            // A null argument throws inside the try and is reported as ERROR_PROCESS_JSOUP, not as
            // ERROR_EMPTY_LINK.
            link = param[0]!!

            if (link.isNotEmpty()) {
                Log.d(TAG, "Real link : $link")
                // The page is requested with a browser-style user agent. get() blocks for up to 20
                // seconds.
                val connect = Jsoup.connect(link)
                connect.userAgent("Mozilla/5.0")
                connect.timeout(20000)
                val doc = connect.get()
                // Each lookup takes the first matching element. If a class is missing from the
                // page, get(0) throws and the whole crawl ends as ERROR_PROCESS_JSOUP; a missing
                // attribute gives "".
                val name = doc.getElementsByClass("video-info-user").get(0).text()
                val description = doc.getElementsByClass("video-desc-content").get(0).text()
                val thumbnail = doc.getElementsByClass("videoElem").get(0).attr("data-poster")
                val avatar = doc.getElementsByClass("video-info-avatar").get(0).getElementsByTag("img").attr("src")
                val linkVideo = doc.getElementsByClass("videoElem").get(0).attr("data-no-hls")
                return Video(name, description, link, getLink(avatar), getLink(thumbnail), getLink(linkVideo), System.currentTimeMillis(), "", Video.VIDEO)
            } else {
                Log.d(TAG, "Real link is null or empty")
                error = ERROR_EMPTY_LINK
            }
        } catch (e: Exception) {
            Log.e(TAG, "Parse json error : " + e.toString())
            error = ERROR_PROCESS_JSOUP
        }
        return null
    }

    override fun onPostExecute(result: Video?) {
        super.onPostExecute(result)
        if (result != null) {
            mCrawImp.successCrawl(result)
        } else {
            mCrawImp.errorCrawl(error)
        }
    }

    private fun getLink(data: String): String {
        var link = data
        if (link.startsWith("//")) {
            link = "http:" + link
        }
        return link;
    }

    interface CrawImp {
        fun startCrawl()
        fun successCrawl(video: Video)
        fun errorCrawl(errorId: Int)
    }

    /**
     * Codes passed to errorCrawl, with SUCCESS as 0, the value error starts at.
     */
    companion object {
        const val ERROR_UNKNOW = 1
        const val ERROR_EMPTY_LINK = 2
        const val ERROR_PROCESS_LINK = 3
        const val ERROR_PROCESS_JSOUP = 4
        const val ERROR_PROCESS_JSON = 5
        const val ERROR_NOT_Triller = 6
        const val ERROR_INTERNET = 7
        const val SUCCESS = 0
    }
}
