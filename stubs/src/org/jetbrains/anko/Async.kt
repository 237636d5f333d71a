// Stand-in for Anko's doAsync (Anko is not served): runs the task on a background pool and hands
// results to the main thread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

object BackgroundExecutor {
    /**
     * Unbounded cached pool, where Anko's executor is a scheduled pool sized from the processor
     * count.
     */
    var executor: ExecutorService = Executors.newCachedThreadPool()
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private fun runOnMain(f: () -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) f() else mainHandler.post(f)
}

fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.executor.submit<Unit> {
        try {
            context.task()
        } catch (thr: Throwable) {
            if (exceptionHandler != null) exceptionHandler(thr) else thr.printStackTrace()
        }
    }
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    runOnMain { f(ref) }
    return true
}

fun <T> AnkoAsyncContext<T>.onComplete(f: (T?) -> Unit): Boolean {
    val ref = weakRef.get()
    runOnMain { f(ref) }
    return true
}
