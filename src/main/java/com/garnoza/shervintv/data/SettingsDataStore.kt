package com.garnoza.shervintv.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.garnoza.shervintv.GarnozaApplication

/** The app's one preferences file: sources, refresh times, subtitles and autoplay. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** The same store as [dataStore], under the name the narrow flows use. */
val Context.settingsDataStore: DataStore<Preferences> get() = dataStore

/** Favourites live in the app's database, shared with [CatalogueRepository]. */
val Context.favoritesRepository: UserStateDao get() = (applicationContext as GarnozaApplication).repository.db.userState()
