package rtc.optional.voice;

/**
 * Single callback that carries a result string together with its error details.
 */
public interface RtcResultCallback {
    /**
     * 回调结果
     *
     * @param result 结果
     * @param e 错误详情
     */
    public void onResult(String result, ErrorInfo e);
}
