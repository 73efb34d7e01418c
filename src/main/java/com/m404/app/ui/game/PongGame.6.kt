package com.m404.app.ui.game

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.sin

private val BgColor = Color(0xFF050510)


private fun DrawScope.drawPowerUpIndicator(
    effect: PowerUpType, remainingMs: Float, maxDuration: Float,
    yPosition: Float, textMeasurer: TextMeasurer
) {
    val c = effect.color()
    // The clamp keeps the filled width between 0 and barW when remainingMs is negative or exceeds
    // maxDuration.
    val progress = (remainingMs / maxDuration).coerceIn(0f, 1f)
    val barW = size.width * 0.3f
    val barH = size.height * 0.008f
    val barX = (size.width - barW) / 2
    val barY = size.height * yPosition

    drawRoundRect(color = c.copy(alpha = 0.2f), topLeft = Offset(barX, barY),
        size = Size(barW, barH), cornerRadius = CornerRadius(barH / 2))
    drawRoundRect(color = c.copy(alpha = 0.8f), topLeft = Offset(barX, barY),
        size = Size(barW * progress, barH), cornerRadius = CornerRadius(barH / 2))
    // The glow follows the middle of the filled part and spills 10 px sideways and 6 px vertically
    // past the track.
    drawRoundRect(
        brush = Brush.radialGradient(listOf(c.copy(alpha = 0.3f), Color.Transparent),
            center = Offset(barX + barW * progress / 2, barY + barH / 2), radius = barW * 0.3f),
        topLeft = Offset(barX - 10, barY - 6), size = Size(barW + 20, barH + 12),
        cornerRadius = CornerRadius(barH)
    )
    val iconLayout = textMeasurer.measure(
        effect.label(), TextStyle(color = c.copy(alpha = 0.6f), fontSize = 8.sp, fontWeight = FontWeight.Bold)
    )
    // The label goes below the bar when the bar is in the lower half of the screen, and above it
    // otherwise.
    drawText(iconLayout, topLeft = Offset((size.width - iconLayout.size.width) / 2,
        if (yPosition > 0.5f) barY + barH + 2 else barY - iconLayout.size.height - 2))
}

private fun DrawScope.drawPauseButton(timeMs: Float) {
    // Alpha swings between 0.15 and 0.35, repeating about every 3.1 s (2π / 0.002 ≈ 3142 ms).
    val pulse = sin(timeMs * 0.002f) * 0.1f + 0.25f
    val btnX = size.width * 0.92f
    val btnY = size.height * 0.04f
    val w = size.width * 0.006f
    val h = size.height * 0.018f
    val gap = w * 1.2f
    // The two bars sit symmetrically around btnX, 2 × gap apart.
    drawRoundRect(color = Color.White.copy(alpha = pulse),
        topLeft = Offset(btnX - gap - w, btnY - h / 2), size = Size(w, h), cornerRadius = CornerRadius(w / 2))
    drawRoundRect(color = Color.White.copy(alpha = pulse),
        topLeft = Offset(btnX + gap, btnY - h / 2), size = Size(w, h), cornerRadius = CornerRadius(w / 2))
}

private fun DrawScope.drawPauseOverlay(textMeasurer: TextMeasurer) {
    drawRect(color = BgColor.copy(alpha = 0.7f))
    val pText = textMeasurer.measure("PAUSE", TextStyle(color = Color.White.copy(alpha = 0.9f), fontSize = 36.sp, fontWeight = FontWeight.Black))
    drawText(pText, topLeft = Offset((size.width - pText.size.width) / 2, size.height * 0.4f))
    val hint = textMeasurer.measure("Touchez pour reprendre", TextStyle(color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Medium))
    // The hint starts below the measured title height, with an extra 2 % of the screen height as
    // spacing.
    drawText(hint, topLeft = Offset((size.width - hint.size.width) / 2, size.height * 0.4f + pText.size.height + size.height * 0.02f))
}

private fun DrawScope.drawTutorial(textMeasurer: TextMeasurer) {
    val text = textMeasurer.measure(
        "Glissez pour déplacer ←→",
        TextStyle(color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.Medium)
    )
    drawText(text, topLeft = Offset((size.width - text.size.width) / 2, size.height * 0.85f))
}

// ─── Achievement Toast ──────────────────────────────────────────────────────

private val AchievementColor = Color(0xFFFFD700)

private fun DrawScope.drawAchievementBanner(textMeasurer: TextMeasurer, achievement: Achievement, progress: Float) {
    // Fade in over the first 15 %, fade out over the last 20 %
    val alpha = when {
        // Progress 0.9 gives alpha 0.5, and progress 1.0 gives 0. The coerceIn below keeps alpha
        // at 0 when progress is below 0 or above 1.
        progress > 0.8f -> (1f - progress) / 0.2f
        progress < 0.15f -> progress / 0.15f
        else -> 1f
    }.coerceIn(0f, 1f)

    val slideIn = size.height * 0.12f * (1f - alpha)
    // This works out to 0.10 × height × (1 − alpha), so the banner rests at the top edge when
    // fully opaque and sits lower while faded. For example, alpha 0.5 puts it at 5 % of the
    // height.
    val bannerY = slideIn - size.height * 0.02f * (1f - alpha)
    val bannerH = size.height * 0.04f
    val bannerW = size.width * 0.7f
    val bannerX = (size.width - bannerW) / 2

    drawRoundRect(color = AchievementColor.copy(alpha = alpha * 0.15f), topLeft = Offset(bannerX, bannerY),
        size = Size(bannerW, bannerH), cornerRadius = CornerRadius(bannerH / 2))
    drawRoundRect(color = AchievementColor.copy(alpha = alpha * 0.4f), topLeft = Offset(bannerX, bannerY),
        size = Size(bannerW, bannerH), cornerRadius = CornerRadius(bannerH / 2))

    val text = textMeasurer.measure(achievement.displayName,
        TextStyle(color = AchievementColor.copy(alpha = alpha), fontSize = 10.sp, fontWeight = FontWeight.Bold))
    drawText(text, topLeft = Offset((size.width - text.size.width) / 2, bannerY + (bannerH - text.size.height) / 2))
}
