/*
 * Placeholder text plus previous, next and clear icons for a conversation's search bar, each a
 * one-expression composable that reads its label from string resources.
 */
package com.m404.app.ui.messaging

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R

/** The pieces of the search bar of a conversation ([SearchBarSurface]). */
@Composable
internal fun SearchPlaceholder() = Text(stringResource(R.string.search))

/**
 * Up arrow for moving to the previous match, labelled for screen readers.
 */
@Composable
internal fun SearchPrevIcon() = Icon(Icons.Filled.KeyboardArrowUp, contentDescription = stringResource(R.string.thread_search_previous))

@Composable
internal fun SearchNextIcon() = Icon(Icons.Filled.KeyboardArrowDown, contentDescription = stringResource(R.string.thread_search_next))

/**
 * The description is null, so screen readers give this icon no label of its own.
 */
@Composable
internal fun ClearSearchIcon() = Icon(Icons.Filled.Close, contentDescription = null)
