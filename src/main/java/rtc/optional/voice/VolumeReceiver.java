/*
 * Listens for the system volume-changed broadcast and asks the RTC service to reapply the volume
 * each time one arrives.
 */
package rtc.optional.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Applies the system volume to the voice room whenever it changes.
 */
public class VolumeReceiver extends BroadcastReceiver {
    static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    private final RtcService service;

    public VolumeReceiver(RtcService service) {
        this.service = service;
    }

    public IntentFilter createIntentFilter() {
        return new IntentFilter(VOLUME_CHANGED_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Guards against other actions in case the receiver is registered with a wider filter than
        // createIntentFilter gives.
        if (VOLUME_CHANGED_ACTION.equals(intent.getAction())) {
            service.refreshVolume(context);
        }
    }
}
