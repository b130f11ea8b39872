package rtc.optional.voice;

/**
 * @param <T>
 */
public interface VoiceDataSource<T> {

    /**
     * Reports whether the voice is already available from this source without fetching it.
     */
    public boolean isCached(String voiceId);

    /**
     * 根据voiceId 获取voice
     * @param voiceId
     * @return
     */
    public T load(String voiceId);
}
