/*
 * Defines seven power-up types, three bonuses followed by four penalties, each mapping to a
 * duration, a color from package-level constants and a short French label.
 */
package com.m404.app.ui.game

import androidx.compose.ui.graphics.Color

enum class PowerUpType {
    BIG_PADDLE, SLOW_BALL, MULTI_BALL,
    SMALL_PADDLE, SPEED_BOOST, REVERSE_CONTROLS, INVISIBLE_BALL;

    /**
     * Bonus status comes only from membership in a set of the first three constants.
     */
    val isBonus: Boolean get() = this in setOf(BIG_PADDLE, SLOW_BALL, MULTI_BALL)

    /**
     * The exhaustive when gives 5000 for five types, 4000 for REVERSE_CONTROLS and 3000 for
     * INVISIBLE_BALL.
     */
    fun duration(): Float = when (this) {
        BIG_PADDLE, SLOW_BALL, MULTI_BALL, SMALL_PADDLE, SPEED_BOOST -> 5000f
        REVERSE_CONTROLS -> 4000f
        INVISIBLE_BALL -> 3000f
    }

    fun color(): Color = when (this) {
        BIG_PADDLE -> PowerUpBigColor
        SLOW_BALL -> PowerUpSlowColor
        MULTI_BALL -> PowerUpMultiColor
        SMALL_PADDLE -> MalusSmallPaddleColor
        SPEED_BOOST -> MalusSpeedBoostColor
        REVERSE_CONTROLS -> MalusReverseColor
        INVISIBLE_BALL -> MalusInvisibleColor
    }

    fun label(): String = when (this) {
        BIG_PADDLE -> "LARGE"
        SLOW_BALL -> "LENT"
        MULTI_BALL -> "MULTI"
        SMALL_PADDLE -> "RÉTRÉCI"
        SPEED_BOOST -> "RAPIDE"
        REVERSE_CONTROLS -> "INVERSÉ"
        INVISIBLE_BALL -> "INVISIBLE"
    }
}
