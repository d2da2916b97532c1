/*
 * Gives the view model provider a ComposeIssueViewModel built around the logger data source passed
 * in here.
 */
package com.pelvaro.client.Receiver.logger.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.pelvaro.client.Receiver.logger.data.LoggerDataSource

class ComposeIssueViewModelFactory(private val dataSource: LoggerDataSource) :

    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The same model type is returned whatever class is requested.
        return ComposeIssueViewModel(dataSource) as T
    }

}
