package rtc.optional.voice;

/**
 * The capture profile used when none is set: the size and frame rate of the default stream.
 */
public class CaptureConfigs {
    public static CaptureParams defaultParams() {
        return new CaptureParams(640, 360, 20);
    }
}
