/*
 * Renders TorNetworkAnimation alone through a parameterless internal composable, adding no layout.
 */
package com.m404.app.ui.onboarding.pages

import androidx.compose.runtime.Composable

@Composable
internal fun PrivacyPageLambda1() {
    TorNetworkAnimation()
}
