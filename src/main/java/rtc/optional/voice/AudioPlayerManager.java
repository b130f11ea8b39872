/*
 * Plays one audio file at a time through a MediaPlayer whose preparation and start run on a
 * single-thread executor, and moves the sound between loudspeaker and earpiece from proximity
 * sensor readings. play, and every restart, goes through startPlayback, which checks the file,
 * fires onStart and queues prepare, audio focus, an optional seek and start. stop and release
 * queue their player work on the same worker, so queued steps run in submission order. speakerOn,
 * lastPlayPosition, retryCount, hasAudioFocus and mediaPlayer are shared by the caller thread, the
 * worker, and the sensor, focus and MediaPlayer callbacks. Player errors restart the same file
 * until the retry limit, then finish as a completion.
 */
package rtc.optional.voice;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class AudioPlayerManager
        implements SensorEventListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioPlayer {
    private static final String TAG = "AudioPlayerManager";
    /**
     * onError increments before comparing with >, so errors 1 to 5 each restart the file and the
     * sixth ends playback through onCompletion.
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * Built lazily by prepare and reused after reset; releaseInternal and onError set it to null
     * so the next prepare builds a new one.
     */
    private MediaPlayer mediaPlayer;
    private Context context;

    /**
     * Each method that queues work recreates it when it is null or shut down, so playback still
     * works after release.
     */
    private ExecutorService executor;

    /**
     * Last file accepted by startPlayback; switchOutput and onError restart this same file.
     */
    private File file;
    /**
     * true plays on the loudspeaker with STREAM_MUSIC and MODE_NORMAL, false on the earpiece with
     * STREAM_VOICE_CALL and MODE_IN_CALL; the sensor callback writes it and the worker reads it in
     * prepare.
     */
    private volatile boolean speakerOn = true;
    /**
     * Starts as a default PlaybackConfig, whose MODE_EARPIECE stream type turns on proximity
     * monitoring until setConfig replaces it.
     */
    private PlaybackConfig config;
    /**
     * Only setConfig sets it, so it is null before that; every use checks for null.
     */
    private PlaybackListener listener;

    // region earpiece switching
    private AudioManager audioManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager powerManager;
    /**
     * Created only on API 21 and later, so it stays null on older devices; every use checks it.
     */
    private PowerManager.WakeLock wakeLock;

    // endregion

    private boolean hasAudioFocus = false;
    /**
     * Cleared by play, switchOutput and a change of file, but kept across onError restarts of the
     * same file so the limit can be reached.
     */
    private int retryCount;
    /**
     * Milliseconds to seek to on the next start; switchOutput fills it, while play, a new file and
     * resetState clear it.
     */
    private int lastPlayPosition;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    /**
     * System services are not fetched here; prepare and requestAudioFocus get them on first use.
     */
    public AudioPlayerManager(Context context) {
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
        config = new PlaybackConfig();
        setupFocusListener();
    }

    private void setupFocusListener() {
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Each kind of loss, a duckable one included, stops playback; a gain only records
                // focus and does not resume.
                switch (focusChange) {

                    case AudioManager.AUDIOFOCUS_LOSS:
                        hasAudioFocus = false;
                        stop();
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        hasAudioFocus = false;
                        stop();
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        hasAudioFocus = false;
                        stop();
                        break;

                    case AudioManager.AUDIOFOCUS_GAIN:
                        hasAudioFocus = true;
                        break;

                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        hasAudioFocus = true;
                        break;

                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        hasAudioFocus = true;
                        break;
                }
            }
        };
    }


    @Override
    public void setConfig(PlaybackConfig config) {
        // prepare reads the stream type, so a new config takes effect at the next start; a null
        // config throws NullPointerException on the next line.
        this.config = config;
        this.listener = this.config.getListener();
    }

    private void switchOutput(boolean isSpeakerOn) {
        // The route is already the requested one, so there is no restart and repeated readings on
        // the same side do nothing.
        if (isSpeakerOn == speakerOn) {
            return;
        }
        speakerOn = isSpeakerOn;
        retryCount = 0;
        // Example: a near reading at 3200 ms saves 3200, and the restart prepares the file on
        // STREAM_VOICE_CALL and seeks to 3200; with nothing playing, the restart begins at 0.
        lastPlayPosition = isPlaying() ? mediaPlayer.getCurrentPosition() : 0;
        startPlayback(file, true);
    }

    /**
     * Runs on the worker before each start. It fetches services once, registers the proximity
     * listener when configured, applies the route from speakerOn, and then readies mediaPlayer
     * with the file.
     */
    private void prepare() {
        Timber.tag(TAG).i("prepare");
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }

        if (sensorManager != null && proximitySensor == null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }

        if (powerManager != null && wakeLock == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Aweme-IM:audio_player_lock");
            }
        }

        // Only MODE_EARPIECE watches the sensor; any other value, MODE_SPEAKER included, never
        // registers the listener, so the route is not switched.
        boolean monitorProximity = config.getStreamType() == PlaybackConfig.MODE_EARPIECE;
        if (monitorProximity && sensorManager != null && proximitySensor != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (audioManager != null) {
            if (speakerOn) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setVolume(1, 1);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } else {
            // reset returns a reused player to the idle state, the only state in which
            // setDataSource is accepted.
            mediaPlayer.reset();
        }

        try {
            mediaPlayer.setDataSource(file.getAbsolutePath());
            // MediaPlayer only applies a stream type chosen before prepare(), so it is set between
            // setDataSource and prepare.
            if (speakerOn) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed prepare tears the player down but keeps the executor and wake lock, and
            // reports -1; start will then fail in the worker.
            releaseInternal(false);
            if (listener != null) {
                listener.onError(-1);
            }
        }
    }

    @Override
    public void play(final File file) {
        // A fresh play clears the retry budget and the saved position.
        retryCount = 0;
        lastPlayPosition = 0;
        // force is true, so calling play while a file is playing restarts it.
        startPlayback(file, true);
    }

    private void startPlayback(final File file, boolean force) {
        if (isPlaying() && !force) {
            Timber.tag(TAG).i("already started");
            return;
        }

        // A null, missing or non-regular file reports -1 and queues nothing; the stored file is
        // left as it was.
        if (file == null || !file.exists() || !file.isFile()) {
            if (listener != null) {
                listener.onError(-1);
            }
            return;
        }

        // File.equals compares paths. A new file drops the saved position and retry count, while
        // the same file keeps them; that is how switchOutput's position and onError's count
        // survive the restart.
        if (!file.equals(this.file)) {
            retryCount = 0;
            lastPlayPosition = 0;
        }

        this.file = file;
        Timber.tag(TAG).i("start");

        // Fires on the caller's thread before the worker prepares, so it fires even when prepare
        // then fails.
        if (listener != null) {
            listener.onStart();
        }
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    prepare();
                    // Focus is asked for after prepare; a denied request is only recorded, and
                    // start still runs.
                    requestAudioFocus();
                    if (lastPlayPosition > 0) {
                        Timber.tag(TAG).i("mLastPlayPosition >0, seekTo: %s", lastPlayPosition);
                        mediaPlayer.seekTo(lastPlayPosition);
                    }
                    mediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
    }

    @Override
    public void stop() {
        stopPlayback(false);
    }

    public void stopPlayback(final boolean force) {
        // A forced stop is ignored while the earpiece is in use, leaving the sensor registered and
        // playback running.
        if (force && !speakerOn) {
            return;
        }

        // The sensor is dropped before the playing check, so even a stop of an idle player ends
        // route switching.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // With nothing playing, state is reset on the calling thread and onStop is not sent.
        if (!isPlaying()) {
            Timber.tag(TAG).i("already stopped");
            resetState();
            return;
        }
        Timber.tag(TAG).i("stop");

        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        // The stop runs on the worker behind any queued prepare or start, then sends onStop and
        // resets the route and focus.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer.stop();
                    if (listener != null) {
                        listener.onStop();
                    }
                    resetState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void resetState() {
        // Leaving the earpiece restores the speaker default, with the audio mode, and drops the
        // proximity wake lock.
        if (!speakerOn) {
            speakerOn = true;
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            if (wakeLock != null) {
                wakeLock.setReferenceCounted(false);
                wakeLock.release();
            }
        }
        lastPlayPosition = 0;
        abandonAudioFocus();
    }

    @Override
    public void release() {
        releaseInternal(true);
    }

    /**
     * Teardown is queued on the worker, so it follows queued prepare and start tasks; when prepare
     * calls it from the worker, it runs after the current task ends. fullRelease also drops the
     * sensor listener, a held wake lock and the executor.
     */
    private void releaseInternal(final boolean fullRelease) {
        Timber.tag(TAG).i("release");
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        // Focus held for this player is given back with the listener it was
                        // requested with.
                        abandonAudioFocus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (fullRelease) {
                    if (sensorManager != null) {
                        sensorManager.unregisterListener(AudioPlayerManager.this);
                    }
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                        wakeLock = null;
                    }

                    if (executor != null) {
                        // shutdown still lets tasks already queued finish; nulling the field makes
                        // the next start build a new executor.
                        executor.shutdown();
                        executor = null;
                    }
                }
            }
        });
    }

    private boolean isPlaying() {
        boolean playing;
        try {
            // Any exception from the player counts as not playing, so callers get false instead of
            // a throw.
            playing = mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Exception e) {
            playing = false;
        }
        return playing;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Timber.tag(TAG).d("onCompletion");
        // A finished file leaves the proximity sensor and audio focus as a stop does.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        resetState();
        // onComplete arrives after route and focus are reset; once retries run out, onError
        // reaches here too, so that case sends onComplete, not onError.
        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        retryCount++;
        Timber.tag(TAG).e("onError what = " + what + ", extra = " + extra + ", retryCount = " + retryCount);
        if (retryCount > MAX_RETRY_COUNT) {
            onCompletion(mp);
        } else {
            // The failed player is released and dropped so prepare builds a new one; the same file
            // means lastPlayPosition is kept for the restart.
            mp.release();
            mediaPlayer = null;
            startPlayback(file, true);
        }

        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings while idle are ignored, so the route only changes during playback.
        if (!isPlaying()) {
            return;
        }
        // values[0] is the proximity distance; only exactly 0 counts as near, and any other
        // reading counts as far.
        float distance = event.values[0];

        // Something is close to the sensor: route the audio to the earpiece.
        if (0.0F == distance) {
            // With a wired headset plugged in, a near reading changes nothing.
            if (audioManager != null && audioManager.isWiredHeadsetOn()) {
                return;
            }
            switchOutput(false);

            if (wakeLock != null && !wakeLock.isHeld()) {
                // The timeout is 60 * 1000L = 60000 ms, after which the lock releases itself even
                // if no far reading arrives.
                wakeLock.acquire(60 * 1000L);
            }
        } else {
            switchOutput(true);
            // Non-reference-counted, so this single release clears the lock however many acquires
            // happened.
            if (wakeLock != null) {
                wakeLock.setReferenceCounted(false);
                wakeLock.release();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void requestAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        if (!hasAudioFocus && audioManager != null) {
            // Transient focus is requested on STREAM_MUSIC even when playback uses the voice-call
            // stream; hasAudioFocus turns true only when the request is granted.
            int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
            }
        }
    }

    public void abandonAudioFocus() {
        // No-op unless focus is held; abandoning with the same focusListener ends that request.
        if (hasAudioFocus && audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
            hasAudioFocus = false;
        }
    }
}
