/*
 * Draws the message composer: a column of optional banners for reply, edit, pending image or video
 * and video compression, then the input row, then upload or batch progress. MessageInput keeps the
 * draft text itself; it is seeded from editingContent and cleared after each send. Every other
 * piece of state comes in as a parameter, and every action goes out through a callback. The
 * trailing button is the send button when the draft has non-blank text or an image or video is
 * pending, and the voice button otherwise. Private helpers draw the two animated buttons and share
 * one progress-line layout for compression, single upload and batch progress.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.messaging.BatchUploadState
import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing

private val lambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AttachFile,
        contentDescription = stringResource(R.string.message_input_attach_file)
    )
}

private val lambda2: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AttachFile,
        contentDescription = stringResource(R.string.cd_attach_file),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

private val lambda3: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.EmojiEmotions,
        contentDescription = stringResource(R.string.cd_emoji_picker),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

private val lambda4: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.EmojiEmotions,
        contentDescription = stringResource(R.string.cd_emoji_picker),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

private val lambda5: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AttachFile,
        contentDescription = stringResource(R.string.message_input_attach_file)
    )
}

/**
 * Main message input component with support for:
 * - Text message composition
 * - Media attachments (photos/videos)
 * - Voice recording with animations
 * - Reply and edit modes
 * - Image/video preview before sending
 * - Video compression progress
 * - Upload progress indicator
 * - Animated send button
 */
@Composable
fun MessageInput(
    onSendMessage: (content: String) -> Unit,
    onAttachMedia: () -> Unit,
    onStartVoice: () -> Unit,
    onStopVoice: () -> Unit,
    isSending: Boolean = false,
    isUploading: Boolean = false,
    isRecording: Boolean = false,
    canSend: Boolean = true,
    accentColor: Color? = null,
    replyToUsername: String? = null,
    replyToContent: String? = null,
    editingContent: String? = null,
    pendingImageBytes: ByteArray? = null,
    pendingVideoThumbnailBytes: ByteArray? = null,
    pendingVideoDuration: Int? = null,
    isCompressingVideo: Boolean = false,
    videoCompressionProgress: Int = 0,
    uploadProgress: Int = 0,
    batchUploadState: BatchUploadState? = null,
    onCancelAttachment: (() -> Unit)? = null,
    onCancelReply: (() -> Unit)? = null,
    onCancelEdit: (() -> Unit)? = null,
    onTextChanged: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Null falls back to the theme's primary colour; the result tints the reply preview, the send
    // button and spinner, and all three progress lines.
    val effectiveAccentColor = accentColor ?: MaterialTheme.colorScheme.primary
    // The draft is local to this composable and only survives recomposition; the parent sees it
    // through onTextChanged and onSendMessage, and from the parent side only a change of
    // editingContent replaces it.
    val text = remember { mutableStateOf("") }

    // Set initial text for edit mode
    LaunchedEffect(editingContent) {
        // This runs only when editingContent changes. A non-null value replaces whatever is in the
        // draft. A change back to null clears the draft, so leaving edit mode does not keep the
        // edited text.
        text.value = editingContent ?: ""
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        tonalElevation = 2.dp,
    ) {
        // Children stack top to bottom in this order. The banners are independent, so a reply, an
        // edit and a pending attachment can all show at once, each sliding in by its own height.
        Column {
            // Reply preview
            AnimatedVisibility(
                visible = replyToUsername != null,
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // AnimatedVisibility keeps this content composed during its exit slide, so for
                // that moment it is called with replyToUsername already null.
                ReplyPreviewContent(
                    replyToUsername = replyToUsername,
                    replyToContent = replyToContent,
                    sendColor = effectiveAccentColor,
                    onCancelReply = onCancelReply,
                )
            }

            // Edit preview
            AnimatedVisibility(
                visible = editingContent != null,
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // The banner gets the draft's state holder itself rather than its current string,
                // and cancelling goes through a wrapper so that a null onCancelEdit does nothing.
                MessageInputEditBanner(
                    onCancelEdit = { onCancelEdit?.invoke() },
                    text = text,
                )
            }

            // Image attachment preview
            AnimatedVisibility(
                visible = pendingImageBytes != null,
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // Both attachment previews receive their nullable inputs as they are; during the
                // exit animation those inputs are already null.
                MessageInputAttachmentBanner(
                    pendingImageBytes = pendingImageBytes,
                    onCancelAttachment = onCancelAttachment,
                )
            }

            // Video attachment preview
            AnimatedVisibility(
                visible = pendingVideoThumbnailBytes != null,
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // Visibility depends only on the thumbnail; the duration is passed separately and
                // may be null while a thumbnail is present.
                PendingVideoPreview(
                    pendingVideoThumbnailBytes = pendingVideoThumbnailBytes,
                    onCancelAttachment = onCancelAttachment,
                    pendingVideoDuration = pendingVideoDuration,
                )
            }

            // Video compression progress
            AnimatedVisibility(
                visible = isCompressingVideo,
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // Visibility follows isCompressingVideo alone, so this line can show together with
                // the video preview and with an upload line.
                VideoCompressionProgress(
                    progress = videoCompressionProgress,
                    accentColor = effectiveAccentColor,
                )
            }

            // Main input row
            Row(
                modifier = Modifier
                    .padding(horizontal = Spacing.sm, vertical = Spacing.xs)
                    .heightIn(min = Sizes.touchTargetMin),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Attach button
                IconButton(
                    onClick = onAttachMedia,
                    modifier = Modifier.size(Sizes.touchTargetMin),
                    enabled = canSend && !isSending && !isUploading && !isRecording,
                ) {
                    // Uses the Add glyph with the attach-file description. The surrounding button
                    // is disabled while sending, uploading or recording, or when canSend is false.
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = stringResource(R.string.message_input_attach_file),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // Text input
                OutlinedTextField(
                    value = text.value,
                    onValueChange = {
                        text.value = it
                        onTextChanged?.invoke(it)
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = {
                        EditingPlaceholder(editingContent)
                    },
                    enabled = canSend && !isRecording,
                    maxLines = 4,
                    shape = RoundedCornerShape(20.dp),
                )

                // The text field before this spacer stays editable during a send or upload and
                // locks only for recording or when canSend is false. Each keystroke updates the
                // local draft before onTextChanged sees it, and the field grows to four lines with
                // the buttons pinned to the row's bottom.
                Spacer(modifier = Modifier.width(Spacing.xs))

                // Send or Voice button
                val shouldShowSend = text.value.isNotBlank()
                    || pendingImageBytes != null
                    || pendingVideoThumbnailBytes != null

                // Whitespace-only text counts as empty: a draft of three spaces with no attachment
                // shows the voice button, while a pending image or video shows send even with no
                // text.
                if (shouldShowSend) {
                    // Unlike the attach button, send is not disabled by recording; a spinner
                    // replaces the arrow while isSending is true.
                    AnimatedSendButton(
                        onClick = {
                            val trimmedText = text.value.trim()
                            if (trimmedText.isNotEmpty() || pendingImageBytes != null || pendingVideoThumbnailBytes != null) {
                                // The trimmed text goes out, so "  hi " is sent as "hi", and an
                                // attachment sent with a blank draft passes an empty string.
                                onSendMessage(trimmedText)
                                // The draft is cleared right after the callback returns, in edit
                                // mode as well; nothing here clears the pending attachments.
                                text.value = ""
                            }
                        },
                        enabled = canSend && !isSending && !isUploading,
                        isSending = isSending,
                        isEditMode = editingContent != null,
                        accentColor = effectiveAccentColor,
                    )
                } else {
                    // The toggle reads isRecording from the parameters, so the parent must flip it
                    // after onStartVoice or onStopVoice for the next tap to do the other action.
                    AnimatedVoiceButton(
                        isRecording = isRecording,
                        enabled = canSend && !isSending && !isUploading,
                        onClick = {
                            if (isRecording) {
                                onStopVoice()
                            } else {
                                onStartVoice()
                            }
                        },
                    )
                }
            }

            // Standard upload progress
            AnimatedVisibility(
                visible = isUploading && batchUploadState == null,
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // Shown only while uploading with no batch; once batchUploadState is set, the
                // batch line below takes its place.
                UploadProgress(
                    uploadProgress = uploadProgress,
                    accentColor = effectiveAccentColor,
                )
            }

            // Batch upload status
            AnimatedVisibility(
                visible = batchUploadState != null,
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // BatchUploadStatus draws nothing for null, which is what it receives during its
                // exit animation.
                BatchUploadStatus(
                    batchUploadState = batchUploadState,
                    accentColor = effectiveAccentColor,
                )
            }
        }
    }
}

/**
 * Animated send button with scale animation on press
 */
@Composable
private fun AnimatedSendButton(
    onClick: () -> Unit,
    enabled: Boolean,
    isSending: Boolean,
    isEditMode: Boolean,
    accentColor: Color,
) {
    // The same source is handed to IconButton, so its press events drive the scale below.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Pressing shrinks the button to 85% on a bouncy, stiff spring, and releasing springs it back
    // to full size.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.85f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessHigh,
        ),
        label = "sendButtonScale",
    )

    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .size(Sizes.touchTargetMin)
            .scale(scale),
        interactionSource = interactionSource,
    ) {
        // While sending, the spinner takes the icon's place; the parent also disables the button
        // through enabled during that time.
        if (isSending) {
            CircularProgressIndicator(
                modifier = Modifier.size(Sizes.iconMedium),
                color = accentColor,
                strokeWidth = 2.dp,
            )
        } else {
            // The description switches between edit and send on isEditMode; the glyph is the same
            // in both cases.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = stringResource(
                    if (isEditMode) R.string.edit else R.string.message_input_send,
                ),
                tint = accentColor,
            )
        }
    }
}

/**
 * Animated voice recording button that grows while recording and shrinks on press
 */
@Composable
private fun AnimatedVoiceButton(
    isRecording: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Scale up while recording, otherwise scale down on press
    val scale by animateFloatAsState(
        targetValue = if (isRecording) 1.1f else if (isPressed) 0.9f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessHigh,
        ),
        label = "voiceButtonScale",
    )

    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .size(Sizes.touchTargetMin)
            .scale(scale),
        interactionSource = interactionSource,
    ) {
        // Icon, description and tint all switch on isRecording: a stop glyph in the error colour
        // while recording, a mic in onSurface otherwise.
        Icon(
            imageVector = if (isRecording) Icons.Default.Stop else Icons.Default.Mic,
            contentDescription = stringResource(
                if (isRecording) {
                    R.string.message_input_stop_recording
                } else {
                    R.string.message_input_record
                },
            ),
            tint = if (isRecording) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurface
            },
        )
    }
}

/** The field's placeholder: the edit hint while a message is edited, else the plain one. */
@Composable
private fun EditingPlaceholder(editingContent: String?) {
    Text(stringResource(if (editingContent != null) R.string.message_input_edit_placeholder else R.string.message_input_placeholder))
}

@Composable
private fun VideoCompressionProgress(progress: Int, accentColor: Color) {
    // The percentage goes into the label unclamped, while the bar in ProgressLine clamps it.
    ProgressLine(stringResource(R.string.video_compressing_percent, progress), progress, accentColor)
}

@Composable
private fun UploadProgress(uploadProgress: Int, accentColor: Color) {
    // Same layout as the compression line, fed with uploadProgress.
    ProgressLine(stringResource(R.string.video_uploading_percent, uploadProgress), uploadProgress, accentColor)
}

/** A batch's progress: the items sent so far and the current item's share. */
@Composable
private fun BatchUploadStatus(batchUploadState: BatchUploadState?, accentColor: Color) {
    // Null returns before anything is drawn, which leaves the animated container empty.
    val batch = batchUploadState ?: return
    // The label is completed over total, for example 2/5. The bar shows only the current item's
    // percentage, not the progress of the whole batch.
    ProgressLine("${batch.completedCount}/${batch.totalCount}", batch.currentItemProgress, accentColor)
}

@Composable
private fun ProgressLine(label: String, percent: Int, accentColor: Color) {
    Column(Modifier.fillMaxWidth().padding(horizontal = Spacing.md, vertical = Spacing.xs)) {
        Text(label, style = MaterialTheme.typography.labelSmall)
        // percent is clamped to 0..100 and scaled to 0..1, so 40 gives 0.4, 150 a full bar and -5
        // an empty one. The lambda form reads the value at draw time.
        LinearProgressIndicator(progress = { percent.coerceIn(0, 100) / 100f }, color = accentColor, modifier = Modifier.fillMaxWidth())
    }
}
