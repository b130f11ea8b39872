/*
 * String keys for camera lifecycle events: open, error, disconnect, freeze, first frame, close,
 * config parameters, and the success or failure of a camera switch.
 */
package rtc.optional.voice;

public class CameraEvents {
    public static String cameraOpenEvent = "cameraOpen";
    public static String cameraErrorEvent = "cameraError";
    public static String cameraDisconnectedEvent = "cameraDisconnected";
    public static String cameraFreezedEvent = "cameraFreezed";
    public static String firstFrameAvailableEvent = "firstFrameAvailable";
    public static String cameraClosedEvent = "cameraClosed";
    public static String cameraConfigEvent = "cameraConfigParamters";
    public static String cameraSwitchDoneEvent = "cameraSwitchDone";
    public static String cameraSwitchErrorEvent = "cameraSwitchError";
}
