/*
 * Retrofit-style endpoint declarations for voice messages: fetch upload credentials, record an
 * uploaded voice's info, look up a download URL by voice id, and download the file. Three return a
 * Call, while the URL lookup returns LiveData wrapping an ApiResponse.
 */
package com.bytedance.ttgame.module.voice.api;

import android.arch.lifecycle.LiveData;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.http.FieldMap;
import com.bytedance.retrofit2.http.FormUrlEncoded;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.Query;
import com.bytedance.retrofit2.http.Streaming;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.ttgame.framework.module.network.ApiResponse;

import rtc.optional.voice.VoiceTokenResponse;
import rtc.optional.voice.VoiceUploadResponse;
import rtc.optional.voice.VoiceUrlResponse;

import java.util.Map;

public interface VoiceApi {
    /**
     * 获取音频上传凭证
     */
    @GET("/gsdk/media/voice_msg_token")
    Call<VoiceTokenResponse> fetchVoiceUploadParams();


    /**
     * 上传音频信息到数据库
     */
    @FormUrlEncoded
    @POST("/gsdk/media/voice_msg_info")
    Call<VoiceUploadResponse> uploadVoiceInfo(@FieldMap Map<String, String> paramMap);


    /**
     * 获取音频下载链接
     */
    @GET("gsdk/media/voice_msg_url")
    LiveData<ApiResponse<VoiceUrlResponse>> fetchVoiceUrl(@Query("voice_id") String voiceId);

    /**
     * 下载音频文件
     */
    @GET
    @Streaming
    Call<TypedInput> downloadVoice(@Url String url);
}
