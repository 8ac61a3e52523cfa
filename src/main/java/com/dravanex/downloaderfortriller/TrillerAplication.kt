/*
 * Application subclass that, at process start, stores itself as a static singleton, initialises
 * SettingUtil, tries to update the security provider and build a TLSv1.2 context, and then starts
 * a Remote Config fetch. The fetch completes asynchronously. Its listener forwards the ads flag to
 * SettingUtil, stores the store URL and default URL, and sets needUpdate when the installed
 * versionCode is below the remote version number. Code that reads these fields before the fetch
 * finishes sees their initial empty or false values.
 */
package com.dravanex.downloaderfortriller

import android.util.Log
import androidx.multidex.MultiDexApplication
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.dravanex.downloaderfortriller.util.SettingUtil
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext

class TrillerAplication : MultiDexApplication() {

    lateinit var remoteConfig : FirebaseRemoteConfig
    var needUpdate: Boolean = false
    var update_store_url: String = ""
    var url_default: String = ""

    override fun onCreate() {
        super.onCreate()
        // Runs first so that getInstance is usable by any code called later in startup.
        setInstance(this)
        SettingUtil.init(this)
        // Failures in this block are only printed, and startup continues to the Remote Config
        // setup either way.
        try {
            ProviderInstaller.installIfNeeded(applicationContext);
            val sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults.
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace();
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace();
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace();
        } catch (e: KeyManagementException) {
            e.printStackTrace();
        }

        initRemoteConfig()

    }

    fun initRemoteConfig() {
        remoteConfig = Firebase.remoteConfig


        //get data from remote config
        val configSettings = remoteConfigSettings {
            // A fetch requested within an hour of the last one may be answered from the cache.
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        // The getters below return these XML defaults for any key the fetch did not supply.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        remoteConfig.fetchAndActivate()
            .addOnCompleteListener() { task ->
                if (task.isSuccessful) {
                    val update_version_number: Long =
                        remoteConfig.getLong("update_version_number")
                    SettingUtil.setShowAds(remoteConfig.getBoolean("show_ads"))
                    update_store_url = remoteConfig.getString("update_store_url")
                    url_default = remoteConfig.getString("url_default")


                    // For example, versionCode 5 with update_version_number 6 sets needUpdate,
                    // while 6 with 6 leaves it unchanged; nothing here resets it to false.
                    if (packageManager.getPackageInfo(
                            packageName,
                            0
                        ).versionCode < update_version_number
                    ) {
                        needUpdate = true
                    }
                } else {
                    // On failure the fields keep their current values, and SettingUtil receives no
                    // ads flag.
                    Log.d("HomeActivity", "Fetch failed ")
                }
            }
    }

    companion object {

        /**
         * Reading this before onCreate has run throws, because it is lateinit.
         */
        private lateinit var instance: TrillerAplication

        private fun setInstance(app: TrillerAplication) {
            instance = app
        }

        fun getInstance(): TrillerAplication {
            return instance
        }
    }
}
