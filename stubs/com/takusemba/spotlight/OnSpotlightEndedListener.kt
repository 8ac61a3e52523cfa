// Stand-in for Spotlight (com.takusemba:spotlight is not served here).
package com.takusemba.spotlight

interface OnSpotlightEndedListener {
    fun onEnded()
}
