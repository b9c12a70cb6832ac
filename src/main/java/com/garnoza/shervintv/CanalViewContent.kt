package com.garnoza.shervintv

import androidx.compose.foundation.lazy.LazyListScope
import com.garnoza.shervintv.data.ContentItem

class CanalViewContent(
    val firstList: List<*>,
    val secondList: List<*>,
    val thirdList: List<*>,
    val item: ContentItem,
    val firstCallback: Function1<*, *>,
    val secondCallback: Function1<*, *>,
    val thirdCallback: Function1<*, *>,
    val fourthCallback: Function1<*, *>,
    val text: String,
) : (LazyListScope) -> Any? {
    /**
     * Fills the given LazyListScope; the captured lists, item, callbacks and text are passed
     * through in declared order, with the scope last.
     */
    override fun invoke(scope: LazyListScope): Any? = canalViewContent(
        firstList, secondList, thirdList, item, firstCallback, secondCallback, thirdCallback, fourthCallback, text, scope
    )
}
