// Stand-in for the SDK's location service interface; none is registered here, so callers fall back
// to the default locale.
package com.bytedance.ttgame.module.location.api;

import android.content.Context;

import com.bytedance.ttgame.framework.module.spi.IService;

public interface ILocationService extends IService {
    LocationInfo getLocationInfo(Context context);

    interface LocationInfo {
        String getCountryCode();
    }
}
