/*
 * Wraps one admin log entry as a no-argument composable that draws it with LogCard.
 */
package com.m404.app.ui.admin

import androidx.compose.runtime.Composable
import com.m404.shared.model.AdminLogDto

internal class AdminLogsLogItem(private val log: AdminLogDto) : @Composable () -> Unit {
    @androidx.compose.runtime.Composable
    public override fun invoke() {
        LogCard(log = log)
    }
}
