/*
 * Draws a four-step progress bar for a wizard: a numbered circle and short label for each step,
 * joined by lines. Every step's look comes from a single zero-based current step index.
 * PromoWizardStepIndicator walks the fixed label list and puts a connector before each step except
 * the first. It also passes each step its current and done flags. StepItem stacks a StepCircle
 * above a one-line label, and StepCircle and StepConnectorLine take their colors from the Material
 * theme. No state is held here: the caller owns the current step and receives clicks as zero-based
 * indexes.
 */
package com.m404.app.ui.vendor.promo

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
 * The list's size sets how many steps are drawn, and its order sets the numbering: the label at
 * index i is shown with the number i + 1.
 */
private val stepLabels = listOf("Code", "Conditions", "Limites", "Résumé")

/**
 * Horizontal 4-step indicator bar for the promo code creation wizard.
 *
 * Visual states:
 * - Active step: filled primary-color circle with the step number in onPrimary color.
 * - Completed step: filled primary-color circle with a check icon in onPrimary color.
 * - Pending step: outlined circle with muted border and muted step number.
 *
 * Steps are connected by horizontal lines. When [allowNavigation] is true,
 * each step item becomes clickable.
 */
@Composable
fun PromoWizardStepIndicator(
    currentStep: Int,
    allowNavigation: Boolean = false,
    onStepClick: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Connectors get 16dp of top padding, which is half the 32dp circle size in StepCircle, so
    // each line sits at the circles' mid-height; change both together.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Example with currentStep = 2: steps 1 and 2 show a check, step 3 is current and step 4
        // is pending. A value of 4 or more marks every step done, and a negative value leaves
        // every step pending.
        stepLabels.forEachIndexed { index, label ->
            if (index > 0) {
                // The line leading into a step is colored once that step is reached (index <=
                // currentStep). weight(1f) splits the leftover width evenly among the three lines,
                // while step items keep their own width.
                StepConnectorLine(
                    active = index <= currentStep,
                    modifier = Modifier
                        .weight(1f)
                        .align(Alignment.Top)
                        .padding(top = 16.dp),
                )
            }
            // The callback receives the zero-based index, not the displayed number.
            StepItem(
                number = index + 1,
                label = label,
                current = index == currentStep,
                done = index < currentStep,
                allowNavigation = allowNavigation,
                onClick = { if (allowNavigation) onStepClick(index) },
            )
        }
    }
}

@Composable
private fun StepItem(
    number: Int,
    label: String,
    current: Boolean,
    done: Boolean,
    allowNavigation: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping before clickable keeps the press ripple inside the small shape. When navigation is
    // off, nothing clickable is attached at all.
    val clickModifier = if (allowNavigation) {
        Modifier
            .clip(MaterialTheme.shapes.small)
            .clickable(onClick = onClick)
    } else Modifier

    // The clickable modifier is applied before the padding, so the 2dp side padding is part of the
    // tap area.
    Column(
        modifier = modifier
            .then(clickModifier)
            .padding(horizontal = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StepCircle(number = number, current = current, done = done)

        Text(
            text = label,
            modifier = Modifier.padding(top = 4.dp),
            color = when {
                // Current and done labels share the primary color, so only the bold weight set
                // below marks the current step.
                current -> MaterialTheme.colorScheme.primary
                done -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 10.sp,
                fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
            ),
        )
    }
}

@Composable
private fun StepCircle(
    number: Int,
    current: Boolean,
    done: Boolean,
    modifier: Modifier = Modifier,
) {
    val circleSize = 32.dp
    val primary = MaterialTheme.colorScheme.primary
    val onPrimary = MaterialTheme.colorScheme.onPrimary
    val outlineVariant = MaterialTheme.colorScheme.outlineVariant

    Box(
        modifier = modifier
            .size(circleSize)
            .then(
                when {
                    // Reached steps get a filled circle, while pending ones get only a 1.5dp
                    // outline with no fill.
                    current || done -> Modifier.background(primary, CircleShape)
                    else -> Modifier.border(1.5.dp, outlineVariant, CircleShape)
                }
            ),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // done is tested before current, so the check would win if both were true. The
            // indicator never passes both, since index < currentStep and index == currentStep
            // exclude each other.
            done -> Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = "Completed",
                modifier = Modifier.size(18.dp),
                tint = onPrimary,
            )
            // onPrimary text stays readable on the primary fill drawn above.
            current -> Text(
                text = number.toString(),
                color = onPrimary,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.Bold,
                ),
            )
            else -> Text(
                text = number.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
private fun StepConnectorLine(
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    // The line's color follows the same primary/outlineVariant split as the circles it joins.
    Box(
        modifier = modifier
            .height(2.dp)
            .background(
                if (active) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.outlineVariant
            )
    )
}
