/*
 * Keeps one-time onboarding flags in SecureStorage: one first-launch flag, and one
 * post-registration flag for each role string. A step is pending until its complete call writes
 * its key.
 */
package com.m404.app.ui.onboarding

import com.m404.app.security.SecureStorage

class OnboardingManager(
    private val secureStorage: SecureStorage,
) {
    fun isFirstLaunchPending(): Boolean =
        !secureStorage.contains(KEY_FIRST_LAUNCH_DONE)

    fun completeFirstLaunch() {
        secureStorage.put(KEY_FIRST_LAUNCH_DONE, "1")
    }

    /**
     * Only whether the key exists is checked, never its stored "1". Each distinct role string gets
     * its own key.
     */
    fun isPostRegisterPending(role: String): Boolean =
        !secureStorage.contains(KEY_POST_REGISTER_PREFIX + role)

    fun completePostRegister(role: String) {
        secureStorage.put(KEY_POST_REGISTER_PREFIX + role, "1")
    }

    companion object {
        private const val KEY_FIRST_LAUNCH_DONE = "onboarding_first_launch_done"
        private const val KEY_POST_REGISTER_PREFIX = "onboarding_post_register_done_"
    }
}
