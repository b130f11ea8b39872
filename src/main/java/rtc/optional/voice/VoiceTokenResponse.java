/*
 * Gson model of the upload-token reply. Its data object carries the domain, authorization and user
 * key passed to the uploader.
 */
package rtc.optional.voice;

import com.google.gson.annotations.SerializedName;

public class VoiceTokenResponse {

    @SerializedName("message")
    public String message;
    @SerializedName("code")
    public int code;
    @SerializedName("data")
    public VoiceTokenData data;

    /**
     * Needs code 0 and a message equal to "success" in any case. Code 0 with "SUCCESS" passes, and
     * code 0 with "ok" or null fails.
     */
    public boolean isSuccess() {
        return code == 0 && "success".equalsIgnoreCase(message);
    }

    @Override
    public String toString() {
        return "VoiceTokenResponse{" +
                "message='" + message + '\'' +
                ", code=" + code +
                ", data=" + data +
                '}';
    }

    public static class VoiceTokenData {

        @SerializedName("domain")
        public String domain;
        @SerializedName("auth")
        public String auth;
        @SerializedName("user_key")
        public String userKey;
    }
}
