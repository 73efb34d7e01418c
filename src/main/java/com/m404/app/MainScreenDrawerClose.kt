/*
 * Suspends until the given drawer state finishes closing.
 */
package com.m404.app

import androidx.compose.material3.DrawerState

internal suspend fun mainScreenDrawerClose(drawerState: DrawerState) {
    drawerState.close()
}
