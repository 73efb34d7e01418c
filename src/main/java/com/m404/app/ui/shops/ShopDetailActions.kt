/*
 * Adds the shop detail top-bar actions to a row: an optional share button that sends the kind
 * "shop" and the slug to onShareToChat, then a help action.
 */
package com.m404.app.ui.shops

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.m404.app.ui.components.HelpAction

@Composable
internal fun RowScope.ShopDetailActions(
    onShareToChat: ((String, String) -> Unit)?,
    slug: String,
    showHelp: MutableState<Boolean>
) {
    // The share action is only offered when a chat target is available.
    if (onShareToChat != null) {
        IconButton(onClick = { onShareToChat("shop", slug) }) {
            Icon(Icons.Filled.Share, contentDescription = null)
        }
    }
    // The help click only writes true into the caller-owned showHelp state; nothing here sets it
    // back to false.
    HelpAction(screenKey = "shops/detail", onClick = { showHelp.value = true })
}
