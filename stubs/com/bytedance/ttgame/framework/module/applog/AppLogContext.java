// Stand-in for the SDK framework's app-log context; the device id is made once per process.
package com.bytedance.ttgame.framework.module.applog;

import java.util.UUID;

public class AppLogContext {
    private static final AppLogContext INSTANCE = new AppLogContext();

    private final String serverDeviceId = UUID.randomUUID().toString();

    public static AppLogContext getInstance() {
        return INSTANCE;
    }

    public String getServerDeviceId() {
        return serverDeviceId;
    }
}
