/*
 * Registers the volume and headset broadcast receivers against the application context, and
 * unregisters them. Both receivers are built around the shared RtcService.
 */
package rtc.optional.voice;

import android.content.Context;

import timber.log.Timber;

/**
 * 处理声音大小和耳机相关广播领域
 */
public class ReceiverRegistrar {
    private RtcService service;

    private VolumeReceiver volumeReceiver;
    private HeadsetReceiver headsetReceiver;

    public ReceiverRegistrar(RtcService service) {
        this.service = service;
    }
    /**
     * Receivers are created lazily and kept. Registration and removal both go through
     * getApplicationContext, so the same Context is used at both ends whichever Context the caller
     * passes.
     */
    public void registerReceivers(Context context) {
        Timber.tag("{RtcService}").d("register volume and headset broadcastreceiver.");

        if (volumeReceiver == null) {
            volumeReceiver = new VolumeReceiver(service);
        }
        Context appContext = context.getApplicationContext();
        appContext.registerReceiver(volumeReceiver, volumeReceiver.createIntentFilter());
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetReceiver(service);
        }
        appContext.registerReceiver(headsetReceiver, headsetReceiver.createIntentFilter());
    }

    public void unregisterReceivers(Context context) {
        Timber.tag("{RtcService}").d("unregister volume and headset broadcastreceiver.");
        Context appContext = context.getApplicationContext();
        if (volumeReceiver != null) {
            appContext.unregisterReceiver(volumeReceiver);
            // Clearing the field makes a repeated unregister a no-op, since unregistering a
            // receiver that is not registered throws IllegalArgumentException; it also makes the
            // next register build a fresh receiver.
            volumeReceiver = null;
        }

        if (headsetReceiver != null) {
            appContext.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }
}
