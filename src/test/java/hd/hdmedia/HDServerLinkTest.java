/*
 * Checks HDMediaModule against the local servers that startServer brings up. The config that
 * setAppId fetches lands in the module and the video recorder, and a request that gets no config
 * leaves the settings alone. The status loop posts points that can be read back over HTTP, and the
 * relay delivers only the packets of the room a stream was last started in. Every test goes
 * through setUp, so the app id is set again each time.
 */
package hd.hdmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

// the config server, the metrics server and the relay, through the stand-in server
@RunWith(RobolectricTestRunner.class)
public class HDServerLinkTest {

    @Before
    public void setUp() throws Exception {
        HDTestSupport.startServer();
    }

    @Test
    public void setAppIdAppliesTheServedConfig() throws Exception {
        // The same file the server hands out, read relative to the working directory, so the tests
        // must run from the folder that holds stubs/.
        JSONObject config = new JSONObject(Files.readString(Path.of("stubs/config.json")));
        HDMediaModule module = HDMediaModule.getInstance();
        HDVideoRecorder recorder = HDVideoRecorder.getInstance();
        assertEquals(config.getInt("audioBitRate"), module._audioBitRate);
        assertEquals(config.getInt("videoBitRate"), module._videoBitRate);
        assertEquals(config.getDouble("audioPlayLatency"), module._audioPlayLatency, 1e-6);
        assertEquals(config.getDouble("audioMaxLatency"), module._audioMaxLatency, 1e-6);
        assertEquals(config.getDouble("videoPlayLatency"), module._videoPlayLatency, 1e-6);
        assertEquals(config.getDouble("videoMaxLatency"), module._videoMaxLatency, 1e-6);
        // The cut size goes to the recorder singleton, not to the module.
        assertEquals(config.getInt("cutWidth"), recorder.outWidth);
        assertEquals(config.getInt("cutHeight"), recorder.outHeight);
    }

    @Test
    public void noConfigServedKeepsTheSettings() {
        HDMediaModule module = HDMediaModule.getInstance();
        int audioBitRate = module._audioBitRate;
        float videoPlayLatency = module._videoPlayLatency;
        // No config comes back for this id, so none of the fields may change.
        HDMediaConfigHelper.getInstance().getConfig("");
        assertEquals(audioBitRate, module._audioBitRate);
        assertEquals(videoPlayLatency, module._videoPlayLatency, 0);
    }

    @Test
    public void statusPointsReachTheMetricsServer() throws Exception {
        HDMediaModule module = HDMediaModule.getInstance();
        // A stream for carol gives the loop something to report, tagged with dave as the local
        // user.
        module.startAudioPlay("metrics", new ArrayList<>(Arrays.asList("carol")), "dave");
        HDRoomStatusHelper.getInstance().stopSendLoop(); // the loop restarts, as when leaving a room and joining another
        HDRoomStatusHelper.getInstance().startSendLoop("127.0.0.1");
        try {
            // The loop posts on its own schedule, so this waits up to 12 s for carol's first
            // point.
            assertTrue(HDTestSupport.waitFor(12000, () -> pointOf("carol") != null));
            JSONObject point = pointOf("carol");
            assertFalse(point.getString("uuid").isEmpty());
            JSONObject tags = point.getJSONObject("tags");
            assertEquals("dave", tags.getString("my_user_id"));
            assertEquals(HDTestSupport.room("metrics"), tags.getString("room_id"));
            assertEquals(HDTestSupport.APP, tags.getString("app_id"));
        } finally {
            module.stopAudioPlay();
        }
    }

    /**
     * Returns the first audioBufferTime point whose play_user_id tag is the user, or null; checked
     * exceptions are wrapped because waitFor's BooleanSupplier cannot throw them.
     */
    private static JSONObject pointOf(String user) {
        try {
            JSONArray points = new JSONArray(HDTestSupport.httpGet("/api/query?m=media.audioBufferTime"));
            for (int i = 0; i < points.length(); i++) {
                if (points.getJSONObject(i).getJSONObject("tags").getString("play_user_id").equals(user)) {
                    return points.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void relayDeliversTheRoomsPacketsOnly() throws Exception {
        HDMediaModule module = HDMediaModule.getInstance();
        java.util.List<byte[]> packets = HDTestSupport.opusTone(10);
        try (HDTestSupport.Peer alice = new HDTestSupport.Peer("alice", "")) {
            module.startAudioPlay("r1", "alice", "bob");
            Thread.sleep(200); // the JOIN reaches the relay
            // Unpaced: all ten packets go out at once.
            HDTestSupport.sendAudio(alice, packets, "r1", false);
            assertTrue(HDTestSupport.waitFor(3000, () -> module.getBufferTime("alice") > 0));
            Thread.sleep(300); // the rest of them land before the room changes
            // After the move to r2, alice's buffer must stay empty for a second while r1 packets
            // are sent, which needs both that r1 packets stop arriving and that the move clears
            // what r1 had buffered.
            module.startAudioPlay("r2", "alice", "bob");
            Thread.sleep(200);
            HDTestSupport.sendAudio(alice, packets, "r1", false);
            assertFalse(HDTestSupport.waitFor(1000, () -> module.getBufferTime("alice") > 0));
            HDTestSupport.sendAudio(alice, packets, "r2", false);
            assertTrue(HDTestSupport.waitFor(3000, () -> module.getBufferTime("alice") > 0));
        } finally {
            module.stopAudioPlay();
        }
    }
}
