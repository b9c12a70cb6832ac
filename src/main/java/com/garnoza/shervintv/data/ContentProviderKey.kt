/*
 * Declares the string preference key whose stored id, or null when unset, contentProviderFlow
 * passes to OnDemandProvider.fromId.
 */
package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.stringPreferencesKey

val CONTENT_PROVIDER = stringPreferencesKey("content_provider")
