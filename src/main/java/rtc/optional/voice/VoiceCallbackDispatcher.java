/*
 * Posts each recorder, player and upload result to the main thread and delivers it there to the
 * current play or record listener. Listeners are read when the task runs, not when it is posted,
 * so release also drops results that were queued but have not yet run.
 */
package rtc.optional.voice;

import com.bytedance.ttgame.framework.module.network.AppExecutors;
import com.bytedance.ttgame.module.voice.api.IPlayVoiceListener;
import com.bytedance.ttgame.module.voice.api.IRecordVoiceListener;

import java.io.File;

/**
 * Hands recorder, player and repository results to the game's listeners on the main thread. Either
 * listener may be null; after release nothing more is delivered.
 */
public class VoiceCallbackDispatcher {
    /**
     * Volatile so the main thread sees the null that release writes from another thread.
     */
    private volatile IPlayVoiceListener playListener;
    private volatile IRecordVoiceListener recordListener;
    private final AppExecutors executors;

    public VoiceCallbackDispatcher(IPlayVoiceListener playListener, IRecordVoiceListener recordListener,
                                   AppExecutors executors) {
        this.playListener = playListener;
        this.recordListener = recordListener;
        this.executors = executors;
    }

    public void onPlayStart(String voiceId) {
        play(l -> l.onStart(voiceId));
    }

    public void onPlayComplete(String voiceId) {
        play(l -> l.onComplete(voiceId));
    }

    public void onPlayError(int code, String msg) {
        play(l -> l.onError(code, msg));
    }

    public void onVoiceDownloaded(String voiceId, File file) {
        play(l -> l.onDownloaded(voiceId, file));
    }

    public void onRecordStart() {
        record(IRecordVoiceListener::onStart);
    }

    public void onRecordTick(long millisUntilFinished) {
        record(l -> l.onTick(millisUntilFinished));
    }

    public void onRecordTickFinish() {
        record(IRecordVoiceListener::onTickFinish);
    }

    public void onRecordComplete(long duration) {
        record(l -> l.onComplete(duration));
    }

    public void onRecordError(int code, String msg) {
        record(l -> l.onError(code, msg));
    }

    public void onUploadSuccess(String voiceId) {
        record(l -> l.onUploadSuccess(voiceId));
    }

    /**
     * Clearing both fields is the whole shutdown; later calls still post tasks, which then find no
     * listener.
     */
    public void release() {
        playListener = null;
        recordListener = null;
    }

    /**
     * Lets the play and record helpers share one posting path for any listener method.
     */
    private interface Call<T> {
        void on(T listener);
    }

    private void play(Call<IPlayVoiceListener> call) {
        executors.mainThread().execute(() -> {
            // Read once, so a release between the check and the call cannot leave a null listener
            // to call.
            IPlayVoiceListener l = playListener;
            if (l != null) {
                call.on(l);
            }
        });
    }

    private void record(Call<IRecordVoiceListener> call) {
        executors.mainThread().execute(() -> {
            IRecordVoiceListener l = recordListener;
            if (l != null) {
                call.on(l);
            }
        });
    }
}
