package com.m404.app.ui.game

import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

// This file holds part of the Pong game's top-level declarations: tuning constants,
// the colour palette, and small helpers for bounce simulation, ball colour and achievement unlocking.

private const val ACHIEVEMENT_DISPLAY_MS = 2500f

// ── Constants ────────────────────────────────────────────────────────────
private const val PADDLE_WIDTH = 0.20f
private const val PADDLE_HEIGHT = 0.022f
private const val BALL_RADIUS = 0.014f
private const val INITIAL_BALL_SPEED = 0.00055f
private const val SPEED_INCREMENT = 0.025f
/**
 * ballColorForSpeed divides by 0.8, so its red ramp spans 2.0 up to this cap.
 */
private const val MAX_SPEED_MULTIPLIER = 2.8f
private const val AI_BASE_SPEED = 0.0035f
private const val POINTS_TO_WIN = 5
private const val BOSS_STREAK_THRESHOLD = 3
private const val INVISIBLE_BALL_DURATION_MS = 3000f
private const val MALUS_FLASH_DURATION_MS = 300f
private const val ORB_LIFETIME_MS = 8000f
private const val ORB_MAGNETIC_RADIUS = 0.12f
private const val ORB_MAGNETIC_STRENGTH = 0.00003f
private const val PARTICLE_COUNT_HIT = 12
private const val PARTICLE_COUNT_SCORE = 25
private const val PARTICLE_COUNT_WALL = 6
private const val POWER_UP_DURATION_MS = 5000f
private const val POWER_UP_SPAWN_INTERVAL_MS = 10000f
private const val REVERSE_CONTROLS_DURATION_MS = 4000f
private const val SMALL_PADDLE_MULTIPLIER = 0.6f
private const val SPEED_BOOST_MULTIPLIER = 1.8f
private const val STAR_COUNT = 40
private const val SUPER_SHOT_COMBO = 10
private const val TRAIL_LENGTH = 8

private val BgColor = Color(0xFF050510)
private val PlayerColor = Color(0xFF8B5CF6)
private val PlayerGlow = Color(0xFFA78BFA)
private val AiColor = Color(0xFFFF3B5C)
private val AiGlow = Color(0xFFFF6B8A)
private val BallColor = Color(0xFF00F0FF)
private val BallGlow = Color(0xFF00D4E6)
private val LineColor = Color.White.copy(0.08f)
private val ScoreColor = Color.White.copy(0.9f)
private val LabelColor = Color.White.copy(0.45f)
private val CountdownColor = Color.White
private val GoColor = Color(0xFF00FF88)
private val ComboColor1 = Color(0xFFFFD700)
private val ComboColor2 = Color(0xFFFF6B00)

// ── Power-Up Colors ───────────────────────────────────────────────────────────
internal val PowerUpBigColor = Color(0xFF3B82F6)
internal val PowerUpSlowColor = Color(0xFFFFAB00)
internal val PowerUpMultiColor = Color(0xFFFF00FF)

// ── Couleurs des Malus ──────────────────────────────────────────────────────
internal val MalusSmallPaddleColor = Color(0xFFFF2D2D)
internal val MalusSpeedBoostColor = Color(0xFFFF6600)
internal val MalusReverseColor = Color(0xFFB030FF)
internal val MalusInvisibleColor = Color(0xFF3A3A5C)
private val MalusFlashColor = Color(0xFFFF0000)

// ── Couleur Boss ─────────────────────────────────────────────────────────
private val BossColor = Color(0xFFFFD700)

// ── Couleur Super Shot ───────────────────────────────────────────────────
private val SuperShotColor = Color(0xFFFFD700)

// ── Couleur Achievement ──────────────────────────────────────────────────
private val AchievementColor = Color(0xFFFFD700)

// ── Simulation des rebonds sur les bords ──
private fun simulateBounceX(startX: Float, dx: Float, steps: Float): Float {
    // Positions are normalised to 0..1. The ball moves freely, then is mirrored at each wall until
    // it lands inside, so several bounces fold correctly. For example, startX 0.9, dx 0.1 and
    // steps 3 give 1.2, which reflects to 0.8.
    var x = startX + dx * steps
    while (x < 0f || x > 1f) {
        if (x < 0f) x = -x
        if (x > 1f) x = 2f - x
    }
    return x.coerceIn(0f, 1f)
}

// ── Color utilities ────────────────────────────────────────────────────────────
private fun ballColorForSpeed(speedMultiplier: Float): Color = when {
    // Up to 1.5x the ball keeps its base colour. From 1.5 to 2.0 it blends to gold, so 1.75 gives
    // the halfway mix.
    speedMultiplier <= 1.5f -> BallColor
    speedMultiplier <= 2.0f -> {
        val f = (speedMultiplier - 1.5f) / 0.5f
        lerp(BallColor, ComboColor1, f)
    }
    else -> {
        // Above 2.0 it blends gold to red. The fraction is capped at 1, so any speed past 2.8
        // stays fully AiColor.
        val f = ((speedMultiplier - 2.0f) / 0.8f).coerceAtMost(1.0f)
        lerp(ComboColor1, AiColor, f)
    }
}

// ── AI color by difficulty ──────────────────────────────────────────────────────
private fun aiColorForDifficulty(level: Int): Color = when (level) {
    // Any level above 2, and any negative level, gets BossColor.
    0 -> AiColor
    1 -> lerp(AiColor, Color(0xFFFF8C00), 0.4f)
    2 -> Color(0xFFFF8C00)
    else -> BossColor
}

// ── Achievement check ──────────────────────────────────────────────────────────
private fun tryUnlockAchievement(
    achievement: Achievement,
    prefs: SharedPreferences,
    onUnlock: (Achievement) -> Unit
) {
    // The flag is stored before onUnlock runs. apply() updates the in-memory preferences at once,
    // so a repeat call returns early and onUnlock fires only on the first unlock.
    if (!prefs.getBoolean(achievement.key, false)) {
        prefs.edit().putBoolean(achievement.key, true).apply()
        onUnlock(achievement)
    }
}
