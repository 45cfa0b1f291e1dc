package com.cisco.or

import android.graphics.Bitmap
import android.graphics.Canvas
import com.cisco.or.activity.SignUpActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the stub server, the app pointed at it, SignUpActivity launched. Prints the
 * screen's words and buttons and saves target/sign_up.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val server = startServer()
        println("Profile server stand-in: " + server.baseUrl())
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        val view = activity.window.decorView
        screen(view).forEach { println("Sign-up screen: $it") }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/sign_up.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/sign_up.png")
        server.stop()
    }
}
