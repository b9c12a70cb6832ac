/*
 * Launches a fetch of the recommendation items in the given scope, then publishes the result to
 * recommendations.
 */
package com.garnoza.shervintv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun MainViewModel.refreshRecommendations(scope: CoroutineScope) {
    scope.launch { recommendations.publish(repo.recommendationItems()) }
}
