package rtc.optional.voice;

/**
 * User state changed report event.
 */
public class UserStateChangedReportEvent {
    /**
     * User join or leave type.
     */
    public enum UserJoinLeaveType {
        JOIN_IN,
        LEAVE;
    }

    // Current user's state.
    public UserJoinLeaveType eventType;

    // Current room name.
    public String room;

    // Current user id.
    public String user;

    // Current session id.
    public String session;

    /**
     * Note the argument order: user comes before room.
     */
    public UserStateChangedReportEvent(UserJoinLeaveType eventType, String user, String room,
                                       String session) {
        this.eventType = eventType;
        this.user = user;
        this.room = room;
        this.session = session;
    }

    @Override
    public String toString() {
        return "UserStateChangedReportEvent{" +
                "EventType='" + eventType + '\'' +
                ", user='" + user + '\'' +
                ", room='" + room + '\'' +
                ", session='" + session + '\'' +
                '}';
    }
}
