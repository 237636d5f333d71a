/*
 * Shows one pager page of four word cells, filling each cell's number, eng, jap and pro text, and
 * its bookmark button from the host activity's data. ChantPagerAdapter creates one instance per
 * page through newInstance, which stores the page index in the arguments. onCreateView multiplies
 * that index by four to find the list positions. The source depends on the host: ChantActivity
 * supplies parallel lists read by index, while ListenAllStudyActivity supplies a list of word
 * objects. Each host reads its own user-default flags to decide which text rows are visible, and
 * bookmark state is read from and written back through App.
 */
package com.britetia.alcword_pass.ui

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.britetia.alcword_pass.R

class ChantFragment: Fragment() {

    companion object {
        /**
         * Stores the page index under INT_POS. onCreateView reads it with arguments!!, so a
         * fragment created without this factory has null arguments and throws there.
         */
        fun newInstance(position: Int): ChantFragment {
            val fragment = ChantFragment()
            val arguments = Bundle(1)
            arguments.putInt("INT_POS",position)
            fragment.setArguments(arguments)
            return fragment
        }
    }
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
    }
    /**
     * Inflates the layout without attaching it to the container, which the pager handles, then
     * fills four cells. View id suffixes run 1 to 4, while list offsets run 0 to 3.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View{

        val layout = inflater.inflate(R.layout.chantlist_cell_pack, container,false) as LinearLayout

        if (getActivity() is ChantActivity) {
            var activity = getActivity() as ChantActivity

            // each page shows four words; the cell view ids are numbered from 1
            for (cnt in 0..3) {


                // The page index times four plus the cell offset gives the list position: page 2
                // with cnt 2 reads position 10.
                val pos = arguments!!.getInt("INT_POS") * 4 + cnt

                val wnoId = "text_chant_no" + (cnt+1)
                layout.findViewById<TextView>(App.getId(wnoId, R.id::class.java)).text = activity.wno_list[pos]

                val engId = "text_chant_eng" + (cnt+1)
                // Removes the <Li> and </Li> markers from the stored English text before display.
                layout.findViewById<TextView>(App.getId(engId, R.id::class.java)).text =
                    activity.eng_list[pos].replace("<Li>", "").replace("</Li>", "")

                val japId = "text_chant_jap" + (cnt+1)
                layout.findViewById<TextView>(App.getId(japId, R.id::class.java)).text = activity.jap_list[pos]

                var proId = "text_chant_pro" + (cnt+1)
                var orgProText = activity.pro_list[pos]
                // The pronunciation passes through matchIPA and then decodeIPA before it is shown.
                orgProText = App.matchIPA(orgProText)
                val proText = App.decodeIPA(orgProText)
                // Volume 1 and TOEIC data use SHBPhonetic-Regular.otf, and all other data use
                // GentiumPlus-R.ttf, both loaded from the app assets.
                layout.findViewById<TextView>(App.getId(proId, R.id::class.java)).typeface =
                    Typeface.createFromAsset(
                        activity.assets,
                        if (App.volNo == 1 || App.isTOEIC) "SHBPhonetic-Regular.otf" else "GentiumPlus-R.ttf"
                    )

                (layout.findViewById<TextView>(App.getId(proId, R.id::class.java))).text = proText

                val bookmarkId = "button_chant_bookmark" + (cnt+1)
                val button_bm = layout.findViewById<ImageButton>(App.getId(bookmarkId, R.id::class.java))

                // The button's initial selected state comes from App.isBookmark for this word
                // number.
                button_bm.isSelected = App.isBookmark(activity.wno_list[pos])


                button_bm.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        button_bm.isSelected = !button_bm.isSelected
                        App.setBookmark(activity.wno_list[pos], !button_bm.isSelected)
                    }
                })

                // INVISIBLE rather than GONE keeps the row's space, so hiding a row does not shift
                // the other rows in the cell.
                layout.findViewById<TextView>(App.getId(engId, R.id::class.java)).visibility =
                    if (App.getUserDefaultBoolean("chant_showEng")) View.VISIBLE else View.INVISIBLE

                layout.findViewById<TextView>(App.getId(japId, R.id::class.java)).visibility =
                    if (App.getUserDefaultBoolean("chant_showJap")) View.VISIBLE else View.INVISIBLE

                layout.findViewById<TextView>(App.getId(proId, R.id::class.java)).visibility =
                    if (App.getUserDefaultBoolean("chant_showIPA")) View.VISIBLE else View.INVISIBLE

            }
        }else{

            // Any host other than ChantActivity must be ListenAllStudyActivity, or this cast
            // throws ClassCastException.
            var activity = getActivity() as ListenAllStudyActivity
            for (cnt in 0..3) {

                val pos = arguments!!.getInt("INT_POS") * 4 + cnt
                layout.findViewById<TextView>(App.getId("text_chant_no" + (cnt+1), R.id::class.java)).text =
                    activity.currentWordList[pos].no

                layout.findViewById<TextView>(App.getId("text_chant_eng" + (cnt+1), R.id::class.java)).text =
                    activity.currentWordList[pos].eng_word

                layout.findViewById<TextView>(App.getId("text_chant_jap" + (cnt+1), R.id::class.java)).text =
                    activity.currentWordList[pos].jap_word

                // When isEITANGO is true, the matched pronunciation is wrapped in // on both sides
                // before decoding. Otherwise the matched text is decoded as it is.
                val proText = App.decodeIPA(
                    if (App.isEITANGO==true){
                        "//"+App.matchIPA(activity.currentWordList[pos].pro_unicode_word)+"//"
                    }else{
                        App.matchIPA(activity.currentWordList[pos].pro_unicode_word)
                    }
                )
                layout.findViewById<TextView>(App.getId("text_chant_pro" + (cnt+1), R.id::class.java)).typeface =
                    Typeface.createFromAsset(
                        (getActivity() as ListenAllStudyActivity).assets,
                        if (App.volNo == 1 || App.isTOEIC) "SHBPhonetic-Regular.otf" else "GentiumPlus-R.ttf"
                    )
                (layout.findViewById<TextView>(App.getId("text_chant_pro" + (cnt+1), R.id::class.java))).text =
                    proText

                val button_bm =
                    layout.findViewById<ImageButton>(App.getId("button_chant_bookmark" + (cnt+1), R.id::class.java))
                button_bm.isSelected = App.isBookmark(activity.currentWordList[pos].no)
                button_bm.setOnClickListener {
                    button_bm.isSelected = !button_bm.isSelected
                    App.setBookmark(activity.currentWordList[pos].no, !button_bm.isSelected)
                }

                // This branch reads the listenall_ flags, so its visibility settings are separate
                // from the chant_ flags used for ChantActivity.
                layout.findViewById<TextView>(App.getId("text_chant_eng" + (cnt+1), R.id::class.java)).visibility =
                    if (App.getUserDefaultBoolean("listenall_showEng")) View.VISIBLE else View.INVISIBLE

                layout.findViewById<TextView>(App.getId("text_chant_jap" + (cnt+1), R.id::class.java)).visibility =
                    if (App.getUserDefaultBoolean("listenall_showHan")) View.VISIBLE else View.INVISIBLE

                layout.findViewById<TextView>(App.getId("text_chant_pro" + (cnt+1), R.id::class.java)).visibility =
                    if (App.getUserDefaultBoolean("listenall_showPron")) View.VISIBLE else View.INVISIBLE

            }
        }

        return layout

    }
}
