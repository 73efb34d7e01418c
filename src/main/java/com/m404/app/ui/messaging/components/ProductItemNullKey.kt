/*
 * Key function that returns null for any element it is given.
 */
package com.m404.app.ui.messaging.components

object ProductItemNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
