/*
 * Covers what a launch shows. On the first run the guide opens with three pages, and its last tap
 * stores the default folder, clears the first-run flag and starts home. After that first run, home
 * opens directly with download and history tabs. tearDown calls AppDriver.closeAll after each
 * test.
 */
package com.dravanex.downloaderfortriller

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.dravanex.downloaderfortriller.activity.HomeActivity
import com.dravanex.downloaderfortriller.activity.IntroduceActivity
import com.dravanex.downloaderfortriller.util.SettingUtil
import com.dravanex.downloaderfortriller.util.StringUtil
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, guide, home tabs. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun tearDown() = AppDriver.closeAll()

    @Test
    fun firstRunShowsGuideWhoseLastPageOpensHome() {
        val guide = AppDriver.launch()
        assertTrue(guide is IntroduceActivity)
        assertTrue(guide.intent.getBooleanExtra("first_run", false))
        val pager = guide.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.count)
        val next = guide.findViewById<Button>(R.id.next)
        next.performClick()
        next.performClick()
        // Two taps reach the last page, index 2, where the button reads done; the first-run flag
        // stays set until the third tap.
        assertEquals(2, pager.currentItem)
        assertEquals(guide.getString(R.string.done), next.text)
        assertTrue(SettingUtil.firstRun())
        next.performClick()
        AppDriver.idle()
        assertTrue(guide.isFinishing)
        assertFalse(SettingUtil.firstRun())
        assertEquals(StringUtil.defaultFolder(), SettingUtil.getFolder())
        assertEquals(HomeActivity::class.java.name, AppDriver.nextStarted()!!.component!!.className)
    }

    @Test
    fun guidePageShowsDescriptionWithAppName() {
        val guide = AppDriver.launch()
        val text = AppDriver.screen(guide)
        // The first guide page formats its description with the app name.
        assertTrue(text, text.contains(guide.getString(R.string.guide_1, guide.getString(R.string.app_name))))
    }

    @Test
    fun laterStartOpensHomeWithTwoTitledTabs() {
        SettingUtil.setFirstRun()
        val home = AppDriver.launch()
        assertTrue(home is HomeActivity)
        val tabs = home.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(2, tabs.tabCount)
        assertEquals(home.getString(R.string.tab_download), tabs.getTabAt(0)!!.text)
        assertEquals(home.getString(R.string.tab_history), tabs.getTabAt(1)!!.text)
        tabs.getTabAt(1)!!.select()
        // The selected tab's icon is expected to carry a white SRC_ATOP filter and the other tab's
        // a gray one.
        val white = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        val gray = PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
        assertEquals(white, tabs.getTabAt(1)!!.icon!!.colorFilter)
        assertEquals(gray, tabs.getTabAt(0)!!.icon!!.colorFilter)
    }
}
