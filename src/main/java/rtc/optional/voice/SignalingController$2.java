package rtc.optional.voice;

import org.json.JSONObject;

class SignalingController$2 extends SignalingController.SignalingEventListener
{
    final SignalingController controller;

    SignalingController$2(final SignalingController controller, final String name) {
        controller.super(name);
        this.controller = controller;
    }

    /**
     * This listener only forwards the raw signal to the controller and posts no event of its own.
     */
    @Override
    public void onMessage(final String signaling, final JSONObject msg) {
        this.controller.onSignal(signaling, msg);
    }
}
