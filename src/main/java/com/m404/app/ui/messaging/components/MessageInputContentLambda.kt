/*
 * Forwards a fixed set of message-input arguments into messageInputContent each time it is called
 * with a composer and a flags value. All arguments are captured once in the constructor and never
 * change, so every invocation repeats the same call and only the composer and flags differ. The
 * changed, changed1, changed2 and defaults integers pass through untouched.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.m404.app.ui.messaging.BatchUploadState
import kotlin.jvm.functions.Function2

/** Holds the message input arguments and re-invokes the message input content with a composer. */
class MessageInputContentLambda(
    private val onValueChange: ((Any?) -> Any?)?,
    private val onSend: (() -> Any?)?,
    private val onAttach: (() -> Any?)?,
    private val onCancel: (() -> Any?)?,
    private val enabled: Boolean,
    private val isSending: Boolean,
    private val hasPendingImage: Boolean,
    private val hasPendingVideo: Boolean,
    private val accentColor: Color?,
    private val text: String?,
    private val placeholder: String?,
    private val pendingFileName: String?,
    private val pendingImageBytes: ByteArray?,
    private val pendingVideoThumbnailBytes: ByteArray?,
    private val pendingVideoDuration: Int?,
    private val isUploading: Boolean,
    private val uploadProgress: Int,
    private val uploadTotal: Int,
    private val batchUploadState: BatchUploadState?,
    private val onRetryUpload: (() -> Any?)?,
    private val onCancelUpload: (() -> Any?)?,
    private val onDismissUpload: (() -> Any?)?,
    private val onBatchAction: ((Any?) -> Any?)?,
    private val modifier: Modifier?,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Both parameters are typed Any? to satisfy Function2, then cast with "as", so a composer that
     * is not a Composer, or flags that are null or not an Int, throws at the cast instead of
     * reaching messageInputContent.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? = messageInputContent(onValueChange, onSend, onAttach, onCancel, enabled, isSending, hasPendingImage, hasPendingVideo, accentColor, text, placeholder, pendingFileName, pendingImageBytes, pendingVideoThumbnailBytes, pendingVideoDuration, isUploading, uploadProgress, uploadTotal, batchUploadState, onRetryUpload, onCancelUpload, onDismissUpload, onBatchAction, modifier, changed, changed1, changed2, defaults, composer as Composer, flags as Int)
}
