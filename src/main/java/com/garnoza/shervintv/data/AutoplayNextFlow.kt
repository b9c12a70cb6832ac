package com.garnoza.shervintv.data

import android.content.Context

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * "Should the next episode play automatically?" — defaults to `true`.
 */
val Context.autoplayNextFlow: Flow<Boolean>
    get() = settingsDataStore.data.map { preferences ->
        preferences[AUTOPLAY_NEXT_EPISODE] ?: true
    }
