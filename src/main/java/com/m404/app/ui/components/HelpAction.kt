/*
 * Shows a help icon button only when the app-wide help manager has content for the given screen
 * key.
 */
package com.m404.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.m404.app.MarketplaceApp

@Composable
fun HelpAction(screenKey: String, onClick: () -> Unit) {
    val helpManager = MarketplaceApp.instance.helpManager
    // collectAsState makes the button appear or vanish as soon as helpData changes.
    val helpData by helpManager.helpData.collectAsState()
    if (helpData.containsKey(screenKey)) {
        IconButton(onClick = onClick) {
            Icon(Icons.Default.HelpOutline, contentDescription = "Help")
        }
    }
}
