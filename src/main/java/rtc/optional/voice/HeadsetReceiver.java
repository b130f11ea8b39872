/*
 * Listens for the system headset-plug broadcast and passes the plug state to the RtcService it was
 * built with; register it with the filter from createIntentFilter.
 */
package rtc.optional.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells the voice room when a wired headset is plugged in or out.
 */
public class HeadsetReceiver extends BroadcastReceiver {
    private final RtcService service;

    public HeadsetReceiver(RtcService service) {
        this.service = service;
    }

    public IntentFilter createIntentFilter() {
        return new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // The state extra is 1 when a headset is plugged in and 0 when it is unplugged; a
            // missing extra falls back to 0, so it counts as unplugged.
            service.setSpeakerphone(intent.getIntExtra("state", 0) == 1);
        }
    }
}
