/*
 * Groups navigation items under an optional header; both default to empty.
 */
package com.m404.app.ui.sidebar

import com.m404.app.config.NavigationItem

internal data class SidebarSection(
    val header: NavigationItem? = null,
    val items: List<NavigationItem> = emptyList(),
)
