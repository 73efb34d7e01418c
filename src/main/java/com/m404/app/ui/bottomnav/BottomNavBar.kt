package com.m404.app.ui.bottomnav

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.m404.app.config.NavigationItem
import com.m404.app.ui.sidebar.IconMapper
import com.m404.app.ui.sidebar.isUrlActive

/**
 * Bottom bar built from the server's UI config, followed by a menu entry that opens the drawer.
 * An item is selected when the current URL matches its url or one of its active routes.
 */
@Composable
fun BottomNavBar(
    items: List<NavigationItem>,
    currentUrl: String,
    onNavigate: (String) -> Unit,
    onOpenDrawer: () -> Unit,
) {
    NavigationBar {
        for (item in items) {
            val selected = isUrlActive(currentUrl, item.url) || item.activeRoutes.any { isUrlActive(currentUrl, it) }
            NavigationBarItem(
                selected = selected,
                onClick = { item.url?.let(onNavigate) },
                icon = {
                    // Zero and negative counts show no badge, as in the drawer.
                    BadgedBox(badge = {
                        if (item.badge != null && item.badge > 0) {
                            Badge { Text(if (item.badge > 99) "99+" else "${item.badge}") }
                        }
                    }) {
                        Icon(IconMapper.getIcon(item.icon), contentDescription = item.label)
                    }
                },
                label = { Text(item.label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            )
        }
        NavigationBarItem(
            selected = false,
            onClick = onOpenDrawer,
            icon = { Icon(IconMapper.getIcon("bars-3"), contentDescription = "Menu") },
            label = { Text("Menu", maxLines = 1) },
        )
    }
}
