/*
 * Brings up the local server once per JVM, names rooms the way the module's rooms are named, and
 * plays the far side of the relay through Peer, a socket that writes and reads the relay's
 * length-prefixed packets. tone() and frequency() make and measure 16 kHz 16-bit pcm, while
 * opusTone() and Collector use the SDK's own audio codec helper to make or keep Opus packets.
 * startServer must run before a Peer connects, and it sets the app id on the module.
 */
package hd.hdmedia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// starts the stand-in server once for every test class, and plays the other side of the relay on a socket
class HDTestSupport {

    /**
     * The app id every test uses; room names and the metrics tags derive from it.
     */
    static final String APP = "demo";

    /**
     * Synchronized, so concurrent callers start the server at most once. It is started only when
     * port 7000 or 7001 is closed, and the app id is set on every call either way.
     */
    static synchronized void startServer() throws Exception {
        if (!portOpen(7000) || !portOpen(7001)) {
            // Runs stubs/HDServer.java as a single-file source program on the test's own JVM, with
            // its output mixed into the test's.
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HDServer.java")
                    .inheritIO().start();
            // The hook ends the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Waits up to 30 s for both ports to accept connections.
            waitFor(30000, () -> portOpen(7000) && portOpen(7001));
        }
        // The config test relies on this call to apply the served config.
        HDMediaModule.getInstance().setAppId(APP);
    }

    static String room(String room) {
        // The room name on the wire: the hex AES code of the app id, an underscore, then the short
        // name.
        return HDSecret.getAesCode(APP) + "_" + room;
    }

    /**
     * A port counts as open when a connection to it succeeds; the socket is closed at once.
     */
    private static boolean portOpen(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Polls every 20 ms. The condition is checked at least once, and false comes back only after a
     * failed check past the deadline, so a condition that turns true in time returns true.
     */
    static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static String httpGet(String path) throws IOException {
        // Port 7001 answers the HTTP queries; an error status surfaces as the IOException that
        // getInputStream throws.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:7001" + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // 16-bit mono pcm of a tone, from sample `start` on
    static byte[] tone(double frequency, int amplitude, long start, int samples) {
        // Writes little-endian 16-bit samples. The phase comes from the absolute index start + i
        // over 16000, so chunks made with consecutive starts join without a jump.
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int value = (int) (amplitude * Math.sin(2 * Math.PI * frequency * (start + i) / 16000));
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    // the frequency of 16 kHz pcm, by its zero crossings, over its loud stretches only
    static double frequency(List<byte[]> chunks) {
        // Chunks quieter than 0.05 are skipped whole. Within each loud chunk, sign changes are
        // counted with zero taken as positive, and none are counted across chunk edges. Two
        // crossings make one cycle: 880 crossings over 16000 samples give 880 × 16000 / 2 / 16000
        // = 440 Hz. With no loud chunk the result is 0.
        long crossings = 0;
        long samples = 0;
        for (byte[] pcm : chunks) {
            if (HDAudioElement.getVolume(pcm, pcm.length) < 0.05) {
                continue;
            }
            short last = 0;
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                short sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                if (i > 0 && (last < 0) != (sample < 0)) {
                    crossings++;
                }
                last = sample;
            }
            samples += pcm.length / 2;
        }
        return samples == 0 ? 0 : crossings * 16000.0 / 2 / samples;
    }

    // Opus packets of a 440 Hz tone, made by the SDK's own encoder
    static List<byte[]> opusTone(int frames) {
        // frames × 320 samples, 20 ms each at 16 kHz, are pushed in one call at stamp 0; the list
        // holds what the encoder handed back before it was deleted.
        List<byte[]> packets = new ArrayList<>();
        HDAudioCodecNativeHelper codec = HDAudioCodecNativeHelper.getInstance();
        codec.newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_ENCODE, 16000, "test-tone", "",
                24000, new Collector(packets), 0);
        codec.pushData(tone(440, 8000, 0, frames * 320), 0, "test-tone");
        codec.delCodecProcess("test-tone");
        return packets;
    }

    // Opus packets as alice into a room, stamped 20 ms apart; paced: after the first 20, one every 20 ms
    static void sendAudio(Peer alice, List<byte[]> packets, String room, boolean paced) throws Exception {
        // Sends type 2 packets with flags 0 and stamps 20000 µs apart, addressed to the room's
        // full name.
        for (int i = 0; i < packets.size(); i++) {
            alice.send(2, 0, i * 20000L, "alice", room(room), packets.get(i));
            Thread.sleep(paced && i >= 20 ? 20 : 0);
        }
    }

    // keeps what a codec hands back
    static class Collector implements HDAudioCodecNativeHelper.audioCodecNativeCallback {
        /**
         * data is the caller's list, and timeStamps runs parallel to it; both callbacks fill them
         * alike, so one Collector serves either encoding or decoding.
         */
        final List<byte[]> data;
        final List<Long> timeStamps = new ArrayList<>();

        Collector(List<byte[]> data) {
            this.data = data;
        }

        @Override
        public void audioNativeEncodeCallback(byte[] bytes, long timeStamp, String tag) {
            data.add(bytes);
            timeStamps.add(timeStamp);
        }

        @Override
        public void audioNativeDecodeCallback(byte[] bytes, long timeStamp, String tag) {
            data.add(bytes);
            timeStamps.add(timeStamp);
        }
    }

    /**
     * One relay packet, with its fields in wire order.
     */
    static class Packet {
        int type;
        int flags;
        long timeStamp;
        String id;
        String room;
        byte[] payload;
    }

    // one connection to the relay, speaking its wire format
    static class Peer implements AutoCloseable {
        /**
         * One socket to the relay on port 7000; the constructor joins at once with a type 1 packet
         * that has no payload.
         */
        private final Socket _socket;
        private final DataInputStream _in;
        private final DataOutputStream _out;

        Peer(String id, String room) throws Exception {
            _socket = new Socket("127.0.0.1", 7000);
            _in = new DataInputStream(_socket.getInputStream());
            _out = new DataOutputStream(_socket.getOutputStream());
            send(1, 0, 0, id, room, new byte[0]);
            Thread.sleep(100); // the JOIN reaches the relay
        }

        /**
         * Synchronized, so packets from two threads do not interleave. The big-endian length
         * counts what follows it: 12 fixed bytes (type, flags, the 8-byte stamp and the two
         * one-byte lengths) plus id, room and payload. For example, bob in a 6-byte room with a
         * 40-byte payload sends 12 + 3 + 6 + 40 = 61.
         */
        synchronized void send(int type, int flags, long timeStamp, String id, String room, byte[] payload) throws IOException {
            byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
            byte[] roomBytes = room.getBytes(StandardCharsets.UTF_8);
            _out.writeInt(12 + idBytes.length + roomBytes.length + payload.length);
            _out.writeByte(type);
            _out.writeByte(flags);
            _out.writeLong(timeStamp);
            _out.writeByte(idBytes.length);
            _out.write(idBytes);
            _out.writeByte(roomBytes.length);
            _out.write(roomBytes);
            _out.write(payload);
            _out.flush();
        }

        // the next packet of that type (0: any), or null when none comes within millis
        Packet read(int type, int millis) throws IOException {
            // millis is one window for the whole call, and a packet of another type is read in
            // full and dropped, which keeps the stream aligned on packet starts.
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                // The timeout is reset to what is left of the window, with a floor of 1 ms, since
                // 0 would mean waiting forever.
                _socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                try {
                    byte[] raw = new byte[_in.readInt()];
                    _in.readFully(raw);
                    Packet packet = new Packet();
                    packet.type = raw[0];
                    packet.flags = raw[1];
                    // The stamp is big-endian, as writeLong wrote it.
                    packet.timeStamp = java.nio.ByteBuffer.wrap(raw, 2, 8).getLong();
                    // Lengths are unsigned bytes; the room length follows the id, and the payload
                    // is the rest.
                    int idLen = raw[10] & 0xff;
                    packet.id = new String(raw, 11, idLen, StandardCharsets.UTF_8);
                    int roomLen = raw[11 + idLen] & 0xff;
                    packet.room = new String(raw, 12 + idLen, roomLen, StandardCharsets.UTF_8);
                    packet.payload = java.util.Arrays.copyOfRange(raw, 12 + idLen + roomLen, raw.length);
                    if (packet.type == type || type == 0) {
                        return packet;
                    }
                } catch (SocketTimeoutException e) {
                    // The window ran out while waiting for data.
                    return null;
                }
            }
            return null;
        }

        /**
         * millis bounds each read, not the whole call, so the list ends at count packets or at the
         * first gap that long.
         */
        List<Packet> readAll(int type, int count, int millis) throws IOException {
            List<Packet> packets = new ArrayList<>();
            Packet packet;
            while (packets.size() < count && (packet = read(type, millis)) != null) {
                packets.add(packet);
            }
            return packets;
        }

        @Override
        public void close() throws IOException {
            _socket.close();
        }
    }
}
