/*
 * A key function that ignores its argument and always returns null.
 */
package com.m404.app.ui.products

private val ProductGridNullKey: (Any?) -> Any? = { null }
