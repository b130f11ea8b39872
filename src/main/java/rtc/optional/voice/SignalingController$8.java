package rtc.optional.voice;

import org.json.JSONObject;

class SignalingController$8 extends SignalingController.SignalingEventListener
{
    final SignalingController controller;

    SignalingController$8(final SignalingController controller, final String name) {
        controller.super(name);
        this.controller = controller;
    }

    @Override
    public void onMessage(final String signaling, final JSONObject msg) {
        this.controller.onSignal(signaling, msg);
        // Engine control messages are ignored unless in the room, though the raw signal is still
        // forwarded.
        if (this.controller.state != SignalingController.State.IN_ROOM) {
            return;
        }
        Logger.debug("SignalingController", "onEngineControlMessage : " + msg);
        EventDispatcher.post(new ClientDataEvent("engineControlMessage", msg, "signalserver"));
    }
}
