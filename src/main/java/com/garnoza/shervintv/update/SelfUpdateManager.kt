/*
 * Runs the app's self-update as a state machine whose current step is published in state: Hidden,
 * Offer, Downloading, Verifying, then Ready or Failed. check reads the manifest and offers a newer
 * version code; updateNow downloads on IO inside the manager's own scope and verifies the SHA-256,
 * package name and signatures before Ready. The overlay drives the remaining steps through
 * markWaitingForPermission, permissionResult, markInstallerOpened, installLaunchFailed and
 * installerReturned, using the permission and installation intents built here. A Failed state that
 * still holds a verified file lets updateNow go straight back to Ready without downloading again.
 */
package com.garnoza.shervintv.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.garnoza.shervintv.R
import com.garnoza.shervintv.data.defaultHttpClient
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Checks the update manifest, downloads a newer release into the cache, verifies its checksum,
 * package and signing certificate, and moves [state] through the steps that SelfUpdateOverlay shows;
 * the overlay opens the permission screen or the system installer once the file is Ready.
 */
class SelfUpdateManager(private val context: Context) {
    private val client = defaultHttpClient()
    /**
     * Downloads run in this scope rather than the caller's, so they do not depend on the
     * composable or coroutine that started them.
     */
    private val scope = MainScope()
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Hidden)
    val state: StateFlow<UpdateState> = _state

    /** Offers the manifest's release when it is newer than the installed app; a failed check offers nothing. */
    suspend fun check() {
        // Any network, HTTP-status or JSON error makes the check return silently, leaving the
        // state Hidden.
        val info = runCatching { withContext(Dispatchers.IO) { readManifest() } }.getOrNull() ?: return
        val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        // Example: a manifest versionCode 42 against installed 41 offers the release; 41 or lower
        // leaves the state unchanged.
        if (info.versionCode > installed) _state.value = UpdateState.Offer(info)
    }

    fun later() {
        _state.value = UpdateState.Hidden
    }

    fun updateNow(info: UpdateInfo) {
        // A retry after a failed install reuses the file that was already verified.
        val verified = (_state.value as? UpdateState.Failed)?.file
        if (verified != null && verified.isFile) {
            _state.value = UpdateState.Ready(info, verified)
            return
        }
        scope.launch {
            // The bar shows zero before the first byte arrives.
            _state.value = UpdateState.Downloading(info, 0f)
            // Any exception from the download, including a non-success HTTP status, ends in Failed
            // without a file.
            val file = runCatching { withContext(Dispatchers.IO) { download(info) } }.getOrElse {
                _state.value = UpdateState.Failed(info, "دریافت نسخهٔ جدید ممکن نشد. اتصال اینترنت را بررسی کنید و دوباره تلاش کنید.")
                return@launch
            }
            _state.value = UpdateState.Verifying(info)
            // Verifying is published on the main thread, then hashing and package checks run on IO
            // and their result becomes the new state.
            _state.value = withContext(Dispatchers.IO) { verify(info, file) }
        }
    }

    fun installerReturned(info: UpdateInfo, file: File) {
        // A finished install replaces this process, so coming back here means it did not happen.
        _state.value = UpdateState.Failed(info, "نصب نسخهٔ جدید انجام نشد. دوباره تلاش کنید.", file)
    }

    fun permissionResult(info: UpdateInfo, file: File) {
        // Called after returning from the permission screen; a refusal keeps the verified file so
        // a later retry can reuse it.
        _state.value = if (canRequestInstalls()) {
            UpdateState.Ready(info, file)
        } else {
            UpdateState.Failed(info, "بدون اجازهٔ نصب، به‌روزرسانی ممکن نیست.", file)
        }
    }

    // Before Android 8 installs from unknown sources are one system-wide setting, which the installer itself asks for.
    fun canRequestInstalls(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    fun markWaitingForPermission(info: UpdateInfo, file: File) {
        _state.value = UpdateState.WaitingForPermission(info, file)
    }

    fun permissionIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    /**
     * The authority must match a FileProvider declared for the app, or getUriForFile throws; the
     * read grant lets the installer open the cached file.
     */
    fun installationIntent(file: File): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(FileProvider.getUriForFile(context, "com.garnoza.shervintv.updates", file), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    fun installLaunchFailed(info: UpdateInfo, file: File) {
        _state.value = UpdateState.Failed(info, "صفحهٔ نصب اندروید باز نشد. دوباره تلاش کنید.", file)
    }

    fun markInstallerOpened(info: UpdateInfo, file: File) {
        _state.value = UpdateState.Installing(info, file)
    }

    private fun readManifest(): UpdateInfo {
        val request = Request.Builder().url(context.getString(R.string.update_manifest_url)).build()
        // use closes the response even when the status check or JSON parsing throws.
        val json = client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "manifest: HTTP ${response.code}" }
            JSONObject(response.body.string())
        }
        // Missing required keys throw JSONException, which check() turns into no offer; mandatory
        // defaults to false when absent.
        return UpdateInfo(
            versionCode = json.getLong("versionCode"),
            versionName = json.getString("versionName"),
            url = json.getString("url"),
            sha256 = json.getString("sha256"),
            mandatory = json.optBoolean("mandatory"),
        )
    }

    private fun download(info: UpdateInfo): File {
        // The folder is the cache-path that res/xml/update_paths.xml shares with the installer.
        val file = File(context.cacheDir, "updates/shervintv-${info.versionCode}.apk").apply { parentFile?.mkdirs() }
        client.newCall(Request.Builder().url(info.url).build()).execute().use { response ->
            check(response.isSuccessful) { "download: HTTP ${response.code}" }
            val body = response.body
            // contentLength is -1 when the server sends no length.
            val total = body.contentLength()
            var done = 0L
            val buffer = ByteArray(64 * 1024)
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Without a Content-Length the overlay shows an indeterminate bar.
                        _state.value = UpdateState.Downloading(info, if (total > 0) done.toFloat() / total else null)
                    }
                }
            }
        }
        return file
    }

    @Suppress("DEPRECATION")
    private fun verify(info: UpdateInfo, file: File): UpdateState {
        // The whole file is read into memory, and each byte becomes two lowercase hex digits.
        val digest = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        // Case is ignored, so an uppercase hash in the manifest still matches.
        if (!digest.equals(info.sha256, ignoreCase = true)) {
            file.delete()
            return UpdateState.Failed(info, "فایل دریافت‌شده سالم نیست. دوباره تلاش کنید.")
        }
        val packageManager = context.packageManager
        // An archive the package manager cannot parse yields null, which fails the sameApp check
        // below.
        val archive = packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
        val installed = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        // Accepts only the same package name, at least one signature, and exactly the same set of
        // signatures as the installed app.
        val sameApp = archive?.packageName == context.packageName &&
            !archive.signatures.isNullOrEmpty() &&
            archive.signatures.orEmpty().toSet() == installed.signatures.orEmpty().toSet()
        if (!sameApp) {
            // Rejected files are deleted, and Failed carries no file, so a retry downloads again.
            file.delete()
            return UpdateState.Failed(info, "این فایل نسخه‌ای از شروین TV با امضای برنامهٔ نصب‌شده نیست.")
        }
        return UpdateState.Ready(info, file)
    }
}
