/*
 * Forwards each VoiceEvent's name and params to the SDK monitor through one shared instance.
 */
package rtc.optional.voice;

import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager;

/**
 * Sends voice-message events to the SDK's monitor.
 */
public class EventReporter {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final EventReporter INSTANCE = new EventReporter();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void report(VoiceEvent event) {
        SdkMonitorManager.INSTANCE.monitorCommonLog(event.name, event.params);
    }
}
