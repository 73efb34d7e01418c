/*
 * Carries batch upload progress as finished and total counts plus the current item's progress.
 */
package com.m404.app.ui.messaging

data class BatchUploadState(
    val totalCount: Int,
    val completedCount: Int,
    val currentItemProgress: Int
)
