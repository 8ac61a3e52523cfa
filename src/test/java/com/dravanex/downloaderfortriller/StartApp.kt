package com.dravanex.downloaderfortriller

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test (its name keeps it out of the suite): starts the app from its launcher as a user would,
 * on a first run and once more after it, and prints the screen each start ends on.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println("first run:  " + AppDriver.screen(AppDriver.launch()))
        com.dravanex.downloaderfortriller.util.SettingUtil.setFirstRun()
        println("next start: " + AppDriver.screen(AppDriver.launch()))
    }
}
