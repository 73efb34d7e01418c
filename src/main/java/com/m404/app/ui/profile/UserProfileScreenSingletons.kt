/*
 * Holds two composable lambdas as top-level values, so each is built once and the same instance is
 * reused wherever it is passed. One draws a back-arrow icon with a localized content description.
 * The other draws a send-message button body: a send icon followed by localized text.
 */
package com.m404.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

@Suppress("ObjectPropertyNaming")
internal val `lambda-1`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
    )
}

/**
 * The RowScope receiver means this must run inside a Row-based content slot, such as a button's
 * content. The icon's description is null because the text beside it already labels the action,
 * and the 8 dp end padding separates the icon from that text.
 */
@Suppress("ObjectPropertyNaming")
internal val `lambda-2`: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = null,
        modifier = Modifier.padding(end = 8.dp),
    )
    Text(stringResource(R.string.user_profile_send_message))
}
