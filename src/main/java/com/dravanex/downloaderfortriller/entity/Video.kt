/*
 * A Serializable record of a downloaded item. `type` holds VIDEO or SOUND, and id is excluded from
 * equals, hashCode and copy.
 */
package com.dravanex.downloaderfortriller.entity

import java.io.Serializable

data class Video(
        var author: String,
        var description: String,
        var web_url: String,
        var avatar: String,
        var thumbnail: String,
        var url: String,
        var download_time: Long,
        var path: String,
        var type: Int): Serializable {
    var id = 0

    companion object {
        const val VIDEO = 1
        const val SOUND = 2
    }
}
