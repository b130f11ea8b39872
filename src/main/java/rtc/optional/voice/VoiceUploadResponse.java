/*
 * Gson model of the voice-info reply. Its data carries the server voice id that an upload resolves
 * to.
 */
package rtc.optional.voice;

import com.google.gson.annotations.SerializedName;

public class VoiceUploadResponse {

    @SerializedName("message")
    public String message;
    @SerializedName("code")
    public int code;
    @SerializedName("data")
    public VoiceUploadData data;

    /**
     * Same test as the other replies: code 0 and a case-insensitive "success" message. A null
     * message fails.
     */
    public boolean isSuccess() {
        return code == 0 && "success".equalsIgnoreCase(message);
    }

    @Override
    public String toString() {
        return "VoiceUploadResponse{" +
                "message='" + message + '\'' +
                ", code=" + code +
                ", data=" + data +
                '}';
    }

    public static class VoiceUploadData {

        @SerializedName("voice_id")
        public String voiceId;
    }
}
