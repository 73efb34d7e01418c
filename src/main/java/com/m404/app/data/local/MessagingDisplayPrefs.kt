package com.m404.app.data.local

/** Snapshot of the messaging display settings. */
data class MessagingDisplayPrefs(
    val avatarTapAction: AvatarTapAction = AvatarTapAction.OPEN_PROFILE,
    val listDensity: ListDensity = ListDensity.NORMAL,
    val showSubtitle: Boolean = true,
    val subtitleLineCount: Int = 1,
    val showOnlineIndicator: Boolean = true,
    val unreadBadgeStyle: UnreadBadgeStyle = UnreadBadgeStyle.NUMERIC,
)
