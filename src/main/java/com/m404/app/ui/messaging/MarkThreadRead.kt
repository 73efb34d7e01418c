/*
 * Asks the server API to mark this thread as read.
 */
package com.m404.app.ui.messaging

suspend fun ThreadDetailViewModel.markThreadRead() {
    api.markThreadRead(threadId)
}
