/*
 * Shows the success screen once an order has been picked up: a check icon that springs into view,
 * a fixed heading, the order number and a message supplied by the caller. The entrance animation
 * uses a flag that starts false and is flipped right after the first composition. That change
 * gives animateDpAsState a new target to animate toward.
 */
package com.m404.app.ui.pickup

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.m404.app.ui.theme.M404Success

@Composable
fun ConfirmedView(orderNumber: String, message: String) {
    // Starts false, so the first frame renders the icon at 0.dp. remember keeps the value across
    // recompositions, but it resets if the view leaves and re-enters composition, which replays
    // the animation.
    var animated by remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect runs once per entry into composition, after the first frame.
    // That is what turns the 0.dp start into a visible grow.
    LaunchedEffect(Unit) { animated = true }

    // The medium-bouncy spring makes the size overshoot 96.dp slightly and settle back, rather
    // than stopping exactly at the target.
    val checkSize by animateDpAsState(
        targetValue = if (animated) 96.dp else 0.dp,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "check_size"
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(checkSize),
            tint = M404Success
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = "¡Retirado!",
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
            color = MaterialTheme.colorScheme.onBackground
        )
        Text(
            text = orderNumber,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = message,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}
