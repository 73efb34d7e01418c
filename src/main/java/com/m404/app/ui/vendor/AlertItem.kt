/*
 * File-private pairing of an alert's text with the action to run on click.
 */
package com.m404.app.ui.vendor

private data class AlertItem(val text: String, val onClick: () -> Unit)
