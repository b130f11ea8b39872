// Stand-in for the native WebRTC engine's video canvas (a view to render a user's video in),
// which cannot run on a JVM: called members only.
package com.ss.video.rtc.engine;

import rtc.optional.voice.RenderView;

public class VideoCanvas {
    public String uid;
    public boolean isScreen;
    public int renderMode;
    public RenderView view;

    public boolean isValid() {
        return uid != null && view != null;
    }
}
