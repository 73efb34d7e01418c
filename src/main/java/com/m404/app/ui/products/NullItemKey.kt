/*
 * Item function that returns null for every item it is given.
 */
package com.m404.app.ui.products

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(args: Any?): Nothing? {
        return null
    }
}
