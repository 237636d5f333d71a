/*
 * Suspending extension on CoroutineScope that takes a nullable View and leaves it unused.
 */
package com.britetia.alcword_pass.ui

import android.view.View
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.onCreateSuspend10(it: View?
) {
    // No action.
}
