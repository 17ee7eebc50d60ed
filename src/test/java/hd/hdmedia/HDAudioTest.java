/*
 * Tests the audio side of HDMediaModule under Robolectric. In the recording test, a shadowed
 * AudioRecord hears a tone, which is recorded, Opus-encoded and relayed to a Peer; the Peer's
 * packets are decoded here to check the pitch. In the playing test, packets a Peer sends are
 * played into ShadowAudioTrack, and the written pcm is measured the same way. The module is one
 * shared instance, so each test stops in finally what it started. setUp runs startServer, which
 * also sets the app id on the module, and a join needs a short sleep before packets for it are
 * sent.
 */
package hd.hdmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// the audio jobs: microphone -> Opus -> relay, and relay -> Opus -> AudioTrack
@RunWith(RobolectricTestRunner.class)
public class HDAudioTest {

    /**
     * The same singleton in every test, so streams, bit rate and latencies left by one test are
     * what the next one starts from.
     */
    private final HDMediaModule _module = HDMediaModule.getInstance();

    @Before
    public void setUp() throws Exception {
        HDTestSupport.startServer();
    }

    // a microphone that hears a tone, paced like a real one
    static void microphoneTone(double frequency) {
        // Held in an array so the anonymous source can advance it: each read carries on from the
        // last sample, which keeps the tone's phase unbroken across reads.
        long[] sample = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // size bytes are size / 2 samples at the 16 kHz that tone() uses, and they
                    // last size / 32 ms: a read of 640 bytes sleeps 20 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // An interrupt hands back no bytes instead of a late chunk.
                    return 0;
                }
                System.arraycopy(HDTestSupport.tone(frequency, 8000, sample[0], size / 2), 0, data, offset, size);
                sample[0] += size / 2;
                return size;
            }
        });
    }

    /**
     * Runs the packets through a fresh decoder under its own tag and returns the pcm chunks its
     * Collector got before the codec is deleted; the round trip below passes packets whose stamp
     * is left at 0.
     */
    static List<byte[]> decode(List<HDTestSupport.Packet> packets) {
        List<byte[]> pcm = new ArrayList<>();
        HDAudioCodecNativeHelper codec = HDAudioCodecNativeHelper.getInstance();
        codec.newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE, 16000, "test-decode", "",
                24000, new HDTestSupport.Collector(pcm), 0);
        for (HDTestSupport.Packet packet : packets) {
            codec.pushData(packet.payload, packet.timeStamp, "test-decode");
        }
        codec.delCodecProcess("test-decode");
        return pcm;
    }

    @Test
    public void recordSendsTheMicrophoneAsOpusToTheRoom() throws Exception {
        microphoneTone(440);
        String room = HDTestSupport.room("r1");
        try (HDTestSupport.Peer bob = new HDTestSupport.Peer("bob", room);
             HDTestSupport.Peer alice = new HDTestSupport.Peer("alice", room)) {
            _module.setAudioBitRate(32); // kbps
            // With no room the record is refused.
            assertFalse(_module.startAudioRecord(null, "alice"));
            assertTrue(_module.startAudioRecord("r1", "alice"));
            // Reads audio packets only, up to 50 of them; each read waits up to 3 s, so a silence
            // that long ends the list short.
            List<HDTestSupport.Packet> packets = bob.readAll(2, 50, 3000);
            assertEquals(50, packets.size());
            for (int i = 0; i < packets.size(); i++) {
                assertEquals("alice", packets.get(i).id);
                assertEquals(room, packets.get(i).room);
                assertEquals(0, packets.get(i).flags); // no video
            }
            // stamped by the recorder's clock, 20 ms a frame
            assertEquals(49 * 20000, packets.get(49).timeStamp - packets.get(0).timeStamp, 150000);
            assertEquals(440, HDTestSupport.frequency(decode(packets)), 15);
            assertNull(alice.read(2, 300)); // the relay does not send it back to alice
            _module.stopAudioRecord();
            // After the stop, in-flight packets get 300 ms, then they are drained with 100 ms
            // waits, so the read below shows that nothing more is sent.
            Thread.sleep(300);
            bob.readAll(2, 1000, 100);
            assertNull(bob.read(2, 500));
        } finally {
            _module.stopAudioRecord();
        }
    }

    @Test
    public void playTurnsRelayPacketsIntoSound() throws Exception {
        // Filled by the listener as the track is written, while the test reads it.
        List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
        // 100 frames of 20 ms: two seconds of tone.
        List<byte[]> packets = HDTestSupport.opusTone(100);
        // alice joins with an empty room; each packet she sends names its room instead.
        try (HDTestSupport.Peer alice = new HDTestSupport.Peer("alice", "")) {
            // The list form, with bob as myId, so only alice should get a stream.
            _module.startAudioPlay("r1", new ArrayList<>(Arrays.asList("alice", "bob")), "bob");
            Thread.sleep(200); // the JOIN reaches the relay
            assertFalse(_module._streamMap.containsKey("bob")); // myId is skipped
            // Paced: the first 20 frames, 400 ms of audio, land at once, and the other 80 follow
            // in real time.
            HDTestSupport.sendAudio(alice, packets, "r1", true);
            assertTrue(HDTestSupport.waitFor(2000, () -> _module.getCurrentVolumes("alice") > 0));
            assertTrue(_module.getBufferTime("alice") > 0);
            // the level of a sine of amplitude 8000 is its RMS: 8000 / sqrt(2) / 32768
            assertEquals(0.173, _module.getCurrentVolumes("alice"), 0.03);
            // The 80 paced frames take 1.6 s to arrive, so most of the tone has been played by
            // now.
            Thread.sleep(1500);
            assertEquals(440, HDTestSupport.frequency(new ArrayList<>(played)), 15);

            // The per-user stop removes alice's stream; the string form then starts her alone
            // again.
            _module.stopAudioPlay("r1", "alice", "bob");
            assertFalse(_module._streamMap.containsKey("alice"));
            _module.startAudioPlay("r1", "alice", "bob");
            HDTestSupport.sendAudio(alice, packets, "r1", true);
            assertTrue(HDTestSupport.waitFor(2000, () -> _module.getCurrentVolumes("alice") > 0));
            // The stop with no arguments clears every stream, after which alice's volume reads 0.
            _module.stopAudioPlay();
            assertEquals(0, _module.getCurrentVolumes("alice"), 0);
        } finally {
            _module.stopAudioPlay();
        }
    }

    @Test
    public void opusRoundTripKeepsTheToneAndStampsEachFrame() {
        List<byte[]> packets = new ArrayList<>();
        HDTestSupport.Collector encoded = new HDTestSupport.Collector(packets);
        HDAudioCodecNativeHelper codec = HDAudioCodecNativeHelper.getInstance();
        codec.newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_ENCODE, 16000, "test-trip", "",
                24000, encoded, 0);
        // Each chunk is stamped with the time of its first sample, at 62.5 µs a sample at 16 kHz,
        // so chunk 1 is at 31250. 20000 samples make 62 whole frames of 320; the last 160 samples
        // make no packet.
        for (int chunk = 0; chunk < 40; chunk++) { // chunks of 500 samples: frames of 320 straddle them
            codec.pushData(HDTestSupport.tone(440, 8000, chunk * 500L, 500), chunk * 500 * 62500L / 1000, "test-trip");
        }
        // A push to a tag with no codec must add no packet and must not throw.
        codec.pushData(new byte[640], 0, "no-such-codec");
        codec.delCodecProcess("test-trip");
        assertEquals(62, packets.size());
        List<HDTestSupport.Packet> wire = new ArrayList<>();
        for (int i = 0; i < packets.size(); i++) {
            // Each frame is stamped from where it starts, even inside a chunk: frame 2 starts at
            // sample 640, which is 140 samples into chunk 1, and 31250 + 140 × 62.5 = 40000.
            assertEquals(i * 20000L, (long) encoded.timeStamps.get(i));
            HDTestSupport.Packet packet = new HDTestSupport.Packet();
            packet.payload = packets.get(i);
            wire.add(packet);
        }
        // The packets carry stamp 0 here, and the decoded pitch must be within 10 Hz.
        assertEquals(440, HDTestSupport.frequency(decode(wire)), 10);
    }
}
