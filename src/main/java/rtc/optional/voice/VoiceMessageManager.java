/*
 * Coordinates playback and recording of voice messages for a host. Play requests use the local
 * file when it is cached and otherwise fetch it through the cloud repository. A finished recording
 * is uploaded and then copied locally under the server id. currentVoiceId and recordingVoiceId
 * mark the latest requests, and callbacks compare their own id with these before reporting, so
 * results of superseded requests are dropped. At most one fetch and one upload are observed at a
 * time, each observer detaching after its first non-loading value. Outcomes go out through
 * VoiceCallbackDispatcher.
 */
package rtc.optional.voice;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bytedance.ttgame.core.ISdkEngineService;
import com.bytedance.ttgame.core.SdkEngine;
import com.bytedance.ttgame.framework.module.network.AppExecutors;
import com.bytedance.ttgame.framework.module.network.Resource;
import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.location.api.ILocationService;
import com.bytedance.ttgame.module.voice.api.VoiceErrorConstants;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class VoiceMessageManager {
    private static final String TAG = "{VoiceMessage}";

    private VoiceController controller;
    private CloudVoiceRepository cloudRepository;
    private LocalVoiceRepository localRepository;
    /**
     * Source of the config and of the activity state. An inactive host gets the default play mode
     * and an empty store root for recording.
     */
    private VoiceMessageListener host;
    private VoiceCallbackDispatcher listener;

    /**
     * Id of the latest play request. It is volatile so callback threads see the latest write.
     */
    private volatile String currentVoiceId;
    /**
     * Id of the latest recording. Record and upload callbacks check it so that stale ones are
     * ignored.
     */
    private volatile String recordingVoiceId;

    /**
     * An empty list means no queue. It is the caller's list itself, not a copy.
     */
    private List<String> playQueue = Collections.emptyList();
    /**
     * Index in playQueue of the voice now playing.
     */
    private int queueIndex;

    private LiveData<Resource<File>> fileSource;
    /**
     * Null when no fetch is being observed. playVoice relies on this before it removes the
     * observer.
     */
    private FileObserver fileObserver;

    private LiveData<Resource<String>> textSource;
    /**
     * Null when no upload is being observed, with the same rule as fileObserver.
     */
    private TextObserver textObserver;

    /**
     * Both repositories use the store path from the host config, and all three helpers share one
     * AppExecutors instance.
     */
    public VoiceMessageManager(Activity context, VoiceMessageListener host) {
        controller = new VoiceController(context);

        this.host = host;
        VoiceMessageConfig vmConfig = host.getConfig();
        localRepository = new LocalVoiceRepository(vmConfig,AppExecutors.getInstance());
        cloudRepository = new CloudVoiceRepository(this,context, vmConfig.getVoiceStorePath(),AppExecutors.getInstance());
        listener = new VoiceCallbackDispatcher(vmConfig.getPlayVoiceListener(), vmConfig.getRecordVoiceListener(),AppExecutors.getInstance());
    }

    /**
     * 播放语音消息
     * @param voiceId
     */
    public void playVoice(String voiceId) {
        // Set first so that callbacks from any earlier play stop matching and are ignored.
        currentVoiceId = voiceId;
        // Stops the current playback before the cache check, so the old voice ends even while the
        // new one downloads.
        controller.stopPlaying();
        if (localRepository.isCached(voiceId)) {
            Timber.tag(TAG).v("current voiceId is cache.");
            playFile(localRepository.getCachedFile(voiceId));
        } else {
            // Only the newest fetch is observed. The old observer is removed from its own source
            // before the new fetch replaces it, so a still-pending older fetch is no longer observed.
            if (fileObserver != null) {
                fileSource.removeObserver(fileObserver);
            }
            fileSource = cloudRepository.fetchVoiceFile(voiceId);
            fileObserver = new FileObserver(voiceId);
            fileSource.observeForever(fileObserver);
        }
    }

    /**
     * Replaces any previous queue and starts at index 0. An empty list throws from get(0), so
     * callers pass at least one id.
     */
    public void playQueue(List<String> unplayedVoiceIds) {
        playQueue = unplayedVoiceIds;
        queueIndex = 0;
        playVoice(playQueue.get(queueIndex));
    }

    /**
     * 播放语音文件
     * @param voiceFile
     */
    private void playFile(File voiceFile){
        Timber.tag(TAG).v("perfrom play vocie, id: %s, file: %s.", currentVoiceId, voiceFile.getAbsolutePath());
        // The callback captures the id current at this moment. Its events are dropped once another
        // play replaces currentVoiceId.
        PlaybackCallback playListener = new PlaybackCallback(currentVoiceId);
        int playMode;
        // Only an active host's configured play mode is used. Otherwise the stream type falls back
        // to PLAY_MODE_DEFAULT.
        if (host.isActive()) {
            playMode = host.getConfig().getPlayMode();
        } else {
            playMode = VoiceMessageConfig.PLAY_MODE_DEFAULT;
        }

        PlaybackConfig playConfig = new PlaybackConfigBuilderImpl()
                .setStreamType(playMode)
                .setListener(playListener)
                .build();
        controller.setPlayConfig(playConfig);
        controller.playFile(voiceFile);
    }

    /**
     * 手动停止语音播放
     */
    public void stopPlaying() {
        controller.stopPlaying();
        // Clearing the queue and the id keeps a pending completion from advancing and makes a
        // running fetch's result be ignored.
        resetQueue();
        currentVoiceId = null;
    }

    /**
     * 开始 语音消息录制
     * <p>
     */
    public void startRecording() {
        // A second start while recording is ignored and keeps the existing recordingVoiceId.
        if (controller.isRecording()) {
            Timber.tag(TAG).w("current is recording.");
            return;
        }

        // A fresh id per take names the output file and tags this take's callbacks.
        recordingVoiceId = VoiceFileUtils.newVoiceId();
        String bundleRoot;
        if (host.isActive()) {
            bundleRoot = host.getConfig().getVoiceStorePath();
        } else {
            // An inactive host records under a voice directory derived from an empty root.
            bundleRoot = "";
        }
        RecordCallback recordCallback = new RecordCallback(recordingVoiceId);

        RecorderConfigBuilder recordBuilder = new PcmRecordConfigBuilder()
                .setOutputDir(VoiceFileUtils.getVoiceDir(bundleRoot))
                .setFileName(VoiceFileUtils.getFileName(recordingVoiceId))
                .setListener(recordCallback);
        controller.setRecordConfig(recordBuilder.build());
        controller.startRecording();
    }

    /**
     * 完成 语音消息录制
     * <p>
     */
    public void stopRecording() {
        controller.finishRecording(false);
    }

    public void cancelRecording() {
        controller.finishRecording(true);
    }

    /**
     * Releases the controller, the dispatcher and the cloud repository. Both ids are cleared, so
     * late callbacks match nothing.
     */
    public void release() {
        controller.release();
        listener.release();
        cloudRepository.release();
        currentVoiceId = null;
        recordingVoiceId = null;
    }

    /**
     * Reports completion, then moves to the next queued id. For example, with three ids,
     * completion of index 2 makes queueIndex 3, which resets the queue. With no queue, only the
     * report happens.
     */
    private void onVoiceCompleted(String voiceId) {
        listener.onPlayComplete(voiceId);
        if (!playQueue.isEmpty()) {
            queueIndex++;
            if (queueIndex < playQueue.size()) {
                playVoice(playQueue.get(queueIndex));
            } else {
                resetQueue();
            }
        }
    }

    private void resetQueue() {
        playQueue = Collections.emptyList();
        queueIndex = 0;
    }

    /**
     * Runs after a matching record completion. It reports the duration, then replaces any observed
     * upload with one for the current recordingVoiceId.
     */
    private void uploadRecording(long duration) {
        if (listener != null) {
            listener.onRecordComplete(duration);
        }

        String voiceId = recordingVoiceId;
        if (textObserver != null) {
            textSource.removeObserver(textObserver);
        }
        textSource = cloudRepository.uploadVoice(voiceId);
        textObserver = new TextObserver(voiceId);
        textSource.observeForever(textObserver);
    }

    /**
     * Forwards playback events only while its voiceId is still current. onStop is only logged.
     */
    class PlaybackCallback implements PlaybackListener {

        private String voiceId;

        public PlaybackCallback(String voiceId) {
            this.voiceId = voiceId;
        }

        @Override
        public void onStart() {
            if (!TextUtils.equals(currentVoiceId, voiceId)) {
                return;
            }

            if (listener != null) {
                Timber.tag(TAG).d("voice play onStart.");
                listener.onPlayStart(voiceId);
            }
        }

        @Override
        public void onStop() {
            Timber.tag(TAG).d("voice play onStop.");
        }

        @Override
        public void onError(int error) {
            if (!TextUtils.equals(currentVoiceId, voiceId)) {
                return;
            }

            if (listener != null) {
                Timber.tag(TAG).d("voice play onError, code:%d.", error);
                listener.onPlayError(VoiceErrorConstants.ERROR_PLAYING, "play voice has error, error: "
                        + error);
            }
        }

        @Override
        public void onComplete() {
            if (!TextUtils.equals(currentVoiceId, voiceId)) {
                return;
            }
            if (listener != null) {
                Timber.tag(TAG).d("voice play onComplete.");
                onVoiceCompleted(voiceId);
            }
        }
    }

    /**
     * Forwards one take's recorder events while recordingVoiceId still matches. A too-short
     * recording gets its own error constant, and other codes get the generic recording error.
     * Completion starts the upload, and cancel is only logged.
     */
    class RecordCallback implements RecordListener {

        private String voiceId;

        public RecordCallback(String voiceId) {
            this.voiceId = voiceId;
        }

        @Override
        public void onStart() {
            if (!TextUtils.equals(recordingVoiceId, voiceId)) {
                return;
            }

            if (listener != null) {
                Timber.tag(TAG).d("record start.");
                listener.onRecordStart();
            }
        }

        @Override
        public void onCancel() {
            Timber.tag(TAG).d("record cancel.");
        }

        @Override
        public void onError(int error) {
            if (!TextUtils.equals(recordingVoiceId, voiceId)) {
                return;
            }

            if (listener != null) {
                Timber.tag(TAG).d("reord voice onError, code:%d.", error);
                if (error == PcmRecordManager.ERROR_TOO_SHORT) {
                    listener.onRecordError(VoiceErrorConstants.ERROR_RECORD_TOO_SHORT, "recording too short.");
                } else {
                    listener.onRecordError(VoiceErrorConstants.ERROR_RECORDING, "recording has error, code:" + error);
                }
            }

        }

        @Override
        public void onTick(long millis) {
            if (!TextUtils.equals(recordingVoiceId, voiceId)) {
                return;
            }

            if (listener != null) {
                Timber.tag(TAG).d("record voice onTick, time: %d.", millis);
                listener.onRecordTick(millis);
            }
        }

        @Override
        public void onTimeout() {
            if (!TextUtils.equals(recordingVoiceId, voiceId)) {
                return;
            }
            if (listener != null) {
                Timber.tag(TAG).d("record voice onTickFinish.");
                listener.onRecordTickFinish();
            }
        }

        @Override
        public void onComplete(File voiceFile, long duration) {
            if (!TextUtils.equals(recordingVoiceId, voiceId)) {
                return;
            }
            Timber.tag(TAG).d("record complete, duration: %d.", duration);
            uploadRecording(duration);
        }

    }

    /**
     * Observes one fetch result and ignores LOADING. The first terminal value reports an error, or
     * reports the downloaded file and plays it, but only while this id is current. The observer
     * then detaches either way.
     */
    class FileObserver implements Observer<Resource<File>> {

        private String voiceId;

        public FileObserver(String voiceId) {
            this.voiceId = voiceId;
        }

        @Override
        public void onChanged(@Nullable Resource<File> voiceFileResource) {
            onFileLoaded(voiceFileResource);
        }

        public void onFileLoaded(@Nullable Resource<File> voiceFileResource) {
            if (voiceFileResource.status == Resource.Status.LOADING) {
                return;
            }

            if (TextUtils.equals(currentVoiceId, voiceId) && listener != null) {
                if (voiceFileResource.status == Resource.Status.ERROR) {
                    listener.onPlayError(VoiceErrorConstants.ERROR_DOWNLOAD_FAIL, voiceFileResource.message);
                } else if (voiceFileResource.status == Resource.Status.SUCCESS) {
                    listener.onVoiceDownloaded(voiceId, voiceFileResource.data);
                    playFile(voiceFileResource.data);
                }
            }
            // Detaches even when the id was superseded. Clearing fileObserver stops playVoice from
            // removing it again.
            fileSource.removeObserver(this);
            fileObserver = null;
        }
    }

    /**
     * On an upload error, the local recording is deleted and an upload error is reported. On
     * success, copying the recording under the server id is queued on disk IO, so it may still be
     * running when onUploadSuccess receives that id.
     */
    class TextObserver implements Observer<Resource<String>> {

        private String voiceId;

        public TextObserver(String voiceId) {
            this.voiceId = voiceId;
        }

        @Override
        public void onChanged(@Nullable Resource<String> stringResource) {
            onTextLoaded(stringResource);
        }

        public void onTextLoaded(@Nullable Resource<String> stringResource) {
            if (stringResource.status == Resource.Status.LOADING) {
                return;
            }

            if (TextUtils.equals(recordingVoiceId, voiceId) && listener != null) {
                if (stringResource.status == Resource.Status.ERROR) {
                    localRepository.deleteVoice(voiceId);
                    listener.onRecordError(VoiceErrorConstants.ERROR_UPLOAD_FAIL, stringResource.message);
                } else if (stringResource.status == Resource.Status.SUCCESS) {
                    localRepository.copyVoice(voiceId, stringResource.data);
                    listener.onUploadSuccess(stringResource.data);
                }
            }
            textSource.removeObserver(this);
            textObserver = null;
        }
    }

    /**
     * The SDK engine's language, sent as language_code with each uploaded voice.
     */
    public String getLanguage() {
        final ISdkEngineService service = SdkEngine.getInstance().getComponent(ISdkEngineService.class);
        return service.getLanguage();
    }

    /**
     * 优先使用定位服务的国家码，否则使用系统默认地区
     * @param context
     * @return
     */
    public String getRegionCode(Context context) {
        ILocationService locationService = ServiceManager.get().getService(ILocationService.class);
        // Logs which lookup failed before falling back. The result is sent as region_code with
        // each uploaded voice.
        if (locationService == null || locationService.getLocationInfo(context) == null) {
            Timber.tag("Gsdk_Voice").e("locationService is null:" + (locationService == null));
            if (locationService != null) {
                Timber.tag("Gsdk_Voice").e("locationService.getLocationInfo(mContext) == null:" + (
                        locationService.getLocationInfo(context) == null));
            }
            return Locale.getDefault().getCountry();
        } else {
            return locationService.getLocationInfo(context).getCountryCode();
        }
    }
}
