package com.example.configuradorcameras

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command: `mvn -B test -Dtest=AppStart`. Robolectric is the host; the stand-ins run
 * and app_prefs point at them (AppHost), MainActivity starts as a launcher would start it, and
 * what it shows is written to target/screens/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val host = AppHost()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(host).around(rule)

    @Test
    fun start() {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // The bitmap takes the window's own size; NATIVE graphics mode makes draw() produce real
        // pixels for the PNG.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/app-start.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela inicial salva em ${file.absolutePath}")
    }
}
