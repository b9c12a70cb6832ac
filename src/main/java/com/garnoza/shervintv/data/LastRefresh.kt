package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey

/** Last refresh time for [provider]. Reads its own `last_refresh_<id>` key,
 *  falling back to the global `last_refresh` key for
 *  [OnDemandProvider.NAMAKADE]; otherwise 0. */
internal fun lastRefresh(prefs: Preferences, provider: OnDemandProvider): Long =
    prefs[longPreferencesKey("last_refresh_${provider.id}")]
        ?: (if (provider == OnDemandProvider.NAMAKADE) prefs[longPreferencesKey("last_refresh")]
        else null)
        ?: 0L
