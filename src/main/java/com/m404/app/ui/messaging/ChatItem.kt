/*
 * Chat rows hold either one message or a cluster, each with a stable key.
 */
package com.m404.app.ui.messaging

sealed class ChatItem {
    abstract val stableKey: String

    data class Single(val message: DisplayMessage) : ChatItem() {
        override val stableKey: String = message.id
    }

    data class Cluster(val messages: List<DisplayMessage>) : ChatItem() {
        /**
         * The prefix keeps this key apart from its first message's Single key, and an empty list
         * throws.
         */
        override val stableKey: String = "cluster_${messages.first().id}"
    }
}
