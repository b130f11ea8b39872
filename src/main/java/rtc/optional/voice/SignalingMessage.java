/*
 * Carries one signaling exchange of type OFFER, ANSWER or CANDIDATE, with its text, a JSON body,
 * stream, user, session and room ids, and an optional acknowledgement callback. Messages are made
 * through Builder: its setters collect values, and build copies them into a new SignalingMessage
 * and sets time to the current wall-clock milliseconds.
 */
package rtc.optional.voice;

import org.json.JSONObject;

public class SignalingMessage
{
    /**
     * Fields are package-private with no getters, so code in this package reads them directly;
     * nothing here checks that any of them is set.
     */
    SignalingType type;
    AckListener ack;
    String signaling;
    JSONObject message;
    String streamId;
    String streamUser;
    String session;
    String roomId;
    long time;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    @Override
    public String toString() {
        // Every field except roomId appears in this text.
        return "SignalingMessage{ack=" + this.ack + ", signaling='" + this.signaling + '\'' + ", message=" + this.message + ", streamId='" + this.streamId + '\'' + ", streamUser='" + this.streamUser + '\'' + ", type=" + this.type + ", session='" + this.session + '\'' + ", time=" + this.time + '}';
    }
    
    public enum SignalingType
    {
        OFFER, 
        ANSWER, 
        CANDIDATE;
    }
    
    public static class Builder
    {
        AckListener ack;
        String signaling;
        JSONObject message;
        String streamId;
        String streamUser;
        SignalingType type;
        String session;
        String roomId;
        
        public Builder setAck(final AckListener ack) {
            this.ack = ack;
            return this;
        }
        
        public Builder setSignaling(final String signaling) {
            this.signaling = signaling;
            return this;
        }
        
        public Builder setMessage(final JSONObject message) {
            this.message = message;
            return this;
        }
        
        public Builder setStreamId(final String streamId) {
            this.streamId = streamId;
            return this;
        }
        
        public Builder setStreamUser(final String streamUser) {
            this.streamUser = streamUser;
            return this;
        }
        
        public Builder setType(final SignalingType type) {
            this.type = type;
            return this;
        }
        
        public Builder setSession(final String session) {
            this.session = session;
            return this;
        }
        
        public Builder setRoomId(final String roomId) {
            this.roomId = roomId;
            return this;
        }
        
        /**
         * A Builder can be reused: each build makes a separate message with its own time, and the
         * ack and message references are shared with the builder, not copied.
         */
        public SignalingMessage build() {
            final SignalingMessage msg = new SignalingMessage();
            msg.ack = this.ack;
            msg.signaling = this.signaling;
            msg.message = this.message;
            msg.streamId = this.streamId;
            msg.streamUser = this.streamUser;
            msg.type = this.type;
            msg.session = this.session;
            msg.roomId = this.roomId;
            msg.time = System.currentTimeMillis();
            return msg;
        }
    }
    
    public interface AckListener
    {
        /**
         * Receives the signaling text and a response object; this class only stores the listener.
         */
        void onAck(final String signaling, final JSONObject response);
    }
}
