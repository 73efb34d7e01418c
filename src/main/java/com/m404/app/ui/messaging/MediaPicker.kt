/*
 * Shows a bottom sheet of attachment choices and turns each choice into a callback. The gallery
 * and video choices open system content pickers through activity-result launchers and forward the
 * chosen URIs. The other choices call the caller's callbacks directly. Every button calls
 * onDismiss before its action, so results from the pickers arrive after the sheet has been asked
 * to close.
 */
package com.m404.app.ui.messaging

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

/**
 * The thread's attachment sheet: gallery (several images or videos, with the mime filter used),
 * camera, video from the gallery, video recording, voice message and content sharing. Each choice
 * closes the sheet first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaPicker(
    show: Boolean,
    onDismiss: () -> Unit,
    onMediaSelected: (List<Uri>, String) -> Unit,
    onVoice: () -> Unit,
    onCamera: () -> Unit,
    onVideoSelected: (Uri) -> Unit,
    onRecordVideo: () -> Unit,
    onShareContent: () -> Unit,
) {
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) onMediaSelected(uris, "image/*")
    }
    // The result is null when the user cancels, and then onVideoSelected is not called.
    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onVideoSelected(uri)
    }
    // The early return comes after both launchers are registered, so they stay registered while
    // the sheet is hidden. Their results come back after onDismiss has already run.
    if (!show) return
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(stringResource(R.string.media_picker_title), style = MaterialTheme.typography.titleMedium)
            // Each row pairs a label resource with its action. The button's click runs onDismiss
            // first and then the action, so a picker or callback starts while the sheet is already
            // closing.
            listOf(
                R.string.media_picker_gallery to { galleryLauncher.launch("image/*") },
                R.string.media_picker_camera to onCamera,
                R.string.media_picker_video to { videoLauncher.launch("video/*") },
                R.string.media_picker_record_video to onRecordVideo,
                R.string.media_picker_voice to onVoice,
                R.string.media_picker_share_content to onShareContent,
            ).forEach { (label, action) ->
                TextButton(onClick = { onDismiss(); action() }) { Text(stringResource(label)) }
            }
        }
    }
}
