package com.m404.app.ui.groups

import com.m404.app.R

/**
 * Available permission levels, each pairing its stored value
 * (one of "all" | "admins" | "creator") with a string resource label.
 */
val PERMISSION_OPTIONS = listOf(
    PermissionOption("all",     R.string.permission_everyone),
    PermissionOption("admins",  R.string.permission_admins_only),
    PermissionOption("creator", R.string.permission_creator_only),
)
