// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String error);
    }

    interface CameraEventsHandler {
        void onCameraError(String error);

        void onCameraDisconnected();

        void onCameraFreezed(String error);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();

        void onCameraConfig(int width, int height, CameraEnumerationAndroid.CaptureFormat.FramerateRange framerate);
    }

    void switchCamera(CameraSwitchHandler handler);
}
