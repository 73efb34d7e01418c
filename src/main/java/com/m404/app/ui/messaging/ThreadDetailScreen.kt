/*
 * Renders one conversation and wires its input, media and overlay flows to ThreadDetailViewModel.
 * It collects the view model's UiState and shows a skeleton while loading, an error view with
 * retry, or the full thread, and it navigates back once the thread is marked deleted. Remembered
 * flags decide which sheet, dialog or viewer is open. Many are kept as MutableState objects so
 * that helper composables can read and write the same flag. Attachments move from the pickers,
 * camera or recorder into pending state, and the bottom bar's send buttons hand them to the view
 * model. Helpers at the end group messages under date labels and into media clusters.
 */
package com.m404.app.ui.messaging

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.messaging.components.EditBannerRow
import com.m404.app.ui.messaging.components.ReplyPreviewContent
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.audio.AudioRecorderManager
import com.m404.app.crop.CropActivity
import com.m404.app.crop.CropConfig
import com.m404.app.data.local.ConversationPreferences
import com.m404.app.data.local.ConversationStyle
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.messaging.components.EmbedContentPickerSheet
import com.m404.app.util.ImageCompressor
import com.m404.app.ui.messaging.components.EncryptionInfoBottomSheet
import com.m404.app.ui.messaging.components.EncryptionLevel
import com.m404.app.ui.messaging.components.MessageListSkeleton
import com.m404.app.ui.messaging.components.patterns.BackgroundPattern
import com.m404.app.ui.theme.Spacing
import com.m404.shared.model.LinkPreviewResponse
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * The optional navigation callbacks shape the header menu. Without onNavigateToRoomScreen the
 * "Salon" entry is hidden. Challenges need a callback and a group or channel thread. Members
 * navigate out only for a group with onNavigateToManageMembers, and otherwise open the local
 * members sheet. The view model defaults to the Compose viewModel() instance scoped to the current
 * owner.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ThreadDetailScreen(
    threadId: String,
    onNavigateBack: () -> Unit,
    onNavigateToRoomScreen: ((String) -> Unit)? = null,
    onNavigateToManageMembers: ((String) -> Unit)? = null,
    onNavigateToCreateEvent: ((String) -> Unit)? = null,
    onNavigateToChallengesForThread: ((String, String) -> Unit)? = null,
    onNavigateToGallery: ((String) -> Unit)? = null,
    viewModel: ThreadDetailViewModel = viewModel()
) {
    // Every branch of the when below is chosen from this value, so each new state emitted by the
    // view model recomposes the whole screen.
    val uiState by viewModel.state.collectAsState()
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    var showThreadInfo by remember { mutableStateOf(false) }
    // The state object is kept beside the delegated var because ThreadMenuContent receives the
    // object itself and sets it to open the leave dialog, while this function reads it as a plain
    // Boolean.
    val showLeaveConfirmState = remember { mutableStateOf(false) }
    var showLeaveConfirm by showLeaveConfirmState
    var showMembers by remember { mutableStateOf(false) }
    var showMessageInfo by remember { mutableStateOf(false) }
    var messageInfoTarget by remember { mutableStateOf<DisplayMessage?>(null) }
    var showHelp by remember { mutableStateOf(false) }
    val showEncryptionInfoState = remember { mutableStateOf(false) }
    var showEncryptionInfo by showEncryptionInfoState
    // Set by the message actions sheet, which receives the state object. A non-null id opens the
    // single-delete confirmation further down, and confirming or dismissing resets it to null.
    val deleteMessageIdState = remember { mutableStateOf<String?>(null) }
    var deleteMessageId by deleteMessageIdState
    var showBlockDialog by remember { mutableStateOf(false) }
    // The message whose actions sheet (ThreadDetailBottomSheetContent) is open
    val selectedMessageState = remember { mutableStateOf<DisplayMessage?>(null) }
    var selectedMessage by selectedMessageState
    // Held as raw MutableState because the actions sheet, the media viewer and the cluster viewer
    // all set them. The forward sheet opens only when the flag is true and a message is also
    // present.
    val forwardingMessage = remember { mutableStateOf<DisplayMessage?>(null) }
    val showForwardPicker = remember { mutableStateOf(false) }
    val showDeleteSelectedState = remember { mutableStateOf(false) }
    var showDeleteSelected by showDeleteSelectedState
    val showPinnedSheetState = remember { mutableStateOf(false) }
    var showPinnedSheet by showPinnedSheetState
    val snackbarHostState = remember { SnackbarHostState() }
    // The text field and EditBannerRow share this state object, so the banner can clear or change
    // the draft that the field shows.
    val messageTextState = remember { mutableStateOf("") }
    var messageText by messageTextState

    // Audio recording is managed per-instance via remember so it survives recompositions
    // but is cleaned up when the composable leaves composition (screen navigation)
    val audioRecorder = remember { AudioRecorderManager(context) }
    var isRecording by remember { mutableStateOf(false) }

    // Keyed on Unit, so the recorder is released once, when the screen leaves composition, and not
    // on every recomposition.
    DisposableEffect(Unit) {
        onDispose { audioRecorder.release() }
    }

    // Audio recording permission launcher
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // The recorder starts before isRecording flips, so the VoiceRecorder row replaces the
            // input only after a grant. A denial leaves the input row as it was.
            audioRecorder.start()
            isRecording = true
        }
    }

    // Images waiting to be sent. One image shows the count row above the input. Several images
    // open the batch preview, and that row stays hidden while the preview is up.
    val pendingAttachmentsState = remember { mutableStateOf<List<PendingAttachment>>(emptyList()) }
    var pendingAttachments by pendingAttachmentsState
    val showBatchPreviewState = remember { mutableStateOf(false) }
    var showBatchPreview by showBatchPreviewState
    // Filled through these state objects by processVideoCapture and runVideoCompression. A
    // non-null byte array shows the "Vidéo prête" row, and its send button reads all six values to
    // build a PreparedVideo.
    val pendingVideoBytesState = remember { mutableStateOf<ByteArray?>(null) }
    val pendingVideoThumbnailState = remember { mutableStateOf<ByteArray?>(null) }
    val pendingVideoDurationState = remember { mutableStateOf<Int?>(null) }
    val pendingVideoWidthState = remember { mutableStateOf<Int?>(0) }
    val pendingVideoHeightState = remember { mutableStateOf<Int?>(0) }
    val pendingVideoMimeTypeState = remember { mutableStateOf<String?>("video/mp4") }
    var pendingVideoBytes by pendingVideoBytesState
    var pendingVideoThumbnail by pendingVideoThumbnailState
    val pendingVideoDuration by pendingVideoDurationState
    val pendingVideoWidth by pendingVideoWidthState
    val pendingVideoHeight by pendingVideoHeightState
    val pendingVideoMimeType by pendingVideoMimeTypeState
    val isCompressingVideo by viewModel.isCompressingVideo.collectAsState()
    val videoCompressionProgress by viewModel.videoCompressionProgress.collectAsState()
    // Read as a percentage. The bottom bar shows a progress line only while the value lies
    // strictly between 0 and 100.
    val uploadProgress by viewModel.uploadProgress.collectAsState()
    val downloadProgressState = viewModel.downloadProgress.collectAsState()
    val downloadProgress by downloadProgressState
    var showMediaPicker by remember { mutableStateOf(false) }
    var showEmbedPicker by remember { mutableStateOf(false) }

    rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: return@rememberLauncherForActivityResult
            val bytes = inputStream.readBytes()
            inputStream.close()
            val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
            val mediaType = when {
                mimeType.startsWith("image/") -> "image"
                mimeType.startsWith("video/") -> "video"
                mimeType.startsWith("audio/") -> "audio"
                else -> "image"
            }
            val fileName = "upload_${System.currentTimeMillis()}"
            if (mediaType == "image") {
                pendingAttachments = listOf(PendingAttachment(bytes, fileName, mediaType, mimeType))
            } else {
                viewModel.sendMediaMessage(bytes, fileName, mediaType, mimeType)
            }
        }
    }

    // A preview capture returns a Bitmap, not a file. It is compressed to JPEG at quality 85 and
    // replaces any pending images with a single attachment, so an earlier selection is dropped and
    // not added to.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap ->
        if (bitmap != null) {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
            val bytes = stream.toByteArray()
            val fileName = "photo_${System.currentTimeMillis()}"
            pendingAttachments = listOf(PendingAttachment(bytes, fileName, "image", "image/jpeg"))
        }
    }

    // True while the camera permission request was issued for a video capture
    var captureVideoMode by remember { mutableStateOf(false) }
    // CaptureVideo reports only a success flag, so the URI handed to the camera is kept here for
    // the result callback to read back.
    var videoCaptureUri by remember { mutableStateOf<Uri?>(null) }

    val videoCaptureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CaptureVideo()
    ) { success ->
        val uri = videoCaptureUri
        // The processing is launched in the screen's coroutine scope, so it is cancelled if the
        // screen leaves composition. A failed or cancelled capture skips it, and the mode flag is
        // reset in either case.
        if (success && uri != null) {
            coroutineScope.launch {
                processVideoCapture(viewModel, context, uri, pendingVideoBytesState, pendingVideoThumbnailState,
                    pendingVideoDurationState, pendingVideoWidthState, pendingVideoHeightState, pendingVideoMimeTypeState)
            }
        }
        captureVideoMode = false
    }

    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // One camera permission request serves both photo and video capture, and
            // captureVideoMode set beforehand tells the callback which launcher to start.
            if (captureVideoMode) {
                val captureDir = File(context.cacheDir, "media_capture")
                // The directory must exist before createTempFile, which throws if it is missing.
                // The file is exposed through the app's FileProvider authority so the camera app
                // can write the recording into it.
                captureDir.mkdirs()
                val videoFile = File.createTempFile("vid_", ".mp4", captureDir)
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", videoFile)
                videoCaptureUri = uri
                videoCaptureLauncher.launch(uri)
            } else {
                cameraLauncher.launch(null)
            }
        } else {
            // Resetting on denial keeps a later photo request from being treated as a video
            // capture.
            captureVideoMode = false
        }
    }

    // Full-screen media viewer
    val viewerMessageState = remember { mutableStateOf<DisplayMessage?>(null) }
    // The viewer opens when the message is set. Its bytes arrive from the download cache, and the
    // loading flag covers the wait. All three are passed as state objects to the content and
    // viewer composables.
    var viewerMessage by viewerMessageState
    val viewerBytesState = remember { mutableStateOf<ByteArray?>(null) }
    var viewerBytes by viewerBytesState
    val isViewerLoadingState = remember { mutableStateOf(false) }
    var isViewerLoading by isViewerLoadingState
    // Full-screen cluster viewer
    val clusterViewerMessagesState = remember { mutableStateOf<List<DisplayMessage>?>(null) }
    // A non-null list opens the cluster viewer, and the index records which picture in it was
    // tapped.
    var clusterViewerMessages by clusterViewerMessagesState
    val clusterViewerIndexState = remember { mutableIntStateOf(0) }
    var clusterViewerIndex by clusterViewerIndexState
    val batchUploadState by viewModel.batchUploadState.collectAsState()
    // Audio playback must be remembered so playback survives recomposition
    val audioPlaybackManager = remember { AudioPlaybackManager() }
    // Both caches are maps keyed by media id, read here to fill the viewer's bytes and passed as
    // state objects to the message list and the cluster viewer.
    val mediaBytesCacheState = viewModel.mediaBytesCache.collectAsState()
    val mediaBytesCache by mediaBytesCacheState
    val thumbnailBytesCacheState = viewModel.thumbnailBytesCache.collectAsState()
    val thumbnailBytesCache by thumbnailBytesCacheState

    // Conversation preferences for custom styles
    val conversationPrefs = remember { ConversationPreferences(context) }
    // Keyed on threadId so that moving to another thread reloads that thread's stored style and
    // background path, not the previous one's.
    val conversationStyleState = remember(threadId) {
        mutableStateOf<ConversationStyle?>(conversationPrefs.getOrCreateStyle(threadId))
    }
    var conversationStyle by conversationStyleState
    val customBackgroundImagePathState = remember(threadId) {
        mutableStateOf<String?>(conversationPrefs.getBackgroundImagePath(threadId))
    }
    var customBackgroundImagePath by customBackgroundImagePathState
    val showCustomizerState = remember { mutableStateOf(false) }
    var showCustomizer by showCustomizerState
    val showThreadMenuState = remember { mutableStateOf(false) }
    var showThreadMenu by showThreadMenuState

    // Combines nine flags into one value for the message list. The message actions sheet, pinned
    // and forward sheets, dialogs and viewers are not part of it.
    val isAnyOverlayOpen = showThreadMenu || showCustomizer || showThreadInfo || showMembers ||
        showLeaveConfirm || showHelp || showMediaPicker || showMessageInfo || showEmbedPicker

    // Visual style values for conditional rendering
    val customBubbleColor = conversationStyle?.ownBubbleColor
    val customBgColor = conversationStyle?.backgroundColor
    // Without a stored style the background image shows at 0.3 opacity with no pattern and no
    // animation.
    val backgroundImageOpacity = conversationStyle?.backgroundImageOpacity ?: 0.3f
    val backgroundPattern = conversationStyle?.backgroundPattern ?: BackgroundPattern.NONE
    val isAnimatedPattern = conversationStyle?.isPatternAnimated ?: false

    // Receives the cropped background image
    val cropLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The crop activity returns its URI under "result_uri". From API 33 the typed
            // getParcelableExtra overload is used, and older versions fall back to the deprecated
            // untyped call.
            val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result.data?.getParcelableExtra("result_uri", Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                result.data?.getParcelableExtra("result_uri")
            }
            if (uri != null) {
                // A null saved path keeps the current background. Only a stored path replaces the
                // one held in state.
                val savedPath = conversationPrefs.setBackgroundImage(threadId, uri)
                if (savedPath != null) {
                    customBackgroundImagePath = savedPath
                }
            }
        }
    }

    val backgroundPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The picked image goes to the crop activity first. Its result reaches cropLauncher,
            // which stores the background, so the two launchers run in that order.
            cropLauncher.launch(CropActivity.createIntent(context, uri, CropConfig.ConversationBackground))
        }
    }

    LaunchedEffect(threadId) {
        // Keyed on threadId, so the thread reloads when the screen is reused for another id. The
        // error view's retry calls the same load.
        viewModel.load(threadId)
    }

    when (val state = uiState) {
        is ThreadDetailViewModel.UiState.Loading -> {
            Scaffold(
                topBar = { ThreadDetailLoadingTopBar(onNavigateBack).Content() }
            ) { innerPadding ->
                Box(modifier = Modifier.padding(innerPadding)) {
                    MessageListSkeleton()
                }
            }
        }
        is ThreadDetailViewModel.UiState.Error -> {
            ApiErrorView(message = state.message, onRetry = { viewModel.load(threadId) })
        }
        is ThreadDetailViewModel.UiState.Content -> {
            // Navigation runs in an effect, not during composition, and the early return keeps the
            // rest of the deleted thread from rendering.
            if (state.deleted) {
                LaunchedEffect(Unit) { onNavigateBack() }
                return
            }
            val currentThread = state.thread
            // Only "group" and "channel" are recognised. Any other type is handled as a one-to-one
            // conversation, which, for example, offers the block entry.
            val isGroup = currentThread.type == "group"
            val isChannel = currentThread.type == "channel"

            // Compute encryption level from thread capabilities
            val encryptionLevel = EncryptionLevel.from(currentThread)

            // showSnackbar suspends until the snackbar is dismissed or times out, and only then is
            // the notice cleared. Because the effect is keyed on the text, clearing and later
            // setting the same text still shows it again.
            LaunchedEffect(state.notice) {
                val notice = state.notice ?: return@LaunchedEffect
                snackbarHostState.showSnackbar(notice)
                viewModel.clearNotice()
            }
            // Editing puts the message's text into the field; sending then replaces the message.
            val editing = state.editingMessage
            // Keyed on the edited message's id, so the draft is overwritten only when a different
            // message enters edit mode, not on every recomposition. A null content gives an empty
            // field, and leaving edit mode keeps the current text.
            LaunchedEffect(editing?.id) {
                if (editing != null) messageText = editing.content.orEmpty()
            }

            // Message ids present when the thread was first shown, and those received since
            var knownMessageIds by remember { mutableStateOf<Set<String>?>(null) }
            val newMessageIdsState = remember { mutableStateOf(emptySet<String>()) }
            var newMessageIds by newMessageIdsState

            // Runs once for this Content branch. The first list seen becomes the baseline, and the
            // null check keeps a recomposition from replacing it.
            LaunchedEffect(Unit) {
                if (knownMessageIds == null) {
                    knownMessageIds = state.messages.map { it.id }.toSet()
                }
            }
            // Recomputed when the message count changes. Example: 20 ids are known and two
            // messages arrive, so newMessageIds holds those two. An edit that keeps the count does
            // not trigger it.
            LaunchedEffect(state.messages.size) {
                val known = knownMessageIds ?: return@LaunchedEffect
                newMessageIds = state.messages.map { it.id }.filterNot { it in known }.toSet()
            }

            val messages = state.messages
            // Grouping runs again only when the messages list instance changes, not on every
            // recomposition.
            val groupedMessages = remember(messages) { groupMessagesByDate(state.messages) }

            // Help bottom sheet
            if (showHelp) {
                HelpBottomSheet("thread") { showHelp = false }
            }

            // The encryption sheet needs a level. Threads whose capabilities give no level never
            // show it, and they show no lock icon either.
            if (showEncryptionInfo && encryptionLevel != null) {
                EncryptionInfoBottomSheet(encryptionLevel) { showEncryptionInfo = false }
            }

            Scaffold(
                snackbarHost = { SnackbarHost(snackbarHostState) },
                topBar = {
                    if (state.isSelectionMode) {
                        TopAppBar(
                            title = { ThreadSelectionTitle(state) },
                            navigationIcon = { ThreadSelectionNavigationIcon(viewModel) },
                            actions = { ThreadSelectionActions(showDeleteSelectedState) }
                        )
                        return@Scaffold
                    }
                    TopAppBar(
                        // The header: avatar, title, and who is typing, online or last seen, or the encryption.
                        title = {
                            ThreadDefaultTitle(isGroup, currentThread, state, encryptionLevel, customBubbleColor, showEncryptionInfoState)
                        },
                        navigationIcon = { ThreadNavigationIcon(onNavigateBack) },
                        actions = {
                            if (encryptionLevel != null) {
                                // The lock icon follows the conversation's own bubble colour when
                                // one is set, otherwise the surrounding content colour.
                                IconButton(onClick = { showEncryptionInfo = true }) {
                                    Icon(
                                        Icons.Filled.Lock,
                                        contentDescription = null,
                                        tint = customBubbleColor ?: LocalContentColor.current
                                    )
                                }
                            }
                            Box {
                                IconButton(onClick = { showThreadMenu = true }) {
                                    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.thread_menu))
                                }
                                DropdownMenu(
                                    expanded = showThreadMenu,
                                    onDismissRequest = { showThreadMenu = false }
                                ) {
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.search)) },
                                        onClick = {
                                            showThreadMenu = false
                                            viewModel.openSearch()
                                        }
                                    )
                                    DropdownMenuItem(
                                        text = { Row { MuteActionContent(currentThread) } },
                                        onClick = {
                                            showThreadMenu = false
                                            viewModel.toggleMute()
                                        }
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Informations") },
                                        onClick = {
                                            showThreadMenu = false
                                            showThreadInfo = true
                                        }
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Membres") },
                                        onClick = {
                                            showThreadMenu = false
                                            if (isGroup && onNavigateToManageMembers != null) {
                                                onNavigateToManageMembers(threadId)
                                            } else {
                                                showMembers = true
                                            }
                                        }
                                    )
                                    if (onNavigateToRoomScreen != null) {
                                        DropdownMenuItem(
                                            text = { Text("Salon") },
                                            onClick = {
                                                showThreadMenu = false
                                                onNavigateToRoomScreen(threadId)
                                            }
                                        )
                                    }
                                    // Challenges receive the thread id and its title, or an empty
                                    // string when the title is null.
                                    if ((isGroup || isChannel) && onNavigateToChallengesForThread != null) {
                                        DropdownMenuItem(
                                            text = { Text("D\u00e9fis") },
                                            onClick = {
                                                showThreadMenu = false
                                                onNavigateToChallengesForThread(threadId, currentThread.title ?: "")
                                            }
                                        )
                                    }
                                    DropdownMenuItem(
                                        text = { Text("Aide") },
                                        onClick = {
                                            showThreadMenu = false
                                            showHelp = true
                                        }
                                    )
                                    // Blocking is offered only for one-to-one threads. It opens a
                                    // confirmation dialog, and only the confirm button calls
                                    // blockUser.
                                    if (!isGroup && !isChannel) {
                                        DropdownMenuItem(
                                            text = { Text("Bloquer") },
                                            onClick = {
                                                showThreadMenu = false
                                                showBlockDialog = true
                                            }
                                        )
                                    }
                                    // The header menu's own entries: pinned messages, media, group settings, the
                                    // customizer (its look and its colours), then leaving or deleting.
                                    ThreadMenuContent(
                                        viewModel, onNavigateToGallery, threadId, isGroup, onNavigateToManageMembers, isChannel, null,
                                        showThreadMenuState, showPinnedSheetState, showCustomizerState, showCustomizerState,
                                        currentThread, showLeaveConfirmState,
                                    )
                                }
                            }
                        }
                    )
                },
                bottomBar = {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // The close action of the reply preview clears the reply target in the
                        // view model, which removes this banner.
                        val replyingTo = state.replyingTo
                        if (replyingTo != null) {
                            ReplyPreviewContent(
                                replyingTo.senderUsername,
                                replyingTo.content,
                                customBubbleColor ?: MaterialTheme.colorScheme.primary
                            ) { viewModel.setReplyingTo(null) }
                        }
                        if (editing != null) {
                            EditBannerRow(messageTextState) { viewModel.setEditing(null) }
                        }
                        // The compression progress is a 0 to 100 value, divided by 100 for the
                        // indicator's 0 to 1 range.
                        if (isCompressingVideo) {
                            LinearProgressIndicator(
                                progress = { videoCompressionProgress / 100f },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        if (uploadProgress in 1..99) {
                            LinearProgressIndicator(
                                progress = { uploadProgress / 100f },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        // Copied to a local val so that the delegated state can be smart-cast to
                        // non-null inside the row.
                        val videoBytes = pendingVideoBytes
                        if (videoBytes != null) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("Vid\u00e9o pr\u00eate", modifier = Modifier.weight(1f))
                                IconButton(onClick = {
                                    pendingVideoBytes = null
                                    pendingVideoThumbnail = null
                                }) {
                                    Icon(Icons.Filled.Close, contentDescription = null)
                                }
                                // Null dimensions default to 0 and a null type to "video/mp4".
                                // Only bytes and thumbnail are cleared after sending. The row
                                // depends on the bytes alone, and the other values are overwritten
                                // by the next video.
                                IconButton(onClick = {
                                    viewModel.sendVideoMessage(ThreadDetailViewModel.PreparedVideo(
                                        videoBytes, pendingVideoThumbnail, pendingVideoDuration,
                                        pendingVideoWidth ?: 0, pendingVideoHeight ?: 0, pendingVideoMimeType ?: "video/mp4",
                                    ))
                                    pendingVideoBytes = null
                                    pendingVideoThumbnail = null
                                }) {
                                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                                }
                            }
                        }
                        // Each pending image is sent as its own media message, in list order, and
                        // the list is then emptied so that the row disappears.
                        if (pendingAttachments.isNotEmpty() && !showBatchPreview) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("${pendingAttachments.size} photo(s)", modifier = Modifier.weight(1f))
                                IconButton(onClick = { pendingAttachments = emptyList() }) {
                                    Icon(Icons.Filled.Close, contentDescription = null)
                                }
                                IconButton(onClick = {
                                    pendingAttachments.forEach {
                                        viewModel.sendMediaMessage(it.bytes, it.fileName, it.mediaType, it.mimeType)
                                    }
                                    pendingAttachments = emptyList()
                                }) {
                                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                                }
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // While recording, the input row is replaced. Cancel discards the
                            // recording. Send sends it only when stop() returns a result, and both
                            // paths leave recording mode.
                            if (isRecording) {
                                VoiceRecorder(
                                    onCancel = { audioRecorder.cancel(); isRecording = false },
                                    onSend = { audioRecorder.stop()?.let { viewModel.sendVoiceMessage(it) }; isRecording = false },
                                )
                            } else {
                                IconButton(onClick = { showMediaPicker = true }) {
                                    Icon(Icons.Filled.Add, contentDescription = null)
                                }
                                OutlinedTextField(
                                    value = messageText,
                                    onValueChange = { messageText = it; if (it.isNotBlank()) viewModel.onTyping() },
                                    modifier = Modifier.weight(1f),
                                    placeholder = {
                                        Text(if (editing != null) stringResource(R.string.message_input_edit_placeholder) else "Message")
                                    }
                                )
                                // A blank draft shows the microphone, which asks for RECORD_AUDIO
                                // first. Any text turns it into the send button, which sends the
                                // trimmed text and empties the field.
                                if (messageText.isBlank()) {
                                    IconButton(onClick = {
                                        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                    }) {
                                        Icon(Icons.Filled.Mic, contentDescription = null)
                                    }
                                } else {
                                    IconButton(onClick = {
                                        viewModel.sendMessage(messageText.trim())
                                        messageText = ""
                                    }) {
                                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                                    }
                                }
                            }
                        }
                    }
                }
            ) { innerPadding ->
                ThreadDetailContent(
                    state, groupedMessages, listState, backgroundPattern, isAnimatedPattern, customBubbleColor, isAnyOverlayOpen,
                    customBgColor, coroutineScope, viewModel, customBackgroundImagePathState, backgroundImageOpacity,
                    conversationStyleState, mediaBytesCacheState, thumbnailBytesCacheState, downloadProgressState, isGroup,
                    {}, audioPlaybackManager, newMessageIdsState, viewerMessageState, viewerBytesState, isViewerLoadingState,
                    selectedMessageState, clusterViewerMessagesState, clusterViewerIndexState,
                )(innerPadding)
            }

            // Message actions
            if (selectedMessage != null) {
                // The enclosing check makes the message non-null here. Ownership compares the
                // sender with the current user and decides which actions the sheet offers.
                val message = selectedMessage!!
                val isOwnMessage = message.senderId == state.currentUserId
                ModalBottomSheet(
                    onDismissRequest = { selectedMessage = null },
                ) {
                    ThreadDetailBottomSheetContent(
                        viewModel, message, context, isOwnMessage, selectedMessageState,
                        forwardingMessage, showForwardPicker, deleteMessageIdState
                    ).invoke(this)
                }
            }

            if (showPinnedSheet) {
                ModalBottomSheet(onDismissRequest = { showPinnedSheet = false }) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Text(stringResource(R.string.thread_pinned_messages), style = MaterialTheme.typography.titleMedium)
                        // A null list means the pinned messages are not loaded yet and shows a
                        // spinner, while an empty list shows the empty-state text.
                        val pinned = state.pinnedMessages
                        when {
                            pinned == null -> CircularProgressIndicator()
                            pinned.isEmpty() -> Text(stringResource(R.string.thread_no_pinned_messages))
                            else -> pinned.indices.forEach {
                                Box(modifier = Modifier.padding(vertical = 4.dp)) { ThreadDetailItemContent.Card(pinned, customBubbleColor)(it) }
                            }
                        }
                    }
                }
            }

            // Forwarding: the user's other conversations; a tap sends the message there.
            val forwarded = forwardingMessage.value
            // The sheet needs both the flag and a message. Dismissing or forwarding clears both,
            // so a stale message cannot reopen it.
            if (showForwardPicker.value && forwarded != null) {
                ModalBottomSheet(onDismissRequest = { showForwardPicker.value = false; forwardingMessage.value = null }) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Text(stringResource(R.string.thread_forward_to), style = MaterialTheme.typography.titleMedium)
                        val targets = state.forwardThreads
                        when {
                            targets == null -> CircularProgressIndicator()
                            targets.isEmpty() -> Text(stringResource(R.string.thread_no_conversations_available))
                            else -> targets.forEach { target ->
                                TextButton(onClick = {
                                    viewModel.forwardMessage(forwarded, target)
                                    showForwardPicker.value = false
                                    forwardingMessage.value = null
                                }) {
                                    // The target's title is used first, then the other
                                    // participant's username, then the raw thread id.
                                    Text(target.title ?: target.otherParticipant?.username ?: target.id)
                                }
                            }
                        }
                    }
                }
            }

            if (showDeleteSelected) {
                // The ids are captured when the dialog is composed, so the count shown and the ids
                // deleted on confirm come from the same snapshot.
                val ids = state.selectedMessageIds.toList()
                AlertDialog(
                    onDismissRequest = { showDeleteSelected = false },
                    confirmButton = {
                        TextButton(onClick = {
                            showDeleteSelected = false
                            viewModel.deleteSelectedMessages(ids)
                        }) {
                            Text(stringResource(R.string.delete))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showDeleteSelected = false }) {
                            Text("Annuler")
                        }
                    },
                    title = { Text(stringResource(R.string.thread_delete_messages)) },
                    text = { Text(stringResource(R.string.thread_confirm_delete_messages, ids.size)) }
                )
            }

            MediaPicker(
                showMediaPicker,
                { showMediaPicker = false },
                { uris, _ ->
                    val imageAttachments = mutableListOf<PendingAttachment>()
                    for (uri in uris) {
                        // An unreadable URI, whether from an exception or a null stream, is
                        // skipped with continue and does not stop the remaining picks.
                        val bytes = runCatching {
                            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        }.getOrNull() ?: continue
                        val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
                        // Types are matched by MIME prefix. Anything that is not video or audio,
                        // including an unknown type, is treated as an image.
                        val mediaType = when {
                            mimeType.startsWith("image/") -> "image"
                            mimeType.startsWith("video/") -> "video"
                            mimeType.startsWith("audio/") -> "audio"
                            else -> "image"
                        }
                        if (mediaType == "image") {
                            // Images go up compressed (JPEG, at most 1920 px wide and about 1 MB); one that does not decode goes as it is.
                            val compressed = runCatching { ImageCompressor.compress(context, uri, 1920, 1024) }.getOrNull()
                            imageAttachments.add(
                                PendingAttachment(compressed ?: bytes, "upload_${System.currentTimeMillis()}", mediaType, if (compressed != null) "image/jpeg" else mimeType)
                            )
                        } else {
                            // Non-image picks are sent immediately inside the loop, while images
                            // are only staged. Example: three photos and one video send the video
                            // at once and stage the photos.
                            viewModel.sendMediaMessage(bytes, "upload_${System.currentTimeMillis()}", mediaType, mimeType)
                        }
                    }
                    // The staged images replace any earlier pending list. More than one opens the
                    // batch preview, and exactly one shows the compact row in the bottom bar.
                    if (imageAttachments.isNotEmpty()) {
                        pendingAttachments = imageAttachments
                        if (imageAttachments.size > 1) {
                            showBatchPreview = true
                        }
                    }
                },
                { micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                { cameraPermissionLauncher.launch(Manifest.permission.CAMERA) },
                { videoUri ->
                    coroutineScope.launch {
                        // A gallery video goes through compression into the same pending states
                        // that a camera capture fills, so both end at the "Vidéo prête" row.
                        runVideoCompression(viewModel, context, videoUri, pendingVideoBytesState, pendingVideoThumbnailState,
                            pendingVideoDurationState, pendingVideoWidthState, pendingVideoHeightState, pendingVideoMimeTypeState)
                    }
                },
                {
                    // The mode flag must be set before the permission request so that the
                    // permission callback starts the video capture instead of the photo preview.
                    captureVideoMode = true
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                },
                { showEmbedPicker = true }
            )

            if (showEmbedPicker) {
                EmbedContentPickerSheet({ showEmbedPicker = false }) { embedData ->
                    showEmbedPicker = false
                    viewModel.sendEmbed(embedData)
                }
            }

            // Last shown media, kept while the viewer animates out
            val lastViewerMessageState = remember { mutableStateOf<DisplayMessage?>(null) }
            var lastViewerMessage by lastViewerMessageState
            val lastViewerBytesState = remember { mutableStateOf<ByteArray?>(null) }
            var lastViewerBytes by lastViewerBytesState
            if (viewerMessage != null) {
                // The downloaded (decrypted) bytes take the spinner's place once they are cached.
                viewerBytes = viewerBytes ?: viewerMessage?.mediaId?.let { mediaBytesCache[it] }
                // The copies keep the last message and bytes, so that the exit animation still has
                // content after viewerMessage becomes null.
                lastViewerMessage = viewerMessage
                lastViewerBytes = viewerBytes
            }
            // When bytes arrive later for an open viewer, the retained copy is brought up to date
            // with them.
            LaunchedEffect(viewerBytes) {
                if (viewerMessage != null && viewerBytes != null) {
                    lastViewerBytes = viewerBytes
                }
            }

            // The viewer fades and scales in from 92 percent over 200 ms and leaves the same way
            // over 150 ms. The cluster viewer and the batch preview below use the same timing.
            AnimatedVisibility(
                visible = viewerMessage != null,
                enter = fadeIn(tween(200)) + scaleIn(tween(200), initialScale = 0.92f),
                exit = fadeOut(tween(150)) + scaleOut(tween(150), targetScale = 0.92f)
            ) {
                ThreadDetailViewerContent(viewerMessageState, viewerBytesState, lastViewerMessageState, lastViewerBytesState,
                    isViewerLoadingState, downloadProgressState, forwardingMessage, showForwardPicker, viewModel)
            }

            // Last shown cluster, kept while the cluster viewer animates out
            val lastClusterMessagesState = remember { mutableStateOf<List<DisplayMessage>?>(null) }
            var lastClusterMessages by lastClusterMessagesState
            val lastClusterIndexState = remember { mutableIntStateOf(0) }
            var lastClusterIndex by lastClusterIndexState
            // Same retention as for the single viewer. The index is copied too: the viewer opens at the
            // tapped picture.
            if (clusterViewerMessages != null) {
                lastClusterMessages = clusterViewerMessages
                lastClusterIndex = clusterViewerIndex
            }

            AnimatedVisibility(
                visible = clusterViewerMessages != null,
                enter = fadeIn(tween(200)) + scaleIn(tween(200), initialScale = 0.92f),
                exit = fadeOut(tween(150)) + scaleOut(tween(150), targetScale = 0.92f)
            ) {
                // The viewer receives the retained list and index, so it keeps drawing the last
                // cluster while clusterViewerMessages is already null and the exit animation runs.
                with(ThreadDetailClusterViewer(clusterViewerMessagesState, lastClusterMessagesState, viewModel, onNavigateToGallery, threadId,
                    lastClusterIndexState, mediaBytesCacheState, thumbnailBytesCacheState, downloadProgressState, forwardingMessage, showForwardPicker)) { Content() }
            }

            // Preview of several selected photos before sending
            AnimatedVisibility(
                visible = showBatchPreview && pendingAttachments.size > 1,
                enter = fadeIn(tween(200)) + scaleIn(tween(200), initialScale = 0.92f),
                exit = fadeOut(tween(150)) + scaleOut(tween(150), targetScale = 0.92f)
            ) {
                // The batch preview receives the pending list and its own flag as state objects,
                // so it can change the selection and close itself.
                with(ThreadDetailMultiMediaPreview(viewModel, pendingAttachmentsState, showBatchPreviewState)) { Content() }
            }

            // Saving a style stores it before updating the state. Picking a background starts the
            // picker, crop and save chain. Resetting clears everything and then recreates a
            // default style, so conversationStyle is non-null afterwards.
            ConversationCustomizer(
                showCustomizer,
                conversationStyle,
                customBackgroundImagePath,
                { style ->
                    conversationPrefs.setStyle(threadId, style)
                    conversationStyle = style
                },
                { backgroundPickerLauncher.launch("image/*") },
                {
                    conversationPrefs.clearBackgroundImage(threadId)
                    customBackgroundImagePath = null
                },
                {
                    conversationPrefs.clearAll(threadId)
                    conversationStyle = conversationPrefs.getOrCreateStyle(threadId)
                    customBackgroundImagePath = null
                },
                { showCustomizer = false }
            )

            if (showMembers) {
                ModalBottomSheet(onDismissRequest = { showMembers = false }) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Text("Membres", style = MaterialTheme.typography.titleMedium)
                        // Each member is listed by display name, then username, then an empty
                        // line, in the conversation's bubble colour when one is set.
                        state.participants.forEach { participant ->
                            Text(
                                text = participant.displayName ?: participant.username ?: "",
                                color = customBubbleColor ?: Color.Unspecified,
                                modifier = Modifier.padding(vertical = 4.dp)
                            )
                        }
                    }
                }
            }

            if (showMessageInfo && messageInfoTarget != null) {
                ModalBottomSheet(onDismissRequest = {
                    showMessageInfo = false
                    messageInfoTarget = null
                }) {
                    val message = messageInfoTarget
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Text("Informations", style = MaterialTheme.typography.titleMedium)
                        if (message != null) {
                            Text("Envoy\u00e9 ${formatLastSeen(message.createdAt)}")
                        }
                    }
                }
            }

            // The info sheet shows the title, or "Discussion" when it is null, above the raw type
            // string.
            if (showThreadInfo) {
                ModalBottomSheet(onDismissRequest = { showThreadInfo = false }) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Text(
                            text = currentThread.title ?: "Discussion",
                            style = MaterialTheme.typography.titleLarge
                        )
                        Text(text = currentThread.type)
                    }
                }
            }

            // Confirming closes the dialog and the info sheet before leaveThread is called.
            if (showLeaveConfirm) {
                AlertDialog(
                    onDismissRequest = { showLeaveConfirm = false },
                    confirmButton = {
                        TextButton(onClick = {
                            showLeaveConfirm = false
                            showThreadInfo = false
                            viewModel.leaveThread()
                        }) {
                            Text("Confirmer")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showLeaveConfirm = false }) {
                            Text("Annuler")
                        }
                    },
                    title = { Text("Quitter la conversation") },
                    text = {
                        Text(
                            if (isGroup) {
                                "Vous ne recevrez plus les messages de ${currentThread.title ?: "ce groupe"}."
                            } else {
                                "Cette conversation sera retir\u00e9e de votre liste."
                            }
                        )
                    }
                )
            }

            if (deleteMessageId != null) {
                AlertDialog(
                    onDismissRequest = { deleteMessageId = null },
                    confirmButton = {
                        TextButton(onClick = {
                            deleteMessageId?.let { viewModel.deleteMessage(it) }
                            deleteMessageId = null
                        }) {
                            Text("Supprimer")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { deleteMessageId = null }) {
                            Text("Annuler")
                        }
                    },
                    title = { Text("Supprimer le message") },
                    text = { Text("Ce message sera supprim\u00e9.") }
                )
            }

            if (showBlockDialog) {
                AlertDialog(
                    onDismissRequest = { showBlockDialog = false },
                    confirmButton = {
                        TextButton(onClick = {
                            showBlockDialog = false
                            viewModel.blockUser()
                        }) {
                            Text("Bloquer")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showBlockDialog = false }) {
                            Text("Annuler")
                        }
                    },
                    title = { Text("Bloquer l'utilisateur") },
                    text = {
                        val other = state.otherParticipant
                        Text("Bloquer ${other?.displayName ?: other?.username ?: "cet utilisateur"} ?")
                    }
                )
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Date separator label
// ─────────────────────────────────────────────────────────────────────────────

internal val LINK_PATTERN = Regex("""https?://[^\s]+""")

/** A linked page's title and description, with its address, under the message that holds the link. */
@Composable
internal fun LinkPreviewCard(preview: LinkPreviewResponse) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier.padding(top = 6.dp).widthIn(max = 260.dp)
    ) {
        Column(modifier = Modifier.padding(8.dp)) {
            // A missing title shows as an empty line, and a blank description is left out.
            Text(preview.title.orEmpty(), style = MaterialTheme.typography.titleSmall, maxLines = 2)
            preview.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 3)
            }
            // Only the host of the URL is shown. A URL without a host gives an empty label.
            Text(Uri.parse(preview.url).host.orEmpty(), style = MaterialTheme.typography.labelSmall, color = Color.Gray, maxLines = 1)
        }
    }
}

@Composable
internal fun DateSeparator(label: String) {
    // The label sits centred on a rounded pill whose surface variant colour is drawn at 0.7 alpha.
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.sm),
        contentAlignment = Alignment.Center
    ) {
        androidx.compose.material3.Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f)
        ) {
            androidx.compose.material3.Text(
                text = label,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                color = androidx.compose.ui.graphics.Color.Gray,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp)
            )
        }
    }
}



/**
 * Turns an ISO timestamp into "le MM-DD à HH:MM". Example: "YYYY-MM-DDTHH:MM:SS.sss" drops the
 * fraction at the dot and splits at T. substring(5) removes the year and its dash, and take(5)
 * keeps hours and minutes.
 */
internal fun formatLastSeen(isoDate: String): String {
    return try {
        val parts = isoDate.substringBefore(".").split("T")
        // Input without exactly one "T" is returned unchanged. A date part shorter than five
        // characters throws in substring, and the catch also returns the input.
        if (parts.size == 2) {
            val datePart = parts[0].substring(5)
            val timePart = parts[1].take(5)
            "le $datePart à $timePart"
        } else isoDate
    } catch (_: Exception) { isoDate }
}
// ─────────────────────────────────────────────────────────────────────────────
// Reaction emojis
// ─────────────────────────────────────────────────────────────────────────────

internal val REACTION_EMOJIS = listOf(
    "thumbs_up" to "👍",
    "thumbs_down" to "👎",
    "heart" to "❤️",
    "laugh" to "😂",
    "surprise" to "😮",
    "sad" to "😢"
)
/**
 * Groups consecutive image/video messages from the same sender into clusters.
 * A cluster of a single message is emitted as a [ChatItem.Single].
 */
fun groupMessagesIntoClusters(messages: List<DisplayMessage>): List<ChatItem> {
    // Only messages with a media id and media object, of type image or video and not deleted, can
    // join a cluster. A message from another sender, or any other message, flushes the run.
    val items = mutableListOf<ChatItem>()
    val currentCluster = mutableListOf<DisplayMessage>()

    for (msg in messages) {
        val mediaType = msg.media?.type
        val is404Photo = msg.mediaId != null && msg.media != null &&
                (mediaType in listOf("image", "video")) &&
                !msg.isDeleted

        // Example: A image, A image, A video, B image, then text gives a Cluster of three, then
        // Single(B image), then Single(text).
        if (is404Photo) {
            if (currentCluster.isEmpty()
                || msg.senderId == currentCluster.last().senderId
            ) {
                currentCluster.add(msg)
            } else {
                flushCluster(currentCluster, items)
                currentCluster.add(msg)
            }
        } else {
            flushCluster(currentCluster, items)
            items.add(ChatItem.Single(msg))
        }
    }

    // The run still open at the end of the list is flushed here, otherwise trailing media would be
    // lost.
    flushCluster(currentCluster, items)
    return items
}

/**
 * The cluster is copied with toList before clear(), so the emitted ChatItem keeps its messages
 * while the buffer is reused. An empty buffer adds nothing.
 */
private fun flushCluster(cluster: MutableList<DisplayMessage>, items: MutableList<ChatItem>) {
    when {
        cluster.size >= 2 -> {
            items.add(ChatItem.Cluster(cluster.toList()))
            cluster.clear()
        }
        cluster.size == 1 -> {
            items.add(ChatItem.Single(cluster[0]))
            cluster.clear()
        }
    }
}
/**
 * Groups messages by date and returns a list of (date_label, messages) pairs.
 * Consecutive messages with the same date label share a group.
 */
private fun groupMessagesByDate(messages: List<DisplayMessage>): List<Pair<String, List<DisplayMessage>>> {
    if (messages.isEmpty()) return emptyList()

    val result = mutableListOf<Pair<String, MutableList<DisplayMessage>>>()
    var currentDate = ""

    for (msg in messages) {
        // Optimistic messages are placed without reading their date. They join whatever group is
        // last, whatever its label, so pending sends stay at the end of the list.
        if (msg.isOptimistic) {
            // Optimistic messages join the last group, or start a new "Aujourd'hui" group
            val lastGroup = result.lastOrNull()
            if (lastGroup != null) {
                lastGroup.second.add(msg)
            } else {
                result.add("Aujourd'hui" to mutableListOf(msg))
            }
            continue
        }

        // Groups split on the label, not on the raw date. Example: messages labelled Hier, Hier,
        // Aujourd'hui form two groups.
        val dateKey = msg.createdAt.substringBefore("T")
        val label = formatDateLabel(dateKey)

        // Only consecutive messages are compared, so a label that reappears after a different one
        // starts a new group.
        if (label != currentDate) {
            currentDate = label
            result.add(label to mutableListOf(msg))
        } else {
            result.lastOrNull()?.second?.add(msg)
        }
    }

    return result
}

/**
 * Formats an ISO date string into a human-readable label.
 * Today -> "Aujourd'hui", yesterday -> "Hier", within the last week -> capitalized
 * French day name, else "<day> <short French month> <year>".
 * Unparseable input is returned unchanged.
 */
private fun formatDateLabel(dateStr: String): String {
    return try {
        // LocalDate.parse expects ISO yyyy-MM-dd. Any other text throws and falls through to the
        // catch.
        val date = LocalDate.parse(dateStr)
        val today = LocalDate.now()
        val yesterday = today.minusDays(1)

        when {
            date == today -> "Aujourd'hui"
            date == yesterday -> "Hier"
            // Today and yesterday are handled above, so this branch covers dates 2 to 6 days back.
            // It also catches any date after today, because the day count is then negative.
            ChronoUnit.DAYS.between(date, today) < 7 -> {
                // Within the last week: show day name
                val dayName = date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.FRENCH)
                // French day names come back in lower case, so the first letter is upper-cased for
                // the label.
                dayName.replaceFirstChar { it.uppercase() }
            }
            else -> {
                val dayOfMonth = date.dayOfMonth
                // The short French month name sits between the day number and the full year, with
                // no leading zero on the day.
                val month = date.month.getDisplayName(TextStyle.SHORT, Locale.FRENCH)
                val year = date.year
                "$dayOfMonth $month $year"
            }
        }
    } catch (_: Exception) {
        // Text that cannot be parsed is shown as the separator label unchanged.
        dateStr
    }
}
