/*
 * Resets the process state through TestHost, builds SplashActivity and takes the MainActivity it
 * started. It then idles the main looper for 1.5 s, dumps the visible texts and draws the decor
 * view into a PNG.
 */
package com.britetia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.britetia.alcword_pass.ui.MainActivity
import com.britetia.alcword_pass.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: opens the launcher activity as a phone's launcher does, follows it
 * to the screen it starts, prints that screen's visible texts and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        TestHost.launch()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // next fails the test if the splash started anything other than MainActivity.
        val main = TestHost.next(splash, MainActivity::class.java)
        TestHost.settle(timeoutMs = 1500)

        val root = main.window.decorView
        println("== ${main.javaClass.simpleName}")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Areas the views leave transparent come out white in the PNG.
        bitmap.eraseColor(Color.WHITE)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png")
        // PNG is lossless, so the quality of 100 is ignored.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is hidden, so the whole subtree is
        // skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text.toString().replace("\n", " "))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
