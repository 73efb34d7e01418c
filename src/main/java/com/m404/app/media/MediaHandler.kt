/*
 * Uploads and downloads media through MediaApi, choosing on each call between end-to-end
 * encryption and plain "server" mode. E2E is used only when the mode string is exactly "e2e" and
 * both keys are non-null; otherwise every upload path sends the raw bytes with encryptionMode
 * "server". On E2E paths the bytes go through NaClCrypto.encryptBytesDualKey, and the resulting
 * nonces, key ciphertexts and ephemeral key are Base64-encoded into a version-2
 * MediaEncryptionMetadata, serialized to JSON and sent with the ciphertext. download reverses this
 * by fetching the bytes and then choosing sender or recipient decryption from those same metadata
 * fields.
 */
package com.m404.app.media

import android.util.Base64
import com.m404.app.crypto.NaClCrypto
import com.m404.app.data.api.MediaApi
import com.m404.shared.model.MediaDto
import com.m404.shared.model.MediaEncryptionMetadata
import kotlinx.serialization.json.Json

/**
 * Holds no mutable state beyond the injected api and Json. The Json setting ignoreUnknownKeys
 * affects only decoding, and this class only encodes with it.
 */
class MediaHandler(
    private val mediaApi: MediaApi,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Generic file upload. If any of the three E2E conditions fails, it falls back to server mode:
    // for example, mode "e2e" with a null senderPrivateKey still uploads plaintext. fileName
    // passes through unchanged on both branches, and a MediaApi failure comes back as a failed
    // Result.
    suspend fun upload(
        fileBytes: ByteArray,
        fileName: String,
        mediaType: String,
        mimeType: String,
        encryptionMode: String,
        recipientPublicKey: ByteArray? = null,
        senderPrivateKey: ByteArray? = null,
        onProgress: ((Int) -> Unit)? = null,
    ): Result<MediaUploadResult> {
        return when {
            encryptionMode == "e2e" && recipientPublicKey != null && senderPrivateKey != null -> {
                uploadE2E(fileBytes, fileName, mediaType, mimeType, recipientPublicKey, senderPrivateKey, onProgress)
            }
            else -> {
                uploadServer(fileBytes, fileName, mediaType, mimeType, onProgress)
            }
        }
    }

    // Same dispatch rule as upload, but it routes to MediaApi.uploadVoice and carries the
    // duration. The MIME type defaults to audio/ogg.
    suspend fun uploadVoice(
        audioBytes: ByteArray,
        durationSeconds: Int,
        encryptionMode: String,
        recipientPublicKey: ByteArray? = null,
        senderPrivateKey: ByteArray? = null,
        mimeType: String = "audio/ogg",
        onProgress: ((Int) -> Unit)? = null,
    ): Result<MediaUploadResult> {
        return when {
            encryptionMode == "e2e" && recipientPublicKey != null && senderPrivateKey != null -> {
                uploadVoiceE2E(audioBytes, durationSeconds, mimeType, recipientPublicKey, senderPrivateKey, onProgress)
            }
            else -> {
                uploadVoiceServer(audioBytes, durationSeconds, mimeType, onProgress)
            }
        }
    }

    suspend fun uploadVideo(
        videoBytes: ByteArray,
        thumbnailBytes: ByteArray?,
        durationSeconds: Int,
        width: Int,
        height: Int,
        mimeType: String,
        encryptionMode: String,
        recipientPublicKey: ByteArray? = null,
        senderPrivateKey: ByteArray? = null,
        onProgress: ((Int) -> Unit)? = null,
    ): Result<MediaUploadResult> {
        // The server fallback is inlined here instead of using a helper. The file name is fixed to
        // video.mp4, and no thumbnail is passed on this branch.
        if (encryptionMode != "e2e" || recipientPublicKey == null || senderPrivateKey == null) {
            return mediaApi.upload(
                fileBytes = videoBytes,
                fileName = "video.mp4",
                mediaType = "video",
                encryptionMode = "server",
                mimeType = mimeType,
                durationSeconds = durationSeconds,
                width = width,
                height = height,
                onProgress = onProgress,
            ).map { MediaUploadResult(it.media.id, it.media) }
        }

        // The video body uses the dual-key scheme, so download can later decrypt it either as
        // sender or as recipient.
        val encrypted = NaClCrypto.encryptBytesDualKey(videoBytes, recipientPublicKey, senderPrivateKey)
        val metadata = MediaEncryptionMetadata(
            v = 2,
            mediaNonce = Base64.encodeToString(encrypted.mediaNonce, Base64.NO_WRAP),
            recipientKeyCt = Base64.encodeToString(encrypted.recipientKeyCiphertext, Base64.NO_WRAP),
            recipientKeyNonce = Base64.encodeToString(encrypted.recipientKeyNonce, Base64.NO_WRAP),
            senderKeyCt = Base64.encodeToString(encrypted.senderKeyCiphertext, Base64.NO_WRAP),
            senderKeyNonce = Base64.encodeToString(encrypted.senderKeyNonce, Base64.NO_WRAP),
            ephemeralPublicKey = Base64.encodeToString(encrypted.ephemeralPublicKey, Base64.NO_WRAP),
        )

        // The thumbnail, if present, is encrypted separately with encryptBytesEphemeral against
        // the recipient public key only. Its nonce and ephemeral key are written into mutable
        // fields of metadata, so this block must run before the metadata is serialized below. Its
        // ciphertext travels as thumbnailBytes, not inside the main payload.
        var thumbCipher: ByteArray? = null
        if (thumbnailBytes != null) {
            // Triple of (ciphertext, nonce, ephemeral public key)
            val thumbEncrypted = NaClCrypto.encryptBytesEphemeral(thumbnailBytes, recipientPublicKey)
            metadata.thumbnailNonce = Base64.encodeToString(thumbEncrypted.second, Base64.NO_WRAP)
            metadata.thumbnailEphemeralPublicKey = Base64.encodeToString(thumbEncrypted.third, Base64.NO_WRAP)
            thumbCipher = thumbEncrypted.first
        }

        // Serialized only after the optional thumbnail fields are set; serializing earlier would
        // omit them from the uploaded JSON.
        val metadataJson = json.encodeToString(MediaEncryptionMetadata.serializer(), metadata)
        // The ciphertext is uploaded under the name video.mp4.enc, with the same dimensions and
        // duration as the server branch.
        return mediaApi.upload(
            fileBytes = encrypted.encryptedData,
            fileName = "video.mp4.enc",
            mediaType = "video",
            encryptionMode = "e2e",
            mimeType = mimeType,
            metadata = metadataJson,
            durationSeconds = durationSeconds,
            width = width,
            height = height,
            thumbnailBytes = thumbCipher,
            onProgress = onProgress,
        ).map { MediaUploadResult(it.media.id, it.media) }
    }

    // Returns null if the download fails or E2E decryption cannot proceed. If the mode is not
    // "e2e", or if it is "e2e" but metadata or myPrivateKey is null, the fetched bytes are
    // returned as they are, without decryption.
    suspend fun download(
        mediaId: String,
        encryptionMode: String,
        metadata: MediaEncryptionMetadata?,
        myPrivateKey: ByteArray? = null,
        isSender: Boolean = false,
        onProgress: ((Int) -> Unit)? = null,
    ): ByteArray? {
        // getOrNull drops the failure cause, so every download error turns into a plain null for
        // the caller.
        val encryptedData = mediaApi.downloadMedia(mediaId, onProgress).getOrNull() ?: return null

        return when {
            encryptionMode == "e2e" && metadata != null && myPrivateKey != null -> {
                // Only version-2 metadata that carries a mediaNonce can be decrypted. Any other
                // version, or a missing nonce, yields null.
                if (metadata.v == 2 && metadata.mediaNonce != null) {
                    val mediaNonce = Base64.decode(metadata.mediaNonce, Base64.DEFAULT)
                    // The sender path needs isSender plus both sender fields. If isSender is true
                    // but senderKeyCt is null, control falls to the recipient check rather than
                    // returning null at once.
                    if (isSender && metadata.senderKeyCt != null && metadata.senderKeyNonce != null) {
                        val senderKeyCt = Base64.decode(metadata.senderKeyCt, Base64.DEFAULT)
                        val senderKeyNonce = Base64.decode(metadata.senderKeyNonce, Base64.DEFAULT)
                        NaClCrypto.decryptBytesDualKeyAsSender(
                            encryptedData,
                            mediaNonce,
                            senderKeyCt,
                            senderKeyNonce,
                            myPrivateKey,
                        )
                    } else if (metadata.recipientKeyCt != null && metadata.recipientKeyNonce != null && metadata.ephemeralPublicKey != null) {
                        val recipientKeyCt = Base64.decode(metadata.recipientKeyCt, Base64.DEFAULT)
                        val recipientKeyNonce = Base64.decode(metadata.recipientKeyNonce, Base64.DEFAULT)
                        val ephemeralKey = Base64.decode(metadata.ephemeralPublicKey, Base64.DEFAULT)
                        NaClCrypto.decryptBytesDualKeyAsRecipient(
                            encryptedData,
                            mediaNonce,
                            recipientKeyCt,
                            recipientKeyNonce,
                            ephemeralKey,
                            myPrivateKey,
                        )
                    } else {
                        // The metadata lacks the fields needed for the chosen role, so nothing can
                        // be decrypted.
                        null
                    }
                } else {
                    null
                }
            }
            else -> encryptedData
        }
    }

    // Builds the same v2 metadata as uploadVideo but without thumbnail fields. Unlike the video
    // path, it keeps the caller's fileName as is instead of adding a suffix.
    private suspend fun uploadE2E(
        fileBytes: ByteArray,
        fileName: String,
        mediaType: String,
        mimeType: String,
        recipientPublicKey: ByteArray,
        senderPrivateKey: ByteArray,
        onProgress: ((Int) -> Unit)? = null,
    ): Result<MediaUploadResult> {
        val encrypted = NaClCrypto.encryptBytesDualKey(fileBytes, recipientPublicKey, senderPrivateKey)
        val metadata = MediaEncryptionMetadata(
            v = 2,
            mediaNonce = Base64.encodeToString(encrypted.mediaNonce, Base64.NO_WRAP),
            recipientKeyCt = Base64.encodeToString(encrypted.recipientKeyCiphertext, Base64.NO_WRAP),
            recipientKeyNonce = Base64.encodeToString(encrypted.recipientKeyNonce, Base64.NO_WRAP),
            senderKeyCt = Base64.encodeToString(encrypted.senderKeyCiphertext, Base64.NO_WRAP),
            senderKeyNonce = Base64.encodeToString(encrypted.senderKeyNonce, Base64.NO_WRAP),
            ephemeralPublicKey = Base64.encodeToString(encrypted.ephemeralPublicKey, Base64.NO_WRAP),
        )
        val metadataJson = json.encodeToString(MediaEncryptionMetadata.serializer(), metadata)

        return mediaApi.upload(
            fileBytes = encrypted.encryptedData,
            fileName = fileName,
            mediaType = mediaType,
            encryptionMode = "e2e",
            mimeType = mimeType,
            metadata = metadataJson,
            onProgress = onProgress,
        ).map { MediaUploadResult(it.media.id, it.media) }
    }

    // Same encryption and metadata as uploadE2E, but the JSON goes to uploadVoice through its
    // encryptedMetadata parameter, not metadata.
    private suspend fun uploadVoiceE2E(
        audioBytes: ByteArray,
        durationSeconds: Int,
        mimeType: String,
        recipientPublicKey: ByteArray,
        senderPrivateKey: ByteArray,
        onProgress: ((Int) -> Unit)? = null,
    ): Result<MediaUploadResult> {
        val encrypted = NaClCrypto.encryptBytesDualKey(audioBytes, recipientPublicKey, senderPrivateKey)
        val metadata = MediaEncryptionMetadata(
            v = 2,
            mediaNonce = Base64.encodeToString(encrypted.mediaNonce, Base64.NO_WRAP),
            recipientKeyCt = Base64.encodeToString(encrypted.recipientKeyCiphertext, Base64.NO_WRAP),
            recipientKeyNonce = Base64.encodeToString(encrypted.recipientKeyNonce, Base64.NO_WRAP),
            senderKeyCt = Base64.encodeToString(encrypted.senderKeyCiphertext, Base64.NO_WRAP),
            senderKeyNonce = Base64.encodeToString(encrypted.senderKeyNonce, Base64.NO_WRAP),
            ephemeralPublicKey = Base64.encodeToString(encrypted.ephemeralPublicKey, Base64.NO_WRAP),
        )
        val metadataJson = json.encodeToString(MediaEncryptionMetadata.serializer(), metadata)

        return mediaApi.uploadVoice(
            audioBytes = encrypted.encryptedData,
            encryptionMode = "e2e",
            durationSeconds = durationSeconds,
            encryptedMetadata = metadataJson,
            mimeType = mimeType,
            onProgress = onProgress,
        ).map { MediaUploadResult(it.media.id, it.media) }
    }

    // Plain pass-through with encryptionMode "server"; it sends no metadata, duration or
    // dimensions.
    private suspend fun uploadServer(
        fileBytes: ByteArray,
        fileName: String,
        mediaType: String,
        mimeType: String,
        onProgress: ((Int) -> Unit)? = null,
    ): Result<MediaUploadResult> {
        return mediaApi.upload(
            fileBytes = fileBytes,
            fileName = fileName,
            mediaType = mediaType,
            encryptionMode = "server",
            mimeType = mimeType,
            onProgress = onProgress,
        ).map { MediaUploadResult(it.media.id, it.media) }
    }

    // Server-mode voice upload: the raw audio goes to uploadVoice with the duration and MIME type,
    // and no metadata.
    private suspend fun uploadVoiceServer(
        audioBytes: ByteArray,
        durationSeconds: Int,
        mimeType: String,
        onProgress: ((Int) -> Unit)? = null,
    ): Result<MediaUploadResult> {
        return mediaApi.uploadVoice(
            audioBytes = audioBytes,
            encryptionMode = "server",
            durationSeconds = durationSeconds,
            mimeType = mimeType,
            onProgress = onProgress,
        ).map { MediaUploadResult(it.media.id, it.media) }
    }

    // Every mapping in this class fills mediaId from media.id, so the two always match.
    data class MediaUploadResult(
        val mediaId: String,
        val media: MediaDto,
    )
}
