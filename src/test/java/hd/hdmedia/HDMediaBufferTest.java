package hd.hdmedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// the buffering rules of the audio and the video players, through HDMediaDataElement
@RunWith(RobolectricTestRunner.class)
public class HDMediaBufferTest {

    private static byte[] bytes(int from, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (from + i);
        }
        return data;
    }

    @Test
    public void audioBufferWaitsForThePlayLatencyAndHandsOutPartlyReadElements() {
        HDAudioBuffer buffer = new HDAudioBuffer(100, 0.5f, 10.0f); // play latency: more than 100 bytes, 50 16-bit samples
        // 60 bytes are short of the play latency, so nothing plays.
        buffer.pushData(bytes(0, 60));
        assertNull(buffer.popData(10));
        // 120 bytes are past it, so playback starts.
        buffer.pushData(bytes(60, 60));
        assertArrayEquals(bytes(0, 40), buffer.popData(40));
        assertArrayEquals(bytes(40, 50), buffer.popData(50)); // the rest of the first element and part of the second
        // 120 − 40 − 50 = 30 bytes are left.
        assertEquals(30, buffer.getBufferTime());
        assertNull(buffer.popData(31)); // short of data: buffering again
        buffer.pushData(bytes(120, 20));
        assertNull(buffer.popData(10)); // 50 bytes are not past the play latency yet
    }

    @Test
    public void audioBufferPastTheMaxLatencyDropsTheOldestBackToThePlayLatency() {
        HDAudioBuffer buffer = new HDAudioBuffer(100, 0.25f, 0.5f); // play 50 bytes, max 100 bytes
        for (int i = 0; i < 4; i++) {
            buffer.pushData(bytes(i * 30, 30)); // 120 bytes: past the max latency
        }
        // Whole elements are dropped, oldest first: of the 150 bytes pushed, only the last 60,
        // from byte 90 on, remain.
        buffer.pushData(bytes(120, 30));
        assertEquals(60, buffer.getBufferTime());
        assertArrayEquals(bytes(90, 60), buffer.popData(60));
    }

    @Test
    public void videoWaitsForAudioAndPopsOnlyFramesOlderThanTheHeadAudio() {
        HDVideoBuffer buffer = new HDVideoBuffer(100, 0.25f, 0.5f, false); // play 50 bytes, 25 16-bit samples
        buffer.pushVideo(bytes(1, 4), 1000);
        buffer.pushVideo(bytes(2, 4), 3000);
        assertNull(buffer.popVideo()); // no audio yet
        // Video waits until audio is buffered past the play latency. After that, a frame is handed
        // out only once it is older than the first audio still queued.
        buffer.pushAudio(bytes(0, 40), 2000);
        assertNull(buffer.popVideo()); // 40 bytes of audio are not past the play latency
        buffer.pushAudio(bytes(40, 40), 4000);
        assertArrayEquals(bytes(1, 4), buffer.popVideo());
        assertNull(buffer.popVideo()); // 3000 is not older than the head audio at 2000
        // This takes 40 bytes of the first element and 10 of the second, which leaves the second
        // element, stamped 4000, at the head.
        assertArrayEquals(bytes(0, 50), buffer.popAudio(50));
        assertArrayEquals(bytes(2, 4), buffer.popVideo()); // the head audio is at 4000 now
        assertArrayEquals(bytes(50, 30), buffer.popAudio(30));
        assertNull(buffer.popAudio(30)); // short of data
    }

    @Test
    public void videoBufferPastTheMaxLatencyDropsTheOldestAudioBackToThePlayLatency() {
        HDVideoBuffer buffer = new HDVideoBuffer(100, 0.25f, 0.5f, false); // play 50 bytes, max 100 bytes
        for (int i = 0; i < 4; i++) {
            // Stamped 0, 1000, 2000 and 3000.
            buffer.pushAudio(bytes(i * 30, 30), i * 1000); // 120 bytes: past the max latency
        }
        buffer.pushVideo(bytes(1, 4), 2500);
        buffer.pushAudio(bytes(120, 30), 4000);
        // Dropping old audio leaves the frame at 2500 queued.
        assertEquals(60, buffer.getAudioBufferTime());
        assertArrayEquals(bytes(1, 4), buffer.popVideo()); // older than the head audio, now at 3000
        assertArrayEquals(bytes(90, 60), buffer.popAudio(60));
    }

    @Test
    public void videoOnlyPopsAtOnceAndDropsNewFramesPast200() {
        HDVideoBuffer buffer = new HDVideoBuffer(100, 0.5f, 1.0f, true);
        for (int i = 0; i < 205; i++) {
            // Frame i is stamped i.
            buffer.pushVideo(bytes(i, 4), i);
        }
        // Frames 0 to 200 are kept, and the four pushed after them are dropped.
        assertEquals(201, buffer.getVideoFramesCount());
        // With the video-only flag, nothing waits for audio.
        assertArrayEquals(bytes(0, 4), buffer.popVideo());
        for (int i = 1; i < 201; i++) {
            assertNotNull(buffer.popVideo());
        }
        assertNull(buffer.popVideo());
    }
}
