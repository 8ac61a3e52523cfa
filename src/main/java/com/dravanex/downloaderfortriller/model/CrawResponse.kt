/*
 * Gson mapping of a crawl reply: a status flag and a list of video entries, each holding a file
 * name, user text and several URLs read from snake_case JSON keys.
 */
package com.dravanex.downloaderfortriller.model

import com.google.gson.annotations.SerializedName

/**
 * videos has no default value, so code that builds this object directly must pass a list.
 */
class CrawResponse(@SerializedName("status")
                   var status: Boolean = false,
                   @SerializedName("videos")
                   var videos: ArrayList<VideoResponse>) {

    class VideoResponse(@SerializedName("filename")
                        var filename: String = "",
                        @SerializedName("preview_url")
                        var preview_url: String = "",
                        @SerializedName("username")
                        var username: String = "",
                        @SerializedName("description")
                        var description: String = "",
                        @SerializedName("thumbnail_url")
                        var thumbnail_url: String = "",
                        @SerializedName("avatar_url")
                        var avatar_url: String = "",
                        @SerializedName("video_url")
                        var video_url: String = "")
}
