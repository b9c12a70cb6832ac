/*
 * Room row marking content as a favorite, one per contentId, timestamped in epoch milliseconds
 * when created.
 */
package com.garnoza.shervintv.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class Favorite(
    @PrimaryKey val contentId: String,
    val addedAt: Long = System.currentTimeMillis()
)
