/*
 * Immutable capture profile of width, height and frame rate, fixed in the constructor;
 * CaptureConfigs.defaultParams gives 640 by 360 at 20.
 */
package rtc.optional.voice;

/**
 * One capture profile: size and frame rate.
 */
public class CaptureParams {
    private final int width;
    private final int height;
    private final int frameRate;

    public CaptureParams(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
