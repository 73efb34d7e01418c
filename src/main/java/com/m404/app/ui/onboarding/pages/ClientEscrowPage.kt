package com.m404.app.ui.onboarding.pages

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.onboarding.AnimatedGradientBackground
import com.m404.app.ui.onboarding.PageVisibilityGate

private val buyerIndigo = Color(0xFF818CF8)
private val shieldPurple = Color(0xFF7C3AED)
private val vendorGreen = Color(0xFF10B981)
private val coinAmber = Color(0xFFF59E0B)

private val escrowSteps = listOf(
    R.string.onboarding_escrow_step1,
    R.string.onboarding_escrow_step2,
    R.string.onboarding_escrow_step3,
)

@Composable
fun ClientEscrowPage(progress: Float) {
    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
        AnimatedGradientBackground(
            colors = listOf(
                Color(0xFF0D0D1A),
                Color(0xFF0A1A2E),
                Color(0xFF0D0D1A)
            ),
            pageOffset = progress
        )

        PageVisibilityGate(pageOffset = progress) {
            // Visual area: payment held by the escrow shield
            ClientEscrowPageLambda1()
        }
    }
}

/**
 * The payment goes from the buyer into the escrow shield, waits there, then goes on to the vendor.
 * The three steps are listed below, the current one lit.
 */
@Composable
internal fun EscrowShieldAnimation() {
    val infiniteTransition = rememberInfiniteTransition(label = "escrowShield")

    // One unit per step: pay in, held, released.
    val phase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(
            animation = tween(7500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "escrowPhase"
    )
    val step = phase.toInt().coerceAtMost(2)

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val cyFraction = 0.28f
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cy = size.height * cyFraction
            val buyer = Offset(size.width * 0.18f, cy)
            val shield = Offset(size.width * 0.5f, cy)
            val vendor = Offset(size.width * 0.82f, cy)

            drawLine(Color.White.copy(alpha = 0.12f), buyer, shield, strokeWidth = 2.dp.toPx())
            drawLine(Color.White.copy(alpha = 0.12f), shield, vendor, strokeWidth = 2.dp.toPx())
            drawCircle(color = buyerIndigo.copy(alpha = 0.8f), radius = 16.dp.toPx(), center = buyer)
            drawCircle(color = vendorGreen.copy(alpha = 0.8f), radius = 16.dp.toPx(), center = vendor)

            val s = 32.dp.toPx()
            val shieldPath = Path().apply {
                moveTo(shield.x, shield.y - s)
                lineTo(shield.x + s * 0.85f, shield.y - s * 0.6f)
                lineTo(shield.x + s * 0.7f, shield.y + s * 0.35f)
                quadraticTo(shield.x + s * 0.4f, shield.y + s * 0.8f, shield.x, shield.y + s)
                quadraticTo(shield.x - s * 0.4f, shield.y + s * 0.8f, shield.x - s * 0.7f, shield.y + s * 0.35f)
                lineTo(shield.x - s * 0.85f, shield.y - s * 0.6f)
                close()
            }
            // The shield fills up while it holds the payment.
            drawPath(shieldPath, color = shieldPurple.copy(alpha = if (step == 1) 0.55f else 0.25f))
            drawPath(shieldPath, color = shieldPurple, style = Stroke(width = 2.dp.toPx()))

            val local = phase - step
            val coin = when (step) {
                0 -> lerp(buyer, shield, local)
                1 -> shield
                else -> lerp(shield, vendor, local)
            }
            drawCircle(color = coinAmber, radius = 8.dp.toPx(), center = coin)
            drawCircle(
                color = Color.White.copy(alpha = 0.35f),
                radius = 3.dp.toPx(),
                center = Offset(coin.x - 2.dp.toPx(), coin.y - 2.dp.toPx())
            )
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 32.dp, end = 32.dp, top = maxHeight * cyFraction + 56.dp)
        ) {
            escrowSteps.forEachIndexed { index, label ->
                Text(
                    text = stringResource(label),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (index == step) 1f else 0.4f),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
