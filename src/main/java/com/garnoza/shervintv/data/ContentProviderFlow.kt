package com.garnoza.shervintv.data

import android.content.Context

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Narrow view of the prefs focused on the on-demand content provider choice.
 */
val Context.contentProviderFlow: Flow<OnDemandProvider>
    get() = settingsDataStore.data.map { preferences ->
        OnDemandProvider.fromId(preferences[CONTENT_PROVIDER])
    }
