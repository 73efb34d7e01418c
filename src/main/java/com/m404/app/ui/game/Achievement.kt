/*
 * Lists game achievements, each pairing a lowercase key matching its constant name with an
 * uppercase French display name.
 */
package com.m404.app.ui.game

enum class Achievement(val key: String, val displayName: String) {
    FIRST_WIN("first_win", "PREMIÈRE VICTOIRE"),
    STREAK_3("streak_3", "SÉRIE DE 3"),
    STREAK_5("streak_5", "SÉRIE DE 5"),
    PERFECT("perfect", "MATCH PARFAIT"),
    MALUS_SURVIVOR("malus_survivor", "SURVIVANT"),
    SUPER_SHOT("super_shot", "SUPER TIR"),
    COMBO_MASTER("combo_master", "COMBO MAÎTRE")
}
