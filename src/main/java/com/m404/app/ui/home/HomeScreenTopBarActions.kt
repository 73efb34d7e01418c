package com.m404.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.app.ui.components.HelpAction

/**
 * Actions slot для [HomeScreen]: один [HelpAction],
 * который выставляет в true [MutableState]<Boolean>-флаг показа справки.
 */
internal class HomeScreenTopBarActions(
    private val showHelp: MutableState<Boolean>,
) {
    /**
     * Only ever sets the help flag to true; nothing here clears it.
     */
    @Composable
    operator fun RowScope.invoke() {
        HelpAction(screenKey = "home") { showHelp.value = true }
    }
}
