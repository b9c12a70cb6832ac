package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edit that stores the subtitles-enabled flag as given.
 */
fun subtitlesEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = {
    it[SUBTITLES_ENABLED] = enabled
}
