package com.garnoza.shervintv.data

import android.content.Context

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Narrow "which live provider is active" flow.
 */
val Context.liveProviderFlow: Flow<LiveProvider>
    get() = settingsDataStore.data.map { preferences ->
        LiveProvider.fromId(preferences[LIVE_PROVIDER])
    }
