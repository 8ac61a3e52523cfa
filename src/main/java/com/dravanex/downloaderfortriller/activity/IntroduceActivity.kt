/*
 * Shows a swipeable guide with one button that advances a page or, on the last page, ends the
 * guide. The page count comes from the guide_images array and the page texts come from
 * guide_description. onCreate and the page-change listener both call updateButton, so the label
 * follows the current page whether the user swipes or taps. finishGuide reads the first_run extra
 * to decide whether to record the first run and start HomeActivity before closing.
 */
package com.dravanex.downloaderfortriller.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dravanex.downloaderfortriller.R
import com.dravanex.downloaderfortriller.fragment.IntroduceFragment
import com.dravanex.downloaderfortriller.util.SettingUtil

/**
 * Pages through the guide, one IntroduceFragment per entry of guide_images. Finishing it on the
 * first run (extra first_run) records that and opens home; from the menu it just closes.
 */
class IntroduceActivity : AppCompatActivity() {
    lateinit var viewPager: ViewPager
    lateinit var nextButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introduce)
        // Only the length of guide_images is used here; the typed array is recycled at once, so
        // the adapter keeps just the count.
        val images = resources.obtainTypedArray(R.array.guide_images)
        val count = images.length()
        images.recycle()
        val descriptions = resources.getStringArray(R.array.guide_description)
        viewPager = findViewById(R.id.viewPager)
        nextButton = findViewById(R.id.next)
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
        // state.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = count
            override fun getItem(position: Int): Fragment = IntroduceFragment.newInstance(position, descriptions[position])
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = updateButton()
        })
        nextButton.setOnClickListener {
            if (isLastPage()) finishGuide() else viewPager.currentItem++
        }
        // The listener was added after the adapter and has not fired for page 0, so the label is
        // set once by hand; a guide with a single entry shows done from the start.
        updateButton()
    }

    /**
     * Depends on the adapter set in onCreate. With a count of 3, pages 0 and 1 show next and page
     * 2 shows done.
     */
    private fun isLastPage() = viewPager.currentItem == viewPager.adapter!!.count - 1

    private fun updateButton() {
        nextButton.setText(if (isLastPage()) R.string.done else R.string.next)
    }

    private fun finishGuide() {
        if (intent.getBooleanExtra("first_run", false)) {
            SettingUtil.setFirstRun()
            startActivity(Intent(this, HomeActivity::class.java))
        }
        finish()
    }
}
