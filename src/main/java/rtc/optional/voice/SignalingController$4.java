package rtc.optional.voice;

import org.json.JSONObject;

class SignalingController$4 extends SignalingController.SignalingEventListener
{
    final SignalingController controller;

    SignalingController$4(final SignalingController controller, final String name) {
        controller.super(name);
        this.controller = controller;
    }

    @Override
    public void onMessage(final String signaling, final JSONObject msg) {
        // The raw signal is always forwarded before parsing, even when the message turns out
        // malformed.
        this.controller.onSignal(signaling, msg);
        final OnUserStateChangedEvent event = OnUserStateChangedEvent.parseUpdate(msg);
        // A null parse result means the message could not be read; it is logged and no event is
        // posted.
        if (event == null) {
            Logger.warn("SignalingController", String.format("recv bad signaling:%s message:%s", signaling, msg));
            return;
        }
        EventDispatcher.post(event);
    }
}
