// Stand-in for Anko's view DSL and dimension helpers (Anko is not served): the members this app
// calls.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView


const val wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.sp(value: Int): Int = (value * resources.displayMetrics.scaledDensity).toInt()
fun View.dip(value: Int): Int = context.dip(value)

/**
 * The getter reads only the left padding, while Anko's padding property throws from its getter.
 */
var View.padding: Int
    get() = paddingLeft
    set(value) = setPadding(value, value, value, value)

var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("write-only")
    set(value) = setImageResource(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/** Collects the root view of a dialog's DSL. */
class AlertViewManager(val ctx: Context) : ViewManager {
    var view: View? = null
    // Each call replaces the stored view, so the last top-level view wins; Anko's DSL context
    // throws once a view is set.
    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        this.view = view
    }
    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams?) {}
    override fun removeView(view: View) { if (this.view == view) this.view = null }
}

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: LinearLayout.LayoutParams.() -> Unit): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

private val ViewManager.managerContext: Context
    get() = when (this) {
        is ViewGroup -> context
        is AlertViewManager -> this.ctx
        else -> throw IllegalStateException("$this is not a view container")
    }

private fun <T : View> ViewManager.add(view: T, init: T.() -> Unit): T {
    view.init()
    addView(view, view.layoutParams ?: ViewGroup.LayoutParams(wrapContent, wrapContent))
    return view
}

fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout = add(_LinearLayout(managerContext), init)
fun ViewManager.textView(init: TextView.() -> Unit): TextView = add(TextView(managerContext), init)
fun ViewManager.textView(text: CharSequence?, init: TextView.() -> Unit): TextView = add(TextView(managerContext)) { this.text = text; init() }
fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView = add(ImageView(managerContext), init)
fun ViewManager.editText(init: EditText.() -> Unit): EditText = add(EditText(managerContext), init)
