// Stand-in for the SDK framework's NetworkOnlyBoundResource: LOADING, then one SUCCESS with the
// parsed body or one ERROR with a message. Create it on the main thread.
package com.bytedance.ttgame.framework.module.network.livedata;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;

import com.bytedance.ttgame.framework.module.network.ApiResponse;
import com.bytedance.ttgame.framework.module.network.Resource;

public abstract class NetworkOnlyBoundResource<T> {
    private final MediatorLiveData<Resource<T>> result = new MediatorLiveData<>();

    public NetworkOnlyBoundResource() {
        result.setValue(Resource.loading(null));
        final LiveData<ApiResponse<T>> apiResponse = createCall();
        result.addSource(apiResponse, response -> {
            result.removeSource(apiResponse);
            if (response.isSuccessful()) {
                result.setValue(Resource.success(response.body));
            } else {
                result.setValue(Resource.error(response.errorMessage, null));
            }
        });
    }

    protected abstract LiveData<ApiResponse<T>> createCall();

    public LiveData<Resource<T>> asLiveData() {
        return result;
    }
}
