/*
 * Puts a PCM recorder and an audio player behind the VoiceEngine interface and builds both in the
 * constructor. Configs are pushed through setRecordConfig and setPlayConfig before the matching
 * start call, and recording checks the RECORD_AUDIO permission first. Event reports and download
 * requests are handed to the EventReporter and DownloadManager singletons.
 */
package rtc.optional.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.bytedance.ttgame.framework.module.util.PermissionUtil;

import java.io.File;

public class VoiceController implements VoiceEngine {

    private Context context;
    private RecordManager recorder;
    private AudioPlayer player;
    
    public VoiceController(Context context) {
        this.context = context;
        recorder = new PcmRecordManager();
        player = new AudioPlayerManager(context);
    }

    public void setRecordConfig(RecorderConfig config) {
        if (recorder != null) {
            recorder.setConfig(config);
        }
    }

    public void setPlayConfig(PlaybackConfig config) {
        if (player != null) {
            player.setConfig(config);
        }
    }


    @Override
    public void startRecording() {
        // Without the permission nothing is recorded, and a permission request is raised instead.
        // That request casts the context to Activity, and nothing restarts recording once the
        // permission is granted.
        boolean granted = PermissionUtil.hasPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO});
        if (granted) {
            if (recorder == null) {
                 recorder = new PcmRecordManager();
            }
            recorder.start();
        } else {
            /** 申请麦克风权限*/
            AudioUtils.requestPermissions((Activity)context);
        }
    }

    @Override
    public boolean isRecording() {
        if (recorder != null) {
            return recorder.isRecording();
        }
        return false;
    }

    /**
     * A true interrupt cancels the take and false stops it. The manager's cancelRecording and
     * stopRecording map onto these two calls.
     */
    @Override
    public void finishRecording(boolean interrupt) {
        if (recorder != null) {
            if (interrupt) {
                recorder.cancel();
            } else {
                recorder.stop();
            }
        }
    }

    @Override
    public void playFile(File file) {
        if (player == null) {
            player = new AudioPlayerManager(context);
        } else {
            player.play(file);
        }
    }

    @Override
    public void stopPlaying() {
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void reportEvent(VoiceEvent event) {
        EventReporter.getInstance().report(event);
    }

    @Override
    public void dispatchRequest(DownloadTask request) {
        if (request.getDownloadListener() != null) {
            // Requests with a download listener go through download. All others are submitted
            // without a listener.
            DownloadManager.getInstance().download(request, request.getDownloadListener());
        } else {
            DownloadManager.getInstance().submit(request);
        }
    }

    /**
     * Calls stop rather than release on both objects, so they stay in place for later recording
     * and playback.
     */
    @Override
    public void stopAll() {
        if (recorder != null) {
            recorder.stop();
        }
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void release() {
        if (recorder != null) {
            recorder.release();
        }
        if (player != null) {
            player.release();
        }
    }
}
