package rtc.optional.voice;

import org.json.JSONObject;

class SignalingController$7 extends SignalingController.SignalingEventListener
{
    final SignalingController controller;

    SignalingController$7(final SignalingController controller, final String name) {
        controller.super(name);
        this.controller = controller;
    }

    @Override
    public void onMessage(final String signaling, final JSONObject msg) {
        this.controller.onSignal(signaling, msg);
        // The message is posted without parsing or a state check, so any payload goes through.
        EventDispatcher.post(new CustomMessageEvent(msg));
    }
}
