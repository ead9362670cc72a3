/*
 * Shows four lists of saved outputs in a ViewPager, with pages and tab titles coming from one
 * adapter. onCreate sets the content view before it looks up the pager and the tab strip. The page
 * count is the length of PAGE_TITLES, so the positions in getItem and the titles must stay in
 * step. The up arrow just finishes the screen.
 */
package sj.videoconverter

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager

import sj.videoconverter.fragments.CompressedVideosFragment
import sj.videoconverter.fragments.ConvertedVideosFragment
import sj.videoconverter.fragments.VideoToAudioFragment
import sj.videoconverter.fragments.WatermarkVideosFragment

/**
 * The saved outputs of the four tools, one page each, with titled tabs: converted videos, audio,
 * compressed videos and watermarked videos. Each fragment loads its own folder.
 */
class ConvertedMediaActivity : AppCompatActivity() {
    lateinit var viewPager: ViewPager
    lateinit var tabs: PagerTabStrip

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_converted_media)

        // supportActionBar is null when the theme has no action bar, and the ?. calls then skip
        // the up arrow.
        try {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        } catch (e: Exception) {
        }

        viewPager = findViewById(R.id.viewpager)
        tabs = findViewById(R.id.tabs)
        // The line is drawn under the whole strip, not only under the current tab.
        tabs.drawFullUnderline = true
        // FragmentPagerAdapter keeps the fragments it creates in supportFragmentManager, so a
        // page's fragment is reused rather than built again by getItem.
        viewPager.adapter = SavedMediaPagerAdapter(supportFragmentManager)
    }

    /**
     * Up finishes this screen rather than going to a parent, so the screen that opened it comes
     * back.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Only the page on screen is resumed; the fragments load their lists when their views are
     * created.
     */
    @Suppress("DEPRECATION")
    private class SavedMediaPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int = ConvertedMediaActivity.PAGE_TITLES.size

        override fun getItem(position: Int): Fragment {
            // Position 3, the last page, falls to else and gets the watermark list; this order
            // must match PAGE_TITLES.
            return when (position) {
                0 -> ConvertedVideosFragment()
                1 -> VideoToAudioFragment()
                2 -> CompressedVideosFragment()
                else -> WatermarkVideosFragment()
            }
        }

        override fun getPageTitle(position: Int): CharSequence =
            ConvertedMediaActivity.PAGE_TITLES[position]
    }

    companion object {
        /**
         * Its size is the page count, and each index is the title over the same index in getItem.
         */
        val PAGE_TITLES = listOf("Converted", "Audio", "Compressed", "Watermark")
    }
}
