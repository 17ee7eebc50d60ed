/*
 * Loads the native hdcodec library when the singleton is built and receives configuration as a
 * JSON string in onConfig. Each key that is present is copied into fields of the HDMediaModule and
 * HDVideoRecorder singletons; absent keys leave those fields unchanged. A JSONException stops
 * parsing at the failing key, leaving earlier keys applied, and logs the whole string.
 */
package hd.hdmedia;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class HDMediaConfigHelper {

    private HDMediaConfigHelper() {
        // Loading in the constructor means the native methods are bound before any caller reaches
        // getConfig through getInstance.
        System.loadLibrary("hdcodec");
    }

    private static final HDMediaConfigHelper _hdmediaConfigHelper = new HDMediaConfigHelper();

    public static HDMediaConfigHelper getInstance() {
        return _hdmediaConfigHelper;
    }

    public native void getConfig(String code);

    /**
     * Settings take effect only for objects that read them later; HDAudioPlayer reads the audio
     * latencies only when it creates an element.
     */
    public void onConfig(String config) {
        try {
            JSONObject configJson = new JSONObject(config);
            if (configJson.has("audioBitRate")) {
                HDMediaModule.getInstance()._audioBitRate = configJson.getInt("audioBitRate");
                Log.d("wz-config", "audioBitRate is=" + configJson.getInt("audioBitRate"));
            }

            if (configJson.has("videoRawWidth")) {
                // The videoRawWidth key is stored in videoRawHeight, and the videoRawHeight key
                // below in videoRawWidth.
                HDVideoRecorder.getInstance().videoRawHeight = configJson.getInt("videoRawWidth");
                Log.d("wz-config", "videoRawWidth is=" + configJson.getInt("videoRawWidth"));
            }

            if (configJson.has("videoRawHeight")) {
                HDVideoRecorder.getInstance().videoRawWidth = configJson.getInt("videoRawHeight");
                Log.d("wz-config", "videoRawHeight is=" + configJson.getInt("videoRawHeight"));
            }

            if (configJson.has("cutWidth")) {
                HDVideoRecorder.getInstance().outWidth = configJson.getInt("cutWidth");
                Log.d("wz-config", "cutWidth is=" + configJson.getInt("cutWidth"));
            }

            if (configJson.has("cutHeight")) {
                HDVideoRecorder.getInstance().outHeight = configJson.getInt("cutHeight");
                Log.d("wz-config", "cutHeight is=" + configJson.getInt("cutHeight"));
            }

            if (configJson.has("cutPosX")) {
                HDVideoRecorder.getInstance().xPos = configJson.getInt("cutPosX");
                Log.d("wz-config", "cutPosX is=" + configJson.getInt("cutPosX"));
            }

            if (configJson.has("cutPosY")) {
                HDVideoRecorder.getInstance().yPos = configJson.getInt("cutPosY");
                Log.d("wz-config", "cutPosY is=" + configJson.getInt("cutPosY"));
            }

            if (configJson.has("videoBitRate")) {
                HDMediaModule.getInstance()._videoBitRate = configJson.getInt("videoBitRate");
                Log.d("wz-config", "videoBitRate is=" + configJson.getInt("videoBitRate"));
            }

            // Latencies are seconds: HDAudioBuffer multiplies them by the sample rate, so 0.2 at
            // 16000 Hz becomes 6400 bytes.
            if (configJson.has("audioPlayLatency")) {
                HDMediaModule.getInstance()._audioPlayLatency = (float)configJson.getDouble("audioPlayLatency");
                Log.d("wz-config", "audioPlayLatency is=" + configJson.getDouble("audioPlayLatency"));
            }

            if (configJson.has("audioMaxLatency")) {
                HDMediaModule.getInstance()._audioMaxLatency = (float)configJson.getDouble("audioMaxLatency");
                Log.d("wz-config", "audioMaxLatency is=" + configJson.getDouble("audioMaxLatency"));
            }

            if (configJson.has("videoPlayLatency")) {
                HDMediaModule.getInstance()._videoPlayLatency = (float)configJson.getDouble("videoPlayLatency");
                Log.d("wz-config", "videoPlayLatency is=" + configJson.getDouble("videoPlayLatency"));
            }

            if (configJson.has("videoMaxLatency")) {
                HDMediaModule.getInstance()._videoMaxLatency = (float)configJson.getDouble("videoMaxLatency");
                Log.d("wz-config", "videoMaxLatency is=" + configJson.getDouble("videoMaxLatency"));
            }

        } catch (JSONException e) {
            Log.d("wz-config", "errconfig:" + config);
        }
    }
};
