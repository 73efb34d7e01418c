/*
 * Turns failed HTTP responses and network exceptions into an ApiException that carries a code, a
 * French user message and a classified AppError. For HTTP errors, fromHttpError first extracts a
 * message and per-field errors from the body, then picks an AppError subtype from the status code.
 * For network exceptions, fromNetworkException matches keywords in the exception text and always
 * uses code -1. In both paths the exception message and the AppError's userMessage are the same
 * string.
 */
package com.m404.shared.error

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Exception unifiée pour les erreurs d'API.
 * Transporte un code HTTP, un message utilisateur, ET l'AppError classifié.
 */
class ApiException(
    val code: Int,
    private val msg: String,
    val appError: AppError? = null,
) : Exception(msg) {

    /**
     * Returns msg, so message is never null for callers.
     */
    override val message: String get() = msg

    companion object {

        // ── Messages utilisateur centralisés ──
        private const val MSG_NETWORK_GENERIC = "Impossible de contacter le serveur. Vérifiez votre connexion."
        private const val MSG_TIMEOUT = "La connexion a expiré. Vérifiez votre connexion Tor et réessayez."
        private const val MSG_TOR = "La connexion Tor a échoué. Vérifiez que Tor fonctionne correctement."
        private const val MSG_DNS = "Impossible de résoudre l'adresse du serveur."
        private const val MSG_CONNECTION_REFUSED = "Impossible de joindre le serveur. Réessayez dans quelques instants."
        private const val MSG_CONNECTION_RESET = "La connexion a été interrompue. Réessayez."
        private const val MSG_AUTH = "Session expirée ou accès refusé."
        private const val MSG_NOT_FOUND = "Élément non trouvé."
        /**
         * Used for every 429; any message in the body is kept only as technicalDetail.
         */
        private const val MSG_RATE_LIMIT = "Trop de requêtes. Veuillez patienter quelques instants."
        private const val MSG_VALIDATION_GENERIC = "Données invalides. Vérifiez votre saisie."
        private const val MSG_SERVER = "Le serveur a rencontré une erreur. Réessayez plus tard."
        private const val MSG_CLIENT_GENERIC = "La requête n'a pas pu aboutir."
        private const val MSG_UNKNOWN = "Une erreur inconnue est survenue."

        /**
         * Lets error bodies with extra keys or relaxed syntax still parse.
         */
        private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }

        // ─── Factories ────────────────────────────────────────────────────────

        /** Crée une ApiException à partir d'une erreur HTTP */
        fun fromHttpError(code: Int, rawBody: String): ApiException {
            val parsed = parseErrorBody(rawBody)
            // The checks run as 422, 429, 401/403, 404, then other 4xx, then 5xx. Any other code,
            // such as 302, becomes Business with MSG_UNKNOWN unless the body supplied a message.
            val error = classifyHttpError(code, parsed, rawBody)
            return ApiException(code, error.userMessage, error)
        }

        /** Crée une ApiException à partir d'une exception réseau — classification par message */
        fun fromNetworkException(e: Exception): ApiException {
            // A null message becomes empty, matches no keyword and gets the generic network
            // message.
            val rawMsg = e.message ?: ""
            val lower = rawMsg.lowercase()
            // Because of this order, "Connection reset by SOCKS proxy" hits "socks" before "reset"
            // and gets the Tor message.
            val error = when {
                // Mots-clés testés dans l'ordre : le premier qui correspond l'emporte
                "timed out" in lower || "timeout" in lower ->
                    AppError.Network(MSG_TIMEOUT, rawMsg, isTimeout = true)
                "refused" in lower || "failed to connect" in lower ->
                    AppError.Network(MSG_CONNECTION_REFUSED, rawMsg)
                "socks" in lower || "tor" in lower ->
                    AppError.Network(MSG_TOR, rawMsg)
                "reset" in lower || "closed" in lower || "broken pipe" in lower ->
                    AppError.Network(MSG_CONNECTION_RESET, rawMsg)
                "resolve" in lower || "unknown host" in lower ->
                    AppError.Network(MSG_DNS, rawMsg)
                else ->
                    AppError.Network(MSG_NETWORK_GENERIC, rawMsg)
            }
            // -1 stands for "no HTTP status".
            return ApiException(-1, error.userMessage, error)
        }

        // ─── Parsing du body JSON ─────────────────────────────────────────────

        private data class ParsedBody(
            val message: String?,
            val fieldErrors: Map<String, List<String>>,
        )

        private fun parseErrorBody(rawBody: String): ParsedBody {
            /**
             * With no body, the classifier falls back to its default messages.
             */
            if (rawBody.isBlank()) return ParsedBody(null, emptyMap())
            return try {
                // A top-level array or scalar throws here and falls through to the raw-text path.
                val obj = lenientJson.parseToJsonElement(rawBody).jsonObject
                // "error" wins over "message". If "error" is an object, this throws, the whole
                // body is treated as unparsed and, since it starts with "{", no message is kept.
                val message = obj["error"]?.jsonPrimitive?.contentOrNull
                    ?: obj["message"]?.jsonPrimitive?.contentOrNull
                val fieldErrors = mutableMapOf<String, List<String>>()
                // If "errors" is not an object, the whole parse fails and any top-level message is
                // lost too.
                obj["errors"]?.jsonObject?.forEach { (key, valueElement) ->
                    try {
                        fieldErrors[key] = valueElement.jsonArray.map { it.jsonPrimitive.content }
                    } catch (_: Exception) {
                        try {
                            // Wraps a single string, e.g. {"email":"taken"} → email=[taken]. A
                            // field that fits neither shape is skipped.
                            fieldErrors[key] = listOf(valueElement.jsonPrimitive.content)
                        } catch (_: Exception) { /* ignore un champ mal formé */ }
                    }
                }
                ParsedBody(message, fieldErrors)
            } catch (_: Exception) {
                // Pas un objet JSON (ex: HTML, text brut)
                // Utiliser le texte brut comme message si c'est court et lisible
                val trimmed = rawBody.trim()
                // Short plain text becomes the message; HTML and unparseable JSON-like bodies give
                // none.
                if (trimmed.length < 500 && !trimmed.startsWith("<") && !trimmed.startsWith("{")) {
                    ParsedBody(trimmed, emptyMap())
                } else {
                    ParsedBody(null, emptyMap())
                }
            }
        }

        // ─── Classification HTTP → AppError ───────────────────────────────────

        private fun classifyHttpError(code: Int, parsed: ParsedBody, rawBody: String): AppError = when {

            // 422 — Validation avec erreurs de champs
            code == 422 -> {
                val msg = when {
                    // The field messages replace any top-level message. For example,
                    // {"email":["taken"],"name":["too short"]} gives "taken\ntoo short", in body
                    // key order.
                    parsed.fieldErrors.isNotEmpty() ->
                        parsed.fieldErrors.values.flatten().joinToString("\n")
                    else -> parsed.message ?: MSG_VALIDATION_GENERIC
                }
                // Keeps at most 200 characters of the raw body as detail.
                AppError.Validation(msg, rawBody.take(200), parsed.fieldErrors)
            }

            // 429 — Rate limit
            code == 429 -> AppError.RateLimit(
                userMessage = MSG_RATE_LIMIT,
                technicalDetail = parsed.message,
            )

            // 401/403 — Auth
            code == 401 || code == 403 -> AppError.Auth(
                userMessage = parsed.message ?: MSG_AUTH,
                technicalDetail = "HTTP $code",
            )

            // 404 — Business
            code == 404 -> AppError.Business(
                userMessage = parsed.message ?: MSG_NOT_FOUND,
                technicalDetail = "HTTP 404",
            )

            // Autres 4xx — Business
            code in 400..499 -> AppError.Business(
                userMessage = parsed.message ?: MSG_CLIENT_GENERIC,
                technicalDetail = "HTTP $code",
            )

            // 5xx — Serveur
            code in 500..599 -> AppError.Server(
                userMessage = parsed.message ?: MSG_SERVER,
                technicalDetail = "HTTP $code",
                httpCode = code,
            )

            // Inconnu
            else -> AppError.Business(
                userMessage = parsed.message ?: MSG_UNKNOWN,
                technicalDetail = "HTTP $code",
            )
        }
    }
}
