/*
 * Maps stored string keys to avatar tap actions, and any unknown key yields OPEN_PROFILE.
 */
package com.m404.app.data.local

enum class AvatarTapAction(val key: String) {
    OPEN_CONVERSATION("conversation"),
    OPEN_PROFILE("profile");

    companion object {
        fun fromKey(key: String): AvatarTapAction =
            entries.find { it.key == key } ?: OPEN_PROFILE
    }
}
