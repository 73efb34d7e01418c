package com.m404.shared.error

/**
 * Type sealed pour catégoriser les erreurs de l'API.
 * Chaque sous-type contient un [userMessage] prêt à afficher à l'utilisateur
 * et un [technicalDetail] optionnel.
 */
sealed class AppError(
    val userMessage: String,
    val technicalDetail: String? = null,
) {
    /** Problème réseau : timeout, DNS, connexion refusée, injoignable */
    class Network(
        userMessage: String,
        technicalDetail: String? = null,
        val isTimeout: Boolean = false,
    ) : AppError(userMessage, technicalDetail)

    /** Authentification : 401, 403, session expirée */
    class Auth(
        userMessage: String,
        technicalDetail: String? = null,
    ) : AppError(userMessage, technicalDetail)

    /** Validation : 422 avec erreurs de champs */
    class Validation(
        userMessage: String,
        technicalDetail: String? = null,
        val fieldErrors: Map<String, List<String>> = emptyMap(),
    ) : AppError(userMessage, technicalDetail)

    /** Erreur métier : 4xx générique (not found, etc.) ou code inconnu */
    class Business(
        userMessage: String,
        technicalDetail: String? = null,
    ) : AppError(userMessage, technicalDetail)

    /** Erreur serveur : 5xx */
    class Server(
        userMessage: String,
        technicalDetail: String? = null,
        val httpCode: Int = 500,
    ) : AppError(userMessage, technicalDetail)

    /** Rate limit : 429 */
    class RateLimit(
        userMessage: String,
        technicalDetail: String? = null,
    ) : AppError(userMessage, technicalDetail)
}
