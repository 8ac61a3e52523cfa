/*
 * Routes app launch once and finishes itself so it is not left on the back stack.
 */
package com.dravanex.downloaderfortriller.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dravanex.downloaderfortriller.util.SettingUtil

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On first run it goes to the introduction screen with a "first_run" flag; otherwise it
        // goes straight to the home screen.
        if (SettingUtil.firstRun()) {
            val intent = Intent(this, IntroduceActivity::class.java)
            intent.putExtra("first_run", true)
            startActivity(intent)
            finish()
        } else {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }

    }


}
