// Stand-in for the SDK engine's component interface (the host program provides the real one).
package com.bytedance.ttgame.core;

public interface ISdkEngineService {
    String getLanguage();
}
