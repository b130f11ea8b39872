/*
 * Result holder with status codes, request id, message, type and typed payload; code and subCode
 * stay -1 unless set.
 */
package rtc.optional.voice;

public class VoiceResult<T> {

    public int code = -1;
    public int subCode = -1;

    public String requestId;
    public String message;
    public int type;



    public T data;

    public VoiceResult() {
    }

    public VoiceResult(int code) {
        this.code = code;
    }

    public VoiceResult(int code, T data) {
        this.code = code;
        this.data = data;
    }
}
