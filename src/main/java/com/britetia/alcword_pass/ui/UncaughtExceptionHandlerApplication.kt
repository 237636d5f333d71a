package com.britetia.alcword_pass.ui

import android.util.Log

class UncaughtExceptionHandlerApplication : Thread.UncaughtExceptionHandler {
    /**
     * Only logs the message and the stack trace; the exception is not passed to any other handler.
     */
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        Log.e("Error", ex.message, ex)
    }
}
