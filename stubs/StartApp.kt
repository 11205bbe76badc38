// The start command (see README): runs MainActivity under Robolectric as its host, with the
// stand-in server of this folder, prints the texts on screen and writes a PNG screenshot.
// Not a test: surefire runs it only when named (-Dtest=StartApp).
package com.taldemex.cabinet.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import com.taldemex.cabinet.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer().start()
        System.setProperty("cabinet.server", server.baseUrl)
        val brand = System.getProperty("cabinet.brand")?.takeIf { it.isNotBlank() } ?: "adminhub"
        System.setProperty("cabinet.brand", brand)
        val shot = File(System.getProperty("cabinet.screenshot") ?: "start-$brand.png").absoluteFile
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            Thread.sleep(1_500)
            compose.waitForIdle()
            println("== brand $brand, server ${server.baseUrl} ==")
            compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println(it.text) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: $shot")
        }
        server.stop()
    }
}
