/*
 * Decorative Compose animations for onboarding pages: particles, a rotating gradient, orbiting
 * items, a path trace, a glow, staggered fades, a counter and a progress bar. Most of them wrap
 * their body in PageVisibilityGate, so their remembered state, transitions and effects exist only
 * while the page is near the current one. When a page leaves that range, its state is discarded
 * and its effects are cancelled. When it comes back, one-shot animations such as the path trace
 * and the staggered fade start again from zero. The counter and the progress bar are not gated.
 */
package com.m404.app.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Composes [content] only while the page is closer than [threshold] to the current one.
 */
@Composable
fun PageVisibilityGate(
    pageOffset: Float,
    threshold: Float = 1.5f,
    content: @Composable () -> Unit
) {
    // Because the magnitude is compared, pages on both sides count: an offset of 1.2 or -1.2
    // composes content, while 1.6 drops it from composition along with everything it remembered.
    if (abs(pageOffset) < threshold) {
        content()
    }
}

/**
 * Lightweight animated particle field for background decoration.
 */
@Composable
fun ParticleField(
    modifier: Modifier = Modifier,
    particleCount: Int = 30,
    color: Color = Color(0xFF7C3AED),
    pageOffset: Float = 0f
) {
    PageVisibilityGate(pageOffset = pageOffset) {
    // Positions are fractions from 0 to 1 of the canvas width and height, so the field scales with
    // any size; alpha falls in 0.1..0.6 and radius in 1..3, scaled by density when drawn.
    val particles = remember {
        mutableStateListOf<Particle>().apply {
            repeat(particleCount) {
                add(
                    Particle(
                        x = Random.nextFloat(),
                        y = Random.nextFloat(),
                        alpha = 0.1f + Random.nextFloat() * 0.5f,
                        speed = 0.0001f + Random.nextFloat() * 0.0003f,
                        radius = 1f + Random.nextFloat() * 2f
                    )
                )
            }
        }
    }

    // Tick counter, read inside the Canvas so that every change to it
    // invalidates the draw pass and redraws the particles.
    val tick = remember { mutableIntStateOf(0) }

    // The loop runs once per frame until the gate or the caller removes this composable, which
    // cancels the effect.
    LaunchedEffect(Unit) {
        while (true) {
            // The value withFrameNanos passes in is the frame time in nanoseconds, handed
            // unchanged to each particle.
            withFrameNanos { dt ->
                for (p in particles) {
                    p.updatePosition(dt, 1f)
                }
                // The particles are mutated in place, and the list itself does not change, so this
                // counter is what signals that a new frame must be drawn.
                tick.intValue++  // force Canvas to redraw
            }
        }
    }

    // With the default purple and a particle alpha of 0.3, a particle at (0.5, 0.25) on a 400 by
    // 800 canvas is drawn at (200, 200).
    Canvas(modifier = modifier.fillMaxSize()) {
        // Reading the state here ensures Canvas redraws when tick changes
        @Suppress("UNUSED_VARIABLE")
        val frame = tick.intValue

        for (particle in particles) {
            drawCircle(
                color = color.copy(alpha = particle.alpha),
                radius = particle.radius * density,
                center = Offset(
                    particle.x * size.width,
                    particle.y * size.height
                )
            )
        }
    }
}
}

/**
 * Animated background with a slowly rotating linear gradient.
 */
@Composable
fun AnimatedGradientBackground(
    modifier: Modifier = Modifier,
    colors: List<Color> = listOf(
        Color(0xFF0D0D1A),
        Color(0xFF1A1A3E),
        Color(0xFF0D0D1A)
    ),
    pageOffset: Float = 0f
) {
    // Gate: skip the animation entirely when the page isn't visible.
    PageVisibilityGate(pageOffset = pageOffset) {
    // The angle runs from 0 to 360 over 20 seconds at a constant rate, then jumps back to 0; 0 and
    // 360 give the same direction, so the restart is seamless.
    val infiniteTransition = rememberInfiniteTransition(label = "gradientBg")
    val angle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 20000,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "gradientAngle"
    )

    Canvas(modifier = modifier.fillMaxSize()) {
        // Convert angle to offset for sweep direction
        val rad = Math.toRadians(angle.toDouble())
        // The gradient runs from center - (dx, dy) to center + (dx, dy), so it spans the canvas
        // along the current direction. At 0 degrees on a 400 by 800 canvas it runs from x 0 to x
        // 400 at y 400; at 90 degrees it runs from y 0 to y 800.
        val dx = (cos(rad) * size.width * 0.5).toFloat()
        val dy = (sin(rad) * size.height * 0.5).toFloat()
        val center = Offset(size.width / 2f, size.height / 2f)

        // Draw the rotating linear gradient
        val sweepBrush = Brush.linearGradient(
            colors = colors,
            start = Offset(center.x - dx, center.y - dy),
            end = Offset(center.x + dx, center.y + dy)
        )
        drawRect(brush = sweepBrush)
    }
    }
}

/**
 * Orbiting icons around a center point with circular motion.
 */
@Composable
fun OrbitingIcons(
    modifier: Modifier = Modifier,
    radius: Dp = 100.dp,
    items: List<@Composable () -> Unit>,
    pageOffset: Float = 0f
) {
    // Gate: don't run an infinite rotation transition when the page isn't
    // visible.
    PageVisibilityGate(pageOffset = pageOffset) {
    // One full orbit takes 12 seconds, with every item moving at the same angular speed.
    val infiniteTransition = rememberInfiniteTransition(label = "orbit")
    val angle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 12000,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "orbitRotation"
    )

    val density = LocalDensity.current
    val radiusDp = with(density) { radius.toPx() }
    // Items are spaced evenly around the circle: with 4 items, each is a quarter turn (pi/2) ahead
    // of the previous one.
    val baseAngle = (2.0 * Math.PI / items.size).toFloat()

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        items.forEachIndexed { index, item ->
            val itemAngle = angle * (Math.PI / 180).toFloat() + index * baseAngle
            val x = cos(itemAngle.toDouble()).toFloat() * radiusDp
            val y = sin(itemAngle.toDouble()).toFloat() * radiusDp

            // The outer Box centers every child, so the offset moves each item away from the
            // center along its angle; the fractional pixels are truncated.
            Box(
                modifier = Modifier.offset {
                    IntOffset(x.toInt(), y.toInt())
                }
            ) {
                item()
            }
        }
    }
    }
}

/**
 * Path trace animation — draws a path progressively over time.
 */
@Composable
fun AnimatedPathTrace(
    modifier: Modifier = Modifier,
    pathBuilder: DrawScope.() -> Path,
    color: Color = Color(0xFF7C3AED),
    strokeWidth: Dp = 3.dp,
    durationMs: Int = 2000,
    pageOffset: Float = 0f
) {
    PageVisibilityGate(pageOffset = pageOffset) {
    // The Animatable lives inside the gate, so it restarts at 0 whenever the page returns within
    // range, and the trace replays.
    val progress = remember { Animatable(0f) }

    LaunchedEffect(Unit) {
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = durationMs,
                easing = FastOutSlowInEasing
            )
        )
    }

    val density = LocalDensity.current
    val strokePx = with(density) { strokeWidth.toPx() }

    Canvas(modifier = modifier.fillMaxSize()) {
        // The path is rebuilt and measured on every draw, so it follows the current canvas size;
        // only the first contour is measured, with forceClosed false.
        val fullPath = pathBuilder()
        val measure = PathMeasure()
        measure.setPath(fullPath, false)
        val totalLength = measure.length

        // An empty path or zero progress leaves the canvas blank, before any dash is built from
        // those values.
        if (totalLength <= 0f || progress.value <= 0f) return@Canvas

        val drawLength = progress.value * totalLength

        // A dash as long as the drawn part reveals the path progressively
        drawPath(
            path = fullPath,
            color = color,
            style = Stroke(
                width = strokePx,
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(drawLength, totalLength - drawLength),
                    0f
                )
            )
        )
    }
}
}

/**
 * Pulsing glow effect.
 */
@Composable
fun PulsingGlow(
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF7C3AED),
    radius: Dp = 60.dp,
    pageOffset: Float = 0f
) {
    PageVisibilityGate(pageOffset = pageOffset) {
    val infiniteTransition = rememberInfiniteTransition(label = "glow")
    // Alpha eases from 0.2 to 0.6 over 1.5 seconds and back again, for a full pulse of 3 seconds.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.6f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1500,
                easing = FastOutSlowInEasing
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glowAlpha"
    )

    val density = LocalDensity.current
    val radiusPx = with(density) { radius.toPx() }

    // No size is forced here, so the glow fills whatever size the caller's modifier gives. The
    // middle stop is at half the pulsing alpha and the edge is transparent.
    Canvas(modifier = modifier) {
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    color.copy(alpha = alpha),
                    color.copy(alpha = alpha * 0.5f),
                    Color.Transparent
                ),
                center = center,
                radius = radiusPx
            )
        )
    }
}
}

/**
 * Staggered fade-in animation helper.
 * Provides animated alpha values for a list of items, each delayed by [delayPerItemMs].
 */
@Composable
fun StaggeredFadeIn(
    itemCount: Int,
    delayPerItemMs: Long = 150L,
    pageOffset: Float = 0f,
    content: @Composable (index: Int, alpha: Float) -> Unit
) {
    PageVisibilityGate(pageOffset = pageOffset) {
    // A new set of animations starting at 0 is created whenever itemCount changes.
    val alphas = remember(itemCount) {
        List(itemCount) { Animatable(0f) }
    }

    LaunchedEffect(itemCount) {
        alphas.forEachIndexed { index, anim ->
            launch {
                // Item n starts after n * delayPerItemMs and fades in over 300 ms. With the 150 ms
                // default, item 3 starts at 450 ms and is fully opaque at 750 ms.
                delay(delayPerItemMs * index)
                anim.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutSlowInEasing
                    )
                )
            }
        }
    }

    // Each index is recomposed with its current alpha; the caller decides how to apply it.
    alphas.forEachIndexed { index, anim ->
        content(index, anim.value)
    }
}
}

/**
 * Animated counter that counts up from 0 to the target value.
 */
@Composable
fun rememberAnimatedCounter(
    target: Int,
    durationMs: Int = 1500
): Int {
    // The Animatable is not keyed on target, so a new target animates from the value on screen
    // rather than from 0. A negative target counts down.
    val animatable = remember { Animatable(0f) }
    LaunchedEffect(target) {
        animatable.animateTo(
            targetValue = target.toFloat(),
            animationSpec = tween(
                durationMillis = durationMs,
                easing = FastOutSlowInEasing
            )
        )
    }
    // Truncation toward zero means the count shows 99 while the value is 99.7, and reaches 100
    // only at the end.
    return animatable.value.toInt()
}

/**
 * Animated progress bar.
 */
@Composable
fun AnimatedProgressBar(
    modifier: Modifier = Modifier,
    progress: Float,
    color: Color = Color(0xFF7C3AED),
    trackColor: Color = Color(0xFF252547),
    height: Dp = 6.dp,
    durationMs: Int = 1500
) {
    // The bar eases to each new progress from wherever it currently is, so rapid updates do not
    // restart it from 0.
    val animProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(durationMs, easing = FastOutSlowInEasing),
        label = "progressBar"
    )

    val density = LocalDensity.current
    val heightPx = with(density) { height.toPx() }

    // Both bars are drawn at the top of the canvas with the given height and fully rounded ends.
    // The fill width is the canvas width times the animated progress: 0.4 on a 200 px canvas gives
    // 80 px.
    Canvas(modifier = modifier) {
        // Track
        drawRoundRect(
            color = trackColor,
            size = size.copy(height = heightPx),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(heightPx / 2)
        )

        // Fill
        drawRoundRect(
            color = color,
            size = size.copy(
                width = size.width * animProgress,
                height = heightPx
            ),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(heightPx / 2)
        )
    }
}
