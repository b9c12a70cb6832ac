/*
 * Renders a full-screen update dialog for a TV screen by collecting SelfUpdateManager's state flow
 * and mapping each UpdateState to a title, a status line, an optional progress bar and up to two
 * buttons. Button presses and Back go to the manager through updateNow and later. The private
 * launcher composable turns Ready into an activity launch: the install-permission screen when
 * installs are not allowed, otherwise the system installer. Both result callbacks read the
 * manager's current state rather than the composed one, and each launch is preceded by a mark
 * call, so a result only counts if the manager still shows the matching waiting state.
 */
package com.garnoza.shervintv.update

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Button
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

private val UpdateInk = Color(0xFF05060B)
private val UpdateSurface = Color(0xFF151824)
/**
 * Cyan tints the update icon and both progress bars; the muted grey is only used for the status
 * line.
 */
private val UpdateCyan = Color(0xFF22D3EE)
private val UpdateMuted = Color(0xFFB0B7C5)

@Composable
fun SelfUpdateOverlay(manager: SelfUpdateManager) {
    val state by manager.state.collectAsState()
    // The launcher is composed in every state, at this one place, so that reaching Ready starts the
    // install flow and the permission and installer results reach the launchers that were started.
    ReadyInstallerLauncher(manager, state)
    // Hidden and Ready show no dialog.
    if (state == UpdateState.Hidden || state is UpdateState.Ready) return

    // Pulls the UpdateInfo out of each visible state; any other state yields null and the overlay
    // returns without a dialog, so a new UpdateState subclass shows nothing until it is added
    // here.
    val info = when (val current = state) {
        is UpdateState.Offer -> current.info
        is UpdateState.Downloading -> current.info
        is UpdateState.Verifying -> current.info
        is UpdateState.WaitingForPermission -> current.info
        is UpdateState.Installing -> current.info
        is UpdateState.Failed -> current.info
        else -> null
    } ?: return

    val focusRequester = remember { FocusRequester() }
    // The update button appears on an offer and again after a failure, where it retries with the
    // same info.
    val updateActionAvailable = state is UpdateState.Offer || state is UpdateState.Failed
    // Dismissal needs a non-mandatory update and is withheld while the permission screen or
    // installer is open, because the launcher callbacks are still expected to report back.
    val dismissActionAvailable = !info.mandatory &&
        state !is UpdateState.WaitingForPermission &&
        state !is UpdateState.Installing

    // For a mandatory update Back is consumed and does nothing, so the dialog cannot be left that
    // way.
    BackHandler {
        if (!info.mandatory) manager.later()
    }

    // Move focus to the primary button once the dialog has been shown.
    LaunchedEffect(state::class, updateActionAvailable, dismissActionAvailable) {
        // With no buttons nothing carries the focus requester, so requesting focus is skipped.
        if (!updateActionAvailable && !dismissActionAvailable) return@LaunchedEffect
        // The effect is keyed on the state's class, not the instance, so repeated Downloading
        // progress updates do not restart this delay; runCatching absorbs the exception
        // requestFocus throws if the requester is not attached yet.
        delay(120)
        runCatching { focusRequester.requestFocus() }
    }

    // Guarded by the same flag as the Later button, so a mandatory or in-flight update cannot be
    // dismissed here either.
    Dialog(
        onDismissRequest = {
            if (dismissActionAvailable) manager.later()
        },
        properties = DialogProperties(
            dismissOnBackPress = dismissActionAvailable,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.88f))
                .padding(54.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .width(720.dp)
                    .background(UpdateSurface, RoundedCornerShape(24.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(24.dp))
                    .padding(horizontal = 48.dp, vertical = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Default.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.height(48.dp),
                    tint = UpdateCyan,
                )
                Spacer(Modifier.height(20.dp))
                Text(
                    text = if (info.mandatory) "به‌روزرسانی لازم است" else "نسخهٔ جدید شروین TV آماده است",
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = statusText(state, info),
                    color = UpdateMuted,
                    fontSize = 19.sp,
                    lineHeight = 28.sp,
                    textAlign = TextAlign.Center,
                )

                if (state is UpdateState.Downloading || state is UpdateState.Verifying) {
                    Spacer(Modifier.height(28.dp))
                    // Null while Verifying, or when Downloading carries no fraction, which selects
                    // the indeterminate bar below.
                    val progress = (state as? UpdateState.Downloading)?.progress
                    if (progress != null) {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp),
                            color = UpdateCyan,
                            trackColor = Color.White.copy(alpha = 0.12f),
                        )
                        Spacer(Modifier.height(10.dp))
                        // Truncates rather than rounds, e.g. progress 0.437 gives 43.7, shown as
                        // "43%".
                        Text("${(progress * 100).toInt()}%", color = Color.White, fontSize = 16.sp)
                    } else {
                        LinearProgressIndicator(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp),
                            color = UpdateCyan,
                            trackColor = Color.White.copy(alpha = 0.12f),
                        )
                    }
                }

                if (updateActionAvailable || dismissActionAvailable) {
                    Spacer(Modifier.height(32.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                        if (updateActionAvailable) {
                            Button(
                                onClick = { manager.updateNow(info) },
                                modifier = Modifier.focusRequester(focusRequester),
                            ) {
                                Text("به‌روزرسانی", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        if (dismissActionAvailable) {
                            Button(
                                onClick = manager::later,
                                modifier = if (!updateActionAvailable) {
                                    Modifier.focusRequester(focusRequester)
                                } else {
                                    Modifier
                                },
                            ) {
                                Text(
                                    text = "بعداً",
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Opens the install-permission screen or the system installer once a downloaded update is ready.
@Composable
private fun ReadyInstallerLauncher(
    manager: SelfUpdateManager,
    state: UpdateState,
) {
    // The result code is ignored; on return only an Installing state still held by the manager is
    // reported, with that state's info and file.
    val installerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        (manager.state.value as? UpdateState.Installing)?.let {
            manager.installerReturned(it.info, it.file)
        }
    }
    // Likewise, only a WaitingForPermission state that is still current is passed back for the
    // manager to re-check the permission.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        (manager.state.value as? UpdateState.WaitingForPermission)?.let {
            manager.permissionResult(it.info, it.file)
        }
    }

    // Re-runs on each new state object, but acts only on Ready.
    LaunchedEffect(state) {
        val ready = state as? UpdateState.Ready ?: return@LaunchedEffect
        if (!manager.canRequestInstalls()) {
            // The state is moved to WaitingForPermission before launching so the callback finds
            // it; if the settings screen cannot be opened, permissionResult is called at once
            // instead of waiting for a result that will never come.
            manager.markWaitingForPermission(ready.info, ready.file)
            runCatching { permissionLauncher.launch(manager.permissionIntent()) }
                .onFailure { manager.permissionResult(ready.info, ready.file) }
            return@LaunchedEffect
        }

        // If building the install intent throws, the failure is reported and no Installing state
        // is set.
        val intent = runCatching { manager.installationIntent(ready.file) }.getOrElse {
            manager.installLaunchFailed(ready.info, ready.file)
            return@LaunchedEffect
        }
        // Installing is set before the launch for the same reason, so the installer callback
        // matches; a launch that throws is reported as an install failure.
        manager.markInstallerOpened(ready.info, ready.file)
        runCatching { installerLauncher.launch(intent) }
            .onFailure { manager.installLaunchFailed(ready.info, ready.file) }
    }
}

/**
 * Picks the status line for the current state; Failed shows the manager's own message verbatim,
 * and the fallback covers states without specific text.
 */
private fun statusText(
    state: UpdateState,
    info: UpdateInfo,
): String = when {
    state is UpdateState.Offer -> "نسخهٔ ${info.versionName} آماده است. با نصب این نسخه، تنظیمات و سابقهٔ تماشای شما حفظ می‌شود."
    state is UpdateState.Downloading -> "در حال دریافت نسخهٔ ${info.versionName}…"
    state is UpdateState.Verifying -> "در حال بررسی صحت فایل و امضای برنامه…"
    state is UpdateState.WaitingForPermission -> "در تنظیمات اندروید، اجازهٔ نصب به‌روزرسانی را به شروین TV بدهید."
    state is UpdateState.Installing -> "صفحهٔ تأیید نصب اندروید در حال باز شدن است."
    state is UpdateState.Failed -> state.message
    else -> "در حال آماده‌سازی به‌روزرسانی…"
}
