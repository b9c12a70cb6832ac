/*
 * Decides what fills the screen and feeds it the view model that the activity builds from the
 * application's repository and recommendations. Three view-model flows pick the screen in a fixed
 * order: a player request wins over a selected title, which wins over the browse layout of a
 * destination rail and the chosen screen. The destination and the last opened title id survive
 * recreation through rememberSaveable, and each destination keeps its own saved state in a holder
 * keyed by the destination. A title named by a launching or later intent opens once the catalogue
 * holds it, and a status message floats at the bottom over whichever screen is shown.
 */
package com.garnoza.shervintv

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import androidx.tv.material3.Text
import com.garnoza.shervintv.data.ContentType
import com.garnoza.shervintv.recommendations.FireTvRecommendations
import com.garnoza.shervintv.update.SelfUpdateManager
import com.garnoza.shervintv.update.SelfUpdateOverlay
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The app's one activity: the browse screens with their navigation, the detail and player screens
 * while a title is open or playing, and the update dialog over them.
 */
class MainActivity : ComponentActivity() {
    /**
     * The factory runs only when this activity's view model store has no MainViewModel yet, so a
     * recreated activity gets the existing instance.
     */
    private val viewModel: MainViewModel by viewModels {
        // The cast requires the manifest to name GarnozaApplication as the application class;
        // otherwise it throws ClassCastException here.
        val app = application as GarnozaApplication
        MainViewModelFactory(app.repository, app.recommendations)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new manager is made on every onCreate, so the update check runs again after a
        // recreation such as a rotation.
        val updates = SelfUpdateManager(this)
        // The check runs in the activity's lifecycle scope and is cancelled if the activity is
        // destroyed first.
        lifecycleScope.launch { updates.check() }
        // This covers the intent that started the activity; onNewIntent covers intents delivered
        // to an instance that is already running.
        openRecommended(intent)
        setContent {
            ShervinTvApp(viewModel)
            SelfUpdateOverlay(updates)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openRecommended(intent)
    }

    // A recommendation names its title by id; it opens once the catalogue holds it.
    private fun openRecommended(intent: Intent?) {
        // A normal launch carries no such extra, and nothing happens.
        val id = intent?.getStringExtra(FireTvRecommendations.EXTRA_CONTENT_ID) ?: return
        lifecycleScope.launch {
            // The outer first suspends until some emission of items contains the id, then the
            // inner first picks that item; if the id never appears, the coroutine waits until the
            // lifecycle scope is cancelled.
            viewModel.open(viewModel.items.first { items -> items.any { it.id == id } }.first { it.id == id })
        }
    }
}

/** The whole screen: player, detail or the browse screens, and the status message. */
@Composable
internal fun ShervinTvApp(viewModel: MainViewModel) {
    val selected by viewModel.selected.collectAsState()
    val player by viewModel.player.collectAsState()
    val message by viewModel.message.collectAsState()
    // Starts on HOME and is restored after recreation.
    var destination by rememberSaveable { mutableStateOf(Destination.HOME) }
    var lastOpened by rememberSaveable { mutableStateOf<String?>(null) }
    // Keeps each destination's category, order and scroll while another screen is shown.
    val screens = rememberSaveableStateHolder()
    // Only a non-null selection updates lastOpened, so after the detail screen closes the browse
    // screens still receive the id of the title that was open.
    LaunchedEffect(selected) { selected?.let { lastOpened = it.id } }
    // Everything below is laid out right to left, with white as the default content colour.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, LocalContentColor provides Color.White) {
        Box(Modifier.fillMaxSize().background(Ink)) {
            // Checked in order: while a player request exists, the player is shown even if a title
            // is also selected.
            when {
                player != null -> PlayerScreen(viewModel)
                selected != null -> DetailScreen(viewModel)
                else -> {
                    // Items are collected only while the browse layout is shown.
                    val items by viewModel.items.collectAsState()
                    val open = viewModel::open
                    // Enabled only away from HOME, so back on HOME goes to other handlers or the
                    // activity's default.
                    BackHandler(destination != Destination.HOME) { destination = Destination.HOME }
                    Row {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The rail follows the declaration order of Destination.entries.
                            for (entry in Destination.entries) DestinationButton(entry, entry == destination) { destination = entry }
                        }
                        Box(Modifier.weight(1f)) {
                            // Switching destinations saves the leaving screen's saveable state
                            // under its key and restores it when that destination is chosen again.
                            screens.SaveableStateProvider(destination) {
                                when (destination) {
                                    Destination.HOME -> HomeScreen(viewModel, items, open) { destination = it }
                                    Destination.MOVIES -> CatalogueScreen(destination.label, ContentType.MOVIE, items, open, lastOpened)
                                    Destination.SERIES -> CatalogueScreen(destination.label, ContentType.SERIES, items, open, lastOpened)
                                    Destination.SHOWS -> CatalogueScreen(destination.label, ContentType.SHOW, items, open, lastOpened)
                                    Destination.LIVE -> LiveTvScreen(viewModel, items, open)
                                    Destination.SEARCH -> SearchScreen(viewModel, open)
                                    Destination.LIST -> MyListScreen(viewModel, open, lastOpened)
                                    Destination.SETTINGS -> SettingsScreen(viewModel)
                                }
                            }
                        }
                    }
                }
            }
            // The message sits after the when inside the same Box, so it draws over the player,
            // the detail or the browse screens.
            message?.let { text ->
                // Each message stays a few seconds unless a newer one replaces it.
                LaunchedEffect(text) { delay(5_000); viewModel.clearMessage() }
                Text(
                    text,
                    Modifier.align(Alignment.BottomCenter).padding(24.dp).background(Surface, RoundedCornerShape(12.dp)).padding(horizontal = 22.dp, vertical = 12.dp),
                    color = Color.White,
                    fontSize = 16.sp,
                )
            }
        }
    }
}
