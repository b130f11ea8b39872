package com.bytedance.ttgame.module.voice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.bytedance.ttgame.framework.module.network.RetrofitService;
import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.voice.api.IPlayVoiceListener;
import com.bytedance.ttgame.module.voice.api.IRecordVoiceListener;
import com.bytedance.ttgame.module.voice.api.IVoiceMessageService;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.VoiceApiServer;

/** The host's part: an Activity, RECORD_AUDIO, microphone samples, a media player, the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class VoiceTestBase {
    protected VoiceApiServer server;
    protected Activity activity;
    protected IVoiceMessageService service;
    /**
     * Filled by both listeners in callback order; tests compare slices of it by index.
     */
    protected final List<String> events = new ArrayList<>();
    /**
     * Set by the microphone source on its reading thread and polled by beginRecord, hence
     * volatile.
     */
    protected volatile boolean reading;
    /**
     * Read by the media info provider whenever a source is prepared, so a change applies to later
     * plays only.
     */
    protected volatile int playMillis = 500;
    protected File storeDir;

    protected final IRecordVoiceListener recordListener = new IRecordVoiceListener() {
        public void onStart() { events.add("start"); }
        public void onTick(long millis) { events.add("tick:" + millis); }
        public void onTickFinish() { events.add("tickFinish"); }
        public void onComplete(long duration) { events.add("complete:" + duration); }
        public void onError(int code, String msg) { events.add("error:" + code + ":" + msg); }
        public void onUploadSuccess(String voiceId) { events.add("uploaded:" + voiceId); }
    };
    protected final IPlayVoiceListener playListener = new IPlayVoiceListener() {
        public void onStart(String voiceId) { events.add("play:" + voiceId); }
        public void onComplete(String voiceId) { events.add("played:" + voiceId); }
        public void onError(int code, String msg) { events.add("playError:" + code + ":" + msg); }
        public void onDownloaded(String voiceId, File file) { events.add("downloaded:" + voiceId); }
    };

    @Before
    public void setUpHost() throws Exception {
        server = new VoiceApiServer();
        System.setProperty(RetrofitService.VOICE_API_BASE, server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each microphone read sleeps 5 ms so the reading thread does not spin, then fills the
        // whole request with a fixed byte pattern and reports it all as read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reading = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) (i * 7);
                }
                return size;
            }
        });
        // Every media source is given playMillis as its duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(playMillis, 0));
        service = ServiceManager.get().getService(IVoiceMessageService.class);
    }

    @After
    public void tearDownHost() {
        // The service is released before the server stops, so no upload or download from it is
        // left running against a closed server.
        service.release();
        server.stop();
    }

    protected VoiceMessageConfig config(String store) {
        // Sets storeDir as a side effect; recordAndUpload and the file checks in the tests resolve
        // paths against it.
        storeDir = new File(activity.getFilesDir(), store);
        return new VoiceMessageConfig.Builder()
                .setVoiceStorePath(storeDir.getPath())
                .setPlayVoiceListener(playListener)
                .setRecordVoiceListener(recordListener)
                .build();
    }

    /** Runs the main looper, moving the clock 100 ms a step, until the condition holds (10 s real at most). */
    protected void await(BooleanSupplier condition) {
        // The limit is 10 s of real time, independent of how far the looper clock moves.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out; events: " + events);
            }
            // The short real sleep lets the service's background threads make progress before the
            // next 100 ms of looper time runs.
            sleep(10);
            idleFor(100);
        }
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts recording and waits, without moving the clock, until the microphone is read. */
    protected void beginRecord() {
        // Cleared first, so only a read from this recording ends the wait.
        reading = false;
        service.beginRecord();
        long end = System.nanoTime() + 10_000_000_000L;
        // Only tasks already due run here, so the recording's clock does not move before the
        // microphone is actually read.
        while (!reading && System.nanoTime() < end) {
            sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records 1.5 s, ends the recording and returns the voice id the upload got, once stored under it. */
    protected String recordAndUpload() {
        // Upload events from earlier recordings are ignored by searching only past this index.
        int before = events.size();
        beginRecord();
        idleFor(1500);
        service.endRecordAndUpload();
        await(() -> last("uploaded:", before) != null);
        String voiceId = last("uploaded:", before).substring("uploaded:".length());
        // The upload event can come before the local copy is written, so the file is awaited
        // separately.
        await(() -> new File(storeDir, "voice/" + voiceId + ".wav").exists());
        return voiceId;
    }

    /** Uploads a voice from store "a", then starts again on the empty store "b": the voice is only on the server. */
    protected String uploadFromAnotherStore() {
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        // The voice stays on the server, while the new config points at store "b", which holds no
        // copy.
        service.release();
        service.initWithConfig(activity, config("b"));
        return voiceId;
    }

    /** The last event starting with the prefix, from index on. */
    protected String last(String prefix, int from) {
        String found = null;
        // Iterates over a copy instead of the live sublist view; Math.min clamps the start, so a
        // from past the end, e.g. 5 with 3 events, gives an empty range and null.
        for (String e : new ArrayList<>(events.subList(Math.min(from, events.size()), events.size()))) {
            if (e.startsWith(prefix)) {
                found = e;
            }
        }
        return found;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked so the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
