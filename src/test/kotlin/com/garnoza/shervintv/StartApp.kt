package com.garnoza.shervintv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (`mvn -B test -Dtest=StartApp`; its name keeps it out of the normal run): the
 * stand-in server up, MainActivity launched under Robolectric, the catalogue refreshed, then the
 * screen printed as its semantics tree and saved as target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class StartApp {
    init {
        StandIn.start()
        // The picture below is drawn once, in software: no hardware bitmaps, no crossfade to wait for.
        val app = ApplicationProvider.getApplicationContext<GarnozaApplication>()
        Coil.setImageLoader(app.newImageLoader().newBuilder().allowHardware(false).crossfade(false).build())
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitFor { rule.viewModel.items.value.isNotEmpty() && !rule.viewModel.refreshing.value }
        // About three more seconds for the posters to arrive.
        var rounds = 0
        rule.waitFor { ++rounds > 20 }
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png").absoluteFile.apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: $file")
    }
}
