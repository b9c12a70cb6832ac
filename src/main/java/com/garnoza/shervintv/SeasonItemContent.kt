/*
 * Draws one season button of a lazy list, chosen by index. The selected season is matched by
 * season number, not by list position. The season whose number equals the shared selected-season
 * state is highlighted. It also gets the season focus requester and remembered focus properties
 * built from the play focus, episode list and first-episode focus. Clicking calls a select action
 * remembered for that season and state.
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
import com.garnoza.shervintv.data.Episode
import com.garnoza.shervintv.data.Season

class SeasonItemContent(
    private val items: List<Season>,
    private val seasonFocus: FocusRequester,
    private val episodes: List<Episode>,
    private val selectedSeason: MutableIntState,
    private val playFocus: FocusRequester,
    private val firstEpisodeFocus: FocusRequester
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        // Example: seasons numbered 1, 2, 3 with state 2 give seasonFocus to the button at index
        // 1. If no number matches, no button holds seasonFocus.
        val modifier = if (season.number == selectedSeason.intValue) {
            Modifier
                .focusRequester(seasonFocus)
                .focusProperties(
                    remember(episodes) {
                        episodeFocusHandler(
                            playFocus = playFocus,
                            episodes = episodes,
                            firstEpisodeFocus = firstEpisodeFocus
                        )
                    }
                )
        } else {
            Modifier
        }
        val colors = ButtonDefaults.colors(containerColor = Color(if (season.number == selectedSeason.intValue) 0xFF245166 else 0xFF252833), contentColor = Color.White, focusedContainerColor = Cyan, focusedContentColor = Ink)
        val scale = ButtonDefaults.scale(focusedScale = 1.07f)
        // Keyed on the state and the season, so each button's action stays bound to its own
        // season.
        Button(onClick = remember(selectedSeason, season) { selectSeason(season, selectedSeason) }, modifier = modifier, scale = scale, colors = colors) { SeasonLabel(season) }
    }
}
