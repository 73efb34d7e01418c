/*
 * Enumerates five game states: countdown, playing, scored, round over and paused.
 */
package com.m404.app.ui.game

enum class GamePhase { COUNTDOWN, PLAYING, SCORED, ROUND_OVER, PAUSED }
