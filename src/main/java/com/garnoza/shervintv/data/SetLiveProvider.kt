/*
 * Saves the chosen live provider's id under the live-provider preference key.
 */
package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setLiveProvider(
    provider: LiveProvider,
) {
    set(key = LIVE_PROVIDER, value = provider.id)
}
