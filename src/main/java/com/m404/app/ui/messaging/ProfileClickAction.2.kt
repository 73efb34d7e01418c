package com.m404.app.ui.messaging

import com.m404.shared.model.ThreadParticipantDto

/**
 * Passes participant id, username, profilePicture, isOnline and lastSeenAt to onProfileClick, in
 * that order.
 */
internal class ProfileClickAction(
    private val onProfileClick: (String, String, String, Boolean, String) -> Unit,
    private val participant: ThreadParticipantDto,
) : Function0<Unit> {
    override operator fun invoke() {
        onProfileClick(participant.id, participant.username, participant.profilePicture, participant.isOnline, participant.lastSeenAt)
    }
}
