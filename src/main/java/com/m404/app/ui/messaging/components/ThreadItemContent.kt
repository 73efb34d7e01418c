/*
 * Draws one thread row in a lazy list. It looks up the thread by index and tints the row when the
 * thread's id is in the shared selection set. Tapping the row adds or removes that id.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.m404.shared.model.ThreadDto

class ThreadItemContent(
    private val items: List<ThreadDto>,
    private val selectedIds: MutableState<Set<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val thread = items[index]
        val isSelected = selectedIds.value.contains(thread.id)

        val selectionModifier = if (isSelected) {
            // Selected rows get the theme's primary colour at 8% alpha.
            Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
        } else {
            Modifier
        }

        StaggeredAnimationBox(key = thread.id, index = index, modifier = selectionModifier) {
            // Keying on isSelected means the lambda is rebuilt after each toggle; a stale lambda
            // would keep applying the same add or remove.
            val handleToggle = remember(isSelected, thread) {
                {
                    // A new set is assigned instead of mutating in place, so the state sees a
                    // changed value and notifies readers.
                    selectedIds.value =
                        if (isSelected) {
                            selectedIds.value - thread.id
                        } else {
                            selectedIds.value + thread.id
                        }
                }
            }
            ThreadListItem(
                thread = thread,
                onClick = handleToggle,
                extraContent = {
                    SelectionIndicator(
                        selected = isSelected,
                    )
                },
            )
        }
    }
}
