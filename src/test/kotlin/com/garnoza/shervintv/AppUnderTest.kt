package com.garnoza.shervintv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.garnoza.shervintv.data.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * MainActivity started under Robolectric against the stand-in server, read and driven through its
 * semantics tree (merged, as a screen reader sees it). The main looper runs only inside [waitFor].
 * Use it as a rule: after the test it closes the activity and lets the main thread finish its work,
 * because Compose's main dispatcher stays stuck for the later tests of the sandbox when Robolectric
 * drops a message it still waits for.
 */
@OptIn(ExperimentalComposeUiApi::class)
class AppUnderTest : ExternalResource() {
    init {
        StandIn.start()
        // The settings outlive a test (one DataStore per process): each start is from the defaults.
        runBlocking { ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() } }
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val viewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]
    private val root get() = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as RootForTest
    private val owner get() = root.semanticsOwner

    fun nodes(node: SemanticsNode = owner.rootSemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }
    fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()
    fun shows(text: String) = nodes().any { text in text(it) }
    fun node(text: String) = nodes().first { text in text(it) && SemanticsActions.OnClick in it.config }

    fun click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!()
        waitFor { true }
    }

    fun type(query: String) {
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(query))
    }

    /** Lets the app's IO work, frames and main-thread delays run until [done] holds (40 s at most). */
    fun waitFor(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Nothing draws here, and a draw is what measures Compose's changes (lazy lists
            // compose their items then).
            root.measureAndLayoutForTest()
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(100)
        }
        error("timed out on:\n" + tree())
    }

    override fun after() {
        controller.pause().stop().destroy()
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    fun started() = waitFor { viewModel.items.value.isNotEmpty() && !viewModel.refreshing.value }

    /** The screen as text: one line per node, indented by depth. */
    fun tree(node: SemanticsNode = owner.rootSemanticsNode, depth: Int = 0): String =
        ("  ".repeat(depth) + listOfNotNull(node.config.getOrNull(SemanticsProperties.Role)?.toString(), text(node).ifEmpty { null }).joinToString(": ") + "\n")
            .takeIf { it.isNotBlank() }.orEmpty() + node.children.joinToString("") { tree(it, depth + 1) }

    fun png(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
