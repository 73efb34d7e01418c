package com.m404.app.ui.game

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer

private val BgColor = Color(0xFF050510)
private val PlayerColor = Color(0xFF8B5CF6)
private val PlayerGlow = Color(0xFFA78BFA)
private val AiGlow = Color(0xFFFF6B8A)
private val BallColor = Color(0xFF00F0FF)
private val BallGlow = Color(0xFF00D4E6)
private val MalusFlashColor = Color(0xFFFF0000)
private val BossColor = Color(0xFFFFD700)
private val SuperShotColor = Color(0xFFFFD700)

// Paints one frame of the playing field and its overlays, offset by the current screen shake.
private fun drawPongFrame(
    frameTick: MutableIntState,
    shakeX: MutableFloatState,
    shakeY: MutableFloatState,
    stars: List<Star>,
    textMeasurer: TextMeasurer,
    isBossMode: Boolean,
    extraBalls: List<ExtraBall>,
    particles: List<Particle>,
    preferences: SharedPreferences,
    timeMs: MutableFloatState,
    aiScore: MutableIntState,
    playerScore: MutableIntState,
    aiScale: MutableFloatState,
    playerScale: MutableFloatState,
    difficultyLevel: MutableIntState,
    aiCenterX: MutableFloatState,
    aiHitFlash: MutableFloatState,
    aiPaddleWidth: MutableFloatState,
    aiSquish: MutableFloatState,
    playerCenterX: MutableFloatState,
    playerHitFlash: MutableFloatState,
    playerPaddleWidth: MutableFloatState,
    playerSquish: MutableFloatState,
    powerUpState: MutableState<PowerUp?>,
    slowMotionState: MutableState<Boolean>,
    ballSpeed: MutableFloatState,
    superShotActiveState: MutableState<Boolean>,
    phaseState: MutableState<GamePhase>,
    ballX: MutableFloatState,
    ballY: MutableFloatState,
    trailState: MutableState<List<Offset>>,
    trailWidth: MutableFloatState,
    trailSpread: MutableFloatState,
    countdownValue: MutableIntState,
    comboCount: MutableIntState,
    comboScale: MutableFloatState,
    superShotReadyState: MutableState<Boolean>,
    superShotPulse: MutableFloatState,
    activeEffectState: MutableState<PowerUpType?>,
    activeRemainingMs: MutableFloatState,
    activeDurationMs: MutableFloatState,
    secondaryEffectState: MutableState<PowerUpType?>,
    secondaryRemainingMs: MutableFloatState,
    secondaryDurationMs: MutableFloatState,
    malusFlashMs: MutableFloatState,
    showTutorialState: MutableState<Boolean>,
    achievementState: MutableState<Achievement?>,
    achievementMs: MutableFloatState,
    countdownMs: MutableFloatState,
    playerWonState: MutableState<Boolean>,
    roundOverMs: MutableFloatState,
    isPerfectState: MutableState<Boolean>,
    isNewRecordState: MutableState<Boolean>,
    streak: MutableIntState,
    canvas: DrawScope
) {
    // Read so the canvas is redrawn on every frame tick
    frameTick.intValue
    val shakeOffsetX = shakeX.floatValue
    val shakeOffsetY = shakeY.floatValue
    // The translate adds to the current transform, so it must be undone by the matching negative
    // translate in the finally block.
    canvas.drawContext.transform.translate(shakeOffsetX, shakeOffsetY)
    // The try/finally removes the shake offset even if a draw call throws, so later drawing in
    // this scope is not shifted.
    try {
        canvas.drawRect(color = BgColor)
        canvas.drawStars(stars, timeMs.floatValue)
        canvas.drawCenterLine()
        canvas.drawScoreDisplay(
            textMeasurer,
            aiScore.intValue, playerScore.intValue,
            aiScale.floatValue, playerScale.floatValue,
            difficultyLevel.intValue,
            isBossMode
        )
        // Boss mode ignores the difficulty colour and uses gold for both fill and glow.
        val aiColor = if (isBossMode) BossColor else aiColorForDifficulty(difficultyLevel.intValue)
        val aiGlow = if (isBossMode) BossColor.copy(alpha = 0.7f) else AiGlow
        canvas.drawPaddle(
            aiCenterX.floatValue, 0.06f, aiColor, aiGlow,
            aiHitFlash.floatValue, aiPaddleWidth.floatValue, aiSquish.floatValue
        )
        canvas.drawPaddle(
            playerCenterX.floatValue, 0.918f, PlayerColor, PlayerGlow,
            playerHitFlash.floatValue, playerPaddleWidth.floatValue, playerSquish.floatValue
        )
        val currentPowerUp = powerUpState.value
        if (currentPowerUp != null) {
            canvas.drawPowerUp(currentPowerUp, timeMs.floatValue)
        }
        // In slow motion the extra balls and the main ball are drawn at 6% opacity.
        val slowFactor = if (slowMotionState.value) 0.06f else 1f
        for (eball in extraBalls) {
            // Life is clamped to 0..1, so the extra ball alpha peaks at 0.6, or 0.036 in slow
            // motion.
            val alpha = eball.life.coerceIn(0f, 1f) * 0.6f * slowFactor
            // The radius is 1.12% of the canvas width, so a 1000 px wide canvas gives 11.2 px,
            // with a 28 px glow.
            val radius = canvas.size.width * 0.014f * 0.8f
            val ballColor = ballColorForSpeed(ballSpeed.floatValue)
            canvas.drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(ballColor.copy(alpha = alpha), Color.Transparent),
                    center = Offset(eball.x * canvas.size.width, eball.y * canvas.size.height),
                    radius = radius * 2.5f
                ),
                radius = radius * 2.5f,
                center = Offset(eball.x * canvas.size.width, eball.y * canvas.size.height)
            )
            canvas.drawCircle(
                color = ballColor.copy(alpha = alpha),
                radius = radius,
                center = Offset(eball.x * canvas.size.width, eball.y * canvas.size.height)
            )
        }
        // The super shot colour takes precedence over the speed-based colour.
        val ballColor = if (superShotActiveState.value) SuperShotColor
        else ballColorForSpeed(ballSpeed.floatValue)
        when {
            phaseState.value == GamePhase.PLAYING ||
                phaseState.value == GamePhase.SCORED -> {
                // This evaluates to 0.06 in slow motion and 1 otherwise.
                val alpha = if (slowMotionState.value) slowFactor else 1f
                canvas.drawBallWithTrail(
                    ballX.floatValue, ballY.floatValue,
                    trailState.value, ballSpeed.floatValue,
                    trailWidth.floatValue, trailSpread.floatValue,
                    alpha, ballColor
                )
            }
            // A negative countdown value draws the ball at speed 1 with zero trail width and
            // spread, in the default colour.
            phaseState.value == GamePhase.COUNTDOWN &&
                countdownValue.intValue < 0 -> {
                canvas.drawBallWithTrail(
                    ballX.floatValue, ballY.floatValue,
                    trailState.value, 1f, 0f, 0f, 1f, BallColor
                )
            }
            // The paused phase draws no ball here, and the pause overlay is drawn last.
            phaseState.value == GamePhase.PAUSED -> { }
            else -> {
                // Every other phase, including ROUND_OVER and a non-negative countdown, shows a
                // dimmed ball fixed at the centre.
                val idleCenter = Offset(canvas.size.width * 0.5f, canvas.size.height * 0.5f)
                val idleRadius = canvas.size.width * 0.014f
                canvas.drawCircle(
                    brush = Brush.radialGradient(
                        listOf(BallGlow.copy(alpha = 0.25f), Color.Transparent),
                        idleCenter, idleRadius * 3f
                    ),
                    radius = idleRadius * 3f,
                    center = idleCenter
                )
                canvas.drawCircle(BallColor.copy(alpha = 0.5f), idleRadius, idleCenter)
            }
        }
        // Particles and the overlays after them are drawn after the ball, so they sit on top of
        // it.
        canvas.drawParticles(particles)
        // The combo counter appears only from three hits upward, and only while playing.
        if (comboCount.intValue >= 3 && phaseState.value == GamePhase.PLAYING) {
            canvas.drawCombo(textMeasurer, comboCount.intValue, comboScale.floatValue)
        }
        if (superShotReadyState.value && phaseState.value == GamePhase.PLAYING) {
            canvas.drawSuperShotIndicator(textMeasurer, superShotPulse.floatValue)
        }
        // The primary and secondary indicators are passed 0.96 and 0.04, so they are placed apart
        // from each other.
        activeEffectState.value?.let { effect ->
            canvas.drawPowerUpIndicator(
                effect,
                activeRemainingMs.floatValue,
                activeDurationMs.floatValue,
                0.96f, textMeasurer
            )
        }
        secondaryEffectState.value?.let { effect ->
            canvas.drawPowerUpIndicator(
                effect,
                secondaryRemainingMs.floatValue,
                secondaryDurationMs.floatValue,
                0.04f, textMeasurer
            )
        }
        if (malusFlashMs.floatValue > 0f) {
            // The flash alpha scales linearly and is capped at 0.3, so 300 ms gives 0.3 and 150 ms
            // gives 0.15.
            val flashAlpha = (malusFlashMs.floatValue / 300f * 0.3f).coerceIn(0f, 0.3f)
            canvas.drawRect(color = MalusFlashColor.copy(alpha = flashAlpha))
        }
        if (phaseState.value == GamePhase.PLAYING) {
            canvas.drawPauseButton(timeMs.floatValue)
        }
        if (showTutorialState.value &&
            (phaseState.value == GamePhase.COUNTDOWN ||
                phaseState.value == GamePhase.PLAYING)) {
            canvas.drawTutorial(textMeasurer)
        }
        achievementState.value?.let { achievement ->
            val progress = achievementMs.floatValue / 2500f
            canvas.drawAchievementBanner(textMeasurer, achievement, progress)
        }
        if (phaseState.value == GamePhase.COUNTDOWN) {
            // Each countdown step spans 800 ms, so 400 ms gives a progress of 0.5.
            val progress = countdownMs.floatValue / 800f
            canvas.drawCountdown(textMeasurer, countdownValue.intValue, progress)
        }
        if (phaseState.value == GamePhase.ROUND_OVER) {
            // The best streak is read from preferences on every round-over frame and defaults to
            // 0.
            val bestStreak = preferences.getInt("best_streak", 0)
            // The round-over screen spans 4000 ms, so 2000 ms gives a progress of 0.5.
            val roundProgress = roundOverMs.floatValue / 4000f
            canvas.drawRoundOver(
                textMeasurer,
                playerWonState.value,
                roundProgress, isPerfectState.value,
                isNewRecordState.value,
                streak.intValue,
                bestStreak
            )
        }
        if (phaseState.value == GamePhase.PAUSED) {
            canvas.drawPauseOverlay(textMeasurer)
        }
    } finally {
        // Reverses the shake translation from above with the same captured values, not a fresh
        // read of shakeX or shakeY.
        canvas.drawContext.transform.translate(-shakeOffsetX, -shakeOffsetY)
    }
}

/**
 * Resets every player and AI effect by calling each callback once, in the listed order.
 */
private fun clearAllEffects(
    clearPowerUp: () -> Unit,
    clearEffect: () -> Unit,
    resetPaddle: () -> Unit,
    resetReverse: () -> Unit,
    resetInvisible: () -> Unit,
    resetFlash: () -> Unit,
    resetAiPaddle: () -> Unit,
    clearAiEffect: () -> Unit,
    resetAiConfused: () -> Unit,
    resetAiBlind: () -> Unit
) {
    clearPowerUp()
    clearEffect()
    resetPaddle()
    resetReverse()
    resetInvisible()
    resetFlash()
    resetAiPaddle()
    clearAiEffect()
    resetAiConfused()
    resetAiBlind()
}
