// Stand-in for the SDK's monitor: common log entries go to the log.
package com.bytedance.ttgame.sdk.module.core.internal.monitor;

import org.json.JSONObject;

import timber.log.Timber;

public class SdkMonitorManager {
    public static final SdkMonitorManager INSTANCE = new SdkMonitorManager();

    public void monitorCommonLog(String name, JSONObject data) {
        Timber.tag("SdkMonitor").i("%s: %s", name, data);
    }
}
