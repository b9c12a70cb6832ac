/*
 * Drives the app's self-update flow under Robolectric on a landscape TV-sized screen. Each test
 * writes update-release.json beside the JVM hosts file so the StandIn server publishes version 2.0
 * with the chosen fields, then starts MainActivity and works the Compose UI through waitFor and
 * shows, and the file is deleted after every test. Before each test the installed package is given
 * the certificate from cert.pem, while ArchiveSignatures reports a downloaded archive's real
 * signers, so the installed and the downloaded package both carry certificates.
 */
package com.garnoza.shervintv.update

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.garnoza.shervintv.MainActivity
import com.garnoza.shervintv.MainViewModel
import com.garnoza.shervintv.StandIn
import java.io.File
import java.security.cert.CertificateFactory
import java.time.Duration
import java.util.jar.JarFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/** MainActivity as the launcher starts it, with the stand-in server up. */
internal fun startApp(): ActivityController<MainActivity> {
    // The server is started before the activity is built, because building it runs the start-up
    // refresh.
    StandIn.start()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Lets the app's IO work and main-thread delays run until [done] holds (20 s at most). */
internal fun ComposeTestRule.waitFor(done: () -> Boolean) {
    repeat(130) {
        // Advances the paused main-looper clock, so delayed posts and coroutine delays come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
        if (done()) return
        // Real time for the background IO threads, which the looper clock does not drive.
        Thread.sleep(50)
    }
    // Passing true reads the unmerged tree, so the error lists every text on screen.
    error("timed out, showing " + onAllNodes(SemanticsMatcher("any") { true }, true).fetchSemanticsNodes().mapNotNull { it.config.getOrElseNullable(SemanticsProperties.Text) { null } })
}

internal fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/**
 * Robolectric reads no signatures from an archive (its jar reading is native code), so the JDK's jar
 * verification reads them here; the rest of the archive is parsed by Robolectric as before.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveSignatures : ShadowApplicationPackageManager() {
    @Suppress("DEPRECATION")
    @Implementation
    public override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(path, flags and PackageManager.GET_SIGNATURES.inv())?.apply {
            if (flags and PackageManager.GET_SIGNATURES != 0) signatures = JarFile(path).use { jar ->
                val entry = jar.getJarEntry("AndroidManifest.xml")
                // An entry's signers are known once it has been read through.
                jar.getInputStream(entry).use { it.readBytes() }
                // An unsigned manifest entry has null certificates, which become an empty array.
                entry.certificates.orEmpty().map { Signature(it.encoded) }.toTypedArray()
            }
        }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi", shadows = [ArchiveSignatures::class])
class SelfUpdateTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The `!!` throws if the runner sets no hosts-file property; that file's folder also holds
     * cert.pem and the release file.
     */
    private val standIn = File(System.getProperty("jdk.net.hosts.file")!!).parentFile
    private val release = File(standIn, "update-release.json")

    @Suppress("DEPRECATION")
    @Before
    fun signedLikeTheStandInsReleases() {
        val certificate = File(standIn, "cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        // Changes the package info Robolectric returns for this app in place, so later signature
        // queries see this certificate.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(certificate.encoded))
    }

    @After
    fun backToThePublishedRelease() {
        // Deleting the file lets the next test see the server's published release again.
        release.delete()
    }

    // The stand-in publishes version 2.0 with these changes, and the app starts. Its start-up refresh
    // ends within the test: Robolectric drops what the main thread still owes when a test ends, and
    // the settings' DataStore would wait for that in the next test.
    private fun offered(vararg changes: Pair<String, Any>): ActivityController<MainActivity> {
        // Later pairs override earlier keys, so offered("mandatory" to true) yields versionCode 2,
        // versionName 2.0 and mandatory true.
        release.writeText(JSONObject(mapOf("versionCode" to 2, "versionName" to "2.0") + changes).toString())
        return startApp().also { app ->
            val viewModel = ViewModelProvider(app.get())[MainViewModel::class.java]
            rule.waitFor { rule.shows("نسخهٔ 2.0 آماده است", substring = true) && !viewModel.refreshing.value }
        }
    }

    private fun click(text: String) {
        // Clicks the first match; it fails if no node shows the text.
        rule.onAllNodesWithText(text)[0].performClick()
    }

    @Test
    fun aGoodFileGoesThroughTheInstallPermissionToTheInstaller() {
        val activity = offered("delay" to 2).get()
        assertTrue(rule.shows("نسخهٔ جدید شروین TV آماده است"))
        click("به‌روزرسانی")
        rule.waitFor { rule.shows("در حال دریافت نسخهٔ 2.0…") }
        assertTrue(rule.shows("0%"))
        // Installs from this app are not allowed yet, so the permission screen comes first.
        rule.waitFor { rule.shows("اجازهٔ نصب به‌روزرسانی", substring = true) }
        // Takes the intent the activity launched for a result, here the unknown-sources settings
        // screen.
        val permission = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.intent.action)
        // Granted before the result is delivered, so the flow can go on to the installer once the
        // result arrives.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.activityResultRegistry.dispatchResult(permission.requestCode, Activity.RESULT_OK, null)
        rule.waitFor { rule.shows("صفحهٔ تأیید نصب اندروید در حال باز شدن است.") }
        // The installer intent carries the package-archive MIME type and a URI under the app's
        // updates authority.
        val installer = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("com.garnoza.shervintv.updates", installer.data?.authority)
    }

    @Test
    fun aFileThatDoesNotMatchTheChecksumFailsWithARetry() {
        // 64 hex digits, the length of a SHA-256 digest; the download fails its check and the
        // update button returns for a retry.
        offered("sha256" to "0".repeat(64))
        click("به‌روزرسانی")
        rule.waitFor { rule.shows("فایل دریافت‌شده سالم نیست. دوباره تلاش کنید.") }
        assertTrue(rule.shows("به‌روزرسانی"))
    }

    @Test
    fun laterHidesAnOptionalOfferButAMandatoryOneHasNoLater() {
        offered().apply {
            click("بعداً")
            rule.waitFor { !rule.shows("نسخهٔ 2.0 آماده است", substring = true) }
        }.pause().stop().destroy()
        offered("mandatory" to true)
        // A mandatory offer shows the required-update title and no Later button.
        assertTrue(rule.shows("به‌روزرسانی لازم است"))
        assertFalse(rule.shows("بعداً"))
    }
}
