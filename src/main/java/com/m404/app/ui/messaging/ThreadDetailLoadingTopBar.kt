/*
 * A top app bar for the thread detail screen while it loads; its back button calls onNavigateBack,
 * and its title and icon come from ComposableSingletonsThreadDetailScreenKt.
 */
package com.m404.app.ui.messaging

import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

@Suppress("unused", "UNUSED_PARAMETER")
internal class ThreadDetailLoadingTopBar(
    private val onNavigateBack: () -> Unit,
) {
    @Composable
    public fun Content() {
        TopAppBar(title = ComposableSingletonsThreadDetailScreenKt.lambda1, navigationIcon = { IconButton(onClick = onNavigateBack, content = ComposableSingletonsThreadDetailScreenKt.lambda2) })
    }
}
