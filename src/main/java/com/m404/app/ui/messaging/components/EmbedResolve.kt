/*
 * Calls the embed API with a type and slug, passes a successful embed to the caller's callback,
 * writes any failure message into a shared error state, and returns the raw result.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.runtime.MutableState

import com.m404.shared.api.EmbedApi
import com.m404.shared.model.EmbedData
import com.m404.shared.model.EmbedResolveResponse

// Resolution d'un embed et transmission du resultat au parent.
internal suspend fun resolveEmbed(
    embedApi: EmbedApi,
    type: String,
    slug: String,
    onEmbedSelected: (EmbedData) -> Unit,
    error: MutableState<String>,
): Result<EmbedResolveResponse> {
    val resolveResult = embedApi.resolve(type, slug)
    if (resolveResult.isSuccess) {
        onEmbedSelected(resolveResult.getOrThrow().embed)
    }
    // A failure with a null message shows "Erreur"; success leaves the error state untouched, so
    // an earlier message stays.
    resolveResult.exceptionOrNull()?.let { error.value = it.message ?: "Erreur" }
    return resolveResult
}
