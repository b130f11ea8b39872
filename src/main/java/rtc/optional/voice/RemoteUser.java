package rtc.optional.voice;

import java.util.HashMap;
import java.util.Map;

/**
 * Another member of the room, as its userConnection / userDisconnection signaling describes it.
 */
public class RemoteUser {

    public final String userId;
    /** When the connection was received (epoch ms); 0 when unknown. */
    public final long joinTime;
    public Map<String, Object> attributes = new HashMap<>();
    public boolean enableAudio = true;
    public boolean enableVideo = true;
    public String role;

    public RemoteUser(String userId) {
        this(userId, 0L);
    }

    public RemoteUser(String userId, long joinTime) {
        this.userId = userId;
        this.joinTime = joinTime;
    }

    public void setVideoEnabled(boolean enabled) {
        this.enableVideo = enabled;
    }

    @Override
    public String toString() {
        return "RemoteUser{" + userId + ", role=" + role + ", audio=" + enableAudio + ", video=" + enableVideo + "}";
    }
}
