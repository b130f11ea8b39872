// Stand-in for the SDK framework's own IRetrofitService. The system property "voice.api.base"
// (e.g. http://127.0.0.1:PORT/) takes the place of the hard-coded base https://voice-api.example/.
package com.bytedance.ttgame.framework.module.network;

import com.bytedance.retrofit2.Retrofit;

public class RetrofitService implements IRetrofitService {
    public static final String VOICE_API_BASE = "voice.api.base";
    private static final String VOICE_API_HOST = "https://voice-api.example/";

    @Override
    public Retrofit createNewRetrofit(String baseUrl) {
        String local = System.getProperty(VOICE_API_BASE);
        if (local != null && baseUrl.startsWith(VOICE_API_HOST)) {
            baseUrl = local + baseUrl.substring(VOICE_API_HOST.length());
        }
        return new Retrofit(baseUrl);
    }
}
