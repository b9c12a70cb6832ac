package com.garnoza.shervintv.data

import android.content.Context

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Content ids of the user's favorites, kept in iteration order.
 */
val Context.favoriteIdsFlow: Flow<Set<String>>
    get() = favoritesRepository.favorites().map { favorites ->
        val out = LinkedHashSet<String>()
        // Duplicate content ids collapse to one, kept at their first position in observeAll order.
        for (fav in favorites) out.add(fav.contentId)
        out
    }
