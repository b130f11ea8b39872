package rtc.optional.voice;

import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

/**
 * The host of a VoiceMessageManager: its settings and whether it is still initialised.
 */
public interface VoiceMessageListener {
    VoiceMessageConfig getConfig();

    boolean isActive();
}
