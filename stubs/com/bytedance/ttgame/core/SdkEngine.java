// Stand-in for the SDK engine: its ISdkEngineService reports the device's language.
package com.bytedance.ttgame.core;

import java.util.Locale;

public class SdkEngine {
    private static final SdkEngine INSTANCE = new SdkEngine();

    private final ISdkEngineService engineService = () -> Locale.getDefault().getLanguage();

    public static SdkEngine getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Class<T> clazz) {
        return clazz == ISdkEngineService.class ? (T) engineService : null;
    }
}
