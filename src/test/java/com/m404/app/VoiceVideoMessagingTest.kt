package com.m404.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.Surface
import android.media.MediaPlayer
import android.util.Base64
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.test.core.app.ActivityScenario
import com.m404.app.audio.AudioRecorderManager
import com.m404.app.crypto.NaClCrypto
import com.m404.app.ui.messaging.AudioPlaybackManager
import com.m404.stubs.MicrophoneStandIn
import com.m404.stubs.StandIns
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [MicrophoneStandIn::class])
class VoiceVideoMessagingTest : ThreadTestBase() {

    private fun described(id: Int) = compose.onAllNodes(hasContentDescription(app.getString(id))).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun `bob's voice message plays at the speed alice picks, and the one she records goes up encrypted through the voice upload`() {
        StandIns.installTor(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        MicrophoneStandIn.heard = "what the microphone heard".toByteArray()
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()

            // Bob's voice message shows a player; play downloads it and starts it, the speed tag steps 1x -> 1.25x.
            bobSends(bob, threadId, "/api/v1/media/voice", "audio", "bob's voice")
            compose.onNode(hasContentDescription("Lecture") and hasAnyAncestor(hasText("bob's voice", substring = true))).tap()
            untilShown("the playing voice message") { compose.onAllNodes(hasContentDescription("Pause")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText("1x") and hasClickAction()).tap()
            compose.waitForText("1.25x")

            // The microphone button follows the empty message field; with the permission held it records at once.
            compose.onAllNodes(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasSetTextAction())).onLast().tap()
            untilShown("the voice recorder") { described(R.string.voice_send) }
            compose.mainClock.advanceTimeBy(1500)
            compose.onNode(hasContentDescription(app.getString(R.string.voice_send))).tap()
            // The view model's step after the upload runs while the screen is read, so the wait reads it.
            untilShown("the voice message at the stand-in") { !described(R.string.voice_send) && messages(bob, threadId).length() == 2 }

            val media = waitForMessages(bob, threadId, 2).getJSONObject(1).getJSONObject("media")
            assertEquals("audio", media.getString("type"))
            assertEquals("audio/ogg", media.getString("mime_type"))
            assertEquals("e2e", media.getString("encryption_mode"))
            assertTrue(media.getInt("duration_seconds") >= 1)
            // The stand-in holds ciphertext only; bob's copy of the key opens it into what the microphone heard.
            val meta = media.getJSONObject("encryption_metadata")
            val field = { name: String -> Base64.decode(meta.getString(name), Base64.DEFAULT) }
            val plain = NaClCrypto.decryptBytesDualKeyAsRecipient(download(bob, media.getString("id")), field("media_nonce"),
                field("recipient_key_ct"), field("recipient_key_nonce"), field("ephemeral_public_key"), privateKey(bob, "bob"))
            assertArrayEquals(MicrophoneStandIn.heard, plain)
        }
    }

    @Test
    fun `alice's picked and recorded videos go up encoded again, with their length and size, and bob's video opens the player, whose close button leaves it`() {
        StandIns.installTor(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The device's H.264 encoder: it keeps every other byte of each frame, and its configured formats are kept.
        val configured = CopyOnWriteArrayList<MediaFormat>()
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(512, 512, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                while (input.hasRemaining()) {
                    output.put(input.get())
                    if (input.hasRemaining()) input.get()
                }
            }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) { configured += format }
        }))
        val halved = { bytes: ByteArray -> bytes.filterIndexed { i, _ -> i % 2 == 0 }.toByteArray() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            // A source the platform's retriever reads (length, size, bit rate) and whose tracks its extractor serves.
            val serve = { uri: Uri, seconds: Int, width: Int, bitRate: Int, tracks: List<Pair<MediaFormat, ByteArray>> ->
                val source = DataSource.toDataSource(app, uri)
                listOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "${seconds * 1000}", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "$width",
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "${width * 9 / 16}", MediaMetadataRetriever.METADATA_KEY_BITRATE to "$bitRate")
                    .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
                tracks.forEach { (format, samples) -> ShadowMediaExtractor.addTrack(source, format, samples) }
            }
            val opened = { media: JSONObject ->
                val meta = media.getJSONObject("encryption_metadata")
                val field = { name: String -> Base64.decode(meta.getString(name), Base64.DEFAULT) }
                NaClCrypto.decryptBytesDualKeyAsRecipient(download(bob, media.getString("id")), field("media_nonce"),
                    field("recipient_key_ct"), field("recipient_key_nonce"), field("ephemeral_public_key"), privateKey(bob, "bob"))
            }
            val attach = { option: Int ->
                compose.onAllNodes(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasSetTextAction())).onFirst().tap()
                compose.waitForText(app.getString(option))
                compose.onNode(hasText(app.getString(option)) and hasClickAction()).tap()
                compose.mainClock.advanceTimeBy(500)
                shadowOf(Looper.getMainLooper()).idle() // a granted permission's answer comes through the main looper
                shadowOf(activity).nextStartedActivityForResult
            }
            // A picked 4 s, 640 x 360 clip at 4 Mbit/s with one video track.
            val clip = Uri.fromFile(File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) })
            val samples = ByteArray(1500) { (it * 7).toByte() }
            serve(clip, 4, 640, 4_000_000, listOf(MediaFormat.createVideoFormat("video/avc", 640, 360) to samples))
            while (shadowOf(activity).nextStartedActivityForResult != null) Unit // the start's permission requests
            val pick = attach(R.string.media_picker_video)
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(clip))
            compose.waitForText("Vid\u00e9o pr\u00eate")
            tapRightmostOnLineOf("Vid\u00e9o pr\u00eate")
            untilShown("the video at the stand-in") { !compose.shows("Vid\u00e9o pr\u00eate") && messages(bob, threadId).length() == 1 }
            val media = waitForMessages(bob, threadId, 1).getJSONObject(0).getJSONObject("media")
            assertEquals("video" to "e2e", media.getString("type") to media.getString("encryption_mode"))
            assertEquals(listOf(4, 640, 360), listOf("duration_seconds", "width", "height").map { media.getInt(it) })
            // Bob opens what the encoder made of the clip's frames.
            assertArrayEquals(halved(samples), opened(media))

            // Alice records a 2 s, 1280 x 720 clip at 0.8 Mbit/s: the camera writes it where the app asks, with a video and an audio track.
            val capture = attach(R.string.media_picker_record_video)
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)
            val frames = ByteArray(900) { (it * 3).toByte() }
            val sound = "what the camera heard".toByteArray()
            serve(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!, 2, 1280, 800_000, listOf(
                MediaFormat.createVideoFormat("video/avc", 1280, 720) to frames, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1) to sound))
            shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
            compose.waitForText("Vid\u00e9o pr\u00eate")
            tapRightmostOnLineOf("Vid\u00e9o pr\u00eate")
            // It joins the first clip's cluster; the screen is read while the stand-in is asked.
            untilShown("the recorded video at the stand-in") { !compose.shows("Vid\u00e9o pr\u00eate") && messages(bob, threadId).length() == 2 }
            val recorded = messages(bob, threadId).getJSONObject(1).getJSONObject("media")
            assertEquals(listOf(2, 1280, 720), listOf("duration_seconds", "width", "height").map { recorded.getInt(it) })
            // Its frames encoded again and its sound copied as it is; each clip encoded at its size, at the lower of 1.5 Mbit/s and its own rate.
            assertArrayEquals(halved(frames) + sound, opened(recorded))
            assertEquals(listOf(1_500_000 to 640, 800_000 to 1280), configured.map { it.getInteger(MediaFormat.KEY_BIT_RATE) to it.getInteger(MediaFormat.KEY_WIDTH) })

            bobSends(bob, threadId, "/api/v1/media/upload", "video", "bob's clip")
            compose.onNode(hasText("bob's clip", substring = true) and hasClickAction()).tap()
            // Under Robolectric the video does not play: the player shows its play button, back and forward.
            untilShown("the video player") { described(R.string.media_play) }
            assertTrue(described(R.string.video_rewind) && described(R.string.video_forward))
            compose.onAllNodes(hasContentDescription(app.getString(R.string.close))).onFirst().tap() // the viewer's or the player's
            untilShown("the thread again") { !described(R.string.media_play) }
            assertTrue(compose.shows("bob's clip"))
            // Bob's next clip, sent with its thumbnail, joins "bob's clip" in a cluster: its cell fetches the thumbnail and lays the clip's length over it.
            bobSends(bob, threadId, "/api/v1/media/upload", "video", "bob's second clip", seconds = 7, parts = listOf("file", "thumbnail_file"))
            untilShown("the second clip's thumbnail") { compose.shows("0:07") }
        }
    }

    @Test
    fun `a cancelled recording leaves nothing to send, the speed steps from 2x round to half, and a new clip stops the playing one`() {
        MicrophoneStandIn.heard = byteArrayOf(1, 2, 3)
        val recorder = AudioRecorderManager(app)
        recorder.start()
        recorder.cancel()
        assertNull(recorder.stop())
        assertTrue(File(app.cacheDir, "media_capture").listFiles().isNullOrEmpty())
        recorder.start()
        assertArrayEquals(byteArrayOf(1, 2, 3), recorder.stop()!!.audioBytes)

        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val manager = AudioPlaybackManager()
        val clip = { MediaPlayer().apply { setDataSource("clip"); prepare() } }
        val first = clip()
        var firstStopped = false
        manager.play("first", first) { firstStopped = true }
        manager.play("second", clip()) {}
        assertTrue(firstStopped && !first.isPlaying && manager.activeMediaId == "second")
        repeat(3) { manager.cycleSpeed() } // 1x, 1.25x, 1.5x, 2x
        assertEquals(2.0f, manager.currentSpeed)
        manager.cycleSpeed()
        assertEquals(0.5f, manager.currentSpeed)
    }
}
