/*
 * Pre-built composable content for the connection error screen: a retry label, a game icon beside
 * a label, and a close icon. The first two have a RowScope receiver, so they can only be invoked
 * inside a row-scoped slot such as a Material3 Button's content.
 */
package com.m404.app.ui.error

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.m404.app.R

/**
 * The 4.dp vertical padding and SemiBold weight match the label in lambda2, so both rows show text
 * of the same height and weight.
 */
internal val lambda1: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.retry), modifier = Modifier.padding(vertical = 4.dp), fontWeight = FontWeight.SemiBold) }
/**
 * The icon's description is null because the label beside it carries the meaning; the 8.dp spacer
 * separates the 20.dp icon from the text.
 */
internal val lambda2: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.SportsEsports, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(Modifier.size(8.dp))
    Text(text = stringResource(id = R.string.error_play_while_waiting), modifier = Modifier.padding(vertical = 4.dp), fontWeight = FontWeight.SemiBold)
}
/**
 * Its content description is a literal string, unlike the labels above, which come from string
 * resources; the tint is white at 70% alpha.
 */
internal val lambda3: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "Fermer", modifier = Modifier.size(20.dp), tint = Color.White.copy(0.7f)) }
