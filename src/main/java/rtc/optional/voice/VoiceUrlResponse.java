/*
 * Gson model of the download-URL reply, carrying main and backup URLs. isSuccess requires code 0
 * and a case-insensitive "success" message.
 */
package rtc.optional.voice;

import com.google.gson.annotations.SerializedName;

public class VoiceUrlResponse {

    @SerializedName("message")
    public String message;
    @SerializedName("code")
    public int code;
    @SerializedName("data")
    public VoiceUrlData data;

    public boolean isSuccess() {
        return code == 0 && "success".equalsIgnoreCase(message);
    }

    public static class VoiceUrlData {
        @SerializedName("main_url")
        public String mainUrl;
        @SerializedName("backup_url")
        public String backupUrl;
    }
}
