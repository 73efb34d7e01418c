/*
 * Renders a back-arrow icon button that calls the supplied onBack lambda when tapped, with a
 * Japanese content description.
 */
package com.m404.app.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun AdminShopDetailBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.Default.ArrowBack, contentDescription = "戻る")
    }
}
