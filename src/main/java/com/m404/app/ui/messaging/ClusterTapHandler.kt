/*
 * Handles a tap on a message within a cluster: in selection mode it toggles selection, otherwise
 * it opens the viewer on the whole cluster at the tapped index and requests media bytes that are
 * not yet cached.
 */
package com.m404.app.ui.messaging

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class ClusterTapHandler(
    private val uiState: ThreadDetailViewModel.UiState,
    private val viewModel: ThreadDetailViewModel,
    private val chatItem: ChatItem,
    private val viewerCluster: MutableState<List<DisplayMessage>?>,
    private val viewerClusterIndex: MutableIntState,
    private val mediaBytesCache: State<Map<String, ByteArray>>,
) : (DisplayMessage, Int) -> Unit {
    override fun invoke(msg: DisplayMessage, index: Int) {
        // A non-Content captured state makes this cast throw, and chatItem below must likewise be
        // a Cluster.
        val content = uiState as ThreadDetailViewModel.UiState.Content
        if (content.isSelectionMode) {
            viewModel.toggleMessageSelection(msg.id)
        } else {
            viewerCluster.value = (chatItem as ChatItem.Cluster).messages
            viewerClusterIndex.intValue = index
            if (msg.mediaId != null && msg.mediaId !in mediaBytesCache.value) {
                viewModel.requestMediaBytes(msg)
            }
        }
    }
}
