/*
 * Tests the video side of HDMediaModule under Robolectric. ShadowCamera provides a back and a
 * front camera, and the tests feed NV21 pictures through the opened camera's preview callback.
 * They then read back the planes of the GLFrameRenderer given to the preview or play view and
 * compare them with expectedCut's turned 480x360 crop. Packets the recorder relays are decoded
 * with the H.264 helper, and a Peer sends encoded pictures with Opus audio to be played. setUp
 * resets the cameras, and tearDown stops record and play, because the module and recorder
 * singletons outlive each test.
 */
package hd.hdmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

// the video jobs: camera -> cutFrame -> preview + H.264 -> relay, and relay -> H.264 -> GL view, with their audio
@RunWith(RobolectricTestRunner.class)
public class HDVideoTest {

    /**
     * The camera picture size fed to the preview callback.
     */
    private static final int W = 640;
    private static final int H = 480;

    private final HDMediaModule _module = HDMediaModule.getInstance();

    // a GLSurfaceView that keeps the renderer it is handed
    static class View extends GLSurfaceView {
        /**
         * Kept so the test can read the renderer's planes; a renderer other than a GLFrameRenderer
         * fails the cast.
         */
        GLFrameRenderer renderer;

        View() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void setRenderer(Renderer renderer) {
            this.renderer = (GLFrameRenderer) renderer;
            super.setRenderer(renderer);
        }
    }

    // keeps what a video codec hands back
    static class Frames implements HDVideoCodecNativeHelper.videoCodecNativeCallback {
        /**
         * Decode callbacks fill data only; encode callbacks also fill the parallel stamp and key
         * lists.
         */
        final List<byte[]> data = Collections.synchronizedList(new ArrayList<>());
        final List<Long> timeStamps = new ArrayList<>();
        final List<Boolean> keys = new ArrayList<>();

        @Override
        public void videoNativeDecodeCallback(byte[] bytes, long timeStamp, String userId) {
            data.add(bytes);
        }

        @Override
        public void videoNativeEncodeCallback(byte[] bytes, long timeStamp, boolean isKey, String userId) {
            data.add(bytes);
            timeStamps.add(timeStamp);
            keys.add(isKey);
        }
    }

    @Before
    public void setUp() throws Exception {
        HDTestSupport.startServer();
        // The back camera is at 90 degrees unless a test calls cameras() again.
        cameras(90);
    }

    @After
    public void tearDown() {
        // The module outlives the test, so record and play are stopped even after a failure.
        _module.stopVideoRecord();
        _module.stopVideoPlay();
    }

    private static void cameras(int backOrientation) {
        // Earlier infos are cleared, then id 0 is the back camera with the given orientation and
        // id 1 the front one at 270.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = backOrientation;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    // a smooth NV21 picture in which a shift of one pixel shows
    static byte[] picture() {
        // NV21 layout: 640x480 luma, then a half-size plane of V,U pairs.
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Luma climbs with both x and y, from 16 up to 224, so a flip or a turn changes
                // it.
                nv21[y * W + x] = (byte) (16 + x * 3 / 16 + y * 3 / 16);
            }
        }
        for (int y = 0; y < H / 2; y++) {
            for (int x = 0; x < W / 2; x++) {
                nv21[W * H + y * W + 2 * x] = (byte) (64 + y / 2);     // V
                nv21[W * H + y * W + 2 * x + 1] = (byte) (64 + x / 4); // U
            }
        }
        return nv21;
    }

    // the 480x360 I420 frame that the camera's picture, turned by the sensor's orientation, gives
    static byte[] expectedCut(byte[] nv21, int orientation) {
        // The output is I420, Y then U then V, each plane 480 wide and 360 tall or half that. (x,
        // y) is the camera pixel that lands at row i, column j once the picture is turned, so only
        // the top-left 480x360 of the turned picture is kept. At 90 degrees, row 0, column 0 comes
        // from x 0, y 479, the bottom-left of the camera picture.
        byte[] out = new byte[480 * 360 * 3 / 2];
        int pos = 0;
        for (int plane = 0; plane < 3; plane++) {
            int div = plane == 0 ? 1 : 2;
            int width = W / div, height = H / div;
            for (int i = 0; i < 360 / div; i++) {
                for (int j = 0; j < 480 / div; j++) {
                    int x = orientation == 0 ? j : orientation == 90 ? i : orientation == 180 ? width - 1 - j : width - 1 - i;
                    int y = orientation == 0 ? i : orientation == 90 ? height - 1 - j : orientation == 180 ? height - 1 - i : j;
                    // U sits at the odd byte of each pair, V at the even one.
                    out[pos++] = plane == 0 ? nv21[y * W + x] : nv21[W * H + y * W + 2 * x + (plane == 1 ? 1 : 0)];
                }
            }
        }
        return out;
    }

    static byte[] drawn(GLFrameRenderer renderer) {
        // Copies Y, U and V under the renderer's lock. duplicate() leaves the planes' positions
        // alone, and the output size assumes U and V are a quarter of Y each.
        synchronized (renderer) {
            ByteBuffer out = ByteBuffer.allocate(renderer._yPlane.capacity() * 3 / 2);
            for (ByteBuffer plane : new ByteBuffer[]{renderer._yPlane, renderer._uPlane, renderer._vPlane}) {
                out.put(plane.duplicate());
            }
            return out.array();
        }
    }

    static double meanDifference(byte[] a, byte[] b) {
        // Mean absolute difference of unsigned bytes; a must not be longer than b.
        long sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
        }
        return (double) sum / a.length;
    }

    // starts the record and bindPreview, and waits for the camera that the recorder opens and the preview
    private Camera record(View preview) throws Exception {
        // Starting before a preview is bound returns false; bindPreview then opens the camera and
        // preview, and started() waits for them.
        assertFalse(_module.startVideoRecord("r1", "alice")); // no preview yet
        _module.bindPreview(new SurfaceView(RuntimeEnvironment.getApplication()), preview, 4 / 3f);
        return started();
    }

    private Camera started() throws Exception {
        HDVideoRecorder recorder = HDVideoRecorder.getInstance();
        // Reads the recorder's private camera and the preview player's audio scheduler by
        // reflection; both must be set within 3 s.
        assertTrue(HDTestSupport.waitFor(3000, () -> ReflectionHelpers.getField(recorder, "_camera") != null
                && ReflectionHelpers.getField(_module.prePlayer, "audioScheduler") != null)); // the preview has started
        return ReflectionHelpers.getField(recorder, "_camera");
    }

    @Test
    public void recordShowsThePreviewAndSendsH264AndAudio() throws Exception {
        HDAudioTest.microphoneTone(440);
        byte[] picture = picture();
        byte[] expected = expectedCut(picture, 90);
        View preview = new View();
        // bob sits in the full r1 room name and receives what alice records.
        try (HDTestSupport.Peer bob = new HDTestSupport.Peer("bob", HDTestSupport.room("r1"))) {
            Camera camera = record(preview);
            // 20 frames about 66 ms apart, some 15 a second.
            for (int i = 0; i < 20; i++) {
                shadowOf(camera).invokePreviewCallback(picture);
                Thread.sleep(66);
            }
            // The preview must show exactly the turned crop.
            assertTrue(HDTestSupport.waitFor(2000, () -> Arrays.equals(expected, drawn(preview.renderer))));
            List<HDTestSupport.Packet> video = new ArrayList<>();
            List<HDTestSupport.Packet> audio = new ArrayList<>();
            HDTestSupport.Packet packet;
            // Reads any type, waiting up to 1 s each, until 20 video packets are in. Type 3 is
            // video and everything else counts as audio, and a packet read after the 20th video
            // one is dropped.
            while ((packet = bob.read(0, 1000)) != null && video.size() < 20) {
                assertEquals("alice", packet.id);
                (packet.type == 3 ? video : audio).add(packet);
            }
            assertEquals(20, video.size());
            assertEquals(1, video.get(0).flags); // a key frame first
            assertFalse(audio.isEmpty());
            assertEquals(1, audio.get(0).flags); // audio with video
            // The audio sent alongside video still decodes to the tone.
            assertEquals(440, HDTestSupport.frequency(HDAudioTest.decode(audio)), 15);
            Frames decoded = new Frames();
            HDVideoCodecNativeHelper codec = HDVideoCodecNativeHelper.getInstance();
            // One decoder is fed every video payload with its stamp, under a tag of its own.
            codec.newCodecProcess("test-decode", "", HDVideoCodecNativeHelper.HDVideoCodecType.HD_VIDEO_CODEC_TYPE_DECODE, decoded);
            for (HDTestSupport.Packet frame : video) {
                codec.pushData(frame.payload, frame.timeStamp, "test-decode");
            }
            codec.delCodecProcess("test-decode");
            assertEquals(20, decoded.data.size());
            // The last decoded picture is within 4 of the expected crop on average, not an exact
            // match.
            assertTrue(meanDifference(expected, decoded.data.get(19)) < 4);
            // A second start with the bound preview succeeds, releases the first camera and opens
            // another.
            assertTrue(_module.startVideoRecord("r1", "alice")); // a restart keeps the bound preview
            assertTrue(shadowOf(camera).isReleased());
            camera = started();
            _module.stopVideoRecord();
            assertTrue(shadowOf(camera).isReleased());
            // After the stop, a start without a new bindPreview is refused again.
            assertFalse(_module.startVideoRecord("r1", "alice"));
            _module.bindPreview(new SurfaceView(RuntimeEnvironment.getApplication()), new View(), 4 / 3f);
            // Stopping right after the bind, before the camera opens, must leave no camera behind
            // 300 ms later.
            _module.stopVideoRecord(); // before the camera opens
            Thread.sleep(300);
            assertNull(ReflectionHelpers.getField(HDVideoRecorder.getInstance(), "_camera"));
        }
    }

    @Test
    public void cutFrameTurnsEachSensorOrientation() throws Exception {
        byte[] picture = picture();
        // 90 degrees is covered by the first test.
        for (int orientation : new int[]{0, 180, 270}) {
            cameras(orientation);
            View preview = new View();
            Camera camera = record(preview);
            byte[] expected = expectedCut(picture, orientation);
            // Each poll feeds one more picture and compares what is drawn, for up to 2 s.
            assertTrue("orientation " + orientation, HDTestSupport.waitFor(2000, () -> {
                shadowOf(camera).invokePreviewCallback(picture);
                return Arrays.equals(expected, drawn(preview.renderer));
            }));
            // Stopped before the next orientation, whose camera info replaces this one.
            _module.stopVideoRecord();
        }
    }

    @Test
    public void cameraSwitchesFacingAndTorch() throws Exception {
        Camera back = record(new View());
        // The switch returns the new facing, opens camera 1 and releases the back one.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, _module.changeCameraPosition());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, _module.changeCameraPosition());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The camera open after switching back must be previewing, and each torch change flips its
        // flash mode.
        Camera camera = ReflectionHelpers.getField(HDVideoRecorder.getInstance(), "_camera");
        assertTrue(shadowOf(camera).isPreviewing());
        _module.changeTorchStatus();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        _module.changeTorchStatus();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    // a smooth I420 picture of the size the players draw
    static byte[] i420() {
        // 480x360 I420: luma ramps by column and row, and chroma by position within its 240-byte
        // row.
        byte[] yuv = new byte[480 * 360 * 3 / 2];
        for (int i = 0; i < yuv.length; i++) {
            yuv[i] = (byte) (i < 480 * 360 ? 30 + (i % 480) / 3 + (i / 480) / 4 : 90 + (i % 240) / 8);
        }
        return yuv;
    }

    // H.264 access units of the picture, 15 a second, made by the SDK's own encoder
    static Frames encode(int count) {
        // Stamps are 66666 µs apart, about 15 frames a second, all of the same picture.
        Frames frames = new Frames();
        HDVideoCodecNativeHelper codec = HDVideoCodecNativeHelper.getInstance();
        codec.newCodecProcess("test-encode", "", HDVideoCodecNativeHelper.HDVideoCodecType.HD_VIDEO_CODEC_TYPE_ENCODE, frames);
        for (int i = 0; i < count; i++) {
            codec.pushData(i420(), i * 66666L, "test-encode");
        }
        codec.delCodecProcess("test-encode");
        return frames;
    }

    @Test
    public void h264RoundTripKeepsThePictureWithAKeyFrameEveryTwoSeconds() {
        // 75 frames make five seconds.
        Frames encoded = encode(75);
        assertEquals(75, encoded.data.size());
        assertTrue(encoded.keys.get(0));
        long lastKey = 0;
        for (int i = 0; i < 75; i++) { // a key frame at least every 2 s: a frame late at most
            lastKey = encoded.keys.get(i) ? encoded.timeStamps.get(i) : lastKey;
            // 2000000 µs plus one frame, so at most 2066666 µs since the last key frame.
            assertTrue(encoded.timeStamps.get(i) - lastKey <= 2000000 + 66666);
        }
        Frames decoded = new Frames();
        HDVideoCodecNativeHelper codec = HDVideoCodecNativeHelper.getInstance();
        codec.newCodecProcess("test-decode", "", HDVideoCodecNativeHelper.HDVideoCodecType.HD_VIDEO_CODEC_TYPE_DECODE, decoded);
        for (int i = 0; i < 75; i++) {
            codec.pushData(encoded.data.get(i), encoded.timeStamps.get(i), "test-decode");
        }
        codec.delCodecProcess("test-decode");
        // One decoded picture per access unit, with the last within 3 of the source on average.
        assertEquals(75, decoded.data.size());
        assertTrue(meanDifference(i420(), decoded.data.get(74)) < 3);
    }

    @Test
    public void playDrawsTheRemotePictureAndRaisesTheFirstFrameEvent() throws Exception {
        List<String> firstFrames = Collections.synchronizedList(new ArrayList<>());
        // Collects the stream of every first-frame event.
        _module.setRoomStatusListener((room, stream, isVideo, isIn, event) -> {
            if (event == HDMediaModule.HDEvent.HDEvent_FirstVideoFrame) {
                firstFrames.add(stream);
            }
        });
        List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
        // 45 frames at 66666 µs and 150 audio frames at 20 ms both span about 3 s.
        Frames video = encode(45);
        List<byte[]> audio = HDTestSupport.opusTone(150);
        try (HDTestSupport.Peer alice = new HDTestSupport.Peer("alice", "")) {
            // bob is myId, so only alice gets a stream.
            _module.startVideoPlay("r1", new ArrayList<>(Arrays.asList("alice", "bob")), "bob");
            Thread.sleep(200); // the JOIN reaches the relay
            View view = new View();
            // Bound before sending, so alice's first frame already has a view.
            _module.bindViewToUserId("alice", view, 4 / 3f);
            send(alice, video, audio);
            float buffered = _module.getBufferTime("alice"); // seconds of audio, not bytes
            assertTrue(buffered > 0 && buffered <= _module._videoPlayLatency + 0.25f); // the buffer keeps about the play latency
            assertTrue(meanDifference(i420(), drawn(view.renderer)) < 3);
            // Exactly one first-frame event, for alice, over the whole stream.
            assertEquals(Collections.singletonList("alice"), firstFrames);
            assertTrue(_module.getCurrentVolumes("alice") > 0);
            assertEquals(440, HDTestSupport.frequency(new ArrayList<>(played)), 15);

            // The per-user stop drops alice's stream; the restart is bound to a new view, whose
            // renderer is checked.
            _module.stopVideoPlay("r1", "alice");
            assertFalse(_module._streamMap.containsKey("alice"));
            _module.startVideoPlay("r1", "alice", "bob");
            View again = new View();
            _module.bindViewToUserId("alice", again, 4 / 3f);
            send(alice, video, audio);
            assertTrue(meanDifference(i420(), drawn(again.renderer)) < 3);
            _module.stopVideoPlay();
            assertEquals(0, _module.getCurrentVolumes("alice"), 0);
        } finally {
            // The listener is cleared because the module outlives the test.
            _module.setRoomStatusListener(null);
        }
    }

    // whether the codec helper still holds a codec for the user
    private static boolean holds(Object codecHelper, String user) {
        // True when the helper's private _callbackMap has an entry under the user's name.
        return ReflectionHelpers.<Map<String, ?>>getField(codecHelper, "_callbackMap").containsKey(user);
    }

    @Test
    public void stoppingAStreamDeletesItsDecoders() {
        HDAudioCodecNativeHelper audio = HDAudioCodecNativeHelper.getInstance();
        HDVideoCodecNativeHelper video = HDVideoCodecNativeHelper.getInstance();
        _module.startVideoPlay("r1", "carol", "bob"); // no view bound to carol
        _module.stopVideoPlay("r1", "carol");
        // A per-user stop deletes both decoders, even with no view bound.
        assertFalse(holds(audio, "carol") || holds(video, "carol"));
        _module.startVideoPlay("r1", "carol", "bob");
        _module.stopVideoPlay();
        // Stopping all streams deletes them too.
        assertFalse(holds(audio, "carol") || holds(video, "carol"));
        _module.startVideoPlay("r1", "carol", "bob");
        _module.startAudioPlay("r1", "carol", "bob"); // audio alone now
        // Her video decoder is gone once her stream is audio only.
        assertFalse(holds(video, "carol"));
        _module.startVideoPlay("r1", new ArrayList<>(Arrays.asList("carol")), "bob");
        _module.startVideoPlay("r1", new ArrayList<>(), "bob"); // carol is left out
        // A list that leaves carol out deletes both of her decoders.
        assertFalse(holds(audio, "carol") || holds(video, "carol"));
        _module.startVideoPlay("r1", "carol", "bob");
        _module.startAudioPlay("r2", new ArrayList<>(), "bob"); // another room
        // Starting in another room deletes the r1 stream's decoders.
        assertFalse(holds(audio, "carol") || holds(video, "carol"));
    }

    // alice's stream in real time: an audio frame every 20 ms, a video frame every 66 ms
    private static void send(HDTestSupport.Peer alice, Frames video, List<byte[]> audio) throws Exception {
        // Audio frames go out every 20 ms with flags 1. Before each sleep, every video frame
        // stamped up to that audio frame's time goes too, so video frame 1 at 66666 follows audio
        // frame 4 at 80000.
        String room = HDTestSupport.room("r1");
        int sent = 0;
        for (int i = 0; i < audio.size(); i++) {
            alice.send(2, 1, i * 20000L, "alice", room, audio.get(i));
            while (sent < video.data.size() && video.timeStamps.get(sent) <= i * 20000L) {
                // Flags 1 marks a key frame.
                alice.send(3, video.keys.get(sent) ? 1 : 0, video.timeStamps.get(sent), "alice", room, video.data.get(sent));
                sent++;
            }
            Thread.sleep(20);
        }
    }
}
