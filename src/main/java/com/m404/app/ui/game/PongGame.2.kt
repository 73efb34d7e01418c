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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.rememberTextMeasurer
import com.m404.app.ui.components.rememberHapticFeedback
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

private val PlayerColor = Color(0xFF8B5CF6)
private val AiColor = Color(0xFFFF3B5C)
private val BallColor = Color(0xFF00F0FF)
private val GoColor = Color(0xFF00FF88)
private val ComboColor1 = Color(0xFFFFD700)
private val ComboColor3 = Color(0xFFFF8C00)
private val PowerUpColor1 = Color(0xFF69B4FF)
private val PowerUpMultiColor = Color(0xFFFF00FF)
private val SuperShotColor = Color(0xFFFFD700)

private const val PadWidth = 0.2f
private const val BallRadius = 0.014f
/**
 * Positions are fractions of the canvas. The player's band is 0.918..0.955. After a hit the ball
 * is placed at 0.904 = 0.918 - BallRadius, just clear of the band. The AI side uses 0.082 + 0.014
 * = 0.096 the same way.
 */
private const val PadTopY = 0.918f
private const val PadBottomY = 0.955f
private const val AiPadTopY = 0.045f
private const val AiPadBottomY = 0.082f
private const val MaxParticles = 80
private const val WinScore = 5
/**
 * Units per millisecond at speedMultiplier 1. Covering half the height (0.5) takes about 909 ms.
 */
private const val BallBaseSpeed = 0.00055f
/**
 * Milliseconds between AI retargets at difficulty 0.
 */
private const val AiInterval = 180f
private const val PowerUpLifespan = 8000f
private const val PowerUpSpawnInterval = 10000f

private data class Particle(
    var x: Float, var y: Float,
    var dx: Float, var dy: Float,
    var life: Float, val maxLife: Float,
    var radius: Float,
    val color: Color
)

private data class Star(
    val x: Float, val y: Float,
    val size: Float, val speed: Float,
    val brightness: Float
)

private enum class GamePhase { COUNTDOWN, PLAYING, SCORED, ROUND_OVER, PAUSED }

private data class ExtraBall(
    var x: Float, var y: Float,
    var dx: Float, var dy: Float,
    var life: Float
)

enum class PowerUpType(val label: String, val symbol: String, private val tint: Color) {
    // ── Bonus ──
    WIDE_PADDLE("WIDE", "W", Color(0xFF4CAF50)),
    MULTI_BALL("MULTI", "M", PowerUpMultiColor),
    // ── Malus ──
    REVERSE("REVERT", "R", Color(0xFFFF4081)),
    SPEED_UP("TURBO", "T", Color(0xFFFF5722)),
    NARROW_PADDLE("NARROW", "N", Color(0xFFF44336)),
    INVISIBLE_BALL("HIDE", "H", Color(0xFF7C4DFF));

    fun color(): Color = tint

    /**
     * Only these two count as bonuses. Every other type is treated as a malus, and only maluses
     * raise malusCollectedThisMatch.
     */
    fun isBonus(): Boolean = this == WIDE_PADDLE || this == MULTI_BALL

    /**
     * Every type lasts the same 5000 ms. The same value sets both the countdown and the max
     * duration.
     */
    fun duration(): Float = 5000f
}

private data class PowerUp(
    val x: Float, val y: Float,
    val type: PowerUpType,
    val spawnTimeMs: Float
)

// ── Database d'exploits ────────────────────────────────────────────────────

enum class Achievement(val id: String, val title: String) {
    FIRST_WIN("first_win", "First Win"),
    STREAK_3("streak_3", "3 Win Streak"),
    STREAK_5("streak_5", "5 Win Streak"),
    PERFECT("perfect", "Perfect!"),
    COMBO_MASTER("combo_master", "Combo Master"),
    MALUS_SURVIVOR("power_master", "Power Master"),
    SUPER_SHOT("super_shot", "Super Shot!")
}

/**
 * Looked up by id string. An id with no branch gets an empty description.
 */
val Achievement.description: String
    get() = when (id) {
        "first_win" -> "Gagnez votre première manche"
        "streak_3" -> "Enchaînez 3 victoires consécutives"
        "streak_5" -> "Enchaînez 5 victoires sans faute"
        "perfect" -> "Gagnez sans encaisser un seul but"
        "combo_master" -> "Atteignez un combo de 15 rebonds"
        "power_master" -> "Collectez 3 malus lors d'un même match"
        "super_shot" -> "Libérez un super tir dévastateur"
        else -> ""
    }

fun Achievement.icon(): ImageVector = when (id) {
    "first_win" -> Icons.Default.EmojiEvents
    "streak_3" -> Icons.Default.Whatshot
    "streak_5" -> Icons.Default.Bolt
    "perfect" -> Icons.Default.Shield
    "combo_master" -> Icons.Default.Shield
    "power_master" -> Icons.Default.SportsEsports
    "super_shot" -> Icons.Default.FlashOn
    else -> Icons.Default.EmojiEvents
}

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
 * The flag is written before the callback, so onUnlocked fires only the first time per key,
 * including across launches. apply() updates the in-memory prefs at once, so a second call in the
 * same frame already sees true.
 */
fun tryUnlockAchievement(ach: Achievement, prefs: SharedPreferences, onUnlocked: (Achievement) -> Unit) {
    // The stored key comes from the id, not the enum name, so MALUS_SURVIVOR persists as
    // "ach_power_master". Changing an id would make existing unlocks read as locked.
    val key = "ach_${ach.id}"
    if (!prefs.getBoolean(key, false)) {
        prefs.edit().putBoolean(key, true).apply()
        onUnlocked(ach)
    }
}

/**
 * Maps a straight-line x position back into 0..1 as if the ball reflected off walls at 0 and 1, so
 * one round trip has period 2. Example: startX 0.9 with dx*time 0.3 gives raw 1.2, which folds to
 * 0.8; raw -0.3 folds to 0.3.
 */
private fun simulateBounceX(startX: Float, dx: Float, time: Float): Float {
    val raw = startX + dx * time
    val cycle = 2.0f
    // Kotlin's % keeps the sign of the dividend, so adding the cycle and taking % again is needed
    // to bring negative positions into 0..2.
    val m = ((raw % cycle) + cycle) % cycle
    return if (m <= 1.0f) m else 2.0f - m
}

/**
 * Clamping t keeps every channel between the two input colours, even when the caller's ratio runs
 * past 0 or 1.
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
 * Speed bands run cyan, then blue, then orange, then toward red. Example: 1.75 is halfway between
 * BallColor and PowerUpColor1. Since the loop caps speedMultiplier at 2.8, the last band only
 * reaches (2.8 - 2.5) / 1.3, about 23% of the way to red.
 */
private fun ballColorForSpeed(speed: Float) = when {
    speed < 1.5f -> BallColor
    speed < 2.0f -> lerpColor(BallColor, PowerUpColor1, (speed - 1.5f) / 0.5f)
    speed < 2.5f -> lerpColor(PowerUpColor1, ComboColor3, (speed - 2.0f) / 0.5f)
    else -> lerpColor(ComboColor3, Color.Red, ((speed - 2.5f) / 1.3f).coerceAtMost(1f))
}

@Composable
fun PongGame(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // This private file holds achievement flags, the tutorial flag and the total_games, total_wins
    // and best_streak counters.
    val prefs = remember { context.getSharedPreferences("pong_game", Context.MODE_PRIVATE) }

    val haptic = rememberHapticFeedback()

    // Game clock summed from frame deltas. Power-up ages are measured against it.
    var timeMs by remember { mutableFloatStateOf(0f) }
    var gamePhase by remember { mutableStateOf(GamePhase.COUNTDOWN) }
    var frameCount by remember { mutableIntStateOf(0) }
    var countdownTimer by remember { mutableFloatStateOf(0f) }
    var countdownValue by remember { mutableIntStateOf(3) }

    var playerX by remember { mutableFloatStateOf(0.5f) }
    var lastPlayerX by remember { mutableFloatStateOf(0.5f) }
    var aiX by remember { mutableFloatStateOf(0.5f) }
    var ballX by remember { mutableFloatStateOf(0.5f) }
    var ballY by remember { mutableFloatStateOf(0.5f) }
    var trail by remember { mutableStateOf(listOf<Offset>()) }

    // The first serve heads down toward the player, with a slight drift to the right.
    var ballDx by remember { mutableFloatStateOf(0.0004f) }
    var ballCurve by remember { mutableFloatStateOf(0f) }
    var speedMultiplier by remember { mutableFloatStateOf(1f) }
    var ballDy by remember { mutableFloatStateOf(BallBaseSpeed) }

    var activePowerUp by remember { mutableStateOf<PowerUp?>(null) }
    var currentPaddleWidth by remember { mutableFloatStateOf(PadWidth) }
    var comboCount by remember { mutableIntStateOf(0) }
    var superShotCharged by remember { mutableStateOf(false) }
    var superShotActive by remember { mutableStateOf(false) }
    var aiPaddleWidth by remember { mutableFloatStateOf(PadWidth) }

    var difficultyLevel by remember { mutableIntStateOf(0) }
    var playerScore by remember { mutableIntStateOf(0) }
    var aiScore by remember { mutableIntStateOf(0) }
    var activePowerUpEffect by remember { mutableStateOf<PowerUpType?>(null) }
    var reverseControls by remember { mutableStateOf(false) }
    var invisibleBall by remember { mutableStateOf(false) }
    var playerTargetX by remember { mutableFloatStateOf(0.5f) }

    // ── Power-up IA ──
    var aiActivePowerUpEffect by remember { mutableStateOf<PowerUpType?>(null) }
    var aiConfused by remember { mutableStateOf(false) }
    var aiBlind by remember { mutableStateOf(false) }

    // ── Particles ──
    val particles = remember { mutableListOf<Particle>() }

    // ── Multi-Ball ──
    val extraBalls = remember { mutableListOf<ExtraBall>() }

    // ── Screen Shake ──
    var screenShakeX by remember { mutableFloatStateOf(0f) }
    var screenShakeY by remember { mutableFloatStateOf(0f) }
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
    var achievementTimer by remember { mutableFloatStateOf(0f) }
    var lastWinnerIsPlayer by remember { mutableStateOf(true) }
    var isPerfectWin by remember { mutableStateOf(false) }

    var phaseTimer by remember { mutableFloatStateOf(0f) }
    var aiReactionTimer by remember { mutableFloatStateOf(0f) }
    var aiTargetX by remember { mutableFloatStateOf(0.5f) }
    var playerHitFlash by remember { mutableFloatStateOf(0f) }
    var aiHitFlash by remember { mutableFloatStateOf(0f) }
    // Starts at 5000 so the first power-up can appear 5 s into play, not 10 s.
    var powerUpSpawnTimer by remember { mutableFloatStateOf(5000f) }
    var powerUpEffectTimer by remember { mutableFloatStateOf(0f) }
    var activePowerUpMaxDuration by remember { mutableFloatStateOf(5000f) }
    var malusCollectedThisMatch by remember { mutableIntStateOf(0) }
    var aiPowerUpEffectTimer by remember { mutableFloatStateOf(0f) }
    var aiPowerUpMaxDuration by remember { mutableFloatStateOf(5000f) }
    val stars = remember { mutableListOf<Star>().apply { repeat(40) { add(Star(Random.nextFloat(), Random.nextFloat(), 0.1f + Random.nextFloat() * 0.5f, 0.001f + Random.nextFloat() * 0.003f, 0.5f + Random.nextFloat() * 1.5f)) } } }

    var consecutiveWins by remember { mutableIntStateOf(0) }
    // Boss mode starts at three straight wins. The loop tests consecutiveWins itself rather than
    // this value.
    val isBossMode = consecutiveWins >= 3
    var isNewRecord by remember { mutableStateOf(false) }
    var showTutorial by remember { mutableStateOf(!prefs.getBoolean("tutorial_shown", false)) }
    var phaseBeforePause by remember { mutableStateOf(GamePhase.PLAYING) }

    // Shows the banner for 2500 ms. The loop counts achievementTimer down and clears
    // displayedAchievement at zero.
    val unlockAchievement = remember<(Achievement) -> Unit> {
        { ach ->
            displayedAchievement = ach
            achievementTimer = 2500f
        }
    }

    val textMeasurer = rememberTextMeasurer()

    // Single game loop for the composable's lifetime. Physics scale by the measured wall-clock
    // delta, not by the 16 ms delay, so movement follows real elapsed time.
    LaunchedEffect(Unit) {
        var lastFrame = System.currentTimeMillis()
        while (true) {
            delay(16)
            val now = System.currentTimeMillis()
            val deltaMs = (now - lastFrame).toFloat()
            lastFrame = now
            timeMs += deltaMs

            // While paused only the clock and frameCount move. frameCount is read in onDraw, so
            // the Canvas keeps redrawing.
            if (gamePhase == GamePhase.PAUSED) {
                frameCount++
                continue
            }

            // Per-frame share of the gap to the target. At 16 ms, 16 * 0.2 = 3.2 is capped to 1,
            // so any frame of 5 ms or more snaps the paddle onto the target.
            val smoothing = (deltaMs * 0.2f).coerceAtMost(1f)
            val oldPlayerX = playerX
            playerX += (playerTargetX - playerX) * smoothing
            // Paddle motion for this frame is taken before the hit tests, because a player hit
            // turns it into ballCurve.
            val playerDx = playerX - oldPlayerX
            lastPlayerX = oldPlayerX

            // A flash set to 1 fades to 0 in 200 ms.
            playerHitFlash = (playerHitFlash - deltaMs * 0.005f).coerceAtLeast(0f)
            aiHitFlash = (aiHitFlash - deltaMs * 0.005f).coerceAtLeast(0f)

            // ── Screen Shake Decay ──
            screenShakeX *= 0.88f
            screenShakeY *= 0.88f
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
                if (achievementTimer <= 0f) displayedAchievement = null
            }

            // Removal goes through the iterator so particles can be dropped mid-loop. A particle
            // with life 1 lasts 400 ms, and gravity pulls dy downward.
            val pit = particles.iterator()
            while (pit.hasNext()) {
                val p = pit.next()
                p.x += p.dx * deltaMs
                p.y += p.dy * deltaMs
                p.dy += 0.0000015f * deltaMs
                p.life -= 0.0025f * deltaMs
                if (p.life <= 0f) pit.remove()
            }

            // Extra balls bounce off all four edges and never score. Each lives about 3333 ms.
            // Direction is flipped before clamping so a ball past an edge heads back inward.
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
                    // Shows 3, 2, 1, 0 for 800 ms each, then play starts once the value drops
                    // below 0, 3200 ms in total.
                    if (countdownTimer >= 800f) {
                        countdownTimer = 0f
                        countdownValue--
                        if (countdownValue < 0) {
                            gamePhase = GamePhase.PLAYING
                        }
                    }
                    aiX += (0.5f - aiX) * 0.003f * deltaMs
                }

                GamePhase.PLAYING -> {
                    // Newest position first, capped at 8. It is recorded before the move, so the
                    // trail lags the ball by one frame.
                    trail = listOf(Offset(ballX, ballY)).plus(trail).take(8)

                    ballX += (ballDx + ballCurve) * deltaMs * speedMultiplier
                    ballY += ballDy * deltaMs * speedMultiplier

                    // At 16 ms the curve keeps 96.8% per frame. The 0.9 floor stops a long frame
                    // from cutting more than 10% at once.
                    ballCurve *= (1f - deltaMs * 0.002f).coerceAtLeast(0.9f)

                    // ── Power-Up Magnétique ──
                    if (activePowerUp != null) {
                        val pu = activePowerUp!!
                        val dist = kotlin.math.hypot(ballX - pu.x, ballY - pu.y)
                        if (dist < 0.12f && dist > 0.001f) {
                            val force = (1f - dist / 0.12f) * 0.00003f * deltaMs
                            ballDx += (pu.x - ballX) / dist * force
                            ballDy += (pu.y - ballY) / dist * force
                        }
                    }

                    // Both clamping and forcing the sign are needed. A bare negation could flip
                    // back next frame while the ball is still past the wall.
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

                    // Only a downward ball whose bottom edge lies inside the paddle band can be
                    // returned.
                    if (ballDy > 0 && ballY + BallRadius >= PadTopY && ballY + BallRadius <= PadBottomY) {
                        val paddleLeft = playerX - currentPaddleWidth / 2
                        val paddleRight = playerX + currentPaddleWidth / 2
                        if (ballX >= paddleLeft && ballX <= paddleRight) {
                            ballY = 0.904f
                            ballDy = -ballDy.absoluteValue
                            // 0 at the left edge and 1 at the right, so ballDx ranges from -0.0006
                            // to +0.0006. Only the sign of ballDy changes, so vertical speed is
                            // kept.
                            val hitRelative = (ballX - paddleLeft) / currentPaddleWidth
                            val maxDx = 0.0012f
                            ballDx = (hitRelative - 0.5f) * maxDx
                            ballCurve = playerDx * 0.02f
                            // Each hit adds 2.5%. From 1 the 2.8 cap is reached after 42 hits.
                            speedMultiplier = (speedMultiplier * 1.025f).coerceAtMost(2.8f)
                            playerHitFlash = 1f
                            playerSquish = 1f
                            comboCount++
                            comboScale = 1.5f
                            haptic.performClick()
                            // The combo counts hits from both sides. Once charged at 10, the shot
                            // stays active until the next point.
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

                    // While the super shot is active the AI collision is skipped, so the ball
                    // passes the AI paddle.
                    if (!superShotActive && ballDy < 0 && ballY - BallRadius <= AiPadBottomY && ballY - BallRadius >= AiPadTopY) {
                        val aiPaddleLeft = aiX - aiPaddleWidth / 2
                        val aiPaddleRight = aiX + aiPaddleWidth / 2
                        if (ballX >= aiPaddleLeft && ballX <= aiPaddleRight) {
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

                    if (ballY > 1.05f) {
                        aiScore++
                        aiScoreScale = 1.6f
                        // Conceding a point drops the super shot without the SUPER_SHOT unlock.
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
                        // New horizontal drift within ±0.0003. The serve heads toward the side
                        // that just scored.
                        val newDir = (Random.nextFloat() - 0.5f) * 0.0006f
                        ballX = 0.5f; ballY = 0.5f; ballDx = newDir; ballDy = -BallBaseSpeed
                        speedMultiplier = 1f; ballCurve = 0f; trail = emptyList()
                        activePowerUp = null; activePowerUpEffect = null; currentPaddleWidth = PadWidth
                        reverseControls = false; invisibleBall = false; malusFlashTimer = 0f
                        aiPaddleWidth = PadWidth
                        aiActivePowerUpEffect = null; aiConfused = false; aiBlind = false
                        extraBalls.clear()
                        if (aiScore >= WinScore) {
                            lastWinnerIsPlayer = false
                            // Perfect means the loser scored nothing.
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
                    // Retarget interval is 180, 155, 130 and 105 ms at levels 0 to 3.
                    // difficultyLevel is capped at 3, so the 80 floor is never reached.
                    val effectiveInterval = (AiInterval - difficultyLevel * 25f).coerceAtLeast(80f)
                    if (aiReactionTimer >= effectiveInterval) {
                        aiReactionTimer = 0f
                        if (aiBlind) {
                            aiTargetX = (aiTargetX + (Random.nextFloat() - 0.5f) * 0.15f).coerceIn(0.1f, 0.9f)
                        } else if (ballDy < 0) {
                            // Milliseconds until the ball reaches y 0.08 at its current vertical
                            // speed. The bounce fold then predicts where it will be horizontally.
                            val timeToReachAi = (ballY - 0.08f) / (-ballDy * speedMultiplier)
                            val bounceSpeedDx = (ballDx + ballCurve) * speedMultiplier
                            val predicted = simulateBounceX(ballX, bounceSpeedDx, timeToReachAi)
                            // Aim error shrinks with combo and difficulty. Example: combo 0 at
                            // level 0 gives 0.08 (noise ±0.04), while combo 10 at level 3 gives
                            // about 0.0105. Confusion triples it.
                            val baseImperfection = 0.08f / (1f + comboCount * 0.3f) / (1f + difficultyLevel * 0.3f)
                            val confusion = if (aiConfused) 3f else 1f
                            val noise = (Random.nextFloat() - 0.5f) * baseImperfection * confusion
                            // When the AI leads, the target is blended 15% toward its current
                            // position, so it follows the ball more loosely.
                            val trackWeight = if (playerScore >= aiScore) 1f else 0.85f
                            aiTargetX = (predicted + noise) * trackWeight + aiX * (1f - trackWeight)
                            // Keeps the whole AI paddle on screen at its current width.
                            aiTargetX = aiTargetX.coerceIn(aiPaddleWidth / 2f, 1f - aiPaddleWidth / 2f)
                        } else {
                            aiTargetX = 0.5f
                        }
                    }
                    val ballSpeedFactor = speedMultiplier * 0.15f
                    // Read the state directly: the effect keeps running with its first captured values
                    val aiMaxSpeed = (0.0035f * (1f + ballSpeedFactor) * (1f + difficultyLevel * 0.12f)) * (if (consecutiveWins >= 3) 1.4f else 1f)
                    val diff = aiTargetX - aiX
                    aiX += diff.coerceIn(-aiMaxSpeed * deltaMs, aiMaxSpeed * deltaMs)

                    // ── Power-Up Timeout ──
                    if (activePowerUp != null) {
                        val age = timeMs - activePowerUp!!.spawnTimeMs
                        if (age >= PowerUpLifespan) {
                            activePowerUp = null
                        }
                    }

                    // ── Power-Up Spawn ──
                    powerUpSpawnTimer += deltaMs
                    // A spawn needs an empty field and no effect on either side. The timer keeps
                    // growing while blocked, so a power-up appears on the first frame all three
                    // are clear.
                    if (powerUpSpawnTimer >= PowerUpSpawnInterval && activePowerUp == null && activePowerUpEffect == null && aiActivePowerUpEffect == null) {
                        powerUpSpawnTimer = 0f
                        // Spawns inside x 0.2..0.8 and y 0.35..0.65, away from both paddles.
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
                        if (dist < 0.035f) {
                            // Balle descendante : l'effet va au joueur, sinon à l'IA
                            val through = ballDy > 0f

                            activePowerUp = null
                            haptic.performClick()

                            if (through) {
                                // The previous effect is handed over with its reset actions before
                                // the new type replaces it, so two effects never stack on one
                                // side.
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
                                if (!pu.type.isBonus()) {
                                    // Only maluses taken by the player count toward
                                    // MALUS_SURVIVOR. Maluses sent to the AI do not.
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

                // Holds 1200 ms after a point while the AI drifts back to centre, then restarts
                // the countdown.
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
                    if (phaseTimer < 50f + deltaMs) {
                        // ── Stats tracking ──
                        val totalGames = prefs.getInt("total_games", 0) + 1
                        val editor = prefs.edit().putInt("total_games", totalGames)
                        if (lastWinnerIsPlayer) {
                            consecutiveWins++
                            difficultyLevel = (consecutiveWins).coerceAtMost(3)
                            editor.putInt("total_wins", prefs.getInt("total_wins", 0) + 1)
                            val bestStreak = prefs.getInt("best_streak", 0)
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
                            // A loss resets the streak. difficultyLevel is left as it was.
                            consecutiveWins = 0
                            isNewRecord = false
                        }
                        editor.apply()
                    }
                    // After 4000 ms everything in the match resets, but consecutiveWins and
                    // difficultyLevel carry over to the next match.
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

                GamePhase.PAUSED -> { /* frozen */ }
            }

            // Particles are appended at the end, so this drops the oldest first to stay within 80.
            while (particles.size > MaxParticles) particles.removeAt(0)
            frameCount++
        }
    }

    Canvas(
        modifier = modifier
            .pointerInput(Unit) {
                // The drag sets the target from the finger's absolute x, mirrored while controls
                // are reversed. It is ignored while paused or after the round ends.
                detectDragGestures { change, _ ->
                    change.consume()
                    if (showTutorial) {
                        showTutorial = false
                        prefs.edit().putBoolean("tutorial_shown", true).apply()
                    }
                    if (gamePhase == GamePhase.PAUSED || gamePhase == GamePhase.ROUND_OVER) return@detectDragGestures
                    val fx = change.position.x / size.width.toFloat()
                    val rawX = if (reverseControls) 1f - fx else fx
                    // Clamped with the current width so the paddle always stays fully on screen.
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
                    // The top-right corner (x > 0.85, y < 0.08) pauses, but only from PLAYING. Any
                    // tap while paused resumes. In other phases a tap moves the paddle target.
                    if (fx > 0.85f && fy < 0.08f && gamePhase == GamePhase.PLAYING) {
                        phaseBeforePause = gamePhase
                        gamePhase = GamePhase.PAUSED
                    } else if (gamePhase == GamePhase.PAUSED) {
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
