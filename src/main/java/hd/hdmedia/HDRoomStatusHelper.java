/*
 * Singleton reporting room metrics through native code. startSendLoop starts the native metric
 * sender and schedules run(), which calls HDMediaModule.getAllStatus every 10 seconds;
 * stopSendLoop ends both. setStatusPoints builds one JSON point per metric and hands it to native
 * addPoint. drawFirstFrame tells the listener about a user's first video frame in the room set by
 * setRoom.
 */
package hd.hdmedia;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class HDRoomStatusHelper implements Runnable{

    private HDRoomStatusHelper() {
        System.loadLibrary("hdcodec");
        _roomStatusListener = null;
        _roomId = null;
        scheduler = Executors.newScheduledThreadPool(1);
    }

    private static final HDRoomStatusHelper _roomStatusHelper = new HDRoomStatusHelper();

    public static HDRoomStatusHelper getInstance() {
        return _roomStatusHelper;
    }

    public void setListener(HDMediaModule.HDRoomStatusListener roomStatusListener) {
        _roomStatusListener = roomStatusListener;
    }

    public void startSendLoop(String server) {
        if (scheduler.isShutdown()) {//stopSendLoop shut it down: a new room starts a new loop
            scheduler = Executors.newScheduledThreadPool(1);
        }
        // First run is immediate, then 10 s after each run finishes; calling this twice without
        // stopSendLoop schedules two loops.
        scheduler.scheduleWithFixedDelay(this, 0, 10, TimeUnit.SECONDS);
        startMetric(server);
    }

    public void stopSendLoop() {
        // Stops further runs; a run already in progress still completes.
        scheduler.shutdown();
        stopMetric();
    }

    /**
     * Builds {"uuid", "metric", "timestamp", "value", "tags": {"room_id", "my_user_id",
     * "play_user_id", "app_id"}} as a string for addPoint.
     */
    public void setStatusPoints(String metric, float value, String myUserId, String playUserId, String roomId, String appId) {
        JSONObject statusPoints = new JSONObject();
        JSONObject tagsJson = new JSONObject();

        String uuidString = HDUuidHelper.getInstance().getUuidString();
        Log.d("wz_statics-uuid", "uuid==" + uuidString);

        try {
            statusPoints.put("uuid", uuidString);
            statusPoints.put("metric", metric);
            // Milliseconds since the epoch, unlike the recorder's microsecond offsets.
            statusPoints.put("timestamp", System.currentTimeMillis());
            statusPoints.put("value", value);
            tagsJson.put("room_id", roomId);
            tagsJson.put("my_user_id", myUserId);
            tagsJson.put("play_user_id", playUserId);
            tagsJson.put("app_id", appId);
            statusPoints.put("tags", tagsJson);
        } catch (JSONException e) {
            Log.d("wz-errr0090009000900", e.toString());
        }

        // Sent even if a put failed, carrying only the keys added before the failure.
        addPoint(statusPoints.toString());
    }

    protected void setRoom(String room) {
        _roomId = room;
    }

    protected void drawFirstFrame(String userId) {
        if (_roomStatusListener != null) {
            // _roomId is null until setRoom has been called.
            _roomStatusListener.roomStatusChanged(_roomId,
                    userId, true, true,
                    HDMediaModule.HDEvent.HDEvent_FirstVideoFrame);
        }
    }

    private native void addPoint(String point);
    private native void startMetric(String server);
    private native void stopMetric();

    private HDMediaModule.HDRoomStatusListener _roomStatusListener;
    private String _roomId;
    private ScheduledExecutorService scheduler;

    @Override
    public void run() {
        HDMediaModule.getInstance().getAllStatus();
    }
};
