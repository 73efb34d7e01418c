/*
 * Maps each BackgroundPattern to the object that paints it, and offers two modifiers that paint
 * the pattern behind content. The static modifier calls the drawer with three fixed-alpha tints of
 * one colour and the default all-zero animation state. The animated modifier drives five infinite
 * transitions and packs their values into a PatternAnimationState during composition. That state
 * is handed to the draw lambda, and while paused the last captured state is reused instead.
 */
package com.m404.app.ui.messaging.components.patterns

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Implementations are extension functions on DrawScope, so callers invoke them through
 * with(drawer) inside a draw lambda. The default state yields the pattern's still frame.
 */
internal interface PatternDrawer {
    fun DrawScope.draw(
        color: Color,
        colorMed: Color,
        colorLight: Color,
        animState: PatternAnimationState = PatternAnimationState()
    )
}

/**
 * The when has no else branch, so each enum entry needs a mapping for this to compile. Only NONE
 * maps to null.
 */
internal fun BackgroundPattern.drawer(): PatternDrawer?
{
	return when (this)
	{
		BackgroundPattern.NONE -> null
		BackgroundPattern.LEAVES -> LeavesDrawer
		BackgroundPattern.WAVES -> WavesDrawer
		BackgroundPattern.CIRCUITS -> CircuitsDrawer
		BackgroundPattern.CLOUDS -> CloudsDrawer
		BackgroundPattern.PETALS -> PetalsDrawer
		BackgroundPattern.SNOWFLAKES -> SnowflakesDrawer
		BackgroundPattern.EMBERS -> EmbersDrawer
		BackgroundPattern.STATIC -> StaticDrawer
		BackgroundPattern.STONES -> StonesDrawer
		BackgroundPattern.DOTS -> DotsDrawer
	}
}

fun Modifier.backgroundPattern(
	pattern: BackgroundPattern,
	patternColor: Color
): Modifier
{
	if (pattern == BackgroundPattern.NONE) return this
	
	val drawer = pattern.drawer() ?: return this
	
	// The tints replace patternColor's alpha with 0.22, 0.16 and 0.11 for the main, medium and
	// light roles, so the caller's own alpha is not carried over.
	return this.drawBehind {
		with(drawer) { draw(
			patternColor.copy(alpha = 0.22f),
			patternColor.copy(alpha = 0.16f),
			patternColor.copy(alpha = 0.11f)
		) }
	}
}

@Composable
fun Modifier.animatedBackgroundPattern(
	pattern: BackgroundPattern,
	patternColor: Color,
	animated: Boolean,
	paused: Boolean = false
): Modifier
{
	if (pattern == BackgroundPattern.NONE) return this
	
	val drawer = pattern.drawer() ?: return this
	
	// This path draws the still frame like backgroundPattern does, but through an offscreen layer.
	if (!animated)
	{
		return this
			.graphicsLayer {
				// Offscreen compositing renders the content into its own buffer before it reaches
				// the screen.
				compositingStrategy = CompositingStrategy.Offscreen
			}
			.drawBehind {
				with(drawer) { draw(
					patternColor.copy(alpha = 0.22f),
					patternColor.copy(alpha = 0.16f),
					patternColor.copy(alpha = 0.11f)
				) }
			}
	}
	
	val infiniteTransition = rememberInfiniteTransition(label = "pattern_anim")
	
	// time climbs linearly from 0 to 1 over 60 s and then restarts. Drawers measure their cycles
	// against this loop.
	val time by infiniteTransition.animateFloat(
		initialValue = 0f,
		targetValue = 1f,
		animationSpec = infiniteRepeatable(
			animation = tween(
				durationMillis = 60000,
				easing = LinearEasing
			),
			repeatMode = RepeatMode.Restart
		),
		label = "time"
	)
	
	// Reverse mode sweeps from −1 to 1 in 12 s and back, a 24 s round trip. driftY does the same
	// over 15 s each way.
	val driftX by infiniteTransition.animateFloat(
		initialValue = -1f,
		targetValue = 1f,
		animationSpec = infiniteRepeatable(
			animation = tween(
				durationMillis = 12000,
				easing = LinearEasing
			),
			repeatMode = RepeatMode.Reverse
		),
		label = "driftX"
	)
	
	val driftY by infiniteTransition.animateFloat(
		initialValue = -1f,
		targetValue = 1f,
		animationSpec = infiniteRepeatable(
			animation = tween(
				durationMillis = 15000,
				easing = LinearEasing
			),
			repeatMode = RepeatMode.Reverse
		),
		label = "driftY"
	)
	
	// pulse goes from 0 to 1 and back, taking 4 s each way.
	val pulse by infiniteTransition.animateFloat(
		initialValue = 0f,
		targetValue = 1f,
		animationSpec = infiniteRepeatable(
			animation = tween(
				durationMillis = 4000,
				easing = LinearEasing
			),
			repeatMode = RepeatMode.Reverse
		),
		label = "pulse"
	)
	
	// rotation restarts every 20 s; EmbersDrawer does not read it.
	val rotation by infiniteTransition.animateFloat(
		initialValue = 0f,
		targetValue = 1f,
		animationSpec = infiniteRepeatable(
			animation = tween(
				durationMillis = 20000,
				easing = LinearEasing
			),
			repeatMode = RepeatMode.Restart
		),
		label = "rotation"
	)
	
	// While paused, keep drawing the last captured animation state
	val frozen = remember { mutableStateOf(PatternAnimationState()) }
	// frozen survives recomposition and is updated only while not paused, so a paused pattern
	// keeps its last values. On resume it takes the transitions' current values.
	if (!paused)
	{
		frozen.value = PatternAnimationState(time, driftX, driftY, pulse, rotation)
	}
	val anim = frozen.value
	
	// The draw lambda captures anim, so the drawer sees the state taken during this composition.
	return this
		.graphicsLayer {
			compositingStrategy = CompositingStrategy.Offscreen
		}
		.drawBehind {
			with(drawer) { draw(
				patternColor.copy(alpha = 0.22f),
				patternColor.copy(alpha = 0.16f),
				patternColor.copy(alpha = 0.11f),
				anim
			) }
		}
}
