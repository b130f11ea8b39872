package rtc.optional.voice;

import java.util.Arrays;

class SignalingController$13 extends SignalingController.WebSocketEventListener
{
    final SignalingController controller;

    SignalingController$13(final SignalingController controller, final String name) {
        controller.super(name);
        this.controller = controller;
    }

    @Override
    public void onEvent(final String event, final Object... args) {
        // Elapsed time is measured from when the first reconnect attempt was recorded; zero when
        // no such time was stored.
        final long stime = (this.controller.connectedTime > 0L) ? (System.currentTimeMillis() - this.controller.connectedTime) : 0L;
        // Both reports carry the same elapsed time and in-room flag.
        RtcStatsReporter.reportWebsocketConnect(0, Arrays.toString(args), event, 0, stime, this.controller.state == SignalingController.State.IN_ROOM);
        RtcStatsReporter.reportReconnected(0, "websocket reconnected " + Arrays.toString(args), null, this.controller.lastEndpoint, "websocket", null, null, stime, this.controller.state == SignalingController.State.IN_ROOM);
    }
}
