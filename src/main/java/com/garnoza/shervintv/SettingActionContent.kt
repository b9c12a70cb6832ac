/*
 * Draws the content of a settings action row: an icon followed by the value text.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.SubtitlesOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

internal class SettingActionContent(
    private val icon: ImageVector?,
    private val value: String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // An explicit icon always wins; without one, the subtitles icon is shown only when value
        // equals the fixed literal, and the subtitles-off icon for any other value, including an
        // empty one.
        Icon(
            icon ?: if (value == "روشن") Icons.Default.Subtitles else Icons.Default.SubtitlesOff,
            null
        )
        Text(value)
    }
}
