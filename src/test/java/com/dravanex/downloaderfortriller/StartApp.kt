/*
 * Launches the app in sequence and prints the text of each screen it lands on: the first launch,
 * the screen started after three taps on the guide's next button, and a second launch. It asserts
 * nothing, so only a person reading the output judges the result.
 */
package com.dravanex.downloaderfortriller

import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test (its name keeps it out of the suite): starts the app from its launcher as a user would,
 * on a first run (tapping through the guide) and once more after it, and prints the screen each start ends on.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val guide = AppDriver.launch()
        println("first run:   " + AppDriver.screen(guide))
        repeat(3) { guide.findViewById<Button>(R.id.next).performClick() }
        println("guide done:  " + AppDriver.screen(AppDriver.follow(AppDriver.nextStarted()!!)))
        println("next start:  " + AppDriver.screen(AppDriver.launch()))
    }
}
