/*
 * Declares the string preference key whose stored id, or null when unset, liveProviderFlow passes
 * to LiveProvider.fromId.
 */
package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.stringPreferencesKey

val LIVE_PROVIDER = stringPreferencesKey("live_provider")
