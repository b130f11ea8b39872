package rtc.optional.voice;

import java.util.UUID;

class SignalingController$12 extends SignalingController.WebSocketEventListener
{
    final SignalingController controller;

    SignalingController$12(final SignalingController controller, final String name) {
        controller.super(name);
        this.controller = controller;
    }

    @Override
    public void onEvent(final String event, final Object... args) {
        // Only an in-room session reports the loss upward; the reconnect below runs in every
        // state.
        if (this.controller.state == SignalingController.State.IN_ROOM) {
            EventDispatcher.post(WebSocketReportEvent.builder(WebSocketReportEvent.WebSocketEventType.CONNECTION_LOST).setRoom(this.controller.roomId).setSession(this.controller.sessionId).build());
        }
        // A fresh identifier per loss lets the reconnect report be matched to later reports of the
        // same failure.
        this.controller.lastError = UUID.randomUUID().toString();
        RtcStatsReporter.reportReconnect(8541004, "retry getroom", null, this.controller.lastError, "networkChanged", null, this.controller.userId);
        // Reconnection starts at attempt zero each time this event fires.
        this.controller.tryConnect(0);
    }
}
