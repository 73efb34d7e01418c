/*
 * Draws the privacy onboarding page from the same background and visibility-gate pattern.
 * TorNetworkAnimation runs two independent values on one infinite transition. travel moves a
 * packet along four hops in six seconds, and relayPulse swings the relays' glow back and forth.
 * Five nodes are laid out across the canvas. The integer part of travel picks the current hop,
 * which sets both where the packet sits and how many rings surround it.
 */
package com.m404.app.ui.onboarding.pages

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.m404.app.ui.onboarding.AnimatedGradientBackground
import com.m404.app.ui.onboarding.PageVisibilityGate

private val relayPurple = Color(0xFF7C3AED)
private val deviceIndigo = Color(0xFF818CF8)
private val serverGreen = Color(0xFF10B981)
private val packetAmber = Color(0xFFF59E0B)

/**
 * progress is only forwarded, unchanged, as pageOffset to the background and to the visibility
 * gate.
 */
@Composable
fun PrivacyPage(progress: Float) {
    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
        AnimatedGradientBackground(
            colors = listOf(
                Color(0xFF0D0D1A),
                Color(0xFF0F1A3A),
                Color(0xFF0D0D1A)
            ),
            pageOffset = progress
        )

        PageVisibilityGate(pageOffset = progress) {
            // Visual area: a packet crossing three relays
            PrivacyPageLambda1()
        }
    }
}

/**
 * A packet travels from the device through three relays to the server. It leaves wrapped in three
 * layers, and each relay peels one off, so only the last hop carries it bare.
 */
@Composable
internal fun TorNetworkAnimation() {
    val infiniteTransition = rememberInfiniteTransition(label = "torNetwork")

    // 0 to 4 covers the four hops, one unit each.
    val travel by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(
            animation = tween(6000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "packetTravel"
    )

    // Alpha of the relay glow. Reverse mode takes it from 0.15 up to 0.4 and back, 1.5 s each way,
    // regardless of where the packet is.
    val relayPulse by infiniteTransition.animateFloat(
        initialValue = 0.15f,
        targetValue = 0.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "relayPulse"
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        val cy = size.height * 0.35f
        val span = size.width * 0.8f
        val left = (size.width - span) / 2f
        // Device, three relays, server; the relays zigzag so the route reads as a circuit.
        val lift = listOf(0f, -0.14f, 0.14f, -0.14f, 0f)
        // Nodes sit at quarter steps across span. lift is multiplied by span, so on a 400-wide
        // canvas (span 320) each relay is offset by 44.8 px.
        val nodes = List(5) { i -> Offset(left + span * i / 4f, cy + span * lift[i]) }

        // Four links join the five nodes in order. Everything drawn later covers these links.
        for (i in 0 until 4) {
            drawLine(
                color = Color.White.copy(alpha = 0.15f),
                start = nodes[i],
                end = nodes[i + 1],
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }

        // Relays with a pulsing glow
        for (i in 1..3) {
            // The glow fades from relayPulse alpha at the centre to transparent at 28 dp, behind a
            // solid 10 dp core.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(relayPurple.copy(alpha = relayPulse), Color.Transparent),
                    center = nodes[i],
                    radius = 28.dp.toPx()
                ),
                radius = 28.dp.toPx(),
                center = nodes[i]
            )
            drawCircle(color = relayPurple, radius = 10.dp.toPx(), center = nodes[i])
        }

        // Device and server as rounded squares
        val box = 22.dp.toPx()
        // Indigo marks the device at node 0, and green marks the server at node 4.
        listOf(nodes[0] to deviceIndigo, nodes[4] to serverGreen).forEach { (at, color) ->
            drawRoundRect(
                color = color.copy(alpha = 0.8f),
                topLeft = Offset(at.x - box / 2f, at.y - box / 2f),
                size = Size(box, box),
                cornerRadius = CornerRadius(6.dp.toPx())
            )
        }

        // The packet: hop 0 carries three layers, hop 3 none.
        val hop = travel.toInt().coerceAtMost(3)
        // The fraction within the hop. At travel 2.5 the packet is midway between nodes 2 and 3.
        val packet = lerp(nodes[hop], nodes[hop + 1], travel - hop)
        // Hop 0 draws layers 3, 2 and 1. Hop 3 gives the empty range 0 downTo 1, so no rings are
        // drawn.
        for (layer in (3 - hop) downTo 1) {
            // Outer layers are larger and more opaque. Layer 3 has radius 5 + 12 = 17 dp and alpha
            // 0.55.
            drawCircle(
                color = packetAmber.copy(alpha = 0.25f + 0.1f * layer),
                radius = 5.dp.toPx() + layer * 4.dp.toPx(),
                center = packet,
                style = Stroke(width = 1.5f.dp.toPx())
            )
        }
        // The solid core is drawn on every hop, over the rings.
        drawCircle(color = packetAmber, radius = 5.dp.toPx(), center = packet)
    }
}
