package com.m404.app.ui.products

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Back navigation icon. It calls onBack when pressed and reads no state of its own.
 */
internal class BackIconContent(
    private val onBack: Function0<Unit>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, unused: Int) {
        val unsafe = unused and 0x3

        // Low bits equal to 2 with skipping allowed mean the button from the previous run is kept
        // as is.
        if (unsafe == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(827953458, unused, -1, "com.m404.app.ui.products.SearchScreen.<anonymous>.<anonymous> (SearchScreen.kt:162)")
        }

        val singletonKt = `ComposableSingletons$SearchScreenKt`.INSTANCE
        IconButton(
            onClick = onBack,
            modifier = null,
            enabled = false,
            colors = null,
            interactionSource = null,
            content = singletonKt.`getLambda_4$app_release`(),
            composer = composer,
            changed = 196608,
            mask0 = 30
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
