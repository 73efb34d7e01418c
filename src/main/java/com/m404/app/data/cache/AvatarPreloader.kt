package com.m404.app.data.cache

import android.content.Context
import coil.ImageLoader
import coil.request.ImageRequest
import coil.size.Size
import com.m404.app.util.Constants
import com.m404.shared.model.ThreadDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Preloads avatar images from a list of conversation threads into Coil's cache.
 * Fire-and-forget: failures are silently ignored.
 *
 * Avatars are enqueued at a small fixed size of 96x96 px.
 */
object AvatarPreloader {
    private const val PREFETCH_CAP = 20

    fun preloadAvatars(
        context: Context,
        imageLoader: ImageLoader,
        threads: List<ThreadDto>,
        scope: CoroutineScope,
    ) {
        // The cap counts threads, not URLs: threads without an avatar still use one of the 20
        // slots. Relative paths get BASE_URL before distinct(), so a relative path and its
        // absolute form collapse into one request.
        val urls = threads
            .take(PREFETCH_CAP)
            .mapNotNull { it.avatarUrl ?: it.otherParticipant?.profilePicture }
            .map { url -> if (url.startsWith("http")) url else "${Constants.BASE_URL}$url" }
            .distinct()

        // Coil's enqueue does not suspend, so the coroutine only moves the loop off the caller.
        scope.launch {
            urls.forEach { url ->
                val request = ImageRequest.Builder(context)
                    .data(url)
                    .size(Size(96, 96))
                    .build()
                imageLoader.enqueue(request)
            }
        }
    }
}
