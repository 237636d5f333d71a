// Stand-in for Anko's coroutine click listener (Anko is not served).
package org.jetbrains.anko.sdk25.coroutines

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun View.onClick(handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnClickListener { v ->
        GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { handler(v) }
    }
}
