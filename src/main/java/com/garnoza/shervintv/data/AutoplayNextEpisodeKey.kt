/*
 * Declares the boolean preference key that autoplayNextFlow reads, treating absence as true.
 */
package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.booleanPreferencesKey

val AUTOPLAY_NEXT_EPISODE = booleanPreferencesKey("autoplay_next_episode")
