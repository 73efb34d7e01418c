/*
 * Turns an embed into a route chosen by its type and passes it to onNavigate.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.EmbedData

class EmbedNavigationHandler(private val onNavigate: ((String) -> Unit)?) : (EmbedData) -> Unit {
    override fun invoke(embed: EmbedData) {
        val slug = embed.entitySlug
        // A null slug gives "/shops/", while other types or a missing onNavigate do nothing.
        val route = when (embed.embedType) {
            "product" -> "/products/${slug ?: ""}"
            "shop" -> "/shops/${slug ?: ""}"
            "channel" -> "/channels/${slug ?: ""}"
            else -> null
        }
        route?.let { onNavigate?.invoke(it) }
    }
}
