package com.m404.app.ui.products

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.m404.app.ui.components.HelpAction

/**
 * Top bar action that opens help by setting showHelp to true.
 */
internal class HelpActionContent(
    private val showHelp: MutableState<Boolean>
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(row: RowScope, composer: Composer, unused: Int) {
        // The mask is 0x11 rather than 0x3 because this lambda also receives a RowScope. A result
        // of 16 allows skipping.
        val unsafe = unused and 0x11

        if (unsafe == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(1451567913, unused, -1, "com.m404.app.ui.products.SearchScreen.<anonymous>.<anonymous> (SearchScreen.kt:167)")
        }

        // The callback is remembered with no key. It keeps writing to the showHelp captured on its
        // first run, even if a different state object is passed later.
        composer.startReplaceGroup(660047992)
        val rememberedValue = composer.rememberedValue()
        val value = if (rememberedValue === Composer.Empty) {
            object : Function0<Unit> {
                override fun invoke() {
                    showHelp.value = true
                }
            }.also { composer.updateRememberedValue(it) }
        } else {
            rememberedValue
        }
        val onClick = value as Function0<kotlin.Unit>
        composer.endReplaceGroup()

        HelpAction(
            infoKey = "search",
            onClick = onClick,
            composer = composer,
            changed = 54
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
