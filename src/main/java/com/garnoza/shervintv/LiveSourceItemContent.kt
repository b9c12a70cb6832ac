/*
 * Draws one playback-source button of a lazy list, chosen by index. The button whose index equals
 * the shared selected-source state gets the highlighted container colour. Clicking calls a select
 * action remembered for that index and state. Only the button at index 0 gets the first-source
 * focus requester and remembered focus properties built from the play focus requester.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import com.garnoza.shervintv.data.PlaybackSource

class LiveSourceItemContent(
    private val items: List<PlaybackSource>,
    private val firstSourceFocus: FocusRequester,
    private val selectedLiveSource: MutableIntState,
    private val playFocus: FocusRequester
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val source = items[index]
        val modifier = Modifier
            .then(if (index == 0) Modifier.focusRequester(firstSourceFocus).focusProperties(remember { playFocusLeftHandler(playFocus) }) else Modifier)
        // Reading selectedLiveSource.intValue during composition makes this item recompose when
        // the selection changes, so the highlight moves with it.
        val colors = ButtonDefaults.colors(containerColor = Color(if (index == selectedLiveSource.intValue) 0xFF245166 else 0xFF252833), contentColor = Color.White, focusedContainerColor = Cyan, focusedContentColor = Ink)
        val scale = ButtonDefaults.scale(focusedScale = 1.07f)
        Button(onClick = remember(selectedLiveSource, index) { selectLiveSource(index, selectedLiveSource) }, modifier = modifier, scale = scale, colors = colors) { SourceLabel(source, index) }
    }
}
