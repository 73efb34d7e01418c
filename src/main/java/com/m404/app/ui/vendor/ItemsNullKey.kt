/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.m404.app.ui.vendor

import kotlin.jvm.internal.Lambda

object ItemsNullKey : Lambda<Void?>(1), (Any?) -> Void? {
    override operator fun invoke(item: Any?): Void? {
        return null
    }
}
