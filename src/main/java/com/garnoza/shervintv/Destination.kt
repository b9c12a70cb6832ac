/*
 * Lists the app's navigation destinations. Each destination pairs the label text shown for it with
 * a Material icon vector that draws its entry. The declaration order sets each entry's ordinal and
 * the order that values() returns, so any menu built by iterating the entries shows them in this
 * sequence.
 */
package com.garnoza.shervintv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector

enum class Destination(val label: String, val icon: ImageVector) {
    HOME("خانه", Icons.Default.Home),
    MOVIES("فیلم‌ها", Icons.Default.Movie),
    SERIES("سریال‌ها", Icons.Default.Tv),
    SHOWS("برنامه‌ها", Icons.Default.Star),
    LIVE("تلویزیون زنده", Icons.Default.LiveTv),
    SEARCH("جست‌وجو", Icons.Default.Search),
    LIST("فهرست من", Icons.Default.Bookmark),
    SETTINGS("تنظیمات", Icons.Default.Settings),
}
