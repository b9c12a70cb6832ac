/*
 * Shows an EmptyState with a fixed heading and a second line that interpolates providerLabel.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HomeEmptyItem(
    providerLabel: String,
) {
    EmptyState(
        "به شروین TV خوش آمدی",
        "در حال دریافت آرشیو از $providerLabel…",
    )
}
