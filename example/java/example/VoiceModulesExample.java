/*
 * Drives both voice services end to end under Robolectric in one test. It builds an Activity and
 * grants the audio and storage permissions. It then runs a voice room against a local signaling
 * server, followed by a record, upload and play cycle against a local voice API server. Every
 * service callback is printed with an [example] prefix, and the callbacks the flow waits on also
 * store a value in an AtomicReference. The flow moves forward only through runFor and await, which
 * advance the main looper in 50 ms steps, so posted callbacks run only inside those calls.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.bytedance.ttgame.framework.module.network.RetrofitService;
import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.rtc.api.AudioCallback;
import com.bytedance.ttgame.module.rtc.api.IRtcService;
import com.bytedance.ttgame.module.rtc.api.RtcConfig;
import com.bytedance.ttgame.module.voice.api.IPlayVoiceListener;
import com.bytedance.ttgame.module.voice.api.IRecordVoiceListener;
import com.bytedance.ttgame.module.voice.api.IVoiceMessageService;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.webrtc.PeerConnectionFactory;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import rtc.optional.voice.ConfigureManager;
import rtc.optional.voice.NamedValue;
import standin.SignalingServer;
import standin.VoiceApiServer;

/**
 * The host's part, under Robolectric: a game Activity with its permissions granted, the stand-in
 * servers on loopback, both services from ServiceManager pointed at them, each run through its
 * calls with every callback printed.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceModulesExample {

    @Test
    public void run() throws Exception {
        // setup() takes the Activity through create, start and resume, so it is live before either
        // service receives it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted on the shadow application, so the permission checks made by the services pass
        // without any dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        voiceRoom(activity);
        voiceMessage(activity);
    }

    private void voiceRoom(Activity activity) throws Exception {
        SignalingServer signaling = new SignalingServer();
        // Set before init and join, so the engine's ConfigureManager already points at this
        // server's host.
        ConfigureManager.getInstance().setSettingHost(signaling.startAndGetHost());
        // Set from the join callback; await polls it to learn that the join has finished.
        AtomicReference<String> joined = new AtomicReference<>();
        AudioCallback callback = new AudioCallback() {
            public void onJoinRoomSuccess(String room, String uid, int elapsed) {
                print("onJoinRoomSuccess", room, uid, elapsed);
                joined.set(uid);
            }
            public void onError(int code, String msg) { print("onError", code, msg); }
            public void onNetworkQuality(String uid, int tx, int rx) { print("onNetworkQuality", uid, tx, rx); }
            public void onVolumeIndication(NamedValue[] speakers, int total) {
                StringBuilder levels = new StringBuilder();
                for (NamedValue speaker : speakers) {
                    levels.append(speaker.name).append('=').append(speaker.value).append(' ');
                }
                print("onVolumeIndication", levels, "total", total);
            }
            public void onUserJoined(String uid, int elapsed) { print("onUserJoined", uid, elapsed); }
            public void onUserOffline(String uid, int reason) { print("onUserOffline", uid, reason); }
            public void onUserMuteAudio(String uid, boolean muted) { print("onUserMuteAudio", uid, muted); }
            public void onConnectionLost() { print("onConnectionLost"); }
        };

        IRtcService rtc = ServiceManager.get().getService(IRtcService.class);
        rtc.init(new RtcConfig("example-app").setVolumeIndicationInternal(1000).setQualityIndication(true));
        PeerConnectionFactory.setAudioInputLevel(0.5);
        rtc.joinRoom(activity, "example-room", "player-1", "example-token", callback);
        // The join finishes through posted callbacks, so the looper must run until the uid
        // arrives; await fails after 20 s.
        await(() -> joined.get() != null);
        // Keeps the room open for about 3 s so the periodic volume and quality callbacks get a
        // chance to print.
        runFor(3000);
        rtc.disableMicrophone(true);
        runFor(1500);
        rtc.leaveRoom();
        // Lets the posted leave callbacks run before the signaling server stops.
        runFor(500);
        signaling.stop();
    }

    private void voiceMessage(Activity activity) throws Exception {
        VoiceApiServer server = new VoiceApiServer();
        // Points the voice API base at the local server before the service is fetched and
        // initialised.
        System.setProperty(RetrofitService.VOICE_API_BASE, server.baseUrl());
        // The microphone hears a 440 Hz tone; the media player plays any file for a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes one 16-bit sample per two bytes. An odd size leaves the last byte
                // untouched: size 5 from offset 0 writes samples at i = 0 and 2 and stops, because
                // 4 + 1 is not less than 5.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // The sample index over 16000 gives time in seconds at a 16 kHz rate, and an
                    // amplitude of 8000 stays well inside the short range. Because sample is a
                    // field, the phase carries on across reads.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                    // Little-endian PCM: the low byte comes first, then the high byte.
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                // Reports the whole request as read, including any trailing odd byte.
                return size;
            }
        });
        // Every source reports a 1000 ms duration and no preparation delay, so playback ends about
        // a second after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        AtomicReference<String> uploaded = new AtomicReference<>();
        AtomicReference<String> played = new AtomicReference<>();
        VoiceMessageConfig config = new VoiceMessageConfig.Builder()
                .setVoiceStorePath(new File(activity.getFilesDir(), "voice-store").getPath())
                .setRecordVoiceListener(new IRecordVoiceListener() {
                    public void onStart() { print("record onStart"); }
                    public void onTick(long millisUntilFinished) { print("record onTick", millisUntilFinished); }
                    public void onTickFinish() { print("record onTickFinish"); }
                    public void onComplete(long duration) { print("record onComplete", duration); }
                    public void onError(int code, String msg) { print("record onError", code, msg); }
                    public void onUploadSuccess(String voiceId) {
                        print("record onUploadSuccess", voiceId);
                        uploaded.set(voiceId);
                    }
                })
                .setPlayVoiceListener(new IPlayVoiceListener() {
                    public void onStart(String voiceId) { print("play onStart", voiceId); }
                    public void onComplete(String voiceId) {
                        print("play onComplete", voiceId);
                        played.set(voiceId);
                    }
                    public void onError(int code, String msg) { print("play onError", code, msg); }
                    public void onDownloaded(String voiceId, File file) { print("play onDownloaded", voiceId, file); }
                })
                .build();

        IVoiceMessageService voice = ServiceManager.get().getService(IVoiceMessageService.class);
        voice.initWithConfig(activity, config);
        voice.beginRecord();
        // About 3 s of tone is recorded before the upload.
        runFor(3000);
        voice.endRecordAndUpload();
        // The voice id arrives only through onUploadSuccess, and play needs it.
        await(() -> uploaded.get() != null);
        voice.play(uploaded.get());
        await(() -> played.get() != null);
        // Released only after playback has completed, and the server stops last.
        voice.release();
        server.stop();
    }

    private static void print(Object... parts) {
        // String.valueOf turns null parts into the text null instead of failing.
        System.out.println("[example] " + String.join(" ", Arrays.stream(parts).map(String::valueOf).toArray(String[]::new)));
    }

    /** Lets the main looper run for the given time of the game's clock (about as long in real time). */
    private static void runFor(long millis) throws InterruptedException {
        // Works in 50 ms steps, so the total is millis rounded up to a multiple of 50: runFor(120)
        // runs steps at t = 0, 50 and 100, which is 150 ms in all.
        for (long t = 0; t < millis; t += 50) {
            // The real sleep gives other threads time to work while the looper's clock moves
            // forward by the same step.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until the condition holds, 20 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        // The condition is checked before any looper time passes, so a condition that is already
        // true returns at once; the 20 s limit is measured in wall-clock time.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            runFor(50);
        }
    }
}
