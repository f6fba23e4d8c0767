package com.fenvotro.simpleplanner

import android.graphics.Bitmap
import android.graphics.Canvas

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start in its host: Robolectric starts the launcher activity and saves its window as
 * target/screenshot.png. Run it with the README's start command (it is not one of the tests).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // Drawing real pixels into the bitmap needs the class's NATIVE graphics mode.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        ShadowLooper.idleMainLooper()
        val window = activity.window.decorView
        // Uses the window's size after setup and idle; a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The path is relative to the working directory, and target must already exist.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/screenshot.png (${window.width}x${window.height})")
    }
}
