/*
 * Checks the limits and failure paths of voice messages. Recordings under a second are refused,
 * and both recorders stop at their configured length. Each server step's refusal fails the upload
 * with its own message, and a bad id stops a play queue. Init deletes expired files, calls before
 * init do nothing and empty arguments throw. Failed downloads, plays and raw transfers each reach
 * their callbacks. Most tests compare the exact events recorded, so an added or reordered callback
 * also fails them.
 */
package com.bytedance.ttgame.module.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import rtc.optional.voice.DefaultRecordConfigBuilder;
import rtc.optional.voice.MediaRecordManager;
import rtc.optional.voice.NetworkClient;
import rtc.optional.voice.PcmRecordConfigBuilder;
import rtc.optional.voice.PcmRecordManager;
import rtc.optional.voice.RecordListener;
import rtc.optional.voice.RecordManager;
import rtc.optional.voice.RecorderConfigBuilder;
import rtc.optional.voice.TransferCallback;

/** The rules the voice-message jobs rest on: limits, server errors, expiry, the queue, init and arguments. */
public class VoiceMessageRulesTest extends VoiceTestBase {

    @Test
    public void recordingUnderASecondIsTooShort() {
        service.initWithConfig(activity, config("a"));
        beginRecord();
        // Half a second is under the one-second minimum, so ending reports -101 instead of
        // uploading.
        idleFor(500);
        service.endRecordAndUpload();
        await(() -> last("error:", 0) != null);
        assertEquals(Arrays.asList("start", "error:-101:recording too short."), events);
        // A recording that is too short leaves no file in the voice directory.
        assertEquals(0, new File(storeDir, "voice").list().length);
    }

    @Test
    public void endingRightAfterTheStartIsTooShort() {
        service.initWithConfig(activity, config("a"));
        // No time passes between start and end, the edge case of the same rule.
        service.beginRecord();
        service.endRecordAndUpload();
        await(() -> last("error:", 0) != null);
        assertEquals(Arrays.asList("start", "error:-101:recording too short."), events);
    }

    @Test
    public void bothRecordersStopAtAConfiguredLimit() {
        // The two recorders are paired by index with the builder each one takes.
        RecordManager[] recorders = {new PcmRecordManager(), new MediaRecordManager()};
        RecorderConfigBuilder[] builders = {new PcmRecordConfigBuilder(), new DefaultRecordConfigBuilder()};
        for (int i = 0; i < recorders.length; i++) {
            List<String> got = Collections.synchronizedList(new ArrayList<>());
            // Each recorder writes its own file name under one output directory.
            recorders[i].setConfig(builders[i].setMaxDuration(3000).setOutputDir(activity.getFilesDir() + "/r/")
                    .setFileName("r" + i).setListener(new RecordListener() {
                        public void onStart() { }
                        public void onTick(long millis) { }
                        public void onTimeout() { got.add("timeout"); }
                        public void onCancel() { }
                        public void onError(int code) { got.add("error:" + code); }
                        public void onComplete(File output, long duration) { got.add("complete:" + duration); }
                    }).build());
            recorders[i].start();
            // Two events are awaited: the timeout, then the completion that carries the duration.
            await(() -> got.size() > 1);
            recorders[i].release();
            long duration = Long.parseLong(got.get(1).substring("complete:".length()));
            // The duration must reach the 3000 ms limit and stay under 10 s.
            assertTrue(got.toString(), got.get(0).equals("timeout") && duration >= 3000 && duration < 10_000);
        }
    }

    @Test
    public void serverRefusalsFailTheUploadWithTheirMessage() {
        service.initWithConfig(activity, config("a"));
        // Each row names the server step to fail, the message it returns and the error the game
        // should get; the upload step reports its HTTP code rather than the message.
        String[][] cases = {
                {"voice_msg_token", "token refused", "error:-103:fetch voice upload params service response error, msg:token refused"},
                {"upload", "disk full", "error:-103:upload single voice fail. errorCode: 500"},
                {"voice_msg_info", "info refused", "error:-103:upload voice infos service response error, msg:info refused"},
        };
        for (String[] c : cases) {
            server.fail(c[0], c[1]);
            // Marks where this case's events begin, so errors from earlier cases are not matched.
            int from = events.size();
            beginRecord();
            // 1.5 s clears the one-second minimum, so only the server refusal can fail the upload.
            idleFor(1500);
            service.endRecordAndUpload();
            await(() -> last("error:", from) != null);
            assertEquals(c[2], last("error:", from));
            // After the failure, the recording is removed from the voice directory.
            await(() -> new File(storeDir, "voice").list().length == 0);
            // Clears the failure so the next case meets only its own.
            server.fail(c[0], null);
        }
    }

    @Test
    public void anUnknownIdFailsTheDownloadAndStopsTheQueue() {
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        int from = events.size();
        // The queue stops at the first failure: the first id plays, the unknown id fails with
        // -202, and the repeated id never plays, which the extra 2 s of idling makes visible.
        service.play(Arrays.asList(voiceId, "unknown", voiceId));
        await(() -> last("playError:", from) != null);
        idleFor(2000);
        assertEquals(Arrays.asList("play:" + voiceId, "played:" + voiceId,
                        "playError:-202:response data has error, {code:1003, messge:voice not found}"),
                events.subList(from, events.size()));
    }

    @Test
    public void initRemovesExpiredFiles() throws Exception {
        File root = new File(activity.getFilesDir(), "a");
        File oldVoice = new File(root, "voice/old.wav");
        File oldDownload = new File(root, "cache/old.wav");
        File fresh = new File(root, "voice/fresh.wav");
        for (File f : Arrays.asList(oldVoice, oldDownload, fresh)) {
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        long now = System.currentTimeMillis();
        // With a one-day expiry, files 25 h old in both voice and cache are removed, while the one
        // 23 h old stays.
        oldVoice.setLastModified(now - TimeUnit.HOURS.toMillis(25));
        oldDownload.setLastModified(now - TimeUnit.HOURS.toMillis(25));
        fresh.setLastModified(now - TimeUnit.HOURS.toMillis(23));
        service.initWithConfig(activity, new VoiceMessageConfig.Builder()
                .setVoiceStorePath(root.getPath()).setExpireTime(1, TimeUnit.DAYS).build());
        await(() -> !oldVoice.exists() && !oldDownload.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void callsBeforeInitDoNothing() {
        assertFalse(service.isActive());
        service.beginRecord();
        service.endRecordAndUpload();
        service.cancelRecord();
        service.play("v1");
        service.play(Collections.singletonList("v1"));
        service.stop();
        service.release();
        // Two seconds of idling give any stray callback time to arrive.
        idleFor(2000);
        assertTrue(events.isEmpty());
        assertFalse(service.isActive());
    }

    @Test
    public void emptyArgumentsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> service.initWithConfig(activity, null));
        // The builder itself refuses an empty store path.
        assertThrows(IllegalArgumentException.class, () -> new VoiceMessageConfig.Builder().setVoiceStorePath("").build());
        service.initWithConfig(activity, config("a"));
        assertThrows(IllegalArgumentException.class, () -> service.play(""));
        // An empty id, a null list and an empty list are each refused.
        assertThrows(IllegalArgumentException.class, () -> service.play((List<String>) null));
        assertThrows(IllegalArgumentException.class, () -> service.play(Collections.emptyList()));
    }

    @Test
    public void aRefusedDownloadFailsThePlay() {
        // The voice comes from another store, so playing it here needs a download, which the
        // failed "voice" step refuses.
        String voiceId = uploadFromAnotherStore();
        server.fail("voice", "gone");
        int from = events.size();
        service.play(voiceId);
        await(() -> last("playError:", from) != null);
        assertEquals("playError:-202:down voice response voice has error: Internal Server Error", last("playError:", from));
    }

    @Test
    public void anUnplayableFileFailsThePlay() {
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        String path = new File(storeDir, "voice/" + voiceId + ".wav").getAbsolutePath();
        // The shadow player throws on this data source, so playback fails with -201 and no
        // "played" event follows.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unsupported"));
        int from = events.size();
        service.play(voiceId);
        await(() -> last("playError:", from) != null);
        idleFor(2000);
        assertEquals(Arrays.asList("play:" + voiceId, "playError:-201:play voice has error, error: -1"),
                events.subList(from, events.size()));
    }

    @Test
    public void failedTransfersReachTheCallback() throws Exception {
        List<String> results = new ArrayList<>();
        TransferCallback callback = new TransferCallback() {
            public void onProgress(double progress) { }
            public void onSuccess(String result, String path) { results.add("success"); }
            public void onFailure(String message) { results.add("failure:" + message); }
            public void onError(Exception e) { results.add("error"); }
        };
        File target = new File(activity.getFilesDir(), "download.wav");
        // Results are read without waiting, so each call must deliver its callback before
        // returning; the unknown id gets a 404 failure and leaves no file behind.
        new NetworkClient().download(server.baseUrl() + "voice/unknown", target, callback);
        assertFalse(target.exists());
        File file = new File(activity.getFilesDir(), "upload.wav");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The connection to port 1 fails, and that comes back through onError rather than
        // onFailure.
        new NetworkClient().upload("http://127.0.0.1:1/upload", file.getPath(), callback);
        assertEquals(Arrays.asList("failure:download failed, HTTP 404", "error"), results);
    }
}
