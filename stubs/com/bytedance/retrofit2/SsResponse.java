// Stand-in for the framework HTTP client's response: HTTP status, reason and the converted body.
package com.bytedance.retrofit2;

public class SsResponse<T> {
    private final Raw raw;
    private final T body;

    public SsResponse(int status, String reason, T body) {
        this.raw = new Raw(status, reason);
        this.body = body;
    }

    public boolean isSuccessful() {
        return raw.status >= 200 && raw.status < 300;
    }

    public T body() {
        return body;
    }

    public Raw raw() {
        return raw;
    }

    public static class Raw {
        private final int status;
        private final String reason;

        Raw(int status, String reason) {
            this.status = status;
            this.reason = reason;
        }

        public int getStatus() {
            return status;
        }

        public String getReason() {
            return reason;
        }
    }
}
