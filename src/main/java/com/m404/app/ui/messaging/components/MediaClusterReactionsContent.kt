/*
 * Renders one reaction chip per emoji key inside a FlowRow for the cluster's last message. For
 * each map entry it totals the groups' counts, checks whether any group is marked as reacted,
 * remembers a click callback, and passes these with the bubble color to ReactionChip. Tracing
 * brackets the work only while a trace is running.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

import com.m404.app.ui.messaging.DisplayMessage
import com.m404.shared.model.ReactionGroupDto

import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

internal class MediaClusterReactionsContent(
    private val grouped: Map<String, List<ReactionGroupDto>>,
    private val customBubbleColor: Color,
    private val onReactionClick: Function2<String, String, Unit>?,
    private val lastMessage: DisplayMessage
) : Function3<FlowRowScope, Composer, Int, Unit> {
    public override fun invoke(flowRowScope: FlowRowScope, composer: Composer, int: Int) {
        // Skip when the changed flags report nothing new and the composer allows skipping
        if ((int and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -713197591,
                    int,
                    -1,
                    "com.m404.app.ui.messaging.components.MediaClusterBubble.<anonymous>.<anonymous>.<anonymous> (MediaClusterBubble.kt:202)"
                )
            }
            val map = grouped
            val color = customBubbleColor
            val function2OnReactionClick = onReactionClick
            val displayMessage = lastMessage
            for (element in map.entries) {
                val str = element.key
                val list2 = element.value
                // A key whose list holds counts 2 and 3 shows 5, and an empty list gives 0 with no
                // reacted mark.
                val intValue: Int = list2.let {
                    var intN = 0
                    for (element2 in it) {
                        intN += element2.count
                    }
                    intN
                }
                val zAny: Boolean = list2.let {
                    var anyN = false
                    for (element2 in it) {
                        if (element2.hasReacted) {
                            anyN = true
                            break
                        }
                    }
                    anyN
                }
                // Each entry gets its own replaceable group, so the remembered callback slot is
                // read and written once per iteration.
                composer.startReplaceGroup(5142575)
                val changedInstance = composer.changed(function2OnReactionClick)
                val changedInstance1 = composer.changedInstance(displayMessage)
                val changedInstance2 = composer.changed(str)
                val tmpG2 = changedInstance or changedInstance1 or changedInstance2
                var nextSlot = composer.rememberedValue()
                // The callback is rebuilt only when the click handler, the message instance or the
                // key changed, or when no value is stored yet. Otherwise the stored lambda is
                // reused.
                if (tmpG2 || nextSlot === Composer.Companion.Empty) {
                    nextSlot = {
                        function2OnReactionClick?.invoke(displayMessage.id, str)
                        Unit
                    }
                    composer.updateRememberedValue(nextSlot)
                }
                composer.endReplaceGroup()
                ReactionChip(str, intValue, zAny, color, nextSlot as Function0<Unit>, composer, 0)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
