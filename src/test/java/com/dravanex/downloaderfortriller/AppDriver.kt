/*
 * Test helper that runs the app's activities under Robolectric the way a user launch would. launch
 * resolves the launcher intent, and follow opens each activity and idles the main looper so its
 * startup work runs. follow then takes the next intent the app started, stopping when one names no
 * component. Every opened activity is kept so closeAll can destroy it at the end of the test.
 * idle, idleFor and waitFor advance the main looper, and background runs database work on a real
 * thread.
 */
package com.dravanex.downloaderfortriller

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import com.bumptech.glide.Glide
import com.dravanex.downloaderfortriller.database.TrillerDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Drives the app as Android would: launcher intent, then each activity that the last one starts. */
object AppDriver {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs all main-looper tasks that are due now.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Advances the looper clock by time, running each task that falls due within it.
     */
    fun idleFor(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /** Runs [block] off the main thread, where Room allows queries, and returns its result. */
    fun <T> background(block: () -> T): T {
        var result: T? = null
        // start then join: the block runs on another thread, but the caller still waits for it. If
        // the block throws, the exception stays on that thread and null is returned.
        Thread { result = block() }.run { start(); join() }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** The app keeps one database for the process; each test starts on an empty one. */
    fun freshDatabase() = background { TrillerDatabase.getInstance(app).clearAllTables() }

    /**
     * Controllers of every activity opened since the last closeAll.
     */
    private val opened = ArrayList<ActivityController<*>>()

    /** Creates, starts and resumes [type]; [closeAll] ends it with the test. */
    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { opened.add(it) }

    /**
     * Destroys what the test opened, as leaving the app does, so that no activity of this test
     * observes the database or takes the app's late work while Robolectric sets up the next one.
     * Glide is torn down too: its pooled bitmaps would otherwise reach the next test's views.
     */
    fun closeAll() {
        opened.forEach { it.close() }
        opened.clear()
        idle()
        Glide.tearDown()
    }

    /**
     * The manifest must declare a launcher activity, otherwise the !! throws.
     */
    fun launch(): Activity = follow(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Starts the activity that [first] names, then every one started after it; returns the last. */
    fun follow(first: Intent): Activity {
        var intent: Intent? = first
        lateinit var activity: Activity
        // A null intent, or one without an explicit component, ends the chain.
        while (intent?.component != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = open(type, intent).get()
            // Lets the new activity run its posted startup work, which may start the next
            // activity.
            idle()
            // Takes from the front of Robolectric's record of started activities, so each started
            // intent is consumed once.
            intent = nextStarted()
        }
        return activity
    }

    /** Runs the main looper until [done], while the app's background threads work; 10 s at most. */
    fun waitFor(what: String, done: () -> Boolean) {
        // The deadline is in wall time because background threads run on the real clock.
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each round moves the looper on 10 ms and sleeps 10 ms of real time, so main-thread
            // callbacks and real threads both make progress.
            idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** The activity's name and the texts of its visible views. */
    fun screen(activity: Activity): String {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            // isShown requires the view and all its ancestors to be visible; the rect check drops
            // views clipped entirely out of the window.
            if (!v.isShown || !v.getGlobalVisibleRect(Rect())) return
            if (v is TextView && v.text.isNotEmpty()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        // Texts appear in tree order, parents before their children, joined by a bar.
        return activity.javaClass.simpleName + ": " + texts.joinToString(" | ")
    }
}
