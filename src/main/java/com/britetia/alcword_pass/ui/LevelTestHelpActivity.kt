package com.britetia.alcword_pass.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.britetia.alcword_pass.R

class LevelTestHelpActivity : AppCompatActivity() {

    /**
     * The [android.support.v4.view.PagerAdapter] that will provide
     * fragments for each of the sections. We use a
     * [FragmentPagerAdapter] derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * [android.support.v4.app.FragmentStatePagerAdapter].
     */
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    /**
     * The [ViewPager] that will host the section contents.
     */
    private lateinit var mViewPager: ViewPager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level_test_help)

        // Create the adapter that will return a fragment for each section of the activity.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container) as ViewPager
        // All five pages stay in memory, so every fragment is created once per adapter.
        mViewPager.adapter = mSectionsPagerAdapter

    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a nested class below).

            return PlaceholderFragment.newInstance(position + 1)

        }

        /**
         * Keep this count in step with the five cases in getPageTitle and newInstance; a higher
         * count gives pages with empty text.
         */
        override fun getCount(): Int {
            // Show 5 total pages.
            return 5
        }

        /**
         * Positions outside 0 to 4 get a null title.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return "自分の単語力を考慮し、三つのカテゴリから選択してください。"
                1 -> return "二つの診断コースが用意されています。より正確に診断したい方には、「精密診断」コースをお勧めします。"
                2 -> return "英単語を見て、それに当てはまる日本語を答えるテストです。コースによって30問または90問出題されます。"
                3 -> return "単語レベル診断の結果画面です。レベル判定はもちろん、詳しい解説まで行います。出題された各レベルの正解率も確認できます。"
                4 -> return "結果画面を下にスクロールすると、英検、TOEIC、TOEFLの目安点数を確認することができます。学習ガイド必ず確認しましょう。"
            }
            return null
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    class PlaceholderFragment : Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val rootView = inflater.inflate(R.layout.fragment_level_test_help, container, false)
            val text: TextView = rootView.findViewById(R.id.text_leveltest_help) as TextView
            // Arguments are set only by newInstance; a fragment built with the bare constructor
            // throws here.
            text.setText(arguments!!.getString(ARG_SECTION_EXP))
            val image:ImageView = rootView.findViewById(R.id.image_leveltest_help) as ImageView
            // The drawable is found by name, so resources help_1 to help_5 must exist, one for
            // each page.
            image.setImageDrawable(ContextCompat.getDrawable(App.instance, App.getId(arguments!!.getString(ARG_SECTION_IMG),R.drawable::class.java)))

            return rootView
        }

        companion object {
            /**
             * The fragment arguments holding the explanation text and the
             * name of the image drawable for a section.
             */

            private val ARG_SECTION_EXP = "section_exp"
            private val ARG_SECTION_IMG = "section_img"

            /**
             * Returns a new instance of this fragment for the given section
             * number.
             */
            fun newInstance(sectionNumber: Int): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                val args = Bundle()
                val exp:String
                when(sectionNumber) {
                    1 -> exp = "自分の単語力を考慮し、三つのカテゴリから選択してください。"
                    2 -> exp = "二つの診断コースが用意されています。より正確に診断したい方には、「精密診断」コースをお勧めします。"
                    3 -> exp = "英単語を見て、それに当てはまる日本語を答えるテストです。コースによって30問または90問出題されます。"
                    4 -> exp = "単語レベル診断の結果画面です。レベル判定はもちろん、詳しい解説まで行います。出題された各レベルの正解率も確認できます。"
                    5 -> exp = "結果画面を下にスクロールすると、英検、TOEIC、TOEFLの目安点数を確認することができます。学習ガイドを必ず確認しましょう。"
                    else -> exp = ""
                }
                // Values go in the arguments bundle because the system recreates fragments with
                // the no-argument constructor and restores only the arguments.
                args.putString(ARG_SECTION_EXP, exp)
                // The image name is built even for an out-of-range section, whose text is empty.
                args.putString(ARG_SECTION_IMG, "help_"+sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }
    }
}
