package com.m404.app.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R

/** The icons of the channels' top bar: back, and create a channel. */
internal object `ComposableSingletons$AdminChannelsScreenKt` {
    val `lambda-2`: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) }
    val `lambda-3`: @Composable () -> Unit = { Icon(Icons.Filled.Add, stringResource(R.string.admin_channels_create)) }
}
