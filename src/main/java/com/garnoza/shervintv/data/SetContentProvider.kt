/*
 * Saves the chosen on-demand provider's id under the content-provider preference key.
 */
package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setContentProvider(
    provider: OnDemandProvider,
) {
    set(key = CONTENT_PROVIDER, value = provider.id)
}
