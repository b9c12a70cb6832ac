package com.garnoza.shervintv

import androidx.compose.runtime.Composer
import com.garnoza.shervintv.data.ContentItem

// Re-runs the screen with its captured arguments when recomposition is requested
class SubGroupGridScreenRestart(
    val item: ContentItem,
    val firstList: List<*>,
    val secondList: List<*>,
    val firstFlag: Boolean,
    val firstAction: Function0<*>,
    val firstHandler: Function2<*, *, *>,
    val secondHandler: Function2<*, *, *>,
    val callback: Function1<*, *>,
    val thirdHandler: Function2<*, *, *>,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val secondAction: Function0<*>,
    val flags: Int,
    val defaultMask: Int,
) : (Composer, Int) -> Any? {
    /**
     * Only composer and changed differ between calls; flags and defaultMask stay as captured, so
     * every restart reuses the same masks as the first run.
     */
    override fun invoke(composer: Composer, changed: Int): Any? = subGroupGridScreenRestart(
        item, firstList, secondList, firstFlag, firstAction, firstHandler, secondHandler, callback, thirdHandler,
        secondFlag, thirdFlag, secondAction, flags, defaultMask, composer, changed
    )
}
