/*
 * Pairs a delivery mode with a display label string and icon.
 */
package com.m404.app.ui.products.components

import androidx.compose.ui.graphics.vector.ImageVector

data class DeliveryTab(val mode: DeliveryMode, val label: String, val icon: ImageVector)
