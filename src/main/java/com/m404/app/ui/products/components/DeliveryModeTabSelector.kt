/*
 * Draws a three-way delivery mode picker as a rounded row of equal-width tabs, one per entry in
 * the fixed tab list. The caller owns the selection: it passes the current mode in and gets the
 * tapped mode back through the callback, and the component keeps no selection state of its own.
 * The selected mode's colour set drives every accent, so a new selection recomposes the row and
 * each animated colour, scale and pill background moves towards its new target.
 */
package com.m404.app.ui.products.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Order here is the on-screen order left to right, and each tab's index keys its selection check
 * and animation labels; labels carry explicit line breaks so each fits the two-line text limit
 * below.
 */
private val tabs = listOf(
    DeliveryTab(DeliveryMode.SLOW, "Prévoyez &\néconomisez", Icons.Default.Schedule),
    DeliveryTab(DeliveryMode.STANDARD, "Livraison\n7 jours", Icons.Default.LocalShipping),
    DeliveryTab(DeliveryMode.EXPRESS, "Livraison 2h\n& retrait", Icons.Default.ElectricBolt)
)

@Composable
fun DeliveryModeTabSelector(
    selectedMode: DeliveryMode,
    onModeSelected: (DeliveryMode) -> Unit,
    modifier: Modifier = Modifier
) {
    // Yields -1 when the mode has no tab, in which case no tab is highlighted and no pill is
    // drawn, though the colours below still come from that mode.
    val selectedIndex = tabs.indexOfFirst { it.mode == selectedMode }
    // One colour set for the whole row, so unselected tabs never use their own mode's colours;
    // they fall back to the theme's muted variant colour.
    val selectedColors = selectedMode.colors()

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Box(
            modifier = Modifier.padding(4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The pill colours live outside the loop because only one pill is drawn; it appears at
            // once under the newly selected tab while its gradient fades from the old mode's
            // colours over 250 ms.
            val pillGradientStart by animateColorAsState(
                targetValue = selectedColors.gradientStart.copy(alpha = 0.25f),
                animationSpec = tween(durationMillis = 250),
                label = "pillGradientStart"
            )
            val pillGradientEnd by animateColorAsState(
                targetValue = selectedColors.gradientEnd.copy(alpha = 0.35f),
                animationSpec = tween(durationMillis = 250),
                label = "pillGradientEnd"
            )
            // Top alignment with equal weights gives each tab exactly a third of the width
            // whatever its label length.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                tabs.forEachIndexed { index, tab ->
                    val isSelected = index == selectedIndex
                    // Spring scaling enlarges only the selected icon by 15%, with a damping of 0.8
                    // giving a slight overshoot; the index in each label keeps the three
                    // animations apart in tooling.
                    val iconScale by animateFloatAsState(
                        targetValue = if (isSelected) 1.15f else 1f,
                        animationSpec = spring(dampingRatio = 0.8f),
                        label = "iconScale_$index"
                    )
                    // Selected text takes the mode's primary colour; others use the variant colour
                    // at 60% opacity, with icons dimmer at 50%.
                    val textColor by animateColorAsState(
                        targetValue = if (isSelected) selectedColors.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        animationSpec = tween(durationMillis = 250),
                        label = "textColor_$index"
                    )
                    val iconTint by animateColorAsState(
                        targetValue = if (isSelected) selectedColors.accent
                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        animationSpec = tween(durationMillis = 250),
                        label = "iconTint_$index"
                    )
                    // A remembered source per tab position, needed because clickable takes an
                    // explicit source when the indication is turned off.
                    val interactionSource = remember { MutableInteractionSource() }
                    // Keeps one lambda instance across recompositions until the callback or tab
                    // changes; tapping the already selected tab still reports its mode.
                    val onClickAction = remember(onModeSelected, tab) {
                        { onModeSelected(tab.mode) }
                    }

                    // Clipping before the background keeps both the gradient and the tap area
                    // inside the 12 dp rounded shape, and the null indication means the pill is
                    // the only visual feedback on touch.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(68.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .then(
                                if (isSelected) Modifier.background(
                                    Brush.verticalGradient(
                                        listOf(
                                            pillGradientStart,
                                            pillGradientEnd
                                        )
                                    ),
                                    RoundedCornerShape(12.dp)
                                )
                                else Modifier
                            )
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = onClickAction
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Horizontal padding of 4 dp keeps wrapped labels off the tab edges within
                        // the 68 dp fixed height.
                        Column(
                            modifier = Modifier.padding(horizontal = 4.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Reusing the label as the content description makes the icon announce
                            // the same text as the visible caption.
                            Icon(
                                imageVector = tab.icon,
                                contentDescription = tab.label,
                                modifier = Modifier
                                    .size(20.dp)
                                    .scale(iconScale),
                                tint = iconTint
                            )
                            // Small gap between the 20 dp icon and the caption.
                            Spacer(modifier = Modifier.height(4.dp))
                            // At 10 sp with a 12 sp line height, two lines fit beside the icon;
                            // anything longer is cut with an ellipsis, and the selected tab alone
                            // switches to semi-bold.
                            Text(
                                text = tab.label,
                                color = textColor,
                                fontSize = 10.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                lineHeight = 12.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                        }
                    }
                }
            }
        }
    }
}
