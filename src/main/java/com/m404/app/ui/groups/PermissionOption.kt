package com.m404.app.ui.groups

/**
 * A permission level: its stored value and the string resource used as its label.
 */
data class PermissionOption(val value: String, val labelRes: Int)
