package com.m404.shared.model

/**
 * Role shown on a user avatar.
 */
enum class UserRole {
    SELLER,
    CUSTOMER,
}
