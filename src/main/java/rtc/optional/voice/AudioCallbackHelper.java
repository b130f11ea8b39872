/*
 * Wraps the game's AudioCallback so that every callback runs on the main thread. Calls already
 * made on the main looper run at once, and calls from other threads are posted to a shared
 * main-looper Handler. After release() drops the wrapped callback, new calls do nothing.
 */
package rtc.optional.voice;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.ttgame.module.rtc.api.AudioCallback;

/**
 * Hands the engine's results to the game's AudioCallback on the main thread, until release().
 */
public class AudioCallbackHelper implements AudioCallback {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile AudioCallback callback;

    public AudioCallbackHelper(AudioCallback callback) {
        this.callback = callback;
    }

    public void release() {
        callback = null;
    }

    private void deliver(final CallbackTask task) {
        // Read once, so a task that is already posted still reaches this callback even if
        // release() runs before the task does.
        final AudioCallback target = callback;
        if (target == null) {
            return;
        }
        // Runs inline when already on the main thread; otherwise the task is posted and runs
        // later, in order with other posted work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run(target);
        } else {
            MAIN.post(() -> task.run(target));
        }
    }

    private interface CallbackTask {
        void run(AudioCallback target);
    }

    @Override
    public void onJoinRoomSuccess(String room, String uid, int elapsed) {
        deliver(c -> c.onJoinRoomSuccess(room, uid, elapsed));
    }

    @Override
    public void onError(int code, String message) {
        deliver(c -> c.onError(code, message));
    }

    @Override
    public void onNetworkQuality(String uid, int txQuality, int rxQuality) {
        deliver(c -> c.onNetworkQuality(uid, txQuality, rxQuality));
    }

    @Override
    public void onVolumeIndication(NamedValue[] speakers, int totalVolume) {
        deliver(c -> c.onVolumeIndication(speakers, totalVolume));
    }

    @Override
    public void onUserJoined(String uid, int elapsed) {
        deliver(c -> c.onUserJoined(uid, elapsed));
    }

    @Override
    public void onUserOffline(String uid, int reason) {
        deliver(c -> c.onUserOffline(uid, reason));
    }

    @Override
    public void onUserMuteAudio(String uid, boolean muted) {
        deliver(c -> c.onUserMuteAudio(uid, muted));
    }

    @Override
    public void onConnectionLost() {
        deliver(c -> c.onConnectionLost());
    }
}
