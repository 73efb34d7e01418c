package com.m404.shared.api

/**
 * Exception spécifique aux erreurs d'authentification avec message utilisateur.
 */
class AuthException(val code: Int, val errorMessage: String) : Exception(errorMessage)
