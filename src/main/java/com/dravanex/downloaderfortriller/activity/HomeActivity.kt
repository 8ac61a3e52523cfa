/*
 * Runs the main screen: a toolbar, a pager with a download tab and a history tab, and an options
 * menu, together with rating prompts, ad setup, in-app billing for removing ads, and an update
 * prompt. onCreate builds the views, starts the billing connection and checks for an update. Once
 * billing connects, loadSku stores the ad-removal product in removeSku, and removeCompletely needs
 * that product before it can launch a purchase. Purchase results reach onPurchasesUpdated and go
 * through handlePurchase to acknowledgement. A successful acknowledgement records the removal in
 * SettingUtil and restarts the activity, so the menu and screens are rebuilt without ads.
 */
package com.dravanex.downloaderfortriller.activity

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.tabs.TabLayout
import com.ls.directoryselector.DirectoryDialog
import com.dravanex.downloaderfortriller.R
import com.dravanex.downloaderfortriller.TrillerAplication
import com.dravanex.downloaderfortriller.adapter.ViewPagerAdapter
import com.dravanex.downloaderfortriller.dialog.RemoveAdsDialog
import com.dravanex.downloaderfortriller.fragment.DownloadFragment
import com.dravanex.downloaderfortriller.fragment.HistoryFragment
import com.dravanex.downloaderfortriller.util.SettingUtil
import com.takusemba.spotlight.OnSpotlightEndedListener
import com.takusemba.spotlight.OnSpotlightStartedListener
import com.takusemba.spotlight.SimpleTarget
import com.takusemba.spotlight.Spotlight

import hotchemi.android.rate.AppRate

import java.io.File

/**
 * The activity is its own listener for the ads dialog, billing purchase updates, purchase
 * acknowledgement and folder picking, so all of those callbacks arrive on this instance.
 */
class HomeActivity : AppCompatActivity(), RemoveAdsDialog.RemoveEvent, PurchasesUpdatedListener,
    AcknowledgePurchaseResponseListener, DirectoryDialog.Listener {
    lateinit var viewPager: ViewPager
    lateinit var tabLayout: TabLayout
    lateinit var adapter: ViewPagerAdapter
    /**
     * Set in setupBillingClient during onCreate. removeCompletely and handlePurchase assume it
     * exists, and its isReady tells whether the connection is currently up.
     */
    lateinit var billingClient: BillingClient
    /**
     * Set by the first back press and cleared two seconds later by a posted runnable.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Kept only in memory, so a recreated activity starts with false and may ask again.
     */
    private var permissionRequested = false
    /**
     * Stays null until loadSku gets a successful response with at least one product, and
     * removeCompletely will not start a purchase while it is null.
     */
    var removeSku: SkuDetails? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        initViews()
        // The rating prompt waits for at least one day since install and 100 launches, with a
        // remind interval of 100. monitor records this launch before the check on the next line
        // runs.
        AppRate.with(this).setInstallDays(1).setLaunchTimes(100).setRemindInterval(100)
            .setShowLaterButton(true)
            .monitor()
        AppRate.showRateDialogIfMeetsConditions(this)
        MobileAds.initialize(this)
        // Setup is asynchronous, so a purchase tapped right after launch can still find removeSku
        // null.
        setupBillingClient()
        checkVersion()
    }

    override fun onResume() {
        super.onResume()
        // Asked once per screen: each answer to the prompt resumes the activity again.
        if (!checkPermission() && !permissionRequested) {
            permissionRequested = true
            requestPermission()
        }
    }

    /**
     * The order in which pages are added fixes the tab indices: 0 is download and 1 is history,
     * and the icon code below depends on that order.
     */
    fun initViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        viewPager = findViewById(R.id.viewPager)
        tabLayout = findViewById(R.id.tabLayout)
        adapter = ViewPagerAdapter(this, supportFragmentManager)
        adapter.add(DownloadFragment.newInstance(), getString(R.string.tab_download))
        adapter.add(HistoryFragment.newInstance(), getString(R.string.tab_history))
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        // getTabAt returns null past the tab count, so these non-null assertions hold only because
        // exactly two pages were added above.
        tabLayout.getTabAt(0)!!.icon = resources.getDrawable(R.drawable.ic_tab_download)
        tabLayout.getTabAt(1)!!.icon = resources.getDrawable(R.drawable.ic_tab_history)
        // The second tab starts unselected, so its icon is tinted gray
        tabLayout.getTabAt(1)!!.icon!!.setColorFilter(
            PorterDuffColorFilter(
                Color.GRAY,
                PorterDuff.Mode.SRC_ATOP
            )
        )
        // Selection swaps the tints: the newly selected tab turns white and the tab just left
        // turns gray.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab!!.icon!!.setColorFilter(PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP))
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab!!.icon!!.setColorFilter(
                    PorterDuffColorFilter(
                        Color.WHITE,
                        PorterDuff.Mode.SRC_ATOP
                    )
                )
            }
        })
        initRewardAd()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        // From Android O onward the folder entry is hidden, so choosing a folder is only offered
        // on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menu!!.findItem(R.id.menu_folder).isVisible = false
        }
        // After a permanent ad removal the purchase entry is hidden. restartActivity rebuilds the
        // menu after a purchase, so this check runs again.
        if (SettingUtil.isRemoveAdsCompletely()) {
            menu!!.findItem(R.id.menu_no_ads).isVisible = false
        }
        // On the first visit, the spotlight points at the menu once the toolbar shows its items.
        if (SettingUtil.firstHome()) {
            findViewById<View>(R.id.toolbar).post { runSpotlight() }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_folder -> {
                // The folder is created first if it is missing, so the directory dialog opens on a
                // path that exists.
                val targetFile = File(SettingUtil.getFolder())
                if (!targetFile.exists()) {
                    targetFile.mkdirs()
                }
                // The chosen directory comes back through onDirectorySelected, because this
                // activity is the dialog's listener.
                DirectoryDialog.newInstance(SettingUtil.getFolder()).show(fragmentManager, "directoryDialog")
            }
            R.id.menu_share -> shareApp()
            R.id.menu_no_ads -> {
                removeCompletely()
            }
            R.id.menu_guide -> {
                howToUse()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        // The user's answer resumes the activity, and the permissionRequested flag in onResume
        // keeps it from asking a second time.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            PERMISSION_REQUEST_CODE
        )
    }

    fun initRewardAd() {
        object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                super.onRewardedAdLoaded()
            }

            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                super.onRewardedAdFailedToLoad(errorCode)
                Log.d(TAG, "Reward ad failed load : $errorCode")
            }
        }
    }

    /**
     * Shares plain text made of the share message plus this app's store page link, built from its
     * own package name. The user picks the app that sends it.
     */
    fun shareApp() {
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT,
            "${getString(R.string.share_app)}\nhttps://play.google.com/store/apps/details?id=$packageName"
        )
        sharingIntent.type = "text/plain"
        startActivity(sharingIntent)
    }

    fun howToUse() {
        startActivity(Intent(this, IntroduceActivity::class.java))
    }

    /**
     * Tries the store app first, using a market URI pinned to its package. If no activity handles
     * that, ActivityNotFoundException falls back to the same page over https.
     */
    fun rateApp() {
        try {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            intent.setPackage("com.android.vending")
            startActivity(intent)
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    /**
     * Opens the given package through its launcher intent when one exists. Otherwise it opens that
     * package's store page, and falls back to the web page if no app handles market URIs.
     * FLAG_ACTIVITY_NEW_TASK lets the passed context start an activity even when that context is
     * not an activity.
     */
    fun launchNewActivity(context: Context, packageName: String) {
        var intent: Intent? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE)
            intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            try {
                val launchIntent = Intent(Intent.ACTION_VIEW)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                launchIntent.data = Uri.parse("market://details?id=$packageName")
                context.startActivity(launchIntent);

            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }

        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Example: a press at 0 s shows the toast; a press at 1.5 s exits. If the second press comes
     * at 2.5 s, the flag was already cleared at 2 s, so it only shows the toast again.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        doubleBackToExitPressedOnce = true
        Toast.makeText(this, R.string.click_again_to_exit, Toast.LENGTH_SHORT).show()
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

    /**
     * Finds the menu item views by their ids, so it must run after the toolbar has laid out its
     * items, which is why onCreateOptionsMenu posts it. The setTargets order highlights the no-ads
     * item before the settings item. The first-visit flag is set only from the ended listener.
     */
    fun runSpotlight() {
        val firstSpot =  findViewById<View>(R.id.menu_setting)
        val target1: SimpleTarget =
            SimpleTarget.Builder(this)
                .setPoint(
                    firstSpot
                )
                .setRadius(80f)
                .setDescription(getString(R.string.spotlight_menu_setting))
                .build()

        val secondSpot = findViewById<View>(R.id.menu_no_ads)
        val target2: SimpleTarget =
            SimpleTarget.Builder(this)
                .setPoint(
                    secondSpot
                )
                .setRadius(80f)
                .setDescription(getString(R.string.spotlight_menu_no_ads))
                .build()

        val spotlightListener: OnSpotlightStartedListener = object : OnSpotlightStartedListener {
            override fun onStarted() {
            }
        }
        val endedListener: OnSpotlightEndedListener = object : OnSpotlightEndedListener {
            override fun onEnded() {
                SettingUtil.setFirstHome()
            }
        }
        Spotlight.with(this)
            .setDuration(500L)
            .setAnimation(DecelerateInterpolator(2f))
            .setTargets(target2, target1)
            .setOnSpotlightStartedListener(spotlightListener)
            .setOnSpotlightEndedListener(endedListener)
            .start()
    }

    /**
     * Asks for one in-app product whose id is the remove_ads_in_app string and keeps only the
     * first entry returned. An empty or failed result leaves removeSku unchanged.
     */
    fun loadSku() {
        val skuList = arrayListOf(getString(R.string.remove_ads_in_app))
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build()
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Get sku success")
                if (skuDetailsList != null && skuDetailsList.size > 0) {
                    removeSku = skuDetailsList[0]
                }
            } else {
                Log.d(TAG, "Get sku error : ${billingResult.responseCode}")
            }
        }
    }

    /**
     * The billing library requires enablePendingPurchases before build. Purchase results are
     * delivered to onPurchasesUpdated on this activity.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
            .setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Setup finish billing")
                    loadSku()
                } else {
                    Log.d(TAG, "Setup billing error : ${billingResult.responseCode}")
                }
            }

            // Nothing reconnects here, so after a disconnect removeCompletely finds the client not
            // ready and shows the error toast.
            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected()")
            }
        })
    }

    /**
     * Reuses the launching intent so the new instance starts the same way. Finishing first means
     * the new instance reads the updated ad setting in its onCreate and onCreateOptionsMenu.
     */
    fun restartActivity() {
        val intent = intent
        finish()
        startActivity(intent)
    }

    override fun removeTemporary() {
    }

    /**
     * Needs both a connected client and a loaded product. If either is missing, for example when
     * the user taps before the product query returns, it only shows a toast.
     */
    override fun removeCompletely() {
        if (!billingClient.isReady || removeSku == null) {
            Toast.makeText(this, R.string.billing_client_error, Toast.LENGTH_SHORT).show()
        } else {
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(removeSku!!).build()
            billingClient.launchBillingFlow(this, flowParams)
        }
    }

    override fun onCancelled() {
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // With OK, each purchase goes to handlePurchase, and ads are removed later, when the
        // acknowledgement succeeds. ITEM_ALREADY_OWNED means an earlier purchase exists, so ads
        // are removed at once without acknowledging. A cancellation or any other code changes
        // nothing.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            SettingUtil.removeAds()
            restartActivity()
        }
    }

    /**
     * Only purchases that are in the PURCHASED state and not yet acknowledged get an
     * acknowledgement call; pending purchases pass through untouched. The answer arrives in
     * onAcknowledgePurchaseResponse.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this)
            }
        }
    }

    /**
     * The dialog appears only when the application instance has the needUpdate flag set and a
     * non-empty store address.
     */
    fun checkVersion() {
        if (TrillerAplication.getInstance().needUpdate &&
            !TextUtils.isEmpty(TrillerAplication.getInstance().update_store_url)) {
            onUpdateNeeded(TrillerAplication.getInstance().update_store_url)
        }
    }

    /**
     * The positive button opens the given address, and the negative button only closes the dialog,
     * so the screen stays usable either way.
     */
    fun onUpdateNeeded(updateUrl: String) {
        val dialog =
            AlertDialog.Builder(this)
                .setTitle(R.string.title_dialog_update)
                .setMessage(R.string.message_dialog_update)
                .setPositiveButton(R.string.update) { _, _ ->
                    redirectStore(updateUrl)
                }
                .setNegativeButton(R.string.no_thanks) { dialog, _ ->
                    dialog.dismiss()
                }.create()
        dialog.show()
    }

    /**
     * The address is parsed as given and opened with ACTION_VIEW by whichever app claims it.
     */
    fun redirectStore(updateUrl: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(intent)
    }

    /**
     * Stores the picked directory's absolute path as the download folder that getFolder later
     * returns.
     */
    override fun onDirectorySelected(dir: File?) {
        SettingUtil.setFolder(dir?.absolutePath.toString())
    }

    /**
     * Only an OK acknowledgement records the removal and restarts the screen; any other result
     * leaves the ad state as it was.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            SettingUtil.removeAds()
            restartActivity()
        }
    }

    companion object {
        /**
         * Request code sent with the storage permission request.
         */
        const val PERMISSION_REQUEST_CODE = 101
        const val TAG = "HomeActivity"
    }
}
