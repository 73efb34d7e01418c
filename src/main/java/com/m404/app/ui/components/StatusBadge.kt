/*
 * Draws small colored pill badges with a short white label and an optional icon. It also maps raw
 * status strings for orders, escrows and disputes onto a color, a French label and an icon. Each
 * specific badge composable gets that triple from a private when-based mapper and passes it to
 * StatusBadge, which handles all layout and styling. Unknown status strings never fail: they fall
 * back to a gray badge that shows the raw string with no icon.
 */
package com.m404.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller's modifier starts the chain, so any outer size or placement applies before the clip,
 * background and inner padding. Label and icon are always drawn white, so the given color should
 * contrast with white.
 */
@Composable
fun StatusBadge(
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null
) {
    // Clip comes before background so the fill follows the 4dp rounded corners. Padding comes
    // after background so the colored area includes the 6dp by 2dp inset around the content.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no icon, both the icon and its 3dp gap are skipped, so the label sits directly
        // against the left padding.
        if (icon != null) {
            // contentDescription is null, so accessibility services read only the label text and
            // treat the icon as decorative.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                tint = Color.White
            )
            Spacer(modifier = Modifier.width(3.dp))
        }
        Text(
            label,
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun OrderStatusBadge(status: String, modifier: Modifier = Modifier) {
    // The mapper result is destructured by position into color, label and icon. These are then
    // passed to StatusBadge in its own parameter order, which puts the label first.
    val (color, label, icon) = getOrderStatusInfo(status)
    StatusBadge(label, color, modifier, icon)
}

@Composable
fun EscrowStatusBadge(status: String, modifier: Modifier = Modifier) {
    val (color, label, icon) = getEscrowStatusInfo(status)
    StatusBadge(label, color, modifier, icon)
}

@Composable
fun DisputeStatusBadge(status: String, modifier: Modifier = Modifier) {
    val (color, label, icon) = getDisputeStatusInfo(status)
    StatusBadge(label, color, modifier, icon)
}

/**
 * The boolean is mapped here without a mapper function. Both states always carry an icon: a check
 * when active and a close mark when inactive.
 */
@Composable
fun ActiveBadge(isActive: Boolean, modifier: Modifier = Modifier) {
    val label = if (isActive) "Actif" else "Inactif"
    val color = if (isActive) Color(0xFF10B981) else Color(0xFF6B7280)
    StatusBadge(
        label,
        color,
        modifier,
        if (isActive) Icons.Default.Check else Icons.Default.Close
    )
}

/**
 * No icon is passed, so this badge shows only the fixed label.
 */
@Composable
fun MandatoryBadge(modifier: Modifier = Modifier) {
    StatusBadge("Obligatoire", Color(0xFF3B82F6), modifier)
}

/**
 * Matching is exact and case-sensitive. For example, "Completed" or "completed " reaches the else
 * branch and shows that raw text on gray. "completed" and "delivered" share the same color and
 * check icon and differ only in label.
 */
private fun getOrderStatusInfo(status: String): StatusInfo {
    return when (status) {
        "completed" -> StatusInfo(Color(0xFF10B981), "Terminee", Icons.Default.Check)
        "refunded" -> StatusInfo(Color(0xFFF59E0B), "Remboursee", Icons.Default.Payments)
        "partially_shipped" -> StatusInfo(Color(0xFF6366F1), "Part. expediee", Icons.Default.LocalShipping)
        "delivered" -> StatusInfo(Color(0xFF10B981), "Livree", Icons.Default.Check)
        "pending_payment" -> StatusInfo(Color(0xFFF59E0B), "En attente", Icons.Default.AccessTime)
        "paid" -> StatusInfo(Color(0xFF3B82F6), "Payee", Icons.Default.Payments)
        "disputed" -> StatusInfo(Color(0xFFF44336), "Litige", Icons.Default.Warning)
        "processing" -> StatusInfo(Color(0xFF8B5CF6), "Traitement", Icons.Default.Sync)
        "cancelled" -> StatusInfo(Color(0xFF6B7280), "Annulee", Icons.Default.Block)
        "shipped" -> StatusInfo(Color(0xFF6366F1), "Expediee", Icons.Default.LocalShipping)
        else -> StatusInfo(Color(0xFF6B7280), status, null)
    }
}

/**
 * The keys "refunded" and "disputed" also appear in the order mapper, but the labels are separate.
 * For example, escrow "refunded" shows "Rembourse" while order "refunded" shows "Remboursee".
 */
private fun getEscrowStatusInfo(status: String): StatusInfo {
    return when (status) {
        "funded" -> StatusInfo(Color(0xFF3B82F6), "Finance", Icons.Default.Payments)
        "refunded" -> StatusInfo(Color(0xFFF59E0B), "Rembourse", Icons.Default.Payments)
        "pending" -> StatusInfo(Color(0xFF6B7280), "En attente", Icons.Default.AccessTime)
        "released" -> StatusInfo(Color(0xFF10B981), "Libere", Icons.Default.Check)
        "disputed" -> StatusInfo(Color(0xFFF44336), "Litige", Icons.Default.Warning)
        else -> StatusInfo(Color(0xFF6B7280), status, null)
    }
}

/**
 * The three resolved_* states share the same color and check icon, so only the label tells them
 * apart.
 */
private fun getDisputeStatusInfo(status: String): StatusInfo {
    return when (status) {
        "resolved_vendor" -> StatusInfo(Color(0xFF10B981), "Vendeur", Icons.Default.Check)
        "closed" -> StatusInfo(Color(0xFF6B7280), "Ferme", Icons.Default.Block)
        "open" -> StatusInfo(Color(0xFFF59E0B), "Ouvert", Icons.Default.ErrorOutline)
        "under_review" -> StatusInfo(Color(0xFF3B82F6), "En examen", Icons.Default.Sync)
        "resolved_buyer" -> StatusInfo(Color(0xFF10B981), "Acheteur", Icons.Default.Check)
        "resolved_split" -> StatusInfo(Color(0xFF10B981), "Partage", Icons.Default.Check)
        else -> StatusInfo(Color(0xFF6B7280), status, null)
    }
}
