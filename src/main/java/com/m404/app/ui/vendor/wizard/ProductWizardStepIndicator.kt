/*
 * Draws a row of five wizard steps joined by connector lines. Steps before the current one show a
 * check mark, the current one is highlighted, and later ones are only outlined.
 * ProductWizardStepIndicator walks the labels, derives each step's state from the zero-based
 * currentStep and passes it to StepItem. StepItem stacks a StepCircle over a one-line label.
 * StepConnectorLine fills the gaps between items. Taps reach the caller's callback only when
 * stepsClickable is true.
 */
package com.m404.app.ui.vendor.wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The order of this list sets each step's index, and its size sets how many steps are drawn.
 */
private val stepLabels = listOf("Info", "Livraison", "Tarifs", "Images", "Résumé")

@Composable
fun ProductWizardStepIndicator(
    currentStep: Int,
    stepsClickable: Boolean = false,
    fn: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        stepLabels.forEachIndexed { index, label ->
            val stepNum = index
            // Example: with currentStep = 2, indices 0 and 1 are done, 2 is current and 3 and 4
            // are pending. A currentStep of 5 or more marks every step done, and a negative one
            // marks none done or current.
            val isDone = stepNum < currentStep
            val isCurrent = stepNum == currentStep

            // Connector before all items except the first
            if (index > 0) {
                // The connector before index i is filled when i <= currentStep, so the line
                // leading into the current step is filled too. With currentStep = 2, the lines
                // before steps 1 and 2 are filled. Weight 1f splits the leftover width evenly
                // among the four connectors while items keep their natural width. The 16dp top
                // padding lowers the 2dp line to the middle of the 32dp circles.
                StepConnectorLine(
                    filled = stepNum <= currentStep,
                    modifier = Modifier
                        .weight(1f)
                        .align(Alignment.Top)
                        .padding(top = 16.dp),
                )
            }

            // The displayed number is one-based, so index 0 shows "1".
            StepItem(
                num = stepNum + 1,
                label = label,
                isCurrent = isCurrent,
                isDone = isDone,
                clickable = stepsClickable,
                onClick = {
                    if (stepsClickable) {
                        // The callback receives the zero-based index, not the displayed number.
                        // When stepsClickable is false, StepItem attaches no clickable modifier,
                        // so this lambda is not called anyway.
                        fn(stepNum)
                    }
                },
            )
        }
    }
}

@Composable
private fun StepItem(
    num: Int,
    label: String,
    isCurrent: Boolean,
    isDone: Boolean,
    clickable: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping before clickable keeps the press ripple inside the small shape.
    val clickableModifier = if (clickable) {
        modifier
            .clip(MaterialTheme.shapes.small)
            .clickable(onClick = onClick)
    } else {
        modifier
    }

    Column(
        modifier = clickableModifier.padding(horizontal = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Step circle
        StepCircle(
            num = num,
            isCurrent = isCurrent,
            isDone = isDone,
        )

        // Label — maxLines = 1 prevents wrapping, ellipsis handles overflow
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 10.sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
            ),
            color = when {
                // Current and done labels share the primary color; only the bold weight sets the
                // current one apart.
                isCurrent -> MaterialTheme.colorScheme.primary
                isDone -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
private fun StepCircle(
    num: Int,
    isCurrent: Boolean,
    isDone: Boolean,
    modifier: Modifier = Modifier,
) {
    val size = 32.dp
    val primaryColor = MaterialTheme.colorScheme.primary
    val onPrimaryColor = MaterialTheme.colorScheme.onPrimary
    val surfaceVariantColor = MaterialTheme.colorScheme.outlineVariant

    Box(
        modifier = modifier
            .size(size)
            .then(
                if (isCurrent || isDone) {
                    // Done and current circles share a filled primary background, while pending
                    // ones get only a 1.5dp outline.
                    Modifier.background(primaryColor, CircleShape)
                } else {
                    Modifier.border(1.5.dp, surfaceVariantColor, CircleShape)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // isDone is tested first, so the check mark would win if both flags were true. The
        // caller's strict less-than and equality tests never set both at once.
        when {
            isDone -> {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = "Completed",
                    tint = onPrimaryColor,
                    modifier = Modifier.size(18.dp),
                )
            }
            isCurrent -> {
                Text(
                    text = num.toString(),
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                    color = onPrimaryColor,
                )
            }
            else -> {
                Text(
                    text = num.toString(),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun StepConnectorLine(
    filled: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .height(2.dp)
            .background(
                if (filled) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.outlineVariant
                },
            ),
    )
}
