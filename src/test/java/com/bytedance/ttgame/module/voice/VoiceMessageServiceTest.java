package com.bytedance.ttgame.module.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The voice-message jobs, through ServiceManager's IVoiceMessageService against the stand-in server. */
public class VoiceMessageServiceTest extends VoiceTestBase {

    @Test
    public void recordTicksNearTheLimitAndFinishesThere() {
        service.initWithConfig(activity, config("a"));
        beginRecord();
        idleFor(61_000);
        await(() -> last("uploaded:", 0) != null);
        assertEquals("start", events.get(0));
        assertTrue(events.toString(), events.contains("tick:10000") && events.contains("tick:1000"));
        assertFalse(events.toString(), events.contains("tick:11000"));
        long duration = Long.parseLong(last("complete:", 0).substring(9));
        assertTrue(events.toString(), duration >= 60_000 && events.indexOf("tickFinish") < events.indexOf("complete:" + duration));
    }

    @Test
    public void endRecordingUploadsAndGivesTheServersVoiceId() throws Exception {
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        long duration = Long.parseLong(last("complete:", 0).substring(9));
        assertTrue(duration >= 1500);
        File copy = new File(storeDir, "voice/" + voiceId + ".wav");
        byte[] stored = server.voice(voiceId);
        assertArrayEquals(Files.readAllBytes(copy.toPath()), stored);
        assertEquals("RIFF", new String(stored, 0, 4, "US-ASCII"));
        assertTrue(stored.length > 44);
    }

    @Test
    public void cancelRecordingDropsTheFileAndUploadsNothing() {
        service.initWithConfig(activity, config("a"));
        beginRecord();
        idleFor(1500);
        service.cancelRecord();
        File dir = new File(storeDir, "voice");
        await(() -> dir.list().length == 0);
        idleFor(1000);
        assertEquals(Arrays.asList("start"), events);
    }

    @Test
    public void playsAnUploadedVoiceFromTheStore() {
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        int from = events.size();
        service.play(voiceId);
        await(() -> events.contains("played:" + voiceId));
        assertEquals(Arrays.asList("play:" + voiceId, "played:" + voiceId), events.subList(from, events.size()));
    }

    @Test
    public void playDownloadsAVoiceMissingFromTheStore() throws Exception {
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        service.release();
        service.initWithConfig(activity, config("b"));
        int from = events.size();
        service.play(voiceId);
        await(() -> events.contains("played:" + voiceId));
        assertEquals(Arrays.asList("downloaded:" + voiceId, "play:" + voiceId, "played:" + voiceId),
                events.subList(from, events.size()));
        File cached = new File(storeDir, "cache/" + voiceId + ".wav");
        assertArrayEquals(server.voice(voiceId), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void playsAListInOrder() {
        service.initWithConfig(activity, config("a"));
        String first = recordAndUpload();
        String second = recordAndUpload();
        int from = events.size();
        service.play(Arrays.asList(second, first));
        await(() -> events.contains("played:" + first));
        assertEquals(Arrays.asList("play:" + second, "played:" + second, "play:" + first, "played:" + first),
                events.subList(from, events.size()));
    }

    @Test
    public void stopEndsPlaybackAndTheRestOfTheList() {
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        playMillis = 5000;
        int from = events.size();
        service.play(Arrays.asList(voiceId, voiceId));
        await(() -> events.contains("play:" + voiceId));
        service.stop();
        idleFor(12_000);
        assertEquals(Arrays.asList("play:" + voiceId), events.subList(from, events.size()));
    }

    @Test
    public void releaseSilencesTheServiceAndInitStartsItAgain() {
        service.initWithConfig(activity, config("a"));
        String voiceId = recordAndUpload();
        service.release();
        assertFalse(service.isActive());
        int from = events.size();
        service.play(voiceId);
        service.beginRecord();
        idleFor(2000);
        assertEquals(from, events.size());

        service.initWithConfig(activity, config("a"));
        assertTrue(service.isActive());
        service.play(voiceId);
        await(() -> events.contains("played:" + voiceId));
    }
}
