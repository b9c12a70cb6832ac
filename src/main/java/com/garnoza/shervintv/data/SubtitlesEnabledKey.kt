/*
 * Declares the boolean key that subtitlesEnabledEdit writes and subtitlesEnabledFlow reads,
 * treating unset as true.
 */
package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.booleanPreferencesKey

val SUBTITLES_ENABLED = booleanPreferencesKey("subtitles_enabled")
