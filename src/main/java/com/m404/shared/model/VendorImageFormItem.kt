/*
 * Holds one form image, either already on the server or as new bytes, identified only by its
 * localId.
 */
package com.m404.shared.model

/** Item d'image dans le formulaire. */
data class VendorImageFormItem(
    val localId: Long = System.nanoTime(),
    val serverId: Int? = null,
    val url: String? = null,
    val newBytes: ByteArray? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val isPrimary: Boolean = false,
) {
    /**
     * Equality and hash use localId alone, so an edited copy still equals its original entry.
     */
    override fun equals(other: Any?) = other is VendorImageFormItem && localId == other.localId
    override fun hashCode() = localId.hashCode()
}
