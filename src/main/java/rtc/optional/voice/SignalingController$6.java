package rtc.optional.voice;

import org.json.JSONObject;

class SignalingController$6 extends SignalingController.SignalingEventListener
{
    final SignalingController controller;

    SignalingController$6(final SignalingController controller, final String name) {
        controller.super(name);
        this.controller = controller;
    }

    @Override
    public void onMessage(final String signaling, final JSONObject msg) {
        this.controller.onSignal(signaling, msg);
        // Connect notices outside the room are dropped after the raw signal has been forwarded.
        if (this.controller.state != SignalingController.State.IN_ROOM) {
            return;
        }
        final OnUserStateChangedEvent event = OnUserStateChangedEvent.parseConnect(msg);
        // A null parse result means the message could not be read; it is logged and no event is
        // posted.
        if (event == null) {
            Logger.warn("SignalingController", String.format("recv bad signaling:%s message:%s", signaling, msg));
            return;
        }
        EventDispatcher.post(event);
    }
}
