/*
 * Writes the current time under a per-provider long key in mutable preferences, and for NAMAKADE
 * also under the shared "last_refresh" key.
 */
package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey

// Stamps only the provider this pass seeded.
fun MutablePreferences.refreshOnDemandStamp(
    provider: OnDemandProvider,
) {
    // Read once, so both keys get the same timestamp.
    val now = System.currentTimeMillis()
    set(
        key = longPreferencesKey("last_refresh_" + provider.id),
        value = now,
    )
    if (provider == OnDemandProvider.NAMAKADE) {
        set(key = longPreferencesKey("last_refresh"), value = now)
    }
}
