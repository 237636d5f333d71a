/*
 * Builds the custom content of the incorrect-result dialog: a LinearLayout, horizontal by default,
 * holding owner.strWord as 24sp text and then the incorrect_small image, with 16dp padding on
 * every side.
 */
package com.britetia.alcword_pass.ui

import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.LinearLayout
import com.britetia.alcword_pass.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView

internal class OnResultsIncorrectCustomView(
    private val owner: OnResultsIncorrectAlert
) : ((ViewManager) -> Unit) {
    override fun invoke(it: ViewManager) {
        it.linearLayout {
            textView {
                text = owner.strWord
                textSize = 24f
            }
            // dip converts 16 dp to pixels for the screen density, so at density 3.0 each side
            // gets 48 px.
            padding = dip(16)
            // Both dimensions are WRAP_CONTENT, so the image takes the size of its drawable.
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT
            // The lambda sets the drawable, and then the returned view gets params in place of the
            // layout params it was added with.
            imageView{imageResource = R.drawable.incorrect_small}.layoutParams = params
        }
    }
}
