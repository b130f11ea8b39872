package rtc.optional.voice;

import java.util.UUID;

class SignalingController$14 extends SignalingController.WebSocketEventListener
{
    final SignalingController controller;

    SignalingController$14(final SignalingController controller, final String name) {
        controller.super(name);
        this.controller = controller;
    }

    @Override
    public void onEvent(final String event, final Object... args) {
        // Each reconnecting event gets a new identifier, which the reconnected report later sends
        // as its endpoint.
        this.controller.lastEndpoint = UUID.randomUUID().toString();
        RtcStatsReporter.reportReconnect(8541001, "websocket reconnecting", null, this.controller.lastEndpoint, "websocket", null, this.controller.userId);
        this.controller.reconnecting = true;
        // The first argument must be an Integer attempt count, or the unboxing cast throws.
        final int attemptsCount = (int)args[0];
        // The first attempt marks the start of the interruption.
        if (attemptsCount == 1) {
            // This timestamp is the base for the outage duration reported on reconnect.
            this.controller.connectedTime = System.currentTimeMillis();
            if (this.controller.state == SignalingController.State.IN_ROOM) {
                EventDispatcher.post(WebSocketReportEvent.builder(WebSocketReportEvent.WebSocketEventType.CONNECTION_INTERRUPT).setRoom(this.controller.roomId).setSession(this.controller.sessionId).build());
            }
        }
    }
}
