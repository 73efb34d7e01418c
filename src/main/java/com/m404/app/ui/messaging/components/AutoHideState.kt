/*
 * Keeps a visibility flag and a millisecond timestamp in Compose state, so composables reading
 * visible or lastToggleTime recompose when either changes; the timestamp starts at construction
 * time and is refreshed by show and by toggle when it turns visible.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf

/**
 * 自動隱藏狀態管理器
 * 其狀態由 Compose State 管理。
 */
@Suppress("compose:unstable-collections")
class AutoHideState(initiallyVisible: Boolean = true) {
    private val visibleState = mutableStateOf(initiallyVisible)
    private val lastToggleTimeState = mutableLongStateOf(System.currentTimeMillis())

    var visible: Boolean
        get() = visibleState.value
        set(value) {
            visibleState.value = value
        }

    var lastToggleTime: Long
        get() = lastToggleTimeState.longValue
        internal set(value) {
            lastToggleTimeState.longValue = value
        }

    fun toggle() {
        visible = !visible
        // Hiding leaves the timestamp unchanged.
        if (visible) {
            lastToggleTime = System.currentTimeMillis()
        }
    }

    fun show() {
        visible = true
        lastToggleTime = System.currentTimeMillis()
    }
}
