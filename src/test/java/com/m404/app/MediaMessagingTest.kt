package com.m404.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import com.m404.app.crypto.MessageCrypto
import com.m404.app.crypto.NaClCrypto
import com.m404.shared.model.SendMessagePayload
import com.m404.stubs.StandIns
import java.io.File
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaMessagingTest : ThreadTestBase() {

    /** The stand-in's bytes of media [id], as [session]'s user downloads them. */
    private fun download(session: ServerSession, id: String): ByteArray {
        val url = URL("http://${StandIns.marketAddr}/api/v1/media/$id")
        val conn = url.openConnection() as HttpURLConnection
        conn.setRequestProperty("Cookie", session.cookies.cookieStore.get(url.toURI()).joinToString("; ") { "${it.name}=${it.value}" })
        assertEquals(200, conn.responseCode)
        return conn.inputStream.use { it.readBytes() }
    }

    @Test
    fun `the conversation's media gallery counts the media by type and lists them in a grid`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            // Bob sends a picture: uploaded through the stand-in's media endpoint, named by an encrypted message.
            val mediaId = bob.upload("/api/v1/media/upload", mapOf("type" to "image", "encryption_mode" to "server"), listOf("file"))
                .getJSONObject("media").getString("id")
            val alice = bob.call("GET", "/api/v2/threads/$threadId").getJSONObject("thread").getJSONObject("other_participant")
            val payload = MessageCrypto.encryptForRecipient("photo", NaClCrypto.fromBase64(alice.getString("public_key")), privateKey(bob, "bob"), mediaId, "image")
            bob.call("POST", "/api/v2/threads/$threadId/messages", JSONObject(json.encodeToString(SendMessagePayload.serializer(), payload)))
            compose.waitForText("photo")

            compose.onNode(hasContentDescription(app.getString(R.string.thread_menu))).tap()
            compose.waitForText(app.getString(R.string.thread_media_gallery))
            compose.onNode(hasText(app.getString(R.string.thread_media_gallery)) and hasClickAction()).tap()
            compose.waitForText("Images (1)")
            assertTrue(compose.shows("All (1)") && compose.shows("Videos (0)"))
            compose.waitForText(app.getString(R.string.gallery_type_image)) // the picture's cell, under its month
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
}
