/*
 * Wraps express and standard shipping zones in one sealed type, copying each zone's id, name and
 * isActive into shared fields while keeping the zone itself.
 */
package com.m404.app.ui.vendor

import com.m404.shared.model.ExpressZoneDto
import com.m404.shared.model.ShippingZoneDto

// ── Zone item model ────────────────────────────────────────────────────────────

internal sealed class ZoneItem(
    val id: String,
    val name: String,
    val isActive: Boolean,
) {
    class Express(val zone: ExpressZoneDto) : ZoneItem(zone.id, zone.name, zone.isActive)

    class Standard(val zone: ShippingZoneDto) : ZoneItem(zone.id, zone.name, zone.isActive)
}
