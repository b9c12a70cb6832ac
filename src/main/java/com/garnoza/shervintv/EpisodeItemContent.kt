/*
 * Draws one episode row of a lazy list, chosen by index. The episode at that index gets a
 * remembered click action and is drawn as a card. Only the row at index 0 also gets the
 * first-episode focus requester and remembered focus properties built from the season list, season
 * focus and play focus.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.Episode
import com.garnoza.shervintv.data.Season

class EpisodeItemContent(
    private val items: List<Episode>,
    private val playEpisode: (ContentItem, Episode) -> Unit,
    private val item: ContentItem,
    private val firstEpisodeFocus: FocusRequester,
    private val seasons: List<Season>,
    private val seasonFocus: FocusRequester,
    private val playFocus: FocusRequester
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // Keyed on the play callback, content item and episode, so the action is rebuilt only when
        // one of these changes.
        val onEpisodeClick = remember(playEpisode, item, episode) {
            playEpisodeAction(playEpisode, item, episode)
        }
        val modifier = Modifier
            .then(
                if (index == 0) {
                    Modifier
                        .focusRequester(firstEpisodeFocus)
                        .focusProperties(
                            remember(seasons) {
                                seasonFocusHandler(
                                    seasons = seasons,
                                    seasonFocus = seasonFocus,
                                    playFocus = playFocus
                                )
                            }
                        )
                } else {
                    Modifier
                }
            )
        EpisodeCard(episode, onEpisodeClick, modifier)
    }
}
