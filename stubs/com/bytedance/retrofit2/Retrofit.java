// Stand-in for the framework HTTP client: turns an API interface's annotated methods into OkHttp
// requests against the base URL (an absolute @Url wins), parses JSON answers with Gson, hands
// @Streaming TypedInput answers over as raw bytes, and returns Call<T> or LiveData<ApiResponse<T>>.
package com.bytedance.retrofit2;

import android.arch.lifecycle.LiveData;

import com.bytedance.retrofit2.http.FieldMap;
import com.bytedance.retrofit2.http.FormUrlEncoded;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.Query;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.ttgame.framework.module.network.ApiResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Retrofit {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();

    private final HttpUrl baseUrl;

    public Retrofit(String baseUrl) {
        this.baseUrl = HttpUrl.get(baseUrl);
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class
                        ? method.invoke(this, args) : adapt(method, request(method, args)));
    }

    @SuppressWarnings("unchecked")
    private Request request(Method method, Object[] args) {
        GET get = method.getAnnotation(GET.class);
        POST post = method.getAnnotation(POST.class);
        // With neither @GET nor @POST, this line throws a NullPointerException in this stub,
        // unlike Retrofit, which rejects such a method with an IllegalArgumentException that asks
        // for an HTTP method annotation.
        String path = get != null ? get.value() : post.value();
        FormBody.Builder form = method.isAnnotationPresent(FormUrlEncoded.class) ? new FormBody.Builder() : null;
        Annotation[][] params = method.getParameterAnnotations();
        Map<String, String> query = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i++) {
            for (Annotation a : params[i]) {
                if (a instanceof Url) {
                    path = (String) args[i];
                } else if (a instanceof Query && args[i] != null) {
                    query.put(((Query) a).value(), String.valueOf(args[i]));
                } else if (a instanceof FieldMap) {
                    for (Map.Entry<String, String> e : ((Map<String, String>) args[i]).entrySet()) {
                        form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
                    }
                }
            }
        }
        HttpUrl.Builder url = baseUrl.resolve(path).newBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            url.addQueryParameter(e.getKey(), e.getValue());
        }
        Request.Builder builder = new Request.Builder().url(url.build());
        if (post != null) {
            builder.post(form != null ? form.build() : RequestBody.create(null, new byte[0]));
        }
        return builder.build();
    }

    private Object adapt(Method method, Request request) {
        ParameterizedType returnType = (ParameterizedType) method.getGenericReturnType();
        Type inner = returnType.getActualTypeArguments()[0];
        if (returnType.getRawType() == Call.class) {
            return new OkCall<>(request, inner);
        }
        // LiveData<ApiResponse<T>>: the request starts when the LiveData first becomes active.
        OkCall<Object> call = new OkCall<>(request, ((ParameterizedType) inner).getActualTypeArguments()[0]);
        return new LiveData<ApiResponse<Object>>() {
            private final AtomicBoolean started = new AtomicBoolean();

            @Override
            protected void onActive() {
                if (!started.compareAndSet(false, true)) {
                    return;
                }
                call.enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> c, SsResponse<Object> response) {
                        postValue(new ApiResponse<>(response.raw().getStatus(), response.body(),
                                response.isSuccessful() ? null : response.raw().getReason()));
                    }

                    @Override
                    public void onFailure(Call<Object> c, Throwable t) {
                        postValue(new ApiResponse<>(-1, null, String.valueOf(t)));
                    }
                });
            }
        };
    }

    private static class OkCall<T> implements Call<T> {
        private final Request request;
        private final Type type;

        OkCall(Request request, Type type) {
            this.request = request;
            this.type = type;
        }

        @Override
        public void enqueue(Callback<T> callback) {
            CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    callback.onFailure(OkCall.this, e);
                }

                @Override
                @SuppressWarnings("unchecked")
                public void onResponse(okhttp3.Call call, Response response) {
                    try {
                        T body;
                        try {
                            if (!response.isSuccessful()) {
                                body = null;
                            } else if (type == TypedInput.class) {
                                // The stream is opened from the OkHttp response only when it is
                                // read, and the finally block closes that response once onResponse
                                // returns, so a caller must read it inside the callback; Retrofit
                                // instead leaves a @Streaming body open for the caller to close.
                                body = (T) (TypedInput) () -> response.body().byteStream();
                            } else {
                                body = GSON.fromJson(response.body().charStream(), type);
                            }
                        } catch (RuntimeException e) {
                            callback.onFailure(OkCall.this, e);
                            return;
                        }
                        callback.onResponse(OkCall.this, new SsResponse<>(response.code(), response.message(), body));
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
