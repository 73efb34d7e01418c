/*
 * Suspends while the navigation drawer opens, so callers must launch it from a coroutine scope.
 */
package com.m404.app

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
