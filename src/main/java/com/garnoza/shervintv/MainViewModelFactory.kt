/*
 * Gives the ViewModel provider a MainViewModel wired to the repository and recommendations helper
 * this factory holds, whatever class is requested.
 */
package com.garnoza.shervintv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garnoza.shervintv.data.CatalogueRepository
import com.garnoza.shervintv.recommendations.FireTvRecommendations

class MainViewModelFactory(
    private val repo: CatalogueRepository,
    private val recommendations: FireTvRecommendations
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        MainViewModel(repo, recommendations) as T
}
