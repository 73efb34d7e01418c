/*
 * Keeps a conversation screen's fixed labels and icons as composable lambdas stored in object
 * properties. Each lambda is created once, and the same instances are reused on every
 * recomposition. Text lambdas read their string resource when they are composed, so they follow
 * the current locale.
 */
package com.m404.app.ui.messaging

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R

/**
 * The fixed texts and icons of a conversation's top bars and header menu, shared by their pieces
 * ([ThreadDetailLoadingTopBar], [ThreadDetailBackButtonLambda], [ThreadDetailMenuContent]).
 */
internal object ComposableSingletonsThreadDetailScreenKt {
    /** The loading bar's title: none until the thread is known. */
    val lambda1: @Composable () -> Unit = {}
    /**
     * The back arrow has the back string as its content description, so screen readers can
     * announce it.
     */
    val lambda2: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }
    /**
     * This is the same lambda instance as `lambda2`, not a copy.
     */
    val lambda6: @Composable () -> Unit = lambda2
    val lambda9: @Composable () -> Unit = { Text(stringResource(R.string.thread_pinned_messages)) }
    /**
     * These menu icons have no content description, so accessibility services read only the text
     * shown with them.
     */
    val lambda10: @Composable () -> Unit = { Icon(Icons.Filled.PushPin, contentDescription = null) }
    val lambda11: @Composable () -> Unit = { Text(stringResource(R.string.thread_media_gallery)) }
    val lambda12: @Composable () -> Unit = { Icon(Icons.Filled.PhotoLibrary, contentDescription = null) }
    val lambda13: @Composable () -> Unit = { Text(stringResource(R.string.thread_group_settings)) }
    val lambda14: @Composable () -> Unit = { Icon(Icons.Filled.Settings, contentDescription = null) }
    val lambda15: @Composable () -> Unit = { Text(stringResource(R.string.thread_share)) }
    val lambda16: @Composable () -> Unit = { Icon(Icons.Filled.Share, contentDescription = null) }
    val lambda17: @Composable () -> Unit = { Text(stringResource(R.string.thread_customize_conversation)) }
    val lambda18: @Composable () -> Unit = { Icon(Icons.Filled.Tune, contentDescription = null) }
    val lambda19: @Composable () -> Unit = { Text(stringResource(R.string.thread_customize_colors)) }
    val lambda20: @Composable () -> Unit = { Icon(Icons.Filled.Palette, contentDescription = null) }
    /**
     * The delete icon is tinted with the theme's error colour read at composition time, so it
     * follows a theme change.
     */
    val lambda21: @Composable () -> Unit = { Icon(Icons.Filled.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) }
}
