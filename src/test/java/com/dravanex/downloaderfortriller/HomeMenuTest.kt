/*
 * Tests the home screen's toolbar menu and the prompts around it: the storage permission, sharing
 * the app, the guide, removing ads through billing callbacks, the folder chooser, the update
 * dialog driven by remote config, the double back press, the spotlight tour and the rating
 * counter. setUp marks both the first run and the first home visit done, so launches land on home
 * with no guide or spotlight unless a test resets a flag. Billing results are passed straight into
 * the activity's listener methods. tearDown calls AppDriver.closeAll after every test.
 */
package com.dravanex.downloaderfortriller

import android.Manifest
import android.app.AlertDialog as FrameworkAlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.dravanex.downloaderfortriller.activity.HomeActivity
import com.dravanex.downloaderfortriller.activity.IntroduceActivity
import com.dravanex.downloaderfortriller.util.SettingUtil
import com.ls.directoryselector.DirectoryDialog
import hotchemi.android.rate.AppRate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Home's menu, update prompt, back twice, spotlight, remote config, rating. */
@RunWith(RobolectricTestRunner::class)
class HomeMenuTest {
    private val app get() = AppDriver.app

    @Before
    fun setUp() {
        SettingUtil.setFirstRun()
        SettingUtil.setFirstHome()
    }

    @After
    fun tearDown() = AppDriver.closeAll()

    private fun home() = AppDriver.launch() as HomeActivity

    /**
     * Calls the activity's handler directly with a RoboMenuItem that carries only the id.
     */
    private fun select(home: HomeActivity, id: Int) = home.onOptionsItemSelected(RoboMenuItem(id))

    @Test
    fun storagePermissionIsAskedOnceNotOnEveryReturn() {
        val controller = AppDriver.open(HomeActivity::class.java)
        // Only WRITE_EXTERNAL_STORAGE is requested. After pause and resume the same request object
        // must still be the latest, which shows that no second request was made.
        val asked = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        controller.pause().resume()
        assertSame(asked, shadowOf(controller.get()).lastRequestedPermission)
    }

    @Test
    fun shareAppSendsTheStoreLink() {
        val home = home()
        shadowOf(home).clickMenuItem(R.id.menu_share)
        val share = AppDriver.nextStarted()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        // The shared text is the app's share string, a newline, then the store page for this
        // package.
        assertEquals(
            app.getString(R.string.share_app) + "\nhttps://play.google.com/store/apps/details?id=" + app.packageName,
            share.getStringExtra(Intent.EXTRA_TEXT)
        )
    }

    @Test
    fun howToUseOpensTheGuideWhichJustCloses() {
        // The folder is set first, so the test can show that the guide opened from the menu leaves
        // it unchanged.
        SettingUtil.setFolder("/chosen")
        shadowOf(home()).clickMenuItem(R.id.menu_guide)
        val guide = AppDriver.follow(AppDriver.nextStarted()!!) as IntroduceActivity
        // Three taps pass the guide's three pages; unlike on the first run, finishing starts no
        // other screen.
        repeat(3) { guide.findViewById<Button>(R.id.next).performClick() }
        assertTrue(guide.isFinishing)
        assertNull(AppDriver.nextStarted())
        assertEquals("/chosen", SettingUtil.getFolder())
    }

    @Test
    fun removeAdsWithoutBillingSaysSoAndOnlyAPurchaseRemovesThem() {
        val home = home()
        shadowOf(home).clickMenuItem(R.id.menu_no_ads)
        // With no billing connection the item shows an error toast, and a cancelled purchase must
        // not set the flag.
        assertEquals(app.getString(R.string.billing_client_error), ShadowToast.getTextOfLatestToast())
        home.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null)
        assertFalse(SettingUtil.isRemoveAds())

        // ITEM_ALREADY_OWNED counts as bought: ads are removed completely, home finishes and
        // restarts, and the new home hides the remove-ads item.
        home.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_ALREADY_OWNED).build(), null)
        assertTrue(SettingUtil.isRemoveAdsCompletely())
        assertTrue(home.isFinishing)
        val again = AppDriver.follow(AppDriver.nextStarted()!!) as HomeActivity
        assertFalse(again.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_no_ads).isVisible)
    }

    @Test
    fun acknowledgedPurchaseRemovesAdsAndRestartsHome() {
        val home = home()
        // An OK acknowledgement has the same effect: the flag is set and home is started again.
        home.onAcknowledgePurchaseResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build())
        assertTrue(SettingUtil.isRemoveAdsCompletely())
        assertEquals(HomeActivity::class.java.name, AppDriver.nextStarted()!!.component!!.className)
    }

    @Test
    fun folderDialogStoresTheChosenFolder() {
        // The root holds one subfolder, so the chooser's list has a first entry to pick.
        val root = File(app.filesDir, "media").apply { File(this, "clips").mkdirs() }
        SettingUtil.setFolder(root.path)
        val home = home()
        select(home, R.id.menu_folder)
        // The chooser lives in the framework fragment manager under the tag "directoryDialog";
        // pending transactions run first so that the lookup finds it.
        home.fragmentManager.executePendingTransactions()
        val chooser = home.fragmentManager.findFragmentByTag("directoryDialog") as DirectoryDialog
        assertEquals(root, chooser.current)
        val dialog = chooser.dialog as FrameworkAlertDialog
        // Item 0 is expected to be the clips subfolder, which the positive button then stores.
        dialog.listView.performItemClick(null, 0, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertEquals(File(root, "clips").path, SettingUtil.getFolder())
    }

    @Test
    fun updatePromptOpensTheStoreOrCloses() {
        // With the installed version code set to 0, initRemoteConfig must set needUpdate, as the
        // assertion checks.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 0
        TrillerAplication.getInstance().initRemoteConfig()
        AppDriver.idle()
        assertTrue(TrillerAplication.getInstance().needUpdate)
        // The store URL is set after the config, so the positive button opens this address.
        TrillerAplication.getInstance().update_store_url = "https://example.org/app"
        home()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button only dismisses the dialog. A second home shows the prompt again, and
        // there the positive button opens the store URL.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppDriver.idle()
        assertFalse(dialog.isShowing)
        home()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        val store = AppDriver.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://example.org/app", store.dataString)
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        val home = home()
        home.onBackPressed()
        assertEquals(app.getString(R.string.click_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        // Three seconds of idle clock exceed the two-second window, so the next press only warns
        // again, and the press after it finishes the screen.
        AppDriver.idleFor(Duration.ofSeconds(3))
        home.onBackPressed()
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun spotlightShowsOnTheFirstVisitOnly() {
        // Resetting FIRST_HOME in the "setting" preferences brings back the spotlight that setUp
        // turned off.
        app.getSharedPreferences("setting", 0).edit().putBoolean(SettingUtil.FIRST_HOME, true).commit()
        val home = home()
        val decor = home.window.decorView as ViewGroup
        // The overlay is the last child of the decor view. Each tap on it advances one step, and
        // after the second step it removes itself and clears the flag.
        val overlay = decor.getChildAt(decor.childCount - 1)
        val text = AppDriver.screen(home)
        assertTrue(text, text.contains(app.getString(R.string.spotlight_menu_no_ads)))
        overlay.performClick()
        assertTrue(AppDriver.screen(home).contains(app.getString(R.string.spotlight_menu_setting)))
        overlay.performClick()
        assertFalse(SettingUtil.firstHome())
        assertNull(overlay.parent)
        val later = home()
        assertFalse(AppDriver.screen(later).contains(app.getString(R.string.spotlight_menu_no_ads)))
    }

    @Test
    fun remoteConfigDefaultsReachTheAppAndUrlDefaultFillsTheBox() {
        // With the remote config defaults the URL box is empty, ads are shown and no update is
        // needed; setting url_default makes the next home fill in the box.
        assertEquals("", home().findViewById<EditText>(R.id.url).text.toString())
        assertTrue(SettingUtil.getShowAds())
        assertEquals("", TrillerAplication.getInstance().update_store_url)
        assertFalse(TrillerAplication.getInstance().needUpdate)
        TrillerAplication.getInstance().url_default = "https://v.triller.co/default"
        assertEquals("https://v.triller.co/default", home().findViewById<EditText>(R.id.url).text.toString())
    }

    @Test
    fun ratingPromptCountsLaunchesAndWaits() {
        // The library keeps the first context it is given for the process; each test has its own.
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // Two launches count two in the rating library's preference file, and no rating dialog has
        // been shown.
        home()
        home()
        assertEquals(2, app.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0))
        assertNull(ShadowDialog.getLatestDialog())
    }
}
