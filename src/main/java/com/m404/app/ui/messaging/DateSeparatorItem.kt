/*
 * Renders one date separator row in a lazy list, showing the label supplied at construction.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DateSeparatorItem(private val dateLabel: String) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
    ) {
        DateSeparator(dateLabel)
    }

}
