/*
 * Draws the full-screen viewer for a group of media messages, wiring it to the thread screen's
 * shared state holders. The viewer's content comes from lastCluster, while every way out (back,
 * close, forward, gallery) clears viewerCluster. Forwarding from the viewer fills
 * forwardingMessage, opens the forward picker and asks the view model for the target threads
 * before the viewer closes.
 */
package com.m404.app.ui.messaging

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.m404.app.ui.messaging.components.ClusterMediaViewer

/**
 * Holds state owned by the thread screen. Reading a holder's value inside Content makes the viewer
 * recompose when that holder changes.
 */
@Suppress("unused", "UNUSED_PARAMETER")
internal class ThreadDetailClusterViewer(
    private val viewerCluster: MutableState<List<DisplayMessage>?>,
    private val lastCluster: MutableState<List<DisplayMessage>?>,
    private val viewModel: ThreadDetailViewModel,
    private val onNavigateToGallery: ((String) -> Unit)?,
    private val threadId: String,
    private val lastClusterIndex: MutableIntState,
    private val mediaBytesCache: State<Map<String, ByteArray>>,
    private val thumbnailBytesCache: State<Map<String, ByteArray>>,
    private val downloadProgress: State<Map<String, Int>>,
    private val forwardingMessage: MutableState<DisplayMessage?>,
    private val showForwardPicker: MutableState<Boolean>,
) {
    @Composable
    public fun AnimatedVisibilityScope.Content() {
        // One remembered close lambda, so the BackHandler gets the same instance on every
        // recomposition.
        val function: () -> Unit = remember { { viewerCluster.value = null } }
        BackHandler(onBack = function)
        // Content is drawn from lastCluster, not viewerCluster, so clearing viewerCluster on its
        // own does not empty the viewer.
        val value: List<DisplayMessage>? = lastCluster.value
        if (value != null) {
            val messages: List<DisplayMessage> = value
            // Each callback is remembered (keyed on viewModel or on the gallery route and
            // threadId), so recomposition keeps the same lambda instances.
            ClusterMediaViewer(messages, lastClusterIndex.intValue, mediaBytesCache.value, thumbnailBytesCache.value, downloadProgress.value, remember(viewModel) { { msg: DisplayMessage -> viewModel.requestMediaBytes(msg) } }, remember { { viewerCluster.value = null } }, 
            remember(viewModel) { { msg: DisplayMessage -> 
                forwardingMessage.value = msg
                // The picker is shown and its threads requested before the viewer is cleared.
                showForwardPicker.value = true
                viewModel.loadForwardThreads()
                viewerCluster.value = null
            } }, if (onNavigateToGallery != null) 
                remember(onNavigateToGallery, threadId) { { viewerCluster.value = null; onNavigateToGallery(threadId) } }
            else 
                null)
        }
    }
}
