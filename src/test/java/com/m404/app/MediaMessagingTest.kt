package com.m404.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import com.m404.app.crypto.MessageCrypto
import com.m404.app.crypto.NaClCrypto
import com.m404.app.media.MediaCacheManager
import com.m404.stubs.StandIns
import java.io.File
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaMessagingTest : ThreadTestBase() {

    /** The stand-in's ids start over after its reset: the app's media cache, kept across the tests of one JVM, is emptied. */
    @Before fun freshMediaCache() { runBlocking { MediaCacheManager.getInstance(app).clear() } }

    /** A [width] x [height] magenta PNG picture in the app's cache. */
    private fun picture(width: Int, height: Int, name: String = "photo.png") = File(app.cacheDir, name).apply {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Alice picks [pictures] through the attach button's gallery entry (the system picker answers with them). */
    private fun pickPictures(scenario: ActivityScenario<MainActivity>, vararg pictures: File) {
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        while (shadowOf(activity).nextStartedActivityForResult != null) Unit // the start's permission requests
        // The attach button leads the message field; the sheet's gallery entry asks for images.
        compose.onAllNodes(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasSetTextAction())).onFirst().tap()
        compose.waitForText(app.getString(R.string.media_picker_gallery))
        compose.onNode(hasText(app.getString(R.string.media_picker_gallery)) and hasClickAction()).tap()
        compose.mainClock.advanceTimeBy(500)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val uris = pictures.map { Uri.fromFile(it) }
        val result = Intent().setData(uris[0])
        if (uris.size > 1) result.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result)
    }

    @Test
    fun `the conversation's media gallery counts the media by type and lists them in a grid under their month, voice messages as rows`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            // Bob sends a picture: uploaded through the stand-in's media endpoint, named by an encrypted message.
            val mediaId = bobSends(bob, threadId, "/api/v1/media/upload", "image", "photo", seconds = null)
            // And a voice message, through the voice upload.
            bobSends(bob, threadId, "/api/v1/media/voice", "audio", "bob's voice", seconds = null)

            compose.onNode(hasContentDescription(app.getString(R.string.thread_menu))).tap()
            compose.waitForText(app.getString(R.string.thread_media_gallery))
            compose.onNode(hasText(app.getString(R.string.thread_media_gallery)) and hasClickAction()).tap()
            compose.waitForText("Images (1)")
            assertTrue(compose.shows("All (2)") && compose.shows("Videos (0)") && compose.shows("Audio (1)"))
            compose.waitForText(app.getString(R.string.gallery_type_image)) // the picture's cell, under its month
            val month = YearMonth.now(ZoneOffset.UTC)
            assertTrue(compose.shows("${month.month.getDisplayName(TextStyle.FULL, Locale.FRENCH).replaceFirstChar { it.uppercase() }} ${month.year}"))
            // The voice message is a row of its own: its type and its sender.
            assertTrue(compose.shows(app.getString(R.string.gallery_type_audio)) && compose.shows("bob"))
            // The cell opens the viewer, which downloads the picture; its top bar shares it with another app.
            compose.onNode(hasText(app.getString(R.string.gallery_type_image)) and hasClickAction()).tap()
            untilShown("the share button") {
                compose.onAllNodes(hasContentDescription(app.getString(R.string.media_share))).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNode(hasContentDescription(app.getString(R.string.media_share))).tap()
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            @Suppress("DEPRECATION") val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            // The shared copy (in the app's cache, behind the file provider) holds the picture's bytes.
            assertTrue(File(File(app.cacheDir, "shared"), shared.lastPathSegment!!).readBytes().contentEquals(download(bob, mediaId)))
            compose.onNode(hasContentDescription(app.getString(R.string.chat_close))).tap()
            compose.onNode(hasText("Videos (0)") and hasClickAction()).tap()
            compose.waitForText(app.getString(R.string.gallery_no_media))
        }
    }

    @Test
    fun `alice sends a picked photo, it goes up compressed and encrypted, and bob's key opens it`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            // A 2400 px wide magenta picture: wider than the compressor lets through.
            pickPictures(scenario, picture(2400, 1200))
            compose.waitForText("1 photo(s)")
            tapRightmostOnLineOf("1 photo(s)")

            // Alice's thread shows the picture's bubble: the picture itself, downloaded and decrypted (the view model's step
            // after the upload runs while the screen is read), and no file name under it; the stand-in then holds its message.
            val bubble = hasContentDescription(app.getString(R.string.gallery_type_image)) and hasClickAction()
            untilShown("the picture in its bubble") { compose.onAllNodes(bubble).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(compose.onAllNodes(hasText("upload_", substring = true)).fetchSemanticsNodes().isEmpty())
            val media = waitForMessages(bob, threadId, 1).getJSONObject(0).getJSONObject("media")
            assertEquals("image", media.getString("type"))
            assertEquals("e2e", media.getString("encryption_mode"))
            // The server holds ciphertext only; bob's copy of the key opens it into a 1920 px JPEG.
            val meta = media.getJSONObject("encryption_metadata")
            val field = { name: String -> Base64.decode(meta.getString(name), Base64.DEFAULT) }
            val plain = NaClCrypto.decryptBytesDualKeyAsRecipient(download(bob, media.getString("id")), field("media_nonce"),
                field("recipient_key_ct"), field("recipient_key_nonce"), field("ephemeral_public_key"), privateKey(bob, "bob"))!!
            assertEquals(1920, BitmapFactory.decodeByteArray(plain, 0, plain.size).width)

            // A tap on her lone picture's bubble opens the viewer, whose save puts that picture into the device's Pictures (the
            // media store's stand-in).
            val store = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
            compose.onAllNodes(bubble).onFirst().tap()
            val save = hasContentDescription(app.getString(R.string.media_save_action))
            untilShown("the viewer's save button") { compose.onAllNodes(save).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(save).tap()
            assertEquals(app.getString(R.string.media_saved), ShadowToast.getTextOfLatestToast())
            val (uri, row) = store.rows.entries.single()
            assertEquals(listOf(media.getString("mime_type"), "Pictures", "0"), listOf(MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING).map { row.getAsString(it) })
            assertTrue(store.bytes(uri).contentEquals(plain))
        }
    }

    @Test
    fun `five pictures alice sends together show as one cluster bubble, bob's video after them as its thumbnail under a play mark`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            pickPictures(scenario, *Array(5) { picture(64, 48, "photo$it.png") })
            // Several pictures open their preview: a pager of them with a caption field (the first picture's caption is
            // typed), and a round send button (the one 56 dp button).
            compose.waitForText("5 photos")
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("our trip")
            val fab = with(compose.density) { 56.dp.roundToPx() }
            val buttons = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            compose.onAllNodes(hasClickAction())[buttons.indexOfFirst { it.size.width == fab && it.size.height == fab }].tap()
            // The five pictures stand in one bubble: a 2x2 collage whose last cell counts the fifth picture.
            compose.waitForText("+1")
            val key = privateKey(bob, "bob")
            val texts = waitForMessages(bob, threadId, 5).let { sent -> (0 until 5).map { decrypt(sent.getJSONObject(it), key) } }
            assertEquals(1, texts.count { it == MessageCrypto.DecryptionResult.Success("our trip") })
            // The bubble shows no file name and one caption at most: the last picture's (once the preview and its caption field have left).
            untilShown("the preview's end") { !compose.shows("5 photos") }
            assertTrue(compose.onAllNodes(hasText("upload_", substring = true)).fetchSemanticsNodes().isEmpty() && compose.onAllNodes(hasText("our trip")).fetchSemanticsNodes().size <= 1)
            // A tap on the collage's last cell opens the cluster viewer at its picture; once its bytes are in, the top bar
            // offers to save and share it, and its close button leaves the viewer.
            compose.clickUntilShown("4 / 5") { compose.onNode(hasText("+1")).performClick() }
            untilShown("the share button") { compose.onAllNodes(hasContentDescription(app.getString(R.string.media_share))).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(compose.onAllNodes(hasContentDescription(app.getString(R.string.save))).fetchSemanticsNodes().isNotEmpty())
            compose.onNode(hasContentDescription(app.getString(R.string.close))).tap()
            untilShown("the thread again") { !compose.shows("4 / 5") }
            // Bob's video after them stands alone: its bubble shows the thumbnail (a small picture) under a play mark.
            val thumbnail = java.io.ByteArrayOutputStream().also {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            bobSends(bob, threadId, "/api/v1/media/upload", "video", "bob's clip", seconds = 5, parts = listOf("file", "thumbnail_file"),
                bytes = mapOf("file" to ByteArray(64) { it.toByte() }, "thumbnail_file" to thumbnail))
            untilShown("the clip's thumbnail") {
                compose.onAllNodes(hasText("bob's clip") and hasContentDescription(app.getString(R.string.gallery_type_video))).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
