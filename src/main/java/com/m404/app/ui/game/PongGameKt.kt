/*
 * Draws Pong's text overlays on a Compose DrawScope: the score header, the rally counter, the
 * super-shot prompt, the countdown and the round-over screen. Each function measures its strings
 * with the caller's TextMeasurer. It then centers them by subtracting half or all of the measured
 * width from an anchor set as a fraction of the canvas size, so the layout scales with the canvas.
 * The functions keep no state of their own. Animation inputs such as scale, pulse and progress
 * come in as parameters, and the file-level colors are shared among them.
 */
package com.m404.app.ui.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin

// =============================================================================
// Visual effects for Pong
// =============================================================================

private val PlayerColor = Color(0xFF8B5CF6)
private val AiColor = Color(0xFFFF3B5C)
private val ScoreColor = Color.White.copy(alpha = 0.9f)
private val CountdownColor = Color.White
private val GoColor = Color(0xFF00FF88)
/**
 * ComboColor1, BossColor, SuperShotColor and AchievementColor all hold the same gold value.
 */
private val ComboColor1 = Color(0xFFFFD700)
private val ComboColor2 = Color(0xFFFF6B00)

private val BossColor = Color(0xFFFFD700)
private val SuperShotColor = Color(0xFFFFD700)

private val AchievementColor = Color(0xFFFFD700)

// ---- Score display --------------------------------------------------------

internal fun DrawScope.drawScoreDisplay(
    textMeasurer: TextMeasurer,
    aiScore: Int,
    playerScore: Int,
    aiScale: Float,
    playerScale: Float,
    difficultyLevel: Int,
    isBossMode: Boolean,
) {
    // The AI column is centered at 20% of the width and the player column at 80%.
    val leftX = size.width * 0.20f
    val rightX = size.width * 0.80f

    // AI label
    val aiLabel = if (isBossMode) "BOSS" else "IA"
    val aiLabelColor = if (isBossMode) BossColor else AiColor
    // In boss mode the label reads BOSS, drawn in gold with Black weight, instead of IA.
    val aiLabelResult = textMeasurer.measure(aiLabel, TextStyle(color = aiLabelColor.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = if (isBossMode) FontWeight.Black else FontWeight.Medium))
    drawText(aiLabelResult, topLeft = Offset(leftX - aiLabelResult.size.width / 2, size.height * 0.01f))

    // AI score (animated)
    val aiScoreText = aiScore.toString()
    // The font is 20sp times aiScale, so a scale of 1.5 gives 30sp. Centering on leftX by half the
    // measured width makes the number grow outward around its column.
    val aiScoreResult = textMeasurer.measure(aiScoreText, TextStyle(color = ScoreColor, fontSize = (20f * aiScale).sp, fontWeight = FontWeight.Bold))
    drawText(aiScoreResult, topLeft = Offset(leftX - aiScoreResult.size.width / 2, size.height * 0.035f))

    // Player label
    val playerLabelResult = textMeasurer.measure("VOUS", TextStyle(color = PlayerColor.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Medium))
    drawText(playerLabelResult, topLeft = Offset(rightX - playerLabelResult.size.width / 2, size.height * 0.01f))

    // Player score (animated)
    val playerScoreText = playerScore.toString()
    val playerScoreResult = textMeasurer.measure(playerScoreText, TextStyle(color = ScoreColor, fontSize = (20f * playerScale).sp, fontWeight = FontWeight.Bold))
    drawText(playerScoreResult, topLeft = Offset(rightX - playerScoreResult.size.width / 2, size.height * 0.035f))

    // Difficulty stars
    if (difficultyLevel > 0) {
        // One star is drawn per difficulty level, tinted with the color aiColorForDifficulty
        // returns at half alpha. Level 0 or below draws no stars.
        val stars = "★".repeat(difficultyLevel)
        val starResult = textMeasurer.measure(stars, TextStyle(color = aiColorForDifficulty(difficultyLevel).copy(alpha = 0.5f), fontSize = 8.sp))
        drawText(starResult, topLeft = Offset(leftX - starResult.size.width / 2, size.height * 0.075f))
    }

    // Score dots: player row above, AI row below
    val dotSize = size.width * 0.005f
    val dotSpacing = dotSize * 3.5f
    // Five dots span four gaps, so the row starts half of four spacings left of center. For
    // example, a width of 1000 gives dotSize 5, spacing 17.5, a start of 465 and dots from 465 to
    // 535.
    val dotsStartX = size.width / 2f - dotSpacing * 4f / 2f
    val dotsY = size.height * 0.025f
    // Player dots (top row)
    for (i in 0 until 5) {
        val x = dotsStartX + i * dotSpacing
        // Dots with index below the score are solid and the rest are dimmed. A score of 5 or more
        // fills all five dots.
        val color = if (i < playerScore) PlayerColor else PlayerColor.copy(alpha = 0.2f)
        drawCircle(color = color, radius = dotSize, center = Offset(x, dotsY - dotSize * 2f))
    }
    // AI dots (bottom row)
    for (i in 0 until 5) {
        val x = dotsStartX + i * dotSpacing
        val color = if (i < aiScore) AiColor else AiColor.copy(alpha = 0.2f)
        // The two rows sit two dot sizes above and below dotsY, so the player row is on top.
        drawCircle(color = color, radius = dotSize, center = Offset(x, dotsY + dotSize * 2f))
    }
}

// ---- Rally combo counter ---------------------------------------------------

internal fun DrawScope.drawCombo(textMeasurer: TextMeasurer, combo: Int, scale: Float) {
    // The combo number is 16sp times scale, centered horizontally at 47% of the height.
    val comboResult = textMeasurer.measure(
        combo.toString(),
        TextStyle(color = ComboColor1.copy(alpha = 0.7f), fontSize = (16 * scale).sp, fontWeight = FontWeight.ExtraBold)
    )
    val x = (size.width - comboResult.size.width) / 2f
    drawText(comboResult, topLeft = Offset(x, size.height * 0.47f))

    val rallyResult = textMeasurer.measure(
        "RALLY",
        TextStyle(color = ComboColor2.copy(alpha = 0.5f), fontSize = 9.sp, fontWeight = FontWeight.Medium)
    )
    // RALLY is placed directly under the combo number by offsetting it with the number's measured
    // height.
    drawText(rallyResult, topLeft = Offset((size.width - rallyResult.size.width) / 2f, size.height * 0.47f + comboResult.size.height))
}

// ---- Super shot indicator --------------------------------------------------

internal fun DrawScope.drawSuperShotIndicator(textMeasurer: TextMeasurer, pulse: Float) {
    // Alpha swings between 0.2 and 0.8 as pulse advances, following a sine of pulse in radians.
    val alpha = 0.5f + sin(pulse) * 0.3f
    val result = textMeasurer.measure(
        "SUPER",
        TextStyle(color = SuperShotColor.copy(alpha = alpha), fontSize = 12.sp, fontWeight = FontWeight.Black)
    )
    drawText(result, topLeft = Offset((size.width - result.size.width) / 2f, size.height * 0.42f))
}

// ---- Countdown -----------------------------------------------------------

internal fun DrawScope.drawCountdown(textMeasurer: TextMeasurer, value: Int, progress: Float) {
    // A negative value means no countdown is showing, so nothing is drawn.
    if (value < 0) return

    // Zero shows GO! in green, and positive values show the digit in white.
    val text = if (value > 0) "$value" else "GO!"
    val baseColor = if (value > 0) CountdownColor else GoColor

    // Text shrinks from 1.8x at progress 0 to 1x at progress 1, that is from 75.6sp down to 42sp.
    val scale = 1.8f - progress * 0.8f
    // Only GO! fades. For example, progress 0.5 gives alpha 0.5, and the value is clamped so it
    // never goes below 0.
    val alpha = if (value == 0) (1f - progress).coerceAtLeast(0f) else 1f

    val result = textMeasurer.measure(
        text,
        TextStyle(color = baseColor.copy(alpha = 0.9f * alpha), fontSize = (42 * scale).sp, fontWeight = FontWeight.Black)
    )

    // Glow behind countdown
    drawCircle(
        brush = Brush.radialGradient(
            listOf(baseColor.copy(alpha = 0.15f * alpha), Color.Transparent),
            center = Offset(size.width / 2f, size.height / 2f),
            radius = size.width * 0.15f
        ),
        radius = size.width * 0.15f,
        center = Offset(size.width / 2f, size.height / 2f)
    )

    // The text is drawn after the glow so it lies on top, centered both ways with its measured
    // size.
    drawText(result, topLeft = Offset((size.width - result.size.width) / 2f, (size.height - result.size.height) / 2f))
}

// ---- Round over ----------------------------------------------------------

internal fun DrawScope.drawRoundOver(
    textMeasurer: TextMeasurer, playerWon: Boolean, progress: Float,
    isPerfectRound: Boolean = false, isNewStreakRecord: Boolean = false, streak: Int = 0, bestStreak: Int = 0,
) {
    val color = if (playerWon) PlayerColor else AiColor
    val text = if (playerWon) "VICTOIRE !" else "DÉFAITE"

    // Flash effect
    val flashAlpha = sin(progress * PI.toFloat()).coerceAtLeast(0f) * 0.25f
    // The full-screen tint follows sin(progress·π). It rises from 0 to a peak alpha of 0.25 at
    // progress 0.5 and returns to 0 at progress 1.
    drawRect(color.copy(alpha = flashAlpha), size = size)

    // The text fades in over the first fifth of progress, for example progress 0.1 gives alpha
    // 0.5.
    val alpha = (progress * 5f).coerceAtMost(1f)
    // The title starts at 1.6x and settles to 1x by progress 1/3. For example, progress 0.1 gives
    // 1.42x, about 45sp.
    val scale = 1f + (1f - (progress * 3f).coerceAtMost(1f)) * 0.6f

    val mainResult = textMeasurer.measure(
        text,
        TextStyle(color = color.copy(alpha = alpha), fontSize = (32 * scale).sp, fontWeight = FontWeight.Black)
    )

    // Big glow
    drawCircle(
        brush = Brush.radialGradient(
            listOf(color.copy(alpha = alpha * 0.2f), Color.Transparent),
            center = Offset(size.width / 2f, size.height / 2f), radius = size.width * 0.25f
        ),
        radius = size.width * 0.25f,
        center = Offset(size.width / 2f, size.height / 2f)
    )

    // The title is lifted 4% of the height above true center to leave room for the lines below.
    drawText(mainResult, topLeft = Offset(
        (size.width - mainResult.size.width) / 2f,
        (size.height - mainResult.size.height) / 2f - size.height * 0.04f))

    // Subtitle
    val subtitle = if (playerWon) {
        if (isPerfectRound) "Parfait !" else "Bien joué !"
    } else "Réessayez..."
    // Gold is used only for a perfect round that the player won. On a loss, isPerfectRound changes
    // neither the text nor the color.
    val subtitleColor = if (isPerfectRound && playerWon) AchievementColor else Color.White
    val subtitleResult = textMeasurer.measure(subtitle,
        TextStyle(color = subtitleColor.copy(alpha = alpha * 0.7f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
    // The title's bottom edge is (height + titleHeight)/2 − 4% of the height. The subtitle
    // therefore starts 2% of the height below the title.
    drawText(subtitleResult, topLeft = Offset(
        (size.width - subtitleResult.size.width) / 2f,
        (size.height + mainResult.size.height) / 2f - size.height * 0.02f))

    // Streak info (only for victories)
    if (playerWon && alpha > 0.5f) {
        // The streak line appears only on a win once alpha passes 0.5, that is after progress 0.1.
        // Its own alpha, 0.6·(alpha − 0.3), starts near 0.12 and reaches 0.42.
        val streakText = if (isNewStreakRecord) {
            "Nouveau record : $streak victoires !"
        } else {
            "Série : $streak (record : $bestStreak)"
        }
        val streakColor = if (isNewStreakRecord) AchievementColor else Color.White
        val streakResult = textMeasurer.measure(streakText,
            TextStyle(color = streakColor.copy(alpha = 0.6f * (alpha - 0.3f).coerceAtLeast(0f)), fontSize = 10.sp, fontWeight = FontWeight.Medium))
        drawText(streakResult, topLeft = Offset(
            (size.width - streakResult.size.width) / 2f,
            (size.height + mainResult.size.height) / 2f + size.height * 0.03f))
    }
}
