package com.m404.stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * Stand-in for the device's microphone (a device part that the JVM host lacks): Robolectric's own
 * MediaRecorder shadow goes through the recorder's states but writes nothing; with this one, the
 * recording's output file holds [heard] once the recorder stops, as a real recording would.
 * A test takes it with @Config(shadows = [MicrophoneStandIn::class]).
 */
@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        File(outputPath).writeBytes(heard)
        super.stop()
    }

    companion object {
        /** What the microphone hears. */
        var heard: ByteArray = ByteArray(0)
    }
}
