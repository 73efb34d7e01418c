/*
 * Plain exception with the fixed message "Unauthorized" and no other data.
 */
package com.m404.shared.error

class UnauthorizedException : Exception("Unauthorized")
