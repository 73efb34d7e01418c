/*
 * Turns a participant into a no-argument click handler that passes the participant's id, username,
 * picture, online flag and last-seen value to onProfileClick; the three nullable fields are
 * forwarded as they are.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.ThreadParticipantDto

/**
 * Dispatches a profile click with the fields of [ThreadParticipantDto].
 */
internal class ProfileClickAction(
  private val onProfileClick: (String, String, String?, Boolean?, String?) -> Unit,
  private val participant: ThreadParticipantDto,
) : () -> Unit {
  /**
   * The callback's parameters are positional, so this order (id, username, picture, online, last
   * seen) must match what the receiver expects.
   */
  override fun invoke() = onProfileClick(
    participant.id,
    participant.username,
    participant.profilePicture,
    participant.isOnline,
    participant.lastSeenAt,
  )
}
