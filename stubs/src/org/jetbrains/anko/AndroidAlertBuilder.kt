// Stand-in for Anko's alert builder (Anko is not served): wraps android.app.AlertDialog.Builder.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewManager

class AndroidAlertBuilder(private val context: Context) : AlertBuilder<DialogInterface> {
    private val builder = AlertDialog.Builder(context)
    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var customView: View? = null
    private var cancelable = true

    override fun getCtx(): Context = context

    /**
     * This getter and those for message, custom view and cancelable return the last value set,
     * while Anko's own builder throws from each of them.
     */
    override fun getTitle(): CharSequence? = title
    override fun setTitle(title: CharSequence?) { this.title = title; builder.setTitle(title) }

    override fun getMessage(): CharSequence? = message
    override fun setMessage(message: CharSequence?) { this.message = message; builder.setMessage(message) }

    override fun getCustomView(): View? = customView
    override fun setCustomView(view: View?) { customView = view; builder.setView(view) }

    override fun isCancelable(): Boolean = cancelable
    override fun setCancelable(cancelable: Boolean) { this.cancelable = cancelable; builder.setCancelable(cancelable) }

    override fun onCancelled(handler: (DialogInterface) -> Unit) {
        builder.setOnCancelListener { handler(it) }
    }

    override fun positiveButton(buttonText: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonText: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun items(items: List<CharSequence>, onItemSelected: (DialogInterface, Int) -> Unit) {
        builder.setItems(items.toTypedArray()) { dialog, which -> onItemSelected(dialog, which) }
    }

    override fun build(): DialogInterface = builder.create()

    override fun show(): DialogInterface = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> =
        AndroidAlertBuilder(this).apply {
            if (title != null) this.title = title
            this.message = message
            if (init != null) init()
        }

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
        AndroidAlertBuilder(this).apply { init() }

fun Context.selector(title: CharSequence? = null, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    alert {
        if (title != null) this.title = title
        items(items, onClick)
    }.show()
}

fun AlertBuilder<*>.yesButton(handler: (DialogInterface) -> Unit) = positiveButton(android.R.string.yes, handler)
fun AlertBuilder<*>.noButton(handler: (DialogInterface) -> Unit) = negativeButton(android.R.string.no, handler)

/** Builds the dialog's view with the view DSL; the first view added becomes the custom view. */
fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    val manager = AlertViewManager(ctx)
    manager.dsl()
    customView = manager.view
}
