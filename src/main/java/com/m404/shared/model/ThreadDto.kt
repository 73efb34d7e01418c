/*
 * Models one chat thread as exchanged in JSON, mapping the snake_case wire keys onto Kotlin
 * properties through kotlinx.serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so it is the one key the JSON must carry; every other missing key takes
 * the value written here, for example canSend becomes true and unreadCount 0. needsKeySetup
 * defaults to false but stays nullable, so an explicit null still decodes. The nested
 * ThreadParticipantDto and LastMessagePreviewDto types have to be serializable themselves for this
 * class to compile.
 */
@Serializable
data class ThreadDto(
    val id: String,
    val type: String = "private",
    @SerialName("encryption_mode") val encryptionMode: String = "e2e_pfs",
    @SerialName("needs_key_setup") val needsKeySetup: Boolean? = false,
    @SerialName("current_epoch_id") val currentEpochId: String? = null,
    val title: String? = null,
    val description: String? = null,
    @SerialName("unread_count") val unreadCount: Int = 0,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
    @SerialName("auto_delete_hours") val autoDeleteHours: Int? = null,
    @SerialName("other_participant") val otherParticipant: ThreadParticipantDto? = null,
    @SerialName("member_count") val memberCount: Int? = null,
    @SerialName("max_members") val maxMembers: Int? = null,
    @SerialName("my_role") val myRole: String? = null,
    @SerialName("can_send") val canSend: Boolean = true,
    @SerialName("who_can_send") val whoCanSend: String? = null,
    @SerialName("who_can_add_members") val whoCanAddMembers: String? = null,
    @SerialName("who_can_see_members") val whoCanSeeMembers: String? = null,
    @SerialName("allow_media") val allowMedia: Boolean? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("is_archived") val isArchived: Boolean = false,
    @SerialName("is_muted") val isMuted: Boolean = false,
    @SerialName("muted_until") val mutedUntil: String? = null,
    val label: String? = null,
    @SerialName("is_pinned") val isPinned: Boolean = false,
    @SerialName("pinned_at") val pinnedAt: String? = null,
    @SerialName("last_message") val lastMessage: LastMessagePreviewDto? = null,
)
