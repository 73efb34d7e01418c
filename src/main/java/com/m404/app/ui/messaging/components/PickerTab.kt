/*
 * Enum of two tabs, PRODUCTS then SHOPS, in ordinal order.
 */
package com.m404.app.ui.messaging.components

internal enum class PickerTab {
	PRODUCTS,
	SHOPS
}
