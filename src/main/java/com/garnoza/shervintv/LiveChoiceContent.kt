/*
 * Draws the content of one live provider choice row: a check icon when this choice is the current
 * provider, then the choice's label as formatted by serverLabel.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

import com.garnoza.shervintv.data.LiveProvider
import com.garnoza.shervintv.ui.serverLabel

internal class LiveChoiceContent(
    private val choice: LiveProvider,
    private val liveProvider: State<LiveProvider>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading liveProvider.value here subscribes this composable to the state, so the check
        // mark moves when the selection changes; the match uses LiveProvider equality, and the
        // null description keeps the icon decorative.
        if (choice == liveProvider.value) {
            Icon(Icons.Default.Check, null)
        }
        Text(serverLabel(choice.label))
    }
}
