/*
 * Draws the content of one on-demand provider choice row: a check icon when this choice is the
 * current provider, then its label as formatted by serverLabel.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

import com.garnoza.shervintv.data.OnDemandProvider
import com.garnoza.shervintv.ui.serverLabel

internal class OnDemandChoiceContent(
    private val choice: OnDemandProvider,
    private val provider: State<OnDemandProvider>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading provider.value inside composition ties this row to the state, so the mark
        // follows the selection; comparison is OnDemandProvider equality, and the icon gets no
        // content description.
        if (choice == provider.value) {
            Icon(Icons.Default.Check, null)
        }
        Text(serverLabel(choice.label))
    }
}
