/*
 * The start command's runner: Robolectric stands in for the Android host here. It does the host's
 * part and no more: installs the host-side stand-ins (the AndroidKeyStore provider and the device
 * backend on the port of icesafe.backend.url, pairing code 246810), launches MainActivity or the
 * activity named by -Dstart.activity, prints the texts on screen and writes a screenshot to
 * target/start-<activity>.png. README gives the command; the normal test run leaves it out.
 */
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        DeviceBackendStandIn("246810", "Ана Демо", "ana@example.com").use {
            val name = System.getProperty("start.activity", "MainActivity")
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName("com.example.$name") as Class<Activity>
            ActivityScenario.launch(activityClass).use { scenario ->
                shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
                compose.waitForIdle()
                println("== $name: texts on screen")
                compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it, "") }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val file = File("target/start-$name.png").absoluteFile
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("== screenshot: $file")
                }
            }
        }
    }

    private fun printTexts(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        if (texts.isNotEmpty()) println(indent + texts.joinToString(" "))
        node.children.forEach { printTexts(it, if (texts.isNotEmpty()) "$indent  " else indent) }
    }
}
