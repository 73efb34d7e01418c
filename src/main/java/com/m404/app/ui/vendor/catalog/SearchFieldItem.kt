/*
 * Renders a single-line outlined search field with a search icon and placeholder as a grid item.
 * Each edit is passed to onSearchQueryChange, and the keyboard's search action calls onSearch. The
 * field shows only the searchQuery this instance was built with. Typed text therefore appears only
 * after the caller provides a new instance with the updated query.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

internal class SearchFieldItem(
    val onSearch: () -> Unit,
    val searchQuery: String,
    val onSearchQueryChange: (String) -> Unit,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
    ) {
        // ImeAction.Search makes the keyboard show a search key, and keyboardActions routes that
        // key to onSearch. onSearch is wrapped in a lambda because KeyboardActions expects a
        // function with a KeyboardActionScope receiver.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search products…") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
    }
}
