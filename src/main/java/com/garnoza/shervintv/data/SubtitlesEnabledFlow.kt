package com.garnoza.shervintv.data

import android.content.Context

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Whether subtitles are enabled — defaults to `true`.
 */
val Context.subtitlesEnabledFlow: Flow<Boolean>
    get() = settingsDataStore.data.map { preferences ->
        preferences[SUBTITLES_ENABLED] ?: true
    }
