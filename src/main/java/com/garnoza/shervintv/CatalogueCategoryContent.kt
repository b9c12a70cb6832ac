/*
 * Renders one category button in a lazy list, chosen by index. Pressing it writes that category
 * into the shared state and starts a coroutine that scrolls the grid to its first item. The same
 * state value decides which colours the button shows.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.garnoza.shervintv.ui.categoryLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CatalogueCategoryContent(
    private val items: List<String>,
    private val categoryState: MutableState<String>,
    private val scope: CoroutineScope,
    private val state: LazyGridState,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must fall inside items; an index outside that range throws.
        val item = this.items[index]
        // Selecting a category also scrolls the grid back to the top
        val onClick: () -> Unit = remember(this.categoryState, item, this.scope, this.state) {
            {
                categoryState.value = item
                scope.launch { catalogueScrollTop(state) }
            }
        }
        Button(
            onClick = onClick,
            colors = ButtonDefaults.colors(
                containerColor = if (this.categoryState.value == item) Cyan.copy(alpha = 0.18f) else Surface,
                contentColor = if (this.categoryState.value == item) Cyan else Color.White,
                focusedContainerColor = Cyan,
                focusedContentColor = Ink,
            ),
        ) {
            Text(categoryLabel(item), fontSize = 12.sp)
        }
    }
}
