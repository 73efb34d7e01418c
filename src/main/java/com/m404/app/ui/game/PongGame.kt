/*
 * Runs a one-player Pong match against a computer paddle as a Jetpack Compose screen, with
 * power-ups and penalties, combos, a super shot, achievements and saved stats. PongGame keeps all
 * game state in remembered Compose state. It advances that state in a coroutine loop that ticks
 * about every 16 ms by the measured elapsed time, then hands every value to drawPongFrame, which
 * the Canvas calls to paint the field and its overlays. Positions and sizes are fractions of the
 * canvas (0..1, y growing downward), with the player near the bottom and the AI near the top. Drag
 * and tap handlers only write a target X or the phase, and the loop moves the paddle toward that
 * target. SharedPreferences hold the tutorial flag, game and win totals, the best streak and one
 * flag per unlocked achievement.
 */
package com.m404.app.ui.game

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import com.m404.app.ui.components.rememberHapticFeedback
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

// This file holds part of the Pong game's top-level declarations: tuning constants,
// the colour palette, and small helpers for bounce simulation, ball colour and achievement unlocking.

private const val ACHIEVEMENT_DISPLAY_MS = 2500f

// ── Constants ────────────────────────────────────────────────────────────
private const val PADDLE_WIDTH = 0.20f
private const val PADDLE_HEIGHT = 0.022f
private const val BALL_RADIUS = 0.014f
/**
 * Speeds are fractions of the field per millisecond: 0.00055 × 1000 ms is about 0.55 of the height
 * per second at speed multiplier 1.
 */
private const val INITIAL_BALL_SPEED = 0.00055f
private const val SPEED_INCREMENT = 0.025f
/**
 * With the loop's ×1.025 per paddle hit, a rally reaches this cap after about 42 hits (1.025^42 ≈
 * 2.82, then clamped to 2.8).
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

/**
 * Background colour, also used to punch the hollow centre of power-up orbs and the slow-ball
 * glyph.
 */
private val BgColor = Color(0xFF050510)
private val PlayerColor = Color(0xFF8B5CF6)
private val PlayerGlow = Color(0xFFA78BFA)
private val AiColor = Color(0xFFFF3B5C)
private val AiGlow = Color(0xFFFF6B8A)
private val BallColor = Color(0xFF00F0FF)
private val BallGlow = Color(0xFF00D4E6)
/**
 * The alpha is kept low so the dashed centre line stays faint behind the ball and paddles.
 */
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
private fun simulateBounceX(startX: Float, dx: Float, time: Float): Float {
    // Folds an unbounded 1-D position back into [0, 1] as if it bounced off walls at exactly 0 and
    // 1, so the AI can predict where the ball will be without stepping through each frame.
    val raw = startX + dx * time
    val cycle = 2.0f
    // Kotlin's % keeps the sign of the dividend, so the second "+ cycle) % cycle" maps negative
    // values into [0, 2). For example, raw -0.3 gives -0.3 % 2 = -0.3, then 1.7.
    val m = ((raw % cycle) + cycle) % cycle
    // The second half of each cycle runs backward: m 1.3 returns 0.7 and m 1.7 returns 0.3, so
    // start 0.8 moved by 0.5 lands at 0.7 after one wall bounce.
    return if (m <= 1.0f) m else 2.0f - m
}

// ── Color utilities ────────────────────────────────────────────────────────────
private fun ballColorForSpeed(speedMultiplier: Float): Color = when {
    speedMultiplier <= 1.5f -> BallColor
    speedMultiplier <= 2.0f -> {
        val f = (speedMultiplier - 1.5f) / 0.5f
        lerp(BallColor, ComboColor1, f)
    }
    else -> {
        // The coerceAtMost keeps f at 1 for multipliers above 2.8, which the speed-boost effect
        // can reach (up to 4.2).
        val f = ((speedMultiplier - 2.0f) / 0.8f).coerceAtMost(1.0f)
        lerp(ComboColor1, AiColor, f)
    }
}

// ── AI color by difficulty ──────────────────────────────────────────────────────
internal fun aiColorForDifficulty(level: Int): Color = when (level) {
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
    // Unlocks happen only once per install. The flag is read first, and apply() updates the
    // in-memory preferences at once even though the disk write is asynchronous, so a second call
    // in the same frame already sees true and does not call onUnlock again.
    if (!prefs.getBoolean(achievement.key, false)) {
        prefs.edit().putBoolean(achievement.key, true).apply()
        onUnlock(achievement)
    }
}

/**
 * These values are the ones the game loop and drawing below actually read. Sizes are fractions of
 * the canvas, and times are in milliseconds.
 */
private val ComboColor3 = Color(0xFFFF8C00)
private val PowerUpColor1 = Color(0xFF69B4FF)

private const val PadWidth = 0.2f
private const val BallRadius = 0.014f
/**
 * The player hit band (0.918 to 0.955) reaches below the drawn paddle, which spans 0.918 to 0.918
 * + 0.022 = 0.94. A ball that sinks slightly into the paddle during one frame's step still
 * registers as a hit.
 */
private const val PadTopY = 0.918f
private const val PadBottomY = 0.955f
/**
 * The AI hit band spans 0.045 to 0.082, and the AI paddle is drawn from 0.06 to 0.082. The ball is
 * only tested here while moving up.
 */
private const val AiPadTopY = 0.045f
private const val AiPadBottomY = 0.082f
/**
 * At the end of every tick the oldest particles (list front) are dropped until at most this many
 * remain.
 */
private const val MaxParticles = 80
private const val WinScore = 5
private const val BallBaseSpeed = 0.00055f
/**
 * Milliseconds between AI retargets, reduced by 25 per difficulty level with a floor of 80. Levels
 * 0 to 3 give 180, 155, 130 and 105 ms.
 */
private const val AiInterval = 180f
/**
 * An orb older than this is removed by the loop. drawPowerUp fades it over the last 2000 ms, so it
 * reaches zero alpha at the same moment.
 */
private const val PowerUpLifespan = 8000f
private const val PowerUpSpawnInterval = 10000f

// ── Database d'exploits ────────────────────────────────────────────────────

val Achievement.description: String
    get() = when (key) {
        "first_win" -> "Gagnez votre première manche"
        "streak_3" -> "Enchaînez 3 victoires consécutives"
        "streak_5" -> "Enchaînez 5 victoires sans faute"
        "perfect" -> "Gagnez sans encaisser un seul but"
        "combo_master" -> "Atteignez un combo de 15 rebonds"
        "malus_survivor" -> "Collectez 3 malus lors d'un même match"
        "super_shot" -> "Libérez un super tir dévastateur"
        else -> ""
    }

/**
 * Picks a Material icon per achievement key. Unknown keys fall back to the trophy icon also used
 * for the first win.
 */
fun Achievement.icon(): ImageVector = when (key) {
    "first_win" -> Icons.Default.EmojiEvents
    "streak_3" -> Icons.Default.Whatshot
    "streak_5" -> Icons.Default.Bolt
    "perfect" -> Icons.Default.Shield
    "combo_master" -> Icons.Default.Shield
    "malus_survivor" -> Icons.Default.SportsEsports
    "super_shot" -> Icons.Default.FlashOn
    else -> Icons.Default.EmojiEvents
}

/**
 * All seven achievements in a fixed display order. The list is public, so any screen that lists
 * achievements depends on this order.
 */
val achievements = listOf(
    Achievement.FIRST_WIN,
    Achievement.STREAK_3,
    Achievement.STREAK_5,
    Achievement.PERFECT,
    Achievement.COMBO_MASTER,
    Achievement.MALUS_SURVIVOR,
    Achievement.SUPER_SHOT
)

/**
 * Linear blend of two colours channel by channel, alpha included. t is clamped first, so 1.4
 * behaves as 1 and -0.2 as 0.
 */
private fun lerpColor(c1: Color, c2: Color, t: Float): Color {
    val clamped = t.coerceIn(0f, 1f)
    return Color(
        red = c1.red + (c2.red - c1.red) * clamped,
        green = c1.green + (c2.green - c1.green) * clamped,
        blue = c1.blue + (c2.blue - c1.blue) * clamped,
        alpha = c1.alpha + (c2.alpha - c1.alpha) * clamped
    )
}

/**
 * Holds every piece of game state as remembered Compose state and runs the simulation in one
 * LaunchedEffect. Input handlers only write playerTargetX, gamePhase and the tutorial flag. The
 * Canvas draws from the current values each time frameCount changes, so simulation and rendering
 * stay in step without any other shared objects.
 */
@Composable
fun PongGame(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // One preferences file holds the tutorial flag, total_games, total_wins, best_streak and every
    // achievement flag. It is looked up once thanks to remember.
    val prefs = remember { context.getSharedPreferences("pong_game", Context.MODE_PRIVATE) }

    val haptic = rememberHapticFeedback()

    // Game time in ms. It advances only while not paused, so power-up ages, star motion and pulses
    // freeze during a pause.
    var timeMs by remember { mutableFloatStateOf(0f) }
    var gamePhase by remember { mutableStateOf(GamePhase.COUNTDOWN) }
    // Bumped once per tick and read inside onDraw. Particles, extra balls and stars live in plain
    // mutable lists that Compose does not observe, so this counter is what forces each redraw.
    var frameCount by remember { mutableIntStateOf(0) }
    var countdownTimer by remember { mutableFloatStateOf(0f) }
    // Counts 3, 2, 1, 0, then -1, one step per 800 ms. Reaching -1 starts play, so a countdown
    // lasts 4 × 800 = 3200 ms.
    var countdownValue by remember { mutableIntStateOf(3) }

    var playerX by remember { mutableFloatStateOf(0.5f) }
    // Holds the paddle position from before this tick's smoothing step.
    var lastPlayerX by remember { mutableFloatStateOf(0.5f) }
    var aiX by remember { mutableFloatStateOf(0.5f) }
    var ballX by remember { mutableFloatStateOf(0.5f) }
    var ballY by remember { mutableFloatStateOf(0.5f) }
    // The last positions of the ball before each move, newest first, capped at 8 entries. Emptied
    // on every point.
    var trail by remember { mutableStateOf(listOf<Offset>()) }

    // Horizontal velocity per ms before the multiplier. ballCurve is added to it while moving, to
    // carry spin from the player's paddle motion.
    var ballDx by remember { mutableFloatStateOf(0.0004f) }
    var ballCurve by remember { mutableFloatStateOf(0f) }
    // Scales both axes of the main ball's motion. Paddle hits raise it, points reset it to 1, and
    // the speed and slow power-ups change it for both sides at once.
    var speedMultiplier by remember { mutableFloatStateOf(1f) }
    var ballDy by remember { mutableFloatStateOf(BallBaseSpeed) }

    var activePowerUp by remember { mutableStateOf<PowerUp?>(null) }
    // Player paddle width as a fraction of the canvas. Power-ups change it, and input clamping
    // uses it so the paddle's edges stay on screen.
    var currentPaddleWidth by remember { mutableFloatStateOf(PadWidth) }
    // Counts paddle hits by either side since the last point. It drives the combo text, the super
    // shot at 10 and the combo achievement at 15.
    var comboCount by remember { mutableIntStateOf(0) }
    var superShotCharged by remember { mutableStateOf(false) }
    // While active, the AI paddle collision is skipped, so the ball goes straight past the AI.
    // Charged stays true until the next point, so the shot fires once per rally.
    var superShotActive by remember { mutableStateOf(false) }
    var aiPaddleWidth by remember { mutableFloatStateOf(PadWidth) }

    // Set to the win streak capped at 3 after each player win. A loss zeroes the streak but leaves
    // this level unchanged.
    var difficultyLevel by remember { mutableIntStateOf(0) }
    var playerScore by remember { mutableIntStateOf(0) }
    var aiScore by remember { mutableIntStateOf(0) }
    // The player holds at most one effect at a time. A new pickup first undoes the previous one
    // through cleanupPlayerEffect.
    var activePowerUpEffect by remember { mutableStateOf<PowerUpType?>(null) }
    var reverseControls by remember { mutableStateOf(false) }
    var invisibleBall by remember { mutableStateOf(false) }
    var playerTargetX by remember { mutableFloatStateOf(0.5f) }

    // ── Power-up IA ──
    var aiActivePowerUpEffect by remember { mutableStateOf<PowerUpType?>(null) }
    // The AI's versions of reverse controls and invisible ball. Confused triples its aiming noise,
    // and blind replaces aiming with a random walk.
    var aiConfused by remember { mutableStateOf(false) }
    var aiBlind by remember { mutableStateOf(false) }

    // ── Particles ──
    val particles = remember { mutableListOf<Particle>() }

    // ── Multi-Ball ──
    val extraBalls = remember { mutableListOf<ExtraBall>() }

    // ── Screen Shake ──
    var screenShakeX by remember { mutableFloatStateOf(0f) }
    var screenShakeY by remember { mutableFloatStateOf(0f) }
    // Score digits pop to 1.6× on a point and ease back toward 1.
    var playerScoreScale by remember { mutableFloatStateOf(1f) }
    var aiScoreScale by remember { mutableFloatStateOf(1f) }

    // ── Combo ──
    var comboScale by remember { mutableFloatStateOf(1f) }

    // ── Malus flash ──
    var malusFlashTimer by remember { mutableFloatStateOf(0f) }

    // ── Paddle Squish ──
    var playerSquish by remember { mutableFloatStateOf(0f) }
    var aiSquish by remember { mutableFloatStateOf(0f) }

    // ── Super Shot ──
    var superShotPulse by remember { mutableFloatStateOf(0f) }

    // ── Achievements ──
    var displayedAchievement by remember { mutableStateOf<Achievement?>(null) }
    // Only one banner shows at a time. Unlocking another while one is visible replaces it and
    // restarts the 2500 ms timer.
    var achievementTimer by remember { mutableFloatStateOf(0f) }
    var lastWinnerIsPlayer by remember { mutableStateOf(true) }
    // Set when the final point is scored, from whether the loser had zero points. The confetti and
    // the PERFECT achievement use it only when the player won.
    var isPerfectWin by remember { mutableStateOf(false) }

    // Shared by SCORED and ROUND_OVER. Each transition into those phases resets it to 0, and
    // ROUND_OVER relies on that to run its stats block exactly once.
    var phaseTimer by remember { mutableFloatStateOf(0f) }
    var aiReactionTimer by remember { mutableFloatStateOf(0f) }
    var aiTargetX by remember { mutableFloatStateOf(0.5f) }
    // Hit flashes start at 1 and decay by 0.005 per ms, so each lasts about 200 ms.
    var playerHitFlash by remember { mutableFloatStateOf(0f) }
    var aiHitFlash by remember { mutableFloatStateOf(0f) }
    // Starts at 5000 instead of 0, so the first orb can appear after 5 s of play instead of 10 s.
    var powerUpSpawnTimer by remember { mutableFloatStateOf(5000f) }
    var powerUpEffectTimer by remember { mutableFloatStateOf(0f) }
    // The full duration of the current effect, kept so the indicator bar can show remaining time
    // as a fraction.
    var activePowerUpMaxDuration by remember { mutableFloatStateOf(5000f) }
    // Counts penalty pickups by the player. It is reset only when a match ends, so it covers all
    // five points.
    var malusCollectedThisMatch by remember { mutableIntStateOf(0) }
    var aiPowerUpEffectTimer by remember { mutableFloatStateOf(0f) }
    var aiPowerUpMaxDuration by remember { mutableFloatStateOf(5000f) }
    // Forty stars built once with random values, so the starfield keeps the same layout across
    // recompositions.
    val stars = remember { mutableListOf<Star>().apply { repeat(40) { add(Star(Random.nextFloat(), Random.nextFloat(), 0.1f + Random.nextFloat() * 0.5f, 0.001f + Random.nextFloat() * 0.003f, 0.5f + Random.nextFloat() * 1.5f)) } } }

    var consecutiveWins by remember { mutableIntStateOf(0) }
    // Recomputed on each recomposition for drawing. The loop compares consecutiveWins directly
    // instead of reading this value.
    val isBossMode = consecutiveWins >= 3
    var isNewRecord by remember { mutableStateOf(false) }
    // True until the player's first touch of any kind, then stored as tutorial_shown so it never
    // shows again.
    var showTutorial by remember { mutableStateOf(!prefs.getBoolean("tutorial_shown", false)) }
    // Only set when pausing from PLAYING, which is the only phase the tap handler allows to pause.
    // Resuming therefore always returns to PLAYING.
    var phaseBeforePause by remember { mutableStateOf(GamePhase.PLAYING) }

    // Remembered so the same callback instance is passed to every tryUnlockAchievement call. It
    // writes through the state delegates, so the banner shows on the next draw.
    val unlockAchievement = remember<(Achievement) -> Unit> {
        { ach ->
            displayedAchievement = ach
            achievementTimer = 2500f
        }
    }

    val textMeasurer = rememberTextMeasurer()

    // Keyed on Unit, so the loop starts once when the composable enters and is cancelled when it
    // leaves. It reads and writes state through the delegates, which always give current values.
    LaunchedEffect(Unit) {
        var lastFrame = System.currentTimeMillis()
        while (true) {
            // Each tick waits about 16 ms. Every speed and decay below is per millisecond and is
            // multiplied by the measured deltaMs, so game speed follows wall time rather than tick
            // count.
            delay(16)
            val now = System.currentTimeMillis()
            val deltaMs = (now - lastFrame).toFloat()
            // lastFrame is updated before the pause check. Time spent paused is discarded instead
            // of arriving as one large delta on resume.
            lastFrame = now

            // While paused only frameCount moves. frameCount is read in onDraw, so
            // the Canvas keeps redrawing.
            if (gamePhase == GamePhase.PAUSED) {
                frameCount++
                continue
            }
            timeMs += deltaMs

            // At a 16 ms tick, 16 × 0.2 = 3.2 is capped to 1, so the paddle reaches its target in
            // a single tick. Only ticks shorter than 5 ms would leave it partway.
            val smoothing = (deltaMs * 0.2f).coerceAtMost(1f)
            val oldPlayerX = playerX
            playerX += (playerTargetX - playerX) * smoothing
            // The paddle's movement this tick. It becomes ball spin on a player hit.
            val playerDx = playerX - oldPlayerX
            lastPlayerX = oldPlayerX

            playerHitFlash = (playerHitFlash - deltaMs * 0.005f).coerceAtLeast(0f)
            aiHitFlash = (aiHitFlash - deltaMs * 0.005f).coerceAtLeast(0f)

            // ── Screen Shake Decay ──
            screenShakeX *= 0.88f
            screenShakeY *= 0.88f
            // Shake below 0.1 px is snapped to zero. A ±7 shake falls under that after about 34
            // ticks at ×0.88 each, about half a second.
            if (abs(screenShakeX) < 0.1f) screenShakeX = 0f
            if (abs(screenShakeY) < 0.1f) screenShakeY = 0f

            // ── Score Bounce Decay ──
            playerScoreScale += (1f - playerScoreScale) * 0.008f * deltaMs
            aiScoreScale += (1f - aiScoreScale) * 0.008f * deltaMs

            // ── Combo Scale Decay ──
            comboScale += (1f - comboScale) * 0.006f * deltaMs

            // ── Malus Flash Decay ──
            if (malusFlashTimer > 0) {
                malusFlashTimer = (malusFlashTimer - deltaMs).coerceAtLeast(0f)
            }

            // ── Paddle Squish Decay ──
            playerSquish *= 0.92f
            aiSquish *= 0.92f
            if (playerSquish < 0.01f) playerSquish = 0f
            if (aiSquish < 0.01f) aiSquish = 0f

            // ── Super Shot Pulse ──
            superShotPulse = (superShotPulse + deltaMs * 0.005f) % (2f * PI.toFloat())

            // ── Achievement Timer ──
            if (achievementTimer > 0) {
                achievementTimer = (achievementTimer - deltaMs).coerceAtLeast(0f)
                // Clearing the achievement when its timer reaches zero removes the banner on the
                // next draw.
                if (achievementTimer <= 0f) displayedAchievement = null
            }

            // Particles move by velocity × deltaMs, fall under a constant downward acceleration
            // and lose 0.0025 life per ms. A life of 1 lasts 400 ms and confetti's 1.5 lasts 600
            // ms. The iterator allows removal while looping.
            val pit = particles.iterator()
            while (pit.hasNext()) {
                val p = pit.next()
                p.x += p.dx * deltaMs
                p.y += p.dy * deltaMs
                p.dy += 0.0000015f * deltaMs
                p.life -= 0.0025f * deltaMs
                if (p.life <= 0f) pit.remove()
            }

            // Extra balls lose 0.0003 life per ms, about 3.3 s at life 1. They flip direction when
            // past an edge and are clamped back inside. This runs in every unpaused phase, not
            // only during play.
            val bit = extraBalls.iterator()
            while (bit.hasNext()) {
                val b = bit.next()
                b.x += b.dx * deltaMs
                b.y += b.dy * deltaMs
                b.life -= 0.0003f * deltaMs
                if (b.x < 0f || b.x > 1f) b.dx = -b.dx
                if (b.y < 0f || b.y > 1f) b.dy = -b.dy
                b.x = b.x.coerceIn(0f, 1f)
                b.y = b.y.coerceIn(0f, 1f)
                if (b.life <= 0f) bit.remove()
            }

            when (gamePhase) {
                GamePhase.COUNTDOWN -> {
                    countdownTimer += deltaMs
                    // Each 800 ms step lowers countdownValue. The step that reaches -1 switches to
                    // PLAYING in the same tick.
                    if (countdownTimer >= 800f) {
                        countdownTimer = 0f
                        countdownValue--
                        if (countdownValue < 0) {
                            gamePhase = GamePhase.PLAYING
                        }
                    }
                    // The AI drifts back to centre at 0.003 × deltaMs of the gap per tick, about
                    // 5% per 16 ms.
                    aiX += (0.5f - aiX) * 0.003f * deltaMs
                }

                GamePhase.PLAYING -> {
                    // Records the position before this tick's move, so the trail always lags the
                    // drawn ball.
                    trail = listOf(Offset(ballX, ballY)).plus(trail).take(8)

                    ballX += (ballDx + ballCurve) * deltaMs * speedMultiplier
                    ballY += ballDy * deltaMs * speedMultiplier

                    // The spin decays by 0.002 per ms, giving ×0.968 at 16 ms. The 0.9 floor caps
                    // the loss at 10% per tick when a tick runs long.
                    ballCurve *= (1f - deltaMs * 0.002f).coerceAtLeast(0.9f)

                    // ── Power-Up Magnétique ──
                    if (activePowerUp != null) {
                        val pu = activePowerUp!!
                        val dist = kotlin.math.hypot(ballX - pu.x, ballY - pu.y)
                        // Inside radius 0.12 the orb pulls the ball toward itself, with a force
                        // falling linearly to zero at the edge. The 0.001 lower bound avoids
                        // dividing by a near-zero distance. At distance 0.06 and 16 ms: (1 − 0.5)
                        // × 0.00003 × 16 = 0.00024 added toward the orb.
                        if (dist < 0.12f && dist > 0.001f) {
                            val force = (1f - dist / 0.12f) * 0.00003f * deltaMs
                            ballDx += (pu.x - ballX) / dist * force
                            ballDy += (pu.y - ballY) / dist * force
                        }
                    }

                    // Wall hits push the ball back to exactly one radius from the edge and force
                    // the horizontal velocity inward. Flipping the sign alone could leave it stuck
                    // outside across several ticks.
                    if (ballX - BallRadius <= 0f) {
                        ballX = BallRadius
                        ballDx = ballDx.absoluteValue
                        repeat(6) {
                            particles.add(Particle(0f, ballY, Random.nextFloat() * 0.002f + 0.0005f, (Random.nextFloat() - 0.5f) * 0.002f, 1f, 1f, Random.nextFloat() * 0.004f + 0.001f, if (Random.nextFloat() > 0.5f) ballColorForSpeed(speedMultiplier) else Color.White))
                        }
                    } else if (ballX + BallRadius >= 1f) {
                        ballX = 1f - BallRadius
                        ballDx = -ballDx.absoluteValue
                        repeat(6) {
                            particles.add(Particle(1f, ballY, -(Random.nextFloat() * 0.002f + 0.0005f), (Random.nextFloat() - 0.5f) * 0.002f, 1f, 1f, Random.nextFloat() * 0.004f + 0.001f, if (Random.nextFloat() > 0.5f) ballColorForSpeed(speedMultiplier) else Color.White))
                        }
                    }

                    // Player hits are tested only while the ball moves down with its bottom edge
                    // inside the paddle band. The horizontal test uses the ball's centre against
                    // the paddle's extent.
                    if (ballDy > 0 && ballY + BallRadius >= PadTopY && ballY + BallRadius <= PadBottomY) {
                        val paddleLeft = playerX - currentPaddleWidth / 2
                        val paddleRight = playerX + currentPaddleWidth / 2
                        if (ballX >= paddleLeft && ballX <= paddleRight) {
                            // 0.904 = 0.918 − 0.014, which puts the ball's bottom edge on the
                            // paddle's top so it cannot trigger again next tick.
                            ballY = 0.904f
                            ballDy = -ballDy.absoluteValue
                            val hitRelative = (ballX - paddleLeft) / currentPaddleWidth
                            val maxDx = 0.0012f
                            // Where the ball lands on the paddle sets the return angle. The centre
                            // gives dx 0, the edges give ±0.0006, and a quarter from the left
                            // gives (0.25 − 0.5) × 0.0012 = -0.0003.
                            ballDx = (hitRelative - 0.5f) * maxDx
                            // Paddle motion adds spin: a paddle moving 0.05 of the width this tick
                            // adds a curve of 0.001.
                            ballCurve = playerDx * 0.02f
                            // Each hit raises speed by 2.5%, capped at 2.8 (for example 1.0 to
                            // 1.025 to about 1.051).
                            speedMultiplier = (speedMultiplier * 1.025f).coerceAtMost(2.8f)
                            playerHitFlash = 1f
                            playerSquish = 1f
                            comboCount++
                            comboScale = 1.5f
                            haptic.performClick()
                            // comboCount counts both sides' hits, so the super shot arms after 10
                            // hits in one rally. Setting active at once makes the very next AI
                            // pass go through.
                            if (comboCount >= 10 && !superShotCharged) {
                                superShotCharged = true
                                superShotActive = true
                            }
                            if (comboCount >= 15) {
                                tryUnlockAchievement(Achievement.COMBO_MASTER, prefs, unlockAchievement)
                            }
                            repeat(12) {
                                particles.add(Particle(ballX, ballY, (Random.nextFloat() - 0.5f) * 0.003f, -Random.nextFloat() * 0.002f - 0.0005f, 1f, 1f, Random.nextFloat() * 0.005f + 0.002f, if (superShotActive) SuperShotColor else if (Random.nextFloat() > 0.3f) PlayerColor else Color.White))
                            }
                        }
                    }

                    // The AI check mirrors the player's but is skipped during a super shot. The AI
                    // adds no spin of its own, and any existing curve keeps decaying.
                    if (!superShotActive && ballDy < 0 && ballY - BallRadius <= AiPadBottomY && ballY - BallRadius >= AiPadTopY) {
                        val aiPaddleLeft = aiX - aiPaddleWidth / 2
                        val aiPaddleRight = aiX + aiPaddleWidth / 2
                        if (ballX >= aiPaddleLeft && ballX <= aiPaddleRight) {
                            // 0.096 = 0.082 + 0.014, placing the ball's top edge just below the AI
                            // hit band.
                            ballY = 0.096f
                            ballDy = ballDy.absoluteValue
                            val aiHitRelative = (ballX - aiPaddleLeft) / aiPaddleWidth
                            ballDx = (aiHitRelative - 0.5f) * 0.0012f
                            speedMultiplier = (speedMultiplier * 1.025f).coerceAtMost(2.8f)
                            aiHitFlash = 1f
                            aiSquish = 1f
                            comboCount++
                            comboScale = 1.5f
                            haptic.performClick()
                            repeat(12) {
                                particles.add(Particle(ballX, ballY, (Random.nextFloat() - 0.5f) * 0.003f, Random.nextFloat() * 0.002f + 0.0005f, 1f, 1f, Random.nextFloat() * 0.005f + 0.002f, if (Random.nextFloat() > 0.3f) aiColorForDifficulty(difficultyLevel) else Color.White))
                            }
                        }
                    }

                    // The ball must pass 1.05, beyond the visible bottom, before the AI scores, so
                    // it visibly leaves the field first.
                    if (ballY > 1.05f) {
                        aiScore++
                        aiScoreScale = 1.6f
                        comboCount = 0; superShotCharged = false; superShotActive = false
                        screenShakeX = (Random.nextFloat() - 0.5f) * 14f
                        screenShakeY = (Random.nextFloat() - 0.5f) * 10f
                        haptic.performLongPress()
                        repeat(25) {
                            val angle = Random.nextFloat() * 2f * PI.toFloat()
                            val speed = Random.nextFloat() * 0.003f + 0.001f
                            particles.add(
                                Particle(ballX, 1f, cos(angle.toDouble()).toFloat() * speed, sin(angle.toDouble()).toFloat() * speed - 0.001f, 1f, 1f, Random.nextFloat() * 0.006f + 0.003f, listOf(AiColor, ComboColor1, PowerUpMultiColor, BallColor).random())
                            )
                        }
                        // The new serve has dx within ±0.0003. After an AI point, ballDy is
                        // negative, so the serve goes toward the AI.
                        val newDir = (Random.nextFloat() - 0.5f) * 0.0006f
                        ballX = 0.5f; ballY = 0.5f; ballDx = newDir; ballDy = -BallBaseSpeed
                        speedMultiplier = 1f; ballCurve = 0f; trail = emptyList()
                        // A point clears every player and AI effect and removes the orb. The reset
                        // below repeats this state for the opposite scorer.
                        activePowerUp = null; activePowerUpEffect = null; currentPaddleWidth = PadWidth
                        reverseControls = false; invisibleBall = false; malusFlashTimer = 0f
                        aiPaddleWidth = PadWidth
                        aiActivePowerUpEffect = null; aiConfused = false; aiBlind = false
                        extraBalls.clear()
                        // The match ends at WinScore points. isPerfectWin is recorded here for the
                        // loser's score, and ROUND_OVER decides whether it counts.
                        if (aiScore >= WinScore) {
                            lastWinnerIsPlayer = false
                            isPerfectWin = playerScore == 0
                            gamePhase = GamePhase.ROUND_OVER; phaseTimer = 0f
                        } else {
                            gamePhase = GamePhase.SCORED; phaseTimer = 0f
                        }
                    } else if (ballY < -0.05f) {
                        playerScore++
                        playerScoreScale = 1.6f
                        comboCount = 0
                        if (superShotActive) {
                            superShotActive = false
                            tryUnlockAchievement(Achievement.SUPER_SHOT, prefs, unlockAchievement)
                        }
                        superShotCharged = false
                        screenShakeX = (Random.nextFloat() - 0.5f) * 14f
                        screenShakeY = (Random.nextFloat() - 0.5f) * 10f
                        haptic.performLongPress()
                        repeat(25) {
                            val angle = Random.nextFloat() * 2f * PI.toFloat()
                            val speed = Random.nextFloat() * 0.003f + 0.001f
                            particles.add(
                                Particle(ballX, 0f, cos(angle.toDouble()).toFloat() * speed, sin(angle.toDouble()).toFloat() * speed + 0.001f, 1f, 1f, Random.nextFloat() * 0.006f + 0.003f, listOf(PlayerColor, ComboColor1, BallColor, GoColor).random())
                            )
                        }
                        val newDir = (Random.nextFloat() - 0.5f) * 0.0006f
                        // After a player point the serve heads toward the player (positive
                        // ballDy).
                        ballX = 0.5f; ballY = 0.5f; ballDx = newDir; ballDy = BallBaseSpeed
                        speedMultiplier = 1f; ballCurve = 0f; trail = emptyList()
                        activePowerUp = null; activePowerUpEffect = null; currentPaddleWidth = PadWidth
                        reverseControls = false; invisibleBall = false; malusFlashTimer = 0f
                        aiPaddleWidth = PadWidth
                        aiActivePowerUpEffect = null; aiConfused = false; aiBlind = false
                        extraBalls.clear()
                        if (playerScore >= WinScore) {
                            lastWinnerIsPlayer = true
                            isPerfectWin = aiScore == 0
                            gamePhase = GamePhase.ROUND_OVER; phaseTimer = 0f
                        } else {
                            gamePhase = GamePhase.SCORED; phaseTimer = 0f
                        }
                    }

                    aiReactionTimer += deltaMs
                    // The AI reconsiders its target only every effectiveInterval ms, which gives
                    // it a reaction delay. Between retargets it keeps chasing the old target.
                    val effectiveInterval = (AiInterval - difficultyLevel * 25f).coerceAtLeast(80f)
                    if (aiReactionTimer >= effectiveInterval) {
                        aiReactionTimer = 0f
                        if (aiBlind) {
                            // A blind AI wanders by up to ±0.075 per retarget, kept between 0.1
                            // and 0.9, ignoring the ball entirely.
                            aiTargetX = (aiTargetX + (Random.nextFloat() - 0.5f) * 0.15f).coerceIn(0.1f, 0.9f)
                        } else if (ballDy < 0) {
                            // Time until the ball reaches the AI line at 0.08. For ballY 0.5,
                            // ballDy -0.00055 and multiplier 1 this is about 764 ms. A dx of
                            // 0.0003 then moves the prediction 0.229 sideways before any wall
                            // folding.
                            val timeToReachAi = (ballY - 0.08f) / (-ballDy * speedMultiplier)
                            val bounceSpeedDx = (ballDx + ballCurve) * speedMultiplier
                            val predicted = simulateBounceX(ballX, bounceSpeedDx, timeToReachAi)
                            // Aiming noise shrinks with combo and difficulty. Combo 0 at level 0
                            // gives 0.08 (±0.04). Combo 5 at level 3 gives 0.08 / 2.5 / 1.9 ≈
                            // 0.017.
                            val baseImperfection = 0.08f / (1f + comboCount * 0.3f) / (1f + difficultyLevel * 0.3f)
                            val confusion = if (aiConfused) 3f else 1f
                            val noise = (Random.nextFloat() - 0.5f) * baseImperfection * confusion
                            // When the AI trails on points, its target keeps 15% of its current
                            // position. Predicted 0.7 with aiX 0.3 gives 0.7 × 0.85 + 0.3 × 0.15 =
                            // 0.64.
                            val trackWeight = if (playerScore >= aiScore) 1f else 0.85f
                            aiTargetX = (predicted + noise) * trackWeight + aiX * (1f - trackWeight)
                            // Clamped by half the AI's current width so the whole paddle stays on
                            // screen.
                            aiTargetX = aiTargetX.coerceIn(aiPaddleWidth / 2f, 1f - aiPaddleWidth / 2f)
                        } else {
                            // While the ball moves toward the player, the AI returns to centre.
                            aiTargetX = 0.5f
                        }
                    }
                    val ballSpeedFactor = speedMultiplier * 0.15f
                    // Read the state directly: the effect keeps running with its first captured values
                    val aiMaxSpeed = (0.0035f * (1f + ballSpeedFactor) * (1f + difficultyLevel * 0.12f)) * (if (consecutiveWins >= 3) 1.4f else 1f)
                    val diff = aiTargetX - aiX
                    // The AI's maximum speed per ms is 0.0035 × (1 + 0.15 × multiplier) × (1 +
                    // 0.12 × level), ×1.4 in boss mode. At multiplier 1 and level 0 that is about
                    // 0.004 per ms, or 0.064 of the width per 16 ms tick. The step toward the
                    // target is clamped to that.
                    aiX += diff.coerceIn(-aiMaxSpeed * deltaMs, aiMaxSpeed * deltaMs)

                    // ── Power-Up Timeout ──
                    if (activePowerUp != null) {
                        // Orb age is measured in game time, so pauses do not count toward the 8000
                        // ms lifespan.
                        val age = timeMs - activePowerUp!!.spawnTimeMs
                        if (age >= PowerUpLifespan) {
                            activePowerUp = null
                        }
                    }

                    // ── Power-Up Spawn ──
                    powerUpSpawnTimer += deltaMs
                    // Spawns only when no orb exists and neither side has an effect. The timer
                    // keeps accumulating while blocked, so an orb appears on the first tick after
                    // everything clears.
                    if (powerUpSpawnTimer >= PowerUpSpawnInterval && activePowerUp == null && activePowerUpEffect == null && aiActivePowerUpEffect == null) {
                        powerUpSpawnTimer = 0f
                        // Orbs appear in the middle band of the field (x 0.2 to 0.8, y 0.35 to
                        // 0.65), with a type chosen uniformly from all PowerUpType entries.
                        activePowerUp = PowerUp(
                            x = 0.2f + Random.nextFloat() * 0.6f,
                            y = 0.35f + Random.nextFloat() * 0.3f,
                            type = PowerUpType.entries.random(),
                            spawnTimeMs = timeMs
                        )
                    }

                    // ── Power-Up Collection ──
                    if (activePowerUp != null) {
                        val pu = activePowerUp!!
                        val dist = kotlin.math.hypot(ballX - pu.x, ballY - pu.y)
                        // Pickup happens when the ball's centre comes within 0.035 of the orb.
                        if (dist < 0.035f) {
                            // Balle descendante : l'effet va au joueur, sinon à l'IA
                            val through = ballDy > 0f

                            activePowerUp = null
                            haptic.performClick()

                            if (through) {
                                // The previous player effect is undone before the new one is
                                // applied. Otherwise a BIG_PADDLE replaced by REVERSE_CONTROLS
                                // would keep the wide paddle after the timer ends.
                                cleanupPlayerEffect(
                                    activePowerUpEffect,
                                    { currentPaddleWidth = PadWidth },
                                    { speedMultiplier = (speedMultiplier / 1.8f).coerceAtLeast(1f) },
                                    { reverseControls = false },
                                    { invisibleBall = false }
                                )
                                activePowerUpEffect = pu.type
                                powerUpEffectTimer = pu.type.duration()
                                activePowerUpMaxDuration = pu.type.duration()
                                // Achievement : survie aux malus
                                if (!pu.type.isBonus) {
                                    haptic.performLongPress()
                                    malusFlashTimer = 300f
                                    malusCollectedThisMatch++
                                }
                                applyPlayerEffect(
                                    pu.type,
                                    ballX,
                                    ballY,
                                    { currentPaddleWidth = it },
                                    { speedMultiplier = it },
                                    { reverseControls = it },
                                    { invisibleBall = it },
                                    extraBalls,
                                    speedMultiplier
                                )
                            } else {
                                // An AI pickup goes through the same undo-then-apply steps with
                                // the AI's own state. There is no flash or penalty count.
                                cleanupAiEffect(
                                    aiActivePowerUpEffect,
                                    { aiPaddleWidth = PadWidth },
                                    { speedMultiplier = (speedMultiplier / 1.8f).coerceAtLeast(1f) },
                                    { aiConfused = false },
                                    { aiBlind = false }
                                )
                                aiActivePowerUpEffect = pu.type
                                aiPowerUpEffectTimer = pu.type.duration()
                                aiPowerUpMaxDuration = pu.type.duration()
                                applyAiEffect(
                                    pu.type,
                                    ballX,
                                    ballY,
                                    { aiPaddleWidth = it },
                                    { speedMultiplier = it },
                                    { aiConfused = it },
                                    { aiBlind = it },
                                    extraBalls,
                                    speedMultiplier
                                )
                            }
                            // A burst of 8 particles in the orb's colour marks the pickup point.
                            repeat(8) {
                                val angle = Random.nextFloat() * 2f * PI.toFloat()
                                particles.add(
                                    Particle(pu.x, pu.y, cos(angle.toDouble()).toFloat() * 0.002f, sin(angle.toDouble()).toFloat() * 0.002f, 1f, 1f, 0.004f, pu.type.color())
                                )
                            }
                        }
                    }

                    // ── Player Status Timer ──
                    if (activePowerUpEffect != null) {
                        powerUpEffectTimer -= deltaMs
                        if (powerUpEffectTimer <= 0f) {
                            // SPEED_BOOST is undone by dividing by 1.8 with a floor of 1.
                            // SLOW_BALL and MULTI_BALL fall to the empty branch, so a halved speed
                            // recovers only through paddle hits or the reset on a point.
                            cleanupPlayerEffect(
                                activePowerUpEffect,
                                { currentPaddleWidth = PadWidth },
                                { speedMultiplier = (speedMultiplier / 1.8f).coerceAtLeast(1f) },
                                { reverseControls = false },
                                { invisibleBall = false }
                            )
                            activePowerUpEffect = null
                        }
                    }

                    // ── AI Status Timer ──
                    if (aiActivePowerUpEffect != null) {
                        aiPowerUpEffectTimer -= deltaMs
                        if (aiPowerUpEffectTimer <= 0f) {
                            cleanupAiEffect(
                                aiActivePowerUpEffect,
                                { aiPaddleWidth = PadWidth },
                                { speedMultiplier = (speedMultiplier / 1.8f).coerceAtLeast(1f) },
                                { aiConfused = false },
                                { aiBlind = false }
                            )
                            aiActivePowerUpEffect = null
                        }
                    }
                }

                // After a point, the game waits 1200 ms with the AI drifting to centre, then
                // restarts the 3-2-1 countdown.
                GamePhase.SCORED -> {
                    phaseTimer += deltaMs
                    aiX += (0.5f - aiX) * 0.002f * deltaMs
                    if (phaseTimer >= 1200f) {
                        gamePhase = GamePhase.COUNTDOWN; countdownValue = 3; countdownTimer = 0f
                    }
                }

                GamePhase.ROUND_OVER -> {
                    phaseTimer += deltaMs
                    // ── Perfect Confetti Burst ──
                    if (isPerfectWin && lastWinnerIsPlayer && phaseTimer < 50f + deltaMs) {
                        repeat(60) {
                            val angle = Random.nextFloat() * 2f * PI.toFloat()
                            val speed = Random.nextFloat() * 0.004f + 0.001f
                            val hue = Random.nextFloat()
                            val color = Color.hsl(hue * 360f, 1f, 0.6f)
                            particles.add(
                                Particle(0.5f, 0.5f, cos(angle.toDouble()).toFloat() * speed, sin(angle.toDouble()).toFloat() * speed, 1.5f, 1.5f, Random.nextFloat() * 0.006f + 0.003f, color)
                            )
                        }
                    }
                    // phaseTimer was reset to 0 on entry and has grown by exactly one deltaMs, so
                    // this block runs once per finished match.
                    if (phaseTimer <= deltaMs) {
                        // ── Stats tracking ──
                        val totalGames = prefs.getInt("total_games", 0) + 1
                        // The totals are gathered in one editor and written with a single apply at
                        // the end.
                        val editor = prefs.edit().putInt("total_games", totalGames)
                        if (lastWinnerIsPlayer) {
                            consecutiveWins++
                            difficultyLevel = (consecutiveWins).coerceAtMost(3)
                            editor.putInt("total_wins", prefs.getInt("total_wins", 0) + 1)
                            val bestStreak = prefs.getInt("best_streak", 0)
                            // A new best streak is stored at once and flagged for the round-over
                            // screen. Equalling the old best does not count.
                            if (consecutiveWins > bestStreak) {
                                editor.putInt("best_streak", consecutiveWins)
                                isNewRecord = true
                            } else {
                                isNewRecord = false
                            }
                            // ── Déclenchements ──
                            tryUnlockAchievement(Achievement.FIRST_WIN, prefs, unlockAchievement)
                            if (consecutiveWins >= 3) tryUnlockAchievement(Achievement.STREAK_3, prefs, unlockAchievement)
                            if (consecutiveWins >= 5) tryUnlockAchievement(Achievement.STREAK_5, prefs, unlockAchievement)
                            if (isPerfectWin) tryUnlockAchievement(Achievement.PERFECT, prefs, unlockAchievement)
                            if (malusCollectedThisMatch >= 3) tryUnlockAchievement(Achievement.MALUS_SURVIVOR, prefs, unlockAchievement)
                        } else {
                            consecutiveWins = 0
                            isNewRecord = false
                        }
                        editor.apply()
                    }
                    // After 4000 ms the whole match resets, including particles and extra balls,
                    // with the serve toward the player. The streak and difficulty carry over.
                    if (phaseTimer >= 4000f) {
                        playerScore = 0; aiScore = 0; malusCollectedThisMatch = 0
                        val newDir = (Random.nextFloat() - 0.5f) * 0.0006f
                        ballX = 0.5f; ballY = 0.5f; ballDx = newDir; ballDy = BallBaseSpeed
                        speedMultiplier = 1f; ballCurve = 0f; trail = emptyList()
                        comboCount = 0; particles.clear(); extraBalls.clear()
                        superShotCharged = false; superShotActive = false; activePowerUp = null
                        activePowerUpEffect = null; currentPaddleWidth = PadWidth
                        reverseControls = false; invisibleBall = false; malusFlashTimer = 0f
                        aiPaddleWidth = PadWidth
                        aiActivePowerUpEffect = null; aiConfused = false; aiBlind = false
                        gamePhase = GamePhase.COUNTDOWN; countdownValue = 3; countdownTimer = 0f
                    }
                }

                // Never reached, because the early continue handles PAUSED. The branch keeps the
                // when covering every phase.
                GamePhase.PAUSED -> { /* frozen */ }
            }

            // Removing from the front drops the oldest particles first.
            while (particles.size > MaxParticles) particles.removeAt(0)
            frameCount++
        }
    }

    // Both pointerInput blocks are keyed on Unit, so their handlers are installed once. They read
    // state through the delegates and see current values.
    Canvas(
        modifier = modifier
            .pointerInput(Unit) {
                // Dragging sets the target from the finger's X as a fraction of the canvas width.
                // With reverse controls it is mirrored, so a finger at 0.3 targets 0.7.
                detectDragGestures { change, _ ->
                    change.consume()
                    if (showTutorial) {
                        showTutorial = false
                        prefs.edit().putBoolean("tutorial_shown", true).apply()
                    }
                    // Drags are ignored while paused or on the round-over screen. Any drag still
                    // dismisses the tutorial first.
                    if (gamePhase == GamePhase.PAUSED || gamePhase == GamePhase.ROUND_OVER) return@detectDragGestures
                    val fx = change.position.x / size.width.toFloat()
                    val rawX = if (reverseControls) 1f - fx else fx
                    // With the normal 0.2 width the target stays between 0.1 and 0.9.
                    playerTargetX = rawX.coerceIn(currentPaddleWidth / 2f, 1f - currentPaddleWidth / 2f)
                }
            }
            .pointerInput(Unit) {
                detectTapGestures { offset ->
                    if (showTutorial) {
                        showTutorial = false
                        prefs.edit().putBoolean("tutorial_shown", true).apply()
                    }
                    val w = size.width.toFloat()
                    val h = size.height.toFloat()
                    val fx = offset.x / w
                    val fy = offset.y / h
                    // The pause hit area is the top-right corner (x above 85%, y under 8%), which
                    // contains the pause glyph drawn at 92% and 4%. It works only during PLAYING,
                    // so a corner tap in other phases moves the paddle instead.
                    if (fx > 0.85f && fy < 0.08f && gamePhase == GamePhase.PLAYING) {
                        phaseBeforePause = gamePhase
                        gamePhase = GamePhase.PAUSED
                    } else if (gamePhase == GamePhase.PAUSED) {
                        // While paused, a tap anywhere resumes.
                        gamePhase = phaseBeforePause
                    } else if (gamePhase == GamePhase.ROUND_OVER) {
                        // do nothing
                    } else {
                        val rawX = if (reverseControls) 1f - fx else fx
                        playerTargetX = rawX.coerceIn(currentPaddleWidth / 2f, 1f - currentPaddleWidth / 2f)
                    }
                }
            },
        onDraw = {
            drawPongFrame(
                this, frameCount, screenShakeX, screenShakeY, stars, textMeasurer, isBossMode, extraBalls, particles,
                prefs, timeMs, aiScore, playerScore, aiScoreScale, playerScoreScale, difficultyLevel, aiX, aiHitFlash,
                aiPaddleWidth, aiSquish, playerX, playerHitFlash, currentPaddleWidth, playerSquish, activePowerUp,
                invisibleBall, speedMultiplier, superShotActive, gamePhase, ballX, ballY, trail, ballDx, ballDy,
                countdownValue, comboCount, comboScale, superShotCharged, superShotPulse, activePowerUpEffect,
                powerUpEffectTimer, activePowerUpMaxDuration, aiActivePowerUpEffect, aiPowerUpEffectTimer,
                aiPowerUpMaxDuration, malusFlashTimer, showTutorial, displayedAchievement, achievementTimer,
                countdownTimer, lastWinnerIsPlayer, phaseTimer, isPerfectWin, isNewRecord, consecutiveWins
            )
        }
    )
}

// Paints one frame of the playing field and its overlays, offset by the current screen shake.
private fun drawPongFrame(
    canvas: DrawScope,
    frameTick: Int,
    shakeX: Float,
    shakeY: Float,
    stars: List<Star>,
    textMeasurer: TextMeasurer,
    isBossMode: Boolean,
    extraBalls: List<ExtraBall>,
    particles: List<Particle>,
    preferences: SharedPreferences,
    timeMs: Float,
    aiScore: Int,
    playerScore: Int,
    aiScale: Float,
    playerScale: Float,
    difficultyLevel: Int,
    aiCenterX: Float,
    aiHitFlash: Float,
    aiPaddleWidth: Float,
    aiSquish: Float,
    playerCenterX: Float,
    playerHitFlash: Float,
    playerPaddleWidth: Float,
    playerSquish: Float,
    powerUpState: PowerUp?,
    slowMotionState: Boolean,
    ballSpeed: Float,
    superShotActiveState: Boolean,
    phaseState: GamePhase,
    ballX: Float,
    ballY: Float,
    trailState: List<Offset>,
    trailWidth: Float,
    trailSpread: Float,
    countdownValue: Int,
    comboCount: Int,
    comboScale: Float,
    superShotReadyState: Boolean,
    superShotPulse: Float,
    activeEffectState: PowerUpType?,
    activeRemainingMs: Float,
    activeDurationMs: Float,
    secondaryEffectState: PowerUpType?,
    secondaryRemainingMs: Float,
    secondaryDurationMs: Float,
    malusFlashMs: Float,
    showTutorialState: Boolean,
    achievementState: Achievement?,
    achievementMs: Float,
    countdownMs: Float,
    playerWonState: Boolean,
    roundOverMs: Float,
    isPerfectState: Boolean,
    isNewRecordState: Boolean,
    streak: Int
) {
    // Read so the canvas is redrawn on every frame tick
    frameTick
    // Arguments are positional and match PongGame's call: slowMotionState receives invisibleBall,
    // trailWidth and trailSpread receive ballDx and ballDy, and the secondary effect is the AI's.
    // The shake offsets are in pixels.
    val shakeOffsetX = shakeX
    val shakeOffsetY = shakeY
    // The shake moves the shared draw transform. The finally block translates back even if drawing
    // throws, so later drawing is not shifted.
    canvas.drawContext.transform.translate(shakeOffsetX, shakeOffsetY)
    try {
        // The opaque full-size rectangle covers the previous frame before anything else is
        // painted.
        canvas.drawRect(color = BgColor)
        canvas.drawStars(stars, timeMs)
        canvas.drawCenterLine()
        canvas.drawScoreDisplay(
            textMeasurer,
            aiScore, playerScore,
            aiScale, playerScale,
            difficultyLevel,
            isBossMode
        )
        // Boss mode overrides the difficulty colour for both the paddle and its glow.
        val aiColor = if (isBossMode) BossColor else aiColorForDifficulty(difficultyLevel)
        val aiGlow = if (isBossMode) BossColor.copy(alpha = 0.7f) else AiGlow
        // The second argument is the paddle's top edge: 0.06 for the AI and 0.918 for the player,
        // matching the loop's hit bands.
        canvas.drawPaddle(
            aiCenterX, 0.06f, aiColor, aiGlow,
            aiHitFlash, aiPaddleWidth, aiSquish
        )
        canvas.drawPaddle(
            playerCenterX, 0.918f, PlayerColor, PlayerGlow,
            playerHitFlash, playerPaddleWidth, playerSquish
        )
        val currentPowerUp = powerUpState
        if (currentPowerUp != null) {
            canvas.drawPowerUp(currentPowerUp, timeMs)
        }
        // While the ball is invisible, both the main ball and the extra balls drop to 6% of their
        // normal alpha.
        val slowFactor = if (slowMotionState) 0.06f else 1f
        for (eball in extraBalls) {
            // Extra balls fade with their remaining life and are drawn at 80% of the main ball's
            // radius, in the speed colour.
            val alpha = eball.life.coerceIn(0f, 1f) * 0.6f * slowFactor
            val radius = canvas.size.width * 0.014f * 0.8f
            val ballColor = ballColorForSpeed(ballSpeed)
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
        // During a super shot the ball is gold whatever its speed.
        val ballColor = if (superShotActiveState) SuperShotColor
        else ballColorForSpeed(ballSpeed)
        // The live ball with its trail is drawn during play and right after a point. While paused
        // nothing is drawn beneath the overlay. Other phases, such as the countdown and round
        // over, show a dim ball at the centre.
        when {
            phaseState == GamePhase.PLAYING ||
                phaseState == GamePhase.SCORED -> {
                val alpha = if (slowMotionState) slowFactor else 1f
                canvas.drawBallWithTrail(
                    ballX, ballY,
                    trailState, ballSpeed,
                    trailWidth, trailSpread,
                    alpha, ballColor
                )
            }
            phaseState == GamePhase.COUNTDOWN &&
                countdownValue < 0 -> {
                canvas.drawBallWithTrail(
                    ballX, ballY,
                    trailState, 1f, 0f, 0f, 1f, BallColor
                )
            }
            phaseState == GamePhase.PAUSED -> { }
            else -> {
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
        canvas.drawParticles(particles)
        // Combo text appears from the third consecutive hit of the rally and only during play.
        if (comboCount >= 3 && phaseState == GamePhase.PLAYING) {
            canvas.drawCombo(textMeasurer, comboCount, comboScale)
        }
        if (superShotReadyState && phaseState == GamePhase.PLAYING) {
            canvas.drawSuperShotIndicator(textMeasurer, superShotPulse)
        }
        // The player's effect bar sits near the bottom (96% of height) and the AI's near the top
        // (4%).
        activeEffectState?.let { effect ->
            canvas.drawPowerUpIndicator(
                effect,
                activeRemainingMs,
                activeDurationMs,
                0.96f, textMeasurer
            )
        }
        secondaryEffectState?.let { effect ->
            canvas.drawPowerUpIndicator(
                effect,
                secondaryRemainingMs,
                secondaryDurationMs,
                0.04f, textMeasurer
            )
        }
        if (malusFlashMs > 0f) {
            // The flash starts at 30% alpha at 300 ms and fades linearly to 0. A 150 ms remainder
            // gives 15%.
            val flashAlpha = (malusFlashMs / 300f * 0.3f).coerceIn(0f, 0.3f)
            canvas.drawRect(color = MalusFlashColor.copy(alpha = flashAlpha))
        }
        if (phaseState == GamePhase.PLAYING) {
            canvas.drawPauseButton(timeMs)
        }
        if (showTutorialState &&
            (phaseState == GamePhase.COUNTDOWN ||
                phaseState == GamePhase.PLAYING)) {
            canvas.drawTutorial(textMeasurer)
        }
        achievementState?.let { achievement ->
            val progress = 1f - achievementMs / 2500f
            canvas.drawAchievementBanner(textMeasurer, achievement, progress)
        }
        if (phaseState == GamePhase.COUNTDOWN) {
            // Progress through the current 800 ms countdown step, from 0 to 1.
            val progress = countdownMs / 800f
            canvas.drawCountdown(textMeasurer, countdownValue, progress)
        }
        if (phaseState == GamePhase.ROUND_OVER) {
            // The best streak is read from preferences on every round-over frame, after the loop's
            // apply has updated it.
            val bestStreak = preferences.getInt("best_streak", 0)
            val roundProgress = roundOverMs / 4000f
            canvas.drawRoundOver(
                textMeasurer,
                playerWonState,
                roundProgress, isPerfectState,
                isNewRecordState,
                streak,
                bestStreak
            )
        }
        if (phaseState == GamePhase.PAUSED) {
            canvas.drawPauseOverlay(textMeasurer)
        }
    } finally {
        canvas.drawContext.transform.translate(-shakeOffsetX, -shakeOffsetY)
    }
}

/**
 * Runs the ten reset callbacks in a fixed order: the orb and the player's state first, then the
 * AI's.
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

private fun DrawScope.drawStars(stars: List<Star>, timeMs: Float) {
    stars.forEach { star ->
        val twinkle = 0.4f + 0.6f * sin(star.speed * timeMs)
        val a = (star.alpha * twinkle).coerceIn(0f, 0.6f)
        drawCircle(
            color = Color.White.copy(alpha = a),
            radius = star.radius,
            center = Offset(star.x * size.width, ((star.y + timeMs * star.speed * 0.00002f) % 1f) * size.height)
        )
    }
}

// =============================================================================
// ELEMENTI DI GIOCO
// =============================================================================

private fun DrawScope.drawCenterLine() {
    // Dashes and gaps are each 2.5% of the width, starting one gap in. On a 1000 px canvas dashes
    // start at 25, 75, …, 925, which makes 19 dashes.
    val cy = size.height / 2f
    val dashW = size.width * 0.025f
    val lineH = size.height * 0.004f
    val gapW = size.width * 0.025f
    var x = gapW
    while (x < size.width - dashW) {
        drawRoundRect(
            color = LineColor,
            topLeft = Offset(x, cy - lineH / 2),
            size = Size(dashW, lineH),
            cornerRadius = CornerRadius(lineH / 2)
        )
        x += dashW + gapW
    }
    drawCircle(
        color = Color.White.copy(alpha = 0.15f),
        radius = size.width * 0.006f,
        center = Offset(size.width / 2f, cy)
    )
}

/**
 * Undoes a player effect. Both paddle sizes return to 0.2, speed boost divides the multiplier back
 * with a floor of 1, and reverse and invisible are switched off. SLOW_BALL, MULTI_BALL and null do
 * nothing.
 */
private fun cleanupPlayerEffect(effect: PowerUpType?, resetPaddle: (Float) -> Unit, resetSpeed: () -> Unit, resetReverse: (Boolean) -> Unit, resetInvisible: (Boolean) -> Unit) {
    when (effect) {
        PowerUpType.BIG_PADDLE, PowerUpType.SMALL_PADDLE -> resetPaddle(0.2f)
        PowerUpType.SPEED_BOOST -> resetSpeed()
        PowerUpType.REVERSE_CONTROLS -> resetReverse(false)
        PowerUpType.INVISIBLE_BALL -> resetInvisible(false)
        else -> {}
    }
}

/**
 * Same mapping for the AI. Reverse controls and invisible ball switch off the AI's confused and
 * blind flags.
 */
private fun cleanupAiEffect(effect: PowerUpType?, resetPaddle: (Float) -> Unit, resetSpeed: () -> Unit, resetConfused: (Boolean) -> Unit, resetBlind: (Boolean) -> Unit) {
    when (effect) {
        PowerUpType.BIG_PADDLE, PowerUpType.SMALL_PADDLE -> resetPaddle(0.2f)
        PowerUpType.SPEED_BOOST -> resetSpeed()
        PowerUpType.REVERSE_CONTROLS -> resetConfused(false)
        PowerUpType.INVISIBLE_BALL -> resetBlind(false)
        else -> {}
    }
}

/**
 * Applies a player pickup. Speed boost multiplies the shared multiplier by 1.8 up to 4.2 (2.0
 * becomes 3.6). Slow ball halves it with a floor of 0.5 (2.0 becomes 1.0, 0.8 becomes 0.5).
 * Multi-ball adds two extra balls at the main ball's position, with random horizontal speed and up
 * or down speed at serve pace.
 */
private fun applyPlayerEffect(type: PowerUpType, ballX: Float, ballY: Float, setPaddle: (Float) -> Unit, setSpeed: (Float) -> Unit, setReverse: (Boolean) -> Unit, setInvisible: (Boolean) -> Unit, extraBalls: MutableList<ExtraBall>, speedMultiplier: Float) {
    when (type) {
        PowerUpType.BIG_PADDLE -> setPaddle(0.3f)
        PowerUpType.SMALL_PADDLE -> setPaddle(0.120000005f)
        PowerUpType.SPEED_BOOST -> setSpeed(minOf(speedMultiplier * 1.8f, 4.2f))
        PowerUpType.REVERSE_CONTROLS -> setReverse(true)
        PowerUpType.INVISIBLE_BALL -> setInvisible(true)
        PowerUpType.SLOW_BALL -> setSpeed(maxOf(speedMultiplier * 0.5f, 0.5f))
        PowerUpType.MULTI_BALL -> repeat(2) {
            extraBalls += ExtraBall(ballX, ballY, (Random.nextFloat() - 0.5f) * 0.0008f, (if (Random.nextBoolean()) 1f else -1f) * 0.00055f, 1f)
        }
    }
}

/**
 * The AI version changes the same shared ball speed, so an AI pickup of speed boost or slow ball
 * affects both sides.
 */
private fun applyAiEffect(type: PowerUpType, ballX: Float, ballY: Float, setAiPaddle: (Float) -> Unit, setSpeed: (Float) -> Unit, setConfused: (Boolean) -> Unit, setBlind: (Boolean) -> Unit, extraBalls: MutableList<ExtraBall>, speedMultiplier: Float) {
    when (type) {
        PowerUpType.BIG_PADDLE -> setAiPaddle(0.3f)
        PowerUpType.SMALL_PADDLE -> setAiPaddle(0.120000005f)
        PowerUpType.SPEED_BOOST -> setSpeed(minOf(speedMultiplier * 1.8f, 4.2f))
        PowerUpType.REVERSE_CONTROLS -> setConfused(true)
        PowerUpType.INVISIBLE_BALL -> setBlind(true)
        PowerUpType.SLOW_BALL -> setSpeed(maxOf(speedMultiplier * 0.5f, 0.5f))
        PowerUpType.MULTI_BALL -> repeat(2) {
            extraBalls += ExtraBall(ballX, ballY, (Random.nextFloat() - 0.5f) * 0.0008f, (if (Random.nextBoolean()) 1f else -1f) * 0.00055f, 1f)
        }
    }
}

/**
 * Reports a centred serve to the callback in order x, y, dx, dy. The vertical direction is
 * positive, toward the player, when the player scored.
 */
private fun resetBall(playerScored: Boolean, set: (Float, Float, Float, Float) -> Unit) {
    val dir = if (playerScored) 1f else -1f
    set(0.5f, 0.5f, (Random.nextFloat() - 0.5f) * 0.0006f, dir * 0.00055f)
}

// ---------------------------------------------------------------------------
// PADDLE: rettangolo arrotondato con glow che si espande al colpo
// ---------------------------------------------------------------------------
private fun DrawScope.drawPaddle(cx: Float, centerTop: Float, color: Color, glowColor: Color, hitFlash: Float, paddleWidth: Float, squish: Float = 0f) {
    // Squish widens the paddle around its centre X while the top edge stays fixed. At squish 1 a
    // 0.2-wide paddle on a 1000 px canvas becomes 260 px wide and 70% of its normal height.
    val pw = size.width * paddleWidth * (1f + 0.3f * squish)
    val ph = size.height * 0.022f * (1f - 0.3f * squish)
    val px = cx * size.width - pw / 2f
    val py = centerTop * size.height

    // Glow: cresce con hitFlash
    val glowExp = hitFlash * 10f
    // The glow rectangle extends 14 px sideways and 8 px vertically beyond the paddle, plus up to
    // 10 px more at full hit flash. It also brightens from 18% toward 63% alpha.
    drawRoundRect(
        brush = Brush.radialGradient(
            colors = listOf(
                glowColor.copy(alpha = 0.18f + 0.45f * hitFlash),
                Color.Transparent
            ),
            center = Offset(px + pw / 2f, py + ph / 2f),
            radius = pw * 0.55f + glowExp
        ),
        topLeft = Offset(px - 14f - glowExp, py - 8f - glowExp),
        size = Size(pw + 28f + glowExp * 2f, ph + 16f + glowExp * 2f),
        cornerRadius = CornerRadius(10f)
    )

    // Corpo
    val flashColor = if (hitFlash > 0.05f) {
        lerp(color, Color.White, hitFlash * 0.5f)
    } else color
    drawRoundRect(
        color = flashColor,
        topLeft = Offset(px, py),
        size = Size(pw, ph),
        cornerRadius = CornerRadius(ph / 2f)
    )
}

// ---------------------------------------------------------------------------
// PALLA: con scia + bagliore + stretch direzionale
// ---------------------------------------------------------------------------
private fun DrawScope.drawBallWithTrail(
    ballX: Float, ballY: Float,
    trail: List<Offset>,
    speedMultiplier: Float,
    ballDx: Float, ballDy: Float,
    alpha: Float = 1f,
    ballColor: Color = BallColor
) {
    val bx = ballX * size.width
    val by = ballY * size.height
    val br = size.width * 0.014f

    // Scia storica
    trail.forEachIndexed { i, pos ->
        val t = (i + 1).toFloat() / (trail.size + 1)
        val trailAlpha = ((1f - t) * 0.35f).coerceAtLeast(0f) * alpha
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(ballColor.copy(alpha = trailAlpha), Color.Transparent),
                center = Offset(pos.x * size.width, pos.y * size.height),
                radius = br * 2.2f * (1f - t * 0.5f)
            ),
            radius = br * 2.2f * (1f - t * 0.5f),
            center = Offset(pos.x * size.width, pos.y * size.height)
        )
    }

    // Streak di velocità (palla nitro)
    if (speedMultiplier > 1.5f && trail.size >= 2) {
        // Speed streaks appear above multiplier 1.5 and reach full length and alpha at 2.8. Three
        // parallel lines are spaced sideways across the motion and drawn opposite to the velocity.
        // The 0.0001 floor keeps the normalisation from dividing by zero.
        val stretchFactor = ((speedMultiplier - 1.5f) / 1.3f).coerceIn(0f, 1f)
        val speed = hypot(ballDx, ballDy).coerceAtLeast(0.0001f)
        val nx = -ballDx / speed
        val ny = -ballDy / speed
        for (i in 0..2) {
            val offset = (i - 1) * 0.008f
            val sx = bx + (-ny) * offset * size.width
            val sy = by + offset * nx * size.height
            val streakLen = br * (3f + 4f * stretchFactor)
            drawLine(
                color = ballColor.copy(alpha = 0.3f * stretchFactor * alpha),
                start = Offset(sx, sy),
                end = Offset(sx + nx * streakLen, sy + streakLen * ny),
                strokeWidth = 1.5f
            )
        }
    }

    // Bagliore esterno
    drawCircle(
        brush = Brush.radialGradient(
            listOf(ballColor.copy(alpha = 0.35f * alpha), Color.Transparent),
            center = Offset(bx, by), radius = br * 3.5f
        ),
        radius = br * 3.5f, center = Offset(bx, by)
    )
    // Corpo
    drawCircle(ballColor.copy(alpha = alpha), br, Offset(bx, by))
    // Puntino bianco
    drawCircle(Color.White.copy(alpha = 0.55f * alpha), br * 0.35f, Offset(bx - br * 0.2f, by - br * 0.2f))
}

private fun DrawScope.drawParticles(particles: List<Particle>) {
    particles.forEach { p ->
        val lifeRatio = (p.life / p.maxLife).coerceIn(0f, 1f)
        // Particles shrink and fade with their remaining life. Those smaller than half a pixel are
        // skipped entirely.
        val r = p.radius * size.width * lifeRatio
        if (r < 0.5f) return@forEach
        drawCircle(
            brush = Brush.radialGradient(
                listOf(p.color.copy(alpha = lifeRatio * 0.9f), Color.Transparent),
                center = Offset(p.x * size.width, p.y * size.height),
                radius = r * 2.5f
            ),
            radius = r * 2.5f,
            center = Offset(p.x * size.width, p.y * size.height)
        )
        drawCircle(
            color = p.color.copy(alpha = lifeRatio),
            radius = r,
            center = Offset(p.x * size.width, p.y * size.height)
        )
    }
}

private fun DrawScope.drawPowerUp(powerUp: PowerUp, timeMs: Float) {
    // The orb radius pulses between 0.6 and 1.0 of its base size, one cycle about every 1257 ms of
    // game time.
    val pulseScale = 0.8f + 0.2f * sin(timeMs * 0.005f)
    val cx = powerUp.x * size.width
    val cy = powerUp.y * size.height
    val r = size.width * 0.018f * pulseScale
    val color = powerUp.type.color()
    val isBonus = powerUp.type.isBonus

    // Fades out between 6 s and 8 s after spawning
    val age = timeMs - powerUp.spawnTimeMs
    // The fade reaches 0 at exactly 8000 ms, the age at which the loop removes the orb.
    val fadeAlpha = if (age > 6000f) {
        ((8000f - age) / 2000f).coerceIn(0f, 1f)
    } else 1f

    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color.copy(alpha = 0.4f * fadeAlpha), Color.Transparent),
            center = Offset(cx, cy), radius = r * 3.5f
        ), radius = r * 3.5f, center = Offset(cx, cy)
    )

    // Bonuses are drawn as a plain ring. Penalties get a slightly thicker ring plus 8 spokes
    // rotating with game time, so the two kinds are easy to tell apart.
    if (isBonus) {
        drawCircle(color.copy(alpha = 0.6f * fadeAlpha), r, Offset(cx, cy))
        drawCircle(BgColor, r * 0.6f, Offset(cx, cy))
    } else {
        drawCircle(color.copy(alpha = 0.6f * fadeAlpha), r, Offset(cx, cy))
        drawCircle(BgColor, r * 0.55f, Offset(cx, cy))
        for (i in 0 until 8) {
            val angle = i.toFloat() / 8f * 2f * PI.toFloat() + timeMs * 0.003f
            drawLine(
                color.copy(alpha = 0.7f * fadeAlpha),
                Offset(cx + cos(angle) * r * 0.9f, cy + sin(angle) * r * 0.9f),
                Offset(cx + cos(angle) * r * 1.35f, cy + sin(angle) * r * 1.35f), 2f
            )
        }
    }

    val ic = color.copy(alpha = fadeAlpha)
    // Each type gets a small line glyph inside about a third of the orb's radius, in the same
    // faded colour.
    when (powerUp.type) {
        PowerUpType.BIG_PADDLE -> {
            drawLine(ic, Offset(cx - r * 0.35f, cy), Offset(cx + r * 0.35f, cy), strokeWidth = 2.5f)
            drawLine(ic, Offset(cx - r * 0.35f, cy), Offset(cx - r * 0.175f, cy - r * 0.175f), strokeWidth = 2f)
            drawLine(ic, Offset(cx - r * 0.35f, cy), Offset(cx - r * 0.175f, cy + r * 0.175f), strokeWidth = 2f)
            drawLine(ic, Offset(cx + r * 0.35f, cy), Offset(cx + r * 0.175f, cy - r * 0.175f), strokeWidth = 2f)
            drawLine(ic, Offset(cx + r * 0.35f, cy), Offset(cx + r * 0.175f, cy + r * 0.175f), strokeWidth = 2f)
        }
        PowerUpType.SMALL_PADDLE -> {
            drawLine(ic, Offset(cx - r * 0.35f, cy), Offset(cx + r * 0.35f, cy), strokeWidth = 2.5f)
            drawLine(ic, Offset(cx - r * 0.175f, cy), Offset(cx - r * 0.35f, cy - r * 0.175f), strokeWidth = 2f)
            drawLine(ic, Offset(cx - r * 0.175f, cy), Offset(cx - r * 0.35f, cy + r * 0.175f), strokeWidth = 2f)
            drawLine(ic, Offset(cx + r * 0.175f, cy), Offset(cx + r * 0.35f, cy - r * 0.175f), strokeWidth = 2f)
            drawLine(ic, Offset(cx + r * 0.175f, cy), Offset(cx + r * 0.35f, cy + r * 0.175f), strokeWidth = 2f)
        }
        PowerUpType.SPEED_BOOST -> {
            drawLine(ic, Offset(cx + r * 0.07f, cy - r * 0.35f), Offset(cx - r * 0.07f, cy - r * 0.035f), strokeWidth = 2.5f)
            drawLine(ic, Offset(cx - r * 0.07f, cy - r * 0.035f), Offset(cx + r * 0.105f, cy + r * 0.035f), strokeWidth = 2.5f)
            drawLine(ic, Offset(cx + r * 0.105f, cy + r * 0.035f), Offset(cx - r * 0.035f, cy + r * 0.35f), strokeWidth = 2.5f)
        }
        PowerUpType.REVERSE_CONTROLS -> {
            drawLine(ic, Offset(cx - r * 0.3f, cy - r * 0.09f), Offset(cx + r * 0.3f, cy - r * 0.09f), strokeWidth = 2f)
            drawLine(ic, Offset(cx + r * 0.15f, cy - r * 0.21f), Offset(cx + r * 0.3f, cy - r * 0.09f), strokeWidth = 2f)
            drawLine(ic, Offset(cx + r * 0.3f, cy + r * 0.09f), Offset(cx - r * 0.3f, cy + r * 0.09f), strokeWidth = 2f)
            drawLine(ic, Offset(cx - r * 0.15f, cy + r * 0.21f), Offset(cx - r * 0.3f, cy + r * 0.09f), strokeWidth = 2f)
        }
        PowerUpType.INVISIBLE_BALL -> {
            drawCircle(ic, r * 0.12f, Offset(cx, cy))
            drawLine(ic, Offset(cx - r * 0.3f, cy), Offset(cx - r * 0.09f, cy - r * 0.15f), strokeWidth = 1.5f)
            drawLine(ic, Offset(cx - r * 0.09f, cy - r * 0.15f), Offset(cx + r * 0.09f, cy - r * 0.15f), strokeWidth = 1.5f)
            drawLine(ic, Offset(cx + r * 0.09f, cy - r * 0.15f), Offset(cx + r * 0.3f, cy), strokeWidth = 1.5f)
            drawLine(ic, Offset(cx - r * 0.21f, cy - r * 0.21f), Offset(cx + r * 0.21f, cy + r * 0.21f), strokeWidth = 2f)
        }
        PowerUpType.SLOW_BALL -> {
            drawCircle(ic, r * 0.35f, Offset(cx, cy))
            drawCircle(BgColor, r * 0.25f, Offset(cx, cy))
            drawLine(ic, Offset(cx, cy), Offset(cx, cy - r * 0.2f), strokeWidth = 2f)
            drawLine(ic, Offset(cx, cy), Offset(cx + r * 0.15f, cy), strokeWidth = 2f)
        }
        PowerUpType.MULTI_BALL -> {
            val dr = r * 0.2f
            drawCircle(ic, dr, Offset(cx - dr, cy - dr))
            drawCircle(ic, dr, Offset(cx + dr, cy - dr))
            drawCircle(ic, dr, Offset(cx, cy + dr))
        }
    }
}

private fun DrawScope.drawPowerUpIndicator(
    effect: PowerUpType, remainingMs: Float, maxDuration: Float,
    yPosition: Float, textMeasurer: TextMeasurer
) {
    val c = effect.color()
    // The bar shrinks from full width as the effect's remaining time runs down toward zero.
    val progress = (remainingMs / maxDuration).coerceIn(0f, 1f)
    val barW = size.width * 0.3f
    val barH = size.height * 0.008f
    val barX = (size.width - barW) / 2
    val barY = size.height * yPosition

    drawRoundRect(color = c.copy(alpha = 0.2f), topLeft = Offset(barX, barY),
        size = Size(barW, barH), cornerRadius = CornerRadius(barH / 2))
    drawRoundRect(color = c.copy(alpha = 0.8f), topLeft = Offset(barX, barY),
        size = Size(barW * progress, barH), cornerRadius = CornerRadius(barH / 2))
    drawRoundRect(
        brush = Brush.radialGradient(listOf(c.copy(alpha = 0.3f), Color.Transparent),
            center = Offset(barX + barW * progress / 2, barY + barH / 2), radius = barW * 0.3f),
        topLeft = Offset(barX - 10, barY - 6), size = Size(barW + 20, barH + 12),
        cornerRadius = CornerRadius(barH)
    )
    val iconLayout = textMeasurer.measure(
        effect.label(), TextStyle(color = c.copy(alpha = 0.6f), fontSize = 8.sp, fontWeight = FontWeight.Bold)
    )
    // The label goes below the bar when the bar is in the lower half and above it otherwise.
    drawText(iconLayout, topLeft = Offset((size.width - iconLayout.size.width) / 2,
        if (yPosition > 0.5f) barY + barH + 2 else barY - iconLayout.size.height - 2))
}

private fun DrawScope.drawPauseButton(timeMs: Float) {
    // The two pause bars pulse between 15% and 35% alpha around 92% of the width and 4% of the
    // height, inside the tap handler's pause area.
    val pulse = sin(timeMs * 0.002f) * 0.1f + 0.25f
    val btnX = size.width * 0.92f
    val btnY = size.height * 0.04f
    val w = size.width * 0.006f
    val h = size.height * 0.018f
    val gap = w * 1.2f
    drawRoundRect(color = Color.White.copy(alpha = pulse),
        topLeft = Offset(btnX - gap - w, btnY - h / 2), size = Size(w, h), cornerRadius = CornerRadius(w / 2))
    drawRoundRect(color = Color.White.copy(alpha = pulse),
        topLeft = Offset(btnX + gap, btnY - h / 2), size = Size(w, h), cornerRadius = CornerRadius(w / 2))
}

private fun DrawScope.drawPauseOverlay(textMeasurer: TextMeasurer) {
    // A 70% dark veil dims the frozen field under the pause text.
    drawRect(color = BgColor.copy(alpha = 0.7f))
    val pText = textMeasurer.measure("PAUSE", TextStyle(color = Color.White.copy(alpha = 0.9f), fontSize = 36.sp, fontWeight = FontWeight.Black))
    drawText(pText, topLeft = Offset((size.width - pText.size.width) / 2, size.height * 0.4f))
    val hint = textMeasurer.measure("Touchez pour reprendre", TextStyle(color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Medium))
    drawText(hint, topLeft = Offset((size.width - hint.size.width) / 2, size.height * 0.4f + pText.size.height + size.height * 0.02f))
}

private fun DrawScope.drawTutorial(textMeasurer: TextMeasurer) {
    val text = textMeasurer.measure(
        "Glissez pour déplacer ←→",
        TextStyle(color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.Medium)
    )
    // The hint sits at 85% of the height, just above the player's paddle, and shows only during
    // countdown and play.
    drawText(text, topLeft = Offset((size.width - text.size.width) / 2, size.height * 0.85f))
}

// ─── Achievement Toast ──────────────────────────────────────────────────────
private fun DrawScope.drawAchievementBanner(textMeasurer: TextMeasurer, achievement: Achievement, progress: Float) {
    // Fade in over the first 15 %, fade out over the last 20 %
    val alpha = when {
        progress > 0.8f -> (1f - progress) / 0.2f
        progress < 0.15f -> progress / 0.15f
        else -> 1f
    }.coerceIn(0f, 1f)

    val slideIn = size.height * 0.12f * (1f - alpha)
    // Combined, the banner's top is 10% of the height × (1 − alpha). It rests at the very top when
    // fully shown and sits lower while fading: at alpha 0.5 it is 5% down.
    val bannerY = slideIn - size.height * 0.02f * (1f - alpha)
    val bannerH = size.height * 0.04f
    val bannerW = size.width * 0.7f
    val bannerX = (size.width - bannerW) / 2

    drawRoundRect(color = AchievementColor.copy(alpha = alpha * 0.15f), topLeft = Offset(bannerX, bannerY),
        size = Size(bannerW, bannerH), cornerRadius = CornerRadius(bannerH / 2))
    // Two fills of the same shape stack to give a stronger gold tint than either alpha alone.
    drawRoundRect(color = AchievementColor.copy(alpha = alpha * 0.4f), topLeft = Offset(bannerX, bannerY),
        size = Size(bannerW, bannerH), cornerRadius = CornerRadius(bannerH / 2))

    val text = textMeasurer.measure(achievement.displayName,
        TextStyle(color = AchievementColor.copy(alpha = alpha), fontSize = 10.sp, fontWeight = FontWeight.Bold))
    drawText(text, topLeft = Offset((size.width - text.size.width) / 2, bannerY + (bannerH - text.size.height) / 2))
}
