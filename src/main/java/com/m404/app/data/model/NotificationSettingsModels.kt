package com.m404.app.data.model

import com.m404.shared.model.NotificationSettingsResponse

// Keeps the shared NotificationSettingsResponse referenced from this package.
@Suppress("unused")
private val _reexport = NotificationSettingsResponse::class
