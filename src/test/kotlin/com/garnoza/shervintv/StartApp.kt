package com.garnoza.shervintv

import androidx.test.core.app.ApplicationProvider
import coil.Coil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (`mvn -B test -Dtest=StartApp`; its name keeps it out of the normal run): the
 * stand-in server up, MainActivity launched under Robolectric, the catalogue refreshed, then the
 * screen printed as text and saved as target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class StartApp {
    @Test
    fun start() {
        // The picture is drawn once, in software: no hardware bitmaps, no crossfade to wait for.
        val application = ApplicationProvider.getApplicationContext<GarnozaApplication>()
        Coil.setImageLoader(application.newImageLoader().newBuilder().allowHardware(false).crossfade(false).build())
        val app = AppUnderTest()
        app.started()
        // A few more seconds for the posters to arrive.
        var rounds = 0
        app.waitFor { ++rounds > 20 }
        print(app.tree())
        val file = File("target/screenshots/start.png").absoluteFile
        app.png(file)
        println("screen saved: $file")
    }
}
