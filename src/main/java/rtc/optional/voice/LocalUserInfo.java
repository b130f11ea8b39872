package rtc.optional.voice;

/**
 * The local user's id in the current room.
 */
public final class LocalUserInfo {
    private static volatile String userId;

    private LocalUserInfo() {}

    public static void setUserId(String uid) {
        userId = uid;
    }

    public static String getUserId() {
        return userId;
    }
}
