/*
 * Derives and stores keys from the username and password through keyManager, passing threadApi
 * along.
 */
package com.m404.app.ui.messaging

internal suspend fun UnifiedListViewModel.unlockKeysResult(username: String, password: String): Result<Unit> {
    return keyManager.deriveAndStoreKeys(username, password, threadApi)
}
