/*
 * Holds the parameters for joining a room as public mutable fields, filled either directly or
 * through the nested Builder. The Builder keeps its own copy of each value, and build() copies
 * them all into a fresh request. So one Builder can produce several independent requests, and
 * later setter calls leave requests already built unchanged.
 */
package rtc.optional.voice;

/**
 * 加入房间的请求参数
 */
public class JoinRoomRequest {
    public int clientRole;
    public String appId;
    public String token;
    public String room;
    public String user;
    public String optionInfo;
    public String session;

    /**
     * Each setter returns the Builder itself so calls can be chained; any value never set stays
     * null, or 0 for clientRole.
     */
    public static class Builder {
        String appId;
        String token;
        String room;
        String user;
        int clientRole;
        String optionInfo;
        String session;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setRoom(String room) {
            this.room = room;
            return this;
        }

        public Builder setUser(String user) {
            this.user = user;
            return this;
        }

        public Builder setClientRole(int clientRole) {
            this.clientRole = clientRole;
            return this;
        }

        public Builder setOptionInfo(String optionInfo) {
            this.optionInfo = optionInfo;
            return this;
        }

        public Builder setSession(String session) {
            this.session = session;
            return this;
        }

        public JoinRoomRequest build() {
            JoinRoomRequest request = new JoinRoomRequest();
            request.appId = appId;
            request.token = token;
            request.room = room;
            request.user = user;
            request.clientRole = clientRole;
            request.optionInfo = optionInfo;
            request.session = session;
            return request;
        }
    }

    /**
     * Prints every field, token included, with string fields quoted; a null field appears as the
     * text null inside the quotes.
     */
    @Override
    public String toString() {
        return "JoinRoomRequest{" +
                "appId='" + appId + '\'' +
                ", token='" + token + '\'' +
                ", room='" + room + '\'' +
                ", user='" + user + '\'' +
                ", clientRole=" + clientRole +
                ", optionInfo='" + optionInfo + '\'' +
                ", session='" + session + '\'' +
                '}';
    }
}
