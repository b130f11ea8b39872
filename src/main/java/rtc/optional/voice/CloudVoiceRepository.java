/*
 * Drives the two server-side voice flows, each reported through a fresh MediatorLiveData of
 * Resource. Fetching runs on the main-thread executor and has three steps: a network check, a URL
 * request through NetworkOnlyBoundResource, then a download of the main or backup URL into the
 * cache file under storePath. Uploading runs on the network-IO executor and also has three steps:
 * a token request, a TTImageUploader upload of the recorded voice file, then a voice-info post
 * whose returned voice id becomes the success value. A failure at any step posts an error Resource
 * and ends that chain. The single uploader field is shared, so a new upload or release stops the
 * one in progress.
 */
package rtc.optional.voice;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.Callback;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.ttgame.framework.module.network.ApiResponse;
import com.bytedance.ttgame.framework.module.network.AppExecutors;
import com.bytedance.ttgame.framework.module.network.IRetrofitService;
import com.bytedance.ttgame.framework.module.network.Resource;
import com.bytedance.ttgame.framework.module.network.livedata.NetworkOnlyBoundResource;
import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.voice.api.VoiceApi;
import com.ss.ttuploader.TTImageInfo;
import com.ss.ttuploader.TTImageUploader;
import com.ss.ttuploader.TTImageUploaderListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * Remote source. Every fetch or upload gets a new result LiveData, and each request's callbacks
 * post to their own one.
 */
public class CloudVoiceRepository implements VoiceDataSource {
    private static final String TAG = "CloudVoiceRepository";

    /**
     * At most one uploader is kept. startUpload stops the previous instance before replacing it,
     * and release stops the current one.
     */
    private TTImageUploader uploader;
    /**
     * Replaced on every fetchVoiceFile call. A running request works on the reference captured
     * when it started, not on this field.
     */
    private MediatorLiveData<Resource<File>> fileResult;
    /**
     * Replaced on every uploadVoice call, in the same way as fileResult.
     */
    private MediatorLiveData<Resource<String>> textResult;
    /**
     * Application context rather than the passed one, so an Activity handed to the constructor is
     * not retained. It is cleared by release.
     */
    private Context appContext;
    /**
     * Root directory for VoiceFileUtils paths. Downloads write the cache file and uploads read the
     * voice file under it. Cleared by release.
     */
    private String storePath;
    private AppExecutors executors;
    /**
     * Supplies the language and region code sent with each uploaded voice's info.
     */
    private VoiceMessageManager manager;

    public CloudVoiceRepository(VoiceMessageManager manager, Context context, String storePath,
        AppExecutors appExecutors) {
        this.appContext = context.getApplicationContext();
        this.storePath = storePath;
        this.executors = appExecutors;
        this.manager = manager;
    }


    /**
     * Always reports a miss. This class keeps no record of downloaded files.
     */
    @Override
    public boolean isCached(String voiceid) {
        return false;
    }

    /**
     * Returns the new LiveData at once and queues the URL request on the main-thread executor, so
     * every status arrives later through postValue.
     */
    public LiveData<Resource<File>> fetchVoiceFile(String voiceId) {
        fileResult = new MediatorLiveData<>();
        MediatorLiveData<Resource<File>> result = fileResult;
        executors.mainThread().execute(() -> requestVoiceUrl(voiceId, result));
        return fileResult;
    }

    /**
     * After release the null context makes isNetworkAvailable catch the failure and return false.
     * Any later fetch or upload therefore posts the network-off error instead of making a request.
     */
    public void release() {
        appContext = null;
        storePath = null;

        if (uploader != null) {
            uploader.stop();
        }
    }

    /**
     * 请求语音文件的下载链接地址
     * @param voiceId
     */
    private void requestVoiceUrl(final String voiceId, MediatorLiveData<Resource<File>> fileResult) {

        // Fails fast with no request when there is no active connected network. This is also the
        // path taken after release.
        if (!isNetworkAvailable(appContext)) {
            fileResult.postValue(Resource.error("current network is off.", null));
            return;
        }

        // Builds a network-only Resource stream. createCall supplies a Retrofit call for this
        // voiceId's download URL, and no cache step is defined.
        NetworkOnlyBoundResource<VoiceUrlResponse> networkOnlyBoundResource =
            new NetworkOnlyBoundResource<VoiceUrlResponse>() {
                @NonNull
                @Override
                protected LiveData<ApiResponse<VoiceUrlResponse>> createCall() {
                    return ServiceManager
                        .get()
                        .getService(IRetrofitService.class)
                        .createNewRetrofit("https://voice-api.example/")
                        .create(VoiceApi.class)
                        .fetchVoiceUrl(voiceId);
                }
            };

        LiveData<Resource<VoiceUrlResponse>> source = networkOnlyBoundResource.asLiveData();
        // Every emission of the URL stream passes through handleResponse. Only a transport SUCCESS
        // whose body also passes isSuccess leads on to the download.
        fileResult.addSource(source, new Observer<Resource<VoiceUrlResponse>>() {

            @Override
            public void onChanged(
                @Nullable Resource<VoiceUrlResponse> voiceUrlResponseResource) {
                handleResponse(voiceUrlResponseResource);
            }

            public void handleResponse(
                @Nullable Resource<VoiceUrlResponse> voiceUrlResponseResource) {
                if (voiceUrlResponseResource.status == Resource.Status.LOADING) {
                    fileResult.postValue(Resource.loading(null));
                } else if (voiceUrlResponseResource.status == Resource.Status.SUCCESS) {
                    // A transport-level SUCCESS still requires the body's own isSuccess. Otherwise
                    // the error text carries the body's code and message, or -1 and null when
                    // there is no body.
                    if (voiceUrlResponseResource.data != null && voiceUrlResponseResource.data
                        .isSuccess()) {
                        // Uses mainUrl unless it is null or empty, then backupUrl. For example, an
                        // empty mainUrl means the download goes to backupUrl, which is passed on
                        // without a check.
                        String url = TextUtils.isEmpty(voiceUrlResponseResource.data.data.mainUrl) ? voiceUrlResponseResource.data.data.backupUrl : voiceUrlResponseResource.data.data.mainUrl;
                        downloadVoice(url, voiceId, fileResult);
                    } else {
                        int code = (voiceUrlResponseResource.data == null) ? -1
                            : voiceUrlResponseResource.data.code;
                        String message = (voiceUrlResponseResource.data == null) ? null
                            : voiceUrlResponseResource.data.message;
                        String errorMsg = "response data has error, {code:" + code
                            + ", messge:" + message + "}";
                        fileResult.postValue(Resource.error(errorMsg, null));
                    }
                } else if (voiceUrlResponseResource.status == Resource.Status.ERROR) {
                    // ERROR without a body uses code -1 and the Resource's own message. With a
                    // body, both the code and the message come from the body.
                    int code = (voiceUrlResponseResource.data == null) ? -1
                        : voiceUrlResponseResource.data.code;
                    String message =
                        (voiceUrlResponseResource.data == null) ? voiceUrlResponseResource.message
                            : voiceUrlResponseResource.data.message;
                    String errorMsg = "service has error, {code:" + code + ", messge:"
                        + message + "}";
                    fileResult.postValue(Resource.error(errorMsg, null));
                }
            }
        });
    }

    /**
     * 根据下载链接下载语音文件
     * @param url
     * @param voiceId
     */
    private void downloadVoice(String url, final String voiceId,
        MediatorLiveData<Resource<File>> fileResult) {
        // A new Retrofit instance is built for each download with only the URL's scheme and host
        // as its base. The full URL is then passed to downloadVoice.
        VoiceApi api = ServiceManager
            .get()
            .getService(IRetrofitService.class)
            .createNewRetrofit(buildBaseUrl(url))
            .create(VoiceApi.class);

        // Both callbacks report with postValue, which may be called off the main thread.
        api.downloadVoice(url).enqueue(new Callback<TypedInput>() {
            @Override
            public void onResponse(Call<TypedInput> call, SsResponse<TypedInput> ssResponse) {
                InputStream in;
                Resource<File> voiceFileResource;
                try {
                    // An unsuccessful response becomes an IOException carrying the HTTP reason. It
                    // then lands in the same catch as a stream read failure and yields one error
                    // message format.
                    if (!ssResponse.isSuccessful()) {
                        throw new IOException(ssResponse.raw().getReason());
                    }
                    in = ssResponse.body().in();
                    // The body is written to the cache file for this id, which is the path
                    // LocalVoiceRepository checks first.
                    File file = VoiceFileUtils.getCacheFile(storePath, voiceId);
                    // A false return from saveToFile becomes an error Resource rather than an
                    // exception.
                    if (VoiceFileUtils.saveToFile(in, file)) {
                        voiceFileResource = Resource.success(file);
                    } else {
                        voiceFileResource = Resource.error(
                            "save voice file error." ,null);
                    }
                    fileResult.postValue(voiceFileResource);
                } catch (IOException e) {
                    e.printStackTrace();
                    fileResult.postValue(Resource.error(
                        "down voice response voice has error: " + e.getMessage(), null));
                }
            }

            @Override
            public void onFailure(Call<TypedInput> call, Throwable throwable) {
                String errorMsg = "download voice doesn't response. error:"
                    + throwable.getLocalizedMessage();
                fileResult.postValue(Resource.error(errorMsg, null));
            }
        });
    }

    /**
     * Joins only scheme and host with "://". Any port, path and query are dropped, so requests
     * must still use the full URL. If the scheme or host is missing, string concatenation writes
     * "null" in its place.
     */
    private String buildBaseUrl(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost();
    }

    /**
     * 上传语音文件到云服务器
     * @param voiceId
     */
    public LiveData<Resource<String>> uploadVoice(String voiceId) {
        textResult = new MediatorLiveData<>();
        MediatorLiveData<Resource<String>> result = textResult;
        executors.
            networkIO().execute(() -> requestUploadParams(voiceId, result));
        return textResult;
    }

    /**
     * 请求上传语音资源的参数
     * @param voiceId
     */
    private void requestUploadParams(String voiceId, MediatorLiveData<Resource<String>> textResult) {
        // Same offline check as the fetch flow. It posts an error and sends no token request.
        if (!isNetworkAvailable(appContext)) {
            textResult.postValue(Resource.error("current network is off.", null));
            return;
        }

        IRetrofitService iRetrofitService =
            ServiceManager.get().getService(IRetrofitService.class);
        VoiceApi api =
            iRetrofitService.createNewRetrofit("https://voice-api.example/").create(VoiceApi.class);

        // A transport failure, an unsuccessful HTTP response or a body failing isSuccess each
        // posts an error. Only a good body starts the upload, with its user key, authorization and
        // domain.
        api.fetchVoiceUploadParams().enqueue(new Callback<VoiceTokenResponse>() {
            @Override
            public void onResponse(Call<VoiceTokenResponse> call, SsResponse<VoiceTokenResponse> ssResponse) {
                if (ssResponse.isSuccessful()) {
                    VoiceTokenResponse response = ssResponse.body();
                    if (response.isSuccess()) {
                        VoiceTokenResponse.VoiceTokenData data = response.data;
                        startUpload(data.userKey, data.auth, data.domain, voiceId, textResult);
                    } else {
                        String errorMsg = "fetch voice upload params service response error, msg:"
                            + response.message;
                        textResult.postValue(Resource.error(errorMsg, null));
                    }
                } else {
                    String errorMsg = "upload voice infos service has error:"
                        + ssResponse.raw().getReason();
                    textResult.postValue(Resource.error(errorMsg, null));
                }
            }

            @Override
            public void onFailure(Call<VoiceTokenResponse> call, Throwable throwable) {
                String errorMsg = "fetch voice upload params onFailed, errorMsg:"
                    + throwable.getLocalizedMessage();
                textResult.postValue(Resource.error(errorMsg, null));
            }
        });
    }

    /**
     * 开始上传语音资源
     * @param userKey
     * @param auth
     * @param domain
     * @param voiceId
     */
    private void startUpload(String userKey, String auth, String domain, String voiceId,
        MediatorLiveData<Resource<String>> textResult) {
        // Stops any upload still running from an earlier call before the shared field is replaced.
        if (uploader != null) {
            uploader.stop();
        }

        // A constructor exception is printed and swallowed, and uploader keeps its previous value.
        // With no earlier instance, nothing starts and textResult receives no value.
        try {
            uploader = new TTImageUploader();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (uploader != null) {
            // Uploads the recorded voice file, not the cache file, as the only element of the path
            // array. setFilePath is given the count 1 to match.
            File file = VoiceFileUtils.getVoiceFile(storePath, voiceId);
            String[] imgArray = new String[] {
                    file.getAbsolutePath()
            };
            uploader.setFilePath(1, imgArray);
            uploader.setUserKey(userKey);
            uploader.setAuthorization(auth);
            uploader.setImageUploadDomain(domain);
            // The listener carries this request's textResult, so uploader events resolve the
            // upload that started it.
            uploader.setListener(new UploadListener(textResult));
            uploader.setObjectType("audio");
            uploader.start();
        }
    }

    /**
     * 上传语音资源信息
     * @param voiceId
     */
    private void uploadVoiceInfo(final String voiceId, MediatorLiveData<Resource<String>> textResult) {
        IRetrofitService iRetrofitService =
            ServiceManager.get().getService(IRetrofitService.class);
        VoiceApi api =
            iRetrofitService.createNewRetrofit("https://voice-api.example/").create(VoiceApi.class);

        // The uploaded object key is sent as voice_id, with the SDK language and a region code
        // taken from the location service or the system locale.
        Map<String, String> infos = new HashMap<>();
        infos.put("voice_id", voiceId);
        infos.put("language_code", manager.getLanguage());
        infos.put("region_code", manager.getRegionCode(appContext));

        api.uploadVoiceInfo(infos).enqueue(new Callback<VoiceUploadResponse>() {
            @Override
            public void onResponse(Call<VoiceUploadResponse> call, SsResponse<VoiceUploadResponse> ssResponse) {
                if (ssResponse.isSuccessful()) {
                    VoiceUploadResponse response = ssResponse.body();
                    if (response.isSuccess()) {
                        // The server's voice id in the body becomes the success value, and
                        // VoiceMessageManager copies the recording under that id.
                        textResult.postValue(Resource.success(response.data.voiceId));
                    } else {
                        String errorMsg = "upload voice infos service response error, msg:"
                            + response.message;
                        textResult.postValue(Resource.error(errorMsg, null));
                    }
                } else {
                    String errorMsg = "upload voice infos service has error:"
                        + ssResponse.raw().getReason();
                    textResult.postValue(Resource.error(errorMsg, null));
                }
            }

            @Override
            public void onFailure(Call<VoiceUploadResponse> call, Throwable throwable) {
                String errorMsg = "upload voice infos onFailed, errorMsg:"
                    + throwable.getLocalizedMessage();
                textResult.postValue(Resource.error(errorMsg, null));
            }
        });
    }

    /**
     * 检测当前网络是否可用
     * @param context
     * @return true，网络已连接.
     */
    private static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return (info != null && info.isConnected());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps uploader notifications onto one upload's result. Type 3 continues with the voice-info
     * post using the returned object key. Type 4 posts an error with the uploader's error code.
     * Types 0 and 2 are only logged, and other types are ignored.
     */
    class UploadListener implements TTImageUploaderListener {
        private final MediatorLiveData<Resource<String>> textResult;

        UploadListener(MediatorLiveData<Resource<String>> textResult) {
            this.textResult = textResult;
        }

        @Override
        public void onNotify(int type, long param1, TTImageInfo ttImageInfo) {
            switch (type) {
                case 3:
                    /** 上传语音成功*/
                    Timber.tag(TAG).i("upload single voice complete. info :"+ ttImageInfo);
                    uploadVoiceInfo(ttImageInfo.mImageToskey, textResult);
                    break;
                case 4:
                    String error = String.format(Locale.CHINA, "upload single voice fail. errorCode: %d", ttImageInfo.mErrcode);
                    Timber.tag(TAG).i(error);
                    textResult.postValue(Resource.error(error, null));
                    break;
                case 0:
                    Timber.tag(TAG).v("upload voice complete.");
                    break;
                case 2:
                    Timber.tag(TAG).v("upload voice fail. info :" + ttImageInfo);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The class implements the interface raw, so the fetch LiveData comes back typed as Object.
     * Callers must cast it back to LiveData of Resource of File.
     */
    @Override
    public Object load(String voiceId) {
        return fetchVoiceFile(voiceId);
    }
}
