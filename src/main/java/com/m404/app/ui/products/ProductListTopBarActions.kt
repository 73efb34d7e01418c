/*
 * Supplies the product list's top app bar actions: search, filters and help, in that order across
 * the row. Search calls the onSearch callback. The filters and help buttons only set MutableState
 * flags owned by the caller to true. The code that shows those views must set the flags back to
 * false.
 */
package com.m404.app.ui.products

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.m404.app.R

import com.m404.app.ui.components.HelpAction

class ProductListTopBarActions(
    private val onSearch: () -> Unit,
    private val showFilters: MutableState<Boolean>,
    private val showHelp: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        IconButton(onClick = onSearch) {
            Icon(Icons.Default.Search, contentDescription = stringResource(R.string.search))
        }
        // This button only ever sets the flag to true. It never clears it.
        IconButton(onClick = { showFilters.value = true }) {
            Icon(Icons.Default.FilterList, contentDescription = null)
        }
        // The "products" key tells HelpAction which screen's help this is.
        HelpAction(screenKey = "products", onClick = { showHelp.value = true })
    }
}
