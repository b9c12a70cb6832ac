/*
 * Wraps MainViewModel.search as a callback that receives the query text unchanged.
 */
package com.garnoza.shervintv

internal class SearchRef(private val viewModel: MainViewModel) : ((String) -> Unit) {
    override fun invoke(query: String) = viewModel.search(query)
}
