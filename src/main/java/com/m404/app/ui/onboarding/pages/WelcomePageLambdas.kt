/*
 * Three parameterless composables each draw one 32 dp icon with a fixed tint; the first two use
 * Material filled icons, and the third delegates to WalletIcon.
 */
package com.m404.app.ui.onboarding.pages

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun WelcomePageLambda1() {
    // A null contentDescription marks the icon as decorative, so accessibility services announce
    // nothing for it.
    Icon(
        imageVector = Icons.Filled.ShoppingBag,
        contentDescription = null,
        modifier = Modifier.size(32.dp),
        tint = Color(0xFF7C3AED),
    )
}

@Composable
internal fun WelcomePageLambda2() {
    Icon(
        imageVector = Icons.Filled.Lock,
        contentDescription = null,
        modifier = Modifier.size(32.dp),
        tint = Color(0xFF10B981),
    )
}

@Composable
internal fun WelcomePageLambda3() {
    // The arguments are positional, so this call relies on WalletIcon taking the colour before the
    // modifier.
    WalletIcon(
        Color(0xFFF59E0B),
        Modifier.size(32.dp),
    )
}
