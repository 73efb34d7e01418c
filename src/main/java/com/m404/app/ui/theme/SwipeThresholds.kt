/*
 * Swipe distances in dp, rising from reply (80) to archive (100) to delete (150).
 */
package com.m404.app.ui.theme

import androidx.compose.ui.unit.dp

object SwipeThresholds {
    val replyThreshold = 80.dp
    val archiveThreshold = 100.dp
    val deleteThreshold = 150.dp
}
