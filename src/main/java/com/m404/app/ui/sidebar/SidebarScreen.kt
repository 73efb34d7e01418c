/*
 * Renders a Compose navigation drawer from a flat list of NavigationItem entries. It has a user
 * header at the top, a scrolling list of navigation rows in the middle and a logout row pinned at
 * the bottom. AppDrawer splits the list into sections with groupIntoSections, keeps per-header
 * collapse flags in a state map keyed by header id, and emits one DrawerNavItem per entry. Each
 * row asks isUrlActive whether it should be highlighted; that check reduces the current URL to its
 * path through extractPath. Tapping a row with a URL calls onNavigate and then onDestinationClick,
 * while rows without a URL do nothing.
 */
package com.m404.app.ui.sidebar

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.app.config.NavigationItem
import com.m404.app.config.UserInfo
import com.m404.app.ui.components.UserAvatar
import com.m404.app.ui.components.rememberHapticFeedback
import java.net.URI

private const val TAG = "SidebarScreen"

/**
 * Groups the flat sidebar items list into sections based on section_header entries.
 * Items before the first header form an unnamed section shown without a header label.
 */
private fun groupIntoSections(items: List<NavigationItem>): List<SidebarSection> {
    // Finished sections collect here in input order, while the header and item buffer below
    // describe the section still being filled.
    val sections = mutableListOf<SidebarSection>()
    var currentHeader: NavigationItem? = null
    var currentItems = mutableListOf<NavigationItem>()

    for (item in items) {
        if (item.type == "section_header") {
            // A section is added only if it has a header or at least one item. A list that starts
            // with a header therefore gets no empty leading section, yet a header followed
            // directly by another header still yields a section with no items.
            if (currentHeader != null || currentItems.isNotEmpty()) {
                sections.add(SidebarSection(currentHeader, currentItems.toList()))
            }
            // Example: [A, H1, B, H2] gives (null, [A]), (H1, [B]), (H2, []).
            currentHeader = item
            // A new buffer keeps the previous section's items out of the next one; the added
            // section already holds its own copy from toList().
            currentItems = mutableListOf()
        } else {
            currentItems.add(item)
        }
    }
    // The last section is never followed by a header, so it is added here under the same
    // header-or-items rule.
    if (currentHeader != null || currentItems.isNotEmpty()) {
        sections.add(SidebarSection(currentHeader, currentItems.toList()))
    }
    return sections
}

/**
 * Sidebar drawer with avatar header and collapsible sections.
 */
@Composable
fun AppDrawer(
    user: UserInfo,
    sidebar: List<NavigationItem>,
    currentPath: String,
    onNavigate: (String) -> Unit,
    onDestinationClick: () -> Unit,
    onLogout: () -> Unit,
    onProfilePictureUpload: (() -> Unit)? = null,
    onSwitchAccount: (() -> Unit)? = null,
    isUploadingPicture: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Runs on every recomposition of the drawer, not only when it first appears.
    Log.d(TAG, "AppDrawer: userInfo.username=${user.username}, profilePictureUrl=${user.profilePictureUrl}")
    // Grouping is redone only when the sidebar list changes by equality, not on recompositions
    // caused by path or upload state.
    val sections = remember(sidebar) { groupIntoSections(sidebar) }

    // Sections whose id maps to true are collapsed; all sections start expanded
    val expandedState = remember { mutableStateMapOf<String, Boolean>() }

    // The drawer has a fixed 304dp width and fills the height; its parts stack as header, weighted
    // scrolling list, then logout row.
    Column(
        modifier = modifier
            .width(304.dp)
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        // Header area
        DrawerHeader(user, onProfilePictureUpload, onSwitchAccount, isUploadingPicture)

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        // Per-item alpha animation state
        val totalItems = remember(sections) {
            // One slot per section plus one per item, so sections with 2 and 3 items give 7 slots,
            // matching the order in which globalIndex advances below.
            sections.sumOf { it.items.size + 1 } // +1 for each section
        }
        val itemAlphas = remember(totalItems) {
            // Every slot starts fully opaque, and a new list of Animatable values is built
            // whenever the slot count changes, dropping earlier values.
            List(totalItems) { Animatable(1f) }
        }
        // Navigation items
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 8.dp),
        ) {
            // globalIndex walks the alpha slots in composition order: one slot for the section
            // itself, then one per item.
            var globalIndex = 0
            for (section in sections) {
                // getOrNull falls back to full opacity when the index runs past the slot list.
                val sectionAlpha = itemAlphas.getOrNull(globalIndex)?.value ?: 1f
                globalIndex++

                if (section.header != null) {
                    // A header with a non-empty label becomes a collapsible group; one with an
                    // empty label is drawn as a plain divider whose items are always shown.
                    if (section.header.label.isNotEmpty()) {
                        // Header ids missing from the map read as false, so a new group shows its
                        // items until its header is first tapped.
                        val isExpanded = expandedState[section.header.id] ?: false

                        // Collapsible section header
                        CollapsibleSectionHeader(
                            label = section.header.label,
                            expanded = isExpanded,
                            onClick = { expandedState[section.header.id] = !isExpanded },
                            modifier = Modifier.alpha(sectionAlpha),
                        )

                        // Animated expand/collapse for items in this section
                        val sectionItems = section.items
                        // Items show while the stored flag is false. Tapping the header writes the
                        // negation of the value read in this composition, and the rows slide in or
                        // out vertically.
                        AnimatedVisibility(
                            visible = !isExpanded,
                            enter = expandVertically(),
                            exit = shrinkVertically(),
                        ) {
                            Column {
                                for (item in sectionItems) {
                                    // The comparison uses only the path of currentPath, so a row
                                    // also lights up for its sub-pages, such as "/orders" while on
                                    // "/orders/12".
                                    val active = isUrlActive(currentPath, item.url)
                                    val alpha = itemAlphas.getOrNull(globalIndex)?.value ?: 1f
                                    globalIndex++
                                    DrawerNavItem(
                                        item = item,
                                        isActive = active,
                                        onClick = {
                                            item.url?.let {
                                                // Navigation runs before onDestinationClick, and
                                                // both are skipped when the item has no url.
                                                onNavigate(it)
                                                onDestinationClick()
                                            }
                                        },
                                        modifier = Modifier.alpha(alpha),
                                    )
                                }
                            }
                        }
                    } else {
                        // Unnamed separator
                        Spacer(Modifier.height(8.dp))
                        // The spacers give the divider 8dp on each side, and the divider takes its
                        // opacity from the section's alpha slot.
                        HorizontalDivider(
                            modifier = Modifier.alpha(sectionAlpha),
                            color = MaterialTheme.colorScheme.outlineVariant,
                        )
                        Spacer(Modifier.height(8.dp))

                        for (item in section.items) {
                            val active = isUrlActive(currentPath, item.url)
                            val alpha = itemAlphas.getOrNull(globalIndex)?.value ?: 1f
                            globalIndex++
                            DrawerNavItem(
                                item = item,
                                isActive = active,
                                onClick = {
                                    item.url?.let {
                                        onNavigate(it)
                                        onDestinationClick()
                                    }
                                },
                                modifier = Modifier.alpha(alpha),
                            )
                        }
                    }
                } else {
                    // Ungrouped items (before first header)
                    for (item in section.items) {
                        // Items before the first header have no header row and no collapse state.
                        val active = isUrlActive(currentPath, item.url)
                        val alpha = itemAlphas.getOrNull(globalIndex)?.value ?: 1f
                        globalIndex++
                        DrawerNavItem(
                            item = item,
                            isActive = active,
                            onClick = {
                                item.url?.let {
                                    onNavigate(it)
                                    onDestinationClick()
                                }
                            },
                            modifier = Modifier.alpha(alpha),
                        )
                    }
                }
            }
        }

        // This divider and the logout row sit outside the scrolling column, so logout stays
        // visible however long the list grows.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        // Logout button
        LogoutButton(onLogout = onLogout)
    }
}

/**
 * Drawer header with avatar (with optional upload/change button), name, and role badge.
 */
@Composable
private fun DrawerHeader(
    userInfo: UserInfo,
    onAvatarClick: (() -> Unit)? = null,
    onAvatarLongPress: (() -> Unit)? = null,
    isUploading: Boolean = false,
) {
    val haptic = rememberHapticFeedback()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clickable avatar with a camera badge overlay
        val clickable = onAvatarClick != null || onAvatarLongPress != null
        // The gesture handler is attached only when at least one callback exists, so with neither
        // callback the avatar is not clickable. AppDrawer maps tap to onProfilePictureUpload and
        // long press to onSwitchAccount.
        val gestureModifier = if (clickable) {
            Modifier.combinedClickable(
                onClick = { onAvatarClick?.invoke() },
                onLongClick = {
                    if (onAvatarLongPress != null) {
                        // Haptic feedback fires only when a long-press callback exists, just
                        // before it is invoked.
                        haptic.performLongPress()
                        onAvatarLongPress()
                    }
                },
            )
        } else {
            Modifier
        }
        // The avatar and its overlays share one 56dp box so the spinner and badge line up with the
        // circle.
        Box(modifier = Modifier.size(56.dp)) {
            UserAvatar(
                username = userInfo.username,
                modifier = gestureModifier,
                imageUrl = userInfo.profilePictureUrl,
                size = 56.dp,
            )
            // The upload spinner takes precedence: while uploading, the camera badge is hidden
            // even if a tap callback exists.
            if (isUploading) {
                // Spinner overlay while uploading
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.5.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            } else if (onAvatarClick != null) {
                // Camera badge at bottom-right corner
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .align(Alignment.BottomEnd)
                        .offset(x = 2.dp, y = 2.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    // The camera badge appears only when a tap callback exists and is offset 2dp
                    // past the avatar's bottom-right corner.
                    Icon(
                        imageVector = Icons.Default.CameraAlt,
                        contentDescription = stringResource(R.string.sidebar_change_photo),
                        modifier = Modifier.size(13.dp),
                        tint = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            }
        }
        Spacer(Modifier.width(14.dp))
        Column {
            Text(
                text = userInfo.username,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // Only the first character is upper-cased, so "admin" shows as "Admin", while
            // roleBadgeColor receives the raw role string.
            val roleLabel = userInfo.role.replaceFirstChar { it.uppercase() }
            val roleColor = roleBadgeColor(userInfo.role)
            Text(
                text = roleLabel,
                style = MaterialTheme.typography.bodyMedium,
                color = roleColor,
            )
        }
    }
}

/**
 * Collapsible section header with label and animated chevron.
 */
@Composable
private fun CollapsibleSectionHeader(
    label: String,
    expanded: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Rotation animates between 0 and -90 degrees; when the flag is true, which hides the
    // section's items, the chevron turns sideways.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) -90f else 0f,
        label = "chevron_rotation",
    )

    // Clip comes before clickable so the ripple follows the rounded corners, and the paddings
    // after clickable enlarge the touch area, adding up to 16dp on top and 8dp below.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label.uppercase(),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
        )
        // The description uses sidebar_expand when the flag is true, the state in which the
        // section's items are hidden.
        Icon(
            imageVector = Icons.Default.ExpandMore,
            contentDescription = if (expanded) stringResource(R.string.sidebar_expand) else stringResource(R.string.sidebar_collapse),
            modifier = Modifier
                .size(18.dp)
                .rotate(rotation),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Individual navigation item with a tinted background when active.
 */
@Composable
private fun DrawerNavItem(
    item: NavigationItem,
    isActive: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val activePrimary = MaterialTheme.colorScheme.primary
    // The background fades over 200ms between a 12% tint of primary and the plain surface color
    // whenever the active row changes.
    val bgColor by animateColorAsState(
        targetValue = if (isActive) activePrimary.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface,
        animationSpec = tween(200),
        label = "navItemBg",
    )

    // The order is clip, background, clickable, then padding, so the tint and ripple share the
    // rounded shape and cover the padded area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bgColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is looked up through IconMapper from the item's icon field, and the label
        // doubles as its content description.
        Icon(
            imageVector = IconMapper.getIcon(item.icon),
            contentDescription = item.label,
            modifier = Modifier.size(24.dp),
            tint = if (isActive) activePrimary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(14.dp))
        Text(
            text = item.label,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (isActive) FontWeight.Medium else FontWeight.Normal,
            color = if (isActive) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Missing, zero or negative counts show no badge.
        if (item.badge != null && item.badge > 0) {
            BadgeCount(item.badge)
        }
    }
}

/**
 * Logout button with error color styling.
 */
@Composable
private fun LogoutButton(onLogout: () -> Unit) {
    // The outer padding comes before clip and background, leaving an 8dp gap around the tinted
    // area, and only the tinted inner region is clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.error.copy(alpha = 0.12f))
            .clickable { onLogout() }
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ExitToApp,
            contentDescription = stringResource(R.string.sidebar_logout),
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.width(14.dp))
        Text(
            text = stringResource(R.string.sidebar_logout),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Notification badge count displayed in an error-colored circle.
 */
@Composable
private fun BadgeCount(count: Int) {
    // The minimum size keeps a single digit in a 22dp circle while longer text can widen the
    // shape.
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 22.dp, minHeight = 22.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.error),
        contentAlignment = Alignment.Center,
    ) {
        // Counts above 99 are capped for display, so 150 shows as "99+" and 7 as "7".
        Text(
            text = if (count > 99) "99+" else "$count",
            color = MaterialTheme.colorScheme.onError,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp,
        )
    }
}

/**
 * Returns a theme-aware color for role badges.
 */
@Composable
private fun roleBadgeColor(role: String): Color {
    // Matching is exact and case-sensitive, so "Admin" falls through to the default, primary at
    // 70% alpha.
    return when (role) {
        "admin" -> MaterialTheme.colorScheme.error
        "vendor" -> MaterialTheme.colorScheme.primary
        "grossiste" -> MaterialTheme.colorScheme.secondary
        else -> MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
    }
}

/**
 * Checks whether the drawer item's URL is active for the current URL.
 * Extracts the path for comparison.
 */
internal fun isUrlActive(currentUrl: String, itemUrl: String?): Boolean {
    // Items without a URL are never active.
    if (itemUrl == null) return false
    val currentPath = extractPath(currentUrl)
    // An exact path match wins before any prefix rule is tried.
    if (currentPath == itemUrl) return true
    if (itemUrl == "/") return currentPath == "/" || currentPath == ""
    // A prefix counts only at a segment boundary. With path "/orders/12", item "/orders" matches
    // because the next character is '/', but "/order" does not because the next character is 's'.
    return currentPath.startsWith(itemUrl) && (currentPath.length == itemUrl.length || currentPath[itemUrl.length] == '/')
}

/**
 * Extracts the path portion from a full URL (e.g. "https://host/cdn/index?page" -> "/cdn/index").
 */
private fun extractPath(url: String): String {
    // Relative inputs work too, and query and fragment are dropped, so "/cdn/index?page" yields
    // "/cdn/index".
    return try {
        val uri = URI(url)
        // getPath is null for opaque URIs such as "mailto:x", which are treated as the root path.
        uri.path ?: "/"
    } catch (_: Exception) {
        // A string that java.net.URI cannot parse, such as one containing spaces, is compared
        // exactly as given.
        url
    }
}
