/*
 * A ValueCallback of String with an empty handler, so every result goes unused.
 */
package com.britetia.alcword_pass.ui

import android.webkit.ValueCallback

internal object PageFinishedCallback3 : ValueCallback<String> {
    override fun onReceiveValue(data: String?) {
    }
}
