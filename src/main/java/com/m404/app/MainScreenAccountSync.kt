/*
 * Copies the config user's role and picture URL into AccountManager, or does nothing when either
 * is null.
 */
package com.m404.app

import com.m404.app.config.UIConfig
import com.m404.app.security.AccountManager

internal fun MainActivity.updateAccountMetadata(config: UIConfig?) {
    val user = config?.user ?: return
    AccountManager.updateAccountMetadata(user.role, user.profilePictureUrl)
}
