package com.m404.app.ui.products

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.m404.app.R

/**
 * Content of the search field. It reads the query state on every run and writes changes back
 * through the view model, so the field shows whatever the view model puts in the query.
 */
internal class SearchFieldContent(
    private val focusRequester: FocusRequester,
    private val viewModel: SearchViewModel,
    private val query: State<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading query.value here ties this content to the query state, so it runs again whenever
        // the query changes.
        val queryValue = query.value
        // Only the container and indicator colours are overridden; everything else keeps the theme defaults
        val colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
        // The change callback is rebuilt only when the view model instance differs, so TextField
        // gets the same callback across runs.
        val onValueChange = remember(viewModel) { { text: String -> viewModel.onQueryChange(text) } }
        TextField(
            value = queryValue,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            placeholder = { Text(stringResource(R.string.product_search_placeholder)) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
            colors = colors,
            // Clear button, shown only while the query is not empty
            trailingIcon = {
                // The query is read again inside the icon lambda. An empty query emits no button.
                if (query.value.isNotEmpty()) {
                    // Clearing passes an empty query through onQueryChange, the same path typing
                    // takes.
                    val onClose = remember(viewModel) { { viewModel.onQueryChange("") } }
                    IconButton(onClick = onClose) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.product_search_clear))
                    }
                }
            },
        )
    }
}
