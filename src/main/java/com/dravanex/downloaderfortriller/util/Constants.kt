/*
 * Defines TIME_REMOVE_ADS as 1000 * 60 * 10 = 600000 milliseconds, that is ten minutes.
 */
package com.dravanex.downloaderfortriller.util

object Constants {
    const val TIME_REMOVE_ADS = 1000 * 60 * 10
}
