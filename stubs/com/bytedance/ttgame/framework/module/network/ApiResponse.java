// Stand-in for the SDK framework's ApiResponse: the outcome of one HTTP call (parsed body or error).
package com.bytedance.ttgame.framework.module.network;

public class ApiResponse<T> {
    public final int code;
    public final T body;
    public final String errorMessage;

    public ApiResponse(int code, T body, String errorMessage) {
        this.code = code;
        this.body = body;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
