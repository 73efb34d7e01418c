@file:JvmName("MessagingDisplayPrefsKt")

package com.m404.app.data.local

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * CompositionLocal exposing the user's messaging display preferences to nested composables
 * without having to pass the prefs through every intermediate composable.
 */
val LocalMessagingDisplayPrefs: ProvidableCompositionLocal<MessagingDisplayPrefs> =
    staticCompositionLocalOf { MessagingDisplayPrefs() }
