package rtc.optional.voice;

/**
 * A remote user joined (connected) or left the room.
 */
public class OnUserConnectionEvent {
    public RemoteUser remoteUser;
    public boolean connected;

    @Override
    public String toString() {
        return "OnUserConnectionEvent{" + remoteUser + ", connected=" + connected + "}";
    }
}
