/*
 * Draws a horizontal progress strip for a multi-step wizard, with a numbered circle and a label
 * for each step and connector lines between them. ZoneWizardStepIndicator walks the label list and
 * works out each step's state from currentStep: steps before it are done, the one equal to it is
 * current, and later ones are pending. It passes those flags to StepItem, which stacks a
 * StepCircle above a one-line label. Taps report the zero-based step index, and only when
 * clickable is true.
 */
package com.m404.app.ui.vendor.zonewizard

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
 * currentStep is zero-based and is not range-checked. A value of -1 leaves every step pending. A
 * value at or past the list size, such as 5 with three labels, marks all steps done and all
 * connectors active.
 */
@Composable
fun ZoneWizardStepIndicator(
    stepLabels: List<String>,
    currentStep: Int,
    clickable: Boolean = false,
    onStepClick: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A connector goes before every step except the first, so n labels give n-1 lines.
        stepLabels.forEachIndexed { index, label ->
            if (index > 0) {
                // weight(1f) splits the width left over after the step items equally among the
                // connectors. The 16dp top padding puts the 2dp line at the middle of the 32dp
                // circles, because every child is top-aligned.
                StepConnectorLine(
                    active = index <= currentStep,
                    modifier = Modifier
                        .weight(1f)
                        .align(Alignment.Top)
                        .padding(top = 16.dp),
                )
            }

            // The circle shows a one-based number, but onStepClick receives the zero-based index.
            StepItem(
                stepNumber = index + 1,
                label = label,
                isCurrent = index == currentStep,
                isDone = index < currentStep,
                isClickable = clickable,
                onClick = { if (clickable) onStepClick(index) }, // Solo ejecuta si estás en modo editor
            )
        }
    }
}

@Composable
private fun StepItem(
    stepNumber: Int,
    label: String,
    isCurrent: Boolean,
    isDone: Boolean,
    isClickable: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = MaterialTheme.shapes.small
    // Clipping comes before clickable so the ripple stays inside the small theme shape. The
    // non-clickable branch adds no click handling at all.
    val clickableModifier = if (isClickable) {
        Modifier
            .clip(shape)
            .clickable(onClick = onClick)
    } else {
        Modifier
    }

    // The click modifier is applied before the padding, so the 2dp side padding is part of the tap
    // area.
    Column(
        modifier = modifier
            .then(clickableModifier)
            .padding(horizontal = 2.dp), // Un poco de aire para el clic
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StepCircle(
            stepNumber = stepNumber,
            isCurrent = isCurrent,
            isDone = isDone,
        )

        Text(
            text = label,
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 10.sp, // Reducimos un poco para que no se amontone
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
            ),
            color = when {
                // Done and current labels share the primary colour, and only the current one is
                // bold.
                isCurrent || isDone -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
            textAlign = TextAlign.Center,
            maxLines = 1, // IMPORTANTE: Evita que las letras bajen de línea
            overflow = TextOverflow.Ellipsis, // Pone "..." si no cabe
        )
    }
}

@Composable
private fun StepCircle(
    stepNumber: Int,
    isCurrent: Boolean,
    isDone: Boolean,
    modifier: Modifier = Modifier,
) {
    val circleSize = 32.dp
    val primaryColor = MaterialTheme.colorScheme.primary
    val onPrimary = MaterialTheme.colorScheme.onPrimary
    val outlineVariant = MaterialTheme.colorScheme.outlineVariant

    // Current and done steps get a filled primary circle. Pending steps get only a 1.5dp outline
    // with no fill.
    Box(
        modifier = modifier
            .size(circleSize)
            .then(
                if (isCurrent || isDone) {
                    Modifier.background(primaryColor, CircleShape)
                } else {
                    Modifier.border(1.5.dp, outlineVariant, CircleShape)
                }
            ),
        contentAlignment = Alignment.Center,
    ) {
        // isDone is checked first, so a check mark would win if both flags were set. The indicator
        // never sets both, because index < currentStep and index == currentStep cannot both hold.
        when {
            isDone -> {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = "Completed",
                    modifier = Modifier.size(18.dp),
                    tint = onPrimary,
                )
            }
            // The current step keeps its number, drawn bold in onPrimary so it stays readable on
            // the filled circle.
            isCurrent -> {
                Text(
                    text = stepNumber.toString(),
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontWeight = FontWeight.Bold,
                    ),
                    color = onPrimary,
                )
            }
            else -> {
                // Pending numbers use onSurfaceVariant, since there is no filled background behind
                // them.
                Text(
                    text = stepNumber.toString(),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun StepConnectorLine(
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    val color = if (active) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.outlineVariant
    }

    // The box has no content, so its size comes only from the 2dp height and the width the caller
    // gives through weight.
    Box(
        modifier = modifier
            .height(2.dp)
            .background(color),
    )
}
