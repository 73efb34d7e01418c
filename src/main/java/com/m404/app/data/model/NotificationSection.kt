/*
 * Names the groups that notification types are sorted into, each with a string resource for its
 * label.
 */
package com.m404.app.data.model

import com.m404.app.R

enum class NotificationSection(@androidx.annotation.StringRes val labelResId: Int) {
    GENERAL(R.string.notif_section_general),
    BUYER(R.string.notif_section_buyer),
    VENDOR(R.string.notif_section_vendor),
    ADMIN(R.string.notif_section_admin)
}
