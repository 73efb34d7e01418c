/*
 * Supplies the navigation-icon slot as a composable lambda. It builds an IconButton that calls
 * onNavigateBack and draws the shared icon content held in ComposableSingletons for the media
 * gallery screen.
 */
package com.m404.app.ui.messaging

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer

internal class NavigateBackButton(
    private val onNavigateBack: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, key1: Int) {
        if ((key1 and 3) != 2 || !composer.skipping) {
            // Modifier, enabled, colors and interaction source fall back to their defaults (mask 30)
            IconButton(
                onNavigateBack,
                null,
                false,
                null,
                null,
                `ComposableSingletons$MediaGalleryScreenKt`.lambda_2,
                composer,
                196608,
                30,
            )
        } else {
            // This keeps the button composed earlier in place.
            composer.skipToGroupEnd()
        }
    }
}
