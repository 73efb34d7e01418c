package com.m404.app

import androidx.compose.runtime.Composable
import com.m404.app.config.UIConfig

/**
 * The activity's content. The bottom bar and the drawer show once the server knows the user.
 */
@Composable
fun onCreateContent(activity: MainActivity, uiConfig: UIConfig?, isAuthenticatedServer: Boolean) {
    activity.MainScreen(config = uiConfig, isConnecting = true, showNativeNav = isAuthenticatedServer)
}
