/*
 * Composes a MonthSectionHeader with a label fixed at construction, used as the body of a
 * lazy-list item.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

internal class MixedListMonthHeader(
    private val label: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        composer: Composer,
        key1: Int,
    ) {
        val label = this.label
        // The scope is never read, so only these key1 bits decide whether the body can be skipped.
        if ((key1 and 17) != 16 || !composer.skipping) {
            MonthSectionHeader(label, composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
