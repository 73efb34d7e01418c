/*
 * One express zone choice, holding its id, display name and active flag.
 */
package com.m404.app.ui.vendor

data class ExpressZoneOption(val id: String, val name: String, val isActive: Boolean)
