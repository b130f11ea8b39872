package rtc.optional.voice;

/**
 * A change of the engine's connection to the signaling server, posted on EventDispatcher.
 */
public class EngineEvent {

    public enum Type {
        RECONNECTING,
        RECONNECTION_HACK,
        RECONNECT_FAILED
    }

    public final Type type;

    public EngineEvent(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "EngineEvent{" + type + "}";
    }
}
