package me.fenrolin.kasa

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of `mvn test`): MainActivity under Robolectric, its host here,
 * against the backend stand-in; prints the texts of the screen it shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val backend = BackendRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * With RuleChain the backend rule wraps the compose rule, so the backend exists before the
     * activity launches and is torn down only after the activity is gone.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        // waitForIdle only settles the UI thread, so the real-time pause gives work on other
        // threads time to finish; the second waitForIdle then lets the UI apply its results.
        Thread.sleep(1500)
        compose.waitForIdle()
        println("== Backend stand-in: ${backend.stub.baseUrl}")
        println("== Screen texts:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, and drawing into it yields real pixels
        // because the class runs in NATIVE graphics mode.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/screen.png")
        // PNG is lossless, so the quality of 100 has no effect; the relative path resolves against
        // the working directory, and outputStream fails if target/ does not exist there.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${out.absolutePath}")
    }

    /**
     * Parent before children: a node's own Text values come first (an empty list when it has
     * none), then each child's texts in order; on the unmerged tree, child texts are not folded
     * into their parents.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
}
