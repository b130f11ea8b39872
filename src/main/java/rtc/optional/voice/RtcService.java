package rtc.optional.voice;

import android.content.Context;

/**
 * What the volume and headset receivers ask of the voice room.
 */
public interface RtcService {
    /** Re-reads the system volume and applies it to the engine. */
    void refreshVolume(Context context);

    /** @param headsetConnected true when a headset is plugged in */
    void setSpeakerphone(boolean headsetConnected);
}
