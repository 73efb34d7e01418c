package com.m404.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/**
 * Stand-in for the device's media store (the "media" authority), which Robolectric does not have: it keeps each inserted
 * row and the bytes written into it, as far as saving to the gallery reaches it.
 */
class MediaStoreStandIn : ContentProvider() {
    val rows = linkedMapOf<Uri, ContentValues>()

    private fun file(uri: Uri) = File(File(context!!.cacheDir, "media_store").apply { mkdirs() }, uri.lastPathSegment!!)

    /** The bytes written into the row [uri]. */
    fun bytes(uri: Uri) = file(uri).readBytes()

    override fun onCreate() = true

    /** A new row; Robolectric's resolver hands out its stream from here (a provider's file descriptor cannot be closed on this JVM). */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, rows.size + 1L).also { row ->
        rows[row] = ContentValues(values)
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(row) { FileOutputStream(file(row)) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        rows[uri]?.let { it.putAll(values); 1 } ?: 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = if (rows.remove(uri) != null) 1 else 0

    override fun getType(uri: Uri): String? = rows[uri]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
}
