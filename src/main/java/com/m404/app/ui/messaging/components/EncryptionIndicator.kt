/*
 * Shows a chat's encryption status in three places: a small icon for chat list tiles, a tappable
 * subtitle for the chat header, and a modal bottom sheet with detailed sections. All three are
 * driven by an EncryptionLevel, which supplies the icon, color and icon alpha, and each `when`
 * here covers its three cases with no else branch. Adding a level therefore requires updating
 * every `when` in this file. The list icon and subtitle accept null and draw nothing for it. The
 * sheet needs a non-null level, so callers must resolve the level before showing it.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.m404.app.R
import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing

/**
 * Encryption icon shown inside chat list tiles.
 *
 * Uses the level's icon and color, faded by the level's icon alpha.
 * Nothing is rendered when the level is unknown (null).
 */
@Composable
fun EncryptionListIcon(level: EncryptionLevel?) {
    // An unknown level returns before emitting anything, so no placeholder space is reserved and
    // the tile layout must cope with the icon being absent.
    if (level == null) return
    // This icon has a content description, unlike the header icon, because in a list tile it is
    // the only element carrying the status. The three strings are the same ones used for the
    // header label and should stay in step with them.
    Icon(
        imageVector = level.icon,
        contentDescription = when (level) {
            is EncryptionLevel.PrivateE2E -> stringResource(R.string.encryption_private_e2e)
            is EncryptionLevel.GroupE2E   -> stringResource(R.string.encryption_group_e2e)
            is EncryptionLevel.None       -> stringResource(R.string.encryption_none)
        },
        modifier = Modifier.size(Sizes.statusIcon),
        tint = level.color.copy(alpha = level.iconAlpha),
    )
}

/**
 * Tappable subtitle row shown below the contact / channel name in the chat header.
 * Displays a small icon in the level's color plus label. Tapping invokes [onClick].
 */
@Composable
fun EncryptionHeaderSubtitle(
    level: EncryptionLevel?,
    onClick: () -> Unit,
) {
    // Same null rule as the list icon: no row, and therefore no click target, is emitted.
    if (level == null) return
    // The label is computed outside the Row so the Text below can use it. It repeats the list
    // icon's string mapping.
    val label = when (level) {
        is EncryptionLevel.PrivateE2E -> stringResource(R.string.encryption_private_e2e)
        is EncryptionLevel.GroupE2E   -> stringResource(R.string.encryption_group_e2e)
        is EncryptionLevel.None       -> stringResource(R.string.encryption_none)
    }
    // The clickable modifier is on the whole Row, so tapping either the icon or the label fires
    // onClick.
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        // The description is null because the adjacent Text already gives the label. The fixed 0.8
        // and 0.7 alphas apply here rather than the level's iconAlpha.
        Icon(
            imageVector = level.icon,
            contentDescription = null,
            modifier = Modifier.size(Sizes.iconXSmall),
            tint = level.color.copy(alpha = 0.8f),
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = level.color.copy(alpha = 0.7f),
        )
    }
}

/**
 * Modal bottom sheet with detailed encryption information for the given level,
 * including the algorithms used for encrypted chats.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EncryptionInfoBottomSheet(
    level: EncryptionLevel,
    onDismiss: () -> Unit,
) {
    // Dismissal only calls onDismiss. The caller must stop composing this sheet for it to
    // disappear, and the sheet state is remembered only while it stays in composition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // The padding comes before verticalScroll, so it stays fixed around the scrolling content.
        // Vertical scrolling lets the longer section lists fit on short screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg)
                .padding(bottom = Spacing.xxl)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Icon
            Icon(
                imageVector = level.icon,
                contentDescription = null,
                modifier = Modifier.size(Sizes.iconXLarge),
                tint = level.color,
            )
            Spacer(Modifier.height(Spacing.md))

            // Title
            Text(
                text = when (level) {
                    is EncryptionLevel.PrivateE2E -> stringResource(R.string.encryption_sheet_private_title)
                    is EncryptionLevel.GroupE2E   -> stringResource(R.string.encryption_sheet_group_title)
                    is EncryptionLevel.None       -> stringResource(R.string.encryption_sheet_channel_title)
                },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // Large spacing on both sides of the divider separates the icon-and-title header from
            // the level-specific sections.
            Spacer(Modifier.height(Spacing.lg))

            HorizontalDivider()
            Spacer(Modifier.height(Spacing.lg))

            // Only the body sections differ per level. The header icon and title above are built
            // from the same level.
            when (level) {
                is EncryptionLevel.PrivateE2E -> PrivateE2ESections()
                is EncryptionLevel.GroupE2E   -> GroupE2ESections()
                is EncryptionLevel.None       -> ChannelSections()
            }
        }
    }
}

/**
 * Three sections with one shared tint, separated by SectionDivider. Only the last one sets mono,
 * so the algorithm text is shown in monospace and in the tint color.
 */
@Composable
private fun PrivateE2ESections() {
    EncryptionSection(
        icon = Icons.Filled.Lock,
        iconTint = Color(0xFF10B981),
        title = stringResource(R.string.encryption_sheet_private_e2e_title),
        body = stringResource(R.string.encryption_sheet_private_e2e_desc),
    )
    SectionDivider()
    EncryptionSection(
        icon = Icons.Filled.VpnKey,
        iconTint = Color(0xFF10B981),
        title = stringResource(R.string.encryption_sheet_private_pfs_title),
        body = stringResource(R.string.encryption_sheet_private_pfs_desc),
    )
    SectionDivider()
    EncryptionSection(
        icon = Icons.Filled.VerifiedUser,
        iconTint = Color(0xFF10B981),
        title = stringResource(R.string.encryption_sheet_algorithms),
        body = stringResource(R.string.encryption_sheet_private_algo),
        mono = true,
    )
}

/**
 * Same three-section layout as the private case with a different shared tint. Its middle section
 * uses the Info icon where the private case uses VpnKey.
 */
@Composable
private fun GroupE2ESections() {
    EncryptionSection(
        icon = Icons.Filled.Lock,
        iconTint = Color(0xFF06B6D4),
        title = stringResource(R.string.encryption_sheet_group_e2e_title),
        body = stringResource(R.string.encryption_sheet_group_e2e_desc),
    )
    SectionDivider()
    EncryptionSection(
        icon = Icons.Filled.Info,
        iconTint = Color(0xFF06B6D4),
        title = stringResource(R.string.encryption_sheet_group_pfs_title),
        body = stringResource(R.string.encryption_sheet_group_pfs_desc),
    )
    SectionDivider()
    EncryptionSection(
        icon = Icons.Filled.VerifiedUser,
        iconTint = Color(0xFF06B6D4),
        title = stringResource(R.string.encryption_sheet_algorithms),
        body = stringResource(R.string.encryption_sheet_group_algo),
        mono = true,
    )
}

/**
 * Two sections only. There is no mono algorithm section for the None level.
 */
@Composable
private fun ChannelSections() {
    EncryptionSection(
        icon = Icons.Filled.LockOpen,
        iconTint = Color(0xFFF59E0B),
        title = stringResource(R.string.encryption_sheet_channel_none_title),
        body = stringResource(R.string.encryption_sheet_channel_none_desc),
    )
    SectionDivider()
    EncryptionSection(
        icon = Icons.Filled.People,
        iconTint = Color(0xFFF59E0B),
        title = stringResource(R.string.encryption_sheet_channel_public_title),
        body = stringResource(R.string.encryption_sheet_channel_public_desc),
    )
}

/**
 * Icon + bold title row with an indented body below.
 * With [mono] the body is drawn in a monospace font and tinted with [iconTint].
 */
@Composable
private fun EncryptionSection(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    body: String,
    mono: Boolean = false,
) {
    // The Start alignment overrides the sheet's centered alignment, so section content is
    // left-aligned while the header icon and title stay centered.
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(Sizes.iconSmall),
                tint = iconTint,
            )
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(Spacing.xs))
        // With mono false, the body uses the theme's onSurfaceVariant color and the default font.
        // With mono true, both switch to the tint and monospace.
        Text(
            text = body,
            style = MaterialTheme.typography.bodyMedium,
            color = if (mono) iconTint else MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
            modifier = Modifier.padding(start = Sizes.iconSmall + Spacing.sm),
        )
    }
}

/**
 * Puts medium spacing above and below the divider. Callers place it only between sections, so the
 * last section has no trailing divider.
 */
@Composable
private fun SectionDivider() {
    Spacer(Modifier.height(Spacing.md))
    HorizontalDivider()
    Spacer(Modifier.height(Spacing.md))
}
